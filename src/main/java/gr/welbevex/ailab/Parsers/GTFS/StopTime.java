/*
 * Declares an empty class with no fields or methods of its own.
 */
package gr.welbevex.ailab.Parsers.GTFS;

public class StopTime {
	
}
