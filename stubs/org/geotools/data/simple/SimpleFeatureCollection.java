/*
 * Stand-in for GeoTools, which no registry here serves: only what the shapefile connectors call.
 */
package org.geotools.data.simple;

import org.geotools.feature.FeatureCollection;
import org.opengis.feature.Feature;

public interface SimpleFeatureCollection extends FeatureCollection<Feature> {
	SimpleFeatureIterator features();
}
