package GallaVex.FCS;

/**
 * A reference to a named region or gate in the gating area
 */
public class FCS_boolean implements FCS_containing {
	private String regionGateName = null;
	/**
	 * Resolved once at construction, so regions or gates added later under this name are not
	 * picked up.
	 */
	private FCS_containing RegionGate;
	
	@SuppressWarnings("unused")
	private FCS_boolean() {
		// cannot be created this way
	}
	
	public FCS_boolean(FCS_RegionGatesHolder paramRaG, String paramName) {
		if ((paramRaG == null) || (paramName == null)) {
			throw new IllegalArgumentException();
		}
		regionGateName = paramName;
		// Regions are looked up first, so a region hides a valid gate of the same name.
		RegionGate = paramRaG.getRegion(paramName);
		if (RegionGate == null) {
			RegionGate = paramRaG.getGate(paramName);
		}
	}
	
	@Override
	public boolean contains(double[] currEvent) {
		if (RegionGate != null) {
			return RegionGate.contains(currEvent);
		}
		return false;
	}

	@Override
	public String toString() {
		if (regionGateName != null) {
			return "\"" + regionGateName + "\"";
		}
		return "null";
	}
}
