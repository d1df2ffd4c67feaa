/*
 * Turns each CSV line into a sector configuration record whose id comes from csvConnector's cntr.
 */
package gr.welbevex.ailab.Connectors;

public class SectorConnectorNew extends csvConnector {

	@Override
	public String[] Next() {
		
		String[] splittedLine = nextLine.split(delimiter);
		String CID = ":Configuration_"+Integer.toString(cntr);
		// With fields D, S1, T1, T2, 40 the start is "D T1", the end "D T2", the identifier S1 and
		// the capacity 40.
		String startTime = splittedLine[0] + " " + splittedLine[2];
		String endTime = splittedLine[0] + " " + splittedLine[3];
		String capacity = splittedLine[4];
		String identifier = splittedLine[1];

		String []returnArray = {CID,startTime,endTime,identifier,capacity};
		
		return returnArray;
		
	}

	@Override
	public String getType() {
		return "SectorConnectorNew";
	}

	
	
}
