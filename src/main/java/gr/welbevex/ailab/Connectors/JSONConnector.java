/*
 * Turns JSON into rows of strings, one value per key chosen with project, read from either a whole
 * file or a TCP socket. isStream(boolean), project and setSettings must all be called before Open.
 * In file mode, Open reads the file into memory and hasNext walks its top-level array. In stream
 * mode, Open wraps the socket in a lenient reader, and hasNext parses one value at a time, finds
 * the configured entity inside it and caches one row per object found. Next then pops rows from
 * the shared cache and returns null for the first skip rows.
 */
package gr.welbevex.ailab.Connectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class JSONConnector implements Connector {

	protected FileReader fileReader;
	protected BufferedReader bufferedReader;

	protected HashMap<String, String> connSettings;
	protected String[] Variables;
	public String nextLine;
	protected int cntr = 0;
	protected int limit = -1;
	/**
	 * Number of leading records that Next returns as null. It comes from the skip setting and is 0
	 * otherwise.
	 */
	protected int skip = 0;
	private String source;
	/**
	 * Key of the records to extract. "root", the default when entity is unset, means each parsed
	 * value must itself be the array of records.
	 */
	private String entityKey;

	protected boolean isStream = false;

	protected int port = 0;

	private BufferedReader in;

	private Socket socket;
	private JsonParser jp;

	private String[] tokens;

	private boolean stop = false;

	private String line = "";
	private JsonObject rootobj;
	private JsonReader reader;
	private JsonNode masterJSON;
	private Iterator<JsonNode> jsonIter;

	@Override
	public void Open() throws IOException {
		if (isStream) {
			String source = connSettings.get("dataSource");
			System.out.println("CONNECTING to " + source);
			// dataSource has the form "host,port". The reader wraps the socket stream, so closing
			// the socket ends it.
			String[] conn = source.split(",");

			socket = new Socket(conn[0], Integer.valueOf(conn[1]));
			jp = new JsonParser();
			// feed the jp with bufferedreader
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			reader = new JsonReader(in);
			// Lenient mode lets the reader accept a sequence of top-level values, so records can
			// follow one another on the socket.
			reader.setLenient(true);
		} else {
			reader = null;
			System.out.println("Reading JSON file to memory");
			ObjectMapper mapper = new ObjectMapper();
			File from = new File(source);
			masterJSON = mapper.readTree(from);
			// Only a top-level array is iterated; anything else is not a source of records.
			if (masterJSON.isArray()) {
				jsonIter = masterJSON.iterator();
			} else {
				throw new IOException("NOT A JSONARRAY AT ROOT: " + source);
			}
		}
	}

	@Override
	public boolean hasNext() {
		// File mode ignores limit and stop. Each call consumes one array element, so two hasNext
		// calls in a row queue two rows, and Next still pops them in order.
		if (masterJSON != null) {
			if (jsonIter.hasNext()) {
				JsonNode next = jsonIter.next();
				String[] data = new String[Variables.length];
				// A key the record lacks gives an empty value.
				for (int o = 0; o < data.length; o++) {
					data[o] = next.path(Variables[o]).asText();
				}
				cache.add(data);
				return true;
			} else {
				return false;
			}
		} else {
			if (limit > -1) {
				// cntr also counts the records returned as null because of skip, so skip 2 with
				// limit 5 gives three non-null rows.
				if (cntr >= limit) {
					return false;
				}
			}
			if (stop) {
				return false;
			}

			// Records already cached are handed out before the next value is parsed.
			if (!cache.isEmpty()) {
				return true;
			}
			// Parses until something is cached. The end of the input ends the loop, and so does
			// an exception when not streaming or when the input cannot be read or parsed.
			while (!stop) {
				try {
					if (reader.peek() == JsonToken.END_DOCUMENT) {
						stop = true;
						break;
					}
					appendCache();
					if (cache.isEmpty()) {
						continue;
					}

					return true;
				} catch (Exception e) {
					e.printStackTrace();
					// In stream mode, other runtime errors, such as a record lacking a requested
					// key, are printed and parsing goes on with the next value.
					if (!isStream || e instanceof JsonParseException || e instanceof IOException) {
						stop = true;
					}
				}
			}
		}
		return false;
	}

	private void appendCache() throws Exception {
		JsonElement rootobj = getEntity(null);
		if (rootobj != null) {
			if (rootobj.isJsonArray()) {
				Iterator<JsonElement> it = rootobj.getAsJsonArray().iterator();
				while (it.hasNext()) {
					String[] data = new String[Variables.length];
					// Every array element must be an object holding each requested key, and each
					// value must be a primitive for getAsString. Otherwise the exception reaches
					// hasNext, and rows already cached from this array stay cached.
					HashMap<String, JsonElement> entries = asMap(it.next().getAsJsonObject().entrySet());
					for (int i = 0; i < Variables.length; i++) {
						data[i] = entries.get(Variables[i]).getAsString();
					}
					cache.add(data);
				}
			} else {
				if (rootobj.isJsonObject()) {
					String[] data = new String[Variables.length];
					HashMap<String, JsonElement> entries = asMap(rootobj.getAsJsonObject().entrySet());

					for (int i = 0; i < Variables.length; i++) {
						data[i] = entries.get(Variables[i]).getAsString();
					}
					cache.add(data);
				}

			}
		}
	}

	/**
	 * The argument is not used. Each call parses the next value from the reader and returns it
	 * only if it is an array.
	 */
	private JsonElement getRootArray(JsonElement p) throws Exception {
		// A parse or socket error goes to hasNext, which reports it.
		JsonElement e = jp.parse(reader);
		if (e.isJsonArray()) {
			return e;
		} else {
			System.err.println("NOT A JSONARRAY AT ROOT");
		}
		return null;
	}

	private JsonElement getEntity(JsonElement p) throws Exception {
		// For any other key, a parsed object yields its value under entityKey, whatever that
		// value's type. An array is searched element by element, depth first, for the first such
		// object. Objects nested inside an object are not searched: with entity "items",
		// [{"x":1},{"items":[{"a":1}]}] yields [{"a":1}], but {"data":{"items":[{"a":1}]}} yields
		// null.
		if (entityKey.equalsIgnoreCase("root")) {
			return getRootArray(p);
		}
		JsonElement e = null;
		if (jp == null) {
			return null;
		}
		if (p == null) {
			e = jp.parse(reader);
		} else {
			e = p;
		}
		if (e == null) {
			return null;
		}

		JsonElement r = null;

		if (e.isJsonObject()) {
			r = e.getAsJsonObject().get(entityKey);
		} else {
			if (e.isJsonArray()) {
				Iterator<JsonElement> it = e.getAsJsonArray().iterator();
				while (it.hasNext()) {
					r = getEntity(it.next());
					if (r != null) {
						return r;
					}
				}
			} else {
				if (e.isJsonPrimitive()) {
					// A primitive yields no entity, so inside an array search it is passed over.
					System.err.println("UNHANDLED PRIMITIVE");
				}
			}
		}

		if (r != null) {
			return r;
		}

		// An object that lacks the key has no array to search.
		Iterator<JsonElement> it = (e.isJsonArray() ? e.getAsJsonArray() : new JsonArray()).iterator();
		while (it.hasNext()) {
			r = getEntity(it.next());
			if (r != null) {
				return r;
			}
		}
		// Printed for every value searched without a match, nested levels included.
		System.out.println("ENTITY KEY NOT FOUND");
		return null;
	}

	private HashMap<String, JsonElement> asMap(Set<Map.Entry<String, JsonElement>> entrySet) {
		HashMap<String, JsonElement> result = new HashMap<String, JsonElement>();
		for (Map.Entry<String, JsonElement> x : entrySet) {
			result.put(x.getKey(), x.getValue());
		}
		return result;
	}

	@Override
	public String[] Next() {
		cntr++;
		// Every call takes its record off the cache; with skip 2, the first two records are
		// given as null.
		String[] record = cache.pop();
		if (cntr - skip > 0) {
			return record;
		} else {
			return null;
		}
	}

	private LinkedList<String[]> cache = new LinkedList<>();

	@Override
	public void Close() {
		try {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			if (fileReader != null) {
				fileReader.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public HashMap<String, String> getSettings() {
		return connSettings;
	}

	@Override
	public String getType() {
		return "JSON";
	}

	@Override
	public void setSettings(HashMap<String, String> connectionSettings) {
		connSettings = connectionSettings;
		source = connSettings.get("dataSource");
		String e = connSettings.get("entity");
		entityKey = (e == null ? "root" : e.trim());
		try {
			// A missing or non-numeric skip leaves it at 0.
			this.skip = Integer.valueOf(connSettings.get("skip"));
		} catch (Exception e2) {

		}
	}

	@Override
	public int getProcessedCntr() {
		return cntr;
	}

	@Override
	public long getTotalRecords() {
		return 0;
	}

	@Override
	public String getSource() {
		return source;
	}

	public void setLimit(String limit) {
		// Unlike skip, a non-numeric limit throws NumberFormatException. A limit of 0 makes
		// hasNext in stream mode return false at once.
		this.limit = Integer.valueOf(limit);
	}

	public void project(String[] inputPaths) {
		this.Variables = inputPaths;
	}

	public void isStream(boolean v) {
		this.isStream = v;
	}

	@Override
	public boolean isStream() {
		return isStream;
	}

	@Override
	public long getEmptyRecords() {
		return 0L;
	}

	@Override
	public void resetEmptyRecordsCounter() {
		
	}

}
