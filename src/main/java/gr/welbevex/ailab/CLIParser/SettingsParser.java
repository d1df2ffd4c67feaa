/*
 * Reads an RDF/XML settings file into a flat map of string settings keyed by short names. parse
 * loads the file with rdf4j and hands the model to parseModel, which walks every statement once.
 * Statements that belong to constraint subjects go into the static constraints set; all others are
 * mapped from predicate URI to a key. Finalizer lines are passed to Finalizer as they are read.
 * After the walk, validateSettings checks the keys required by the triple-store mode and the
 * connector, and ends the process if they fail; compileConstraints then packs the collected
 * constraints into one string under "constraints".
 */
package gr.welbevex.ailab.CLIParser;

import GraphTemplate.Functions.Finalizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;

/**
 * This class parses the settings file using rdf4j. Needs to be called before 
 * generating any triples.
 *
 */
public class SettingsParser {
	// various settings
	public static final String DataSource = "http://www.datacron-project.eu/RDFGen_conf#DataSource";
	/**
	 * The predicate URIs below are compared by exact string equality with each statement's
	 * predicate in parseModel, and the matching branch stores the value under its own shorter key.
	 */
	public static final String limit = "http://www.datacron-project.eu/RDFGen_conf#limit";
	public static final String skip = "http://www.datacron-project.eu/RDFGen_conf#skip";
	public static final String ignoreColumns = "http://www.datacron-project.eu/RDFGen_conf#ignoreColumns";
	public static final String prefixFile = "http://www.datacron-project.eu/RDFGen_conf#prefix";
	public static final String mappings = "http://www.datacron-project.eu/RDFGen_conf#mappings";
	public static final String output = "http://www.datacron-project.eu/RDFGen_conf#output";
	public static final String template = "http://www.datacron-project.eu/RDFGen_conf#template";
	public static final String connector = "http://www.datacron-project.eu/RDFGen_conf#connector";
	public static final String inputVariables = "http://www.datacron-project.eu/RDFGen_conf#inputVariables";
	public static final String TemplateVariables = "http://www.datacron-project.eu/RDFGen_conf#TemplateVariables";
	public static final String delimiter = "http://www.datacron-project.eu/RDFGen_conf#delimiter";
	public static final String entity = "http://www.datacron-project.eu/RDFGen_conf#xPathEntity";
	public static final String geomNamespace = "http://www.datacron-project.eu/RDFGen_conf#geomNamespace";
	public static final String geomFolder = "http://www.datacron-project.eu/RDFGen_conf#geomFolder";
	public static final String stream = "http://www.datacron-project.eu/RDFGen_conf#stream";
	public static final String streamSource = "http://www.datacron-project.eu/RDFGen_conf#streamSource";
	public static final String exportOGC = "http://www.datacron-project.eu/RDFGen_conf#exportOGC";

	/**
	 * rdf:type is used in two ways: on a constraint subject it marks the constraint, and on any
	 * other subject it sets dataSource.
	 */
	public static final String type = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
	
	public static final String connParam = "http://www.datacron-project.eu/RDFGen_conf#connectionParameters";

	public static final String triplestoreOutput = "http://www.datacron-project.eu/RDFGen_conf#tripleStoreUploading";
	public static final String outputHost = "http://www.datacron-project.eu/RDFGen_conf#outputHost";
	public static final String outputPort = "http://www.datacron-project.eu/RDFGen_conf#outputPort";
	public static final String outputContext = "http://www.datacron-project.eu/RDFGen_conf#outputContext";
	public static final String outputDataSplit = "http://www.datacron-project.eu/RDFGen_conf#outputDataSplit";

	/**
	 * The object URI that marks a subject as a constraint; it is matched as an object, not as a
	 * predicate.
	 */
	public static final String constraint = "http://www.datacron-project.eu/RDFGen_conf#Constraint";

	public static final String sqlQuery = "http://www.datacron-project.eu/RDFGen_conf#sqlQuery";
	public static final String dbUser = "http://www.datacron-project.eu/RDFGen_conf#dbUser";
	public static final String dbPass = "http://www.datacron-project.eu/RDFGen_conf#dbPass";
	
