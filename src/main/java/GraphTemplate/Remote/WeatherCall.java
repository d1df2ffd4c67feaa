package GraphTemplate.Remote;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Asks the weather service (NetCFDConnectorSocket) for the weather URI of lat_lon_height_time, one
 * line each way over one connection, opened on first use.
 */
public class WeatherCall implements RemoteCall {
	private String host;
	private int port;
	private Socket socket;
	private PrintWriter out;
	private BufferedReader in;

	public WeatherCall(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Synchronized so that each request line and its reply stay paired on the shared connection.
	 */
	public synchronized String process(String[] values) {
		try {
			if (socket == null) {
				socket = new Socket(host, port);
				out = new PrintWriter(socket.getOutputStream(), true);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			}
			// String.join writes a null slot as "null". For example, 38, 23, null and t give
			// "38_23_null_t".
			out.println(String.join("_", values));
			// If the service closes the stream, this returns null and the socket is kept.
			return in.readLine();
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing the socket makes the next call open a fresh connection.
			socket = null;
			return null;
		}
	}
}
