/*
 * Serves JSON files from a temporary folder over HTTP on a free local port and points two web-API
 * connectors at it through the connParam setting. The route connector reads route ids from a text
 * file and leaves the waypoints of the last route it read in RTZ_route's static list. The record
 * connector reads record URLs and joins each record with its citations JSON when a citations file
 * exists.
 */
package gr.welbevex.ailab.Connectors;

import static gr.welbevex.ailab.Connectors.ConnectorsTest.assertRecords;
import static gr.welbevex.ailab.StartsTest.freePort;
import static gr.welbevex.ailab.Connectors.ConnectorsTest.read;
import static gr.welbevex.ailab.StartsTest.isOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import GraphTemplate.Functions.Common;
import standin.WebApiStandIn;
import vesselAI_Functions.RTZ_route;

public class WebApiConnectorsTest {
	static Path folder;
	static WebApiStandIn api;
	static String base;

	@BeforeClass
	public static void startApi() throws Exception {
		// One server and one folder serve every test in the class; they are set up once and
		// stopped after all tests.
		folder = Files.createTempDirectory("api");
		Files.createDirectories(folder.resolve("routes"));
		Files.createDirectories(folder.resolve("records"));
		Files.createDirectories(folder.resolve("citations"));
		Files.writeString(folder.resolve("routes/R1.json"), "{\"routeInfo\":{\"validityPeriodStart\":\"2023-01-01T00:00:00Z\","
				+ "\"validityPeriodStop\":\"2023-12-31T00:00:00Z\",\"vesselVoyage\":\"V1\",\"routeName\":\"Oslo-Bergen\"},"
				+ "\"extensions\":{\"any\":[{\"extension\":{\"@fullName\":\"F\",\"@productinfo\":\"P\",\"@StmPointDistanceRtz\":\"1\","
				+ "\"@StmPointDistanceLimitPilotRoute\":\"2\",\"@StmMaxBearingDistance\":\"3\"}}]},\"waypoints\":{\"defaultWaypoint\":"
				+ "{\"radius\":0.5,\"leg\":{\"portsideXTD\":0.1,\"safetyDepth\":10,\"starboardXTD\":0.1,\"safetyContour\":5}},"
				+ "\"waypoint\":[{\"id\":1,\"name\":\"Oslo\",\"position\":{\"lon\":10.7,\"lat\":59.9},\"leg\":{\"legInfo\":\"L1\"}},"
				+ "{\"id\":2,\"name\":\"Bergen\",\"position\":{\"lon\":5.3,\"lat\":60.4},\"leg\":{\"legInfo\":\"L2\"}}]}}");
		Files.writeString(folder.resolve("records/1.json"), "{\"doi\":\"10.5281/zenodo.1\",\"title\":\"Boats\"}");
		// Record 3's title escapes its closing quote, so the JSON string never ends.
		Files.writeString(folder.resolve("records/3.json"), "{\"doi\":\"10.5281/zenodo.3\",\"title\":\"Nets\\\"}");
		Files.writeString(folder.resolve("records/2.json"), "{\"doi\":\"10.5281/zenodo.2\",\"title\":\"Ports\"}");
		// Citation files are named by the DOI with its slash turned into an underscore, and only
		// record 1 has one.
		Files.writeString(folder.resolve("citations/10.5281_zenodo.1.json"), "{\"hits\":{\"total\":1}}");
		int port = freePort();
		api = new WebApiStandIn(port, folder.toFile());
		base = "connParam=http://localhost:" + port;
	}

	@AfterClass
	public static void stopApi() {
		api.stop();
	}

	@Test
	public void rtzGivesEachFoundRouteAndItsWaypoints() throws Exception {
		// The # line and the blank line give no route, and R404 has no file, so only R1 yields a
		// record.
		File ids = Files.writeString(folder.resolve("routes.txt"), "# routes\nR1\n\nR404\n").toFile();
		// safetyDepth comes from the default waypoint's leg, and fullName from the first
		// extension.
		assertRecords(read("RTZJSONConnector", "dataSource=" + ids, "inputVariables=routeName, vID, safetyDepth, fullName", base),
				new String[] { "Oslo-Bergen", "V1", "10", "F" });
		assertFalse(isOpen(ids.toPath()));
		assertEquals(2, RTZ_route.waypoints.size());
		assertEquals(":route_R1 :hasWaypoint :route_R1_waypoint_2 .\n:route_R1_waypoint_2 a :Waypoint; :hasName \"Bergen\" ;"
				+ " :lon \"5.3\" ; :lat \"60.4\" ; :legInfo \"L2\" .", new Common().waypoints(":route_R1").split("\n", 3)[2]);
	}

	@Test(timeout = 20000)
	public void zenodoGivesEachRecordWithItsCitations() throws Exception {
		// record 3, whose title never ends, cannot be mended by escaping and is passed over
		File urls = Files.writeString(folder.resolve("records.txt"),
				"https://zenodo.org/record/1#files\nhttps://zenodo.org/api/records/3\nhttps://zenodo.org/api/records/2\n").toFile();
		// Both the record page URL with its fragment and the API URL resolve to record ids. Record
		// 2 has no citations file, so that field is empty.
		assertRecords(read("ZenodoJSONConnector", "dataSource=" + urls, "inputVariables=doi,title,citations", base),
				new String[] { "10.5281/zenodo.1", "Boats", "{\"hits\":{\"total\":1}}" },
				new String[] { "10.5281/zenodo.2", "Ports", "" });
		assertFalse(isOpen(urls.toPath()));
	}
}
