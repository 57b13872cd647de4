package GallaVex.FCS;

/**
 * Handles the basic needs of a window to be used in the gates
 */
public interface FCS_containing {
	/**
	 * Checks if the given coordinates are in a region or a gate
	 * @param currEvent The collected data for each dimension
	 * @return true if the datapoint is in the region
	 */
	boolean contains(double[] currEvent);
	
	/**
	 * Implementers must override toString, because gate strategies are rebuilt from the text it
	 * produces.
	 */
	@Override
	String toString();
}
