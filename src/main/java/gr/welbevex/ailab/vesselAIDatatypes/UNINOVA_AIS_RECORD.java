/*
 * Holds one vessel position report and turns it into strings, one per requested field name, in the
 * order given, with names matched regardless of case. The "time" field gives UTC epoch seconds
 * parsed from the datetime text. The "weatherURI" field gives a key built from that time, rounded
 * down to a 3-hour slot, and the position truncated to a 0.5-degree grid. An unknown name is
 * printed and leaves null in its slot.
 */
package gr.welbevex.ailab.vesselAIDatatypes;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class UNINOVA_AIS_RECORD {

	float cog;
	String datetime;
	float heading;
	double lat;
	double lon;
	long mmsi;
	float sog;
	int status;
	
private final double granLon = 0.5;
private final double granLat = 0.5;

public String[] toArray(String[] fieldNames) throws Exception {
	
	String[] result = new String[fieldNames.length];
	
	for(int i=0;i<fieldNames.length;i++) {
		if(fieldNames[i].equalsIgnoreCase("cog")) {
			result[i] =  String.valueOf(cog).trim();
		} else if(fieldNames[i].equalsIgnoreCase("datetime")) {
			result[i] =  datetime;	
		} else if(fieldNames[i].equalsIgnoreCase("heading")) {
			result[i] =  String.valueOf(heading).trim();	
		} else if(fieldNames[i].equalsIgnoreCase("lat")) {
			result[i] =  String.valueOf(lat).trim();
		} else if(fieldNames[i].equalsIgnoreCase("lon")) {
			result[i] =  String.valueOf(lon).trim();
		} else if(fieldNames[i].equalsIgnoreCase("mmsi")) {
			result[i] =  String.valueOf(mmsi).trim();
		} else if(fieldNames[i].equalsIgnoreCase("sog")) {
			result[i] =  String.valueOf(sog).trim();
		} else if(fieldNames[i].equalsIgnoreCase("status")) {
			result[i] =  String.valueOf(status).trim();
		} else if(fieldNames[i].equalsIgnoreCase("weatherURI")) {
			result[i] =  computeWeatherCURI();
		} 
		else if(fieldNames[i].equalsIgnoreCase("time")) {
			// A datetime that does not fit the parse pattern throws from here out of toArray,
			// while weatherURI catches the same failure.
			result[i] =  String.valueOf(getUnixTime()).trim();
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
		// Integer division floors the time to its slot: 10799 gives 0 and 10800 gives 10800.
		t = t/10800*10800;
		// The int cast truncates toward zero, so 1.7 gives 1.5 but -1.7 gives -1.5, not -2.0.
		String lonN = String.valueOf(((int)(lon/granLon))*granLon);
		String latN = String.valueOf(((int)(lat/granLat))*granLat);
		
		return ":weatherCondition_"+lonN+"_"+latN+"_"+String.valueOf(t).trim();
	} catch (Exception e) {
		e.printStackTrace();
		return ":weather_not_available";
	}
}




private long getUnixTime() throws Exception {
	// The T separator and trailing Z are removed so that the text matches the space-separated
	// pattern with milliseconds below.
	String dt = datetime.replace("T", " ").replace("Z","");
	
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.parse(dt).getTime()/1000;

}



}
