/*
 * Stand-in for GeoTools, which no registry here serves: only what the shapefile connectors call.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;
import org.opengis.feature.Feature;

public interface FeatureSource<F extends Feature> {
	FeatureCollection<F> getFeatures() throws IOException;
}
