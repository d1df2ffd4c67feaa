/*
 * Tests RDFizer in three ways: a template applied to one row, the uploader that posts triples over
 * HTTP, and a whole job started from a settings file. The uploader test uses an in-process
 * HttpServer that answers by path. The job test uses TripleStoreStandIn, which counts POSTs and
 * keeps every statement it receives. The job test waits on the thread named by the output path,
 * then reads the store, the N-Triples file written by the finalizer, and the metadata file.
 */
package gr.welbevex.ailab.RDFizer;

import static gr.welbevex.ailab.StartsTest.freePort;
import static gr.welbevex.ailab.StartsTest.settings;
import static gr.welbevex.ailab.StartsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gr.welbevex.ailab.RDFizer_cli;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.TripleStoreStandIn;

public class RDFizerTest {

	@Test
	public void templateFunctionsConstantsAndMissingValues() {
		// The token " wkt" has a leading space, and getTokens gives it back trimmed; ?g takes the
		// geometry of the wkt column and ?origin takes a constant one.
		RDFizer r = new RDFizer("t", new String[] { "id", " wkt", "note" }, "?g = geometry(wkt)\n"
				+ "?origin = geometry(\"POINT (0 0)\")\n:a_?id :geom ?g ; :from ?origin .\n:a_?id :note \"?note\" .\n");
		// POINT (1 2) becomes :geom_1.0_2.0 and the constant becomes :geom_0.0_0.0; the whole line
		// that uses ?note is left out because note is empty, so one line comes back.
		assertArrayEquals(new String[] { ":a_1 :geom :geom_1.0_2.0 ; :from :geom_0.0_0.0 ." },
				r.process(new String[] { "1", "POINT (1 2)", "" }));
		assertEquals("id,wkt,note", r.getTokens());
	}

	@Test(timeout = 30000)
	public void uploaderFinishesOnAShortAnswerAndKeepsTheErrorOfAFailedFileUpload() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", x -> {
			boolean ok = x.getRequestURI().getPath().equals("/short");
			x.getRequestBody().readAllBytes();
			x.sendResponseHeaders(ok ? 200 : 500, ok ? 2 : 4);
			x.getResponseBody().write((ok ? "ok" : "boom").getBytes());
			x.close();
		});
		server.start();
		String store = "http://localhost:" + server.getAddress().getPort();
		try {
			// With a null file the triples are appended in memory and sent on the uploader's own
			// thread; join waits for the answer before getResult reads it.
			tripleStoreUploader batch = new tripleStoreUploader(null, "localhost", server.getAddress().getPort(), "kb", store + "/short");
			batch.appendTriples("<http://example.org/a> <http://example.org/b> <http://example.org/c> .");
			batch.start();
			batch.join();
			assertEquals("ok", batch.getResult());
			Path file = Files.writeString(Files.createTempFile("batch", ".ttl"), ":a :b :c .");
			// With a file, run is called on this thread; the body of the 500 answer is kept as the
			// result, and the file stays on disk.
			tripleStoreUploader upload = new tripleStoreUploader(file.toString(), "localhost", server.getAddress().getPort(), "kb", store + "/bad");
			upload.run();
			assertEquals("boom", upload.getResult());
			assertTrue(Files.exists(file));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void settingsFileUploadsInBatchesWritesMetadataThenRunsItsFinalizer() throws Exception {
		Path dir = Files.createTempDirectory("outputs");
		String csv = "id,time,lat,lon,kind\n";
		// Five rows a minute apart, with times from 1600000060 to 1600000300, lat 38 to 42 and lon
		// 24 to 28, three "ship" then two "boat".
		for (int i = 1; i <= 5; i++)
			csv += i + "," + (1600000000 + 60 * i) + "," + (37 + i) + "," + (23 + i) + "," + (i < 4 ? "ship" : "boat") + "\n";
		Files.writeString(dir.resolve("data.csv"), csv);
		Path prefix = Files.writeString(dir.resolve("prefix.ttl"), "@prefix : <http://example.org/obs#> .");
		Path out = dir.resolve("out.ttl");
		Path meta = dir.resolve("meta.ttl");
		int port = freePort();
		TripleStoreStandIn store = new TripleStoreStandIn(port);
		try {
			// outputDataSplit 2 over 5 rows gives batches of 2, 2 and 1, so 3 POSTs; each row
			// makes 3 triples, so 15 statements in all. In metaVariables, "-" leaves out the id
			// column and freq counts the kind values.
			Files.writeString(dir.resolve("settings.rdf"), settings(dir, "csvConnector", dir.resolve("data.csv").toString(),
					"<c:skip>1</c:skip><c:TemplateVariables>id,time,lat,lon,kind</c:TemplateVariables>"
							+ "<c:prefix>" + prefix + "</c:prefix><c:output>" + out + "</c:output>"
							+ "<c:tripleStoreUploading>enabled</c:tripleStoreUploading><c:outputHost>localhost</c:outputHost>"
							+ "<c:outputPort>" + port + "</c:outputPort><c:outputContext>kb</c:outputContext>"
							+ "<c:outputDataSplit>2</c:outputDataSplit><c:metaVariables>-,unixtime,lat,lon,freq</c:metaVariables>"
							+ "<c:metadataFilename>" + meta + "</c:metadataFilename>"
							+ "<c:finalizer>ntriples(\"" + prefix + "\",\"" + out + "\")</c:finalizer>"
							+ "<c:template>:obs_?id a :Obs ; :kind \"?kind\" ; :time \"?time\" .</c:template>"));
			RDFizer_cli.main(new String[] { dir.resolve("settings.rdf").toString() });
			waitFor(out.toString());
			assertEquals(3, store.posts);
			assertEquals(15, store.model.size());
			assertEquals(15, Files.readAllLines(dir.resolve("out.ttl.nt")).size());
			String metadata = Files.readString(meta);
			// 1600000060 is 2020-09-13 12:27:40 in UTC and 1600000300 is 12:31:40; the 60-second
			// step gives PT1M.
			assertTrue(metadata, metadata.contains("dcat:startDate \"2020-09-13 12:27:40\"^^xsd:dateTime"));
			assertTrue(metadata, metadata.contains("dcat:endDate   \"2020-09-13 12:31:40\"^^xsd:dateTime"));
			assertTrue(metadata, metadata.contains("dcat:temporalResolution \"PT1M\"^^xsd:duration"));
			// The bounding box of points with lon 24 to 28 and lat 38 to 42, written as lon lat
			// and closed on its first corner.
			assertTrue(metadata, metadata.contains("POLYGON((24.0 38.0, 24.0 42.0, 28.0 42.0, 28.0 38.0, 24.0 38.0))"));
			// 3 of the 5 rows are "ship", which is 60%, and 2 are "boat", which is 40%.
			assertTrue(metadata, metadata.contains("[ship]f:3(60%), [boat]f:2(40%)"));
			assertTrue(metadata, metadata.contains("dcat:distribution <" + out + ">"));
		} finally {
			store.stop();
		}
	}
}
