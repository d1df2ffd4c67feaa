/*
 * Declares only predicate URI constants and no methods. They are a subset of those in
 * SettingsParser, with the same values and names, except that the connector URI is named
 * connectorType.
 */
package gr.welbevex.ailab.CLIParser;

public class SettingsParser_old {
	// various settings
	public static final String DataSource = "http://www.datacron-project.eu/RDFGen_conf#DataSource";
	public static final String limit = "http://www.datacron-project.eu/RDFGen_conf#limit";
	public static final String skip = "http://www.datacron-project.eu/RDFGen_conf#skip";
	public static final String prefixFile = "http://www.datacron-project.eu/RDFGen_conf#prefix";
	public static final String mappings = "http://www.datacron-project.eu/RDFGen_conf#mappings";
	public static final String output = "http://www.datacron-project.eu/RDFGen_conf#output";
	public static final String template = "http://www.datacron-project.eu/RDFGen_conf#template";
	/**
	 * Holds the same URI as SettingsParser.connector, so code moving between the two classes must
	 * use this field name.
	 */
	public static final String connectorType = "http://www.datacron-project.eu/RDFGen_conf#connector";
	public static final String inputVariables = "http://www.datacron-project.eu/RDFGen_conf#inputVariables";
	public static final String TemplateVariables = "http://www.datacron-project.eu/RDFGen_conf#TemplateVariables";
	public static final String delimiter = "http://www.datacron-project.eu/RDFGen_conf#delimiter";
	public static final String entity = "http://www.datacron-project.eu/RDFGen_conf#xPathEntity";
	public static final String geomNamespace = "http://www.datacron-project.eu/RDFGen_conf#geomNamespace";
	public static final String geomFolder = "http://www.datacron-project.eu/RDFGen_conf#geomFolder";
	public static final String stream = "http://www.datacron-project.eu/RDFGen_conf#stream";
	public static final String exportOGC = "http://www.datacron-project.eu/RDFGen_conf#exportOGC";

	/**
	 * This is rdf:type, the only constant here outside the configuration namespace.
	 */
	public static final String type = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";

}
