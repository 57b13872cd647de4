/*
 * Holds a float tick position paired with a text label. toXML writes it as a Defined_Tick node
 * with Tick and Label children under any given parent, and fromXML reads such a node back.
 */
package GallaVex.FCS.attachData;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dorbeVan.staticMethods;

public class definedTick {
	
	// Instance fields
	public float tick;
	public String label;
	
	// XML fields
	public static final String XML_name="Defined_Tick";
	public static final String XML_tick="Tick";
	public static final String XML_label="Label";
	
	public definedTick(float tick,String label) {
		this.tick=tick;
		this.label=label;
	}
	
	public void toXML(Node parent) {
		// since we take a parent node, we can use this function with any associated document
		Node curr=staticMethods.addNode(parent, XML_name,null);
		staticMethods.addNode(curr, XML_tick, tick);
		staticMethods.addNode(curr, XML_label, label);
	}
	
	
	public static definedTick fromXML(Node tickNode) {
		
		float tick=0;
		String label="";
		
		  // Children are matched by name, so other nodes are skipped. A missing Tick or Label
		  // keeps 0 or "", and a repeated child overwrites the earlier one.
		  NodeList nL=tickNode.getChildNodes();
				 
				 for(int i=0;i<nL.getLength();i++) {
					 Node current=nL.item(i);
					 
					 if(current.getNodeName().equals(XML_tick)) {
						 tick=staticMethods.getNodeFloat(current, 0.0f);
					 }
					 if(current.getNodeName().equals(XML_label)) {
						 label=staticMethods.getNodeText(current);
					 }
					
					 
				 }
		
		return new definedTick(tick, label);
	}
}
