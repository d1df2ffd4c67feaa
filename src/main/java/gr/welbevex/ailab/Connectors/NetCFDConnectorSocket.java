/*
 * Serves weather lookups over a socket to one client, from a folder of files ending in grb2 that
 * are read through the NetCDF library. Open indexes each matching file by its time, opens the
 * latest one, then blocks until a client connects on port 4444. Each hasNext reads one request
 * line from the client. Next parses that line as latitude, longitude and time, switches the open
 * file when the time lies outside the window around the current one, reads the weather at that
 * point and writes a reply line back. hasNext must run before each Next, because Next works on the
 * line hasNext stored.
 */
package gr.welbevex.ailab.Connectors;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.NetcdfFile;

public class NetCFDConnectorSocket extends NetCDFConnector {

	private ServerSocket serverSocket = null;
	private Socket socket = null;
	private BufferedReader readFromClient = null;
	private BufferedReader readFromServer = null;
	private PrintWriter writeToClient = null;
	private String message = null;
	private int socketNo = 4444;
	/**
	 * Largest gap allowed between a requested time and currTime before another file is looked up,
	 * compared with the values getTime returns, in their unit.
	 */
	private long three_hours_window = 10800;
	private String targetExtension="grb2";
	
	/**
	 * Maps each indexed time to its file path; traverseFolder fills it and Next searches it.
	 */
	private HashMap<Long,String> filesByTime;
	/**
	 * Time of the file currently open in ncf; it starts at maxTime and is sent back in each reply.
	 */
	private long currTime;
	
	private long maxTime;
	
