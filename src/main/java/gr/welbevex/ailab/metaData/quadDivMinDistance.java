/*
 * Estimates the smallest great-circle distance, in meters, between any two geometries by repeated
 * clustering. Each pass groups every geometry into Block rectangles under a threshold that starts
 * at 4 coordinate units and halves per pass. Once no block holds two geometries, only pairs that
 * shared a block in the pass before are measured. The result and its statistics are kept in fields
 * for getMinDistance and getStats, and dumpSnapshots must be called before computeMinDistance to
 * record the passes.
 */
package gr.welbevex.ailab.metaData;

import gr.welbevex.ailab.Parsers.Pair;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKTReader;

public class quadDivMinDistance {
	LinkedList<Geometry> geometries = null;
	private final double R = 6371D;
	private boolean ready = false;
	private double MIN_distance = -1D;
	private HashMap<String, String> stats = new HashMap<String, String>();
	private boolean dumpSnapshots = false;
	private String dumpPrefix = "";

	public quadDivMinDistance(LinkedList<Geometry> geoms) {
		this.geometries = geoms;
	}

	/**
	 * Computes on first use; afterwards it returns the stored value in meters.
	 */
	public double getMinDistance() {
		if (!ready) {
			computeMinDistance();
		}
		return MIN_distance;
	}

	public void computeMinDistance() {
		HashSet<Block> blocks = new HashSet<Block>();
		// Before the first pass all geometries count as one block, so the closest pair is still
		// found when the first pass already separates them.
		HashSet<Block> blocks_i = new HashSet<Block>();
		Block all = new Block(Float.MAX_VALUE);
		for (Geometry g : geometries)
			all.insert(g);
		blocks_i.add(all);
		HashSet<Geometry> geoms = new HashSet<Geometry>(geometries);
		float threshold = 4F;
		int iterations = 0;
		boolean term = false;
		long t0 = System.currentTimeMillis();
		while (!term) {
			iterations++;
			// Each geometry joins the first block, in HashSet order, whose insert grows it, or
			// else starts a new block, so grouping depends on iteration order as well as on
			// distance.
			for (Geometry g : geometries) {
				if (blocks.isEmpty()) {
					Block b = new Block(threshold);
					b.insert(g);
					blocks.add(b);
				} else {
					boolean found = false;
					for (Block b : blocks) {
						int s = b.size();
						// A larger size after insert means the block took g; an equal geometry
						// already in the set also leaves the size unchanged.
						if (b.insert(g) > s) {
							found = true;
							break;
						}
					}
					if (!found) {
						Block b = new Block(threshold);
						b.insert(g);
						blocks.add(b);
					}
				}
			}
			// Stops once no two geometries share a block. The answer comes from blocks_i, the
			// previous pass, where close pairs were still together.
			if (all_blocks_contain_only_one_geometry(blocks)) {
				long t1 = System.currentTimeMillis();
				stats = computeMinDistanceInBlocks(blocks_i);
				// The block search time is added to the time spent measuring pairs, so time(ms)
				// covers both.
				long t = Long.valueOf(stats.get("time(ms)"));
				stats.put("time(ms)", String.valueOf(t1 - t0 + t));
				stats.put("iterations", String.valueOf(iterations));
				ready = true;
				return;
			}
			if(dumpSnapshots) {
				dumpSnapshot(iterations,threshold,blocks);
			}
			// Two points 1 unit apart on x, with no others near, share a block while twice the
			// threshold is at least 1. With thresholds 4, 2, 1 and 0.5 they stay together, and
			// they part at 0.25, the fifth pass.
			threshold /= 2D;
			geoms = new HashSet<Geometry>();
			for (Block b : blocks) {
				if (b.size() > 1) {
					geoms.addAll(b.blocked());
				}
			}
			blocks_i = copy(blocks);
			blocks = new HashSet<Block>();
			
		}
	}
	
	public HashMap<String, String> getStats() {
		return this.stats;
	}

	private boolean all_blocks_contain_only_one_geometry(HashSet<Block> blocks) {
		for (Block b : blocks) {
			if (b.size() > 1) {
				return false;
			}
		}
		return true;
	}

