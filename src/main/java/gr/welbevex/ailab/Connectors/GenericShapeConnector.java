/*
 * Reads a shapefile one feature at a time and turns each feature into a row of strings: the
 * configured attribute values, then the geometry as a URI or WKT, then either its bounding-box WKT
 * or, in OGC mode, a CRS-tagged WKT with dimension flags. setSettings must run first, because it
 * supplies the path, the attribute list and the geometry field. Open creates the data store and
 * the feature iterator. Each hasNext call advances that iterator into the shared field f, and the
 * following Next call reads from f. getTotalRecords counts features through a separate store of
 * its own.
 */
package gr.welbevex.ailab.Connectors;

import gr.welbevex.ailab.Utils.GeomTools;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.FeatureIterator;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.opengis.feature.Feature;
import org.opengis.feature.Property;

public class GenericShapeConnector implements Connector {

	/**
	 * Holds the feature fetched by the latest hasNext. Next reads only this field, so calling
	 * hasNext twice in a row skips a feature.
	 */
	private Feature f;
	protected String input = "";
	protected FeatureIterator iterator = null;
	protected int cntr = 0;
	/**
	 * A value of -1 means no limit. hasNext compares the limit with cntr, the number of Next calls
	 * so far.
	 */
	protected int limit = -1;

	String[] fields;
	String geomField;
	String namespace;
	String folder;
	HashMap<String, String> mySettings;
	FileDataStore ds;
	protected boolean exportOGC = false;
	public boolean geomAsURI = true;

	@Override
	public void Open() {
		try {
			// URL of the .shp file
			Map<String, Serializable> connectParameters = new HashMap<String, Serializable>();

			// The factory takes the shapefile location as a URL, so the configured path is turned
			// into a file URI first.
			connectParameters.put("url", new File(input).toURI().toURL());
			connectParameters.put("create spatial index", true);

			ShapefileDataStoreFactory dataStoreFactory = new ShapefileDataStoreFactory();
			ds = (ShapefileDataStore) dataStoreFactory.createNewDataStore(connectParameters);

			// getting the features and opening an iterator
			SimpleFeatureSource fs = ds.getFeatureSource();
			SimpleFeatureCollection fc = fs.getFeatures();
			iterator = fc.features();

		} catch (Exception e) {
			// A failure here leaves iterator null, so hasNext returns false and the run yields no
			// rows.
			e.printStackTrace();
		}
	}

	@Override
	public HashMap<String, String> getSettings() {
		return mySettings;
	}

	@Override
	public boolean hasNext() {
		if (iterator == null)
			return false;
		if (limit > -1)
			if (cntr > limit) {
				return false;
			}
		if (iterator.hasNext()) {
			f = iterator.next();
			return true;
		} else
			return false;
	}

	@Override
	public void setSettings(HashMap<String, String> connectionSettings) {
		mySettings = connectionSettings;
		input = connectionSettings.get("dataSource");
		// Names are trimmed, so "a, b" matches attributes a and b. Their order here sets the
		// column order of every row.
		fields = mySettings.get("inputVariables").split(",");
		for (int i = 0; i < fields.length; i++)
			fields[i] = fields[i].trim();
		geomField = mySettings.get("entity").trim();
		namespace = mySettings.get("geomNamespace");
		folder = mySettings.get("geomFolder");
		// Any value for ogc, even an empty one, turns OGC mode on. A later call to
		// exportOGC(boolean) overrides it.
		exportOGC = mySettings.get("ogc") != null;
	}

	private boolean debugFieldNames = true;

