/*
 * Parses two date-time strings with a pattern given by the caller and keeps both as whole seconds
 * since the Unix epoch.
 */
package gr.welbevex.ailab.Parsers.GTFS;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeInterval {
	long start;
	long end;
	
	public TimeInterval(String start, String end, String format) throws Exception{
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Parsing in UTC keeps results independent of the machine's default zone.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Integer division by 1000 drops the milliseconds.
		this.start = sdf.parse(start).getTime()/1000;
		this.end = sdf.parse(end).getTime()/1000;
	}
}
