/*
 * Starts a Jetty server on port 3005 that passes every request to HTTP_RDFizerHandler; the
 * constructor calls Common.prepare() before any server exists.
 */
package gr.welbevex.ailab.networking;

import GraphTemplate.Functions.Common;

import org.eclipse.jetty.server.Server;

public class RDFizerAsService {
	/**
	 * Null until startServer runs, which is why stopMe checks it before stopping.
	 */
	Server server;
	public RDFizerAsService() {
		Common.prepare();
	}

	public static void main(String[] args) {
		RDFizerAsService service = new RDFizerAsService();
		service.startServer(3005);
	}
	
	public void stopMe() {
		if(server != null) {
			if(server.isRunning()) {
				try {
					server.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void startServer(int port) {
		try {
			server = new Server(port);
			server.setHandler(new HTTP_RDFizerHandler());
			server.start();
		} catch (Throwable e) {
			e.printStackTrace();
			// A failed start ends the process with a failure status.
			System.exit(-1);
		}
	}
}
