/*
 * Reads an RDF/XML mapping file into a Mapping made of configured connectors and field pairs.
 * Every resource typed DataSource becomes a Connector. Its connector name picks the class through
 * ConnectorFactory, and its properties are copied into a settings map under fixed keys. Every
 * resource typed Mapping contributes one pair for each of its same values, split at commas. The
 * string constants are the class and property IRIs that the parser looks up in the model.
 */
package gr.welbevex.ailab.CLIParser;

import gr.welbevex.ailab.Connectors.Connector;
import gr.welbevex.ailab.Connectors.ConnectorFactory;
import gr.welbevex.ailab.Parsers.Mapping;
import gr.welbevex.ailab.Parsers.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.UnsupportedRDFormatException;

public class MappingsParser {

	public static final String DataSource="http://www.datacron-project.eu/RDFGen_mapping#DataSource";
	public static final String connector="http://www.datacron-project.eu/RDFGen_mapping#connector";
	public static final String skip="http://www.datacron-project.eu/RDFGen_mapping#skip";
	public static final String limit="http://www.datacron-project.eu/RDFGen_mapping#limit";
	public static final String entityField="http://www.datacron-project.eu/RDFGen_mapping#entityField";
	public static final String paths="http://www.datacron-project.eu/RDFGen_mapping#InputPaths";
	public static final String outputVars="http://www.datacron-project.eu/RDFGen_mapping#OutputVariables";
	public static final String delim="http://www.datacron-project.eu/RDFGen_mapping#delimiter";
	public static final String datasource="http://www.datacron-project.eu/RDFGen_mapping#file";
	public static final String geomNamespace="http://www.datacron-project.eu/RDFGen_mapping#geomNamespace";
	public static final String geomFolder="http://www.datacron-project.eu/RDFGen_mapping#geomFolder";
	public static final String exportOGC="http://www.datacron-project.eu/RDFGen_mapping#exportOGC";
	public static final String mapping="http://www.datacron-project.eu/RDFGen_mapping#Mapping";
	public static final String same="http://www.datacron-project.eu/RDFGen_mapping#same";
	
	
	
