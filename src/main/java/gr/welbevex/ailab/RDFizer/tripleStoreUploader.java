package gr.welbevex.ailab.RDFizer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Uploads RDF data to a triple store via HTTP POST.
 * Thread-based uploader that can upload either from a file or by collecting
 * N-Triples statements before batch upload.
 */
public class tripleStoreUploader extends Thread {

	private String ttlFile = "";
	private String host = "";
	private int port = 9999;
	private String context = "";
	private String url ="";
	private String tmpFile="";
	private boolean finished = false;
	private long processing_msec = 0;
	private long timeStart;
	private long timeEnd;
	private String result = "";
	private long generatedTime_msec = 0;
	private long nullValues=0;
	private boolean fileUploader = false;
	private String triples="";
	private long createdTimeStamp = 0;//when was this object created
	private long startedTimeStamp = 0;
	private boolean verbose = false; // when true, we log the uploader's status
	
	/**
	 * Creates a new uploader. If the file parameter is null, the uploader
	 * accepts triples via appendTriples(); otherwise it uploads from the file.
	 * @param file TTL file to upload (null for programmatic upload)
	 * @param proxy_address HTTP proxy address
	 * @param proxy_port HTTP proxy port
	 * @param triplestore_context triple store context/namespace
	 * @param triplestore_url triple store HTTP endpoint URL
	 */
	public tripleStoreUploader (String file, String proxy_address, int proxy_port, String triplestore_context, String triplestore_url){
		createdTimeStamp = System.currentTimeMillis();
		if (file==null) fileUploader = false;
		else {
			fileUploader = true;
			ttlFile = file;
		}	
		host = proxy_address;
		port = proxy_port;
		context = triplestore_context;
		url = triplestore_url;
		// The name comes from the clock in milliseconds, so two uploaders created within the same
		// millisecond get the same name.
		tmpFile = String.valueOf(System.currentTimeMillis()).trim()+".ttl";
		this.setName("uploader_of_"+tmpFile);
	}
	
	/**
	 * Thread run method. Uploads from file or collected triples with retry logic.
	 */
	public void run(){
		int retries = 0;
		startedTimeStamp = System.currentTimeMillis();
		if (fileUploader==true){
			runFile();
		}
		else {
			boolean shown = false;
			while (finished==false){
				String ex = "";
				try {
					// A failed POST leaves finished false and the triples in place, so the loop
					// retries the whole batch every five seconds with no upper limit.
					runTriples();
				} catch (Exception e) {
					// toString names the exception even when its message is null.
					ex = e.toString().trim();
				}
				if (ex.isEmpty()==false){
					retries++;
					System.out.println("\u001B[31m[w] "+ex+" - uploader "+this.getName()+" retry in 5 seconds ("+retries+") \u001B[0m");
					shown = true;
				}
				try {
					// The thread also sleeps after a success, so every batch takes at least five
					// seconds.
					Thread.sleep(5000);
				} catch (Exception e) {}
			}
			if (shown)
				System.out.println("\u001B[32m[i] "+this.getName()+" finished\u001B[0m");
		}
	}
	
	/**
	 * Appends N-Triples statements to be uploaded later.
	 * @param t the N-Triples statements string
	 */
	public void appendTriples(String t){//N-Triples
		// Statements are joined with newlines. This string is not synchronized, so it must not be
		// appended to while an upload is running.
		if (triples.isEmpty())
			triples=t;
		else
			triples+="\n"+t;
	}
	
	/**
	 * Uploads collected N-Triples to the triple store via HTTP POST.
	 * @throws Exception if connection or upload fails
	 */
	public void runTriples() throws Exception{
		timeStart = System.currentTimeMillis();
		// The client is closed after every attempt, failed or not.
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
		    HttpPost httppost = new HttpPost(url);
			RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
				    .setProxy(new HttpHost(host, port)).build();
			httppost.setConfig(requestConfig);
			// The body is sent as Turtle, which also accepts N-Triples content.
			httppost.addHeader("content-type", "text/turtle");
			StringEntity entity = new StringEntity(triples);
			httppost.setEntity(entity);

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
		    if (response.getStatusLine().getStatusCode()==200){
		        // The batch is cleared only after a 200 response. Any other status dumps the batch to
		        // a file and ends the whole JVM.
		        triples="";//this was successful - otherwise we keep triples just in case it is a timeout
		    } else {
		    	String dump = dumpTriplesToFile();
				// A response entity can be read only once, so it is read into result first.
				try {
					result = EntityUtils.toString(resEntity);
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	System.err.println("\u001B[31;1;4mON FILE "+dump+" Exception "+result+"\u001B[0m");
		    	System.exit(-1);
		    }
		    if (resEntity != null) {
			  result = getTextResult(EntityUtils.toString(resEntity));
			  if (verbose)
				  System.out.println(ttlFile+":\u001B[32m"+result+"\u001B[0m");
	        }
		}
	    timeEnd = System.currentTimeMillis();
	    processing_msec = timeEnd - timeStart;
	    finished = true;
	}
	
