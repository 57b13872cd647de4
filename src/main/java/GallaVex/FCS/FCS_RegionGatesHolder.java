package GallaVex.FCS;

import java.awt.Color;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dorbeVan.staticMethods;

/**
 * Holds regions and gates
 */
public class FCS_RegionGatesHolder {
	private final ArrayList<FCS_region> regions = new ArrayList<FCS_region>();
	private final ArrayList<FCS_gate> gates = new ArrayList<FCS_gate>();
	private final ArrayList<FCS_gate> validGates = new ArrayList<FCS_gate>();
	
	public static final String XML_name = "Regions_and_Gates";
	private static final int black = Color.BLACK.getRGB();

	public FCS_RegionGatesHolder() {
		// no code needed
	}
	
	/**
	 * Add the specified region and change the name if needed
	 * 
	 * @param paramRegion The region to add
	 */
	public void add(FCS_region paramRegion) {
		String name = paramRegion.getName();

		// A null, empty or taken name is replaced by the first free "R<n>", starting at the
		// current region count; e.g. with 3 regions it tries R3, R4 and so on.
		if (	(name == null)	|| name.isEmpty() || nameExists(name))	{
			int n = regions.size() - 1;
			do {
				n = n+1;
				name = "R" + n;
			} while (nameExists(name));
			paramRegion.setName(name);
		}
		regions.add(paramRegion);
		// Adding a region can make gates that name it decode and become valid.
		updateGates(null);
	}
	
	public void deleteGate(FCS_gate gate) {
		gates.remove(gate);
		updateGates(null);
	}

