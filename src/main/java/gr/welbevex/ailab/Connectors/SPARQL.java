/*
 * Holds a SPARQL endpoint URL and a query, each with a default that the constructor replaces only
 * when the argument is non-null. The class only stores them and has no method that sends the
 * query.
 */
package gr.welbevex.ailab.Connectors;

public class SPARQL {

	
	
	
	private String sparqlEndpoint="http://www.ebi.ac.uk/rdf/services/atlas/sparql"; 
	
	
	String sparqlQuery = 
    		"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>"+
			"\nPREFIX atlasterms: <http://rdf.ebi.ac.uk/terms/atlas/>"+
			"SELECT distinct ?expressionValue ?pvalue \n"+
			"WHERE { \n"+
			"?value rdfs:label ?expressionValue . \n"+
			"?value atlasterms:pValue ?pvalue . \n"+
			"?value atlasterms:isMeasurementOf ?probe . \n"+
			"?probe atlasterms:dbXref ?uniprotAccession .\n"+
			"} \n"+
			"ORDER BY ASC(?pvalue)";

	
	public SPARQL(String endpoint, String query) {
		if (endpoint != null) sparqlEndpoint = endpoint;
		if (query != null) sparqlQuery = query;
	}
	
	
	
}
