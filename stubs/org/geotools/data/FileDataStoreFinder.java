/*
 * Stand-in for GeoTools, which no registry here serves: only what the shapefile connectors call.
 */
package org.geotools.data;

import java.io.File;
import java.io.IOException;

import org.geotools.data.shapefile.ShapefileDataStore;

public class FileDataStoreFinder {
	/**
	 * Here this always gives a shapefile store; GeoTools returns null when no format fits.
	 */
	public static FileDataStore getDataStore(File file) throws IOException {
		return new ShapefileDataStore(file.toURI().toURL());
	}
}
