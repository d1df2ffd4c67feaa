/*
 * Writes small shapefiles with the h2gis driver and reads them through three shape connectors by
 * name, using the helpers of ConnectorsTest. The same three triangles, marked marine 1, 0 and 2,
 * feed the generic and protected-area connectors, and a point file feeds the port connector. Each
 * test checks the field values, the geometry column and, with ogc=true, the OGC form of the
 * geometry.
 */
package gr.welbevex.ailab.Connectors;

import static gr.welbevex.ailab.Connectors.ConnectorsTest.assertRecords;
import static gr.welbevex.ailab.Connectors.ConnectorsTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.h2gis.functions.io.dbf.internal.DbaseFileHeader;
import org.h2gis.functions.io.shp.internal.SHPDriver;
import org.h2gis.functions.io.shp.internal.ShapeType;
import org.junit.Test;
import org.locationtech.jts.io.WKTReader;

public class ShapefileConnectorsTest {

	/** Writes a shapefile whose rows are a WKT geometry followed by the columns' values. */
	static String shapefile(ShapeType type, String[] columns, String[]... rows) throws Exception {
		// Each call makes its own temporary folder, so the files written for one test never meet
		// another's.
		File shp = new File(Files.createTempDirectory("shapes").toFile(), "shapes.shp");
		DbaseFileHeader header = new DbaseFileHeader();
		for (String c : columns)
			header.addColumn(c, 'C', 40, 0);
		header.setNumRecords(rows.length);
		SHPDriver driver = new SHPDriver();
		driver.initDriver(shp, type, header);
		for (String[] row : rows) {
			Object[] values = new Object[row.length];
			System.arraycopy(row, 0, values, 0, row.length);
			// The first cell is replaced by the JTS geometry parsed from the WKT; the remaining
			// cells stay strings for the 40-character text columns.
			values[0] = new WKTReader().read(row[0]);
			driver.insertRow(values);
		}
		driver.close();
		return shp.getPath();
	}

	static final String[][] AREAS = { { "POLYGON ((0 0, 0 1, 1 1, 0 0))", "Kea", "1" },
			{ "POLYGON ((2 2, 2 3, 3 3, 2 2))", "Lake", "0" }, { "POLYGON ((4 4, 4 6, 6 6, 4 4))", "Gulf", "2" } };

	@Test
	public void genericShapesGiveTheirFieldsAndGeometryWithOrWithoutOGC() throws Exception {
		String shp = shapefile(ShapeType.POLYGON, new String[] { "NAME", "MARINE" }, AREAS);
		String[] settings = { "dataSource=" + shp, "inputVariables=NAME, MARINE", "entity=the_geom", "geomNamespace=http://example.org/geom" };
		List<String[]> records = read("GenericShapeConnector", settings);
		assertEquals(3, records.size());
		assertEquals("Kea", records.get(0)[0]);
		assertEquals("1", records.get(0)[1]);
		assertTrue(records.get(0)[2].matches("<http://example.org/geom/\\d+>"));
		// The plain geometry column holds the shape's bounding rectangle: the triangle 0 0, 0 1, 1
		// 1 comes back with the corner 1 0 added.
		assertEquals("POLYGON ((0 0, 0 1, 1 1, 1 0, 0 0))", records.get(0)[3]);
		// With ogc=true the fourth element instead holds the original triangle as a multipolygon,
		// prefixed by its reference system URI.
		String[] ogc = read("GenericShapeConnector", settings[0], settings[1], settings[2], settings[3], "ogc=true").get(2);
		assertEquals("<http://www.opengis.net/def/crs/EPSG/0/4326> MULTIPOLYGON (((4 4, 4 6, 6 6, 4 4)))|2|2|F|F|T|2", ogc[3]);
	}

	@Test
	public void wdpaKeepsOnlyMarineAreasWithOrWithoutOGC() throws Exception {
		String shp = shapefile(ShapeType.POLYGON, new String[] { "NAME", "MARINE" }, AREAS);
		List<String[]> records = read("WDPAConnector", "dataSource=" + shp, "inputVariables=NAME", "entity=the_geom",
				"geomNamespace=http://example.org/geom");
		// Lake has MARINE 0 and is dropped, which leaves Kea and Gulf.
		assertEquals(2, records.size());
		assertEquals("Kea", records.get(0)[0]);
		assertEquals("Gulf", records.get(1)[0]);
		// With only one field requested, the geometry text sits at index 2, again as the bounding
		// rectangle of the triangle.
		assertEquals("POLYGON ((4 4, 4 6, 6 6, 6 4, 4 4))", records.get(1)[2]);
		// with OGC: the fields (named with spaces after the commas), the geometry, then its OGC description
		String[] ogc = read("WDPAConnector", "dataSource=" + shp, "inputVariables=NAME, MARINE", "entity=the_geom",
				"geomNamespace=http://example.org/geom", "ogc=true").get(1);
		assertEquals("Gulf", ogc[0]);
		assertEquals("2", ogc[1]);
		assertTrue(ogc[2].matches("<http://example.org/geom/\\d+>"));
		assertEquals("<http://www.opengis.net/def/crs/EPSG/0/4326> MULTIPOLYGON (((4 4, 4 6, 6 6, 4 4)))|2|2|F|F|T|2", ogc[3]);
	}

	@Test
	public void wpiGivesEachPort() throws Exception {
		String shp = shapefile(ShapeType.POINT, new String[] { "PORT_NAME", "LATITUDE", "LONGITUDE", "COUNTRY" },
				new String[] { "POINT (23.6 37.9)", "Piraeus", "37.9", "23.6", "GR" },
				new String[] { "POINT (-4.5 48.4)", "Brest", "48.4", "-4.5", "" });
		List<String[]> records = read("WPIConnector", "dataSource=" + shp);
		// Country and geometry come back wrapped in double quotes, and an empty country becomes an
		// empty quoted string.
		assertArrayEquals(new String[] { "Piraeus", "37.9", "23.6", "\"GR\"", "\"POINT (23.6 37.9)\"" }, records.get(0));
		assertRecords(records.subList(1, 2), new String[] { "Brest", "48.4", "-4.5", "\"\"", "\"POINT (-4.5 48.4)\"" });
		// a shapefile that cannot be read fails to open
		assertThrows(IOException.class, () -> read("WPIConnector", "dataSource=" + shp + ".none"));
	}
}
