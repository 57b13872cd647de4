/*
 * Tests Compensation: undoing spillover, setting one spillover value, a new compensation made for
 * a data file, and writing a compensation to XML and reading it back. Spillover values are given
 * in ten-thousandths, where 10000 means 100 %. spilled builds measured values from true ones, so
 * compensate must return the true values.
 */
package GallaVex.Transform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import GallaVex.FCS.FCS_data;
import GallaVex.FCS.testFCSfile;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CompensationTest
	{
	
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();
	
	/** [adjusted][spilling] * 10000; the diagonal is set to 10000 by the compensation */
	private static int[][] spill()
		{
		// Parameter 0 gets 15 % of parameter 1, parameter 1 gets 5 % of parameter 0, and parameter
		// 2 gets 20 % of parameter 1.
		return new int[][]{{0,1500,0},{500,0,0},{0,2000,0}};
		}
	
	/** measured values: each parameter plus its share of the others */
	private static double[] spilled(int[][] s,double[] values)
		{
		// For values {1000, 400, 200}, this gives 1000 + 0.15 × 400 = 1060, 400 + 0.05 × 1000 =
		// 450 and 200 + 0.2 × 400 = 280.
		double[] m=new double[values.length];
		for(int i=0;i<m.length;i++)
			for(int j=0;j<m.length;j++)
				m[i]+=(i==j?1:s[i][j]/10000.0)*values[j];
		return m;
		}
	
	@Test
	public void compensateUndoesSpillover()
		{
		int[][] s=spill();
		Compensation c=Compensation.generateCompensation("c",spill());
		double[] values={1000,400,200};
		// The compensated values must come back within 0.5 of the true ones.
		assertArrayEquals(values,c.compensate(spilled(s,values)),0.5);
		}
	
	@Test
	public void setSpillover()
		{
		Compensation c=Compensation.generateCompensation("c",2);
		// Parameter 1 now gets 25 % of parameter 0, so 500 − 0.25 × 800 = 300, and parameter 0
		// stays at 800.
		c.setSpillover(1,0,2500);
		assertArrayEquals(new double[]{800,300},c.compensate(new double[]{800,500}),0.5);
		}
	
	@Test
	public void generateFromFCS_data() throws Exception
		{
		File f=testFCSfile.write(folder.newFile("c.fcs"),new String[]{"FSC","SSC","FL1"},new double[][]{{1,2,3}},1024);
		FCS_data d=FCS_data.openFCS_data(f,null,null,false);
		// A compensation made for a file starts with no spillover and is named after its parameter
		// count, so values pass through unchanged.
		Compensation c=Compensation.generateCompensation(d);
		assertEquals("New comp, 3 parameters",c.toString());
		assertTrue(d.setCompensation(c));
		assertArrayEquals(new double[]{5,6,7},c.compensate(new double[]{5,6,7}),0);
		}
	
	@Test
	public void xmlRoundTrip() throws Exception
		{
		Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root=doc.createElement("root");
		doc.appendChild(root);
		Compensation.generateCompensation("mine",spill()).toXML(root,0);
		Compensation back=Compensation.fromXML(root.getFirstChild(),null);
		assertEquals("mine",back.toString());
		int[][] s=spill();
		// The diagonal is set to 10000, as generateCompensation does, before the loaded spillover
		// is compared.
		for(int i=0;i<3;i++)
			s[i][i]=10000;
		assertTrue(back.compareSpillover(s));
		}
	}
