package gr.welbevex.ailab.RDFizer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

/**
 * Filters CSV data files by date range and airport codes for Spanish flights.
 */
public class filterFunctions {
	/**
	 * A static counter is shared by both filters, so running them at the same time corrupts the
	 * count.
	 */
	private static int cntr=0;
	
	/**
	 * Filters a CSV file by date range (April 11-18, 2016).
	 * @param inputFile the input CSV file
	 * @throws Exception if an error occurs
	 */
	public static void filterDate(String inputFile) throws Exception{
		String outputFile = inputFile+".filtered";
		File f = new File(outputFile);
		
		// Output is only ever appended, so an old output file is deleted first to avoid keeping
		// earlier results.
		if (f.exists())
			f.delete();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date from = sdf.parse("2016-04-11 00:00:00");
		Date to = sdf.parse("2016-04-18 00:00:00");
		System.out.println("Filtering dates from "+sdf.format(from)+" to "+sdf.format(to));
		cntr=0;
		
		try (Stream<String> lines = Files.lines(Paths.get(inputFile))) {
			lines.forEach(i->{
				if (i.isEmpty()==true)
					return;
				try {
					//12 csv columns
					String[] data = i.split(",",-1);
					if (data.length<12){
						System.out.println("skipped: "+i);
						return;
					}
					// Column 1 holds epoch milliseconds. The start is included and the end is not,
					// so a row exactly at midnight on the start date is kept.
					long t = Long.valueOf(data[1].trim());
					Date d = new Date(t);
					boolean valid = !d.before(from) && d.before(to);
					if (valid){
						write(outputFile,(i+"\n"));
						cntr++;
					}
				} catch (Exception e1){
					System.err.println(e1.getMessage()+"\non entry:\n"+i);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("filtered "+cntr);
	}

	/**
	 * Filters a CSV file by date range and Spanish airport codes.
	 * @param inputFile the input CSV file
	 * @throws Exception if an error occurs
	 */
	public static void filterIFS(String inputFile) throws Exception{
		String outputFile = inputFile+".filtered";
		File f = new File(outputFile);
		
		if (f.exists())
			f.delete();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date from = sdf.parse("2016-04-11 00:00:00");
		Date to = sdf.parse("2016-04-18 00:00:00");
		HashSet<String> spanish = readAirports();
		System.out.println("Filtering with "+spanish.size()+" airports ");
		System.out.println("Filtering dates from "+sdf.format(from)+" to "+sdf.format(to));
		cntr=0;
		
		try (Stream<String> lines = Files.lines(Paths.get(inputFile))) {
			lines.forEach(i->{
				if (i.isEmpty()==true)
					return;
				try {
					//12 csv columns
					String[] data = i.split(",",-1);
					if (data.length<12){
						System.out.println("skipped: "+i);
						return;
					}
					long t = Long.valueOf(data[1].trim());
					Date d = new Date(t);
					
					
					// The two airports are the last two of the 12 columns. If the airport list
					// failed to load, the set is empty and no row passes.
					boolean valid = !d.before(from) && d.before(to) && spanish.contains(data[10].trim()) && spanish.contains(data[11].trim());

					if (valid){
						write(outputFile,(i+"\n"));
						cntr++;
					}
				} catch (Exception e1){
					System.err.println(e1.getMessage()+"\non entry:\n"+i);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("filtered "+cntr);
	}
	
	
	/**
	 * Reads airport ICAO codes from the Spanish airports lookup file.
	 * @return set of airport ICAO codes
	 */
	private static HashSet<String> readAirports(){
		try {
			// The path is relative to the working directory.
			List<String> airports = Files.readAllLines(Paths.get("lookup_tables/spanish_airports_icaos.txt"));
			HashSet<String> result = new HashSet<String>();
			for (String s:airports)
				result.add(s.trim());
			return result;
		} catch (Exception e){
			e.printStackTrace();
		}
		return new HashSet<String>();
	}
	
	
	/**
	 * Appends data to a file.
	 * @param filename the file to append to
	 * @param data the data to append
	 */
	private static void write(String filename, String data){
		try{
					// The file is opened and closed for every row; a failed write goes to the
					// caller, which reports the row and does not count it.
					Files.write(Paths.get(filename), data.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception e){
			throw new RuntimeException(e);
		}
	}
}
