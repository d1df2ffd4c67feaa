package gr.welbevex.ailab.metaData;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class SpatialAndTemporalStatsTest {

	@Test
	public void resolutionIsTheShortestDistanceInMeters() {
		SpatialStats three = new SpatialStats(new HashSet<String>(Arrays.asList("POINT(0 0)", "POINT(0 1)", "POINT(0 3)")));
		assertEquals(111194.9, Double.valueOf(three.getResolution()), 0.1);
		assertEquals("\"N/A\"", new SpatialStats(new HashSet<String>(Arrays.asList("POINT(0 0)"))).getResolution());
	}

	@Test
	public void durationsStartWithP() {
		tempManager t = new tempManager();
		assertEquals("\"PT5S\"^^xsd:duration", t.asXSDduration(5));
	}
}
