/*
 * Holds a mutable x,y pair; distance works only when T is Double.
 */
package gr.welbevex.ailab.datasetUtils;

public class pair<T> {
	public T x;
	public T y;
	public double distance(pair<T> p) {
		return Math.sqrt(((Double)x -(Double)p.x)*((Double)x -(Double)p.x) + ((Double)y -(Double)p.y) * ((Double)y -(Double)p.y)); 
	}
}
