/*
 * Runs StreamToFlink, fed by a csvConnector, as the source of a local Flink job and collects what
 * the job emits. With parallelism 1 the records arrive in file order, each as the fields of one
 * CSV line.
 */
package gr.welbevex.ailab.RDFizer;

import static org.junit.Assert.assertEquals;

import gr.welbevex.ailab.Connectors.csvConnector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.util.CloseableIterator;
import org.junit.Test;

public class StreamToFlinkTest {

	@Test
	public void localFlinkJobReceivesEveryRecord() throws Exception {
		Path csv = Files.writeString(Files.createTempFile("boats", ".csv"), "1,Aurora\n2,Thalassa\n3,Nereid\n");
		HashMap<String, String> settings = new HashMap<String, String>();
		// No skip is set, so the first line counts as data too.
		settings.put("dataSource", csv.toString());
		StreamToFlink source = new StreamToFlink();
		source.setConnector(new csvConnector(), settings);
		StreamExecutionEnvironment env = StreamExecutionEnvironment.createLocalEnvironment(1);
		List<String> received = new ArrayList<String>();
		// executeAndCollect starts the job, and the try closes the iterator when all records have
		// been read.
		try (CloseableIterator<String[]> records = env.addSource(source).executeAndCollect()) {
			records.forEachRemaining(r -> received.add(Arrays.toString(r)));
		}
		assertEquals(Arrays.asList("[1, Aurora]", "[2, Thalassa]", "[3, Nereid]"), received);
	}
}
