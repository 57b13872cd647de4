/*
 * Checks that fillRect on SVG_Exporter uses the colour given to setPaint: getColor must report
 * red, and the first node added under the SVG root must carry it as an rgb() fill attribute.
 */
package dorbeVan;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SVG_ExporterTest
	{
	
	@Test
	public void fillRectUsesPaintColor() throws Exception
		{
		Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Node root=SVG_Exporter.addSVG(doc,10,10);
		doc.appendChild(root);
		SVG_Exporter g=new SVG_Exporter(root);
		g.setPaint(Color.red);
		g.fillRect(0,0,5,5);
		assertEquals(Color.red,g.getColor());
		assertEquals("rgb(255,0,0)",((Element)root.getFirstChild()).getAttribute("fill"));
		}
	}