	/**
	 * Recursively indexes every file ending in targetExtension by the time getTime reports for it,
	 * and tracks the latest time in maxTime. Each match is opened into ncf so that getTime reads
	 * that file, then closed. If two files report the same time, the path seen last wins.
	 */
	private void traverseFolder(String folderName) throws IOException {

		File folder = new File(folderName);
		File[] listOfFiles = folder.listFiles();

		long time=0;
		String completeFilename;
		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile()) {
				String filename = listOfFiles[i].getName();

				if (filename.endsWith(targetExtension)) {

					completeFilename=folderName + "//" + filename;
					ncf = NetcdfFile.open(completeFilename);
					time = getTime();
					ncf.close();
					filesByTime.put(time, completeFilename);

					if (time>maxTime) {
						maxTime=time;
					}

				}
			} else if (listOfFiles[i].isDirectory()) {
				traverseFolder(folderName + "/" + listOfFiles[i].getName());
			}

		}

	}

	
	@Override
	public void Open() throws IOException 
	{
		maxTime=0;
		filesByTime = new HashMap<Long,String>();
		String folderName = connectionSettings.get("dataSource");
		traverseFolder(folderName);
		// At least one matching file is needed here: maxTime starts at 0, so with no match,
		// get(maxTime) finds no path.
		ncf = NetcdfFile.open(filesByTime.get(maxTime));

		currTime = maxTime;


		serverSocket = new ServerSocket(socketNo);
		serverSocket.setReuseAddress(true);
		System.out.println("Waiting for connection…");
		// accept blocks until a client connects, so Open does not return before then; only that
		// one client is served.
		socket = serverSocket.accept();
		System.out.println("Connection accepted…");
		readFromClient = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		writeToClient = new PrintWriter(socket.getOutputStream(), true);
		readFromServer = new BufferedReader(new InputStreamReader(System.in));

		// Every lookup uses this height, and it is also sent back in the reply.
		targetHeight = 0.00f;

	}
	
	@Override
	public String getType() {
		return "NetCDFSocketConnector";
	}
		
	@Override
	public boolean hasNext() throws IOException
	{
		
		// The line read here stays in message for the following Next; null means the client closed
		// its side.
		message = readFromClient.readLine();
		
		if (message != null) {
			return true;
		}
		else {
			return false;
		}
		
		

	}

	
	@Override
	public String[] Next() throws IOException, InvalidRangeException {

		// A request looks like lat_lon_x_time; the third part is not read. For 38.5_23.2_a_5000,
		// lat is 38.5, lon is 23.2 and time is 5000.
		String[] splittedString = message.split("_");

		if (splittedString.length < 4) {
			return replyUnknownWeather();
		}

		String latStr = splittedString[0];
		String lonStr = splittedString[1];
		String timeStr = splittedString[3];
		long targetTime;
		float currLat;
		float currLon;
		try {
			targetTime = Long.parseLong(timeStr.trim());
			currLat = Float.parseFloat(latStr);
			currLon = Float.parseFloat(lonStr);
		} catch (NumberFormatException e) {
			return replyUnknownWeather();
		}
		
		// With currTime 20000 and target 25000 the gap is 5000, within 10800, so the open file is
		// kept; a target of 40000 (gap 20000) starts a search.
		if (Math.abs(targetTime-currTime) > three_hours_window) {

			long closestValue = 0;
			Set<Long> keys = filesByTime.keySet();

			Iterator<Long> itr = keys.iterator();

			// Takes the first in-window time that the HashMap's unspecified iteration order
			// yields, so among several files in range the one chosen is not fixed.
			while (itr.hasNext())
			{
				long timeValue = itr.next();

				if (Math.abs(timeValue-targetTime) > three_hours_window) {
					continue;
				}
				else {
					closestValue = timeValue;
					break;
				}
			}

			// Zero means no indexed time was in range, and the client is told the weather is
			// unknown.
			if (closestValue == 0) {

				String URI_to_return = ":unknown_weather";
				writeToClient.println(URI_to_return);
				writeToClient.flush();
				return new String[]{""};
			}
			else {

				String new_filename = filesByTime.get(closestValue);
				// The old file is closed before the new one takes its place in ncf, and currTime
				// moves with it so later requests compare against the new time.
				ncf.close();
				ncf = NetcdfFile.open(new_filename);
				this.currTime = closestValue;
				
				System.out.println("Opening file " + new_filename);

			}
		}

		

		float currTemperature = getTemperature(currLat, currLon, targetHeight);
		float currPressure = getPressure(currLat, currLon, targetHeight);
		float currDew = getDewpoint_temperature(currLat, currLon, targetHeight);
		float currWindU = getWindUcomponent(currLat, currLon, targetHeight);
		float currWindV = getWindVcomponent(currLat, currLon, targetHeight);
		float currWindSpeed = getWindSpeed(currWindU,currWindV);
		float currWindDir = getWindDirection(currWindU,currWindV);

		// The reply reports the rounded position, while the values above were read with the exact
		// request coordinates.
		float targetLat = (float)roundToCloserHalfInteger(currLat);
		float targetLon = (float)roundToCloserHalfInteger(currLon);

		String URI_to_return = makeWeatherConditionURI(Float.toString(targetLat),Float.toString(targetLon), Float.toString(targetHeight), Long.toString(this.currTime));

		// A request that Next answers gets one reply line, either this URI or the unknown-weather
		// marker.
		writeToClient.println(URI_to_return);
		writeToClient.flush();

		return new String[]{Float.toString(targetLat),Float.toString(targetLon), Float.toString(targetHeight), Long.toString(this.currTime), Float.toString(currWindDir), Float.toString(currWindSpeed), Float.toString(currTemperature), Float.toString(currDew), Float.toString(currPressure)};
	}
	
		
	/**
	 * For lat 38.5, lon 23.0, height 0.0 and time 5000 this gives :weather_38.5_23.0_0.0_5000.
	 */
	public static String makeWeatherConditionURI(String lat, String lon, String targetHeight, String time) {
			return ":weather_"+lat+"_"+lon+"_"+targetHeight+"_"+time;
	}

	/**
	 * Also closes the client's connection and frees the port.
	 */
	@Override
	public void Close() {
		try {
			if (socket != null)
				socket.close();
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.Close();
	}

	/**
	 * Sends the unknown-weather marker and returns a one-element array holding an empty string,
	 * the same result Next gives when no file is in range.
	 */
	private String[] replyUnknownWeather() {
		writeToClient.println(":unknown_weather");
		writeToClient.flush();
		return new String[]{""};
	}

	
}
