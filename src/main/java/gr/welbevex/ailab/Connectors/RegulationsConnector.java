/*
 * Maps each regulation CSV line, read by csvConnector, to a record with the regulation id first
 * and its start and end last.
 */
package gr.welbevex.ailab.Connectors;

public class RegulationsConnector extends csvConnector {

	@Override
	public String[] Next() {
		// -1 keeps trailing empty columns, such as an empty description.
		String[] nextLineSplitted = nextLine.split(delimiter, -1);

		// Needs at least 15 columns; indexes 11 and 12 are not used, and a shorter line throws
		// ArrayIndexOutOfBoundsException.
		String dateReference = nextLineSplitted[0];
		String RegulationStart = nextLineSplitted[1];
		String RegulationId = nextLineSplitted[2];
		String TrafficVolumeSet = nextLineSplitted[3];
		String ReferenceLocation = nextLineSplitted[4];
		String ReferenceLocationType = nextLineSplitted[5];
		String TrafficVolume = nextLineSplitted[6];
		String RegulationEnd = nextLineSplitted[7];
		String RegulationActivity = nextLineSplitted[8];
		String RegulationCancelTime = nextLineSplitted[9];
		String RegulationDuration = nextLineSplitted[10];
		String RegulationReasonCode  = nextLineSplitted[13];
		String RegulationDescription = nextLineSplitted[14];

		return new String[]{RegulationId, dateReference, TrafficVolumeSet, ReferenceLocation, ReferenceLocationType, TrafficVolume,
				RegulationActivity, RegulationCancelTime, RegulationDuration, RegulationReasonCode, RegulationDescription,
				RegulationStart, RegulationEnd};

	}

	@Override
	public String getType() {
		return "RegulationsConnector";
	}

}
