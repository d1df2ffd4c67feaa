/*
 * A connector that produces no records: hasNext always returns false. Next returns the data field,
 * which this class never assigns, and counts the call. Open and Close do nothing.
 */
package gr.welbevex.ailab.Connectors;

import java.io.IOException;
import java.util.HashMap;

public class UMPlatformConnector implements Connector {
	private HashMap<String, String> settings = null;
	/**
	 * No code here increments it; only resetEmptyRecordsCounter writes it.
	 */
	private long emptyRecordsCntr = 0;
	private int processedRecordsCntr = 0;
	private String[] data = null;

	
	@Override
	public void setSettings(HashMap<String, String> connectionSettings) {
		// Copies the entries into a new map, so later changes to the caller's map do not reach
		// this connector.
		this.settings = new HashMap<String, String>();
		settings.putAll(connectionSettings);
	}

	@Override
	public void Open() throws Exception {
		
	}

	@Override
	public boolean hasNext() throws IOException {
		return false;
	}

	@Override
	public String[] Next() throws Exception {
		processedRecordsCntr++;
		return data;
	}

	@Override
	public void Close() {
		
	}

	@Override
	public int getProcessedCntr() {
		return processedRecordsCntr;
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
		return emptyRecordsCntr;
	}

	@Override
	public String getType() {
		return "UM Connector";
	}

	@Override
	public void resetEmptyRecordsCounter() {
		emptyRecordsCntr = 0;
	}

	@Override
	public String getSource() {
		return "UM platform";
	}

	@Override
	public HashMap<String, String> getSettings() {
		return settings;
	}



}
