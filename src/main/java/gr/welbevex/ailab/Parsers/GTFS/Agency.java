/*
 * Holds one agency row from the feed's agency file and renders it as a Turtle-style RDF statement
 * whose subject is the agency URL wrapped in angle brackets.
 */
package gr.welbevex.ailab.Parsers.GTFS;

public class Agency {
	private String agency_name;
	private String agency_url;
	private String agency_timezone;
	private String agency_lang;
	
	public Agency(String agency_name, String agency_url, String agency_timezone, String agency_lang) 
	{
		super();
		this.agency_name = agency_name;
		this.agency_url = agency_url;
		this.agency_timezone = agency_timezone;
		this.agency_lang = agency_lang;
	}
	
	public String getURI() {
		return "<"+this.agency_url+">";
	}
	
	public String toTriples() {
		// Double quotes are stripped from the name so they cannot end the quoted literal early;
		// timezone and language go in as is.
		return getURI() + " a :Agency; :hasName \""+this.agency_name.replaceAll("\"", "")+"\" ; :hasTimeZone \""+this.agency_timezone+"\" ; :language \""+this.agency_lang+"\" .";
	}

}
