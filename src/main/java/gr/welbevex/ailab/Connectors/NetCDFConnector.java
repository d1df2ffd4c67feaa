/*
 * Base for connectors that sample gridded weather data from a NetcdfFile the subclass opens. Each
 * get method looks up one named variable and returns the grid value nearest to a latitude,
 * longitude and height. getWindSpeed and getWindDirection derive the wind's magnitude and origin
 * from its U and V components. getTime reads the first time value and converts it through its
 * units attribute.
 */
package gr.welbevex.ailab.Connectors;

import java.io.IOException;
import java.util.HashMap;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.units.DateUnit;

/**
 * Reads weather values from a GRIB2 or NetCDF file, under the names NetCDF-Java gives GRIB2
 * weather fields.
 */
public abstract class NetCDFConnector implements Connector {

	/**
	 * Must be opened by the subclass before any getter is called; Close tolerates it being null.
	 */
	protected NetcdfFile ncf;
	protected HashMap<String, String> connectionSettings;
	protected float targetHeight;

	/**
	 * The time of the open file, in Unix seconds.
	 */
	public long getTime() throws IOException {
		Variable time = ncf.findVariable("time");
		try {
			DateUnit unit = new DateUnit(time.findAttribute("units").getStringValue());
			// Only the first time value is used. Example: units "hours since 1970-01-01" with
			// value 24 gives 86400.
			return unit.makeDate(time.read().getDouble(0)).getTime() / 1000;
		} catch (Exception e) {
			// Any failure, including a missing time variable or units attribute, becomes an
			// IOException naming the file.
			throw new IOException("no time in " + ncf.getLocation(), e);
		}
	}

	public float getTemperature(float lat, float lon, float height) throws IOException, InvalidRangeException {
		return valueAt("Temperature_height_above_ground", lat, lon, height);
	}

	public float getPressure(float lat, float lon, float height) throws IOException, InvalidRangeException {
		// Uses the same nearest-cell lookup. If the variable has no height dimension, height plays
		// no part.
		return valueAt("Pressure_surface", lat, lon, height);
	}

	public float getDewpoint_temperature(float lat, float lon, float height) throws IOException, InvalidRangeException {
		return valueAt("Dewpoint_temperature_height_above_ground", lat, lon, height);
	}

	public float getWindUcomponent(float lat, float lon, float height) throws IOException, InvalidRangeException {
		return valueAt("U-component_of_wind_height_above_ground", lat, lon, height);
	}

	public float getWindVcomponent(float lat, float lon, float height) throws IOException, InvalidRangeException {
		return valueAt("V-component_of_wind_height_above_ground", lat, lon, height);
	}

	public float getWindSpeed(float u, float v) {
		// Example: u=3, v=4 gives 5, in the units of the components.
		return (float) Math.sqrt(u * u + v * v);
	}

	/**
	 * The direction the wind comes from, in degrees clockwise from north.
	 */
	public float getWindDirection(float u, float v) {
		// atan2 gives the angle the wind blows toward, counter-clockwise from east; 270 minus that
		// angle turns it into where the wind comes from, clockwise from north. Example: u=0, v=-5
		// (blowing south) gives 270+90+360=720, and 720%360 is 0, a north wind.
		return (float) ((270 - Math.toDegrees(Math.atan2(v, u)) + 360) % 360);
	}

	public double roundToCloserHalfInteger(float x) {
		// Example: 2.3 gives round(4.6)=5, so 2.5, while 2.2 gives round(4.4)=4, so 2.0. Ties
		// round up: 2.25 gives 2.5.
		return Math.round(x * 2) / 2.0;
	}

	/**
	 * The grid value nearest to the point: on each dimension the index whose coordinate is
	 * closest; the file's first time.
	 */
	private float valueAt(String name, float lat, float lon, float height) throws IOException, InvalidRangeException {
		Variable v = ncf.findVariable(name);
		// A single cell is read: every entry of shape is 1, and origin is chosen per dimension.
		int[] origin = new int[v.getRank()];
		int[] shape = new int[v.getRank()];
		for (int i = 0; i < origin.length; i++) {
			shape[i] = 1;
			Dimension d = v.getDimension(i);
			Variable axis = ncf.findVariable(d.getName());
			// Time dimensions, and dimensions without a coordinate variable, keep index 0, so the
			// first time step is read.
			if (axis == null || d.getName().startsWith("time"))
				continue;
			// Dimensions are matched by name prefix. Any dimension not starting with lat or lon is
			// treated as height.
			float target = d.getName().startsWith("lat") ? lat : d.getName().startsWith("lon") ? lon : height;
			double[] values = (double[]) axis.read().get1DJavaArray(double.class);
			double best = Double.MAX_VALUE;
			for (int j = 0; j < values.length; j++) {
				double diff = Math.abs(values[j] - target);
				// longitudes may run from 0 to 360
				if (d.getName().startsWith("lon"))
					diff = Math.min(diff % 360, 360 - diff % 360);
				// Strict less-than keeps the first index when two cells tie.
				if (diff < best) {
					best = diff;
					origin[i] = j;
				}
			}
		}
		return v.read(origin, shape).getFloat(0);
	}

	@Override
	public void setSettings(HashMap<String, String> connectionSettings) {
		this.connectionSettings = connectionSettings;
	}

	@Override
	public HashMap<String, String> getSettings() {
		return connectionSettings;
	}

	@Override
	public void Close() {
		try {
			if (ncf != null)
				ncf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getProcessedCntr() {
		// This connector keeps no record count.
		return 0;
	}

	@Override
	public boolean isStream() {
		return true;
	}

	@Override
	public long getTotalRecords() {
		return 0;
	}

	@Override
	public long getEmptyRecords() {
		return 0;
	}

	@Override
	public void resetEmptyRecordsCounter() {
	}

	@Override
	public String getSource() {
		return connectionSettings.get("dataSource");
	}
}
