package GallaVex.FCS.attachData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import GallaVex.FCS.FCS_data;
import GallaVex.FCS.testFCSfile;

/**
 * Imports text columns as the Import button does: ImportTable.convert writes one FCS file per
 * parameter (FCSWriter), and these files go with getDefinedTicks to FCS_data.attachParameters.
 */
public class ImportTest
	{
	
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();
	
	// option rows of the ImportTable, as shown by the dialog; column 0 holds their labels
	private static final int NAME=0,EVENT=2,CATEGORY=4,STATUS=8,MISSING=9,FIRST_ROW=10;
	
	/** one FSC parameter with the given event count, to attach to */
	private FCS_data data(int events) throws Exception
		{
		File f=testFCSfile.write(folder.newFile(),new String[]{"FSC"},new double[events][1],1024);
		return FCS_data.openFCS_data(f,new ArrayList<>(),new ArrayList<>(),true);
		}
	
	private File text(String text) throws Exception
		{
		File csv=folder.newFile();
		Files.write(csv.toPath(),text.getBytes(StandardCharsets.UTF_8));
		return csv;
		}
	
	/** the dialog's steps: data file chosen, text file opened, separator picked */
	private ImportTable table(FCS_data target,String text,String separator) throws Exception
		{
		File csv=text(text);
		ImportTable table=new ImportTable(new ImportPanel(null));
		table.setRowsToImport(target.getEventCount());
		table.setFile(csv);
		table.setSeparator(separator);
		return table;
		}
	
	/** the Import button: convert, then attach the files with the defined ticks */
	private static File[] importInto(FCS_data target,ImportTable table) throws Exception
		{
		File[] files=table.convert();
		target.attachParameters(files,table.getDefinedTicks());
		return files;
		}
	
	private static double[] values(FCS_data d,int attached)
		{
		double[] v=new double[d.getEventCount()];
		for(int i=0;i<v.length;i++)
			v[i]=d.getAttachedParameterValue(attached,i);
		return v;
		}
	
	private static String ticks(FCS_data d,int param)
		{
		StringBuilder b=new StringBuilder();
		for(definedTick t:d.getDefinedTicks(param))
			b.append(t.tick).append(t.label);
		return b.toString();
		}
	
	@Test
	public void importsEventNumberedCsv() throws Exception
		{
		FCS_data d=data(5);
		// Column 1 holds event numbers and column 3 categories. The "µ" makes the header longer in
		// UTF-8 bytes than in characters.
		ImportTable table=table(d,"event,CD4 µ,type\n0,10.5,b\n2,20,a\n3,30.25,b\n",",");
		table.setValueAt(true,EVENT,1);
		table.setValueAt(true,CATEGORY,3);
		File[] files=importInto(d,table);
		
		// The event column is not attached; only "CD4 µ" and "type" are.
		assertEquals(2,d.getAttachedParameterCount());
		// event 1 is filled in, event 4 lies past the file: both get the missing value or category []
		assertArrayEquals(new double[]{10.5,0,20,30.25,0},values(d,0),0);
		// Categories are numbered by sorted name in steps of 100: missing [] is 100, a is 200, b
		// is 300.
		assertArrayEquals(new double[]{300,100,200,300,100},values(d,1),0);
		// getDefinedTicks counts all parameters, with FSC as 0, while values counts attached ones
		// only.
		assertEquals("",ticks(d,1));
		assertEquals("100.0[]200.0[a]300.0[b]",ticks(d,2));
		
		// header offsets and $ENDDATA name the last byte; the TEXT end counts UTF-8 bytes ("µ")
		byte[] fcs=Files.readAllBytes(files[0].toPath());
		String header=new String(fcs,0,58,StandardCharsets.US_ASCII);
		int textStart=Integer.parseInt(header.substring(10,18).trim()),textEnd=Integer.parseInt(header.substring(18,26).trim());
		assertEquals(fcs.length-1,Integer.parseInt(header.substring(34,42).trim()));
		// One parameter of five events at 4 bytes each puts the data start 20 bytes before the
		// end.
		assertEquals(fcs.length-20,Integer.parseInt(header.substring(26,34).trim()));
		String text=new String(fcs,textStart,textEnd-textStart+1,StandardCharsets.UTF_8);
		assertEquals("/$ENDDATA/"+(fcs.length-1)+"/",text.substring(text.lastIndexOf("/$")));
		}
	
	@Test
	public void importsDecimalCommaAndTrimmedCategories() throws Exception
		{
		FCS_data d=data(4);
		// These are decimal commas with ";" as separator. " y" is trimmed to "y", and the empty
		// score and the absent fourth line take the missing value.
		ImportTable table=table(d,"size;group;score\n1,5; y;2,25\n2,75;x;\n3; y;4,5\n",";");
		table.setValueAt(true,CATEGORY,2);
		table.setValueAt("-1",MISSING,3);
		// a change of the decimal sign resets the missing value
		table.setUseDecimalPeriod(false);
		assertEquals("0",table.getValueAt(MISSING,3));
		importInto(d,table);
		
		assertArrayEquals(new double[]{1.5,2.75,3,0},values(d,0),0);
		assertArrayEquals(new double[]{300,200,300,100},values(d,1),0);
		assertEquals("100.0[]200.0[x]300.0[y]",ticks(d,2));
		// Scores "2,25" and "4,5" read as 2.25 and 4.5; the empty cell and event 3 get 0.
		assertArrayEquals(new double[]{2.25,0,4.5,0},values(d,2),0);
		}
	
	@Test
	public void eachOpenedFileIsReadAsItIs() throws Exception
		{
		ImportTable table=table(data(2),"x,y\n7,8\n",",");
		table.setFile(text("1,2\n3,4\n"));
		// The second file replaces the first. Its numeric first line is data, so the names are
		// generated.
		assertEquals("Param #0",table.getValueAt(NAME,1));
		assertEquals("1",table.getValueAt(FIRST_ROW,1));
		File empty=text("");
		// An empty text file is refused with FileNotFoundException.
		assertThrows(FileNotFoundException.class,()->table.setFile(empty));
		}
	
	/**
	 * The timeout fails the test if the analysis of these lines does not end.
	 */
	@Test(timeout=20000)
	public void analysisOfUnitsAndLongLines() throws Exception
		{
		ImportTable table=table(data(2),"a,b\n1,5 mg\n2,3,9\n",",");
		// "5 mg" makes column b not numerical, and the extra third cell of the last line leaves
		// both columns complete.
		assertEquals("complete",table.getValueAt(STATUS,1));
		assertEquals("not numerical, complete",table.getValueAt(STATUS,2));
		}
	
	@Test
	public void eventNumbersOutsideTheRows() throws Exception
		{
		FCS_data d=data(3);
		// the second line has no event cell, the third names an event past the last one
		ImportTable table=table(d,"v,event\n1,0\n2\n3,9\n",",");
		table.setValueAt(true,EVENT,2);
		File[] files=importInto(d,table);
		// The line without an event cell sets event 1, event 9 is dropped, and event 2 keeps the
		// missing value 0.
		assertArrayEquals(new double[]{1,2,0},values(d,0),0);
		byte[] fcs=Files.readAllBytes(files[0].toPath());
		// The data end offset at header bytes 34 to 41 is still the file's last byte.
		assertEquals(fcs.length-1,Integer.parseInt(new String(fcs,34,8,StandardCharsets.US_ASCII).trim()));
		}
	}
