/*
 * Writes a six-file GTFS feed into a temporary folder, parses it with GTFS_Store, and checks the
 * joined rows and the agency triples that come out. parse must run first, because getNext,
 * totalEntries and exportTriples all read what it fills. The test also expects stop_times.txt to
 * be closed by the time parse returns.
 */
package gr.welbevex.ailab.Parsers.GTFS;

import static gr.welbevex.ailab.StartsTest.isOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GTFS_StoreTest {

	@Test
	public void feedGivesARowPerStopTimeAndTheAgencyTriples() throws Exception {
		Path feed = Files.createTempDirectory("gtfs");
		// The agency name doubles its inner quotes, as CSV does; the triple at the end expects
		// them gone, as "Blue Ferries".
		Files.writeString(feed.resolve("agency.txt"), "agency_name,agency_url,agency_timezone,agency_lang\n"
				+ "\"Blue \"\"Ferries\"\"\",http://ferries.example,Europe/Athens,el\n");
		Files.writeString(feed.resolve("calendar.txt"), "service_id,mon,tue,wed,thu,fri,sat,sun,start_date,end_date\n"
				+ "WK,1,1,1,1,1,0,0,20240101,20241231\n");
		Files.writeString(feed.resolve("routes.txt"), "route_id,short,long,desc,type\nR1,1,\"Piraeus, Aegina\",ferry,4\n");
		Files.writeString(feed.resolve("trips.txt"), "route_id,service_id,trip_id,headsign,block_id\nR1,WK,T1,Aegina,B\n");
		Files.writeString(feed.resolve("stops.txt"), "stop_id,name,desc,lat,lon\nS1,Piraeus,port,37.94,23.64\nS2,Aegina,port,37.75,23.43\n");
		Files.writeString(feed.resolve("stop_times.txt"), "trip_id,arr,dep,stop_id,seq,pickup,dropoff\n"
				+ "T1,08:00:00,08:05:00,S1,1,0,0\nT1,09:10:00,09:10:00,S2,2,0,0\n");
		GTFS_Store.parse(feed.toString());
		assertFalse(isOpen(feed.resolve("stop_times.txt")));
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] r = GTFS_Store.getNext("stop"); r != null; r = GTFS_Store.getNext("stop"))
			rows.add(r);
		assertEquals(2, rows.size());
		assertEquals(GTFS_Store.totalEntries(), rows.size());
		// The quoted route name keeps its quotes and stays one field despite its comma.
		assertEquals("\"Piraeus, Aegina\"", rows.get(0)[2]);
		assertEquals("Aegina", rows.get(1)[9]);
		// The expected values match stop times on the calendar bounds read as UTC: 20240101 00:00
		// is 1704067200, plus 08:00:00 gives 1704096000; 20241231 00:00 is 1735603200, plus
		// 09:10:00 gives 1735636200.
		assertEquals("1704096000", rows.get(0)[12]);
		assertEquals("1735636200", rows.get(1)[13]);
		assertTrue(GTFS_Store.exportTriples().endsWith("<http://ferries.example> a :Agency; :hasName \"Blue Ferries\" ;"
				+ " :hasTimeZone \"Europe/Athens\" ; :language \"el\" ."));
	}
}
