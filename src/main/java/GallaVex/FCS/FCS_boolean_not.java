package GallaVex.FCS;

/**
 * A "not" negation of a window in the gating area
 */
public class FCS_boolean_not implements FCS_containing {
	private FCS_containing thePart = null;

	@SuppressWarnings("unused")
	private FCS_boolean_not() {
		// cannot be created this way
	}
	
	public FCS_boolean_not(FCS_containing paramContain) {
		// The part must not be null, because contains and toString use it without a check.
		if (paramContain == null) throw new NullPointerException();
		thePart = paramContain;
	}
	

	@Override
	public boolean contains(double[] currEvent) {
		return !thePart.contains(currEvent);
	}

	@Override
	public String toString() {
		return "(not " + thePart.toString() + ")";
	}
}
