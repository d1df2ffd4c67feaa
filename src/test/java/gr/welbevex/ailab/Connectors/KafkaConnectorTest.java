/*
 * Tests a topic-reading connector against a real single-node Kafka broker started in a child JVM.
 * Two JSON messages, one with vessel fields and one with weather fields, are produced to a topic
 * first. The connector then reads from the earliest offset, and each message yields its lat, lon
 * and datetime. The broker is destroyed in finally whatever the outcome.
 */
package gr.welbevex.ailab.Connectors;

import static gr.welbevex.ailab.StartsTest.freePort;
import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Test;

import com.google.gson.Gson;

public class KafkaConnectorTest {

	/** Starts a single-node broker on loopback, in its own process. */
	static Process startBroker(Path dir, int port) throws Exception {
		// The broker and controller listeners need separate ports, so a second free port is taken
		// for the controller quorum.
		int controller = freePort();
		// Replication factors and min ISR of 1 let the internal topics be created on one node, and
		// a zero rebalance delay lets the consumer join its group without waiting.
		Path props = Files.writeString(dir.resolve("server.properties"), "process.roles=broker,controller\nnode.id=1\n"
				+ "controller.quorum.voters=1@localhost:" + controller + "\nlisteners=PLAINTEXT://localhost:" + port
				+ ",CONTROLLER://localhost:" + controller + "\ncontroller.listener.names=CONTROLLER\n"
				+ "listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT\nlog.dirs=" + dir.resolve("logs")
				+ "\noffsets.topic.replication.factor=1\ntransaction.state.log.replication.factor=1\n"
				+ "transaction.state.log.min.isr=1\ngroup.initial.rebalance.delay.ms=0\n");
		File log = dir.resolve("broker.log").toFile();
		String java = System.getProperty("java.home") + "/bin/java";
		String cp = System.getProperty("java.class.path");
		// The storage directory has to be formatted with a fresh cluster id before the broker
		// starts, so this process runs to completion first. Both processes use the test's own
		// classpath and log to one file.
		new ProcessBuilder(java, "-cp", cp, "kafka.tools.StorageTool", "format", "-t", Uuid.randomUuid().toString(), "-c",
				props.toString()).redirectErrorStream(true).redirectOutput(log).start().waitFor();
		Process broker = new ProcessBuilder(java, "-cp", cp, "kafka.Kafka", props.toString()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
		// Polls up to 600 times at 100 ms, about 60 seconds, until the port accepts a connection.
		// If it never does, the broker is still returned and any failure shows later in the test.
		for (int i = 0; i < 600; i++)
			try (Socket s = new Socket("localhost", port)) {
				return broker;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		return broker;
	}

	@Test
	public void uninovaReadsAisAndWeatherRecordsFromATopic() throws Exception {
		int port = freePort();
		Process broker = startBroker(Files.createTempDirectory("kafka"), port);
		try {
			Properties p = new Properties();
			p.put("bootstrap.servers", "localhost:" + port);
			p.put("key.serializer", StringSerializer.class.getName());
			p.put("value.serializer", StringSerializer.class.getName());
			Gson gson = new Gson();
			try (KafkaProducer<String, String> producer = new KafkaProducer<String, String>(p)) {
				// Gson turns each JSON text into a JSON string literal, so the connector receives
				// a quoted, escaped string. get() waits for the broker's acknowledgement, so both
				// messages exist before reading begins.
				producer.send(new ProducerRecord<String, String>("vessels", gson.toJson(
						"{\"mmsi\":237001000,\"lat\":37.9,\"lon\":23.6,\"datetime\":\"2022-05-01T10:20:30.000Z\",\"sog\":12.5}"))).get();
				producer.send(new ProducerRecord<String, String>("vessels", gson.toJson(
						"{\"id\":7,\"lat\":38.0,\"lon\":23.5,\"datetime\":\"2022-05-01T12:00:00.000Z\",\"wind_speed\":4.2}"))).get();
			}
			HashMap<String, String> settings = new HashMap<String, String>();
			settings.put("dataSource", "vessels");
			settings.put("kafkaBroker", "localhost:" + port);
			settings.put("readFrom", "earliest");
			settings.put("inputVariables", "lat, lon, datetime");
			Connector c = ConnectorFactory.getConnectorByName("UNINOVAConnector");
			c.setSettings(settings);
			Iterator<String[]> records = ConnectorFactory.scanStream(c, null).iterator();
			assertArrayEquals(new String[] { "37.9", "23.6", "2022-05-01T10:20:30.000Z" }, records.next());
			assertArrayEquals(new String[] { "38.0", "23.5", "2022-05-01T12:00:00.000Z" }, records.next());
			c.Close();
		} finally {
			broker.destroy();
			broker.waitFor();
		}
	}
}
