/*
 * Stand-in for GeoTools, which no registry here serves: only what the shapefile connectors call.
 */
package org.opengis.feature;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One shape of a shapefile: a property for each attribute of its .dbf, and its geometry (a JTS
 * Geometry) as the_geom.
 */
public class Feature {
	private final ArrayList<Property> properties = new ArrayList<Property>();

	public void add(String name, Object value) {
		properties.add(new Property(name, value));
	}

	public Collection<Property> getProperties() {
		return properties;
	}

	public Collection<Property> getProperties(String name) {
		ArrayList<Property> named = new ArrayList<Property>();
		for (Property p : properties)
			if (p.getName().equals(name))
				named.add(p);
		return named;
	}
}
