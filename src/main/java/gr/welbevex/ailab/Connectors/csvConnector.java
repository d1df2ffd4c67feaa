/*
 * Reads a delimited text file as records, one per line. Open applies the delimiter, skip and
 * ignoreColumns settings and skips header lines. hasNext reads ahead one line into nextLine and
 * Next splits it, so each Next must follow its own hasNext. Columns listed as ignored are dropped
 * before a record is returned.
 */
package gr.welbevex.ailab.Connectors;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Reads the file named by dataSource line by line; each line split on delimiter is a record.
 */
public class csvConnector implements Connector {

	protected HashMap<String, String> connSettings;
	protected FileReader fileReader;
	protected BufferedReader bufferedReader;
	public String nextLine;
	/**
	 * Passed to String.split, so it is a regular expression: a pipe must be given escaped, and "."
	 * matches every character.
	 */
	protected String delimiter = ",";
	/**
	 * Counts lines returned through hasNext; lines skipped in Open are not counted.
	 */
	protected int cntr = 0;
	protected int startFrom = 0;
	private HashSet<Integer> ignoreColumns = new HashSet<Integer>();

	@Override
	public void setSettings(HashMap<String, String> connectionSettings) {
		connSettings = connectionSettings;
	}

	@Override
	public HashMap<String, String> getSettings() {
		return connSettings;
	}

	@Override
	public void Open() throws IOException {
		if (connSettings.get("delimiter") != null)
			delimiter = connSettings.get("delimiter");
		try {
			// A missing or non-numeric skip leaves startFrom at 0, because the exception is
			// swallowed.
			startFrom = Integer.valueOf(connSettings.get("skip"));
		} catch (Exception e) {}
		if (connSettings.get("ignoreColumns") != null)
			buildIgnoreColumns(connSettings.get("ignoreColumns"));
		// dataSource is required; a null path throws NullPointerException here.
		fileReader = new FileReader(connSettings.get("dataSource"));
		bufferedReader = new BufferedReader(fileReader);
		// the first startFrom lines (a header, say) are not records
		for (int x = 0; x < startFrom; x++)
			bufferedReader.readLine();
	}

	/**
	 * Column indexes, separated by commas, that Next leaves out.
	 */
	protected void buildIgnoreColumns(String columns) {
		for (String c : columns.split(","))
			if (!c.trim().isEmpty())
				ignoreColumns.add(Integer.valueOf(c.trim()));
	}

	protected String[] removeIgnored(String[] tokens) {
		ArrayList<String> kept = new ArrayList<String>();
		for (int i = 0; i < tokens.length; i++)
			if (!ignoreColumns.contains(i))
				kept.add(tokens[i]);
		return kept.toArray(new String[kept.size()]);
	}

	@Override
	public boolean hasNext() throws IOException {
		// Reads ahead, so calling hasNext twice without Next loses a line.
		nextLine = bufferedReader.readLine();
		if (nextLine == null)
			return false;
		cntr++;
		return true;
	}

	@Override
	public String[] Next() throws Exception {
		// Limit -1 keeps trailing empty fields: "a,b,," gives four fields, not two.
		return removeIgnored(nextLine.split(delimiter, -1));
	}

	@Override
	public void Close() {
		try {
			if (bufferedReader != null)
				bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getProcessedCntr() {
		return cntr;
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
	public long getEmptyRecords() {
		return 0;
	}

	@Override
	public void resetEmptyRecordsCounter() {
	}

	@Override
	public String getType() {
		return "CSV";
	}

	@Override
	public String getSource() {
		return connSettings.get("dataSource");
	}
}
