/*
 * Loads the whole JSON file named by dataSource into memory on Open and flattens it into a queue
 * of records. Each record is a flat map of field name to value. Each hasNext call takes the next
 * record, turns its values into text and arranges them in the order of the configured
 * inputVariables. The resulting row is cached for Next. A hasNext that returns true must come
 * before each Next, and every hasNext call consumes a record.
 */
package gr.welbevex.ailab.Connectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Reads weather data provided as JSON
 */

public class UMsensor implements Connector {
    
    /**
     * Kept only when setSettings gets no dataSource.
     */
    private String input = "/home/user/Desktop/WABOOST_WELBEVEX/UC3/WeatherData.json";
    private HashMap<String, String> settings = new HashMap<>();
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Filled by Open and consumed from the front by getNext.
     */
    private LinkedList<LinkedHashMap<String, String>> buffer = new LinkedList<>();
    /**
     * Counts the records turned into rows by process.
     */
    private int cntr = 0;
    /**
     * Grows by the parsed count on each Open, so a second Open queues the file's records again and
     * adds to this total again.
     */
    private long max = 0;
    /**
     * Row prepared by hasNext and handed out unchanged by Next.
     */
    private String[] next = null;
    private String[] headers = null;
    
    public void setSettings(HashMap<String, String> connectionSettings) {
        this.settings = connectionSettings;
        
        if (settings.get("dataSource") != null) {
            this.input = settings.get("dataSource");
        }
        
        if (settings.get("inputVariables") != null) {
            // Newlines and spaces are stripped before splitting, and limit -1 keeps trailing empty
            // names: "a, b,\n" becomes "a,b," and then ["a","b",""].
            this.headers = settings.get("inputVariables").replaceAll("\n", "").replaceAll(" ", "").split(",", -1);
        }
        
    }
    
    public void Open() throws Exception {
        // The file is read and parsed in full before any record is queued, so a parse failure
        // queues nothing.
        LinkedList<LinkedHashMap<String, String>> parsed = parse(readFile(input));
        buffer.addAll(parsed);
        max += parsed.size();
    }
    
    public HashMap<String, String> getSettings() {    
        return this.settings;
    }
    
    public String getType() {
        return "UMsensor Connector (testing weather)";
    }
    
    public boolean hasNext() throws IOException {
        // Cleared first, so a Next after a false hasNext returns null.
        this.next = null;
        if (buffer.isEmpty()) {
            return false;
        }
        else {
            this.next = process(getNext());
        }
        
        return true;
    }
    
    public String[] Next() throws Exception {
        return this.next;
    }  
    
    private String[] process(HashMap<String, String> data) {
        String[] values = null;
        
        // Without inputVariables, the first record's keys are printed and the JVM exits with
        // status 0.
        if (headers == null) {
            System.out.println("HEADERS: " + data.keySet());
            System.exit(0);
        }
        
        values = new String[headers.length];
        cntr++;
        for (int i = 0; i < values.length; i++) {
            // A header absent from the record leaves null in its slot.
            values[i] = data.get(headers[i]);
        }
        
        return values;
    }
    
    private HashMap<String, String> getNext() {
        LinkedHashMap<String, String> data = buffer.pop();
        HashMap<String, String> result = new HashMap<>();
        
        for (Map.Entry<String, String> e : data.entrySet()) {
            if (result.keySet().contains(e.getKey())) {
                System.out.println("[!!!] overwriting key " + e.getKey());
            }

            String k = e.getKey();
            // String.valueOf turns a null value into the text "null".
            String v = String.valueOf(e.getValue());
            result.put(k, v);
        }
        
        return result;
    }
    
    @Override
    public void Close() {
    } 
    
    public int getProcessedCntr() {
        return cntr;
    }

    public boolean isStream() {
        return false;
    }

    public long getTotalRecords() {        
        try{
            // Re-reads and re-parses the file on every call, independent of the queue, and reports
            // 1 if that fails.
            return parse(readFile(input)).size();
        }
        catch(Exception e) {
            e.printStackTrace();
            return 1;
        }
    }
    
    public long getEmptyRecords() {        
        return 0;
    }
    
    public void resetEmptyRecordsCounter() {        
    }

    public String getSource() {
        return this.input;
    }
              
    //Parse the main JSON
    private static LinkedList<LinkedHashMap<String, String>> parse(String data) throws IOException {
        // The root object's values are objects whose values are objects mapping keys to arrays of
        // records; every array is appended in document order.
        LinkedList<LinkedHashMap<String, String>> result = new LinkedList<>();
        ObjectMapper objectMapper = new ObjectMapper();
        // The cast is unchecked, so a JSON file of a different shape fails with ClassCastException
        // while the loops below walk it.
        @SuppressWarnings("unchecked")
        final LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, ArrayList<LinkedHashMap<String, String>>>>> root = (LinkedHashMap) objectMapper.readValue(data, Object.class);
        //Parse nested JSON containing the data for each item
        for (LinkedHashMap<String, LinkedHashMap<String, ArrayList<LinkedHashMap<String, String>>>> group : root.values()) {       
            for (LinkedHashMap<String, ArrayList<LinkedHashMap<String, String>>> inner: group.values()) {               
                for (Map.Entry<String, ArrayList<LinkedHashMap<String, String>>> entry: inner.entrySet()) {                    
                    result.addAll(entry.getValue());                  
                }               
            }    
        }
        
        return result;
    }
    
    private static String readFile(String inputFile) throws Exception {   
        // Each line is re-joined with the platform line separator, and the reader is closed in the
        // finally block even when reading fails.
        BufferedReader br = new BufferedReader(new FileReader(inputFile));
        String result = "";
        
        try {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                sb.append(System.lineSeparator());
                line = br.readLine();
            }
            result = sb.toString();
        }
        
        finally {
            br.close();
        }
        
        return result;
    }
}
