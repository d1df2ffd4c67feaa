/*
 * Stand-in for the triple store that tripleStoreUploader posts to, which cannot be had here: it
 * takes POSTs of Turtle (also in proxy form), keeps their statements in memory and answers as the
 * store does. Start: java standin.TripleStoreStandIn PORT
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TripleStoreStandIn {
	public final Model model = new LinkedHashModel();
	public int posts = 0;
	private final HttpServer server;

	public TripleStoreStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange x) throws IOException {
		long t0 = System.currentTimeMillis();
		String answer;
		int status = 200;
		try {
			Model posted = Rio.parse(x.getRequestBody(), "", RDFFormat.TURTLE);
			synchronized (model) {
				model.addAll(posted);
				posts++;
				System.out.println(x.getRequestURI() + ": " + posted.size() + " statements added, " + model.size() + " held");
			}
			answer = "<?xml version=\"1.0\"?><data modified=\"" + posted.size() + "\" milliseconds=\""
					+ (System.currentTimeMillis() - t0) + "\"/>";
		} catch (Exception e) {
			status = 400;
			answer = e.getMessage();
		}
		byte[] body = answer.getBytes("UTF-8");
		x.sendResponseHeaders(status, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new TripleStoreStandIn(Integer.parseInt(args[0]));
	}
}
