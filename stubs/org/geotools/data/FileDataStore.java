/*
 * Stand-in for GeoTools, which no registry here serves: only what the shapefile connectors call.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureSource;

public interface FileDataStore {
	SimpleFeatureSource getFeatureSource() throws IOException;

	void dispose();
}
