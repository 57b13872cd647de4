package GallaVex.FCS;

import java.util.ArrayList;

/**
 * An "and" combination of windows in the gating area
 */
public class FCS_boolean_and  implements FCS_containing {
	private ArrayList <FCS_containing> theParts = new ArrayList<>();
	
	public FCS_boolean_and() {
	}
	
	public void addPart(FCS_containing paramContain) {
		if (paramContain != null) theParts.add(paramContain);
	}
	

	@Override
	public boolean contains(double[] currEvent) {
		for (FCS_containing currentPart : theParts) {
			if (!currentPart.contains(currEvent)) {
				return false;
			}
		}
		// With no parts every event matches.
		return true;
	}

	@Override
	public String toString() {
		StringBuilder returnString = new StringBuilder();
		returnString.append("(");
		for (FCS_containing currentOb : theParts) {
			returnString.append(currentOb.toString());
			returnString.append(" and ");
		}
		// Removes the trailing " and "; with no parts there is none, which gives "()".
		if (!theParts.isEmpty()) {
			returnString.setLength(returnString.length() - 5);
		}
		
		returnString.append(")");
		return returnString.toString();
	}
}
