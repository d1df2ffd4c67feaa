package gr.welbevex.ailab.Parsers;

import gr.welbevex.ailab.Connectors.Connector;

import java.util.LinkedList;

/**
 * The data sources of a mapping file, and the pairs of variables it declares the same.
 */
public class Mapping {
	public LinkedList<Connector> connectors;
	public LinkedList<Pair<String>> pairs;

	/**
	 * Both lists are kept as given, not copied, so later changes to them show here.
	 */
	public Mapping(LinkedList<Connector> connectors, LinkedList<Pair<String>> pairs) {
		this.connectors = connectors;
		this.pairs = pairs;
	}
}
