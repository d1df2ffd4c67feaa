/*
 * Builds a whole table in memory on Open and serves its rows in order. The mapping file named by
 * dataSource and the entity path are passed with the variable names to aixm.makeTable. pos is the
 * index of the next row to return, starting at skip when one is given. cntr counts the rows
 * returned, so that setLimit can cap them.
 */
package gr.welbevex.ailab.Connectors;

import gr.welbevex.ailab.Parsers.AIXM_mapping;
import gr.welbevex.ailab.Parsers.AIXM_mappings;
import gr.welbevex.ailab.Parsers.AbsolutePath;
import gr.welbevex.ailab.Parsers.aixm;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import ucar.ma2.InvalidRangeException;

/**
 * Maps XML elements hierarchy to a table
 */
public class XML_connector implements Connector{
    /**
     * When true, each returned row is printed to standard error.
     */
    public static boolean DEBUG = false;
	protected HashMap<String, String> settings;
	private String pathToMappings = "";

	HashSet<AIXM_mapping> mappings;
    
    protected String[] variableNames;
    private AbsolutePath root;
	protected LinkedList<HashMap<String, String>> data;
	protected String connectorName;

    /**
     * pos indexes data; cntr counts returned rows and is the value compared with limit.
     */
    protected int pos = 0;
	protected int cntr = 0;
	public int total = 0;
    protected int limit = -1;
    /**
     * -1 means no rows are skipped.
     */
    protected int skip = -1;
    
    public void setSettings(HashMap<String, String> connectionSettings) {
		this.settings = connectionSettings;
		this.pathToMappings = settings.get("dataSource");
	
		try{
            // Failures here are only printed, so a missing entity or inputVariables leaves root,
            // variableNames or connectorName unset for Open.
            root = new AbsolutePath(settings.get("entity"));       

            String[] tmp = settings.get("inputVariables").split(",");
            this.variableNames = new String[tmp.length];
            for (int i = 0; i < tmp.length; i++) this.variableNames[i] = tmp[i].trim();
	
			connectorName = "XML_Connector";
            
            try {
                // A missing or non-numeric skip makes Integer.valueOf throw, which leaves skip at
                // -1.
                skip = Integer.valueOf(settings.get("skip"));
            }
            catch (Exception e) {
                System.out.println("No skipping");
            }
		}
        catch(Exception e) {
            e.printStackTrace();
        }
    }

	public void Open() throws IOException {
		try {			
            this.mappings = new AIXM_mappings().parseMappingsFromFile(pathToMappings);

			this.data = aixm.makeTable(root, variableNames, this.mappings);
			// total counts every built row, skipped ones included.
			this.total = data.size();
            
			System.out.println("Found " + this.total + " entities");
            
            if (skip > -1) {
                System.out.println("Skipping " + skip);
                // Rows before index skip are never returned: skip 3 starts at the fourth row, and
                // a skip at or past the table size makes hasNext false at once.
                this.pos = skip;
            }
			
		}
		catch(Exception e) {
			// A mapping or entity that cannot be read fails Open.
			throw new IOException(e);
		}
	}

	public HashMap<String, String> getSettings() {
		return this.settings;
	}

	public String getType() {
		return "AIXMConnector-" + this.connectorName;
	}

	public boolean hasNext() throws IOException {       
        // At most limit rows are returned; setLimit is the only setter.
        if (limit > -1 && cntr >= limit)
            return false;
        
        // data is null until Open has succeeded.
        return (this.pos < data.size());
    }

	public String[] Next() throws IOException, InvalidRangeException {
		String[] result = new String[this.variableNames.length];
                                     
		if (this.pos < this.data.size()) {
			HashMap<String, String> entry = data.get(pos);
			this.pos++;
			
			for (int i = 0; i < this.variableNames.length; i++) {
				// A variable absent from the row yields null.
				String value = entry.get(this.variableNames[i]);
				
				//the literal text "null" marks a missing value
				if ((value != null) && (value.equals("null"))) value = null;
				result[i] = value;
			}
			
			this.cntr++;
			
			if (DEBUG) {
                System.err.println(Arrays.toString(result));
            }
            
			return result;
		}

		// Past the end of the table null is returned rather than an empty array.
		return null;
	}

	public void Close() {
		// Frees the table, if Open made one; hasNext still works afterwards but reports no more rows.
		if (this.data != null)
			this.data.clear();
	}

	public int getProcessedCntr() {
		return this.cntr;
	}

	public boolean isStream() {
		return false;
	}

	public long getTotalRecords() {
		return 0;
	}

	public String getSource() {
		// Reports the entity path, not the mapping file from dataSource.
		return this.root.toString();
	}	
    
    public void setLimit(String v) {
        try {
            // With limit 10, hasNext reports false once ten rows have been returned; a non-numeric
            // value keeps the previous limit.
            limit = Integer.valueOf(v);
        }
        catch (Exception e) {
            System.out.println("No limit set");
        }
       
    }
    
    public long getEmptyRecords() {
		return 0;
	}
        
	public void resetEmptyRecordsCounter() {
	}
}
