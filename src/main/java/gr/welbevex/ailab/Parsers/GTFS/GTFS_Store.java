/*
 * Loads a GTFS feed directory into static in-memory maps, then hands it back one stop time at a
 * time as split string arrays. parse reads the agency, calendar, routes, trips, stops and
 * stop-time files so that each lookup table exists before the file that needs it. Stop times
 * become flattened strings stored on their Trip. getNext walks trips and their stop lists with two
 * cursors, and totalEntries counts what it will yield. All state is static and shared by every
 * caller.
 */
package gr.welbevex.ailab.Parsers.GTFS;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;

public class GTFS_Store {

	private static Agency agency = null;
	private static String delim = ",";
	/**
	 * service_id mapped to "start_date##end_date" from the calendar file, used to date each stop
	 * time.
	 */
	private static HashMap<String, String> calendars = new HashMap<>();
	private static HashMap<String, Route> routes = new HashMap<>();
	private static HashMap<String, Trip> trips = new HashMap<>();
	/**
	 * Snapshot of trip ids taken on the first getNext call, in HashMap iteration order rather than
	 * file order.
	 */
	private static LinkedList<String> tripIndex = null;
	/**
	 * Set only after every file has been read without throwing.
	 */
	public static boolean loaded = false;
	
	/**
	 * Cursor pair for getNext: position in tripIndex and position in that trip's stop list.
	 */
	private static int tripPointer = 0;
	private static int stopPointer = 0;
	
	
	
	/**
	 * Any exception stops the remaining files, is printed, and leaves loaded false.
	 */
	public static void parse(String path) {
					
			try {
		
				readAgencies(path + File.separator + "agency.txt");
				
				readCalendar(path + File.separator + "calendar.txt");
			
				readRoutes(path + File.separator + "routes.txt");
		
				readTrips(path + File.separator + "trips.txt");
				
				readStops(path + File.separator + "stops.txt", path + File.separator + "stop_times.txt");
				loaded = true;
					
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Returns the next stop string split on ## into 17 fields (see Trip.addStop), or null when
	 * done; trips with no stops are passed over by the else branch. Example: trip A with 2 stops
	 * and B with 1 yields A0, A1, B0, then null on every later call, since the cursors are never
	 * reset. parse must run first, because the index is taken only once.
	 */
	public static String[] getNext(String entityType) {
		if(tripIndex == null) {
			tripIndex = new LinkedList<>();
			tripIndex.addAll(trips.keySet());
		}
		
		while(tripPointer < tripIndex.size()) {
			Trip t = trips.get(tripIndex.get(tripPointer));
			
			if(stopPointer < t.getStops().size()) {
				String[] data = t.getStops().get(stopPointer).split("##");
				stopPointer++;
				return data;
			} else {
				tripPointer++;
				stopPointer = 0;
			}
		}
		return null;
	}
	
	private static void readCalendar(String filename) throws Exception {
		// The split matches a comma only when an even number of quotes follows it to line end, so
		// commas inside quoted fields stay; the -1 limit keeps trailing empty columns, and quote
		// characters remain in the values. Column 0 (service_id) maps to columns 8 and 9, the
		// start and end dates in the standard calendar column order.
		Files.readAllLines(Paths.get(filename)).stream()
		.skip(1).filter(i -> !i.isEmpty())
		 .map(i -> i.split(delim +  "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)",-1))
		 .forEach(i -> calendars.put(i[0], i[8] + "##" + i[9]));
			
	}
	
	private static void readStops(String stopsFile, String stopTimesFile) throws Exception {
		HashMap<String, Stop> stops = new HashMap<>();
		
		Files.readAllLines(Paths.get(stopsFile)).stream()
		 .skip(1).filter(i -> !i.isEmpty())
		 .map(i -> i.split(delim +  "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)",-1))
		 .forEach(i -> {
			 //stop id, stop_name, stop_desc, stop_lat, stop_lon
			 Stop s = new Stop(i[0], i[1], i[2], i[3], i[4]);
			 stops.put(i[0], s);
		 });
		
		Files.readAllLines(Paths.get(stopTimesFile)).stream()
		 .skip(1).filter(i -> !i.isEmpty())
		 .map(i -> i.split(delim +  "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)",-1))
		 	
		 .forEach(i -> {
			 try {
				 // An unknown trip id gives null here; the resulting exception is caught per row,
				 // so only this row is dropped.
				 Trip t = trips.get(i[0]);
					//trip id,arrival time,departure time,stop id,stop sequence,pickup type,drop off type
					Stop s = stops.get(i[3]);
					
					// An unknown stop is reported, then s.getName() below throws and the catch
					// drops the row.
					if(s == null) {
						System.err.println("STOP NOT FOUND: " + i[3]);
					}
					
				    // The trip's service_id must be in calendars, otherwise the row fails the same
				    // way.
				    String[] calendar = calendars.get(t.getServiceID()).split("##");
				    
					// Arrival is joined to the service start date and departure to the end date;
					// for example, arrival 08:15:00 lands 29700 seconds after that date's UTC
					// midnight.
					TimeInterval interval = new TimeInterval(calendar[0]+" "+i[1], calendar[1]+" "+i[2], "yyyyMMdd HH:mm:ss");
				 	 
					String stopSequence = i[4];
					String pickupType = i[5];
					String dropOffType = i[6];
					
					t.addStop(s.getName(), s.getLon(), s.getLat(), interval, stopSequence, pickupType, dropOffType);
					trips.put(i[0], t);
					
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 });
	}
	
	private static void readTrips(String filename) throws Exception {
		Files.readAllLines(Paths.get(filename)).stream()
		.skip(1).filter(i -> !i.isEmpty())
		 .map(i -> i.split(delim +  "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)",-1))
		 .forEach(i -> {
			 // route_id,service_id,trip_id,trip_headsign,block_id
			 Trip t = new Trip(i[0], i[1], i[2], i[3], i[4]);
			 // readRoutes must run first; an unknown route_id stores null, and later addStop calls
			 // for this trip throw, so those rows are dropped.
			 t.setRoute( routes.get(i[0]));
			 trips.put(t.getID(), t);
		 });
	}
	
	private static void readRoutes(String filename) throws Exception {
		Files.readAllLines(Paths.get(filename)).stream()
		 .skip(1).filter(i -> !i.isEmpty())
		 .map(i -> i.split(delim +  "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)",-1))
		 .forEach(i -> {
			 //route_id,route_short_name,route_long_name,Route_desc,Route_type
			 Route r = new Route(i[0], i[1], i[2], i[3], i[4]);
			 routes.put(r.getID(), r);
		 });
	}

	private static void readAgencies(String filename) throws Exception {
		// Only the first data row becomes the agency; a file with no data rows makes get(0) throw,
		// which aborts parse.
		agency = Files.readAllLines(Paths.get(filename)).stream()
		 .skip(1).filter(i -> !i.isEmpty())
		 .map(i -> i.split(delim +  "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)",-1))
		 .map(i -> new Agency(i[0], i[1], i[2], i[3]))
		 .toList().get(0);
	}

	public static String exportTriples() {
		// agency stays null until parse has read the agency file.
		String result =  "prefix : <http://transit.example/gtfs_data#>\n" + agency.toTriples();
		return result;
	}
	
	public static long totalEntries() {
		// Equals the number of arrays getNext returns when its cursors start at zero.
		long sum = 0;
		for (Trip t : trips.values()) {
			sum += t.getStops().size();
		}
		return sum;
	}
}
