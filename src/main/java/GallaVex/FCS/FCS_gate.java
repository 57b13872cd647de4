package GallaVex.FCS;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dorbeVan.staticMethods;

/**
 * A gate on the gating graph
 */
public class FCS_gate implements FCS_containing {
	private int color = Color.RED.getRGB();
	/**
	 * An empty name after fromXML means the gate is dropped.
	 */
	private String name = "";
	private String lowerCaseName = "";
	private String strategy = "";
	private FCS_RegionGatesHolder theRaG;
	private FCS_containing decodedStrategy = null;
	private String decodedStrategyString = "";

	private int imageSize = 12;
	private BufferedImage colorImage= new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_RGB);
	private ImageIcon colorImageIcon = new ImageIcon(colorImage);
	private boolean allRegionsExist = false;
	
	public static final String XML_name = "Gate";
	private static final String XML_gateName = "Name";
	private static final String XML_strategy = "Strategy";
	private static final String XML_color = "Color";
	
	private FCS_gate() {
		// cannot be called with this 
	}

	public FCS_gate(String paramName, FCS_RegionGatesHolder paramRaG) {
		if ((paramName == null) || (paramRaG == null)) {
			throw new IllegalArgumentException();
		}
		paramName = paramName.trim();
		if (paramName.isEmpty()) throw new IllegalArgumentException();
		
		// A taken name gets "-" appended until it is free, e.g. "A" becomes "A-", then "A--".
		if (paramRaG.nameExists(paramName)) {
			do {
				paramName = paramName + "-";
			}
			while (paramRaG.nameExists(paramName));
		}
		
		name = paramName;
		lowerCaseName = name.toLowerCase();
		theRaG = paramRaG;
		colorImage();
	}
	
	public int getColor() {
		return color;
	}
	
	public void setColor(int paramColor) {
		color = paramColor;
		colorImage();
	}
	
	@Override
	public boolean contains(double[] currEvent) {
		if (isValid()) {
			return decodedStrategy.contains(currEvent);
		}
		return false;
	}

	/**
	 * Add an XML node containing all the data for this gate
	 * @param parent The parent node (probably "Regions_and_gates")
	 */
	public void toXML(Node parent) {
		Node g = staticMethods.addNode(parent, XML_name, null);
		staticMethods.addNode(g, XML_gateName, name);
		staticMethods.addNode(g, XML_strategy, strategy);
		staticMethods.addNode(g, XML_color, color);
	}

	/**
	 * Returns a Gate built from the specified XML
	 * @param sourceNode The XML data for the gate
	 * @param theRaG The holder for the gate (needed to access other gates and regions)
	 * @return The built gate
	 */
	public static FCS_gate fromXML(Node sourceNode, FCS_RegionGatesHolder theRaG) {
		FCS_gate returnGate = new FCS_gate();
		// The private constructor skips the name checks, so names read from XML are used as
		// stored.
		returnGate.theRaG = theRaG;

		NodeList nL = sourceNode.getChildNodes();

		for (int i = 0; i < nL.getLength(); ++i) {
			Node current = nL.item(i);
			if (current.getNodeName().equals(XML_gateName)) {
				returnGate.name = staticMethods.getNodeText(current);
				returnGate.lowerCaseName = returnGate.name.toLowerCase();
			}
			else {
				if (current.getNodeName().equals(XML_strategy)) {
					// setStrategy runs updateGates on the holder that is still being filled, so
					// names of gates loaded later do not resolve yet.
					returnGate.setStrategy(staticMethods.getNodeText(current));
				}
				else {
					if (current.getNodeName().equals(XML_color)) {
						returnGate.setColor(staticMethods.getNodeInteger(current, Color.BLACK.getRGB()));
					}
				}
			}
		}
		if (returnGate.name.isEmpty()) {
			return null;
		}
		return returnGate;
	}

	/**
	 * Adds a prefix tag to the string
	 * @param prefix The prefix to add
	 * @param count The # of times to add it
	 * @param target The string to modify
	 */
	protected void addPrefix(String prefix, int count, StringBuilder target) {
		for (int i = 0; i < count; i++) {
			target.append(prefix);
		}
	}
	
	public String getName() {
		return name;
	}
	
	public String getLowerCaseName() {
		return lowerCaseName;
	}
	
	public boolean setName(String paramName) {
		if (paramName == null) return false;
		paramName = paramName.trim();
		
		// Quotes, parentheses and the operator words would break the strategy parser, and names
		// must be unique across regions and gates.
		if (paramName.isEmpty() ||
				paramName.contains("\"") ||
				paramName.contains("(") ||
				paramName.contains(")") ||
				paramName.toLowerCase().equals("and") ||
				paramName.toLowerCase().equals("or") ||
				paramName.toLowerCase().equals("not") ||
				theRaG.nameExists(paramName.toLowerCase())
			) {
			return false;
		}
		// Refuses a name that this gate's strategy already reaches, directly or through other
		// gates, to keep it from referring to itself.
		if (uses(paramName))	return false;
		
		String oldName = name;
		name = paramName;
		lowerCaseName = name.toLowerCase();

		theRaG.nameChanged(oldName, paramName);
		return true;
	}

	public String getStrategy() {
		return strategy;
	}
	
	public void setStrategy(String paramStrategy) {
		strategy = paramStrategy.trim();
		decodedStrategy = decode(strategy);
		if (decodedStrategy != null) {
			decodedStrategyString = decodedStrategy.toString();
			allRegionsExist = testForAvailableRG();
			// A strategy that reaches this gate's own name is rejected, so the gate stays invalid.
			if (uses(this.lowerCaseName)) { // self referential
				decodedStrategy = null;
				decodedStrategyString = "";
			}
		}
		else {
			decodedStrategyString = "";
			allRegionsExist = false;
		}
		// Other gates are revalidated because they may depend on this one.
		theRaG.updateGates(this);
	}
	
	private boolean uses(String paramName) {
		paramName = paramName.toLowerCase();
		if (decodedStrategy == null) return false;

		// Retrieve all the names the strategy uses
		ArrayList<String> theNames = getNames();
		
		for (String currentPart : theNames) {
			if (currentPart.equals(paramName)) return true;
			else {
				// The search goes through valid gates only, so a cycle through an invalid gate is
				// not detected.
				FCS_gate currentGate = theRaG.getGate(currentPart);
				if (currentGate != null) {
					if (currentGate.uses(paramName)) return true;
				}
			}
		}
		return false;
	}
	
	private FCS_containing decode(String strategy) {
		// Parsing is case-insensitive, and names are matched in lower case.
		strategy = strategy.trim().toLowerCase();
		if (strategy.isEmpty()) return null;
		char[] strategyChars = strategy.toCharArray();
		StringBuilder tempPart = new StringBuilder();
		FCS_containing firstPart = null;
		
		boolean operator = false;
		boolean notOperator = false;
		for (int i = 0; i < strategyChars.length; i++) {
			String tempName;
			if (strategyChars[i] == '(') {
				// A new start added; it runs to the bracket that closes it, past nested groups
				int depth = 0;
				i = i - 1;
				do {
					i = i+1;
					if (strategyChars[i] == '(') depth++;
					if (strategyChars[i] == ')') depth--;
					tempPart.append(strategyChars[i]);
				} while ((depth > 0) && (i < strategyChars.length - 1)); 
				if (depth > 0) {
					return null; // The formatting is wrong
				}
				tempName = tempPart.toString();
				tempPart.setLength(0);
			}
			else {
				if (strategyChars[i] == '"') {
					if (i == strategyChars.length - 1) {
						return null; // wrong formatting: no name after the quote
					}
					do {
						i = i +1;
						// Parentheses inside quoted names are rejected.
						if ((strategyChars[i] == '(') || (strategyChars[i] == ')')) {
							return null; // wrong formatting
						}
						if (strategyChars[i] != '"') tempPart.append(strategyChars[i]);
					} while ((i < strategyChars.length - 1) && (strategyChars[i] != '"')); 
					if (strategyChars[i] != '"') {
						return null; // wrong formatting
					}
					tempName = tempPart.toString().trim();
					if (tempName.isEmpty()) {
						return null; // wrong formatting
					}
					tempPart.setLength(0);
				}
				else {
					// names seperated by spaces "a b" means needs quotes for spaces
					while ((strategyChars[i] != ' ') && (strategyChars[i] != '"') && (strategyChars[i] != '(')) {
						if (strategyChars[i] == ')') {
							return null;
						}
						tempPart.append(strategyChars[i]);
						i++;
						if (i >= strategyChars.length) break;
					}
					// A quote or bracket right after the name is read by the next pass of the loop.
					if ((i < strategyChars.length) && (strategyChars[i] != ' ')) i--;
					tempName = tempPart.toString().trim();
					tempPart.setLength(0);
				}
			}
			if ((tempName == null) || tempName.isEmpty()) {
				continue;
			}
			// at this point we have either a "(...", or "blah ..." value
			if (tempName.equals("and")) { /// ===================the next part is an "and"
				if (firstPart == null) {
					return null; // first part cant be an operator
				}
				if (operator) {
					return null; // two binary operators can't follow each other
				}
				operator = true;
				notOperator = false;
				// Adjust part
				if (!(firstPart instanceof FCS_boolean_and)) {
					FCS_boolean_and newPart = new FCS_boolean_and();
					newPart.addPart(firstPart);
					firstPart = newPart;
				}
			}
			else {
				if (tempName.equals("or")) {///================the next part is an "or"
					if (firstPart == null) {
						return null; // first part cant be an operator
					}
					if (operator) {
						return null; // two binary operators can't follow each other
					}
					operator = true;
					notOperator = false; // "not a or b" means "(not a) or b"
					// Adjust part
					if (!(firstPart instanceof FCS_boolean_or)) {
						FCS_boolean_or newPart = new FCS_boolean_or();
						newPart.addPart(firstPart);
						firstPart = newPart;
					}
				}
				else {
					if (tempName.equals("not")) {///=========the next part is a "not"
						operator = true;
						notOperator = true; // handles "not" before names and "("
					}
					else { // ============+= the next part is an expression
						FCS_containing subGate = null;
						if (tempName.startsWith("(")) {
							// Removes the outer parentheses and decodes the inside recursively.
							subGate = decode(tempName.substring(1, tempName.length() - 1));
							if (subGate == null) {
								// The part didn't decode correctly
								return null;
							}
						}
						FCS_containing toAdd;
						if (subGate == null) {
							toAdd = theRaG.getRegion(tempName);
							if (toAdd == null) {
								toAdd = theRaG.getGate(tempName);
							}
						}
						else {
							toAdd = subGate;
						}
						if (toAdd == null) {
							return null; // couldnt find the region
						}
						if (notOperator) {
							toAdd = new FCS_boolean_not(toAdd);
						}
						if (firstPart == null) {
							firstPart = toAdd;
						}
						else {
							// Two operands next to each other without an operator are a format
							// error.
							if (!operator) {
								return null; // missing operator
							}
							if (firstPart instanceof FCS_boolean_and) {
								((FCS_boolean_and) firstPart).addPart(toAdd);
							}
							else {
								if (firstPart instanceof FCS_boolean_or) {
									((FCS_boolean_or) firstPart).addPart(toAdd);
								}
							}
						}
						operator = false;
						notOperator = false;
					}
				}
			}
		}
		
		return firstPart;
	}
 
	public String getDecodedStrategy() {
		return decodedStrategyString;
	}

	public void setColor(Object aValue) {
		if (aValue instanceof Color) {
			aValue = ((Color) aValue).getRGB();
		}
		if (aValue instanceof Integer) {
			color = (Integer) aValue;
		}
		colorImage();
	}

	private void colorImage() {
		for (int i = 0; i < imageSize; i++) {
			for (int j = 0; j < imageSize; j++) {
				colorImage.setRGB(i, j, color);
			}
		}
		colorImageIcon.setImage(colorImage);
	}
	
	public ImageIcon getColorImageIcon() {
		return colorImageIcon;
	}

	public void updateValidity() {
		// On failure decodedStrategyString keeps its old text, so getNames still reads the last
		// good form.
		decodedStrategy = decode(strategy);
		if (decodedStrategy != null) {
			decodedStrategyString = decodedStrategy.toString();
		}
		allRegionsExist = testForAvailableRG();
	}

	//================================ DATA CHECKING
	private boolean testForAvailableRG() {
		// Every name must resolve to a region or to a valid gate.
		if (decodedStrategy == null) return false;

		// Retrieve all the names the strategy uses
		ArrayList<String> theNames = getNames();
		
		for (String currentPart : theNames) {
			FCS_gate currentGate = theRaG.getGate(currentPart);
			if (currentGate != null) {
				if (!currentGate.isValid()) {
					return false;
				}
			}
			else {
				FCS_region currentRegion = theRaG.getRegion(currentPart);
				if ((currentRegion == null) && (currentGate == null)) {
					return false;
				}
			}
		}
		return true;
	}
	
	private ArrayList <String> getNames() {
		// Names are read from the decoded text, in which every region and gate is quoted by its
		// toString.
		char[] stratChars = decodedStrategyString.toLowerCase().toCharArray();
		StringBuilder temp = new StringBuilder();
		ArrayList<String> names = new ArrayList<>();
		boolean quote = false;
		for (int i = 0; i < stratChars.length; i++) {
			if (stratChars[i] == '"') {
				if (quote) {
					names.add(temp.toString());
					quote = false;
					temp.setLength(0);
				}
				else {
					quote = true;
				}
			}
			else {
				if (quote) temp.append(stratChars[i]);
			}
		}
		return names;
	}

	public boolean isValid() {
		if (allRegionsExist && (decodedStrategy != null)) return true;
		return false;
	}

	public void changeNameInStrategy(String oldName, String newName) {
		oldName = oldName.toLowerCase();
		// A new name with spaces needs quotes when the old one had none. In the reverse case the
		// surrounding quotes are blanked.
		boolean newNameHasSpaces = newName.contains(" ");
		boolean oldNameHasSpaces = oldName.contains(" ");
		
		if (newNameHasSpaces && !oldNameHasSpaces) {
			newName = '"' + newName + '"';
		}
		

		ArrayList<String> parts = new ArrayList<>();
		StringBuilder temp = new StringBuilder();
		char[] theChars = strategy.toCharArray();
		char c;
		boolean insideName = false;
		for (int i = 0; i < theChars.length; i++) {
			c = theChars[i];
			// The quote toggles first, so an opening quote is added as its own part while a
			// closing quote ends the name.
			if (c == '"') insideName = !insideName;
			if (!insideName) {
				if ((c != ' ') && (c != '(') && (c != ')') && (c != '"')) {
					temp.append(c);
				}
				else {
					parts.add(temp.toString());
					temp.setLength(0);
					temp.append(c);
					parts.add(temp.toString());
					temp.setLength(0);
				}
			}
			else {
				if (c == '"') {
					parts.add(temp.toString());
					temp.setLength(0);
					temp.append(c);
					parts.add(temp.toString());
					temp.setLength(0);
				}
				else {
						temp.append(c);
				}
			}
		}
		parts.add(temp.toString()); // so we don't miss anything

		for (int i = 0; i < parts.size(); i++) {
			if (parts.get(i).toLowerCase().equals(oldName)) {
				parts.set(i, newName);
				if (!newNameHasSpaces && oldNameHasSpaces) { // need to trim spaces
					if (i > 0) {
						parts.set(i-1, "");
					}
					if (i + 1 < parts.size()) {
						parts.set(i+1, "");
					}
				}
			}
		}
		temp.setLength(0);
		for (String currPart : parts) {
			temp.append(currPart);
		}
		// Reparses the rewritten text, which also revalidates this gate and the others.
		setStrategy(temp.toString());
	}
	
	@Override
	public String toString() {
		return "\"" + getName() + "\"";
	}
}
