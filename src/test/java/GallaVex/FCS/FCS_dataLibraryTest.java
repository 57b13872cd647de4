/*
 * Opens two-parameter FCS files written by testFCSfile and checks FCS_data's derived parameters:
 * their arithmetic, definition strings, removal, and a PCA parameter restored from XML. It also
 * checks display transformations and stepping to the next or previous FCS file in a folder. The
 * helpers open files without data file or compensation lists and read one column of getEvents as
 * display or calculation values.
 */
package GallaVex.FCS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import GallaVex.GUI.FACS_document;
import GallaVex.Transform.Compensation;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FCS_dataLibraryTest
	{
	
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();
	
	private FCS_data open(String name,double[][] events) throws Exception
		{
		File f=testFCSfile.write(folder.newFile(name),new String[]{"FSC","SSC"},events,1024);
		return FCS_data.openFCS_data(f,null,null,false);
		}
	
	/** column param of getEvents' display (display true) or calculation values */
	private static double[] column(FCS_data d,boolean display,int param)
		{
		// The returned array is indexed first by display or calculation, then by event, then by
		// parameter.
		double[][] e=d.getEvents(0,d.getEventCount())[display?FCS_data.EVENT_FOR_DISPLAY:FCS_data.EVENT_FOR_CALCULATION];
		double[] c=new double[e.length];
		for(int i=0;i<e.length;i++)
			c[i]=e[i][param];
		return c;
		}
	
	@Test
	public void deriveParameter() throws Exception
		{
		FCS_data d=open("d.fcs",new double[][]{{100,50},{200,0}});
		// The arguments are the first parameter, then the second parameter or -1 for the constant,
		// the constant, operation, range, divisor, the result of a division by zero, and the name;
		// the new columns follow FSC and SSC as 2 to 5, and 100 - 30 = 70 shows the constant in
		// use.
		d.deriveParameter(0,1,0,FCS_data.PARAM_ADD,1024,1,0,"sum");
		d.deriveParameter(0,-1,30,FCS_data.PARAM_SUBTRACT,1024,1,0,"minus 30");
		d.deriveParameter(0,1,0,FCS_data.PARAM_MULTIPLY,2000,2,0,"product");		// 5000/2 capped at 2000
		d.deriveParameter(0,1,0,FCS_data.PARAM_DIVIDE,1024,2,8,"ratio");			// 200/0 gives 8, then /2
		assertArrayEquals(new double[]{150,200},column(d,false,2),1e-9);
		assertArrayEquals(new double[]{70,170},column(d,false,3),1e-9);
		assertArrayEquals(new double[]{2000,0},column(d,false,4),1e-9);
		assertArrayEquals(new double[]{1,4},column(d,false,5),1e-9);
		// A value of 2000 at range 2000 shows as 4095, the top of the display scale, while 0 stays
		// 0.
		assertArrayEquals(new double[]{4095,0},column(d,true,4),1e-9);				// display scales by 4096/range
		}
	
	@Test
	public void derivedParameterDefinitions() throws Exception
		{
		FCS_data d=open("d.fcs",new double[][]{{100,50}});
		d.deriveParameter(0,1,0,FCS_data.PARAM_DIVIDE,1024,2,8,"ratio");
		d.deriveParameter(1,-1,3,FCS_data.PARAM_MULTIPLY,4096,1,0,"triple");
		// When the second parameter is -1 the constant 3.0 stands in place of a second name.
		assertArrayEquals(new String[]{"ratio: (FSC / SSC)/2.0; max=1024","triple: (SSC x 3.0)/1.0; max=4096"},d.getDerivedParameterDefinitions());
		}
	
	@Test
	public void removeDerivedParameter() throws Exception
		{
		FCS_data d=open("d.fcs",new double[][]{{100,50}});
		// The loop makes three derived parameters, ADD through MULTIPLY, and range 10000 leaves
		// 100 x 50 = 5000 uncapped.
		for(int op=FCS_data.PARAM_ADD;op<=FCS_data.PARAM_MULTIPLY;op++)
			d.deriveParameter(0,1,0,op,10000,1,0,"op"+op);
		// The index counts derived parameters only: the second derived one is removed while SSC
		// stays, leaving FSC, SSC, the sum 150 and the product 5000.
		d.removeDerivedParameter(1);
		assertEquals(4,d.getTotalParameterCount());
		assertArrayEquals(new double[]{100,50,150,5000},d.getEvents(0,1)[FCS_data.EVENT_FOR_CALCULATION][0],1e-9);
		}
	
	@Test
	public void displayTransformations() throws Exception
		{
		FCS_data d=open("d.fcs",new double[][]{{100,50}});
		d.setLinear(0);
		assertEquals(-1,d.getParameterTransformationValue(0));
		// Linear display of 100 at range 1024 is 100 x 4096 / 1024 = 400.
		assertEquals(400,column(d,true,0)[0],1e-9);
		d.setLog(0);
		assertEquals(-2,d.getParameterTransformationValue(0));
		// Log display is 4096 x log10(100) / log10(1024) = 4096 x 2 / 3.0103, about 2721.
		assertEquals(4096*2/Math.log10(1024),column(d,true,0)[0],0.01);
		d.setLogicle(0,0);
		assertEquals(0,d.getParameterTransformationValue(0));
		// W = 0 (index 0): x = T 10^-M (10^(yM) - 10^(-yM)), so y = asinh(x 10^M / 2T) / (M ln 10);
		// for x = 100, T = 1024, M = 4.5 that is asinh(1544.08) / 10.3616 = 0.77550
		assertEquals(4096*0.77550,column(d,true,0)[0],0.1);
		}
	
	@Test
	public void nextAndPreviousFileInFolder() throws Exception
		{
		double[][] e={{1,2}};
		FCS_data a=open("a.fcs",e);
		Files.write(folder.newFile("b.txt").toPath(),"not an FCS file".getBytes());
		FCS_data c=open("c.fcs",e);
		FCS_data d=open("d.fcs",e);
		ArrayList<Compensation> comps=new ArrayList<>();
		assertEquals("d.fcs",c.getNextData(comps,1).getDataFileName());
		assertEquals("c.fcs",d.getNextData(comps,2).getDataFileName());			// wraps to b.txt, which is skipped
		assertEquals("a.fcs",c.getPreviousDatafile(comps,1).getDataFileName());	// skips b.txt
		assertEquals("c.fcs",a.getPreviousDatafile(comps,2).getDataFileName());	// wraps at the start
		}
	
	@Test
	public void pcaParameterSurvivesXML() throws Exception
		{
		ArrayList<Compensation> comps=new ArrayList<>();
		File f=testFCSfile.write(folder.newFile("pca.fcs"),new String[]{"FSC","SSC"},new double[][]{{100,50},{200,10}},1024);
		FCS_data d=FCS_data.openFCS_data(f,new ArrayList<>(),comps,false);
		Class<?> derived=Class.forName("GallaVex.FCS.FCS_data$derived_parameter");
		// Reflection reaches the nested class's constructor, which takes coefficients, range,
		// divisor and name; setAccessible lifts Java's access checks.
		Constructor<?> pca=derived.getDeclaredConstructor(double[].class,long.class,double.class,String.class);
		pca.setAccessible(true);
		FCS_data.class.getMethod("deriveParameter",derived).invoke(d,pca.newInstance(new double[]{1,2,0.5},4096L,1.0,"pca"));
		assertArrayEquals(new String[]{"pca: (PCA [1.0, 2.0, 0.5])/1.0; max=4096"},d.getDerivedParameterDefinitions());
		
		Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root=doc.createElement("root");
		doc.appendChild(root);
		// toXML appends the data's element under root, and fromXML reads it back as root's first
		// child.
		d.toXML(root,0,comps);
		FCS_data back=FCS_data.fromXML(root.getFirstChild(),folder.getRoot().getPath(),File.separator,new File(folder.getRoot(),"doc.fcx").getPath(),
				comps,new ArrayList<>(),new ArrayList<FACS_document.attachedDataHolder>());
		assertEquals(3,back.getTotalParameterCount());
		// The restored column matches 1 x FSC + 2 x SSC: 100 + 2 x 50 = 200 and 200 + 2 x 10 =
		// 220.
		assertArrayEquals(new double[]{200,220},column(back,false,2),1e-9);
		}
	}
