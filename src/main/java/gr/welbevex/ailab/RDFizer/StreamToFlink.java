package gr.welbevex.ailab.RDFizer;

import gr.welbevex.ailab.Connectors.Connector;
import gr.welbevex.ailab.Connectors.ConnectorFactory;

import java.util.HashMap;

import org.apache.flink.streaming.api.functions.source.SourceFunction;

/**
 * Custom Flink source function that reads data from a connector and emits it as a stream.
 * Filters out null records and collects data into the Flink source context.
 */
public class StreamToFlink implements SourceFunction<String[]>{
	/**
	 * The field is static, so every instance shares the connector set last, including any instance
	 * used by Flink.
	 */
	private static Connector ds;
	
	/**
	 * Runs the source function by streaming data from the configured connector.
	 * Filters null values and collects them into the source context.
	 * @param ctx the source context used to emit data to the stream
	 * @throws Exception if streaming fails
	 */
	public void run(SourceContext<String[]> ctx) throws Exception {
		// The scan is consumed in full before run returns; cancel has no way to stop it.
		ConnectorFactory.scanStream(ds,null).filter(i->{return i!=null;}).forEach(i->ctx.collect(i));

	}

	/**
	 * Cancels the source function (no-op implementation).
	 */
	public void cancel() {
		return;
	}

	/**
	 * Sets the data connector and its configuration settings.
	 * @param ds the data connector to use as the source
	 * @param settings the configuration key-value pairs
	 */
	public void setConnector (Connector ds, HashMap<String,String> settings){
		// Settings are applied before the connector is published to the shared field.
		ds.setSettings(settings);
		StreamToFlink.ds = ds;
	}
}
