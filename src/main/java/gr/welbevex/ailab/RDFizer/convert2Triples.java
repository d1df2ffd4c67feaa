package gr.welbevex.ailab.RDFizer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.Rio;

/**
 * Utility for converting prefix-separated RDF files to N-Triples format.
 * Reads files containing Turtle prefix declarations followed by RDF entries,
 * and outputs a fully expanded N-Triples file.
 */
public class convert2Triples {
	/**
	 * Converts an RDF file to N-Triples format.
	 * Each line in the input file is parsed as a Turtle statement with the given prefix.
	 * @param prefix RDF prefix declarations to prepend to each entry
	 * @param input_filename the input RDF file to convert
	 */
	public static void convert(String prefix, String input_filename){
		InputStream s;
		String output = input_filename+".nt";
		try {
			System.out.println("Exporting to "+output);
			FileOutputStream out = new FileOutputStream(output);
			RDFWriter writer = Rio.createWriter(RDFFormat.NTRIPLES, out);
			int cntr=0;
			try {
				writer.startRDF();
				String str;
				try(BufferedReader br = new BufferedReader(new FileReader(input_filename))){
					while((str = br.readLine()) != null){
						// Each line is parsed by itself with the prefixes in front of it, so a
						// statement that spans several lines fails to parse. The string is encoded
						// in the platform charset.
						s = new ByteArrayInputStream((prefix+"\n"+str).getBytes());
						// A line that is not Turtle by itself is reported and left out; the lines
						// after it are still converted.
						try {
							Model model = Rio.parse(s, RDFFormat.TURTLE);
							for (Statement st:model){
								writer.handleStatement(st);
								cntr++;
							}
						} catch (RDFParseException e) {
							System.out.println("Not converted: "+str+" ("+e.getMessage()+")");
						}
					}
	            } catch(IOException e){
	                System.out.println("Error while reading a file.");
	            }
				writer.endRDF();
		
			} catch (RDFHandlerException e) {
					e.printStackTrace();
			} finally {
				out.close();
			}
			// This line also runs after a handler error, so the count can be partial.
			System.out.println("wrote "+cntr+" triples");
		} catch (Exception e){
			e.printStackTrace();
		}
	}
}
