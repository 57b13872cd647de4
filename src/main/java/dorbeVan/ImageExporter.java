/*
 * Streams an image to a file as an uncompressed 24-bit BMP or an 8-bit RGB PNG. The constructor
 * opens the file and writes the header for the given size, write() appends the pixel rows of a
 * BufferedImage, and close() finishes the file, in that order. The rows written must match the
 * width and height given to the constructor. For PNG, rows pass through one DeflaterOutputStream
 * into an in-memory buffer, which write() and close() drain into IDAT chunks, each with its own
 * CRC.
 */
package dorbeVan;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ImageExporter
{
	public static final int BMP=0;
	public static final int PNG=1;
	private static final byte [] IHDR = {'I','H','D','R'};
	private static final byte [] IDAT = {'I','D','A','T'};
	private static final byte [] IEND = {'I','E','N','D'};
	private static final int PNG_truecolor = 2;
	/**
	 * Zero bytes that pad each BMP row to a multiple of four bytes; set by writeHeaderBMP.
	 */
	private int fillerBytes; 
	private int type;
	private File theFile;
	private BufferedOutputStream out;
	private DeflaterOutputStream theDeflater;
	private ByteArrayOutputStream byteOut;
	private CRC32 theCRC = new CRC32();
	
	/**
	 * A type other than BMP or PNG writes no header, and write() then does nothing.
	 */
	public ImageExporter(File outFile, int width, int height, int type) throws FileNotFoundException, IOException
	{
		this.theFile = outFile;
		this.type = type;
		
		out = new BufferedOutputStream(new FileOutputStream(theFile));


		if(out != null)
		{
			if(type == BMP)
			{
				writeHeaderBMP(width, height);
			}
			if(type == PNG)
			{
				writeHeaderPNG(width, height);
			}
		}
	}

	private void writeHeaderBMP(int width, int height) throws IOException
	{
		int size;
		int four, three, two, one;

		out.write('B');
		out.write('M');
		
		int lineBytes = width * 3;
		// Example: width 5 gives 15 bytes, padding (4 - 3) % 4 = 1, so 16 bytes per row; width 4
		// gives 12 bytes and padding 0.
		fillerBytes = (4 - lineBytes % 4) % 4;
		lineBytes += fillerBytes;
		
		// 54 is the 14-byte file header plus the 40-byte info header. Example: 16-byte rows and
		// height 2 give 32 + 54 = 86 bytes.
		size = lineBytes*height + 54;
		
		// BMP fields are little-endian, so the low byte is written first.
		four = (size >>> 24) & 0xff;
		three =  (size >>> 16) & 0xff;
		two = (size >>> 8) & 0xff;
		one = (size >>> 0) & 0xff;
		out.write(one); out.write(two); out.write(three); out.write(four);
		
		out.write(0); out.write(0); out.write(0); out.write(0);			//filler
		
		out.write(54); out.write(0); out.write(0); out.write(0);			//offset -> pixeldata
		
		out.write(40); out.write(0); out.write(0); out.write(0);			//info header size
		
		four = (width >>> 24) & 0xff;
		three =  (width >>> 16) & 0xff;
		two = (width >>> 8) & 0xff;
		one = (width >>> 0) & 0xff;
		out.write(one); out.write(two); out.write(three); out.write(four);	// width
		
		height = -height;
		four = (height >>> 24) & 0xff;
		three =  (height >>> 16) & 0xff;
		two = (height >>> 8) & 0xff;
		one = (height >>> 0) & 0xff;
		out.write(one); out.write(two); out.write(three); out.write(four); 	// height, -height -> pixels are top to bottom
		
		out.write(1); out.write(0);				//color planes
		out.write(24); out.write(0);			//color bits
		
		out.write(0); out.write(0); out.write(0); out.write(0);			// compression none

		out.write(0); out.write(0); out.write(0); out.write(0);			// size (useless)

		int pixel_meter = 11811;   // 300 dpi
		four = (pixel_meter >>> 24) & 0xff;
		three =  (pixel_meter >>> 16) & 0xff;
		two = (pixel_meter >>> 8) & 0xff;
		one = (pixel_meter >>> 0) & 0xff;
		out.write(one);	 out.write(two);   out.write(three);   out.write(four);     // pixel per meter
		out.write(one);	 out.write(two);   out.write(three);   out.write(four);
		
		out.write(0);   out.write(0);   out.write(0);   out.write(0);          // nbr of colors
		out.write(0);   out.write(0);   out.write(0);   out.write(0);			// all colors important
	}


	/**
	 * Writes the standard 8-byte PNG signature and the IHDR chunk, then sets up the deflate stream
	 * and buffer that every later IDAT chunk draws from.
	 */
	private void writeHeaderPNG(int width, int height) throws IOException
	{
		out.write(137);
		out.write(80);
		out.write(78);
		out.write(71);
		out.write(13);
		out.write(10);
		out.write(26);
		out.write(10);
		
		byte [] data = new byte[13];
		// PNG fields are big-endian, unlike the BMP header.
		data[0] = (byte)((width >>> 24) & 0xff);
		data[1] = (byte)((width >>> 16) & 0xff);
		data[2] = (byte)((width >>> 8) & 0xff);
		data[3] = (byte)((width >>> 0) & 0xff);

		data[4] = (byte)((height >>> 24) & 0xff);
		data[5] = (byte)((height >>> 16) & 0xff);
		data[6] = (byte)((height >>> 8) & 0xff);
		data[7] = (byte)((height >>> 0) & 0xff);
		
		data[8] = (byte)8;		// sample depth
		data[9] = (byte)PNG_truecolor;		// color type
		data[10] = (byte)0;		// compression method
		data[11] = (byte)0;		// filter method
		data[12] = (byte)0;		//interlace method
		
		writePNGchunk(IHDR, data);
		byteOut = new ByteArrayOutputStream();
		byteOut.reset();
		theDeflater = new DeflaterOutputStream(byteOut);
	}

	
	public void write(BufferedImage bI) throws IOException
	{
		if(type == BMP)
		{
			writeBMP(bI);
		}
		else if(type == PNG)
		{
			writePNG(bI);
		}
	}

	
	private void writeBMP(BufferedImage bI) throws IOException
	{
		final int height = bI.getHeight();
		final int width = bI.getWidth();
		
		final WritableRaster raster = bI.getRaster();

		// Rows go out top first, matching the negative height in the header. Each raster row must
		// have exactly three bands.
		for(int line=0; line<height; line++)
		{
			int [] pixels = null;
			// Raster samples come as R,G,B per pixel; 24-bit BMP stores each pixel as B,G,R.
			pixels = raster.getPixels(0, line, width, 1, pixels);
			byte data[] = new byte[pixels.length];
			for(int i=0; i<pixels.length; i++)
			{
				// Byte i takes band 2 - i%3 of its pixel (B,G,R); samples are truncated to their
				// low 8 bits, so they must be 0..255.
				data[i] = (byte)pixels[i - i % 3 + 2 - i % 3];
			}
			out.write(data);

			for(int i=0; i<fillerBytes; i++)
			{
				out.write(0);
			}
		}
	}


	private void writePNG(BufferedImage bI) throws IOException
	{
		//deflate before write
		final WritableRaster raster = bI.getRaster();

		final int width = bI.getWidth();
		final int height = bI.getHeight();
		// One filter-type byte per row plus three bytes per pixel. Example: width 4, height 2
		// gives 24 + 2 = 26 bytes.
		byte [] data = new byte[width * height * 3 + height];
		int pos = 0;
		
		for(int line=0; line<height; line++)
		{
			data[pos] = 0; pos++;		// the filter type must be zero! otherwise you need a filter algorithm!
			int[] pixels = null;
			// Samples are copied in raster band order as R,G,B and cut to their low 8 bits.
			pixels = raster.getPixels(0, line, width, 1, pixels);
			for(int i=0; i<pixels.length; i++)
			{
				data[pos] = (byte)pixels[i]; pos++;
			}
		}
		
		// The deflater may hold back output, so this IDAT can be short or even empty; whatever
		// remains comes out in close().
		theDeflater.write(data);
		writePNGchunk(IDAT, byteOut.toByteArray());
		// Clearing the buffer keeps the next chunk from repeating bytes already written.
		byteOut.reset();
	}
		

	// data has to be < 2147483648 bytes
	public void writePNGchunk(byte [] header, byte [] data) throws IOException
	{
		// The length counts the data bytes only, written big-endian.
		out.write((data.length >>> 24) & 0xff);
		out.write((data.length >>> 16) & 0xff);
		out.write((data.length >>> 8) & 0xff);
		out.write((data.length >>> 0) & 0xff);
		
		// The CRC covers the chunk type and the data but not the length.
		theCRC.reset();
		theCRC.update(header);
		out.write(header);

		theCRC.update(data);
		out.write(data);

		long crc = theCRC.getValue();
		out.write((int)(crc >>> 24) & 0xff);
		out.write((int)(crc >>> 16) & 0xff);
		out.write((int)(crc >>> 8) & 0xff);
		out.write((int)(crc >>> 0) & 0xff);
	}
	
	
	/**
	 * Writing IEND must come last; an IO error reaches the caller, and the file is closed in any
	 * case.
	 */
	public void close() throws IOException
	{
		try
		{		
			if(type == PNG)
			{
				// Closing the deflater finishes the zlib stream, so the final IDAT holds its
				// remaining bytes. IEND must be the last chunk.
				theDeflater.flush();
				theDeflater.close();
				writePNGchunk(IDAT, byteOut.toByteArray());
				writePNGchunk(IEND, new byte[0]);
			}
		}
		finally
		{
			// The file is closed even when writing the PNG trailer fails; after this the exporter
			// cannot be used again.
			out.close();
			out = null;
			theFile = null;
		}
	}


}
