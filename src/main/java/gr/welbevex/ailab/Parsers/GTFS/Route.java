/*
 * Holds one route row without changing it; Trip reads all five values through the getters when it
 * builds each stop string.
 */
package gr.welbevex.ailab.Parsers.GTFS;

public class Route {
	private String route_id;
	private String route_short_name;
	private String route_long_name;
	private String route_desc;
	private String route_type;
	
	public Route(String route_id, String route_short_name, String route_long_name, String route_desc, String route_type) {
		super();
		this.route_id = route_id;
		this.route_short_name = route_short_name;
		this.route_long_name = route_long_name;
		this.route_desc = route_desc;
		this.route_type = route_type;
	}

	/**
	 * Key under which GTFS_Store stores routes and later looks them up for each trip.
	 */
	public String getID() {
		return route_id;
	}

	public String getShortName() {
		return route_short_name;
	}

	public String getLongName() {
		return route_long_name;
	}

	public String getRouteDesc() {
		return route_desc;
	}

	public String getRouteType() {
		return route_type;
	}
	
}
