/*
 * Gathers dataset statistics record by record and writes them as a Turtle metadata file. The
 * constructor reads one role per column (time, latitude, longitude, frequency, unique values,
 * entity id) and creates the collectors those roles need. process then feeds each record's columns
 * to them. write turns their totals into a dataset description with spatial and temporal coverage
 * and one quality measurement per frequency or unique-value column, labelled through attrNames by
 * the same column index.
 */
package gr.welbevex.ailab.metaData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class metaDataManager {
	private int idIndex = -1;
	private int latIndex = -1;
	private int lonIndex = -1;
	private int timeIndex = -1;
	private HashMap<Integer, freqManager> frequencyOnTerms = new HashMap<Integer, freqManager>();
	private HashMap<Integer, uniqManager> uniqueValuesOnTerms = new HashMap<Integer, uniqManager>();
	private String dateFormat = null;
	private SimpleDateFormat sdf1 = null;
	private boolean ms = false;
	private long totalRecords = 0;
	private tempManager tm = null;
	private spatialManager sm = null;
	private String[] attrNames = null;

	/**
	 * attr and attrNames are indexed by column, and "-" marks a column to skip. When several time
	 * roles appear, the last one sets timeIndex.
	 */
	public metaDataManager(String[] attrNames, String[] attr) {
		this.attrNames = attrNames.clone();
		for (int i = 0; i < attr.length; i++) {
			if (attr[i].equals("-")) {
				// ignore it
			} else {
				if (attr[i].equalsIgnoreCase("unixtime")) {
					timeIndex = i;
					if (tm == null) {
						tm = new tempManager();
					}
				} else if (attr[i].equalsIgnoreCase("unixtime(ms)")) {
					timeIndex = i;
					ms = true;
					if (tm == null) {
						tm = new tempManager();
					}
				} else if (attr[i].startsWith("date")) {
					timeIndex = i;
					dateFormat = attr[i].split("@")[1];
					sdf1 = new SimpleDateFormat(dateFormat);
					sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
					if (tm == null) {
						tm = new tempManager();
					}
				} else if (attr[i].equalsIgnoreCase("lat")) {
					latIndex = i;
				} else if (attr[i].equalsIgnoreCase("lon")) {
					lonIndex = i;
				} else if (attr[i].equalsIgnoreCase("freq")) {
					frequencyOnTerms.put(i, new freqManager());
				} else if (attr[i].equalsIgnoreCase("uniq")) {
					uniqueValuesOnTerms.put(i, new uniqManager());
				} else if (attr[i].equalsIgnoreCase("uniqEntities")) {
					idIndex = i;
					uniqueValuesOnTerms.put(i, new uniqManager());
				} else {
					System.out.println("unhandled meta option: " + attr[i] + " at " + i);
				}
			}
		}
		// Spatial stats need both coordinates, so a lone lat or lon column creates no spatial
		// collector.
		if (latIndex > -1 && lonIndex > -1) {
			sm = new spatialManager();
		}
	}

	/**
	 * A bad time or coordinate value is printed and skipped for that collector only. A column
	 * index beyond data's length in the frequency or unique-value steps throws out of process.
	 */
	public void process(String[] data) {
		if (timeIndex > -1) {
			try {
				updateTemporalStructures(data[timeIndex]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (latIndex > -1 && lonIndex > -1) {
			try {
				// The spatial collector takes longitude first, then latitude.
				sm.add(Float.valueOf(data[lonIndex]), Float.valueOf(data[latIndex]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		updateFrequencies(data);
		updateUniqValues(data);
	}

	private void updateFrequencies(String[] data) {
		for (Map.Entry<Integer, freqManager> e : frequencyOnTerms.entrySet()) {
			e.getValue().add(data[e.getKey()]);
		}
	}

	private void updateUniqValues(String[] data) {
		for (Map.Entry<Integer, uniqManager> e : uniqueValuesOnTerms.entrySet()) {
			e.getValue().add(data[e.getKey()]);
		}
	}

	/**
	 * Every time form is reduced to whole seconds since the epoch. For dates, every T becomes a
	 * space and every Z is dropped before parsing in UTC, so the pattern must expect a space
	 * between date and time. Millisecond values are divided down, so 5500 becomes 5.
	 */
	private void updateTemporalStructures(String timeValue) throws Exception {
		long t = 0;
		if (sdf1 != null) {
			t = sdf1.parse(timeValue.replaceAll("T", " ").replaceAll("Z", "")).getTime() / 1000;
		} else {
			if (ms) {
				t = Long.valueOf(timeValue) / 1000;
			} else {
				t = Long.valueOf(timeValue);
			}
		}
		tm.add(t);
	}

	public void write(String filename, String distributionURL) throws IOException {
		String output = filename == null ? "metadata.ttl" : filename;
		File f = new File(output);
		// writeFile appends, so an existing file is left alone and a timestamp suffix gives a new
		// name instead.
		if (f.exists()) {
			output += "_"+String.valueOf(System.currentTimeMillis()).trim();
		}
		String MBR = sm != null ? sm.getMBR() : "EMPTY";
		String spatialResolution = sm != null ? sm.computeResolution() : "N/A";
		// A distance is a decimal; "N/A" is a plain string.
		String spatialLiteral = "\"" + spatialResolution + "\"" + (spatialResolution.equals("N/A") ? "" : "^^xsd:decimal");
		String[] timeSpan = tm != null ? tm.getTimeSpan() : null;
		String timeResolution = tm != null ? tm.getTimeResolution() : "N/A";
		// Wrapped in angle brackets unless it already starts with "<", so it is written as an IRI.
		String distribution = distributionURL.startsWith("<") ? distributionURL : "<" + distributionURL + ">";
		String dataset = ":dataset-" + String.valueOf(System.currentTimeMillis());
		String prefix = "@prefix dcat: <http://www.w3.org/ns/dcat#> .\n" 
		+ "@prefix dcterms: <http://purl.org/dc/terms/> .\n"
		+ "@prefix dqv: <http://www.w3.org/ns/dqv#> .\n"
		+ "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
		+ "@prefix skos: <http://www.w3.org/2004/02/skos/core#> .\n"
		+ "@prefix ogc: <http://www.opengis.net/ont/geosparql#> .\n" 
		+ "@prefix :     <http://www.mobispaces.eu/ontology#> .\n";
		// The temporal block is written only when timeSpan is non-null, which needs a time column.
		// The spatial coverage and resolution lines are always written, with EMPTY and N/A when
		// there are no coordinates.
		String part1 = dataset + " a dcat:Dataset ;\n" 
		+ (timeSpan != null ?  
		"  dcat:temporalResolution " + timeResolution + " ; \n"
				+ "dcterms:temporal [ a dcterms:PeriodOfTime ;\n"
				+ "    dcat:startDate " + timeSpan[0] + " ; \n"
				+ "    dcat:endDate   " + timeSpan[1] + " ; \n"
				+ "  ] ;\n" : "")
				+ ":spatialCoverage [ogc:asWKT \""	+ MBR + "\"] ; \n"
				+ "  dcat:spatialResolutionInMeters " + spatialLiteral + " ; \n"
				+ "  dcat:distribution " + distribution	+ " . \n";
		String part2 = "";
		// One measurement per column, in HashMap order, each using the top five count groups with
		// double quotes removed so the literal stays closed.
		for (Map.Entry<Integer, freqManager> e : frequencyOnTerms.entrySet()) {
			String attr = attrNames[e.getKey()];
			String value = e.getValue().getTopK(5);
			String p = distribution + " dqv:hasQualityMeasurement "
					+ "[    a dqv:QualityMeasurement ;\n"
					+ "    dqv:isMeasurementOf :numOfFrequencyValues ;\n"
					+ ":isMeasurementOfAttribute \"" + attr + "\" ;\n"
					+ "    dqv:value \"" + value.replaceAll("\"", "") + "\"  \n] .";
			if (part2.isEmpty()) {
				part2 = p;
			} else {
				part2 += "\n" + p;
			}
		}
		for (Map.Entry<Integer, uniqManager> e : uniqueValuesOnTerms.entrySet()) {
			String attr = attrNames[e.getKey()];
			String value = String.valueOf(e.getValue().getUniqValues()).trim();
			String p = "";
			// The column marked uniqEntities is reported as a count of entities; every other
			// unique-value column is reported as a count of values.
			if (idIndex == e.getKey()) {
				p = distribution + " dqv:hasQualityMeasurement "
						+ "[    a dqv:QualityMeasurement ;\n"
						+ "    dqv:isMeasurementOf :numOfUniqueEntities ;\n"
						+ ":isMeasurementOfAttribute \"" + attr + "\" ;\n"
						+ "    dqv:value \"" + value.replaceAll("\"", "") + "\"^^xsd:integer  \n] .";
			} else {
				p = distribution + " dqv:hasQualityMeasurement "
						+ "[    a dqv:QualityMeasurement ;\n"
						+ "    dqv:isMeasurementOf :numOfUniqueValues ;\n"
						+ ":isMeasurementOfAttribute \"" + attr + "\" ;\n"
						+ "    dqv:value \"" + value + "\"^^xsd:integer  \n] .";
			}
			if (part2.isEmpty()) {
				part2 = p;
			} else {
				part2 += "\n" + p;
			}
		}
		// Definitions of the three metrics named by the measurements above, written every time
		// even if no measurement uses them.
		String part3 = ":numOfFrequencyValues a dqv:Metric;\n"
				+ "    skos:definition \"Frequency of values computed using RDF-Gen. "
				+ "Reports top-5 most frequent values and the corresponding percentage over the sample used.\"@en ;\n"
				+ "    dqv:expectedDataType xsd:string .\n" 
				+ ":numOfUniqueValues a dqv:Metric;\n"
				+ "    skos:definition \"Number of unique values computed using RDF-Gen\"@en ;\n"
				+ "    dqv:expectedDataType xsd:integer .\n" 
				+ ":numOfUniqueEntities a dqv:Metric;\n"
				+ "    skos:definition \"Number of unique entities identified by RDF-Gen\"@en ;\n"
				+ "    dqv:expectedDataType xsd:integer .\n";
		writeFile(output, prefix + "\n" + part1 + "\n" + part2 + "\n" + part3);
	}
	private void writeFile(String filename, String data) throws IOException {
		// A file that cannot be written fails write.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename, true))) {
			// append newline character only if data doesn't end with it
			writer.append(data.endsWith("\n") ? data : data + "\n");
			writer.close();
		}
	}
}
