/*
 * Base for connectors that consume a Kafka topic. Open starts a daemon thread that subscribes a
 * consumer and keeps polling, appending each record value to the shared queue data. hasNext holds
 * the caller until that queue has something or Close clears the running flag. Subclasses must set
 * settings, TOPIC_NAME and KAFKA_BROKERS before Open, and implement Next to turn queued values
 * into records.
 */
package gr.welbevex.ailab.Connectors;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Reads the values of a Kafka topic as a stream; a child turns each queued value into a record.
 */
public abstract class KafkaConnector implements Connector {

	protected HashMap<String, String> settings;
	protected String TOPIC_NAME;
	protected String KAFKA_BROKERS;
	/**
	 * Filled by the reader thread and drained by the thread consuming records, hence a concurrent
	 * queue.
	 */
	protected ConcurrentLinkedQueue<String> data = new ConcurrentLinkedQueue<String>();
	protected int processed = 0;
	/**
	 * Set true by Open and false by Close. It is volatile so that both the reader thread and
	 * hasNext see Close promptly.
	 */
	private volatile boolean running = false;

	@Override
	public void Open() throws Exception {
		Properties p = new Properties();
		p.put("bootstrap.servers", KAFKA_BROKERS);
		// The group id derives from the topic, so connectors on the same topic share one consumer
		// group and its committed offsets.
		p.put("group.id", "RDFizer_" + TOPIC_NAME);
		// where a reader with no committed offset starts: earliest or latest
		p.put("auto.offset.reset", settings.getOrDefault("readFrom", "latest"));
		p.put("key.deserializer", StringDeserializer.class.getName());
		p.put("value.deserializer", StringDeserializer.class.getName());
		running = true;
		// The consumer is created and used only on this thread. Try-with-resources closes it once
		// running turns false, which happens after at most about one 200 ms poll following Close.
		Thread reader = new Thread(() -> {
			try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(p)) {
				consumer.subscribe(Collections.singletonList(TOPIC_NAME));
				while (running)
					for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(200)))
						data.add(r.value());
			}
		}, "kafka_" + TOPIC_NAME);
		// Daemon, so a reader that is still polling does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Waits for the next value; false only once the connector is closed.
	 */
	@Override
	public boolean hasNext() throws IOException {
		// Checks every 50 ms rather than blocking. Once Close is called it returns false, even if
		// values remain queued.
		while (running && data.isEmpty())
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interruption ends the stream for this caller, but running stays true.
				return false;
			}
		return running;
	}

	@Override
	public void Close() {
		running = false;
	}

	@Override
	public HashMap<String, String> getSettings() {
		return settings;
	}

	@Override
	public int getProcessedCntr() {
		return processed;
	}

	@Override
	public boolean isStream() {
		return true;
	}

	@Override
	public long getTotalRecords() {
		return 0;
	}

	@Override
	public long getEmptyRecords() {
		return 0;
	}

	@Override
	public void resetEmptyRecordsCounter() {
	}

	@Override
	public String getSource() {
		return TOPIC_NAME;
	}
}
