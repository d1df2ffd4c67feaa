/*
 * Creates connectors by class name and turns a connector into a sequential stream of its records.
 * getConnectorByName instantiates one of a fixed list of classes through its no-argument
 * constructor. scanStream then passes class-specific settings to it, calls Open, and wraps
 * hasNext/Next in an iterator so callers pull records lazily. Checked exceptions from the
 * connector surface as unchecked ones while the stream is consumed.
 */
package gr.welbevex.ailab.Connectors;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class ConnectorFactory {

	/**
	 * These are the only classes getConnectorByName can create. Each needs a no-argument
	 * constructor this class can reach; otherwise the exception is printed and the search goes on.
	 */
	private static final Class<?>[] connectors = { csvConnector.class, GenericShapeConnector.class,
			IMIS_Stream_Connector.class, JSONConnector.class, NetCFDConnectorSocket.class, RegulationsConnector.class,
			RTZJSONConnector.class, SectorConnectorNew.class, SectorFinal.class, SectorOnlyConnector.class,
			SQLiteConnector.class, TrajectoryCsvConnector.class, UMPlatformConnector.class, UMsensor.class,
			UNINOVAConnector.class, WDPAConnector.class, WPIConnector.class, XML_connector.class,
			ZenodoJSONConnector.class };

	/**
	 * A new connector whose class name is the given one, ignoring case; null when none is.
	 */
	public static Connector getConnectorByName(String name) {
		// Matching ignores case and surrounding spaces, so " csvconnector " finds csvConnector. A
		// null name throws NullPointerException.
		for (Class<?> c : connectors)
			if (c.getSimpleName().equalsIgnoreCase(name.trim()))
				try {
					// A failed construction is printed and the loop continues. Since the simple
					// names in the list are distinct, the method then ends with null.
					return (Connector) c.getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
		return null;
	}

	/**
	 * Hands the connector the settings only its own setters take, opens it and streams its
	 * records until hasNext is false. inputVariables, when null, comes from the settings.
	 */
	public static Stream<String[]> scanStream(Connector c, String[] inputVariables) throws Exception {
		HashMap<String, String> s = c.getSettings();
		// A settings value of "a, b ,c" gives {"a","b","c"}. An explicit argument always takes
		// precedence. When neither is given, inputVariables stays null and is passed on as null.
		if (inputVariables == null && s.get("inputVariables") != null) {
			inputVariables = s.get("inputVariables").split(",");
			for (int i = 0; i < inputVariables.length; i++)
				inputVariables[i] = inputVariables[i].trim();
		}
		// Only four connector types get extra settings, and the chain stops at the first type that
		// matches. Any other connector is just opened.
		if (c instanceof JSONConnector) {
			((JSONConnector) c).project(inputVariables);
			if (s.get("limit") != null)
				((JSONConnector) c).setLimit(s.get("limit"));
			if (s.get("stream") != null)
				((JSONConnector) c).isStream(Boolean.parseBoolean(s.get("stream")));
		} else if (c instanceof IMIS_Stream_Connector) {
			((IMIS_Stream_Connector) c).project(inputVariables);
			((IMIS_Stream_Connector) c).setLimit(s.get("limit"));
			if (s.get("stream") != null)
				((IMIS_Stream_Connector) c).isStream(Boolean.parseBoolean(s.get("stream")));
		} else if (c instanceof XML_connector && s.get("limit") != null) {
			((XML_connector) c).setLimit(s.get("limit"));
		} else if (c instanceof WDPAConnector && s.get("ogc") != null) {
			((WDPAConnector) c).exportOGC(true);
		}
		// Open runs here, so callers must not open the connector themselves. This method does not
		// close it; RDFizer.run calls Close once the stream ends.
		c.Open();
		// hasNext need not be repeatable for a connector: csvConnector reads a line on each call.
		// The stream therefore calls hasNext and next exactly once each per record.
		Iterator<String[]> records = new Iterator<String[]>() {
			public boolean hasNext() {
				try {
					return c.hasNext();
				} catch (IOException e) {
					// The exception is wrapped as unchecked because Iterator.hasNext cannot
					// declare IOException.
					throw new UncheckedIOException(e);
				}
			}

			public String[] next() {
				try {
					return c.Next();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		// The stream has unknown size and is sequential, so records are read in order on the
		// calling thread.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(records, Spliterator.ORDERED), false);
	}
}
