package gr.welbevex.ailab.RDFizer;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Utility class for common RDF operations.
 * Contains methods for detecting non-ASCII characters, removing duplicate entries
 * from CSV files based on a key column, and writing files.
 */
public class RDFutils {
	
	/**
	 * Checks if any string in the given array contains non-ASCII characters.
	 * @param data array of strings to check
	 * @return true if at least one string contains non-ASCII characters
	 */
	public static boolean containsI8(String[] data){
		// A character outside US-ASCII is encoded as a replacement byte, so the round trip differs
		// from the input only when such a character is present.
		for (String s:data){
			Charset charset = Charset.forName("US-ASCII");
			String checked = new String(s.getBytes(charset), charset);
			if (checked.equals(s)==false)
				return true;
		}
		// An empty array has nothing to check and counts as plain ASCII.
		return false;
	}
	
	/**
	 * Reads a CSV file, removes duplicate entries based on a key column,
	 * and writes the unique entries to an output file.
	 * @param filename the input CSV file path
	 * @param key the column name to use as a unique identifier
	 * @param outputFile the output file path to write unique entries to
	 */
	public static void removeDuplicates(String filename, String key, String outputFile){
		HashMap<String,String[]> result = new HashMap<String,String[]>();
		// An empty file name writes nothing, not even a header line.
		if (filename.isEmpty())
			return;
		String[] firstLine = null;
		try (CSVReader reader = new CSVReader(new FileReader(filename))) {
			int key_index = -1;
		    firstLine = reader.readNext();
		     if (firstLine==null){
		    	System.out.println("NO DATA IN FILE "+filename);
		    	return;
		     }
		    // The key column is matched by trimmed, case-insensitive header name.
		    key_index = position(firstLine,key);
		    if (key_index==-1){
		    	System.out.println("Key not found!");
		    	return;
		    }
		    String[] nextLine;
		    while ((nextLine = reader.readNext()) != null) {
		    	// A row shorter than the header line can throw here; the general catch below then
		    	// stops the scan, and rows already kept are still written.
		    	String k = nextLine[key_index];
		    	if (k!=null && k.isEmpty()==false){
		    		// The first row for a key is always kept; a later row replaces it only when
		    		// addEntry prefers it.
		    		if (addEntry(result,k,nextLine)){
			    		result.put(k, nextLine);
			    	}
		    	}
		    }
		} catch (FileNotFoundException e) {
			// A missing or unreadable file leaves any old output as it is.
			System.out.println("File "+filename+" not found!");
			return;
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// Keys are sorted so the output order does not depend on HashMap iteration order or on
		// input order.
		String[] keys = result.keySet().toArray(new String[result.size()]);
		Arrays.sort(keys);
		
		// The header overwrites any old output and the rows are appended after it. Fields are
		// joined with ", " and are not quoted, so a field that contains a comma changes the column
		// count.
		writeFile(outputFile, noBrackets(Arrays.toString(firstLine)),false);
		for (String k:keys){
			writeFile(outputFile, noBrackets(Arrays.toString(result.get(k))),true);
		}
	}
	
	/**
	 * Removes surrounding brackets from a string if present.
	 * @param s the input string
	 * @return the string without leading '[' and trailing ']'
	 */
	public static String noBrackets(String s){
		String result = s;
		if (result.startsWith("["))
			result = result.substring(1);
		if (result.endsWith("]"))
			result = result.substring(0,result.length()-1);
		return result;
	}
	
	/**
	 * Determines whether a new entry should be added based on ASCII content and size.
	 * Prefers entries without non-ASCII characters, and larger entries over smaller ones.
	 * @param struct the existing data map
	 * @param newKey the key to check
	 * @param data the new entry data
	 * @return true if the new entry should replace the existing one
	 */
	private static boolean addEntry(HashMap<String,String[]> struct,String newKey,String[] data){
		String[] val = struct.get(newKey);
		if (val==null){
			return true;
		}
		else{
			// Order of preference: an all-ASCII row beats a non-ASCII row; between two ASCII rows,
			// the larger size wins; ties keep the existing row.
			if (containsI8(val)==false)
				if (containsI8(data)==false)
					if (size(data)>size(val))//prefer greater size
						return true;
					else
						return false;
				else
					return false;//prefer ascii
			else//existing non-ascii - prefer data as candidate
				if (containsI8(data)==false)
					return true;
				else
					return false;
		}
	}
	
	/**
	 * Computes the byte sum of the string representation of an array.
	 * @param data the array to measure
	 * @return the sum of byte values
	 */
	public static int size(String[] data){
		// The size is a checksum of the rendered text, not its length: ["ab"] gives bytes '[' 91,
		// 'a' 97, 'b' 98, ']' 93, for a sum of 379.
		String s = Arrays.toString(data);
		byte[] b = s.getBytes();
		return byteSum(b);
	}
	
	/**
	 * Computes the sum of byte values in a byte array.
	 * @param bytes the byte array
	 * @return the total sum of byte values
	 */
	private static int byteSum(byte[] bytes){
		int sum=0;
		for (int b:bytes){
			// Bytes are signed, so a non-ASCII byte lowers the sum. A very long row can overflow
			// int.
			sum +=b;
		}
		return sum;
	}
	
	/**
	 * Finds the position of a target value in a data array (case-insensitive trimmed comparison).
	 * @param data the array to search
	 * @param target the target string to find
	 * @return the index of the target, or -1 if not found
	 */
	public static int position(String[] data, String target){
		for (int i=0;i<data.length;i++){
			// A null header cell throws NullPointerException, and so does a null target.
			if (data[i].trim().equalsIgnoreCase(target.trim()))
				return i;
		}
		return -1;
	}
	
	/**
	 * Writes a string to a file, optionally appending to existing content.
	 * @param filename the output file path
	 * @param data the string data to write
	 * @param append whether to append or overwrite the file
	 */
	public static void writeFile (String filename, String data, boolean append) {
		   try {
			   // A new writer is opened for every call, so each appended row reopens the file.
			   FileWriter fstream = new FileWriter(filename,append);
			   BufferedWriter out = new BufferedWriter(fstream);
			   if (data.endsWith("\n")==false)
				   data += "\n";
			   out.write(data);
			   //Close the output stream
			   out.close();
		   		  
		   } catch (Exception e){//Catch exception if any
			 e.printStackTrace();
		   }
	 }
}
