/*
 * Builds lookup tables of opaque packed ARGB colors that blend linearly through a list of
 * milestone colors. It keeps those milestones so they can be edited and written to or read from
 * XML. Each constructor stores the milestones as packed ints and fills gradient through the
 * createGradient overloads. Those overloads convert their input to Color and end in the two-color
 * version. Editing a milestone rebuilds gradient at the shared static gradientSteps length, not at
 * the length given to the constructor.
 */
package GallaVex.GUI;

import java.awt.Color;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dorbeVan.staticMethods;

public class colorGradient {

	/**
	 * Shared by all instances: the table length used whenever a gradient is rebuilt after an edit
	 * or read from XML.
	 */
	public static int gradientSteps = 32;
	public String description = "";
	/**
	 * Packed 0xAARRGGBB values, one per step, with alpha always 0xff.
	 */
	public int[] gradient;
	/**
	 * The fixed colors the gradient passes through, as packed ints from Color.getRGB; the segment
	 * split in createGradient needs at least two.
	 */
	public int[] gradientMilestones;
	/**
	 * Six RGB triples that fromXML uses as the default when no colors are stored.
	 */
	public static int[][] rainbowInt = {{75,0,130} ,{0,0,255}, {0,255,0}, {255,255,0} ,{255,127,0},{255,0,0}};	
	
	public colorGradient (String desc, Color start, Color end, int totalSteps){
		description = desc;
		gradient = createGradient(start, end, totalSteps);
		gradientMilestones = new int[2];
		gradientMilestones[0] = start.getRGB();
		gradientMilestones[1] = end.getRGB();
	}
	
	public colorGradient (String desc, Color[] fixColors, int totalSteps){
		description = desc;
		gradient = createGradient(fixColors, totalSteps);
		gradientMilestones = new int[fixColors.length];
		for (int i = 0; i < fixColors.length; i++){
			gradientMilestones[i] = fixColors[i].getRGB();
		}
	}
	
	public colorGradient (String desc, int[] fixColors, int totalSteps){
		description = desc;
		gradient = createGradient(fixColors, totalSteps);
		gradientMilestones = new int[fixColors.length];
		for (int i = 0; i < fixColors.length; i++){
			gradientMilestones[i] = fixColors[i];
		}
	}
	
	/**
	 * Each triple gives red, green and blue. Entries past the third are ignored and missing ones
	 * count as 0, so {255} becomes pure red. Values outside 0 to 255 make the Color constructor
	 * throw.
	 */
	public colorGradient (String desc, int[][] fixColors, int totalSteps){
		description = desc;
		gradient = createGradient(fixColors, totalSteps);
		gradientMilestones = new int[fixColors.length];
		for (int i = 0; i < fixColors.length; i++){
			int toUse[] = new int[3];
			int current[] = fixColors[i];
			int max = 3;
			if (current.length < max){
				max = current.length;
			}
			for (int j = 0; j < max; j++){
				toUse[j] = current[j];
			}
			gradientMilestones[i] = (new Color(toUse[0],toUse[1],toUse[2])).getRGB();
		}
	}
	
	/**
	 * Applies the same triple rule as the int[][] constructor, then delegates to the Color[]
	 * version.
	 */
	public static int[] createGradient (int[][] fixColors, int totalSteps){
		Color[] fixC = new Color[fixColors.length];
		for (int i = 0; i < fixColors.length; i++){
			int[] current = fixColors[i];
			int[] toUse = new int[3];
			int max = 3;
			if (current.length < max){
				max = current.length;
			}
			for (int j = 0; j < max; j++){
				toUse[j] = current[j];
			}
			fixC[i] = new Color(toUse[0],toUse[1],toUse[2]);
		}
		return createGradient(fixC, totalSteps);
	}
	
	public static int[] createGradient (int[] fixColors, int totalSteps){
		Color[] fixC = new Color[fixColors.length];
		for (int i = 0; i < fixColors.length; i++){
			// Color(int) takes the low 24 bits as RGB and makes the color opaque, so any alpha in
			// the input ints is dropped.
			fixC[i] = new Color(fixColors[i]);
		}
		return createGradient(fixC, totalSteps);
		
	}
	
	/**
	 * Spreads totalSteps over the segments between consecutive colors;
	 * the first segments get one extra step each until the remainder is used up.
	 */
	public static int[] createGradient (Color[] fixColors, int totalSteps){
		int[] colorGradient = new int[totalSteps];
		// Needs at least two colors; with one, this divides by zero and throws
		// ArithmeticException. Example: 32 steps over 6 colors gives 5 segments of 6 with
		// remainder 2, so the segments get 7,7,6,6,6 and fill exactly 32 slots.
		int steps = totalSteps / (fixColors.length - 1);
		int remainder = totalSteps % (fixColors.length - 1);
		
		int currentPart = 0;
		for (int i = 0; i < fixColors.length - 1; i++){
			int[] newGr = null;
			if (remainder > 0){
				newGr = createGradient(fixColors[i], fixColors[i+1], steps + 1);
				remainder--;
			}else{
				newGr = createGradient(fixColors[i], fixColors[i+1], steps);
			}
			for (int m = 0; m < newGr.length; m++){
				colorGradient[currentPart] = newGr[m];
				currentPart++;
			}
		}
		
		return colorGradient;
	}
	

