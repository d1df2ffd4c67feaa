/*
 * Checks MappingsParser and SettingsParser by writing small RDF/XML files into temporary folders,
 * parsing them, and reading records back through ConnectorFactory.scanStream. The mapping test
 * builds two complete data sources and one that lacks input paths, output variables and a
 * delimiter. It then checks which sources become connectors, what they read and which pairs of
 * matching variables are kept.
 */
package gr.welbevex.ailab.CLIParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gr.welbevex.ailab.StartsTest;

import gr.welbevex.ailab.Connectors.Connector;
import gr.welbevex.ailab.Connectors.ConnectorFactory;
import gr.welbevex.ailab.Parsers.Mapping;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.junit.Test;

public class MappingsParserTest {

	/**
	 * Wraps the property elements in one m:DataSource element whose rdf:about ends with the name,
	 * so each source in the file gets its own subject.
	 */
	static String source(String name, String properties) {
		return "<m:DataSource rdf:about=\"http://example.org/" + name + "\">" + properties + "</m:DataSource>\n";
	}

	/**
	 * Joins the Arrays.toString form of every record, so the rows 237, Aurora and p1, Piraeus read
	 * as "[237, Aurora][p1, Piraeus]".
	 */
	static String records(Connector c) throws Exception {
		return ConnectorFactory.scanStream(c, null).map(Arrays::toString).collect(Collectors.joining());
	}

	@Test
	public void connectorsOfEachCompleteSourceAndTheSamePairs() throws Exception {
		Path dir = Files.createTempDirectory("mapping");
		Path csv = Files.writeString(dir.resolve("ships.csv"), "mmsi;name\n237;Aurora\n");
		Path json = Files.writeString(dir.resolve("ports.json"), "[{\"id\":\"p1\",\"name\":\"Piraeus\"}]");
		Files.writeString(dir.resolve("mapping.rdf"), "<?xml version=\"1.0\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:m=\"http://www.datacron-project.eu/RDFGen_mapping#\">\n"
				+ source("ships", "<m:connector>csvConnector</m:connector><m:skip>1</m:skip><m:delimiter>;</m:delimiter>"
						+ "<m:InputPaths>0,1</m:InputPaths><m:OutputVariables>mmsi,name</m:OutputVariables><m:file>" + csv + "</m:file>")
				+ source("ports", "<m:connector>JSONConnector</m:connector><m:delimiter>,</m:delimiter><m:InputPaths>id,name</m:InputPaths>"
						+ "<m:OutputVariables>port,portName</m:OutputVariables><m:file>" + json + "</m:file>")
				+ source("incomplete", "<m:connector>csvConnector</m:connector><m:file>" + csv + "</m:file>")
				+ "<m:Mapping rdf:about=\"http://example.org/m\"><m:same>name, portName</m:same></m:Mapping>\n</rdf:RDF>\n");
		Mapping m = MappingsParser.parse(dir.resolve("mapping.rdf").toString());
		// The incomplete source names only a connector and a file, so only the csv and JSON
		// sources yield connectors.
		assertEquals(2, m.connectors.size());
		String read = "";
		for (Connector c : m.connectors)
			read += records(c);
		// The order of the connectors is not fixed, so either concatenation is accepted; skip 1
		// drops the csv header and leaves one ship row.
		assertEquals(read.startsWith("[237") ? "[237, Aurora][p1, Piraeus]" : "[p1, Piraeus][237, Aurora]", read);
		assertEquals(1, m.pairs.size());
		// The text "name, portName" splits at the comma into one pair, with the space trimmed from
		// its target.
		assertEquals("name", m.pairs.getFirst().s);
		assertEquals("portName", m.pairs.getFirst().t);
		// a mapping file that cannot be read gives no mapping
		assertNull(MappingsParser.parse(dir.resolve("missing.rdf").toString()));
	}

	@Test
	public void settingsWithAConstraintOnATemplateVariableThatHasNoInputPosition() throws Exception {
		Path settings = Files.writeString(Files.createTempFile("settings", ".rdf"), StartsTest.settings(null, "csvConnector", "boats.csv",
				"<c:TemplateVariables>id,name,note</c:TemplateVariables><c:inputVariables>0,1</c:inputVariables><c:constraint>"
						+ "<c:Constraint rdf:about=\"http://example.org/note\"><c:variable>note</c:variable><c:values>a</c:values>"
						+ "</c:Constraint></c:constraint>"));
		HashMap<String, String> s = SettingsParser.parse(settings.toString());
		assertEquals("csvConnector", s.get("connector"));
		// The constraint is kept under its subject followed by ##, even though note has no column
		// among inputVariables 0,1.
		assertTrue(s.get("constraints"), s.get("constraints").startsWith("http://example.org/note##"));
	}
}
