/*
 * Stand-in for GeoTools, which no registry here serves: only what the shapefile connectors call.
 */
package org.geotools.data.simple;

import org.geotools.feature.FeatureIterator;
import org.opengis.feature.Feature;

public interface SimpleFeatureIterator extends FeatureIterator<Feature> {
}
