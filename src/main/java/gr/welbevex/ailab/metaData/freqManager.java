/*
 * Counts how often each string key is seen and reports the most common counts as text.
 */
package gr.welbevex.ailab.metaData;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class freqManager {
	private HashMap<String, Integer> entries = new HashMap<String, Integer>();

	public void add(String key) {
		Integer v = entries.get(key);
		if (v == null) {
			v = 0;
		}
		v++;
		entries.put(key, v);
	}

	/**
	 * k limits count groups, not keys: keys with the same count share one entry, and its
	 * percentage covers the whole group. Example: a=3, b=3, c=2 give sum 8, so getTopK(2) yields a
	 * group such as [a, b]f:3(75%), then [c]f:2(25%). With no entries, or k of zero, it returns an
	 * empty string.
	 */
	public String getTopK(int k) {
		TreeMap<Integer, HashSet<String>> map = new TreeMap<Integer, HashSet<String>>();
		String result = "";
		long sum = 0;
		DecimalFormat df = new DecimalFormat("###.##");
		for (Map.Entry<String, Integer> e : entries.entrySet()) {
			HashSet<String> set = map.get(e.getValue());
			if (set == null) {
				set = new HashSet<String>();
			}
			set.add(e.getKey());
			map.put(e.getValue(), set);
			sum += e.getValue();
		}
		Iterator<Map.Entry<Integer, HashSet<String>>> it = map.descendingMap().entrySet().iterator();
		int i = 0;
		while (i < k && it.hasNext()) {
			Map.Entry<Integer, HashSet<String>> e = it.next();
			String p = df.format((float) (e.getKey() * e.getValue().size()) / sum * 100) + "";
			String v = e.getValue().toString() + "f:" + e.getKey() + "(" + p + "%)";
			if (result.isEmpty()) {
				result = v;
			} else {
				result += ", " + v;
			}
			i++;
		}
		return result;
	}
}
