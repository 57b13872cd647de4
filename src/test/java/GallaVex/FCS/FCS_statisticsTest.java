/*
 * Computes FCS_statistics directly on eight known events, with quadrant, marker, region and gate
 * lists, and compares each row as two-decimal text. Type 0 is the whole gated set, 1 the
 * quadrants, 2 the regions, 3 the gates and 4 the markers, each selected by index.
 */
package GallaVex.FCS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FCS_statisticsTest
	{
	
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();
	
	// FSC, SSC with range 1024: display values are 4 times the values
	private static final double[][] events={{100,100},{200,300},{300,500},{400,700},{600,200},{700,600},{800,800},{900,900}};
	
	private FCS_data open() throws Exception
		{
		File f=testFCSfile.write(folder.newFile("stat.fcs"),new String[]{"FSC","SSC"},events,1024,"$SMNO","S-42");
		return FCS_data.openFCS_data(f,null,null,false);
		}
	
	/** a rectangular region on parameters 0 and 1, added to the holder */
	public static FCS_region rectangle(String name,FCS_RegionGatesHolder theRaG,int x1,int y1,int x2,int y2)
		{
		FCS_region r=new FCS_region(name,0,1,theRaG);
		r.add(x1,y1);
		r.add(x2,y1);
		r.add(x2,y2);
		r.add(x1,y2);
		theRaG.add(r);
		return r;
		}
	
	private static FCS_gate gate(String name,String strategy,FCS_RegionGatesHolder theRaG)
		{
		FCS_gate g=new FCS_gate(name,theRaG);
		theRaG.add(g);
		g.setStrategy(strategy);
		return g;
		}
	
	/** events, percent gated, percent total, then mean, median, CV of x and of y */
	private static String row(FCS_statistics s,int type,int index)
		{
		StringBuilder b=new StringBuilder(s.getStatistics(0,0,type,index));
		b.append(' ').append(s.getStatistics(1,0,type,index)).append(' ').append(s.getStatistics(2,0,type,index));
		for(int axis=0;axis<2;axis++)
			for(int kind=3;kind<6;kind++)
				b.append(' ').append(s.getStatistics(kind,axis,type,index));
		return b.toString();
		}
	
	@Test
	public void gatedRows() throws Exception
		{
		FCS_RegionGatesHolder theRaG=new FCS_RegionGatesHolder();
		rectangle("Rbase",theRaG,-10,-10,3400,4200);	// all but the last event (display x 3600)
		rectangle("R1",theRaG,1000,0,3000,2500);
		gate("Gbase","Rbase",theRaG);
		gate("G1","not R1",theRaG);
		FCS_marker m=new FCS_marker("M1");
		m.setLowerLimit(1200);
		m.setUpperLimit(1600);
		ArrayList<FCS_marker> markers=new ArrayList<>();
		markers.add(m);
		
		// Gate index 0 (Gbase) limits every row to 7 events, and parameters 0 and 1 serve as x and
		// y.
		FCS_statistics s=new FCS_statistics(open(),new FCS_quadrant(2000,2000),markers,theRaG,0,0,1,true,true);
		assertTrue(s.calculationSuccess);
		// The x values 100..400 and 600..800 sum to 3100, and 3100 / 7 = 442.86; percent total is
		// 7 / 8 = 87.5.
		assertEquals("7 100.00 87.50 442.86 400.00 55.12 457.14 500.00 53.40",row(s,0,0));
		assertEquals("2 28.57 25.00 750.00 750.00 6.67 700.00 700.00 14.29",row(s,1,FCS_quadrant.UR));
		// R1 spans display x 1000..3000 and y 0..2500 and takes (300,500), (600,200) and
		// (700,600): x mean 533.33, y mean 433.33.
		assertEquals("3 42.86 37.50 533.33 600.00 31.87 433.33 500.00 39.22",row(s,2,1));
		// G1 is the gated set minus R1's three events: x 100, 200, 400 and 800, mean 375.
		assertEquals("4 57.14 50.00 375.00 300.00 71.49 475.00 500.00 60.24",row(s,3,1));
		// The marker keeps display x 1200 and 1600, so both of its limits count as inside.
		assertEquals("2 28.57 25.00 350.00 350.00 14.29 600.00 600.00 16.67",row(s,4,0));
		}
	
	@Test
	public void ungatedWithoutMedianAndCV() throws Exception
		{
		FCS_marker empty=new FCS_marker("M0");
		empty.setLowerLimit(4000);
		ArrayList<FCS_marker> markers=new ArrayList<>();
		markers.add(empty);
		
		// Gate -1 keeps all 8 events; without a quadrant or regions, those rows show '-'.
		FCS_statistics s=new FCS_statistics(open(),null,markers,new FCS_RegionGatesHolder(),-1,0,1,false,false);
		assertEquals("stat.fcs",s.getFileName());
		assertEquals("S-42",s.getSampleDescription());
		assertEquals(8,s.getTotalEvents());
		// y mean is 4100 / 8 = 512.5; median and CV show '-' because both flags are false.
		assertEquals("8 100.00 100.00 500.00 - - 512.50 - -",row(s,0,0));
		// No display x reaches 4000, the largest being 3600, so the marker holds no events.
		assertEquals("0 0.00 0.00 - - - - - -",row(s,4,0));
		assertEquals("-",s.getStatistics(0,0,1,0));
		assertEquals("-",s.getStatistics(0,0,2,0));
		}
	}
