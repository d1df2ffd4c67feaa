/*
 * Holds one weather grid reading and renders the requested fields as strings, in the order of the
 * given names, which are matched regardless of case. A missing measurement is null and comes out
 * as "N/A". The "weatherURI" field builds the same form of key as the vessel record, from the UTC
 * time rounded down to a 3-hour slot and the position truncated to a 0.5-degree grid. A reading
 * and vessel reports in the same cell and slot therefore produce one identical key. An unknown
 * name is printed and leaves null in its slot.
 */
package gr.welbevex.ailab.vesselAIDatatypes;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class UNINOVA_WEATHER_RECORD {
	
	double lat;
	double lon;
	String datetime;
	int id;
	/**
	 * Measurements are boxed so that an absent value can be null and print as N/A rather than 0.0.
	 */
	Double current_direction;
	Double current_speed;	
	Double gust;
	Double swell_direction;
	Double swell_height;	
	Double swell_period;	
	Double secondary_swell_period;	
	Double secondary_swell_height;	
	Double visibility;
	Double wave_direction;
	Double wave_height;	
	Double wave_period;
	Double wind_direction;
	Double wind_speed;
	
	private final double granLon = 0.5;
	private final double granLat = 0.5;
	
	
	/**
	 * This method declares no exception: a bad datetime only turns weatherURI into the fallback
	 * key.
	 */
	public String[] toArray(String[] fieldNames) {
		
		String[] result = new String[fieldNames.length];
		
		for(int i=0;i<result.length;i++) {
			if(fieldNames[i].equalsIgnoreCase("lat")) {
				result[i] = String.valueOf(lat).trim();
			} else if(fieldNames[i].equalsIgnoreCase("lon")) {
				result[i] = String.valueOf(lon).trim();
			} else if(fieldNames[i].equalsIgnoreCase("datetime")) {
				result[i] = datetime;
			} else if(fieldNames[i].equalsIgnoreCase("id")) {
				result[i] = String.valueOf(id).trim();
			} else if(fieldNames[i].equalsIgnoreCase("current_direction")) {
				result[i] = current_direction==null ? "N/A" : String.valueOf(current_direction).trim();
			} else if(fieldNames[i].equalsIgnoreCase("current_speed")) {
				result[i] = current_speed==null ? "N/A" :  String.valueOf(current_speed).trim();
			} else if(fieldNames[i].equalsIgnoreCase("gust")) {
				result[i] = gust==null ? "N/A" :  String.valueOf(gust).trim();
			} else if(fieldNames[i].equalsIgnoreCase("swell_direction")) {
				result[i] = swell_direction==null ? "N/A" :  String.valueOf(swell_direction).trim();
			} else if(fieldNames[i].equalsIgnoreCase("swell_height")) {
				result[i] = swell_height==null ? "N/A" :  String.valueOf(swell_height).trim();
			} else if(fieldNames[i].equalsIgnoreCase("swell_period")) {
				result[i] = swell_period==null ? "N/A" :  String.valueOf(swell_period).trim();
			} else if(fieldNames[i].equalsIgnoreCase("secondary_swell_period")) {
				result[i] = secondary_swell_period==null ? "N/A" :  String.valueOf(secondary_swell_period).trim();
			} else if(fieldNames[i].equalsIgnoreCase("secondary_swell_height")) {
				result[i] = secondary_swell_height==null ? "N/A" :  String.valueOf(secondary_swell_height).trim();
			} else if(fieldNames[i].equalsIgnoreCase("visibility")) {
				result[i] = visibility==null ? "N/A" :  String.valueOf(visibility).trim();
			} else if(fieldNames[i].equalsIgnoreCase("wave_direction")) {
				result[i] = wave_direction==null ? "N/A" :  String.valueOf(wave_direction).trim();
			} else if(fieldNames[i].equalsIgnoreCase("wave_height")) {
				result[i] = wave_height==null ? "N/A" :  String.valueOf(wave_height).trim();
			} else if(fieldNames[i].equalsIgnoreCase("wave_period")) {
				result[i] = wave_period==null ? "N/A" :  String.valueOf(wave_period).trim();
			} else if(fieldNames[i].equalsIgnoreCase("wind_direction")) {
				result[i] = wind_direction==null ? "N/A" :  String.valueOf(wind_direction).trim();
			} else if(fieldNames[i].equalsIgnoreCase("wind_speed")) {
				result[i] = wind_speed==null ? "N/A" :  String.valueOf(wind_speed).trim();
			} else if(fieldNames[i].equalsIgnoreCase("weatherURI")) {
				result[i] =  computeWeatherCURI();
			} 
			else {
				System.out.println("unhandled field name "+fieldNames[i]);
			}
		}
		
		
		
		return result;
	}
	
	// snaps time to a 3-hour slot and position to the weather grid
	private String computeWeatherCURI() {
		
		try {
			long t = getUnixTime();
			
			// Rounds down to a multiple of 10800 seconds, so 20000 gives 10800.
			t = t/10800*10800;
			// Truncation toward zero sends both 0.4 and -0.4 to 0.0, so the cell around zero spans
			// a full degree.
			String lonN = String.valueOf(((int)(lon/granLon))*granLon);
			String latN = String.valueOf(((int)(lat/granLat))*granLat);
			
			return ":weatherCondition_"+lonN+"_"+latN+"_"+String.valueOf(t).trim();
		} catch (Exception e) {
			e.printStackTrace();
			return ":weather_not_available";
		}
	}
	
	private long getUnixTime() throws Exception {
		// The pattern here has no milliseconds, unlike the vessel record's; the T is replaced with
		// a space and a trailing Z is removed before parsing.
		String dt = datetime.replace("T", " ").replace("Z","");
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    return sdf.parse(dt).getTime()/1000;
	
	}
	

}
