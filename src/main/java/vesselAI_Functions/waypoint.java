/*
 * Holds one route waypoint as text: id, name, longitude, latitude and leg information, all set by
 * the constructor.
 */
package vesselAI_Functions;

public class waypoint {
	public String id;
	public String name;
	public String lon;
	public String lat;
	public String legInfo;

	public waypoint(String id, String name, String lon, String lat, String legInfo) {
		this.id = id;
		this.name = name;
		this.lon = lon;
		this.lat = lat;
		this.legInfo = legInfo;
	}
}
