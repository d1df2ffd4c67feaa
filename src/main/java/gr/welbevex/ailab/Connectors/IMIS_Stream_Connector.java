/*
 * Reads JSON records, one per line, from a TCP socket and turns each into a row of strings taken
 * from the keys chosen with project. setSettings supplies the settings. Open connects to the
 * "host,port" in dataSource and restores a key-value map from map.dump, and Close saves that map
 * back there. hasNext blocks until a line parses as an object carrying msg_type and leaves that
 * object in rootobj, which the next Next call reads. stream() wraps this pair in an endless Stream
 * that also logs throughput every minute.
 */
package gr.welbevex.ailab.Connectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.stream.Stream;

public class IMIS_Stream_Connector implements Connector {

	HashMap<String, String> connSettings;

	BufferedReader in;
	Socket socket;
	JsonParser jp;
	int cntr = 0;
	String[] tokens;
	String host = "";
	Integer port = 0;
	long timeStart;
	boolean stop = false;
	//Infinite stream 
	int limit = -1;
	long t0 = 0;
	private boolean isStream = true;
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss");

	@Override
	public void setSettings(HashMap<String, String> connectionSettings) {
		connSettings = connectionSettings;
		mapVars = connSettings.get("inputVariables").split(",");
	}

	HashSet<String> known = new HashSet<>();
	String[] mapVars = null;
	HashMap<String, String> map = new HashMap<String, String>();
	LinkedList<String> cache = new LinkedList<>();

