/*
 * Runs the CSV-to-triples path from each entry point: a settings file given to RDFizer_cli, a
 * folder dropped into a folder that an RDFizer_manager watches, and the HTTP service
 * RDFizerAsService. The static helpers wait for a named thread, pick a free port, build the
 * settings RDF/XML and check the process's open files; other test classes import them. The tests
 * wait on threads named after the output file or the job folder before reading results.
 */
package gr.welbevex.ailab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gr.welbevex.ailab.RDFizer.WatchDir;
import gr.welbevex.ailab.networking.RDFizerAsService;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The three starts, each turning a CSV file of boats into triples.
 */
public class StartsTest {
	/**
	 * The second line uses ?name, so a row whose name is empty yields no triple from that line, as
	 * row 2 of CSV shows.
	 */
	static final String TEMPLATE = "?g = geometry(wkt)\n:boat_?id a :Boat ; :name \"?name\" ; :geometry ?g .\n";
	static final String CSV = "id,name,wkt\n1,Aurora,POINT (23.5 37.9)\n2,,POINT (24 38)\n";

	/** Waits for the thread of that name, if it runs, to end. */
	public static void waitFor(String name) throws InterruptedException {
		// Joins every live thread with that name, each for up to 60 s; if none is running, it
		// returns at once.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(name))
				t.join(60000);
	}

