/*
 * Fetches routes by id from an HTTP JSON route service and turns each one into a record of
 * requested fields. Open reads route ids from the dataSource file into a queue of URLs and takes
 * the field names from inputVariables. Each hasNext takes URLs off the queue until one downloads
 * and parses, then stores the record for Next. Parsing also replaces the static waypoint list in
 * RTZ_route with that route's waypoints. setSettings must come before Open, and Open before
 * hasNext.
 */
package gr.welbevex.ailab.Connectors;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import vesselAI_Functions.RTZ_route;
import vesselAI_Functions.waypoint;

public class RTZJSONConnector implements Connector {
	
	private HashMap<String, String> settings = null;
	/**
	 * Record from the last successful parse; Next returns it unchanged, so two calls to Next give
	 * the same array.
	 */
	private String[] data = null;
	/**
	 * URLs still to fetch; hasNext removes them from the front.
	 */
	private LinkedList<String> urls = new LinkedList<String>() ;
	/**
	 * Counts every URL taken off the queue, including those that failed to fetch or parse.
	 */
	private int cntr = 0;
	private String[] inputFields = null;
	private CloseableHttpClient httpclient = null;
	private JSONParser parser = new JSONParser();

	@Override
	public void setSettings(HashMap<String, String> connectionSettings) {
		settings = connectionSettings;
	}

