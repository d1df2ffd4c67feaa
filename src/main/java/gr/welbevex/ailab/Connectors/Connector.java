package gr.welbevex.ailab.Connectors;

import java.io.IOException;
import java.util.HashMap;

/**
 * A source of records: each Next() after a true hasNext() gives one record, its fields in the
 * order of the template variables.
 */
public interface Connector {

	public void setSettings(HashMap<String, String> connectionSettings);

	public HashMap<String, String> getSettings();

	public void Open() throws Exception;

	/**
	 * Shown implementations may fetch and hold the next record in hasNext, so call it exactly once
	 * before each Next.
	 */
	public boolean hasNext() throws IOException;

	public String[] Next() throws Exception;

	public void Close();

	public int getProcessedCntr();

	public boolean isStream();

	public long getTotalRecords();

	public long getEmptyRecords();

	public void resetEmptyRecordsCounter();

	public String getType();

	public String getSource();
}
