/*
 * Checks removeDuplicates, the two flight filters and the Turtle-to-N-Triples conversion on small
 * temporary files. Each call writes a file whose name comes from its arguments or its input, and
 * the test reads that file back. isOpen then confirms that the input was closed.
 */
package gr.welbevex.ailab.RDFizer;

import static gr.welbevex.ailab.StartsTest.isOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Test;

public class RDFutilsAndFiltersTest {

	@Test
	public void removeDuplicatesKeepsEveryKeyOnceWithTheFullerRow() throws Exception {
		Path in = Files.writeString(Files.createTempFile("ports", ".csv"), "id,name\n1,Piraeus\n2,Brest\n2,Brest port\n");
		Path out = Files.createTempFile("unique", ".csv");
		// The key "ID" matches the header "id" regardless of case; fields come out joined by ", ",
		// and of the two rows keyed 2 the longer one is kept.
		RDFutils.removeDuplicates(in.toString(), "ID", out.toString());
		assertEquals(Arrays.asList("id, name", "1, Piraeus", "2, Brest port"), Files.readAllLines(out));
		// a missing input leaves the output as it was
		RDFutils.removeDuplicates(in + ".missing", "ID", out.toString());
		assertEquals(Arrays.asList("id, name", "1, Piraeus", "2, Brest port"), Files.readAllLines(out));
		// a row shorter than the key's column stops the scan and the file is closed
		Files.writeString(in, "id,name\n1,Piraeus\n2\n");
		RDFutils.removeDuplicates(in.toString(), "name", out.toString());
		assertEquals(Arrays.asList("id, name", "1, Piraeus"), Files.readAllLines(out));
		assertFalse(isOpen(in));
	}

	@Test
	public void filtersKeepTheWeekFromItsFirstMillisecondBetweenSpanishAirports() throws Exception {
		String week = "1460635200000";
		String start = String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2016-04-11 00:00:00").getTime());
		String row = ",A,B,C,D,E,F,G,H,";
		// After this padding the airports sit in columns 10 and 11; row 2 flies to EGLL, row 3 has
		// an earlier time, row 4 is too short, and row 5 is 2016-04-11 00:00:00 in the default
		// time zone.
		Path in = Files.writeString(Files.createTempFile("flights", ".csv"), "1," + week + row + "LEMD,LEBL\n"
				+ "2," + week + row + "LEMD,EGLL\n" + "3,1460000000000" + row + "LEMD,LEBL\n" + "4," + week + ",short\n"
				+ "5," + start + row + "LEMD,LEBL\n");
		filterFunctions.filterIFS(in.toString());
		assertEquals(Arrays.asList("1," + week + row + "LEMD,LEBL", "5," + start + row + "LEMD,LEBL"),
				Files.readAllLines(Path.of(in + ".filtered")));
		assertFalse(isOpen(in));
		// filterDate overwrites the same .filtered file and checks only the time, so row 2 now
		// stays.
		filterFunctions.filterDate(in.toString());
		assertEquals(Arrays.asList("1," + week + row + "LEMD,LEBL", "2," + week + row + "LEMD,EGLL", "5," + start + row + "LEMD,LEBL"),
				Files.readAllLines(Path.of(in + ".filtered")));
		assertFalse(isOpen(in));
	}

	@Test
	public void convertLeavesOutALineThatIsNotTurtleAndGoesOn() throws Exception {
		Path in = Files.writeString(Files.createTempFile("boats", ".ttl"), ":a :b :c .\n:a :b\n:d :e :f .\n");
		// ":a :b" is not a full triple, so it is left out; the lines around it still come out with
		// full IRIs taken from the prefix.
		convert2Triples.convert("@prefix : <http://example.org/> .", in.toString());
		assertEquals(Arrays.asList("<http://example.org/a> <http://example.org/b> <http://example.org/c> .",
				"<http://example.org/d> <http://example.org/e> <http://example.org/f> ."), Files.readAllLines(Path.of(in + ".nt")));
	}
}