	/** Whether this process still holds the file open. */
	public static boolean isOpen(Path file) throws Exception {
		// The links under /proc/self/fd name real paths, so the file is resolved first; this works
		// only on Linux, and a link that vanishes during the listing counts as no match.
		Path real = file.toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(real);
				} catch (Exception e) {
					return false;
				}
			});
		}
	}

	public static int freePort() throws Exception {
		// Port 0 lets the system choose; the socket closes on return, so the port is free but not
		// held.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * The source goes into rdf:about as a file: IRI, and body is put verbatim inside c:DataSource,
	 * so its text must be escaped XML.
	 */
	public static String settings(Path dir, String connector, String source, String body) {
		return "<?xml version=\"1.0\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:c=\"http://www.datacron-project.eu/RDFGen_conf#\">\n<c:DataSource rdf:about=\"file:" + source + "\">\n"
				+ "<c:connector>" + connector + "</c:connector>\n" + body + "</c:DataSource>\n</rdf:RDF>\n";
	}

	@Test
	public void settingsFileWritesTriplesUnderItsPrefixes() throws Exception {
		Path dir = Files.createTempDirectory("cli");
		Files.writeString(dir.resolve("data.csv"), CSV);
		Files.writeString(dir.resolve("prefix.ttl"), "@prefix : <http://example.org/boats#> .");
		String out = dir.resolve("out.ttl").toString();
		// The "# boats" line is dropped, and cutting "// home port" leaves a space before the
		// newline; &lt; is XML for the IRI's "<".
		Files.writeString(dir.resolve("settings.rdf"), settings(dir, "csvConnector", dir.resolve("data.csv").toString(),
				"<c:skip>1</c:skip><c:delimiter>,</c:delimiter><c:TemplateVariables>id, name, wkt</c:TemplateVariables>"
						+ "<c:prefix>" + dir.resolve("prefix.ttl") + "</c:prefix><c:output>" + out + "</c:output>"
						+ "<c:template># boats\n" + TEMPLATE + ":boat_?id :home &lt;http://example.org/ports> . // home port\n</c:template>"));
		RDFizer_cli.main(new String[] { dir.resolve("settings.rdf").toString() });
		waitFor(out);
		// a comment after "//" is cut, an IRI is not
		assertEquals("@prefix : <http://example.org/boats#> .\n:boat_1 a :Boat ; :name \"Aurora\" ; :geometry :geom_23.5_37.9 .\n"
				+ ":boat_1 :home <http://example.org/ports> . \n:boat_2 :home <http://example.org/ports> . \n", Files.readString(Paths.get(out)));
	}

	@Test
	public void threadsFolderDroppedIntoTheWatchedFolderWritesItsOutput() throws Exception {
		// a manager whose watcher is not set yet keeps polling
		RDFizer_manager early = new RDFizer_manager();
		early.setDaemon(true);
		early.start();
		Thread.sleep(500);
		assertTrue(early.isAlive());
		Path root = Files.createTempDirectory("threads");
		RDFizer_manager m = new RDFizer_manager();
		m.w = new WatchDir(root, true);
		m.setDaemon(true);
		m.start();
		// processEvents blocks, so it runs on its own daemon thread, which the interrupt below
		// ends.
		Thread watcher = new Thread(() -> {
			try {
				m.w.processEvents();
			} catch (Exception e) {
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		// a folder whose connector does not exist is not left in the queue
		Path ghost = Files.createDirectory(root.resolve("ghost"));
		Files.writeString(ghost.resolve("Template.q"), TEMPLATE);
		Files.writeString(ghost.resolve("vars.lst"), "id,name,wkt\n");
		Files.writeString(ghost.resolve("input.src"), "NoSuchConnector\n");
		Path t = Files.createDirectory(root.resolve("boats"));
		Files.writeString(t.resolve("data.csv"), CSV);
		Files.writeString(t.resolve("Template.q"), TEMPLATE);
		Files.writeString(t.resolve("vars.lst"), "id,name,wkt\n");
		// The first line of input.src names the connector; the key=value lines after it are its
		// settings.
		Files.writeString(t.resolve("input.src"), "csvConnector\ndataSource=" + t.resolve("data.csv") + "\nskip=1\n");
		File output = t.resolve("output.ttl").toFile();
		// Waits up to 300 × 100 ms, which is 30 s, for the output to get content.
		for (int i = 0; i < 300 && output.length() == 0; i++)
			Thread.sleep(100);
		waitFor(t.toString());
		Thread.sleep(300);
		watcher.interrupt();
		assertTrue(m.rdfizers.isEmpty());
		assertEquals(":boat_1 a :Boat ; :name \"Aurora\" ; :geometry :geom_23.5_37.9 .\n", Files.readString(output.toPath()));
	}

	@Test
	public void serviceAnswersUsageTemplateAndTriples() throws Exception {
		// The service is asked for this folder by name under Threads in the working directory, so
		// the folder is made there and deleted in finally.
		Path t = Files.createDirectories(Paths.get("Threads", "boats_service_test"));
		Files.writeString(t.resolve("Template.q"), TEMPLATE);
		Files.writeString(t.resolve("vars.lst"), "id,name,wkt\n");
		Files.writeString(t.resolve("input.src"), "csvConnector\n");
		int port = freePort();
		RDFizerAsService service = new RDFizerAsService();
		// startServer is private, so it is reached by reflection.
		Method start = RDFizerAsService.class.getDeclaredMethod("startServer", int.class);
		start.setAccessible(true);
		start.invoke(service, port);
		try {
			String base = "http://localhost:" + port;
			assertTrue(get(base + "/").startsWith("Use as: "));
			// Asking for a folder by name gives its template variables.
			assertEquals("id,name,wkt", get(base + "/boats_service_test"));
			// %20 becomes the space in POINT(1 2), which maps to :geom_1.0_2.0.
			assertEquals(":boat_7 a :Boat ; :name \"Aurora\" ; :geometry :geom_1.0_2.0 .",
					get(base + "/triples/boats_service_test/7,Aurora,POINT(1%202)"));
		} finally {
			service.stopMe();
			for (File f : t.toFile().listFiles())
				f.delete();
			Files.delete(t);
			new File("Threads").delete();
		}
	}

	@Test
	public void serviceThatCannotStartEndsWithAFailureStatus() throws Exception {
		// Holding port 3005 keeps the service's main from binding it, and the service is expected
		// to exit with status 255.
		try (ServerSocket taken = new ServerSocket(3005)) {
			Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
					RDFizerAsService.class.getName()).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
			assertEquals(255, p.waitFor());
		}
	}

	static String get(String url) throws Exception {
		// The "\\A" delimiter makes the whole body a single token; an empty body gives "".
		try (Scanner s = new Scanner(new URL(url).openStream()).useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
}
