/*
 * Reads comma-separated position records and writes derived files and geometry text; main runs
 * only the trajectory step. constructTrajectory orders points by the long in column 1, appends
 * each point as a tab-separated line to the shared static output path and prints a WKT LINESTRING.
 * findLargestMBR groups rows by column 0, keeps a bounding box per key, picks the key whose box
 * has the greatest distance(), prints that box as a WKT POLYGON and then calls filterByMMSI.
 * filterByMMSI and filterByFile delete output first and append matching rows through writeFile, so
 * output holds only that run's rows, while constructTrajectory appends to whatever is already
 * there.
 */
package gr.welbevex.ailab.datasetUtils;

import java.io.File;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public class datasetCSVfilter {
	/**
	 * Shared destination for every write in this class; filterByFile may replace it with its third
	 * argument before deleting and refilling it.
	 */
	private static String output = "/home/user/Desktop/zenodo_LD/AIS/ais_brest_synopses_v0.8/trajectory.csv";
	public static void main(String[] args) {
		String sourceFile = "/home/user/Desktop/zenodo_LD/AIS/ais_brest_synopses_v0.8/largest_MBR.csv";
		constructTrajectory(sourceFile);
	}
	
	private static void constructTrajectory(String sourceFile) {
		// The TreeMap keeps points sorted by timestamp, so the LINESTRING follows time order; a
		// repeated timestamp keeps only the last line's point.
		TreeMap<Long, pair<Double>> trajectory = new TreeMap<Long, pair<Double>>();
		try (Stream<String> lines = Files.lines(Paths.get(sourceFile))) {
			// No header is skipped here, so every line must parse; a bad line throws out of
			// forEach, the catch prints it, and the points already stored are still written below.
			lines.forEach(i -> {
				// The -1 limit keeps trailing empty fields, so column positions stay fixed even
				// when the last columns are blank.
				String[] data = i.split(",", -1);
				Long temporal = Long.valueOf(data[1]);
				pair<Double> spatial = new pair<Double>();
				spatial.x = Double.valueOf(data[2]);
				spatial.y = Double.valueOf(data[3]);
				trajectory.put(temporal, spatial);
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		Iterator<Long> it = trajectory.keySet().iterator();
		String linestring = "";
		while(it.hasNext()) {
			Long e = it.next();
			String x = trajectory.get(e).x +"";
			String y = trajectory.get(e).y+"";
			// The first point opens the text, so points (1,2) and (3,4) end as "LINESTRING(1.0
			// 2.0, 3.0 4.0)".
			if(linestring.isEmpty()) {
				linestring = "LINESTRING(" + x +" "+y;
			} else {
				linestring += ", " + x +" "+y;
			}
			// Written in append mode, so a rerun adds the same rows again to an existing file.
			writeFile(output, e+"\t"+x+"\t"+trajectory.get(e).y, true);
		}
		
		// With no points the string is still empty here, and only ")" is printed.
		linestring += ")";
		System.out.println(linestring);
	}

	private static void findLargestMBR(String[] args) {
		String sourceFile = "/home/user/Desktop/zenodo_LD/AIS/ais_brest_synopses_v0.8/ais_brest_synopses.csv";
		HashMap<String, MBR<Double>> mbrs = new HashMap<String, MBR<Double>>();
		try (Stream<String> lines = Files.lines(Paths.get(sourceFile))) {
			// skip(1) drops the header row; column 0 is the grouping key, and columns 2 and 3 are
			// x and y.
			lines.skip(1).forEach(i -> {
				String[] data = i.split(",", -1);
				MBR<Double> mbr = mbrs.get(data[0]);
				if(mbr == null) {
					// Separate min and max pair objects start equal to the first point, so later
					// updates to one corner leave the other unchanged.
					pair<Double> min = new pair<Double>();
					pair<Double> max = new pair<Double>();
					min.x = Double.valueOf(data[2]);
					min.y = Double.valueOf(data[3]);
					max.x = Double.valueOf(data[2]);
					max.y = Double.valueOf(data[3]);
					mbr = new MBR<Double>();
					mbr.min = min;
					mbr.max = max;
				} else {
					Double x = Double.valueOf(data[2]);
					Double y = Double.valueOf(data[3]);
					if(mbr.min.x > x) {
						mbr.min.x = x;
					}
					if(mbr.min.y > y) {
						mbr.min.y = y;
					}
					if(mbr.max.x < x) {
						mbr.max.x = x;
					}
					if(mbr.max.y < y) {
						mbr.max.y = y;
					}
				}
				mbrs.put(data[0], mbr);
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// With an empty map findLargest returns null and the next line throws.
		Map.Entry<String, MBR<Double>> largest = findLargest(mbrs);
		System.out.println("Largest MBR found for " + largest.getKey());
		System.out.println(
				makeWKTBox(largest.getValue().min.x, largest.getValue().min.y, largest.getValue().max.x, largest.getValue().max.y)
				);
		
		filterByMMSI(largest.getKey(), sourceFile);
	}
	
	public static String makeWKTBox(double minX, double minY, double maxX, double maxY) {
		DecimalFormat df = new DecimalFormat("#.#####");
		// CEILING rounds each coordinate up at five decimals, so 1.234561 prints "1.23457" and
		// -4.123459 prints "-4.12345"; "#" drops trailing zeros, so 2.5 prints "2.5".
		df.setRoundingMode(RoundingMode.CEILING);
		// The ring goes min-min, min-max, max-max, max-min and back to min-min, because a WKT
		// polygon ring must end on its start point.
		return "POLYGON((" + df.format(minX) +" "+ df.format(minY) +","+ df.format(minX) +" "+ df.format(maxY) +"," + df.format(maxX) +" "+ df.format(maxY) +","+ df.format(maxX) +" "+ df.format(minY) +","+ df.format(minX) +" "+ df.format(minY) +  "))";
	}

	private static void filterByMMSI(String key, String sourceFile) {
		File f = new File(output);
		if(f.exists()) {
			f.delete();
		}
		
		HashSet<String> filters = new HashSet<String>();
		filters.add(key);
		try (Stream<String> lines = Files.lines(Paths.get(sourceFile))) {
			lines.skip(1).forEach(i -> {
				String[] data = i.split(",", -1);
				// Matching is exact string equality on column 0, including any whitespace.
				if(filters.contains(data[0])) {
					writeFile(output, i, true);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Map.Entry<String, MBR<Double>> findLargest(HashMap<String, MBR<Double>> mbrs) {
		Map.Entry<String, MBR<Double>> largest = null;
		for(Map.Entry<String, MBR<Double>> e : mbrs.entrySet()) {
			// The first entry seeds the result; strict > keeps the earlier-iterated entry on ties,
			// and HashMap iteration order is unspecified.
			if(largest == null) {
				largest = e;
			} else {
				if(e.getValue().distance() > largest.getValue().distance()) {
					largest = e;
				}
			}
		}
		return largest;
	}

	private static void filterByFile(String[] args) {
		String filterFile = "/home/user/Desktop/zenodo_LD/AIS/ais_brest_synopses_v0.8/tankers.txt";
		String sourceFile = "/home/user/Desktop/zenodo_LD/AIS/ais_brest_synopses_v0.8/ais_brest_synopses.csv";
		
		// Passing any arguments requires all three: filter file, source CSV and output path.
		if(args.length > 0) {
			filterFile = args[0];
			sourceFile = args[1];
			output = args[2];
		}
		File f = new File(output);
		if(f.exists()) {
			f.delete();
		}
		
		// Each whole line of the filter file is one key and is compared exactly against column 0.
		HashSet<String> filters = readFile(filterFile);
		try (Stream<String> lines = Files.lines(Paths.get(sourceFile))) {
			lines.skip(1).forEach(i -> {
				String[] data = i.split(",", -1);
				if(filters.contains(data[0])) {
					writeFile(output, i, true);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If reading fails, the set is empty and the filter then matches no rows.
	 */
	private static HashSet<String> readFile(String file) {
		HashSet<String> result = new HashSet<String>();
		try {
			result.addAll(Files.readAllLines(Paths.get(file)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	public static void writeFile(String output, String data, boolean append) {
		try {
			// Both branches add a newline only when data lacks one and create the file if it is
			// absent; this branch adds to the end, while the other overwrites existing content.
			if(append) {
				Files.write(
						Paths.get(output), 
						(data.endsWith("\n")?data:data+"\n").getBytes(), 
						StandardOpenOption.CREATE, 
						StandardOpenOption.APPEND);
				
			}else {
				Files.write(
						Paths.get(output), 
						(data.endsWith("\n")?data:data+"\n").getBytes(), 
						StandardOpenOption.CREATE,
						StandardOpenOption.TRUNCATE_EXISTING);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
