package gr.welbevex.ailab.datasetUtils;

/**
 * A bounding box by its lower and upper corners.
 */
public class MBR<T> {
	public pair<T> min;
	public pair<T> max;

	/**
	 * The length of the diagonal.
	 */
	public double distance() {
		// min and max must both be set, or this throws NullPointerException.
		return min.distance(max);
	}
}
