/*
 * Walks the features of a GeoTools file data store and keeps only those whose MARINE attribute is
 * not "0". For each kept feature it emits the configured attribute values, then the geometry as a
 * URI or WKT. The last column is either the geometry's envelope in WKT or a pipe-separated OGC
 * description. hasNext advances the iterator and stores the matching feature in f, and Next reads
 * from that stored feature. Calls run in the order setSettings, Open, alternating hasNext and
 * Next, then Close.
 */
package gr.welbevex.ailab.Connectors;

import gr.welbevex.ailab.Utils.GeomTools;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.FeatureIterator;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.opengis.feature.Feature;
import org.opengis.feature.Property;

public class WDPAConnector implements Connector {

	/**
	 * Feature found by the last successful hasNext; Next reads only this.
	 */
	private Feature f;
	protected String input = "";
	protected FeatureIterator iterator = null;
	protected int cntr = 0;
	/**
	 * -1 means no cap on rows.
	 */
	protected int limit = -1;

	String[] fields;
	String geomField;
	String namespace;
	String folder;
	HashMap<String, String> mySettings;
	FileDataStore ds;
	
	protected boolean exportOGC = false;
        
        /**
         * True emits the URI from GeomTools; false emits the geometry's WKT.
         */
        public  boolean geomAsURI = true;
	
	public void Open() {
		try {
			// Failures are only printed, leaving iterator null so hasNext returns false.
			ds = FileDataStoreFinder.getDataStore(new File(input));
			SimpleFeatureSource fs = ds.getFeatureSource();
			SimpleFeatureCollection fc = fs.getFeatures();
			iterator = fc.features();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public HashMap<String, String> getSettings() {
		return mySettings;
	}

	public boolean hasNext() {

		if (iterator == null)
			return false;

		// cntr counts Next calls and the test is strictly greater, so a limit of 5 lets rows
		// through at cntr 0 to 5, which is six rows.
		if (limit > -1 && cntr > limit)
			return false;
		
		boolean found = false;
		// Features that fail the filter are skipped until one passes or the iterator runs out.
		while (!found) {
			if (!iterator.hasNext())
				return false;

			f = iterator.next();

			if (satisfiesFilter(f))
				return true;
		}
		return false;
	}

	public void setSettings(HashMap<String, String> connectionSettings) {
		mySettings = connectionSettings;
		input = connectionSettings.get("dataSource");
		fields = mySettings.get("inputVariables").split(",");
		for (int i = 0; i < fields.length; i++)
			fields[i] = fields[i].trim();
		// entity names the attribute holding the geometry text passed to GeomTools.
		geomField = mySettings.get("entity").trim();
		namespace = mySettings.get("geomNamespace");
		folder = mySettings.get("geomFolder");
	}

	private boolean satisfiesFilter(Feature x) {

		// The first property named MARINE, in any letter case, decides; a feature with no such
		// property is dropped.
		for (Iterator<Property> p = x.getProperties().iterator(); p.hasNext();) {

			Property _p = p.next();

			if (_p.getName().toString().equalsIgnoreCase("MARINE")) {
				// Only the exact value "0" is excluded; any other value keeps the feature.
				if (_p.getValue().toString().equalsIgnoreCase("0"))
					return false;
				else
					return true;
			}
		}

		return false;
	}

	public String[] Next() {
		cntr++;
		try {
			// geom[0] is used as the URI and geom[1] as the JTS Geometry.
			Object[] geom = GeomTools.makeGeometryObject(
					f.getProperties(geomField).iterator().next().getValue().toString(), namespace, folder, exportOGC);
			
			String geomURI = geom[0].toString();
			if (exportOGC) {
				// Two extra columns follow the configured fields.
				String[] result = new String[fields.length+2];
				// The configured fields, then the geometry URI or WKT, then the OGC description.
				for (int i = 0; i < fields.length; i++) {

					result[i] = f.getProperties(fields[i]).iterator().next().getValue().toString().trim();
				}

				result[fields.length] = geomAsURI ? geomURI : ((Geometry)geom[1]).toText();

				Geometry g = (Geometry)geom[1];
				
				// An SRID of 0 is treated as unset and reported as EPSG 4326.
				String srid = "4326";
				if (g.getSRID() != 0)
					srid = String.valueOf(g.getSRID()).trim();

				// Fields are the CRS-tagged WKT, coordinate dimension 2, topological dimension,
				// is3D "F", empty, simple and spatial dimension. A simple polygon with SRID 0
				// gives "<.../4326> POLYGON ((...))|2|2|F|F|T|2".
				String wkt = "<http://www.opengis.net/def/crs/EPSG/0/" + srid + "> " + g.toText();
				String coordDim = "2";
				String dim = String.valueOf(g.getDimension());
				String is3D = "F";
				String empty = (g.isEmpty() == true) ? "T" : "F";
				String simple = (g.isSimple() == true) ? "T" : "F";
				String spDim = "";
				// Anything other than a Point or LineString, including collections, is given
				// spatial dimension 2.
				if (g instanceof Point)
					spDim = "0";
				else if (g instanceof LineString)
					spDim = "1";
				else
					spDim = "2";

				result[fields.length+1] = wkt + "|" + coordDim + "|" + dim + "|" + is3D + "|" + empty + "|" + simple + "|" + spDim;
				
				return result;
			}
			
			// The envelope is the bounding box, so a point's envelope is that point.
			String mbr_wkt = ((Geometry)geom[1]).getEnvelope().toText();
			String[] result = new String[fields.length+2];
			for (int i = 0; i < fields.length; i++) {
				result[i] = f.getProperties(fields[i]).iterator().next().getValue().toString().trim();
			}
			
			result[fields.length] = geomAsURI ? geomURI : ((Geometry)geom[1]).toText();
			result[fields.length+1] = mbr_wkt;

			return result;

		} catch (NoSuchElementException e) {
			e.printStackTrace();
			this.iterator.close();
			this.iterator = null;
			

			System.out.println("SPECIFIED VARIABLES: " + Arrays.toString(fields));
			System.out.println("AVAILABLE FEATURES : " + f.getProperties());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Any other failure yields an empty row while iteration goes on.
		return new String[0];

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
	
	public void exportOGC(boolean exportOGC) {
		this.exportOGC = exportOGC;
	}

	public long getTotalRecords() {

		// Uses its own store, and counts every feature, including those the MARINE filter would
		// drop.
		FileDataStore ds = null;
		try {

			ds = FileDataStoreFinder.getDataStore(new File(input));
			SimpleFeatureSource fs = ds.getFeatureSource();
			SimpleFeatureCollection fc = fs.getFeatures();
			SimpleFeatureIterator it = fc.features();

			int cntr = 0;

			while (it.hasNext()) {
				it.next();
				cntr++;
			}

			it.close();
			return cntr;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ds != null)
				ds.dispose();
		}

		return 0;

	}
        
        public long getEmptyRecords() {
		return 0;
	}
        
        public void resetEmptyRecordsCounter() {
        }

	public String getSource() {		
		return this.input;
	}

	public String getType() {
		return "WDPA_Connector";
	}


}