	@Override
	public String[] Next() {
		cntr++;
		try {
			// The geometry attribute's value is passed as text. If the feature lacks that
			// attribute, NoSuchElementException is thrown here and handled like a missing field
			// below.
			Object[] geom = GeomTools.makeGeometryObject(f.getProperties(geomField).iterator().next().getValue().toString(), namespace, folder, exportOGC);
			String geomURI = geom[0].toString();
			if (exportOGC) {
// geom holds the geometry URI and the geometry object
				String[] result = new String[fields.length + 2];
				for (int i = 0; i < result.length - 2; i++) {
					if (debugFieldNames) {
						String s = "";
						for (Property p : f.getProperties()) {
							if (s.isEmpty())
								s = p.getName().toString().trim();
							else
								s = s + ", " + p.getName().toString().trim();
						}
						System.out.println(s);
						debugFieldNames = false;
					}

					// The presence check means a field the feature lacks leaves a null entry
					// instead of ending the run.
					if (f.getProperties(fields[i]).iterator().hasNext())
						result[i] = f.getProperties(fields[i]).iterator().next().getValue().toString().trim();

				}
				result[result.length - 2] = geomAsURI ? geomURI : ((Geometry) geom[1]).toText();
				Geometry g = (Geometry) geom[1];

				// An SRID of 0 means none was set, so the CRS defaults to EPSG 4326.
				String srid = "4326";
				if (g.getSRID() != 0)
					srid = String.valueOf(g.getSRID()).trim();

				String wkt = "<http://www.opengis.net/def/crs/EPSG/0/" + srid + "> " + g.toText();

				String coordDim = "2";
				String dim = String.valueOf(g.getDimension());
				String is3D = "F";
				String empty = g.isEmpty() ? "T" : "F";
				String simple = g.isSimple() ? "T" : "F";
				// The spatial dimension is chosen by class: Point gives 0, LineString gives 1, and
				// any other geometry class gives 2.
				String spDim = "";
				if (g instanceof Point)
					spDim = "0";
				else
					if (g instanceof LineString)
						spDim = "1";
					else
						spDim = "2";

				// Fields are joined with "|", so a point at 1 2 with no SRID gives "<...4326>
				// POINT (1 2)|2|0|F|F|T|0".
				result[result.length - 1] = wkt + "|" + coordDim + "|" + dim + "|" + is3D + "|" + empty + "|" + simple + "|" + spDim;
				return result;
			} else {
				// Without OGC mode the last column is the WKT of the envelope, the axis-aligned
				// bounding rectangle of the geometry.
				String mbr_wkt = ((Geometry) geom[1]).getEnvelope().toText();
				String[] result = new String[fields.length + 2];
				for (int i = 0; i < fields.length; i++) {
					// There is no presence check here, so a missing field throws
					// NoSuchElementException, and the handler below stops the whole iteration.
					result[i] = f.getProperties(fields[i]).iterator().next().getValue().toString().trim();
				}

				result[fields.length] = geomAsURI ? geomURI : ((Geometry) geom[1]).toText();
				result[fields.length + 1] = mbr_wkt;
				return result;
			}
		} catch (NoSuchElementException e) {
			e.printStackTrace();
			// Clearing the iterator makes the next hasNext return false, so one missing field ends
			// the run after the requested and available names are printed.
			iterator.close();
			iterator = null;
			System.out.println("SPECIFIED VARIABLES: " + Arrays.toString(fields));
			System.out.println("AVAILABLE FEATURES : " + f.getProperties());
		} catch (Exception e) {
			// Any other failure skips only this feature: an empty array is returned and iteration
			// goes on.
			e.printStackTrace();
		}

		return new String[0];
	}

	@Override
	public void Close() {
		// Open may have failed, and Next clears the iterator on a missing field.
		if (iterator != null)
			iterator.close();
		if (ds != null)
			ds.dispose();
	}

	@Override
	public int getProcessedCntr() {
		return cntr;
	}

	@Override
	public boolean isStream() {
		return false;
	}

	public void exportOGC(boolean exportOGC) {
		this.exportOGC = exportOGC;
	}

	@Override
	public long getTotalRecords() {
		FileDataStore ds = null;
		try {
			// This method opens its own data store, so counting leaves Open's iterator untouched.
			// The local cntr also leaves the processed count alone.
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
		return 0l;
	}

	@Override
	public String getSource() {
		return input;
	}

	@Override
	public String getType() {
		return "Generic_Shapefile_Connector";
	}

	@Override
	public long getEmptyRecords() {
		return 0;
	}

	@Override
	public void resetEmptyRecordsCounter() {

	}
}
