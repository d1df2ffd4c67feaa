/*
 * Builds a table of rows from XML files by following element paths. makeTable parses each distinct
 * file named in the mappings and collects the elements matching the root path. For each such
 * element it fills a row keyed by variable name, using valueOf to walk each mapping's relative
 * path. collect matches paths recursively, keeping every matching branch in document order.
 */
package gr.welbevex.ailab.Parsers;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class aixm {

	/**
	 * One row for every element at root, in document order, file by file; a value that is not
	 * there is the text "null".
	 */
	public static LinkedList<HashMap<String, String>> makeTable(AbsolutePath root, String[] variableNames,
			HashSet<AIXM_mapping> mappings) throws Exception {
		LinkedList<HashMap<String, String>> table = new LinkedList<HashMap<String, String>>();
		LinkedHashSet<String> files = new LinkedHashSet<String>();
		for (AIXM_mapping m : mappings)
			files.add(m.file);
		for (String file : files) {
			Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
			LinkedList<Element> entities = new LinkedList<Element>();
			String[] steps = root.steps();
			// The first step must name the document element itself; otherwise the file contributes
			// no rows.
			if (doc.getNodeName().equals(steps[0]))
				collect(doc, steps, 1, entities);
			for (Element entity : entities) {
				HashMap<String, String> row = new HashMap<String, String>();
				// Every requested variable starts as "null", so rows share the same keys even when
				// a mapping is missing. Mappings for names outside variableNames still add keys.
				for (String v : variableNames)
					row.put(v, "null");
				for (AIXM_mapping m : mappings)
					if (m.file.equals(file))
						row.put(m.variable, valueOf(entity, m.path));
				table.add(row);
			}
		}
		return table;
	}

	private static void collect(Element e, String[] steps, int step, LinkedList<Element> found) {
		// Example: steps {"a","b","c"} from root a finds every c under every b, not only the
		// first.
		if (step == steps.length) {
			found.add(e);
			return;
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(steps[step]))
				collect((Element) n, steps, step + 1, found);
	}

	private static String valueOf(Element entity, String path) {
		Element e = entity;
		for (String step : path.split("/")) {
			if (step.isEmpty() || step.equals("."))
				continue;
			if (step.startsWith("@"))
				return e.hasAttribute(step.substring(1)) ? e.getAttribute(step.substring(1)) : "null";
			LinkedList<Element> child = new LinkedList<Element>();
			// Reuses collect with a placeholder first step to get the direct children named step.
			// Only the first such child is followed.
			collect(e, new String[] { "", step }, 1, child);
			if (child.isEmpty())
				return "null";
			e = child.getFirst();
		}
		// Returns the text of the element and all its descendants, trimmed.
		return e.getTextContent().trim();
	}
}
