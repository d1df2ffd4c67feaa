package gr.welbevex.ailab.metaData;

import gr.welbevex.ailab.Parsers.Pair;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKTReader;

public class SpatialStats {
	/**
	 * Earth radius in km. Public and mutable, so changing it changes every distance computed here.
	 */
	public static double R = 6371D;
	private LinkedList<Geometry> lst = new LinkedList<Geometry>();

	public SpatialStats(LinkedList<Geometry> geoms) {
		this.lst = new LinkedList<>(geoms);
	}
	/**
	 * Each parsed geometry gets a running index as user data, and that index is what the "pair"
	 * output prints. Strings that fail to parse are logged and skipped without using an index.
	 * HashSet order decides which string gets which index.
	 */
	public SpatialStats(HashSet<String> geometries) {
		WKTReader reader = new WKTReader(new GeometryFactory());
		int cntr = 0;
		for (String s : geometries) {
			try {
				Geometry g = reader.read(s);
				g.setUserData(cntr);
				lst.add(g);
				cntr++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	public LinkedList<Geometry> getLst(){
		return lst;
	}
	private String computeMinDistance() {
		quadDivMinDistance q = new quadDivMinDistance(lst);
		q.computeMinDistance();
		HashMap<String, String> stats = q.getStats();
		// Fields are tab-separated: pair, distance in meters, comparisons, edge. getResolution
		// depends on distance staying second.
		String details = stats.get("pair") + "\t" + q.getMinDistance() + "\t" + stats.get("comparisons") + "\t" + stats.get("edge");
		return details;
	}

	public String getResolution() {
		try {
			// With fewer than two geometries no pair is found and computeMinDistance throws, so
			// the caller gets "N/A", which it quotes as it quotes a distance.
			return computeMinDistance().split("\t")[1];
		} catch (Exception e) {
			e.printStackTrace();
			return "N/A";
		}
	}

	public String getResolutionDetails() {
		return computeMinDistance();
	}

	/**
	 * Coordinates are converted from degrees to radians. The result is the km distance times 1000,
	 * i.e. meters.
	 */
	public static double getDistanceInDegrees(Coordinate p1, Coordinate p2) {
		// Calculate the latitude and longitude in radians
		double x1 = Math.toRadians(p1.x);
		double y1 = Math.toRadians(p1.y);
		double x2 = Math.toRadians(p2.x);
		double y2 = Math.toRadians(p2.y);
		double dist = getDistance(y1, x1, y2, x2);
		return dist * 1000D;
	}

	/**
	 * Haversine on radians, lat1 and lat2 the latitudes (getDistanceInDegrees hands it y, the latitude
	 * of POINT(lon lat)). For points on the equator 1 degree apart the result is about 111.19 km.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = lat2 - lat1;
		double dLon = lon2 - lon1;
		double sinLat = Math.sin(dLat / 2D);
		double sinLon = Math.sin(dLon / 2D);
		double a = (sinLat * sinLat) + ((sinLon * sinLon) * Math.cos(lat1) * Math.cos(lat2));
		double c = 2D * Math.atan2(Math.sqrt(a), Math.sqrt(1D - a));
		// 6371D : Earth radius in kilometers
		// Here we calculate the distance in km
		return R * c;
	}
	/**
	 * Opens in append mode, so repeated calls add to the file rather than replace it.
	 */
	public static void writeFile(String filename, String data) {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename, true))) {
			// append newline character only if data doesn't end with it
			writer.append(data.endsWith("\n") ? data : data + "\n");
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Compares every unordered pair once: n(n-1)/2 comparisons. With fewer than two geometries,
	 * pair stays null and building the result throws.
	 */
	public static HashMap<String, String> computeResolutionBruteForce(LinkedList<Geometry> geometries) {
		double minDistance = Double.MAX_VALUE;
		Pair<Geometry> pair = null;
		long t0 = System.currentTimeMillis();
		for(int i=0; i < geometries.size() ;i++) {
			Geometry g1 = geometries.get(i);
			for(int j=i+1; j < geometries.size() ;j++) {
				Geometry g2 = geometries.get(j);
				double dist = getDistanceInDegrees(g1.getCoordinate(), g2.getCoordinate());
				if(dist < minDistance) {
					minDistance = dist;
					pair = new Pair<Geometry>(g1,g2);
				}
			}
		}
		long t1 = System.currentTimeMillis();
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("distance", String.valueOf(minDistance));
		result.put("pair", pair.s.getUserData() + " -- " + pair.t.getUserData());
		result.put("edge", makeLineString(pair.s,pair.t).toText());
		result.put("time(ms)", String.valueOf(t1-t0));
		return result;
	}
	/**
	 * Uses only the first coordinate of each geometry. Returns null if the text cannot be parsed,
	 * and callers then call toText on it.
	 */
	private static Geometry makeLineString(Geometry s, Geometry t) {
		WKTReader reader = new WKTReader(new GeometryFactory());
		try {
			String wkt = "LINESTRING("
					+ s.getCoordinate().x
					+ " "
					+ s.getCoordinate().y
					+ ", "
					+ t.getCoordinate().x
					+ " "
					+ t.getCoordinate().y
					+ ")";
			return reader.read(wkt);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
