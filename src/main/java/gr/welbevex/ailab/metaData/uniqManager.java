/*
 * Counts distinct added strings: repeats are stored once, so the count is the set size.
 */
package gr.welbevex.ailab.metaData;

import java.util.HashSet;

public class uniqManager {
	
	private HashSet<String> uniq = new HashSet<String>();
	
	public void add(String value) {
		uniq.add(value);
	}
	
	public int getUniqValues() {
		return uniq.size();
	}
	
}
