/*
 * Serves RDFizer instances over Jetty and picks the action from the request path. "/Name" returns
 * the token template of the RDFizer set up from ./Threads/Name/, "/triples/Name/a,b" returns the
 * processed values as text, and "/resource/Name/a,b" does the same and also appends the result to
 * that directory's output.ttl. Each request builds a fresh RDFizer from vars.lst and Template.q,
 * and rdfizerPath refuses names that resolve outside ./Threads.
 */
package gr.welbevex.ailab.networking;

import gr.welbevex.ailab.RDFizer.RDFizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class HTTP_RDFizerHandler extends AbstractHandler {

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The target begins with "/", so args[0] is empty: "/Ships" gives two elements and
		// "/triples/Ships/1,2" gives four.
		String[] args = target.split("/");
		
		if(args.length < 2){
			respond("Use as: http://host:port/{resource|triples}/RDFizerName/<arguments separated by commas>\n"
					+ "Use: http://host:port/RDFizerName to get the template for this RDFizer",response);
			return;
		}

		if(args.length == 2) {
			String rdfizerName = args[1].trim();
			respondTemplate(rdfizerName, response);
		}else{
			// These forms need a fourth segment holding the comma-separated values; any other
			// first segment sends no reply here.
			if(args[1].trim().equalsIgnoreCase("resource")){
				respondResource(args[2].trim(), args[3].split(","), response);
			}else if(args[1].trim().equalsIgnoreCase("triples")){
				respondTriples(args[2].trim(), args[3].split(","), response);
			}
		}
	}

	private String callRDFizer(String rdfizerName, String outputFile, String[] data) {
		/**
		 * gather the information for this RDFizer
		 */
		String path = rdfizerPath(rdfizerName);
		// path already ends in "/", giving for example "./Threads/Ships/Template.q".
		String graphTemplate = path+"Template.q";
		// input.src needs at least one non-comment line, otherwise withoutFirstLine receives an
		// empty array and its allocation fails with a negative size.
		withoutFirstLine(readFile(path+File.separator+"input.src"));
		// The first non-comment line of vars.lst, split on commas, names the variables; if the
		// file is empty or missing, the [0] index throws.
		RDFizer r = new RDFizer("test_"+rdfizerName, readFile(path+File.separator+"vars.lst")[0].split(","), new File(graphTemplate)); 
		
		r.toFile = outputFile;
		String[] dataCleaned = new String[data.length];
		// Values are trimmed, so "/triples/Ships/1, 2" passes "1" and "2".
		for(int i=0; i<data.length; i++) {
			dataCleaned [i] = data[i].trim();
		}
		String[] result = r.process(dataCleaned);
		String response = r.toString(result);
		// Only the resource route sets toFile, so triples requests write nothing to disk.
		if(r.toFile != null) {
			r.writeFile(r.toFile, response, true);
		}
		return response;
	}
	
	private void respondTemplate(String rdfizer, HttpServletResponse response) {
		String path = rdfizerPath(rdfizer);
		String graphTemplate = path+"Template.q";
		withoutFirstLine(readFile(path+File.separator+"input.src"));
		RDFizer r = new RDFizer("test_"+rdfizer, readFile(path+File.separator+"vars.lst")[0].split(","), new File(graphTemplate));
		String data = r.getTokens();
		try {
			ServletOutputStream out = response.getOutputStream();
			response.setContentType("text/plain");
			out.write(data.getBytes());
			out.close();
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void respondTriples(String RDFizerName, String[] values, HttpServletResponse response) {
		try {
			ServletOutputStream out = response.getOutputStream();
			System.out.println(MimeTypes.getKnownMimeTypes());
			response.setContentType("text/plain");
			String data = callRDFizer(RDFizerName, null, values);
			out.write(data.getBytes());
			out.close();
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void respondResource(String RDFizerName, String[] values, HttpServletResponse response) {
		try {
			String path = rdfizerPath(RDFizerName);
			String outputFile = path+"output.ttl";
			String data = callRDFizer(RDFizerName, outputFile, values);
			
			ServletOutputStream out = response.getOutputStream();
			response.setContentType("text/plain");
			out.write(data.getBytes());
			out.close();
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void respond(String data, HttpServletResponse response) {
		try {
			ServletOutputStream out = response.getOutputStream();
			response.setContentType("text/plain");
			out.write(data.getBytes());
			out.flush();
			out.close();
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String[] readFile(String filename) {
		if(filename.isEmpty())
			return new String[0];
		
		List<String> lines = new ArrayList<String>();
		try {
			FileReader fileReader = new FileReader(filename);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				// Blank lines and lines starting with "%" are skipped; after a read error the
				// lines read so far are still returned.
				if (line.isEmpty() || line.startsWith("%"))
					continue;
				lines.add(line);
			}
			bufferedReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lines.toArray(new String[lines.size()]);
	}
	
	private String rdfizerPath(String rdfizer) {
		try {
			// Both paths are made canonical so ".." parts and links resolve before the comparison,
			// which means ".." is refused; Path.startsWith compares whole name parts, so a sibling
			// such as "ThreadsX" is also refused.
			File base = new File("./Threads").getCanonicalFile();
			File dir = new File(base, rdfizer).getCanonicalFile();
			if (dir.toPath().startsWith(base.toPath())) {
				// The returned path uses the name as given, not its canonical form.
				return "./Threads/"+rdfizer+"/";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new IllegalArgumentException("Unknown RDFizer: " + rdfizer);
	}

	private String[] withoutFirstLine(String[] inputSettings) {
		// Needs at least one element; the first entry is dropped and the rest move down by one
		// place.
		String[] result = new String [inputSettings.length-1];
		for(int i=1; i<inputSettings.length; i++) {
			result[i-1] = inputSettings[i];
		}
		return result;
	}
}
