package gr.welbevex.ailab;

import GraphTemplate.Functions.Common;

import gr.welbevex.ailab.Connectors.Connector;
import gr.welbevex.ailab.Connectors.ConnectorFactory;
import gr.welbevex.ailab.RDFizer.RDFizer;
import gr.welbevex.ailab.RDFizer.WatchDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RDFizer_manager extends Thread{
	volatile WatchDir w;
	ConcurrentLinkedQueue<RDFizer> rdfizers;
	String lastMsg="";
	

	
	
	
	public static void export(String ConnectorClassName, HashMap<String,String> input_src ,String[] vars_lst,String graphTemplate, int records, String output_filename) throws Exception
	{
	    Common.prepare();
		// Lines starting with "#" are dropped whole; any text after a "//" that does not follow a
		// ":" is cut from a line, so an IRI such as <http://example.org/> stays.
		String[] lines=graphTemplate.split("\n");
		String template="";
		for(String s:lines){
			if(!s.startsWith("#")){
				if(s.contains("//")) {
					String t = s.split("(?<!:)//")[0];
					if (template.isEmpty())
						template = t;
					else
						template = template + "\n" + t;
				}
				else if(template.isEmpty())
					template=s;
				else
					template=template+"\n"+s;
			}
		}
		// The file name is passed both to the constructor and to toFile.
		RDFizer r = new RDFizer(output_filename, vars_lst, template);
		r.toFile=output_filename;
		// The class is looked up in a fixed package, so ConnectorClassName must be a simple name
		// there with a public no-argument constructor.
		Class<?> x = Class.forName("gr.welbevex.ailab.Connectors."+ConnectorClassName);
		Connector c=(Connector)x.newInstance();
		c.setSettings(input_src);
		r.setConnector(c);
		r.setMax(records);
		r.start();
	}



	public static void export(String ConnectorClassName, HashMap<String,String> input_src ,String[] vars_lst,String graphTemplate, int records) throws Exception
	{
	    Common.prepare();
		String[] lines=graphTemplate.split("\n");
		String template="";
		for(String s:lines){
			if(!s.startsWith("#")){
				if(s.contains("//")) {
					String t = s.split("(?<!:)//")[0];
					if (template.isEmpty())
						template = t;
					else
						template = template + "\n" + t;
				}
				else if(template.isEmpty())
					template=s;
				else
					template=template+"\n"+s;
			}
		}
		// With an empty toFile and the name "Streaming", this overload has no output file.
		RDFizer r = new RDFizer("Streaming", vars_lst, template);
		r.toFile="";
		Class<?> x = Class.forName("gr.welbevex.ailab.Connectors."+ConnectorClassName);
		Connector c=(Connector)x.newInstance();
		c.setSettings(input_src);
		r.setConnector(c);
		r.setMax(records);
		r.start();
	}
	
	
	public static void main(String[] args) {
		Common.prepare();
		RDFizer_manager m=new RDFizer_manager();
		m.start();
		String Threads_path="/users/sampleuser/rdfizer_gradle/Threads";
		try {
			m.w = new WatchDir(Paths.get(Threads_path), true);
			m.w.processEvents();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	@Override
	public void run() {
		// The queue is created on this thread before the loop starts, so check and refresh always
		// see it.
		rdfizers=new ConcurrentLinkedQueue<RDFizer>();
		startAll();
		while(true){
			// The poll runs every 100 ms and never exits.
			try{Thread.sleep(100);}catch(Exception e){};
			check();
			refresh();
		}
	}
	
	private void refresh() {
		// A ConcurrentLinkedQueue allows removal during this loop without a
		// ConcurrentModificationException.
		for(RDFizer r:rdfizers)
			if(r.finished){
				System.out.println(r+" finished");
				rdfizers.remove(r);
			}
		String msg=" live: "+counters(rdfizers);		
		// The status line is printed only when it changes, so the log does not repeat every 100
		// ms.
		if(lastMsg.equalsIgnoreCase(msg))return;
		System.out.println(now()+msg);
		lastMsg=msg;
		
	}
	

	private String counters(ConcurrentLinkedQueue<RDFizer> r) {
		String s="";
		for(RDFizer x:r)
			if(s.isEmpty())
				s=x.name()+"("+String.valueOf(x.getCntr())+")";
			else
				s=s+","+x.name()+"("+String.valueOf(x.getCntr())+")";
		return s;
	}



	private String now() {
		return new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss").format(Calendar.getInstance().getTime());
	}



	private void startAll() {
		// This scan uses "Threads" relative to the working directory, while main watches an
		// absolute path.
		File t=new File("Threads");
		if(!t.exists())return;
		
		for(File f:t.listFiles()){
			if(f.isDirectory()==false)continue;
			startThread(f.toPath());
		}
	}



	private void check() {
		// The watcher is not set yet in the first polls after start, because main assigns w
		// after starting the thread; until then, or when the watched folder is missing, there is
		// nothing to check.
		while(w!=null && !w.changedPaths.isEmpty()){		
			Path p=w.changedPaths.pop();
			startThread(p);
				
		}
		
	}



	private void startThread(Path p) {
		try {
			// A folder starts only when Template.q, vars.lst and input.src all exist and vars.lst is
			// not empty; otherwise it is skipped quietly and can start later on a new change event.
			if (new File(p.toAbsolutePath().toString()).isDirectory() == false) return;
			File template = new File(p.toAbsolutePath() + File.separator + "Template.q");
			if (template.exists() == false) return;
			File vars = new File(p.toAbsolutePath() + File.separator + "vars.lst");
			if (vars.exists() == false || vars.length() == 0) return;
			File src = new File(p.toAbsolutePath() + File.separator + "input.src");
			if (src.exists()==true) {
				System.out.println("START FROM " + p.toAbsolutePath());
				RDFizer r = new RDFizer(p.toString(), getVars(vars), new File(template.getAbsolutePath()));
				r.toFile=p.toAbsolutePath().toString()+File.separator+"output.ttl";
				// The first line of input.src names the connector.
				String connName=readFile(src,1,1)[0];
				Connector c=ConnectorFactory.getConnectorByName(connName);
				if(c==null)throw new Exception("CONNECTOR WITH NAME "+connName+" NOT FOUND!");
				// Each setting line is key=value.
				HashMap<String,String> settings=new HashMap<String,String>();
				for(String s:getSettings(src))
					if(s.contains("="))
						settings.put(s.substring(0,s.indexOf("=")).trim(), s.substring(s.indexOf("=")+1).trim());
				c.setSettings(settings);
				r.setConnector(c);
				// Queued only once it starts, so a missing connector leaves nothing in the queue.
				rdfizers.add(r);
				r.start();
			}
		}catch(Exception e){
			System.err.println("Exception in "+p);
			e.printStackTrace();
		}
	}


	private String[] getSettings(File src) {
		// Settings are every line from the second line on; -1 means no end line.
		String[] connSettings = readFile(src,2,-1);
		return connSettings;
	}

	public static String[] readFile(File filename , int lineStart , int lineEnd){
		List<String> lines = new ArrayList<String>();
		String line = null;
		int cntr=0;
		try {
			// FileReader reads text files in the default encoding.
			FileReader fileReader = 
					new FileReader(filename);

			// Always wrap FileReader in BufferedReader.
			BufferedReader bufferedReader = 
					new BufferedReader(fileReader);

			while((line = bufferedReader.readLine()) != null) {
				cntr++;
				// A lineEnd of zero or less reads to the end of the file; line numbers start at 1
				// and both ends are inclusive.
				if(lineEnd>0){
					if(cntr>lineEnd)break;
				}
				if(cntr>=lineStart)
					lines.add(line);
			}   

			// Always close files.
			bufferedReader.close();         
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return lines.toArray(new String[lines.size()]);
	}

	

	private String[] getVars(File v) {
		try {
			// FileReader reads text files in the default encoding.
			FileReader fileReader = 
					new FileReader(v);

			// Always wrap FileReader in BufferedReader.
			BufferedReader bufferedReader = 
					new BufferedReader(fileReader);

			String line = bufferedReader.readLine();

			// Always close files.
			bufferedReader.close();
			fileReader.close();
			// Only the first line of vars.lst is used, as comma-separated names with spaces
			// trimmed. startThread hands no empty file here.
			String[] vars=line.split(",");
			for(int i=0;i<vars.length;i++)
				vars[i]=vars[i].trim();
			return vars;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

}
