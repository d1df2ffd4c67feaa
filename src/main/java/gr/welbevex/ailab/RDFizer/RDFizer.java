/*
 * Runs as a thread that reads a connector's records and prints the filled-in template for each.
 * The constructor splits the template into function definitions and output lines and orders all
 * names longest first. process binds a record's fields to vars by position, evaluates the
 * definitions in template order and substitutes values into the lines. run drives the connector
 * stream, writes the output, optionally batches triples for upload threads and records metadata,
 * then runs the finalizers.
 */
package gr.welbevex.ailab.RDFizer;

import GraphTemplate.Functions.Finalizer;
import GraphTemplate.Functions.metaFunction;

import gr.welbevex.ailab.Connectors.Connector;
import gr.welbevex.ailab.Connectors.ConnectorFactory;
import gr.welbevex.ailab.metaData.metaDataManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the records of a connector into RDF through a graph template. A template line
 * "?x = fn(a,"c")" defines x by a template function; every other line is output with each ?name
 * replaced by its value, and is left out when one of its values is null or empty.
 */
public class RDFizer extends Thread {
	/**
	 * Example: "?lat2 = round(lat)" captures the name lat2 and the call "round(lat)". The call
	 * must end with ")" and the name may hold only \w characters.
	 */
	private static final Pattern definition = Pattern.compile("\\s*\\?(\\w+)\\s*=\\s*(\\S+?\\(.*\\))\\s*");
	private String name;
	private String[] vars;
	/**
	 * Keeps definition order, so a definition can use any name defined above it, whose value is
	 * already in values. A repeated name keeps its first position but takes the later call.
	 */
	private LinkedHashMap<String, String> functions = new LinkedHashMap<String, String>();
	private LinkedList<String> lines = new LinkedList<String>();
	/**
	 * Longest names come first so that ?lat2 is replaced before ?lat. Otherwise ?lat would turn
	 * "?lat2" into lat's value followed by 2.
	 */
	private String[] longerFirst;
	private Connector connector;
	private int max = 0;
	private volatile int cntr = 0;
	public String toFile;
	public volatile boolean finished = false;

	public RDFizer(String name, String[] vars, String template) {
		super(name);
		this.name = name;
		this.vars = new String[vars.length];
		for (int i = 0; i < vars.length; i++)
			this.vars[i] = vars[i].trim();
		for (String line : template.split("\n")) {
			Matcher m = definition.matcher(line);
			if (m.matches())
				functions.put(m.group(1), m.group(2));
			else if (!line.trim().isEmpty())
				lines.add(line);
		}
		LinkedList<String> names = new LinkedList<String>(Arrays.asList(this.vars));
		names.addAll(functions.keySet());
		// The sort is stable, so names of equal length keep vars-then-functions order.
		names.sort((a, b) -> b.length() - a.length());
		longerFirst = names.toArray(new String[names.size()]);
	}

	public RDFizer(String name, String[] vars, File template) {
		this(name, vars, read(template));
	}

	private static String read(File template) {
		try {
			return new String(Files.readAllBytes(template.toPath()));
		} catch (Exception e) {
			e.printStackTrace();
			// An unreadable template becomes an empty one, giving no output lines.
			return "";
		}
	}

	public void setConnector(Connector c) {
		connector = c;
	}

	/**
	 * At most that many records; 0 or less means all.
	 */
	public void setMax(int max) {
		this.max = max;
	}

	public String name() {
		return name;
	}

	public int getCntr() {
		return cntr;
	}

	public String toString() {
		return name;
	}

	/**
	 * The variable names, in the order process takes their values.
	 */
	public String getTokens() {
		return String.join(",", vars);
	}

