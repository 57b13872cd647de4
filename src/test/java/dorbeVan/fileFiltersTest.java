/*
 * Lists a temporary folder of mixed-case names through two filters; the expected results show
 * matching that ignores case, with CustomFileFilter also letting the subdirectory through.
 */
package dorbeVan;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class fileFiltersTest
	{
	
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();
	
	private File filled() throws Exception
		{
		for(String name:new String[]{"Gate_1.FCS","gate_2.txt","tube.fcs","doc.FCX","doc.fcx.bak","fcx"})
			folder.newFile(name);
		folder.newFolder("sub");
		return folder.getRoot();
		}
	
	@Test
	public void customFileFilter() throws Exception
		{
		File[] found=filled().listFiles(new CustomFileFilter("gate",".fcs","Gate files"));
		// listFiles gives no fixed order, so sorting makes the comparison with the sorted expected
		// array repeatable.
		Arrays.sort(found);
		assertArrayEquals(new File[]{new File(folder.getRoot(),"Gate_1.FCS"),new File(folder.getRoot(),"sub")},found);
		}
	
	@Test
	public void fcxFilenameFilter() throws Exception
		{
		// doc.fcx.bak and the bare fcx are rejected, so the name must end with the extension, not
		// merely contain it.
		assertArrayEquals(new String[]{"doc.FCX"},filled().list(new FCX_filenameFilter()));
		}
	}
