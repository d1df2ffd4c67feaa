/*
 * Exercises each connector the way the converter reaches it: the connector is looked up by name,
 * given a settings map and drained through ConnectorFactory.scanStream. The resulting string
 * arrays are then compared with the expected rows. Inputs are temporary files, a temporary SQLite
 * database and loopback sockets fed by a one-shot server thread. The read and assertRecords
 * helpers are static and are reused by the other connector tests.
 */
package gr.welbevex.ailab.Connectors;

import static org.junit.Assert.assertArrayEquals;
import static gr.welbevex.ailab.StartsTest.isOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import gr.welbevex.ailab.StartsTest;
import gr.welbevex.ailab.CLIParser.SettingsParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Each connector read as RDFizer reads it: by its name, through ConnectorFactory.scanStream.
 */
public class ConnectorsTest {

	/** The records of the named connector over these settings, key=value each. */
	public static List<String[]> read(String connector, String... settings) throws Exception {
		// Each argument is split at its first '=', so a value may itself contain '='. A later
		// argument with the same key replaces an earlier one, and an argument without '=' makes
		// substring throw.
		HashMap<String, String> s = new HashMap<String, String>();
		for (String kv : settings)
			s.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		Connector c = ConnectorFactory.getConnectorByName(connector);
		c.setSettings(s);
		// The whole stream is collected before Close, so a connector that reads lazily still has
		// its source open while records are drawn.
		List<String[]> records = ConnectorFactory.scanStream(c, null).collect(Collectors.toList());
		c.Close();
		return records;
	}

	static void assertRecords(List<String[]> records, String[]... expected) {
		// Comparing the Arrays.deepToString texts makes arrays compare by content, and a null
		// record or null field prints as null on both sides.
		assertEquals(Arrays.deepToString(expected), Arrays.deepToString(records.toArray()));
	}

