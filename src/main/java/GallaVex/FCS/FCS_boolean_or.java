package GallaVex.FCS;

import java.util.ArrayList;

/**
 * An "or" combination of windows in the gating area
 */
public class FCS_boolean_or implements FCS_containing {
	private ArrayList <FCS_containing> theParts = new ArrayList<>();
	
	public FCS_boolean_or() {
	}

	public void addPart(FCS_containing paramContain) {
		if (paramContain != null) theParts.add(paramContain);
	}
	

	@Override
	public boolean contains(double[] currEvent) {
		for (FCS_containing current : theParts) {
			if (current.contains(currEvent)) {
				return true;
			}
		}
		// With no parts no event matches.
		return false;
	}

	@Override
	public String toString() {
		StringBuilder returnString = new StringBuilder();
		returnString.append("(");
		for (FCS_containing currentOb : theParts) {
			returnString.append(currentOb.toString());
			returnString.append(" or ");
		}
		// Removes the trailing " or "; with no parts there is none, which gives "()".
		if (!theParts.isEmpty()) {
			returnString.setLength(returnString.length() - 4);
		}
		
		returnString.append(")");
		return returnString.toString();
	}
}
