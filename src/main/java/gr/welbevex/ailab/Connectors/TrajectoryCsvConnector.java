package gr.welbevex.ailab.Connectors;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class TrajectoryCsvConnector extends csvConnector {

	/**
	 * These files are read from dataSource in this order as one continuous sequence.
	 */
	private String[] filesToOpen = {"TR_GCCC_20140112.csv", "TR_LECM_20140112.csv", "TR_LEPA_20140112.csv", "TR_LECB_20140112.csv", "TR_LECS_20140112.csv"};
	private int openedFiles;
	
	@Override
	public void Open() throws IOException {
		try {

			this.delimiter = this.connSettings.get("delimiter");
			String source = this.connSettings.get("dataSource");
			try {
				this.startFrom = Integer.valueOf(this.connSettings.get("skip"));
			} catch (Exception e) {}
			
			try {
				String ignoreColumns = this.connSettings.get("ignoreColumns");
				if (ignoreColumns != null) buildIgnoreColumns(ignoreColumns);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Closing the previous readers lets Open be called again to restart from the first
			// file.
			if (this.bufferedReader != null)
				bufferedReader.close();

			if (this.fileReader != null)
				fileReader.close();

			//Here hard-code the filenames.
			fileReader = new FileReader(source+"//"+filesToOpen[0]); 
			bufferedReader = new BufferedReader(fileReader);
			openedFiles = 1;

			// The first startFrom lines are skipped through hasNext, which also increments cntr
			// for each one.
			for (int x = 0; x < startFrom; x++)
				this.hasNext();
			
		} catch (Exception e) {
			// A first file that cannot be read fails Open.
			throw new IOException(e);
		}

	}
	
	@Override
	public boolean hasNext() {
		this.nextLine = "";
		int total_files = filesToOpen.length;

		try {
			//True if the current filereader yields a line
			boolean result = (nextLine = this.bufferedReader.readLine()) != null;
			
			// When the current file runs out, the next one is opened and its first startFrom lines
			// are skipped by a recursive call; the line after them is the next record.
			if (nextLine == null && openedFiles < total_files )
			{
				int new_file_nr= openedFiles;

				bufferedReader.close();
				fileReader = new FileReader(this.connSettings.get("dataSource")+"//"+filesToOpen[new_file_nr]); 
				bufferedReader = new BufferedReader(fileReader);
				nextLine = bufferedReader.readLine();
				openedFiles++;
				
				for (int x = 0; x < startFrom; x++)
					this.hasNext();
				result = nextLine != null;
			}

			if (result) {
				cntr++;
			}
			
			return result;
		} 
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	

	@Override
	public String[] Next() {
		
		// Column positions count after ignored columns are removed, so at least 19 tokens must
		// remain.
		String[] tokens = removeIgnored(nextLine.split(delimiter));
				
		String Date=tokens[0];
		String Id=tokens[1];
		String Callsign=tokens[2];
		String ADEP=tokens[3];
		String ADES=tokens[4];
		String ATOT=tokens[5];
		String ALDT=tokens[6];
		String aircraft_type=tokens[7];
		String wake=tokens[8];
		String ACC=tokens[9];
		String RadarTrackId=tokens[10];
		String Time=tokens[11];
		String Latitude=tokens[12];
		String Longitude=tokens[13];
		String FlightLevel=tokens[14];
		String Speed_x=tokens[15];
		String Speed_y=tokens[16];
		String Speed_z=tokens[17];
		String Heading=tokens[18];

		String[] myArray = {Date, Id, Callsign, ADEP, ADES, ATOT, ALDT, aircraft_type, wake, ACC, RadarTrackId, Time,
				Latitude, Longitude, FlightLevel, Speed_x, Speed_y, Speed_z, Heading};
				
		return myArray;
		
	}
	
	
}
