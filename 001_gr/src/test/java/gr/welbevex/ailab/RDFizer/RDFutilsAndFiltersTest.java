package gr.welbevex.ailab.RDFizer;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

public class RDFutilsAndFiltersTest {

	@Test
	public void removeDuplicatesKeepsEveryKeyOnceWithTheFullerRow() throws Exception {
		Path in = Files.writeString(Files.createTempFile("ports", ".csv"), "id,name\n1,Piraeus\n2,Brest\n2,Brest port\n");
		Path out = Files.createTempFile("unique", ".csv");
		RDFutils.removeDuplicates(in.toString(), "ID", out.toString());
		assertEquals(Arrays.asList("id, name", "1, Piraeus", "2, Brest port"), Files.readAllLines(out));
	}

	@Test
	public void filterIFSKeepsFlightsOfTheWeekBetweenSpanishAirports() throws Exception {
		String week = "1460635200000";
		String row = ",A,B,C,D,E,F,G,H,";
		Path in = Files.writeString(Files.createTempFile("flights", ".csv"), "1," + week + row + "LEMD,LEBL\n"
				+ "2," + week + row + "LEMD,EGLL\n" + "3,1460000000000" + row + "LEMD,LEBL\n" + "4," + week + ",short\n");
		filterFunctions.filterIFS(in.toString());
		assertEquals(Arrays.asList("1," + week + row + "LEMD,LEBL"), Files.readAllLines(Path.of(in + ".filtered")));
	}
}
