/*
 * Stand-in for GeoTools, which no registry here serves: only what the shapefile connectors call.
 */
package org.geotools.feature;

import org.opengis.feature.Feature;

public interface FeatureCollection<F extends Feature> {
	FeatureIterator<F> features();
}