	/**
	 * create a color gradient which contains a specified number of levels
	 */
	public static int[] createGradient (Color startColor, Color endColor, int gradientSteps){
		//first get short ints of both colors
		int start = startColor.getRed();
		// The +1 is applied to each channel's end value. For example, red from 0 to 255 over 4
		// steps gives end 256 and factor 64, so the values are 0,64,128,192. Each segment
		// therefore stops short of its end color, which the next segment starts with.
		int end = endColor.getRed() + 1;
		
		int diff = end - start;
		float factor = ((float) diff) / gradientSteps;
		
		int[] redGradient = new int[gradientSteps];
		for (int i = 0; i < gradientSteps; i++){
			// Addition binds tighter than the shift, so the whole channel value is shifted into
			// bits 16 to 23.
			redGradient[i] = start + (int)(i * factor) << 16;
		}
		
		
		start = startColor.getGreen();
		end = endColor.getGreen() + 1;
		diff = end - start;
		factor = ((float) diff) / gradientSteps;
		
		int[] greenGradient = new int[gradientSteps];
		for (int i = 0; i < gradientSteps; i++){
			greenGradient[i] = start + (int)(i * factor) << 8;
		}
		
		start = startColor.getBlue();
		end = endColor.getBlue() + 1;
		diff = end - start;
		factor = ((float) diff) / gradientSteps;
		
		int[] blueGradient = new int[gradientSteps];
		for (int i = 0; i < gradientSteps; i++){
			blueGradient[i] = start + (int)(i * factor) ;
		}
		
		int[] colorGradient = new int[gradientSteps];
		for (int i = 0; i < gradientSteps; i++){
			
			// The channels occupy separate bytes, so adding them equals OR-ing them; the OR that
			// follows sets full alpha.
			colorGradient[i] = redGradient[i] + greenGradient[i] + blueGradient[i];
			colorGradient[i] |= 0xff000000;
		}
		return colorGradient;
		
	}
	
	
	/**
	 * An index in range replaces that milestone, and any larger index appends one at the end. A
	 * negative index throws.
	 */
	public void setMilestone (int index, int newColor){
		if (index < gradientMilestones.length){
			gradientMilestones[index] = newColor;
		}else{
			int[] newG = new int[gradientMilestones.length + 1];
			for (int i = 0; i < gradientMilestones.length; i++){
				newG[i] = gradientMilestones[i];
			}
			newG[gradientMilestones.length] = newColor;
			gradientMilestones = newG;
		}
		gradient = createGradient(gradientMilestones, gradientSteps);
	}
	
	public void deleteMilestone (int index){
		// Keeps at least two milestones so the segment division stays valid. An out-of-range index
		// leaves the milestones unchanged but still rebuilds the gradient.
		if (gradientMilestones.length == 2) return;
		if (index < gradientMilestones.length){
			int[] newG = new int[gradientMilestones.length - 1];
			for (int i = 0; i < index; i++){
				newG[i] = gradientMilestones[i];
			}
			for (int i = index + 1; i < gradientMilestones.length; i++){
				newG[i-1] = gradientMilestones[i];
			}
			gradientMilestones = newG;
		}
		gradient = createGradient(gradientMilestones, gradientSteps);
	}
	
	public static final String XML_name = "Gradient";
	public static final String XML_desc = "Description";
	public static final String XML_color = "Colors";
	
	public void toXML (Node parent){
		Node grad = staticMethods.addNode(parent, XML_name, null);
		staticMethods.addNode(grad, XML_desc, description);
		StringBuilder colors = new StringBuilder();
		// Writes the milestones as signed decimal ints separated by commas; opaque colors come out
		// negative, e.g. black is -16777216.
		for (int i = 0; i < gradientMilestones.length - 1; i++){
			colors.append(gradientMilestones[i]);
			colors.append(",");
		}
		colors.append(gradientMilestones[gradientMilestones.length -1 ]);
		staticMethods.addNode(grad, XML_color, colors.toString());	
	}
	
	public static colorGradient fromXML(Node sourceNode){
		// The element name serves as the description when no Description child is found.
		String name = XML_name;
		String colors = null;
		NodeList nL = sourceNode.getChildNodes();
		for (int i = 0; i < nL.getLength(); i++){
			Node current = nL.item(i);
			if (current.getNodeName().equals(XML_desc)){
				name = staticMethods.getNodeText(current);
			}else if (current.getNodeName().equals(XML_color)){
				colors = staticMethods.getNodeText(current);
			}		
		}
		if (colors == null){
			// Without a Colors child, the gradient falls back to the rainbow default.
			return new colorGradient(name, rainbowInt, gradientSteps);
		}
		String[] singleColors = colors.split(",");
		int[] colorInts = new int[singleColors.length];
		for (int i = 0; i < colorInts.length; i++){
			// Integer.decode accepts the negative decimals that toXML writes; a malformed entry
			// throws NumberFormatException.
			colorInts[i] = Integer.decode(singleColors[i]);
		}
		return new colorGradient(name, colorInts, gradientSteps);
	}
	
}
