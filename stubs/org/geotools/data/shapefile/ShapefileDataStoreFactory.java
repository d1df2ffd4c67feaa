/*
 * Stand-in for GeoTools, which no registry here serves: only what the shapefile connectors call.
 */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Map;

public class ShapefileDataStoreFactory {
	/**
	 * The store of the shapefile under "url"; other parameters are not used.
	 */
	public ShapefileDataStore createNewDataStore(Map<String, Serializable> params) throws IOException {
		return new ShapefileDataStore((URL) params.get("url"));
	}
}
