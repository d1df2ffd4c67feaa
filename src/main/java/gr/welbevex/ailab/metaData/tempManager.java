package gr.welbevex.ailab.metaData;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeSet;

public class tempManager {
	

long minValue = Long.MAX_VALUE;
long maxValue = Long.MIN_VALUE;

private TreeSet<Long> entries = new TreeSet<Long>();

private static DecimalFormat df = new DecimalFormat("#.###");

public void add(long t) {
	
	// Only the first 100000 distinct timestamps are kept, so the resolution is estimated from them
	// while the span covers every value.
	if(entries.size()<100000) {
		entries.add(t);
	}
	
	if(t<minValue) { minValue = t; }
	if(t>maxValue) { maxValue = t; }
	
}


/**
 * Values are Unix seconds and are multiplied by 1000 for the formatter; with no add calls the
 * extremes are Long.MAX_VALUE and Long.MIN_VALUE, and the multiplication overflows.
 */
public String[] getTimeSpan() {
	
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	
	return new String[] 
			{"\""+sdf.format(minValue*1000L)+"\"^^xsd:dateTime", 
			 "\""+sdf.format(maxValue*1000L)+"\"^^xsd:dateTime" };
}


public String getTimeResolution() {
	
	if(entries.size()==0) {
		return "N/A";
	}
	
	// The set is sorted, so the smallest gap is always between neighbours and one pass suffices;
	// with a single entry minDiff stays Long.MAX_VALUE.
	long minDiff = Long.MAX_VALUE;
		
	Iterator<Long> it = entries.iterator();
	long t0 = it.next();
	while(it.hasNext()) {
		long t1 = it.next();
		long d = t1>t0 ? t1-t0 : t0-t1;
		if(d<minDiff) { minDiff = d; }
		t0 = t1;
	}
	
	return asXSDduration(minDiff);
	
	
}




/**
 * A day part appears from 86400 seconds on and a time part only for what is left of the last day,
 * so whole days give "P1D", "P2D", and zero seconds gives "PT0S".
 */
public String asXSDduration(long seconds) {
	String part1 = "P";
	if(seconds>=86400) { 
		part1="P"+sec2XSDdurationP(seconds);
	}
	
	long t = seconds%86400;
		
	String part2 = t>0 ? "T"+sec2XSDdurationT(t) : (seconds==0 ? "T0S" : "");
	
	return "\""+part1+part2+"\"^^xsd:duration";
	
}

/**
 * Uses 360-day years and 30-day months; e.g. 2678400 seconds gives "1M1D". What is left below a
 * day is dropped here.
 */
private static String sec2XSDdurationP(long t_) {
	
	if(t_==0) {
		return "";
	}
	
	// year = 360 days, month = 30 days, day, in seconds
    long[] threshold = new long[] {31104000, 2592000, 86400};
    String[] unit = {"Y", "M", "D"};
    for(int i=0;i<threshold.length;i++) {
    	if(t_>=threshold[i]) {
    		long x = t_/threshold[i];
    		long l = t_%threshold[i];
    		return df.format(x)+unit[i]+sec2XSDdurationP(l);
    	}
    }
    
	return "";
}


    



private static String sec2XSDdurationT(long t_) {
	
	if(t_==0) {
		return "";
	}
	
	// One second is "1S".
	if(t_==1) {
		return "1S";
	}
	
	// hour, minute, second, in seconds
    long[] threshold = new long[] {3600, 60, 1};
    String[] unit = {"H", "M", "S"};
    for(int i=0;i<threshold.length;i++) {
    	// Exact multiples take the larger unit: 3600 becomes "1H" and 60 becomes "1M".
    	if(t_>=threshold[i]) {
    		long x = t_/threshold[i];
    		long l = t_%threshold[i];
    		return df.format(x)+unit[i]+sec2XSDdurationT(l);
    	}
    }
    
	return String.valueOf(t_);
}


}
