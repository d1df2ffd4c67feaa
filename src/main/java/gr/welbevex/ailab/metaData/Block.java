/*
 * Keeps a growing axis-aligned rectangle around a cluster of geometries, judged by each geometry's
 * first coordinate. The first insert always succeeds and sets the box to that coordinate plus and
 * minus the threshold. A later insert succeeds only when the coordinate falls inside the box
 * widened by the threshold once more, and each success widens the box again. Callers learn whether
 * a geometry was taken by comparing the returned size with the size before the call.
 */
package gr.welbevex.ailab.metaData;

import java.util.HashSet;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

public class Block {
	double minX = Double.MAX_VALUE; 
	double maxX = -Double.MAX_VALUE;
	double minY = Double.MAX_VALUE;
	double maxY = -Double.MAX_VALUE;
	float threshold;
	String ID;
	public Block(float threshold) {
		this.threshold = threshold;
	}
	protected Block(float threshold, double minX, double maxX, double minY, double maxY, HashSet<Geometry> blocked) {
		super();
		this.threshold = threshold;
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		this.blockedGeoms = blocked;
	}
	HashSet<Geometry> blockedGeoms = new HashSet<Geometry>();
	public int insert(Geometry g) {
		Coordinate c = g.getCoordinate();
		if(blockedGeoms.isEmpty()) {
			blockedGeoms.add(g);
			updateBoundaries(c);
			return blockedGeoms.size();
		}
		// Example with threshold 4: after (10,20) the box is x 6..14 and y 16..24, so (17,20)
		// passes since 17 lies in 2..18, and maxX becomes 21.
		if(within(c.x, minX - threshold, maxX + threshold) && within(c.y, minY - threshold, maxY + threshold)) {
			blockedGeoms.add(g);
			updateBoundaries(c);
			return blockedGeoms.size();
		}else {
			return blockedGeoms.size();
		}
	}
	
	private boolean within(double test, double min, double max) {
		if(min <= test && test <= max) {
			return true;
		}else {
			return false;
		}
	}
	private void updateBoundaries(Coordinate c) {
		if(c.x - threshold < minX) {
			minX = c.x - threshold;
		}
		if(c.x + threshold > maxX) {
			maxX = c.x + threshold;
		}
		if(c.y - threshold < minY) {
			minY = c.y - threshold;
		}
		if(c.y + threshold > maxY) {
			maxY = c.y + threshold;
		}
	}
	public String toText() {
		return "POLYGON((" + minX + " " + minY + ", " + minX + " " + maxY + ", " + maxX + " "+ maxY + ", " + maxX + " " + minY + ", " + minX + " " + minY + "))";
	}
	public int size() {
		return blockedGeoms.size();
	}
	public HashSet<Geometry> blocked(){
		return blockedGeoms;
	}
	public Block clone() {
		HashSet<Geometry> s = new HashSet<>(blockedGeoms);
		Block b = new Block(threshold, minX, maxX, minY, maxY,s);
		return b;
	}
}
