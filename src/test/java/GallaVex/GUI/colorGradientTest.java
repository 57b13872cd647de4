/*
 * Tests colorGradient: creating a gradient from milestone colors, replacing, appending and
 * deleting milestones, and writing a gradient to XML and reading it back. The checks read the
 * milestone and step arrays directly.
 */
package GallaVex.GUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class colorGradientTest
	{
	
	private static final int BLACK=Color.BLACK.getRGB(),RED=Color.RED.getRGB(),BLUE=Color.BLUE.getRGB();
	
	@Test
	public void createGradient()
		{
		// 5 steps over 2 segments: 3 from black to red, 2 from red to blue
		assertArrayEquals(new int[]{0xff000000,0xff550000,0xffaa0000,0xffff0000,0xff800080},
				colorGradient.createGradient(new Color[]{Color.BLACK,Color.RED,Color.BLUE},5));
		}
	
	@Test
	public void setMilestone()
		{
		colorGradient g=new colorGradient("g",new int[]{BLACK,Color.WHITE.getRGB()},32);
		// Index 1 is an existing milestone, so white is replaced by red.
		g.setMilestone(1,RED);
		g.setMilestone(7,BLUE);		// past the end: appended
		assertArrayEquals(new int[]{BLACK,RED,BLUE},g.gradientMilestones);
		assertEquals(32,g.gradient.length);
		// With 32 steps over one segment, red rises by 16 per step: step 15 is 240 (0xf0), and
		// step 16 is the red milestone.
		assertEquals(0xfff00000,g.gradient[15]);
		assertEquals(RED,g.gradient[16]);
		}
	
	@Test
	public void deleteMilestone()
		{
		colorGradient g=new colorGradient("g",new int[]{BLACK,RED,BLUE},32);
		g.deleteMilestone(1);
		g.deleteMilestone(0);		// two milestones are kept
		assertArrayEquals(new int[]{BLACK,BLUE},g.gradientMilestones);
		// With only black and blue left over 32 steps, blue rises by 8 per step, so step 31 is 248
		// (0xf8).
		assertEquals(0xff0000f8,g.gradient[31]);
		}
	
	@Test
	public void xmlRoundTrip() throws Exception
		{
		Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root=doc.createElement("root");
		doc.appendChild(root);
		colorGradient g=new colorGradient("warm",new Color[]{Color.RED,Color.YELLOW,Color.WHITE},colorGradient.gradientSteps);
		g.toXML(root);
		// toXML appends one element to root, so its first child is the gradient just written.
		colorGradient back=colorGradient.fromXML(root.getFirstChild());
		assertEquals("warm",back.description);
		assertArrayEquals(g.gradientMilestones,back.gradientMilestones);
		assertArrayEquals(g.gradient,back.gradient);
		}
	}
