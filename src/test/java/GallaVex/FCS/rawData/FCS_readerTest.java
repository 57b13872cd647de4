/*
 * Writes FCS files with testFCSfile using chosen bit widths, $PnR ranges and $BYTEORD values,
 * reads them through FCS_data.openFCS_data and compares the raw events with what was written. It
 * also covers ranges that are no power of two or are decimal, files with more than 100 parameters
 * or without $TOT, and the reuse of a compensation for files with equal spillover.
 */
package GallaVex.FCS.rawData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import GallaVex.FCS.FCS_data;
import GallaVex.FCS.testFCSfile;
import GallaVex.Transform.Compensation;

public class FCS_readerTest
	{
	
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();
	
	private static final String[] AB={"A","B"},ABC={"A","B","C"};
	
	/** the raw events of a file written with per-parameter bits and $PnR */
	private double[][] read(double[][] events,String byteOrder,int[] bits,String... ranges) throws Exception
		{
		// Names are the first events[0].length entries of A, B, C, so each event's width picks two
		// or three parameters.
		File f=testFCSfile.write(folder.newFile(),Arrays.copyOf(ABC,events[0].length),events,'I',bits,byteOrder,ranges);
		return FCS_data.openFCS_data(f,null,null,false).getRawEvents(0,events.length);
		}
	
	@Test
	public void maskCoversRangeThatIsNoPowerOfTwo() throws Exception
		{
		double[][] events={{1,2},{599,9999},{3,4}};
		// Ranges 600 and 10000 are no powers of two, and 599 and 9999 must still come back whole.
		assertArrayEquals(events[1],read(events,"1,2",new int[]{16,16},"600","10000")[1],0);
		}
	
	@Test
	public void decimalRangeRoundsUpOnlyAFraction() throws Exception
		{
		File f=testFCSfile.write(folder.newFile(),AB,new double[][]{{1,1}},'I',new int[]{16,16},"1,2",new String[]{"1024.0","1023.5"});
		FCS_data data=FCS_data.openFCS_data(f,null,null,false);
		assertEquals(1024,data.getRange(0));
		assertEquals(1024,data.getRange(1));
		}
	
	@Test
	public void mixedByteOrderIsApplied() throws Exception
		{
		double[][] events={{1,2,3}};
		assertArrayEquals(events[0],read(events,"2,4,1,3",new int[]{32,32,32},"4294967296","4294967296","4294967296")[0],0);
		// testFCSfile orders a value's bytes by the first (bits+7)/8 $BYTEORD entries, so the
		// 16-bit B is ordered by the entries 2,4 alone.
		assertArrayEquals(events[0],read(events,"2,4,1,3",new int[]{32,16,32},"4294967296","1024","4294967296")[0],0);
		}
	
	@Test
	public void mixedByteOrderWithMixedWidths() throws Exception
		{
		double[][] events={{70000,300}};
		// 70000 needs more than 16 bits and is stored in 4 bytes with range 2^20, and 300 in 2
		// bytes.
		assertArrayEquals(events[0],read(events,"3,4,1,2",new int[]{32,16},"1048576","1024")[0],0);
		}
	
	@Test
	public void manyParametersAndNoEventCount() throws Exception
		{
		String[] names=new String[130];
		double[] event=new double[130];
		for(int i=0;i<names.length;i++)
			{
			names[i]="P"+i;
			event[i]=i;
			}
		File f=testFCSfile.write(folder.newFile(),names,new double[][]{event},1024);
		// With 130 parameters, the keywords from $P100 on carry three digits.
		assertArrayEquals(event,FCS_data.openFCS_data(f,null,null,false).getRawEvent(0),0);
		
		// $TOT is optional in older files: the count follows from the data size
		f=testFCSfile.write(folder.newFile(),AB,new double[][]{{1,2},{3,4},{5,6}},1024);
		byte[] bytes=Files.readAllBytes(f.toPath());
		// The replacement has the same length, so every header and TEXT offset stays valid; 12
		// data bytes at 2 parameters of 2 bytes give 3 events.
		String text=new String(bytes,StandardCharsets.ISO_8859_1).replace("|$TOT|","|$XXX|");
		Files.write(f.toPath(),text.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(3,FCS_data.openFCS_data(f,null,null,false).getEventCount());
		}
	
	@Test
	public void matchingFileSpilloverReusesCompensation() throws Exception
		{
		ArrayList<FCS_data> files=new ArrayList<>();
		List<Compensation> comps=new ArrayList<>();
		for(int i=0;i<2;i++)
			FCS_data.openFCS_data(testFCSfile.write(folder.newFile(),AB,new double[][]{{1,1}},1024,"$SPILLOVER","2,A,B,1,0.1,0,1"),files,comps,true);
		// Both files carry the same $SPILLOVER, so the second one reuses the compensation made for
		// the first.
		assertEquals(1,comps.size());
		}
	}