	@Override
	public void Open() throws IOException {		
		source = connSettings.get("dataSource");
		File mapDump = new File("map.dump");
		// Restores the tab-separated pairs that Close wrote on an earlier run. Lines without a
		// tab are skipped, and later duplicates overwrite earlier ones.
		if (mapDump.exists()) {
			System.out.println("RECOVERING map.dump");
			Files.readAllLines(Paths.get("map.dump")).stream()
			.filter(i -> !i.isEmpty())
			.map(i -> i.split("\t"))
			.filter(i -> i.length > 1)
			.forEach(i -> map.put(i[0].trim(), i[1].trim()));
		}
		System.out.println("CONNECTING TO " + source);
		// dataSource must hold a host and a port separated by a comma, such as "localhost,9000". A
		// missing port throws ArrayIndexOutOfBoundsException, and a non-numeric one throws
		// NumberFormatException.
		String[] tmp = connSettings.get("dataSource").split(",");
		host = tmp[0].trim();
		port = Integer.parseInt(tmp[1].trim());
		socket = new Socket(host, port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		jp = new JsonParser();
	}

	@Override
	public HashMap<String, String> getSettings() {
		return connSettings;
	}

	@Override
	public String getType() {
		return "IMIS_Stream_Connector";
	}
	//variables for hasnext and next per "line" 
	String line = "";
	JsonObject rootobj;

	@Override
	public boolean hasNext() throws IOException {
		if (stop) {
			return false;
		}
		// keeps polling the socket until a record with a message type arrives, or the peer closes it
		while (true) {
			if ((line = in.readLine()) != null) {
				try {
					if (line.trim().isEmpty()) {
						continue;
					}
					// A line that is not a JSON object throws. The line is printed with the error
					// and skipped, and the loop reads on.
					rootobj = jp.parse(line).getAsJsonObject();

					String type = rootobj.get("msg_type") != null ? rootobj.get("msg_type").getAsString() : null;
					if (type == null) {
						continue;
					} else {
						return true;
					}
				} catch (Exception e) {
					System.err.println(e.getMessage() + " : " + line);
				}
			} else {
				return false;
			}
		}
	}
	int cur=0;
	String cursor[]={"\\","|","/","-"};
	@Override
	public String[] Next() throws Exception {
		String[] result = new String[tokens.length];
		if (cntr == 0) {
			System.out.println("retrieving... ");
			timeStart = System.currentTimeMillis();
		}
		cntr++;
		// With setLimit("3"), the third call sets stop, so hasNext then returns false and three
		// records are delivered.
		if (limit > 0) {
			if (cntr >= limit) {
				stop = true;
			}
		}
		// This lets a first Next without a preceding hasNext fetch a record itself. The result of
		// that hasNext is not checked.
		if (rootobj == null) {
			hasNext();
		}
		for (int i = 0; i < tokens.length; i++) {
			JsonElement value = rootobj.get(tokens[i]);
			// Only top-level keys are looked up. A missing key gives an empty string, and control
			// characters such as tabs and line breaks are removed. Gson's getAsString throws for
			// an object value, and stream() turns that into a null element.
			result[i] = value != null ? value.getAsString().replaceAll("\\p{Cc}", "") : "";
		}
		return result;
	}

	@Override
	public void Close() {
		try {
			// If Open never connected, socket is null and the exception is caught here, so the map
			// is still dumped.
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dumpMap();
	}

	private void dumpMap() {
		if (map != null) {
			// An empty map writes nothing and leaves any existing map.dump in place.
			if (map.isEmpty()) {
				return;
			}
			// map already holds what Open restored, so map.dump is written anew.
			new File("map.dump").delete();
			for (Map.Entry<String, String> e : map.entrySet()) {
				// Each entry becomes one tab-separated line, in the HashMap's iteration order,
				// which is the format Open parses.
				write("map.dump", e.getKey() + "\t" + e.getValue());
			}
		}
	}

	private void write(String filename, String data) {
		try {
			Files.write(Paths.get(filename), (data.endsWith("\n") ? data : data + "\n").
					getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getProcessedCntr() {
		return cntr;
	}

	@Override
	public boolean isStream() {
		return true;
	}

	@Override
	public long getTotalRecords() {

		return 0l;
	}

	private String source = "";

	@Override
	public String getSource() {
		return source;
	}

	/**
	 * Renders a millisecond count as hours:minutes:seconds.millis, with hours unpadded. For
	 * example, 3723004 gives "1:02:03.004" and -1500 gives "-0:00:01.500".
	 */
	public static String formatMillis(long val) {
		StringBuilder buf = new StringBuilder(20);
		String sgn = "";

		if (val < 0) {
			sgn = "-";
			val = Math.abs(val);
		}

		append(buf, sgn, 0, (val / 3600000));
		val %= 3600000;

		append(buf, ":", 2, (val / 60000));
		val %= 60000;

		append(buf, ":", 2, (val / 1000));
		val %= 1000;

		append(buf, ".", 3, val);
		return (buf.toString());
	}

	private static void append(StringBuilder tgt, String pfx, int dgt, long val) {
		tgt.append(pfx);
		// Left-pads val with zeros to dgt digits. pad starts at dgt-1 and drops by one for each
		// digit beyond the first, so val 4 with dgt 3 gets two zeros and becomes "004". Wider
		// values are not cut.
		if (dgt > 1) {
			int pad = (dgt - 1);
			for (long xa = val; xa > 9 && pad > 0; pad--) {
				xa /= 10;
			}
			for (int xa = 0; xa < pad; xa++) {
				tgt.append('0');
			}
		}
		tgt.append(val);
	}

	public void isStream(boolean b) {
		this.isStream = b;
	}

	public void setLimit(String limit) {
		try {
			int i = Integer.valueOf(limit);
			// Zero, negative or unparsable values are ignored and the current limit is kept, where
			// -1 means none.
			if (i > 0) {
				this.limit = i;
			}
		} catch (Exception e) {

		}
	}

	public void project(String[] inputPaths) {
		this.tokens = inputPaths;
	}

	public Stream<String[]> stream() {
		try {
			Open();
			// Endless stream: each element blocks until a record arrives, and a failure or a closed
			// peer yields a null element instead of ending the stream.
			return Stream.generate(
					() -> {
						try {
							long t1 = System.currentTimeMillis();
							// t0 starts at 0, so the first element logs at once with a count of 0.
							// Resetting cntr makes it a per-minute count, which also re-runs
							// Next's first-call branch and restarts the limit count.
							if (t1 - t0 > 60000l) {
								t0 = t1;
								System.out.println(date(t1) + "\t" + cntr);
								cntr = 0;
							}
							if (!hasNext())
								return null;
							String[] data = Next();
							return data;
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						return null;
					}
											);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returned when Open fails, so callers must check for null.
		return null;
	}

	private String date(long t1) {
		return String.valueOf(t1) + "\t" + sdf.format(new Date(t1));
	}

	@Override
	public long getEmptyRecords() {
		return 0;
	}

	@Override
	public void resetEmptyRecordsCounter() {
		
	}
}
