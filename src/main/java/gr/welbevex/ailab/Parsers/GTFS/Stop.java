/*
 * Holds one stop's name, description and coordinates as raw strings and precomputes a WKT point
 * for it.
 */
package gr.welbevex.ailab.Parsers.GTFS;

public class Stop {
	private String stop_name;
	private String stop_desc;
	private String stop_lat;
	private String stop_lon;
	private String wkt = "";

	public Stop(String stop_id, String stop_name, String stop_desc, String stop_lat, String stop_lon) 
	{
		super();
		this.stop_name = stop_name;
		this.stop_desc = stop_desc;
		this.stop_lat = stop_lat;
		this.stop_lon = stop_lon;
		// WKT puts longitude first, so lat 37.9 and lon 23.7 give POINT(23.7 37.9).
		wkt = "POINT("+stop_lon+" "+stop_lat+")";
	}
	
	public String getName() {
		return stop_name;
	}

	public String getLon() {
		return stop_lon;
	}

	public String getLat() {
		return stop_lat;
	}
	
	public String toText() {
		return wkt;
	}
	
	public String getStopDesc() {
		return stop_desc;
	}
	

}
