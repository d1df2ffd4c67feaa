package GraphTemplate.Functions;

import GraphTemplate.Remote.RemoteCallManager;
import GraphTemplate.Remote.WeatherCall;

import gr.welbevex.ailab.RDFizer.convert2Triples;
import gr.welbevex.ailab.Utils.GeomTools;

import java.nio.file.Files;
import java.nio.file.Paths;

import vesselAI_Functions.RTZ_route;
import vesselAI_Functions.waypoint;

/**
 * The functions a template calls by name: each takes and returns strings.
 */
public class Common {

	/**
	 * Registers the remote calls; runs before any template does.
	 */
	public static void prepare() {
		// The weather service is fixed at localhost:4444. Any template using remote:weather must
		// run after this, because the registry lookup in metaFunction.process finds nothing before
		// it.
		RemoteCallManager.getRemoteCallRegistry().put("weather", new WeatherCall("localhost", 4444));
	}

	/**
	 * The URI of a WKT geometry.
	 */
	public String geometry(String wkt) throws Exception {
		// Only the first element of the geometry array is returned, as text.
		return String.valueOf(GeomTools.makeGeometryObject(wkt)[0]);
	}

	/**
	 * The Turtle of the waypoints of the route read last, under the given route URI.
	 */
	public String waypoints(String route) {
		String result = "";
		for (waypoint w : RTZ_route.waypoints) {
			// A bracketed route gets the suffix inside the brackets. For example, "<r1>" with id 3
			// gives "<r1_waypoint_3>", and ":r1" gives ":r1_waypoint_3".
			String uri = route.endsWith(">") ? route.replaceAll(">$", "_waypoint_" + w.id + ">") : route + "_waypoint_" + w.id;
			// Double quotes are removed from name and legInfo so they cannot close the Turtle
			// literal early. With no waypoints the result is the empty string.
			result += (result.isEmpty() ? "" : "\n") + route + " :hasWaypoint " + uri + " .\n" + uri
					+ " a :Waypoint; :hasName \"" + w.name.replaceAll("\"", "") + "\" ; :lon \"" + w.lon
					+ "\" ; :lat \"" + w.lat + "\" ; :legInfo \"" + w.legInfo.replaceAll("\"", "") + "\" .";
		}
		return result;
	}

	/**
	 * Writes file.nt, the N-Triples of a Turtle file with one statement a line, under the prefix
	 * declarations of prefixFile.
	 */
	public String ntriples(String prefixFile, String file) throws Exception {
		convert2Triples.convert(new String(Files.readAllBytes(Paths.get(prefixFile))), file);
		return file + ".nt";
	}
}