	public static final String kafkaBroker = "http://www.datacron-project.eu/RDFGen_conf#kafkaBroker";
	public static final String readFrom = "http://www.datacron-project.eu/RDFGen_conf#readFrom";

	public static final String metaVariables = "http://www.datacron-project.eu/RDFGen_conf#metaVariables";
	public static final String metaDistribution = "http://www.datacron-project.eu/RDFGen_conf#metaDistribution";
	public static final String metadataFilename = "http://www.datacron-project.eu/RDFGen_conf#metadataFilename";
	public static final String finalizer = "http://www.datacron-project.eu/RDFGen_conf#finalizer";
	
	public static final String stLDSource = "http://www.datacron-project.eu/RDFGen_conf#stLDSource";
	public static final String stLDAttributes = "http://www.datacron-project.eu/RDFGen_conf#stLDAttributes";
	public static final String stLDStructure = "http://www.datacron-project.eu/RDFGen_conf#stLDStructure";
	public static final String stLDConnector = "http://www.datacron-project.eu/RDFGen_conf#stLDConnector";

	
	/**
	 * Constraint statements collected by parseModel and read by compileConstraints. The set is
	 * static and is only ever added to, so it keeps statements across calls.
	 */
	private static HashSet<Statement> constraints = new HashSet<>();
	
