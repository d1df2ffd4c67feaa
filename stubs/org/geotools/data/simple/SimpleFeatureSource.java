/*
 * Stand-in for GeoTools, which no registry here serves: only what the shapefile connectors call.
 */
package org.geotools.data.simple;

import java.io.IOException;

import org.geotools.data.FeatureSource;
import org.opengis.feature.Feature;

public interface SimpleFeatureSource extends FeatureSource<Feature> {
	SimpleFeatureCollection getFeatures() throws IOException;
}
