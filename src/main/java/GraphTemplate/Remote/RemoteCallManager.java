/*
 * Holds one process-wide map from remote call names to the objects that answer them.
 */
package GraphTemplate.Remote;

import java.util.HashMap;

public class RemoteCallManager {
	private static HashMap<String, RemoteCall> registry = new HashMap<String, RemoteCall>();

	public static HashMap<String, RemoteCall> getRemoteCallRegistry() {
		return registry;
	}
}
