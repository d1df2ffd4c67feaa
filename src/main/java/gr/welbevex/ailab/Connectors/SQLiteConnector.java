/*
 * Reads rows from a database over JDBC, using the URL in dataSource, and returns chosen columns of
 * each row. setSettings must be called first because it parses the column names from
 * inputVariables. Open then connects and runs sqlQuery, hasNext moves the result cursor, and Next
 * reads the current row.
 */
package gr.welbevex.ailab.Connectors;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class SQLiteConnector implements Connector 
{
	
	private  HashMap<String,String> config = null;
	private String[] SQLvariables = null;
	
	private Connection conn = null;
	private ResultSet rs = null;
	
	
	@Override
	public void setSettings(HashMap<String, String> connectionSettings) {
		config = connectionSettings;
		
		// The -1 keeps empty names: "a,b," gives three names, and the last one is empty.
		SQLvariables = config.get("inputVariables").split(",", -1);
		for (int i=0; i < SQLvariables.length; i++) {
			SQLvariables[i] = SQLvariables[i].trim();
		}		
		
	}

	@Override
	public void Open() throws Exception 
	{
		
		try { 
			
			String url = config.get("dataSource"); 
			conn = DriverManager.getConnection(url); 
			System.out.println("Connection to SQLite has been established."); 
			
			Statement stmt = conn.createStatement();
			// The result set stays open for hasNext and Next; Close closes only the connection.
			rs = stmt.executeQuery(config.get("sqlQuery")); 
			
		} catch (SQLException e) { 
			// A connection or query that fails closes the connection and fails Open.
			Close();
			throw e;
		}
		
	}

	@Override
	public HashMap<String, String> getSettings() 
	{
		return config;
	}

	@Override
	public String getType() 
	{
		return "SQLiteConnector";
	}

	

	@Override
	public boolean hasNext() throws IOException 
	{
		try {
			// Each call advances the cursor. Any exception is reported as having no more rows.
			return rs.next();
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public String[] Next() throws Exception 
	{
		String[] result = new String[SQLvariables.length];
		
		for (int i = 0; i < result.length; i++) { 
			// Columns are read by label, so each name must match a column of the query result, or
			// getString throws.
			result[i]=rs.getString(SQLvariables[i]);
		}
		
		return result;
	}

	@Override
	public void Close() 
	{

		try { 
			if (conn != null) {
				conn.close(); 
			}
		} catch (SQLException ex) {
			ex.printStackTrace(); 
		}
		
	}

	@Override
	public int getProcessedCntr() {
		return 0;
	}

	@Override
	public boolean isStream() {
		return false;
	}

	@Override
	public long getTotalRecords() {
		return 0;
	}

	@Override
	public String getSource() {
		return null;
	}

	@Override
	public long getEmptyRecords() {
		return 0;
	}

	@Override
	public void resetEmptyRecordsCounter() {
		
	}
}
