/*
 * Writes small images through ImageExporter and checks the results: a BMP read back with ImageIO
 * must keep each pixel's colour, and a PNG written to a full device must raise its IOException
 * from close.
 */
package dorbeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageExporterTest
	{
	
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();
	
	@Test
	public void bmpKeepsColors() throws Exception
		{
		int[] rgb={0xff0000,0x00ff00,0x0000ff,0x123456};
		BufferedImage img=new BufferedImage(2,2,BufferedImage.TYPE_INT_RGB);
		// The array is row-major with scansize 2, so rgb[i] lands at (i%2, i/2), which is how the
		// loop below reads it back.
		img.setRGB(0,0,2,2,rgb,0,2);
		File f=folder.newFile("x.bmp");
		ImageExporter exporter=new ImageExporter(f,2,2,ImageExporter.BMP);
		exporter.write(img);
		exporter.close();
		BufferedImage back=ImageIO.read(f);
		// Alpha is masked off, and hex strings are compared so that a mismatch prints readable
		// colours.
		for(int i=0;i<rgb.length;i++)
			assertEquals("pixel "+i,Integer.toHexString(rgb[i]),Integer.toHexString(back.getRGB(i%2,i/2)&0xffffff));
		}
	
	@Test
	public void pngWriteErrorReachesCaller() throws Exception
		{
		// a full disk (Linux /dev/full) fails when the buffered PNG is flushed at close
		ImageExporter exporter=new ImageExporter(new File("/dev/full"),2,2,ImageExporter.PNG);
		exporter.write(new BufferedImage(2,2,BufferedImage.TYPE_INT_RGB));
		// The write must not throw, since that would fail the test; only close must throw.
		assertThrows(IOException.class,exporter::close);
		}
	}