	@Override
	public void Open() throws Exception {
		// Errors are printed and swallowed, so Open returns normally; if the id file cannot be
		// read, urls keeps its earlier contents.
		try {
			httpclient = HttpClients.createDefault();
			
			// Lines starting with "#" and blank lines are dropped. Every other line is trimmed and
			// appended to the route endpoint, whose scheme, host and port connParam may replace.
			urls = new LinkedList<String>(Files.readAllLines(Paths.get(settings.get("dataSource"))).stream().
					map((x) -> { 
						if (x.startsWith("#")) return ""; 
						else if (x.trim().isEmpty()) return "";
						else 
							return settings.getOrDefault("connParam", "https://a3cloud.kystverket.no")+"/api/kystverket/routeinfo/v2/routes/"+x.trim(); })
					.filter( (x) -> !x.isEmpty())
					.collect(Collectors.toList()));
			
			
			// The names pick keys from the map built in parse, in this order; a name with no
			// matching key gives null in the record.
			inputFields = settings.get("inputVariables").split(",");
			for (int i=0; i<inputFields.length; i++)
			{
				inputFields[i] = inputFields[i].trim();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public HashMap<String, String> getSettings() {
		return settings;
	}

	@Override
	public String getType() {
		return "RTZ JSON Connector";
	}

	@Override
	public String getSource() {
		return settings.get("dataSource");
	}

	@Override
	public void Close() {
		try {
			if (httpclient != null)
				httpclient.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getProcessedCntr() {
		return cntr;
	}

	@Override
	public boolean isStream() {
		return false;
	}

	@Override
	public long getTotalRecords() {
		// hasNext takes each id off the list and counts it in cntr.
		return urls.size() + cntr;
	}

	@Override
	public String[] Next() throws Exception {
		return data;
	}

	@Override
	public boolean hasNext() throws IOException {
		boolean ok = false;
		
		// A failing URL is skipped and the next one is tried. With three URLs where the second
		// fails, the calls return true, true, false, and cntr ends at 3.
		while (!ok) {
			if (urls.isEmpty()) return false;
			String s = "";
			try {
				s = urls.remove(0);
				cntr++;
				data = parse(s);
				if (data == null) {
					System.err.println("failed to parse JSON from "+s);
					continue;
				}
				ok = true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}

	public String[] getFields() {
		return inputFields;
	}
	
	@SuppressWarnings({ "unchecked" })
	private String[] parse(String url) throws Exception {
		// A GET asking for JSON; a network failure throws out of parse and is caught in hasNext.
		HttpUriRequest httppost = RequestBuilder.get()
			    .setUri(url)
			    .addHeader("Accept", "application/json")
			    .build();

		HttpResponse httpresponse = httpclient.execute(httppost); 
		String results = ""; 
		
		
		try {
			// The whole body is read as a string and parsed as one JSON object. A missing key or a
			// wrong type throws, is caught below, and parse returns null.
			results = EntityUtils.toString(httpresponse.getEntity());
			String[] r = new String[inputFields.length];
			JSONObject  o = (JSONObject) parser.parse(results);
			
			HashMap<String, String> values = new HashMap<String, String>();
			values.put("pStart", ((JSONObject)o.get("routeInfo")).get("validityPeriodStart").toString());
			values.put("pStop", ((JSONObject)o.get("routeInfo")).get("validityPeriodStop").toString());
			values.put("vID", ((JSONObject)o.get("routeInfo")).get("vesselVoyage").toString());
			values.put("routeName", ((JSONObject)o.get("routeInfo")).get("routeName").toString());
			
			// These read the attributes of the first entry of extensions.any, whose keys start
			// with @.
			values.put("fullName", ((JSONObject)((JSONObject)((JSONArray)((JSONObject)o.get("extensions")).get("any")).get(0)).get("extension")).get("@fullName").toString());
			values.put("productInfo", ((JSONObject)((JSONObject)((JSONArray)((JSONObject)o.get("extensions")).get("any")).get(0)).get("extension")).get("@productinfo").toString());
			values.put("StmPointDistanceRtz", ((JSONObject)((JSONObject)((JSONArray)((JSONObject)o.get("extensions")).get("any")).get(0)).get("extension")).get("@StmPointDistanceRtz").toString());
			values.put("StmPointDistanceLimitPilotRoute", ((JSONObject)((JSONObject)((JSONArray)((JSONObject)o.get("extensions")).get("any")).get(0)).get("extension")).get("@StmPointDistanceLimitPilotRoute").toString());
			values.put("StmMaxBearingDistance", ((JSONObject)((JSONObject)((JSONArray)((JSONObject)o.get("extensions")).get("any")).get(0)).get("extension")).get("@StmMaxBearingDistance").toString());
			
			values.put("waypoint_radius", ((JSONObject)((JSONObject)o.get("waypoints")).get("defaultWaypoint")).get("radius").toString());
			values.put("portsideXTD", ((JSONObject)((JSONObject)((JSONObject)o.get("waypoints")).get("defaultWaypoint")).get("leg")).get("portsideXTD").toString());
			values.put("safetyDepth", ((JSONObject)((JSONObject)((JSONObject)o.get("waypoints")).get("defaultWaypoint")).get("leg")).get("safetyDepth").toString());
			values.put("starboardXTD", ((JSONObject)((JSONObject)((JSONObject)o.get("waypoints")).get("defaultWaypoint")).get("leg")).get("starboardXTD").toString());
			values.put("safetyContour", ((JSONObject)((JSONObject)((JSONObject)o.get("waypoints")).get("defaultWaypoint")).get("leg")).get("safetyContour").toString());
			// Waypoints load before the record is built; if one lacks a key, the shared list is
			// left cleared or partly filled and parse returns null.
			getWaypoints(((JSONArray)((JSONObject)o.get("waypoints")).get("waypoint")));
			
			// For inputVariables routeName, vID the record is the routeName value followed by the
			// vesselVoyage value.
			for (int i=0; i<inputFields.length; i++)
			{
				 r[i] = values.get(inputFields[i]);
			}
			return r;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	

	/**
	 * Reads the position and leg objects of each waypoint; if either is missing, the exception
	 * reaches parse, which catches it.
	 */
	private void getWaypoints(JSONArray waypointArray) {
		RTZ_route.waypoints.clear(); //Erase previously loaded way points
		for (int i=0; i < waypointArray.size(); i++) {
			//For each element of way points, store: id, name , lon, lat, legInfo
			String lon = ((JSONObject)((JSONObject)waypointArray.get(i)).get("position")).get("lon").toString();
			String lat = ((JSONObject)((JSONObject)waypointArray.get(i)).get("position")).get("lat").toString();
			waypoint w = new waypoint ( ((JSONObject)waypointArray.get(i)).get("id").toString() , ((JSONObject)waypointArray.get(i)).get("name").toString() , lon, lat 
					,((JSONObject)((JSONObject)waypointArray.get(i)).get("leg")).get("legInfo").toString());
			
			RTZ_route.waypoints.add(w);
		}
	}

	@Override
	public long getEmptyRecords() {
		// This connector never counts empty records, so the result is always 0.
		return 0;
	}

	@Override
	public void resetEmptyRecordsCounter() {
		
	}

}
