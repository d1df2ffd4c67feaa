package gr.welbevex.ailab.metaData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;

public class spatialManager {
	
	float minLon = Float.MAX_VALUE;
	float minLat = Float.MAX_VALUE;
	float maxLon = -Float.MAX_VALUE;
	float maxLat = -Float.MAX_VALUE;
	
	// at most 100000 distinct points are kept for the resolution estimate
	private HashSet<String> pointsSample = new HashSet<String>(); 
	
	DecimalFormat df = new DecimalFormat("000.000000", DecimalFormatSymbols.getInstance(Locale.ROOT));
	
	public void add(float lon, float lat) {
		
		// Rounding through the six-decimal pattern makes near-identical points collapse to one
		// sample string and one extent value; the pattern always writes a decimal point, which
		// Float.valueOf reads whatever the default locale.
		float lon_ = Float.valueOf(df.format(lon));
		float lat_ = Float.valueOf(df.format(lat));
		
		// Once 100000 distinct points are kept, later points still widen the extent but no longer
		// enter the sample.
		if(pointsSample.size()<100000) {
			String p = "POINT("+lon_+" "+lat_+")";
			pointsSample.add(p);
		}
		
		if(lon_<minLon) { minLon = lon_; }
		if(lat_<minLat) { minLat = lat_; }
		if(lon_>maxLon) { maxLon = lon_; }
		if(lat_>maxLat) { maxLat = lat_; }
		
	}
	
	/**
	 * With no add calls the corners stay at the float extremes, so the polygon is built from
	 * MAX_VALUE and -MAX_VALUE.
	 */
	public String getMBR() {
		return "POLYGON(("
				+ minLon+" "+minLat+", "
				+ minLon+" "+maxLat+", "
				+ maxLon+" "+maxLat+", "
				+ maxLon+" "+minLat+", "
				+ minLon+" "+minLat+"))";
	}
	
	public String computeResolution() {
		SpatialStats s = new SpatialStats(pointsSample); 
		return s.getResolution();
	}

}