	/** A server on loopback that sends these lines to the first client, then closes the connection. */
	static ServerSocket serve(String... lines) throws Exception {
		// Port 0 asks the system for a free port; the caller reads it with getLocalPort and closes
		// the server with try-with-resources.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			// Only one client is accepted. The autoflushing writer sends each line, and closing
			// the socket is what ends the input for a streaming connector. Errors are swallowed,
			// so a client that leaves early does not fail the thread.
			try (Socket s = server.accept(); PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
				for (String l : lines)
					out.println(l);
			} catch (Exception e) {
			}
		}).start();
		return server;
	}

	@Test
	public void jsonFileGivesTheNamedKeysOfEachElement() throws Exception {
		Path f = Files.createTempFile("boats", ".json");
		Files.writeString(f, "[{\"id\":1,\"name\":\"Aurora\",\"x\":0},{\"id\":2,\"name\":\"Thalassa\"},{\"id\":3}]");
		// a skip that is not a number skips nothing; a key the record lacks is empty
		assertRecords(read("JSONConnector", "dataSource=" + f, "inputVariables=id, name", "skip=none"),
				new String[] { "1", "Aurora" }, new String[] { "2", "Thalassa" }, new String[] { "3", "" });
		// a skipped record is given as null, which RDFizer passes over
		assertRecords(read("JSONConnector", "dataSource=" + f, "inputVariables=id, name", "skip=1"), null,
				new String[] { "2", "Thalassa" }, new String[] { "3", "" });
		// a file whose top-level value is not an array is refused
		Files.writeString(f, "{\"id\":1}");
		assertThrows(IOException.class, () -> read("JSONConnector", "dataSource=" + f, "inputVariables=id"));
	}

	@Test(timeout = 20000)
	public void jsonStreamGivesTheEntityOfEachValueOnTheSocket() throws Exception {
		// The second value lacks the boat key and the third holds an array of two boats, so the
		// socket carries three boat records in all.
		String[] values = { "{\"boat\":{\"id\":\"1\",\"name\":\"Aurora\"}}", "{\"other\":1}",
				"{\"boat\":[{\"id\":\"2\",\"name\":\"Thalassa\"},{\"id\":\"3\",\"name\":\"Nereid\"}]}" };
		try (ServerSocket server = serve(values)) {
			// a value without the entity is passed over; an array gives a record an element; limit 2
			// stops after the second record
			assertRecords(read("JSONConnector", "dataSource=localhost," + server.getLocalPort(), "stream=true",
					"entity=boat", "inputVariables=id,name", "limit=2"), new String[] { "1", "Aurora" }, new String[] { "2", "Thalassa" });
		}
		// without a limit the end of the stream ends the records, and so does a value that cannot be parsed
		try (ServerSocket server = serve(values)) {
			assertRecords(read("JSONConnector", "dataSource=localhost," + server.getLocalPort(), "stream=true",
					"entity=boat", "inputVariables=id,name"),
					new String[] { "1", "Aurora" }, new String[] { "2", "Thalassa" }, new String[] { "3", "Nereid" });
		}
		// The middle value is malformed, so only the boat read before it comes through and the
		// third value is never reached.
		try (ServerSocket server = serve(values[0], "{\"boat\":}", values[2])) {
			assertRecords(read("JSONConnector", "dataSource=localhost," + server.getLocalPort(), "stream=true",
					"entity=boat", "inputVariables=id,name"), new String[] { "1", "Aurora" });
		}
	}

	@Test(timeout = 20000)
	public void imisStreamGivesMessagesWithATypeUpToItsLimitOrTheEnd() throws Exception {
		// Of these lines, the blank one, the one without msg_type and the non-JSON one give no
		// record. The msg_type 3 line has no lat and gives an empty lat, as the limited read
		// shows.
		String[] lines = { "{\"msg_type\":1,\"mmsi\":\"237\",\"lat\":37.9}", "", "{\"mmsi\":\"1\"}", "not json",
				"{\"msg_type\":3,\"mmsi\":\"240\"}", "{\"msg_type\":1,\"mmsi\":\"241\"}" };
		// the pairs kept in map.dump are written back once, not appended again
		Path dump = Files.writeString(Path.of("map.dump"), "237\tAurora\n");
		try {
			try (ServerSocket server = serve(lines)) {
				assertRecords(read("IMIS_Stream_Connector", "dataSource=localhost, " + server.getLocalPort(),
						"inputVariables=mmsi,lat", "limit=2"), new String[] { "237", "37.9" }, new String[] { "240", "" });
			}
			try (ServerSocket server = serve(lines)) {
				assertRecords(read("IMIS_Stream_Connector", "dataSource=localhost, " + server.getLocalPort(), "inputVariables=mmsi"),
						new String[] { "237" }, new String[] { "240" }, new String[] { "241" });
			}
			// The dump lies in the working directory and is deleted in finally, so each run starts
			// from the same single pair.
			assertEquals(List.of("237\tAurora"), Files.readAllLines(dump));
		} finally {
			Files.delete(dump);
		}
	}

	@Test
	public void sqliteFromASettingsFileGivesTheQueryRowsAndFailsOnABadQuery() throws Exception {
		Path db = Files.createTempFile("boats", ".db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			c.createStatement().execute("CREATE TABLE boats(id INTEGER, name TEXT)");
			// The rows go in with id 2 first, so it is the ORDER BY in the query that puts Aurora
			// ahead.
			c.createStatement().execute("INSERT INTO boats VALUES (2,'Thalassa'),(1,'Aurora')");
		}
		Path settings = Files.createTempFile("sqlite", ".rdf");
		Files.writeString(settings, StartsTest.settings(null, "SQLiteConnector", "jdbc:sqlite:" + db,
				"<c:inputVariables>name,id</c:inputVariables><c:sqlQuery>SELECT id, name FROM boats ORDER BY id</c:sqlQuery>"));
		HashMap<String, String> s = SettingsParser.parse(settings.toString());
		Connector c = ConnectorFactory.getConnectorByName(s.get("connector"));
		c.setSettings(s);
		// inputVariables name,id reorders the query's id, name columns, which gives Aurora, 1
		// rather than 1, Aurora.
		assertRecords(ConnectorFactory.scanStream(c, null).collect(Collectors.toList()), new String[] { "Aurora", "1" },
				new String[] { "Thalassa", "2" });
		// The table ships does not exist, so the query fails and the SQLException surfaces from
		// read.
		assertThrows(SQLException.class, () -> read("SQLiteConnector", "dataSource=jdbc:sqlite:" + db, "inputVariables=name",
				"sqlQuery=SELECT name FROM ships"));
	}

	@Test
	public void umSensorGivesEveryMeasurementOfItsNestedFile() throws Exception {
		Path f = Files.createTempFile("weather", ".json");
		Files.writeString(f, "{\"station\":{\"sensors\":{\"s1\":[{\"t\":\"1\",\"wind\":4.5},{\"t\":\"2\",\"wind\":5}],"
				+ "\"s2\":[{\"t\":\"3\",\"wind\":null}]}}}");
		// Each name in the variable list is trimmed of its spaces and newline. Both sensors'
		// arrays are flattened in order. gust is absent from every measurement and so is null, and
		// the JSON null wind becomes the text null.
		assertRecords(read("UMsensor", "dataSource=" + f, "inputVariables=t, wind,\n gust"), new String[] { "1", "4.5", null },
				new String[] { "2", "5", null }, new String[] { "3", "null", null });
	}

	@Test
	public void regulationsAndSectorsGiveTheirLayouts() throws Exception {
		Path f = Files.createTempFile("regulations", ".csv");
		// The regulation layout reorders columns. For the REG1 line, column 2 (REG1) comes first,
		// then the date from column 0, then columns 3 to 6, 8 to 10 and 13 to 14, and finally the
		// times from columns 1 and 7; the x and y columns are dropped.
		Files.writeString(f, "header\n2016-04-12;08:00;REG1;TVS;LECM;AD;TV1;10:00;A;-;120;x;y;C;Weather\n"
				+ "2016-04-13;09:00;REG2;TVS;LECB;AD;TV2;11:00;A;-;60;x;y;;\n");
		// empty trailing columns are kept
		assertRecords(read("RegulationsConnector", "dataSource=" + f, "delimiter=;", "skip=1"), new String[] { "REG1",
				"2016-04-12", "TVS", "LECM", "AD", "TV1", "A", "-", "120", "C", "Weather", "08:00", "10:00" }, new String[] { "REG2",
				"2016-04-13", "TVS", "LECB", "AD", "TV2", "A", "-", "60", "", "", "09:00", "11:00" });
		// Each sector line becomes a numbered configuration: the date is joined to the start time
		// and to the end time with a space, followed by the sector and the count.
		Files.writeString(f, "2016-04-12,LECMCTAN,08:00,10:00,42\n2016-04-12,LECBCTA,09:00,11:00,30\n");
		// without a delimiter setting the line is split on commas
		assertRecords(read("SectorConnectorNew", "dataSource=" + f),
				new String[] { ":Configuration_1", "2016-04-12 08:00", "2016-04-12 10:00", "LECMCTAN", "42" },
				new String[] { ":Configuration_2", "2016-04-12 09:00", "2016-04-12 11:00", "LECBCTA", "30" });
	}

	@Test
	public void trajectoryFilesAreReadInTheirOrderAsOneSequence() throws Exception {
		Path dir = Files.createTempDirectory("trajectories");
		String[] files = { "TR_GCCC_20140112.csv", "TR_LECM_20140112.csv", "TR_LEPA_20140112.csv", "TR_LECB_20140112.csv",
				"TR_LECS_20140112.csv" };
		// Each file gets a header and one row whose tenth column is the four-letter code cut from
		// its name, so every record shows which file it came from.
		for (int i = 0; i < files.length; i++)
			Files.writeString(dir.resolve(files[i]), "header\n2014-01-12,F" + i + ",IBE1,LEMD,LEBL,1,2,A320,M,"
					+ files[i].substring(3, 7) + ",7,10:00,40.1,-3.5,350,1,2,0,90\n");
		List<String[]> records = read("TrajectoryCsvConnector", "dataSource=" + dir, "delimiter=,", "skip=1");
		assertEquals(5, records.size());
		assertArrayEquals(new String[] { "2014-01-12", "F0", "IBE1", "LEMD", "LEBL", "1", "2", "A320", "M", "GCCC", "7",
				"10:00", "40.1", "-3.5", "350", "1", "2", "0", "90" }, records.get(0));
		// Alphabetically the last file would be the LEPA one, yet the fifth record comes from
		// LECS, so the files are read in the order listed here, GCCC first and LECS last.
		assertEquals("LECS", records.get(4)[9]);
		assertFalse(isOpen(dir.resolve(files[0])));
		// a folder without the first file fails to open
		assertThrows(IOException.class, () -> read("TrajectoryCsvConnector", "dataSource=" + dir.resolve("none"), "delimiter=,"));
	}

	@Test
	public void xmlEntitiesBecomeRowsWithSkipAndLimit() throws Exception {
		Path dir = Files.createTempDirectory("xml");
		Files.writeString(dir.resolve("ports.xml"), "<data><ports><port id=\"p1\"><name>Piraeus</name><address><country>GR</country>"
				+ "</address></port><port id=\"p2\"><name>Valencia</name></port><other/><port id=\"p3\"><name>Brest</name>"
				+ "<address><country>FR</country></address></port></ports></data>");
		// The map file names the XML file and gives, per variable, an attribute path (@id) or an
		// element path relative to each entity; the # line is passed over.
		Files.writeString(dir.resolve("ports.map"), "# ports\nfile=ports.xml\nid=@id\nname=name\ncountry=address/country\n");
		String[] settings = { "dataSource=" + dir.resolve("ports.map"), "entity=/data/ports/port", "inputVariables=id, name, country" };
		// The other element is not on the entity path and gives no row; p2 has no address, so its
		// country is null.
		assertRecords(read("XML_connector", settings), new String[] { "p1", "Piraeus", "GR" },
				new String[] { "p2", "Valencia", null }, new String[] { "p3", "Brest", "FR" });
		// Skipped XML entities are dropped rather than returned as null: skip=1 passes over p1,
		// and limit=1 stops after one record, leaving only p2.
		List<String[]> skipped = read("XML_connector", settings[0], settings[1], settings[2], "skip=1", "limit=1");
		assertEquals(1, skipped.size());
		assertNull(skipped.get(0)[2]);
		// a mapping file that cannot be read fails to open
		assertThrows(IOException.class, () -> read("XML_connector", "dataSource=" + dir.resolve("none.map"), settings[1], settings[2]));
	}
}