	/**
	 * Dumps current triples to a file for debugging.
	 * @return the dump file name, or null on failure
	 */
	private String dumpTriplesToFile(){
		try {
			// Dump files are named by the clock in milliseconds and are written to the working
			// directory.
			String filename = "dump_"+String.valueOf(System.currentTimeMillis()).trim();
			FileWriter fstream = new FileWriter(filename, false);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(triples);
			out.close();
			return filename;	
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Uploads the TTL file to the triple store and deletes it on success.
	 */
	public void runFile() {
		timeStart = System.currentTimeMillis();
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
		    HttpPost httppost = new HttpPost(url);
			RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
				    .setProxy(new HttpHost(host, port)).build();
			httppost.setConfig(requestConfig);
			httppost.addHeader("content-type", "text/turtle");
			FileEntity entity = new FileEntity(new File(ttlFile));
			httppost.setEntity(entity);

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
		    if (response.getStatusLine().getStatusCode()==200){
		        // The source file is deleted only after a 200 response, so a failed upload leaves
		        // it on disk. A file upload is never retried.
		        File f = new File(ttlFile);
		        if (f.exists())
		        	f.delete();
		    } else {
				// A response entity can be read only once, so the error text is read into result
				// and the answer is not read again below.
				result = EntityUtils.toString(resEntity);
		    	System.err.println("\u001B[31;1;4mON FILE "+ttlFile+" Exception "+result+"\u001B[0m");
		    }
		    if (resEntity != null && response.getStatusLine().getStatusCode()==200) {
			  result = getTextResult(EntityUtils.toString(resEntity));
			  System.out.println(ttlFile+":\u001B[32m"+result+"\u001B[0m");
            }
		} catch (HttpHostConnectException e){
	    	System.err.println("\u001B[31;1;4mON FILE "+ttlFile+" Exception "+e.getMessage()+"\u001B[0m");
		} catch (Exception e){
			e.printStackTrace();
		}
		timeEnd = System.currentTimeMillis();
	    processing_msec = timeEnd - timeStart;
	    // A file upload is marked finished even when it failed.
	    finished=true;
	}
	
	/** 
	 * Extracts the text message from the triple store's response.
	 * @param t the response string
	 * @return the extracted message text
	 */
	private String getTextResult(String t){
		// This assumes a fixed 22-character prefix and 2 trailing characters; a response too
		// short for them is returned whole.
		return t.length() < 24 ? t : t.substring(22, t.length()-2);
	}
	
	/**
	 * Deletes the TTL file if it exists.
	 */
	public void deleteTTLFile(){
		try {
			if (ttlFile==null)
				return;
			File f = new File(ttlFile);
			if (f.exists())
				f.delete();
		} catch (Exception e){
			
		}
	}
	
	/**
	 * Returns true if the upload has completed.
	 * @return true if finished
	 */
	public boolean isFinished(){
		return finished;
	}
	
	/**
	 * Returns the server's response message.
	 * @return response message
	 */
	public String getResult(){
		return result;
	}
	
	/**
	 * Returns the total time taken for HTTP POST.
	 * @return time in milliseconds
	 */
	public long getProcessingTime_msec(){
		return processing_msec;
	}
	
	/**
	 * Sets the time taken for the conversion/generation process.
	 * @param t time in milliseconds
	 */
	public void setGeneratedIn(long t){
		generatedTime_msec=t;
	}
	
	/**
	 * Returns the time taken for the conversion/generation process.
	 * @return time in milliseconds
	 */
	public long getGeneratedTime_msec(){
		return generatedTime_msec;
	}
	
	/**
	 * Sets the number of null values detected in the input.
	 * @param n the count
	 */
	public void setNullValues(long n){
		nullValues=n;
	}
	
	/**
	 * Returns the number of null values.
	 * @return null value count
	 */
	public long getNullValues(){
		return nullValues;
	}
	
	/**
	 * Returns the temporary TTL file name.
	 * @return the TTL file name
	 */
	public String getTTLfilename(){
		// This returns the generated name, not the file given to the constructor.
		return tmpFile;
	}
	
	/**
	 * Returns the timestamp when this uploader was created.
	 * @return creation timestamp in milliseconds
	 */
	public long getCreatedTimeStamp(){
		return createdTimeStamp;
	}
	
	/**
	 * Returns the timestamp when this uploader started executing.
	 * @return start timestamp in milliseconds
	 */
	public long getStartedTimeStamp(){
		return startedTimeStamp;
	}
	
}
