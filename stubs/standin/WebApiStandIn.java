/*
 * Stand-in for the web APIs RTZJSONConnector and ZenodoJSONConnector read, which cannot be reached
 * here. It answers GET from a folder of JSON documents: routes/ID.json for a route,
 * records/ID.json for a record, citations/DOI.json (with "/" in the DOI as "_") for the
 * citations of a DOI; 404 for what the folder lacks. Start: java standin.WebApiStandIn PORT FOLDER
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebApiStandIn {
	private final HttpServer server;
	private final File folder;

	public WebApiStandIn(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/kystverket/routeinfo/v2/routes/", x -> answer(x, "routes", last(x)));
		server.createContext("/api/records/", x -> answer(x, "records", last(x)));
		server.createContext("/api/relationships", x -> {
			String id = "";
			for (String p : x.getRequestURI().getRawQuery().split("&"))
				if (p.startsWith("id="))
					id = URLDecoder.decode(p.substring(3), "UTF-8").replace("/", "_");
			answer(x, "citations", id);
		});
		server.start();
	}

	private static String last(HttpExchange x) {
		String path = x.getRequestURI().getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private void answer(HttpExchange x, String kind, String id) throws IOException {
		File f = new File(new File(folder, kind), id + ".json");
		byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : "not found".getBytes();
		x.getResponseHeaders().set("Content-Type", f.isFile() ? "application/json" : "text/plain");
		x.sendResponseHeaders(f.isFile() ? 200 : 404, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new WebApiStandIn(Integer.parseInt(args[0]), new File(args[1]));
	}
}