	public String[] process(String[] record) {
		HashMap<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < vars.length; i++)
			values.put(vars[i], i < record.length ? record[i] : null);
		for (Map.Entry<String, String> f : functions.entrySet()) {
			metaFunction function = new metaFunction(f.getValue());
			function.setConstants();
			for (Map.Entry<String, String> v : values.entrySet())
				if (function.hasVariable(v.getKey()))
					function.bind(v.getKey(), v.getValue());
			values.put(f.getKey(), function.process());
		}
		LinkedList<String> result = new LinkedList<String>();
		for (String line : lines) {
			for (String n : longerFirst) {
				// Once a line has been dropped (set to null), the remaining names are skipped.
				if (line == null || !line.contains("?" + n))
					continue;
				String value = values.get(n);
				// Example: the line "?s :lat ?lat ." is dropped entirely when lat is "", and
				// becomes "?s :lat 37.9 ." when lat is "37.9".
				line = value == null || value.isEmpty() ? null : line.replace("?" + n, value);
			}
			if (line != null)
				result.add(line);
		}
		return result.toArray(new String[result.size()]);
	}

	public String toString(String[] lines) {
		return String.join("\n", lines);
	}

	public void writeFile(String file, String text, boolean append) {
		RDFutils.writeFile(file, text, append);
	}

	/**
	 * Writes the triples of every record to toFile, or standard output; with the connector's
	 * settings, also uploads them to a triple store, writes their metadata and runs the
	 * finalizers.
	 */
	public void run() {
		// A connector without settings gets an empty map, so every option is off.
		HashMap<String, String> s = connector.getSettings() == null ? new HashMap<String, String>() : connector.getSettings();
		boolean toStdout = toFile == null || toFile.isEmpty();
		boolean upload = "enabled".equalsIgnoreCase(s.get("tripleStoreUploading"));
		metaDataManager meta = s.get("metaVariables") == null ? null : new metaDataManager(vars, s.get("metaVariables").split(","));
		LinkedList<tripleStoreUploader> uploads = new LinkedList<tripleStoreUploader>();
		String prefix = "";
		StringBuilder batch = new StringBuilder();
		int inBatch = 0;
		long nulls = 0;
		long batchStart = System.currentTimeMillis();
		PrintStream output = System.out;
		try {
			if (!toStdout)
				output = new PrintStream(toFile, "UTF-8");
			if (s.get("prefix") != null) {
				prefix = new String(Files.readAllBytes(Paths.get(s.get("prefix"))));
				output.println(prefix);
			}
			Iterator<String[]> records = ConnectorFactory.scanStream(connector, null).iterator();
			// max counts records, not lines; cntr grows only for non-empty records.
			while ((max <= 0 || cntr < max) && records.hasNext()) {
				String[] record = records.next();
				// Null or empty records neither count toward max nor produce output.
				if (record == null || record.length == 0)
					continue;
				String triples = toString(process(record));
				if (!triples.isEmpty())
					output.println(triples);
				cntr++;
				if (meta != null)
					meta.process(record);
				if (upload) {
					batch.append(triples).append("\n");
					for (String v : record)
						nulls += v == null || v.isEmpty() ? 1 : 0;
					// tripleStoreSplit is required when uploading is enabled; a missing or
					// non-numeric value throws and ends the loop in the catch below.
					if (++inBatch == Integer.parseInt(s.get("tripleStoreSplit"))) {
						uploads.add(upload(s, prefix, batch.toString(), nulls, batchStart));
						batch.setLength(0);
						inBatch = 0;
						nulls = 0;
						batchStart = System.currentTimeMillis();
					}
				}
			}
			connector.Close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only a file stream is closed, never System.out.
		if (output != System.out)
			output.close();
		// The last, partial batch is uploaded after the loop, even when the loop ended with an
		// exception.
		if (inBatch > 0)
			uploads.add(upload(s, prefix, batch.toString(), nulls, batchStart));
		if (meta != null)
			try {
				// The distribution defaults to the output file, or to the thread name when writing
				// to standard output.
				meta.write(s.get("metadataFilename"), s.getOrDefault("metaDistribution", toStdout ? name : toFile));
			} catch (IOException e) {
				e.printStackTrace();
			}
		// Waits for every upload to finish before the finalizers run and finished is set.
		for (tripleStoreUploader u : uploads)
			try {
				u.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		// Finalizer state is static, so this runs every call queued so far, not only those from
		// this template.
		Finalizer.runAll();
		// Set last, so a poller that sees true knows the output, uploads and finalizers are all
		// done.
		finished = true;
	}

	/**
	 * Starts the upload of a batch to the store at tripleStoreHost:tripleStorePort.
	 */
	private tripleStoreUploader upload(HashMap<String, String> s, String prefix, String triples, long nulls, long batchStart) {
		String host = s.get("tripleStoreHost");
		String port = s.get("tripleStorePort");
		// The SPARQL endpoint URL is built from the same host, port and context.
		tripleStoreUploader u = new tripleStoreUploader(null, host, Integer.parseInt(port), s.get("tripleStoreContext"),
				"http://" + host + ":" + port + "/blazegraph/namespace/" + s.get("tripleStoreContext") + "/sparql");
		// Each batch carries the prefix declarations again, so it can be parsed on its own.
		u.appendTriples(prefix + "\n" + triples);
		u.setGeneratedIn(System.currentTimeMillis() - batchStart);
		u.setNullValues(nulls);
		u.start();
		return u;
	}
}