	private HashSet<Block> copy(HashSet<Block> b) {
		HashSet<Block> n = new HashSet<Block>();
		for (Block v : b) {
			n.add(v.clone());
		}
		return n;
	}

	/**
	 * Measures every ordered pair inside each multi-geometry block, so each unordered pair is
	 * compared and counted twice. With fewer than two geometries no pair is found, and building
	 * the result throws.
	 */
	private HashMap<String, String> computeMinDistanceInBlocks(HashSet<Block> blocks) {
		double minDist = Double.MAX_VALUE;
		long t0 = System.currentTimeMillis();
		Pair<Geometry> pair = null;
		int comparisons = 0;
		for (Block b : blocks) {
			if (b.size() > 1) {
				for (Geometry g0 : b.blocked()) {
					for (Geometry g1 : b.blocked()) {
						if (g0.equals(g1)) {
							// skip comparing a geometry with itself
						} else {
							comparisons++;
							Coordinate c0 = g0.getCoordinate();
							Coordinate c1 = g1.getCoordinate();
							double dist = getDistanceInDegrees(c0, c1);
							if (dist < minDist) {
								minDist = dist;
								pair = new Pair<Geometry>(g0, g1);
							}
						}
					}
				}
			}
		}
		long t1 = System.currentTimeMillis();
		HashMap<String, String> result = new HashMap<String, String>();
		MIN_distance = minDist;
		result.put("distance", String.valueOf(minDist));
		// User data is whatever the caller set on each geometry, such as the counter SpatialStats
		// assigns.
		result.put("pair", pair.s.getUserData() + "-" + pair.t.getUserData());
		result.put("comparisons", String.valueOf(comparisons));
		result.put("edge", makeLineString(pair.s, pair.t).toText());
		result.put("time(ms)", String.valueOf(t1 - t0));
		if(dumpSnapshots) {
			// The final edge row fills the iteration, threshold and size columns with F.
			writeFile(dumpPrefix,"F\tF\tF\t" + result.get("edge"));
		}
		return result;
	}

	/**
	 * Same haversine as SpatialStats: input in degrees, output in meters, y (the latitude) handed
	 * to getDistance as its latitude.
	 */
	private double getDistanceInDegrees(Coordinate p1, Coordinate p2) {
		// Calculate the latitude and longitude in radians
		double x1 = Math.toRadians(p1.x);
		double y1 = Math.toRadians(p1.y);
		double x2 = Math.toRadians(p2.x);
		double y2 = Math.toRadians(p2.y);
		double dist = getDistance(y1, x1, y2, x2);
		return dist * 1000D;
	}

	/**
	 * Example: two points on one meridian 0.5 degree apart give dLat 0.0087 rad, a near 0.000019,
	 * c 0.0087 and R times c about 55.6 km.
	 */
	private double getDistance(double lat1, double lon1, double lat2, double lon2) {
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

	private Geometry makeLineString(Geometry s, Geometry t) {
		WKTReader reader = new WKTReader(new GeometryFactory());
		try {
			String wkt = "LINESTRING(" + s.getCoordinate().x + " " + s.getCoordinate().y + ", " + t.getCoordinate().x
					+ " " + t.getCoordinate().y + ")";
			return reader.read(wkt);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Deletes any earlier file of that name and writes the header row. Later rows are appended by
	 * dumpSnapshot, and the final edge by computeMinDistanceInBlocks.
	 */
	public void dumpSnapshots(boolean v,String filename) {
		this.dumpSnapshots = v;
		this.dumpPrefix = filename;
		File f = new File(filename);
		if(f.exists()) f.delete();
		writeFile(filename,"iteration\tthreshold\tblockSize\tWKT\n");
	}
	/**
	 * Runs only for passes that still have a shared block, writing one row per block with its
	 * rectangle as WKT.
	 */
	private void dumpSnapshot(int iteration, double threshold, HashSet<Block> blocks) {
		for(Block b: blocks) {
			writeFile(dumpPrefix, iteration + "\t" 
					+ threshold + "\t"
					+ b.size() + "\t"
					+ b.toText());
		}
	}
	private void writeFile(String filename, String data) {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename, true))) {
			// append newline character only if data doesn't end with it
			writer.append(data.endsWith("\n") ? data : data + "\n");
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
