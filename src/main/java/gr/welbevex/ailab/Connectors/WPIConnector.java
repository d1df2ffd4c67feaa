/*
 * Opens a shapefile and turns each feature into a five-value row. The row holds the port name,
 * latitude, longitude, country and geometry text, with the last two wrapped in double quotes. Open
 * must run before hasNext, and each Next reads one feature from the iterator Open creates.
 */
package gr.welbevex.ailab.Connectors;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.geotools.data.FeatureSource;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.Feature;

/**
 * This connector reads ports from a World Port Index shapefile
 */
public class WPIConnector implements Connector{

	private String input = "";
	private FeatureIterator iterator = null;
	private ShapefileDataStore ds = null;
	/**
	 * Counts the features returned by Next.
	 */
	private int cntr = 0;
	
	HashMap<String, String> mySettings;
	
	public void setSettings(HashMap<String, String> connectionSettings) {
		this.mySettings = connectionSettings;
		
		// Only dataSource is read from the settings.
		input = connectionSettings.get("dataSource");

	}

	public void Open() throws IOException {
		try {
			File file = new File(input);
		    URL shpFileURL = file.toURL();
	        ds = new ShapefileDataStore(shpFileURL);
	        FeatureSource fs = ds.getFeatureSource();   
	        FeatureCollection fc = fs.getFeatures();   
	        
	        iterator = fc.features();
		}
		catch(Exception e) {
			// A shapefile that cannot be read fails Open.
			throw new IOException(e);
		}
	}

	public HashMap<String, String> getSettings() {
		return this.mySettings;
	}

	public String getType() {
		return "WPIConnector";
	}

	public boolean hasNext() {
		// Throws NullPointerException if Open was not called.
		return this.iterator.hasNext();
	}

	public String[] Next() {
		
		Feature f = iterator.next();
		cntr++;
		// The attribute names are fixed; a shapefile lacking one of them makes iterator().next()
		// throw NoSuchElementException. The quotes keep country and geometry text, which may
		// contain spaces or commas, as single values.
		return new String[] { f.getProperties("PORT_NAME").iterator().next().getValue().toString(),
				f.getProperties("LATITUDE").iterator().next().getValue().toString(),
				f.getProperties("LONGITUDE").iterator().next().getValue().toString(),
				"\"" + f.getProperties("COUNTRY").iterator().next().getValue().toString() + "\"",
				"\"" + f.getProperties("the_geom").iterator().next().getValue().toString() + "\""
		};
		
	}

	public void Close() {
		if (iterator != null)
			iterator.close();
		if (ds != null)
			ds.dispose();
	}

	public int getProcessedCntr() {
		return this.cntr;
	}

	public boolean isStream() {
		return false;
	}

	public long getTotalRecords() {
		// No total is computed; the feature count is not known before reading.
		return 0;
	}

	public String getSource() {		
		return this.input;
	}
        
        public long getEmptyRecords() {
            return 0;
        }
        
        public void resetEmptyRecordsCounter() {
            
        }

}
