/*
 * Stand-in for GeoTools, which no registry here serves: only what the shapefile connectors call.
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.geotools.data.FileDataStore;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.h2.value.Value;
import org.h2.value.ValueGeometry;
import org.h2gis.functions.io.shp.internal.SHPDriver;
import org.opengis.feature.Feature;

/**
 * Reads the .shp and .dbf of a shapefile with H2GIS's reader.
 */
public class ShapefileDataStore implements FileDataStore {
	private final File file;

	public ShapefileDataStore(URL url) throws IOException {
		try {
			file = new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	public SimpleFeatureSource getFeatureSource() {
		return () -> () -> read();
	}

	/**
	 * Reads every row into a list when features() is called, while GeoTools reads the files as its
	 * iterator advances.
	 */
	private SimpleFeatureIterator read() {
		ArrayList<Feature> features = new ArrayList<Feature>();
		SHPDriver driver = new SHPDriver();
		try {
			driver.initDriverFromFile(file);
			int geometry = driver.getGeometryFieldIndex();
			for (long row = 0; row < driver.getRowCount(); row++) {
				Feature f = new Feature();
				for (int col = 0; col < driver.getFieldCount(); col++) {
					Value v = driver.getField(row, col);
					if (col == geometry)
						f.add("the_geom", ((ValueGeometry) v).getGeometry());
					else // text without the .dbf's padding, as a shapefile reader gives it
						f.add(driver.getDbaseFileHeader().getFieldName(col < geometry ? col : col - 1), v.getString() == null ? null : v.getString().trim());
				}
				features.add(f);
			}
			driver.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return new SimpleFeatureIterator() {
			private int next = 0;

			public boolean hasNext() {
				return next < features.size();
			}

			public Feature next() {
				return features.get(next++);
			}

			public void close() {
			}
		};
	}

	/**
	 * An empty body, while the GeoTools store releases the files and resources it holds here.
	 */
	public void dispose() {
	}
}
