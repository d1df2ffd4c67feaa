package gr.welbevex.ailab.Parsers;

/**
 * Where a variable's value stands: in file, at path from the entity element (element names
 * separated by "/", the last may be @attribute; "." is the entity itself).
 */
public class AIXM_mapping {
	public String variable;
	public String file;
	public String path;

	/**
	 * file is null when the mapping file has no earlier file= line.
	 */
	public AIXM_mapping(String variable, String file, String path) {
		this.variable = variable;
		this.file = file;
		this.path = path;
	}
}
