/*
 * Checks the spatial and temporal resolutions the metadata code derives and how metaDataManager
 * writes them as Turtle. The expected distances are great-circle ones on a 6371 km sphere, with
 * WKT points read as lon lat. The temporal resolution is the smallest gap between sorted times,
 * written as an xsd:duration.
 */
package gr.welbevex.ailab.metaData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.Test;

public class SpatialAndTemporalStatsTest {

	@Test
	public void resolutionIsTheShortestDistanceInMeters() {
		// The nearest pair differs by 0.1° of lon and 0.2° of lat near lat 38, about 8.76 km by
		// 22.24 km, which gives about 23.90 km.
		SpatialStats three = new SpatialStats(new HashSet<String>(Arrays.asList("POINT(23.6 37.9)", "POINT(23.7 38.1)", "POINT(25 35)")));
		assertEquals(23902.9, Double.valueOf(three.getResolution()), 0.1);
		assertEquals("N/A", new SpatialStats(new HashSet<String>(Arrays.asList("POINT(0 0)"))).getResolution());
		// two points that the first blocking pass already separates
		assertEquals(1111949.3, Double.valueOf(new SpatialStats(new HashSet<String>(Arrays.asList("POINT(0 0)", "POINT(10 0)"))).getResolution()), 0.1);
	}

	/**
	 * Returns the first literal of that dcat property; get throws if the file has none.
	 */
	static String dcat(Path file, String property) throws Exception {
		try (FileReader in = new FileReader(file.toFile())) {
			Model model = Rio.parse(in, "", RDFFormat.TURTLE);
			return Models.objectLiteral(model.filter(null, Values.iri("http://www.w3.org/ns/dcat#" + property), null)).get().getLabel();
		}
	}

	@Test
	public void metadataFileGivesTheResolutionsAsTurtle() throws Exception {
		Path dir = Files.createTempDirectory("metadata");
		// read the same under a locale whose decimal separator is a comma
		Locale locale = Locale.getDefault();
		// Locale.GERMANY uses a comma as its decimal separator; the old default is restored in
		// finally.
		Locale.setDefault(Locale.GERMANY);
		metaDataManager m = new metaDataManager(new String[] { "id", "time", "lat", "lon" }, new String[] { "-", "unixtime", "lat", "lon" });
		try {
			m.process(new String[] { "1", "1600000000", "37.9", "23.6" });
			m.process(new String[] { "2", "1600000600", "38.1", "23.7" });
			m.process(new String[] { "3", "1600003600", "37.5", "24.0" });
			// Sorted, the times are 1600000000, 1600000600, 1600001000 and 1600003600, with gaps
			// of 600, 400 and 2600 s, so the result is 400 s, PT6M40S; the repeated point
			// 37.9/23.6 must not give a zero distance.
			m.process(new String[] { "4", "1600001000", "37.9", "23.6" });
		} finally {
			Locale.setDefault(locale);
		}
		m.write(dir.resolve("boats.ttl").toString(), "http://example.org/boats.ttl");
		// the smallest gap between neighbouring times, and the great-circle distance of the nearest points
		assertEquals("PT6M40S", dcat(dir.resolve("boats.ttl"), "temporalResolution"));
		assertEquals(23902.9, Double.valueOf(dcat(dir.resolve("boats.ttl"), "spatialResolutionInMeters")), 0.1);
		// a single point has no resolution, and the file stays Turtle
		metaDataManager one = new metaDataManager(new String[] { "lat", "lon" }, new String[] { "lat", "lon" });
		one.process(new String[] { "37.9", "23.6" });
		one.write(dir.resolve("one.ttl").toString(), "http://example.org/one.ttl");
		assertEquals("N/A", dcat(dir.resolve("one.ttl"), "spatialResolutionInMeters"));
		// The N/A must appear as a literal that is not typed xsd:decimal.
		assertFalse(Files.readString(dir.resolve("one.ttl")).contains("\"N/A\"^^xsd:decimal"));
		// a file that cannot be written fails write
		assertThrows(IOException.class, () -> one.write(dir.resolve("none/one.ttl").toString(), "http://example.org/one.ttl"));
	}

	@Test
	public void durationsAreValidXSDDurations() {
		tempManager t = new tempManager();
		assertEquals("\"PT5S\"^^xsd:duration", t.asXSDduration(5));
		assertEquals("\"P1D\"^^xsd:duration", t.asXSDduration(86400));
		assertEquals("\"P2D\"^^xsd:duration", t.asXSDduration(172800));
		// 90000 s is 86400 + 3600, one day and one hour; zero still gives PT0S.
		assertEquals("\"P1DT1H\"^^xsd:duration", t.asXSDduration(90000));
		assertEquals("\"PT0S\"^^xsd:duration", t.asXSDduration(0));
	}
}
