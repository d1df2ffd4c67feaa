/*
 * Holds one trip row and its Route, and adds one flattened ##-joined string of route, trip, stop
 * and timing values per stop time, which GTFS_Store later splits and returns.
 */
package gr.welbevex.ailab.Parsers.GTFS;

import java.util.LinkedList;

public class Trip {
	
	private String route_id;
	private String service_id;
	private String trip_id;
	private String trip_headsign;
	private String block_id;
	private Route route;
	/**
	 * Entries keep the order in which rows were read from the stop-times file; they are not sorted
	 * by stop sequence.
	 */
	private LinkedList<String> stops = new LinkedList<>();
	
	public Trip(String route_id, String service_id, String trip_id, String trip_headsign, String block_id) {
		super();
		this.route_id = route_id;
		this.service_id = service_id;
		this.trip_id = trip_id;
		this.trip_headsign = trip_headsign;
		this.block_id = block_id;
	}

	public String getID() {
		return trip_id;
	}

	public String getServiceID() {
		return service_id;
	}

	public void setRoute(Route r) {
		// A second call replaces the route and only logs a warning.
		if(route != null) {
			System.err.println("[!] overwritting route for trip " + trip_id);
		}
		route = r;
		
	}

	/**
	 * setRoute must have been called with a non-null route first. Times are epoch seconds from the
	 * interval. A value containing ## would add extra fields when the string is split.
	 */
	public void addStop(String StopName, String lon, String lat, TimeInterval t, String stopSequence, String pickupType, String dropOffType) {
		//route id, route short name, route long name, route desc, route type, service_id, trip_id, trip_headsign, block_id, stop_name, stop_lon, stop_lat, t_start, t_end, stop_sequence_number, pickup_type, drop_off_type
	
		stops.add(route.getID() + "##" + route.getShortName() + "##" + route.getLongName() + "##" + route.getRouteDesc() + "##" + route.getRouteType()
			+ "##" + service_id + "##" + trip_id+ "##" + trip_headsign + "##" + block_id+ "##" + StopName + "##" + lon + "##" + lat + "##" +t.start+ "##" + t.end+ 
			"##" + stopSequence + "##" + pickupType + "##" + dropOffType);
	}

	/**
	 * Returns the list itself, so callers see later additions.
	 */
	public LinkedList<String> getStops() {
		return stops;
	}

	public String toText() {
		return "";
	}
	

}
