/*
 * Runs the socket-serving NetCDF weather connector inside an RDFizer thread and checks it from
 * both sides. A converter thread started by RDFizer_manager.main sends remote weather calls for
 * two positions, and the weather service writes one triple for each grid point it answered. Two
 * grid files in subfolders of a temporary folder differ only in their time, so which file is open
 * shows which one the connector selected.
 */
package gr.welbevex.ailab.Connectors;

import static gr.welbevex.ailab.StartsTest.isOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import gr.welbevex.ailab.RDFizer_manager;
import gr.welbevex.ailab.StartsTest;
import gr.welbevex.ailab.RDFizer.RDFizer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

import GraphTemplate.Remote.RemoteCallManager;
import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

public class NetCDFConnectorTest {

	/** A 3 x 3 grid that many hours after 2020-01-01 00:00 UTC, in a NetCDF file with the ending the connector looks for. */
	static Path writeGrid(Path file, double hours) throws Exception {
		// Every dimension and variable is declared before create() fixes the layout; values are
		// written only after it.
		NetcdfFileWriteable f = NetcdfFileWriteable.createNew(file.toString(), false);
		Dimension time = f.addDimension("time", 1);
		Dimension height = f.addDimension("height_above_ground", 1);
		Dimension lat = f.addDimension("lat", 3);
		Dimension lon = f.addDimension("lon", 3);
		f.addVariable("time", DataType.DOUBLE, new Dimension[] { time });
		f.addVariableAttribute("time", "units", "hours since 2020-01-01T00:00:00Z");
		f.addVariable("height_above_ground", DataType.FLOAT, new Dimension[] { height });
		f.addVariable("lat", DataType.FLOAT, new Dimension[] { lat });
		f.addVariable("lon", DataType.FLOAT, new Dimension[] { lon });
		String[] fields = { "Temperature_height_above_ground", "Dewpoint_temperature_height_above_ground",
				"U-component_of_wind_height_above_ground", "V-component_of_wind_height_above_ground" };
		for (String v : fields)
			f.addVariable(v, DataType.FLOAT, new Dimension[] { time, height, lat, lon });
		f.addVariable("Pressure_surface", DataType.FLOAT, new Dimension[] { time, lat, lon });
		f.create();
		f.write("time", Array.factory(new double[] { hours }));
		f.write("height_above_ground", Array.factory(new float[] { 2 }));
		f.write("lat", Array.factory(new float[] { 37, 37.5f, 38 }));
		f.write("lon", Array.factory(new float[] { 23, 23.5f, 24 }));
		for (int i = 0; i < fields.length; i++) {
			float[] values = new float[9];
			// Field i holds 100*i+j at cell j, row-major over lat then lon. The centre cell (37.5,
			// 23.5) is j=4, so it holds 4 for temperature, 204 for U and 304 for V.
			for (int j = 0; j < 9; j++)
				values[j] = 100 * i + j;
			f.write(fields[i], Array.factory(DataType.FLOAT, new int[] { 1, 1, 3, 3 }, values));
		}
		// Surface pressure has no height dimension, and only its centre cell holds 101325.
		f.write("Pressure_surface", Array.factory(DataType.FLOAT, new int[] { 1, 3, 3 }, new float[] { 0, 1, 2, 3, 101325, 5, 6, 7, 8 }));
		f.close();
		return file;
	}

	@Test
	public void socketAnswersTheRemoteWeatherCallsOfAThreadFolderRunByTheManager() throws Exception {
		Path dir = Files.createTempDirectory("weather");
		Path first = writeGrid(Files.createDirectory(dir.resolve("2020")).resolve("gfs.grb2"), 0);
		// the newest file is the one loaded at the start
		Path newest = writeGrid(Files.createDirectory(dir.resolve("2020b")).resolve("gfs.grb2"), 24);
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("dataSource", dir.toString());
		Connector c = ConnectorFactory.getConnectorByName("NetCFDConnectorSocket");
		c.setSettings(settings);
		RDFizer service = new RDFizer("weather", "lat,lon,height,time,dir,speed,temp,dew,pressure".split(","),
				":weather_?lat_?lon_?height_?time :temperature \"?temp\" ; :windSpeed \"?speed\" ; :windDirection \"?dir\" ; :pressure \"?pressure\" .");
		Path out = dir.resolve("weather.ttl");
		service.toFile = out.toString();
		service.setConnector(c);
		service.start();
		// Waits up to ten seconds until the service thread's stack shows accept, a sign the
		// connector is waiting for a call.
		for (int i = 0; i < 100 && Arrays.stream(service.getStackTrace()).noneMatch(f -> f.getMethodName().equals("accept")); i++)
			Thread.sleep(100);
		// once indexed, only the newest file is open
		assertFalse(isOpen(first));

		// a thread folder that the manager's start runs from ./Threads
		Path t = Files.createDirectories(Paths.get("Threads", "weather_manager_test"));
		Files.writeString(t.resolve("data.csv"), "1,37.6,23.4,1577840000\n2,37.6,23.4,1577900000\n");
		Files.writeString(t.resolve("Template.q"), "?w = remote:weather(lat,lon,\"0\",time)\n:pos_?id :weather ?w .\n");
		Files.writeString(t.resolve("vars.lst"), "id,lat,lon,time\n");
		Files.writeString(t.resolve("input.src"), "csvConnector\ndataSource=" + t.resolve("data.csv") + "\n");
		// The registry is cleared so the manager starts with no remote calls left from earlier
		// runs.
		RemoteCallManager.getRemoteCallRegistry().clear();
		// As a daemon, the manager thread cannot keep the JVM alive after the test ends.
		Thread manager = new Thread(() -> RDFizer_manager.main(new String[0]));
		manager.setDaemon(true);
		manager.start();
		File output = t.resolve("output.ttl").toFile();
		try {
			for (int i = 0; i < 100 && output.length() == 0; i++)
				Thread.sleep(100);
			StartsTest.waitFor(t.toString());
			// The first row's position 37.6, 23.4 comes back as the nearest grid point 37.5, 23.5
			// at height 0 and the first file's time. The second row, whose time is later, gets
			// unknown_weather.
			assertEquals(":pos_1 :weather :weather_37.5_23.5_0.0_1577836800 .\n:pos_2 :weather :unknown_weather .\n",
					Files.readString(output.toPath()));
			// the first answer switched to the first file and closed the newest
			assertFalse(isOpen(newest));
		} finally {
			// The thread folder is emptied and removed, and Threads is deleted only if it is then
			// empty, which leaves the working directory as before.
			for (File f : t.toFile().listFiles())
				f.delete();
			Files.delete(t);
			new File("Threads").delete();
		}
		// The speed is the length of the wind vector, sqrt(204² + 304²) ≈ 366.104, while 4.0 and
		// 101325.0 are the centre cell's temperature and pressure.
		for (int i = 0; i < 100 && Files.size(out) == 0; i++)
			Thread.sleep(100);
		// u 204, v 304: a wind from the south-west
		assertEquals(":weather_37.5_23.5_0.0_1577836800 :temperature \"4.0\" ; :windSpeed \"366.10382\" ;"
				+ " :windDirection \"213.8637\" ; :pressure \"101325.0\" .\n", Files.readString(out));
	}
}
