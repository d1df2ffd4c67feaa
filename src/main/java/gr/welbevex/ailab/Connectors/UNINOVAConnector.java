/*
 * Takes raw messages from the inherited Kafka data queue and unwraps each one into plain JSON.
 * Each message is deserialized as an AIS record when it mentions "mmsi", and as a weather record
 * otherwise. The record is then projected onto the configured field names. setSettings must run
 * first, because it sets the topic, the broker and the field list.
 */
package gr.welbevex.ailab.Connectors;

import com.jsoniter.JsonIterator;

import gr.welbevex.ailab.vesselAIDatatypes.UNINOVA_AIS_RECORD;
import gr.welbevex.ailab.vesselAIDatatypes.UNINOVA_WEATHER_RECORD;

import java.util.HashMap;

/**
 * Reads UNINOVA AIS and weather records from a Kafka topic
 */

public class UNINOVAConnector extends KafkaConnector{ 
    
    private String[] fields;
    
    public void setSettings(HashMap<String, String> connectionSettings) {
        this.settings = connectionSettings;
        TOPIC_NAME = connectionSettings.get("dataSource");
        KAFKA_BROKERS = connectionSettings.get("kafkaBroker");        
        // inputVariables is required here; a missing key throws NullPointerException.
        fields = connectionSettings.get("inputVariables").split(",");
        
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
    }
    
    
    public String[] Next() {        
        String s = data.poll();
        // An empty queue gives an empty array and does not count as processed.
        if (s == null)
            return new String[0];
        
        processed++;
        String[] record = new String[fields.length];
        
        // Drops the first and last characters and every backslash, so the text "{\"a\":1}" wrapped
        // in quotes becomes {"a":1}.
        String e = s.substring(1, s.length() - 1).replaceAll("\\\\", "");
        
        try {
            if (e.contains("mmsi")) {
                //AIS record    
                UNINOVA_AIS_RECORD aisRecord = JsonIterator.deserialize(e, UNINOVA_AIS_RECORD.class);             
                record = aisRecord.toArray(this.fields);
                
            }
            else {
                //Weather record
                UNINOVA_WEATHER_RECORD weatherRecord = JsonIterator.deserialize(e, UNINOVA_WEATHER_RECORD.class);               
                record = weatherRecord.toArray(this.fields);
            }
        
        }
        catch (Exception ex) {
            // On a failed parse the row keeps its length but holds only nulls.
            ex.printStackTrace();
        }
        
        return record;
    }
    
    public String getType() {
        return "UNINOVAConnector";
    }   
}