	/**
	 * Opens the file, parses it as RDF/XML and returns parseModel's map. Any exception from
	 * opening or parsing is printed and not rethrown, so a missing or malformed file yields an
	 * empty map.
	 */
	public static HashMap<String, String> parse(String filename) throws Exception {
		System.out.println("PARSING "+filename);

		try (InputStream input = new FileInputStream( new File(filename))) {
			
			Model model =  Rio.parse(input, "file://", RDFFormat.RDFXML, new Resource[0]);
	
			return parseModel(model);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new HashMap<>();
	}


	/**
	 * Handles statements in the model's iteration order. A later statement with the same predicate
	 * overwrites the earlier value in the map; finalizers are the exception, since each one is
	 * added.
	 */
	public static HashMap<String, String> parseModel(Model model) {
		
		HashMap<String, String> settings = new HashMap<>();
		
		// Holds subjects already seen with the constraint type. A subject's other statements go to
		// constraints only if its type statement came earlier in the iteration.
		HashSet<String> constraintSubjects = new HashSet<>();
		
		try {
			Iterator<Statement> stmts = model.iterator();
			
			while(stmts.hasNext()) {
				Statement s = stmts.next();

				if(isConstraint(s)) {
					constraints.add(s);
					constraintSubjects.add(s.getSubject().toString());
				}else {
					String subject = s.getSubject().toString();
					if(constraintSubjects.contains(subject)) {
						constraints.add(s);
					}else {
						// stLD_Structure keeps its whitespace, like template and sqlQuery, because
						// it is read before the stripped value is built.
						if(s.getPredicate().toString().equals(stLDStructure)){

							settings.put("stLD_Structure", s.getObject().stringValue());

						}else {
						
							// All spaces, tabs and newlines are removed, e.g. "a, b" becomes
							// "a,b". Values that need inner whitespace (template, finalizer,
							// sqlQuery) read the object directly.
							String value = s.getObject().stringValue().replaceAll(" ", "").replaceAll("\t", "").replaceAll("\n", "");
		
							// The data source comes from the statement's subject, not its object.
							// A subject "file:/data/in.csv" gives "/data/in.csv" through getPath.
							if(s.getPredicate().toString().equals(type)) {
								settings.put("dataSource", getPath(subject));
							}else if(s.getPredicate().toString().equals(limit)) {

								settings.put("limit", value);
							}else if(s.getPredicate().toString().equals(skip)) {
								settings.put("skip", value);
							}else if(s.getPredicate().toString().equals(ignoreColumns)) {
								settings.put("ignoreColumns", value);
							}else if(s.getPredicate().toString().equals(prefixFile)) {
								settings.put("prefix", value);
								// The triple-store prefix is copied both here and in the
								// tripleStoreUploading branch, so it is set whichever statement
								// comes first. Here it is copied only when uploading is "enabled",
								// in any case.
								if(settings.get("tripleStoreUploading")!=null && settings.get("tripleStoreUploading").equalsIgnoreCase("enabled"))
									settings.put("tripleStorePrefix", value);
							}else if(s.getPredicate().toString().equals(mappings)) {
								settings.put("mappings", value);
							}else if(s.getPredicate().toString().equals(output)) {
								settings.put("output", value);
							}else if(s.getPredicate().toString().equals(template)) {
								settings.put("template", s.getObject().stringValue());
							}else if(s.getPredicate().toString().equals(connector)) {
								settings.put("connector", value);
							}else if(s.getPredicate().toString().equals(inputVariables)) {
								settings.put("inputVariables", value);
							}else if(s.getPredicate().toString().equals(delimiter)) {
								settings.put("delimiter", value);
							}else if(s.getPredicate().toString().equals(entity)) {
								settings.put("entity", value);
							}else if(s.getPredicate().toString().equals(TemplateVariables)) {
								settings.put("TemplateVariables", value);
							}else if(s.getPredicate().toString().equals(geomNamespace)) {
								settings.put("geomNamespace", value);
							}else if(s.getPredicate().toString().equals(geomFolder)) {
								settings.put("geomFolder", value);
							}else if(s.getPredicate().toString().equals(stream)) {
								settings.put("stream", value);
							}else if(s.getPredicate().toString().equals(streamSource)) {
								settings.put("streamSource", value);
							}else if(s.getPredicate().toString().equals(exportOGC)) {
								settings.put("ogc", value);
							}else if(s.getPredicate().toString().equals(connParam)) {
								settings.put("connParam", value);
							}else if(s.getPredicate().toString().equals(triplestoreOutput)) {
								settings.put("tripleStoreUploading", value);
								// This branch copies the prefix whatever the upload value, so
								// tripleStorePrefix can exist even when uploading is not enabled.
								if(settings.get("prefix")!=null)
									settings.put("tripleStorePrefix", settings.get("prefix"));
							}else if(s.getPredicate().toString().equals(outputHost)) {
								settings.put("tripleStoreHost", value);
							}else if(s.getPredicate().toString().equals(outputPort)) {
								settings.put("tripleStorePort", value);
							}else if(s.getPredicate().toString().equals(outputContext)) {
								settings.put("tripleStoreContext", value);
							}else if(s.getPredicate().toString().equals(outputDataSplit)) {
								settings.put("tripleStoreSplit", value);
							
							}else if(s.getPredicate().toString().equals(sqlQuery)) {
								settings.put("sqlQuery", s.getObject().stringValue());
							}else if(s.getPredicate().toString().equals(dbUser)) {
								settings.put("dbUser", value);
							}else if(s.getPredicate().toString().equals(dbPass)) {
								settings.put("dbPass", value);
	
							}else if(s.getPredicate().toString().equals(kafkaBroker)) {
								settings.put("kafkaBroker", value);
							}else if(s.getPredicate().toString().equals(readFrom)) {
								settings.put("readFrom", value);
	
							}else if(s.getPredicate().toString().equals(metaDistribution)) {
								settings.put("metaDistribution", value);
							}else if(s.getPredicate().toString().equals(metaVariables)) {
								settings.put("metaVariables", value);
							}else if(s.getPredicate().toString().equals(metadataFilename)) {
								settings.put("metadataFilename", value);
							}else if(s.getPredicate().toString().equals(stLDSource)) {
								settings.put("stLD_Source", value);
							}else if(s.getPredicate().toString().equals(stLDAttributes)) {
								settings.put("stLD_Attributes", value);
							}else if(s.getPredicate().toString().equals(stLDConnector)) {
								settings.put("stLD_Connector", value);
							
	
							}else if(s.getPredicate().toString().equals(finalizer)) {
								// multiple finalizers may be defined. They are separated with a new line
								String[] tmp = s.getObject().stringValue().split("\n");
								for(String t:tmp) {
									// Each non-blank line is passed untrimmed, so leading spaces
									// reach Finalizer.add as written. These lines never enter the
									// returned map.
									if(!t.trim().isEmpty())
										Finalizer.add(t);
								}
							}else {
								// An unknown predicate only prints a message and does not stop
								// parsing.
								System.out.println("UNHANDLED PREDICATE "+s.getPredicate());
							}
						}
					}
				}
				
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while walking the model ends the process with status -1 instead of
			// returning.
			System.exit(-1);
		}
		
		try {
			// Validation runs before constraints are compiled, so an invalid file exits without
			// building them.
			validateSettings(settings);
		}catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
		// TemplateVariables supplies the names and inputVariables the positions, and the two are
		// matched by index.
		if(settings.get("inputVariables")!=null && settings.get("TemplateVariables")!=null) {
			String constr = compileConstraints(settings.get("TemplateVariables").split(","), settings.get("inputVariables").split(","));
			settings.put("constraints", constr);
		}
		
		return settings;
	}
	
	
	/**
	 * Both parts are compared ignoring case, unlike the exact predicate matches in parseModel.
	 */
	private static boolean isConstraint(Statement s) {
		// has predicate rdf:type and object the constraint URI
		
		if(s.getPredicate().toString().equalsIgnoreCase(type) &&
				s.getObject().toString().equalsIgnoreCase(constraint)) {
			return true;
		}
		
		return false;
	}

	
	// for each subject, transform it to a subject-type-position-values string separated by #
	private static String compileConstraints(String[] varNames, String[] positions) {
		
		
		// Groups statements by subject string. Because constraints is static, statements from
		// earlier parseModel calls are included too.
		HashMap<String, HashSet<Statement>> map = new HashMap<>();
		for(Statement s:constraints) {
			String subj = s.getSubject().toString();
			String obj = s.getObject().toString();
			
			// skip the statement declaring the constraint type
			if(obj.equalsIgnoreCase(constraint))
				continue;
			
			HashSet<Statement> st = map.get(subj);
			if(st==null)
				st = new HashSet<>();
			
			st.add(s);
			
			map.put(subj, st);
		}

		String all = "";
		// HashMap order decides the order of the lines, so it need not follow the file. With no
		// constraint statements the result is the empty string.
		for(Map.Entry<String, HashSet<Statement>> e:map.entrySet()) {
			String constr = getConstraint(e.getKey(), e.getValue(), varNames, positions);
			if(all.isEmpty())
				all = constr;							// in all, constraints are separated by new line
			else
				all = all+"\n"+constr;
		}
		
		return all;
	}
	
	
	// turns the statements of one constraint into a subject-type-position-values string
	private static String getConstraint(String subj, HashSet<Statement> st, String[] varNames, String[] positions) {
		// Each field stays empty if its predicate is absent. If a predicate repeats, the statement
		// iterated last wins, in HashSet order.
		String varName = "";
		String type_ = "";
		String constr = "";
		for(Statement s:st) {
			// Quote marks in the object's string form are removed from the name so it can match
			// TemplateVariables. The type and values are kept in string form as they are.
			if(s.getPredicate().toString().equalsIgnoreCase("http://www.datacron-project.eu/RDFGen_conf#variable"))
				varName = s.getObject().toString().trim().replaceAll("\"", "");		// variable name
			if(s.getPredicate().toString().equalsIgnoreCase(type)) // variable type
				type_ = s.getObject().toString();
			if(s.getPredicate().toString().equalsIgnoreCase("http://www.datacron-project.eu/RDFGen_conf#values")) // constraint values
				constr = s.getObject().toString();
		}
		
		String varPos = "";
		// With TemplateVariables "speed,lat" and inputVariables "3,5", a varName "LAT" matches
		// index 1 and varPos becomes "5". With no match, varPos stays empty.
		for(int i=0; i<varNames.length; i++) {
			// Matching ignores case. If a name repeats, the last index wins. A name past the
			// last position has none.
			if(varNames[i].equalsIgnoreCase(varName) && i < positions.length) {
				varPos = positions[i];
			}
		}
		
		// Subject "s", type "t", position "5" and values "v" give "s#t#5#v". Any missing part
		// leaves an empty field between the # marks.
		String c = subj+"#"+type_+"#"+varPos+"#"+constr;
		return c;
	}

	private static void validateSettings(HashMap<String, String> settings) throws Exception {
		
		// A missing or empty dataSource throws at once, before any other check is gathered.
		if(settings.get("dataSource")==null) {
			throw new Exception("No data source specified");
		}
		if(settings.get("dataSource").isEmpty()) {
			throw new Exception("No data source specified");
		}
		
		LinkedList<String> errors = new LinkedList<>();
		
		// triple store output settings
		boolean tripleStoreUpload = settings.get("tripleStoreUploading")==null?false:settings.get("tripleStoreUploading").equalsIgnoreCase("enabled");
		if(tripleStoreUpload)
		{
			String[] errorsA = new String[] {	settings.get("tripleStoreHost")==null?" output HOST is missing":"",
											settings.get("tripleStorePort")==null?" output PORT is missing":"", 
											settings.get("tripleStoreContext")==null?"Context not specified for triple store output":"", 
											settings.get("tripleStorePrefix")==null?"Prefix is mandatory when output is a triple store":"", 
											settings.get("tripleStoreSplit")==null?"Output split is mandatory when using triple store output":"",};
			addAll(errors, errorsA);
		}
		
		
		// Shape connectors collect their errors together with the triple-store ones. The XML, JSON
		// and stream connectors listed next throw at once on a missing entity, so errors collected
		// earlier are not reported in that case.
		String conn  = settings.get("connector");
		if(conn.equalsIgnoreCase("GenericShapeConnector") || 
			conn.equalsIgnoreCase("WDPAConnector")) {
			String[] errorsA = new String[] {	settings.get("entity")==null?"Entity field is mandatory for this type of connector":"",
											settings.get("geomNamespace")==null?"GeomNamespace not defined for shapefile":""};
			addAll(errors, errorsA);
		}else if(conn.equalsIgnoreCase("XML_connector") || 
				conn.equalsIgnoreCase("JSONConnector") ||
				conn.equalsIgnoreCase("JSONITERConnector") ||
				conn.equalsIgnoreCase("ZenodoJSONConnector") ||
				conn.equalsIgnoreCase("RTZJSONConnector") ||
				conn.equalsIgnoreCase("IMIS_Stream_Connector")) {
			
			if(settings.get("entity")==null)
				throw new Exception("Entity xPath not defined for source");
		}
		
		explain(errors);
	}

	

	/**
	 * Joins the messages with ", " and throws once: errors "a" and "b" give "Settings file is not
	 * valid: a, b". When there are no errors, nothing is thrown.
	 */
	private static void explain(LinkedList<String> errors) throws Exception {
		String reason = "";
		for(String s:errors) {
			if(reason.isEmpty())
				reason = s;
			else
				reason = reason + ", " + s;
		}
		if(!reason.isEmpty())
			throw new Exception("Settings file is not valid: " + reason);
	}

	/**
	 * Empty strings mark checks that passed and are dropped.
	 */
	private static void addAll(LinkedList<String> e, String[] a) {
		for(String s:a)
			if(!s.isEmpty())
				e.add(s);
	}

	
	/**
	 * Strips a "file:" or "topic:" prefix, checked in that order and with case counted, so
	 * "topic:ais" gives "ais". Any other value is returned unchanged.
	 */
	private static String getPath(String v){
	    if(v.startsWith("file:")){
	      return v.substring(5);
	    }
	    if(v.startsWith("topic:")){
		      return v.substring(6);
		    }
	    return v;
	  }
}
