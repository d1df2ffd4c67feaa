/*
 * Reads a text file of Zenodo record addresses named by dataSource. Open fetches each address's
 * JSON body through the records API. hasNext parses the next fetched body and fills a row from the
 * configured fields. It puts the citation data fetched for the first field's value in the row's
 * last slot, and Next returns that row. A body that fails to parse or lacks a field is skipped,
 * and hasNext moves on to the next one.
 */
package gr.welbevex.ailab.Connectors;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Parses JSON data from Zenodo
 *
 */
public class ZenodoJSONConnector implements Connector {

    private HashMap<String, String> settings;

    /**
     * Row built by the last successful hasNext; Next returns it unchanged.
     */
    private String[] data = null;

    /**
     * JSON bodies in file order; hasNext removes them from the front.
     */
    private LinkedList<String> records = new LinkedList<>();
    
    private int cntr = 0;

    private String[] inputFields = null;

    private JSONParser parser = new JSONParser();
    
    @Override
    public void setSettings(HashMap<String, String> connectionSettings) {
        this.settings = connectionSettings;
    }

    @Override
    public void Open() throws Exception {
        try {
            // Every URL is fetched eagerly during Open, so records holds the fetched record
            // bodies, not addresses.
            records = new LinkedList<String>(Files.readAllLines(Paths.get(this.settings.get("dataSource"))).stream()
            		    .map(line -> {           		    	
            		    	String s = line.toLowerCase();           		    	
            		    	String data = "";
            		    	
            		    	if (s.contains("#"))
            		    		s = s.split("#")[0];
            		    	
            		    	if (s.startsWith("https://zenodo.org/record/")) {
            		    		data = fetchRemoteContent(s.replaceAll("https://zenodo.org/record/", "https://zenodo.org/api/records/"));
            		    	}
            		    	else if (s.startsWith("https://zenodo.org/api/records/")){
            		    		data = fetchRemoteContent(s);
            		    	}
            		    	else {
            		    		// Other addresses, like failed fetches, give "", and the filter
            		    		// below removes them.
            		    		System.err.println("UNHANDLED URL: " + line);
            		    		data = "";
            		    	}
            		    	
            		    	return data;
            		    })
            		    .filter(line -> !line.isEmpty())
            		    .collect(Collectors.toList()));
            
            // Parsed only after all fetches; any earlier exception leaves inputFields null.
            inputFields = this.settings.get("inputVariables").split(",");
            
            for (int i = 0; i < inputFields.length; i++)
            	inputFields[i] = inputFields[i].trim();
        }
        
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public HashMap<String, String> getSettings() {
        return this.settings;
    }

    @Override
    public String getType() {
        return "Zenodo JSON Connector";
    }
    
    public String getSource() {
    	return this.settings.get("dataSource");
    }

    @Override
    public void Close() {
        
    }

    @Override
    public int getProcessedCntr() {
        return this.cntr;
    }
    
    @Override
    public boolean isStream() {
        return false;
    }

    @Override
    public long getTotalRecords() {
        // The bodies still to read and those hasNext has taken.
        return records.size() + cntr;
    }

    @Override
    public String[] Next() throws Exception { 
        return this.data;
    }

    @Override
    public boolean hasNext() throws IOException {
    	boolean ok = false;
    	
    	// Loops until a body parses and fills a row, or until records runs out.
    	while(!ok) {    		
            if (records.isEmpty())
                return false;
            
            String s = "";
            
			try {
				s = records.remove(0);
				// Counted before parsing, so bodies skipped after a failure still add to cntr and
				// to getTotalRecords.
				cntr++;
				JSONObject obj = parse(s);
				
				if (obj == null)
					System.err.println("failed to parse JSON");
				else {
                                    // A fresh array each time, so rows already returned by Next
                                    // are not altered.
                                    this.data = new String[inputFields.length];
                    
    				// The last field name is never looked up in the JSON. With "doi, title,
    				// citations", slots 0 and 1 come from keys doi and title, and slot 2 holds the
    				// citations for slot 0. A missing key throws NullPointerException, and that
    				// body is skipped.
    				for (int i = 0; i < inputFields.length-1; i++) {
    					this.data[i] = obj.get(inputFields[i]).toString();
    				}
    				
    				this.data[inputFields.length-1] = getCitations(this.data[0]);
    				
    				ok = true;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
    		
    	}
    	
        return true;
    }
    
	private String getCitations(String doi) {	
		// Slashes in the DOI are encoded, so "a/b" is sent as "a%2Fb".
		String url = "https://zenodo-broker.web.cern.ch/api/relationships?page=1&id=" + doi.replaceAll("/", "%2F") + "&scheme=doi&group_by=version&relation=isCitedBy&sort=-mostrecent&size=10";
		return fetchRemoteContent(url);
	}

	public String[] getFields() {
		return this.inputFields;
	}

	private JSONObject parse(String t) {
		int e = -1;		
		boolean redo = true;
		
		// on a parse error, put an escape at the failing position and retry
		while (redo){
			redo = false;
			try {
				JSONObject obj = (JSONObject)((new JSONParser()).parse(t));
				return obj;
			}
			catch (ParseException pe) {
				// getPosition gives the index where the parser stopped.
				e = pe.getPosition();
				// Each retry replaces the character before the error position with a backslash;
				// position 0, or a backslash already there, gives up and returns null.
				if (e > 0 && t.charAt(e-1) != '\\') {
					t = replaceWithEscapeAt(t, e-1);
					redo = true;
				}
			}
		}
		
		return null;
	}
	
	private String replaceWithEscapeAt(String t, int position) {
		String sub1 = t.substring(0, position);
		// The character at position is dropped, so the length stays the
		// same.
		String sub2 = t.substring(position+1) ;
		return sub1 + "\\" + sub2;
	}

	private String fetchRemoteContent(String page){
        try {
            // connParam, when set, replaces the scheme, host and port of the address
            if (settings.get("connParam") != null)
                page = page.replaceFirst("^https?://[^/]+", settings.get("connParam"));
            // ignoreContentType lets a JSON response load, and body().text() returns the body's
            // text with whitespace collapsed.
            Connection con = Jsoup.connect(page);
            Document doc = con.ignoreContentType(true).get();
            String result = doc.body().text();
        
            return result;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        // A failed fetch gives "", which Open filters out and which otherwise becomes an empty
        // citations value.
        return "";
    }

    public long getEmptyRecords() {
		return 0;
	}
        
    public void resetEmptyRecordsCounter() {
	}
	
}
