/*
 * Static helpers for two jobs: packing an int into four big-endian bytes and back, and building or
 * reading XML DOM elements. Every reader starts from getNodeText, and the typed getters parse that
 * text, returning a caller-supplied default when parsing fails.
 */
package dorbeVan;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class staticMethods {
	
	public static final int lower8bitMask = 0xFF;

	/**
	 * Most significant byte comes first, so 0x01020304 becomes {1, 2, 3, 4}.
	 */
	public static byte[] intAsBytes(int toWrite) {
		byte[] toReturn = new byte[4];
		toReturn[0] = (byte) ((toWrite >>> 24)	& lower8bitMask);
		toReturn[1] = (byte) ((toWrite >>> 16)	& lower8bitMask);
		toReturn[2] = (byte) ((toWrite >>> 8)	& lower8bitMask);
		toReturn[3] = (byte) ((toWrite >>> 0)	& lower8bitMask);	
		return toReturn;
	}
	/**
	 * Each argument is ORed in unmasked, so each should be in 0..255; a negative value such as -1
	 * would set every higher bit.
	 */
	public static int bytesAsInt(int one, int two, int three, int four) {
		int toReturn = one;
		toReturn <<=8;
		toReturn |= two;
		toReturn <<=8;
		toReturn |= three;
		toReturn <<=8;
		toReturn |= four;
		return toReturn;
	}	
	private staticMethods() {
		//don't allow anything to instantiate this
	}
	/**
	 * A null value leaves the new element empty; otherwise String.valueOf(value) becomes its text
	 * child.
	 */
	public static Node addNode(Node parent, String name, Object value) {
		Node newNode = parent.getOwnerDocument().createElement(name);
		parent.appendChild(newNode);

		if (value != null) {
			Node textNode = parent.getOwnerDocument().createTextNode(String.valueOf(value));
			newNode.appendChild(textNode);			
		}
		return newNode;
	}
	/**
	 * Concatenates the trimmed, non-empty text children of the given node.
	 */
	public static String getNodeText(Node theNode) {
		NodeList nL = theNode.getChildNodes();
		String result = "";
		for (int i = 0; i < nL.getLength(); i++) {
			Node n = nL.item(i);
			// Only direct text children count; CDATA sections and text inside nested elements are
			// skipped.
			if (n.getNodeType() == Node.TEXT_NODE) {
				String current = n.getNodeValue().trim();
				if (!current.isEmpty()) {
					if (result.isEmpty()) {
						result = current;
					}
					else {
						result = result + current;
					}
				}
			}
		}
		return result;
	}
	public static boolean getNodeBoolean(Node theNode) {
		// Matching ignores case, and any other text, including empty, gives false.
		if (getNodeText(theNode).toLowerCase().equals("true")) {
			return true;
		}	
		return false;
	}
	/**
	 * Empty or non-numeric text, such as "abc", returns original unchanged.
	 */
	public static Integer getNodeInteger(Node theNode, Integer original) {
		String val = getNodeText(theNode);
		Integer result = null;
		try {
			result = Integer.valueOf(val);
		}
		catch (NumberFormatException n) {
			result = null;
		}
		if (result == null) {
			return original;
		}
		return result;
	}
	/**
	 * Same fallback rule as getNodeInteger, over the long range.
	 */
	public static Long getNodeLong(Node theNode, Long original) {
		String val = getNodeText(theNode);
		Long result = null;
		try {
			result = Long.valueOf(val);
		}
		catch (NumberFormatException n) {
			result = null;
		}
		if (result == null) {
			return original;
		}
		return result;
	}
	/**
	 * Text such as "NaN" or "1e3" parses successfully, so it does not fall back.
	 */
	public static Float getNodeFloat(Node theNode, Float original) {
		String val = getNodeText(theNode);
		Float result = null;
		try {
			result = Float.valueOf(val);
		}
		catch (NumberFormatException n) {
			result = null;
		}
		if (result == null) {
			return original;
		}
		return result;
	}
	/**
	 * As with getNodeFloat, "Infinity" parses rather than returning original.
	 */
	public static Double getNodeDouble(Node theNode, Double original) {
		String val = getNodeText(theNode);
		Double result = null;
		try {
			result = Double.valueOf(val);
		}
		catch (NumberFormatException n) {
			result = null;
		}
		if (result == null) {
			return original;
		}
		return result;
	}
}