	/**
	 * Check if the given name is used by any other region or gate
	 * @param paramName The name to check
	 * @return true if the name exists
	 */
	public boolean nameExists(String paramName) {
		// Names are compared case-insensitively, and regions and gates share one name space.
		paramName = paramName.toLowerCase();
		for (FCS_region currentRegion: regions) {
			if (currentRegion.getName().toLowerCase().equals(paramName)) {
				return true;
			}
		}
		for (FCS_gate currentGate: gates) {
			if (currentGate.getName().toLowerCase().equals(paramName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Add a gate and change the name if needed
	 * @param paramGate The gate to add
	 */
	public void add(FCS_gate paramGate) {
		String name = paramGate.getName();
		if (	(name == null)	|| name.isEmpty() || nameExists(name))	{
			// Gate numbering starts from the region count, not the gate count, and the loop skips
			// any name already taken.
			int n = regions.size() - 1;
			do {
				n = n+1;
				name = "G" + n;
			} while (nameExists(name));
			paramGate.setName(name);
		}
		gates.add(paramGate);
		updateGates(null);
	}
	
	public ArrayList<FCS_region> getRegions() {
		// Returns a shallow copy, so callers can reorder the list without changing this holder but
		// still share the region objects.
		return (ArrayList<FCS_region>) regions.clone();
	}
	
	public FCS_region getRegion(int index) {
		return regions.get(index);
	}
	
	public ArrayList<FCS_gate> getGates() {
		return (ArrayList<FCS_gate>) gates.clone();
	}
	
	public FCS_gate getGate(int index) {
		// Out-of-range indices return null here, unlike getRegion(int), which throws.
		if (index < 0) return null;
		if (index >= gates.size()) return null;
		return gates.get(index);
	}
	
	public int getRegionsCount() {
		return regions.size();
	}
	
	public int getGatesCount() {
		return gates.size();
	}

	/**
	 * Returns a list of all regions containing the specified values
	 * @param event containing the values for all measured dimensions
	 * @return A List of all region indices containing the given values
	 */
	public ArrayList<Integer> regionsContaining(double[] event) {
		ArrayList<Integer> result = new ArrayList<>(0);
		int m = getRegionsCount();
		for (int i = 0; i < m; i++) {
			if (regions.get(i).contains(event))	{
				result.add(i);
			}
		}
		return result;
	}

	/**
	 * Returns a list of all valid gates containing the specified values
	 * @param event A row of measured values (all dimensions)
	 * @return A List of all gate indices containing the given values
	 */
	public ArrayList<Integer> gatesContaining(double[] event) {
		ArrayList<Integer> result = new ArrayList<>(0);
		for (FCS_gate currentGate : validGates) {
			if (currentGate.contains(event)) {
				// The result holds positions in the full gates list, not in validGates.
				result.add(gates.indexOf(currentGate));
			}
		}
		return result;
	}
	
	/**
	 * Returns the color of the first valid gate containing the values given
	 * @param event the event data
	 * @return the RGB color of the gate (black if none)
	 */
	public int colorFirstGateContaining(double[] event) {
		// Gate order decides the color: the earliest valid gate in the list wins.
		for (int i = 0; i < validGates.size() ; i++) {
			FCS_gate currGate = validGates.get(i);
			if (currGate.contains(event)) {
				return currGate.getColor();
			}
		}
		return black;
	}

	public void moveGate(int gateIndex, int step) {
		// The gate is removed before it is reinserted, so gateIndex + step must be between 0 and
		// the size after removal.
		FCS_gate toMove = gates.remove(gateIndex);
		gates.add(gateIndex + step, toMove);
		
		// validGates is rebuilt in the new order of gates so that the first-match color follows
		// the reordering.
		ArrayList<FCS_gate> newValid = new ArrayList<>();
		for (int i = 0; i < gates.size() ; i++) {
			FCS_gate currGate = gates.get(i);
			if (validGates.contains(currGate)) {
				newValid.add(currGate);
			}
		}
		validGates.clear();
		validGates.addAll(newValid);
	}

	/**
	 * Returns the gate color 
	 * @param paramGate Gate # to check
	 * @return RGB color value
	 */
	public int getGatesColor(int paramGate) {
		return gates.get(paramGate).getColor();
	}
	
	/**
	 * Add an XML node containing all the Regions and Gates
	 * @param parent The parent node
	 */
	public void toXML(Node parent) {
		Node r = staticMethods.addNode(parent, XML_name, null);
		for (FCS_region currentRegion : regions) {
			currentRegion.toXML(r);
		}
		for (FCS_gate currentGate : gates) {
			currentGate.toXML(r);
		}
}
	
	/**
	 * Return a FCS_RegionGatesHolder with the gates and regions specified through an XML node
	 * @param sourceNode The XML node holding the FCS_RegionGatesHolder data
	 * @return A holder with the data (null if the node is null)
	 */
	public static FCS_RegionGatesHolder fromXML(Node sourceNode) {
		if (sourceNode == null) return null;
		FCS_RegionGatesHolder returnData = new FCS_RegionGatesHolder();

		// All regions are loaded in a first pass, so that gate strategies can resolve region names
		// whatever the order of nodes in the XML.
		NodeList nL = sourceNode.getChildNodes();
		for (int i = 0; i < nL.getLength(); ++i) {
			Node current = nL.item(i);
			if (current.getNodeName().equals(FCS_region.XML_name)) {
				FCS_region newRegion = FCS_region.fromXML(current, returnData);
				if (newRegion != null) {
					returnData.regions.add(newRegion);
				}
			}
		}
		for (int i = 0; i < nL.getLength(); ++i) {
			Node current = nL.item(i);
			if (current.getNodeName().equals(FCS_gate.XML_name)) {
				FCS_gate newGate = FCS_gate.fromXML(current, returnData);
				if (newGate != null) {
					returnData.gates.add(newGate);
				}
			}
		}

		// Gates are decoded while others are still loading, so validity is rechecked once every
		// gate is present.
		returnData.updateGates(null);
		return returnData;
	}

	public void deleteRegion(FCS_region currRegion) {
		regions.remove(currRegion);
		// Removing a region can invalidate every gate that names it, directly or through another
		// gate.
		updateGates(null);		// check if gate validity has changed
		setValidGatesList();
	}

	public Integer indexOf(FCS_region theRegion) {
		return regions.indexOf(theRegion);
	}
	public Integer indexOf(FCS_gate theGate) {
		return gates.indexOf(theGate);
	}

	/**
	 * Find the valid gate with given name
	 * @param paramName name of gate
	 * @return the gate (null if not found)
	 */
	public FCS_gate getGate(String paramName) {
		// Only valid gates are found by name, so a strategy that names an invalid gate fails to
		// decode. Each gate's own validity is read, as validGates is only rebuilt after a refresh.
		for (FCS_gate currentGate : gates) {
			if (currentGate.isValid() && currentGate.getLowerCaseName().equals(paramName.toLowerCase())) {
				return currentGate;
			}
		}
		return null;
	}

	/**
	 * Find the region with given name
	 * @param paramName name of region
	 * @return the region (null if not found)
	 */
	public FCS_region getRegion(String paramName) {
		for (FCS_region currentRegion : regions) {
			if (currentRegion.getLowerCaseName().equals(paramName.toLowerCase())) {
				return currentRegion;
			}
		}
		return null;
	}

	public void updateGates(FCS_gate excluded) {
		for (FCS_gate currentGate : gates) {
			// The excluded gate is the one whose strategy was just set, so its own fresh decode is
			// not repeated.
			if (currentGate != excluded) {
				// Each gate is updated in list order, so a gate that depends on a later gate may
				// see that gate's old validity.
				currentGate.updateValidity();
			}
		}
		setValidGatesList();
	}
	
	public void nameChanged(String oldName, String newName) {
		for (FCS_gate currentGate : gates) {
			currentGate.changeNameInStrategy(oldName, newName);
		}
		setValidGatesList();
	}

	/**
	 * This must run after any change to validity, because the contains and color lookups read only
	 * this list.
	 */
	private void setValidGatesList() {
		validGates.clear();
		for (FCS_gate currentGate : gates) {
    		if (currentGate.isValid()) {
    			validGates.add(currentGate);
    		}
    	}
		
	}

	/**
	 * Return a description of the gates
	 * @return an array holding the description
	 */
	public String[] getGateDescription() {
		ArrayList<FCS_gate> theGates = getGates();
		String[] gateDesc = new String[theGates.size()];
		for (int i = 0; i < gateDesc.length; i++) {
			FCS_gate currGate = theGates.get(i);
			
			if (currGate.isValid()) {
				gateDesc[i] = "<html>";
			}
			else {
				// Invalid gates are shown grey and italic.
				gateDesc[i] = "<html><font color=\"#AAAAAA\"><i>";
			}
			gateDesc[i] += currGate.getName() + " = " + currGate.getStrategy();
			if (currGate.isValid()) {
				gateDesc[i] += "</html>";
			}
			else {
				gateDesc[i] += "</color></i></html>";
			}
		}
		return gateDesc;
	}

	/**
	 * Checks if any valid gates exist
	 * @return true if there are valid gates
	 */
	public boolean hasValidGates() {
		return !validGates.isEmpty();
	}
}
