package vesselAI_Functions;

import java.util.LinkedList;

/**
 * The waypoints of the route RTZJSONConnector read last.
 */
public class RTZ_route {
	/**
	 * One list for the whole process; each read of a route fills it.
	 */
	public static LinkedList<waypoint> waypoints = new LinkedList<waypoint>();
}
