/*
 * Builds rectangular regions A, B and C in one holder and checks gates that combine them:
 * validity, the quoted decoded form, point containment, and a gate naming another gate that is
 * added later.
 */
package GallaVex.FCS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Gate strategies as Plot > New gate... sets them.
 */
public class FCS_gateTest
	{
	
	private static FCS_gate gate(String name,String strategy,FCS_RegionGatesHolder theRaG)
		{
		FCS_gate g=new FCS_gate(name,theRaG);
		g.setStrategy(strategy);
		theRaG.add(g);
		return g;
		}
	
	@Test
	public void strategies()
		{
		FCS_RegionGatesHolder theRaG=new FCS_RegionGatesHolder();
		FCS_statisticsTest.rectangle("A",theRaG,0,0,100,100);
		FCS_statisticsTest.rectangle("B",theRaG,50,50,200,200);
		FCS_statisticsTest.rectangle("C",theRaG,0,0,60,60);
		
		FCS_gate nested=gate("N","((A or B) and C)",theRaG);
		assertTrue(nested.isValid());
		assertEquals("((\"A\" or \"B\") and \"C\")",nested.getDecodedStrategy());
		// (55, 55) lies in A and in C; (150, 150) lies only in B, so the and with C fails.
		assertTrue(nested.contains(new double[]{55,55}));
		assertFalse(nested.contains(new double[]{150,150}));
		
		// An unclosed quote makes the strategy invalid.
		assertFalse(gate("Q","A and \"",theRaG).isValid());
		
		// a gate named before it exists becomes valid once it is added
		FCS_gate dependent=gate("D","not E",theRaG);
		assertFalse(dependent.isValid());
		gate("E","C",theRaG);
		assertTrue(dependent.isValid());
		// E equals C, and (150, 150) lies outside C, so not E holds.
		assertTrue(dependent.contains(new double[]{150,150}));
		
		// combinations without parts
		assertEquals("()",new FCS_boolean_and().toString());
		assertEquals("()",new FCS_boolean_or().toString());
		}
	}