	/**
	 * A source missing any required property throws inside the loop. The exception is printed and
	 * that source is left out, while later sources still load.
	 */
	public static Mapping parse(String filename) {
		Model model=readModel(filename);			
		// A mapping file that cannot be read or parsed gives no mapping.
		if(model==null)
			return null;
		ValueFactory vf = SimpleValueFactory.getInstance();
		Value v =Values.iri("", DataSource);
		Iterable<Statement> sources = model.getStatements(null, RDF.TYPE, v, new Resource[0]);
		LinkedList<Connector> datasources=new LinkedList<Connector>();
		for(Statement s:sources){
			try{
				HashMap<String,String> settings=new HashMap<String, String>();
				// Only the first value of each property is used. The connector name is upper-cased
				// before lookup, so its case in the file makes no difference.
				String connectorName=model.getStatements(s.getSubject(), vf.createIRI(connector), null).iterator().next().getObject().stringValue().toUpperCase();
				Integer sk=null;
				// This setting is optional. When the property is absent or not an integer, the
				// exception is swallowed and the key stays out of the map. So skip "10" gives
				// skip=10 in the settings, while skip "ten" gives no entry.
				try{
					sk=Integer.valueOf(model.getStatements(s.getSubject(), vf.createIRI(skip), null).iterator().next().getObject().stringValue());
					settings.put("skip", String.valueOf(sk).trim());
				}catch(Exception e){}
				
				// This property is required. next() throws NoSuchElementException when it is
				// missing, which drops the whole source.
				String ipaths=model.getStatements(s.getSubject(), vf.createIRI(MappingsParser.paths), null).iterator().next().getObject().stringValue();
				settings.put("inputVariables", ipaths);
				
				String opaths=model.getStatements(s.getSubject(),vf.createIRI(outputVars) , null).iterator().next().getObject().stringValue();
				settings.put("TemplateVariables", opaths);
				
				String delimiter=model.getStatements(s.getSubject(), vf.createIRI(delim), null).iterator().next().getObject().stringValue();
				settings.put("delimiter", delimiter);
				
				// Values are taken as their plain text, without a literal's quotes and datatype.
				String source=model.getStatements(s.getSubject(), vf.createIRI(datasource), null).iterator().next().getObject().stringValue();
				settings.put("dataSource", source);
				
				// lim starts at -1, but only a limit that parses reaches the settings map.
				Integer lim=-1;
				try{
					lim=Integer.valueOf(model.getStatements(s.getSubject(), vf.createIRI(limit), null).iterator().next().getObject().stringValue());
					settings.put("limit", String.valueOf(lim).trim());
				}catch(Exception e){}
				
				// The entity, geometry namespace, geometry folder and OGC export settings are
				// optional in the same way as skip.
				String entity=null;
				try{
					entity=model.getStatements(s.getSubject(), vf.createIRI(entityField), null).iterator().next().getObject().stringValue();
					settings.put("entity", entity);
				}catch(Exception e){}
				
				String geomNS=null;
				try{
					geomNS=model.getStatements(s.getSubject(), vf.createIRI(geomNamespace), null).iterator().next().getObject().stringValue();
					settings.put("geomNamespace", geomNS);
				}catch(Exception e){}
				
				String geomF=null;
				try{
					geomF=model.getStatements(s.getSubject(), vf.createIRI(geomFolder), null).iterator().next().getObject().stringValue();
					settings.put("geomFolder", geomF);
				}catch(Exception e){}
				
				String ogcVar=null;
				try{
					ogcVar=model.getStatements(s.getSubject(), vf.createIRI(exportOGC), null).iterator().next().getObject().stringValue();
					settings.put("ogc", ogcVar);
				}catch(Exception e){}

			
				Connector con=ConnectorFactory.getConnectorByName(connectorName);
				con.setSettings(settings);			
				if(con!=null)
					datasources.add(con);
				else return null;			
			}catch(Exception e){e.printStackTrace();}
		}
		LinkedList<Pair<String>> pairs=new LinkedList<Pair<String>>();
		// Pairs are collected from every Mapping resource, independently of the data sources read
		// above.
		Iterator<Statement> it = model.getStatements(null, RDF.TYPE, vf.createIRI(mapping), new Resource[0]).iterator();			
		while (it.hasNext()) {
			Statement s = it.next();
			Iterator<Statement> ps = model.getStatements(s.getSubject(),  vf.createIRI(same), null, new Resource[0]).iterator();
			while(ps.hasNext()){
				Statement p=ps.next();
				// A same value such as "a, b" gives the pair (a, b), and fields after the second
				// are ignored. A value with no comma has no second field, so an
				// ArrayIndexOutOfBoundsException propagates out of parse.
				String[] tmp=getArray(p.getObject().stringValue());
				Pair<String> pair=new Pair<String>(tmp[0],tmp[1]);
				pairs.add(pair);						
			}				
		}
		
		
		
		return new Mapping(datasources,pairs);

	}

	/**
	 * The stream is closed by try-with-resources on every path, including parse errors.
	 */
	private static Model readModel(String filename) {
		try (InputStream s = new FileInputStream(new File(filename))) {
			// The mapping file is read only as RDF/XML; on a parse or IO error the model is null.
			Model model = Rio.parse(s, RDFFormat.RDFXML, new Resource[0]);
			return model;
		} catch (RDFParseException e) {
			e.printStackTrace();
		} catch (UnsupportedRDFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The -1 limit keeps trailing empty fields, so "a," yields ["a", ""] and the pair gets an
	 * empty second item.
	 */
	private static String[] getArray(String s){
		String[] result=s.split(",",-1);
		for(int i=0;i<result.length;i++)
			result[i]=result[i].trim();
		return result;
	}
	
	
	
	
	
	

}
