package GallaVex.FCS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes small FCS 3.0 list-mode files for tests: one TEXT segment delimited by '|', then the
 * events, all parameters with the same width and range unless given per parameter.
 */
public class testFCSfile
	{
	
	/**
	 * Integer data, 16 bits, $BYTEORD 1,2,3,4.
	 */
	public static File write(File target,String[] names,double[][] events,long range,String... keywords) throws IOException
		{
		// Two bytes take the entries 1 and 2, so the least significant byte comes first.
		return write(target,names,events,'I',16,"1,2,3,4",range,keywords);
		}
	
	/**
	 * @param dataType 'I' (integers in (bits+7)/8 bytes, $PnB = bits) or 'F' (32 bit floats, bits ignored)
	 * @param byteOrder the $BYTEORD value; its first entries (one per byte of a value) give the significance of the
	 * bytes of each value in file order (1 = least significant)
	 * @param keywords extra keyword and value pairs, e.g. "$SPILLOVER","2,A,B,1,0.1,0,1"
	 */
	public static File write(File target,String[] names,double[][] events,char dataType,int bits,String byteOrder,long range,String... keywords) throws IOException
		{
		int[] allBits=new int[names.length];
		String[] ranges=new String[names.length];
		java.util.Arrays.fill(allBits,bits);
		java.util.Arrays.fill(ranges,String.valueOf(range));
		return write(target,names,events,dataType,allBits,byteOrder,ranges,keywords);
		}
	
	/**
	 * As above, but with each parameter's own $PnB and $PnR value; a value of (bits+7)/8 bytes is
	 * ordered by the first (bits+7)/8 $BYTEORD entries.
	 */
	public static File write(File target,String[] names,double[][] events,char dataType,int[] bits,String byteOrder,String[] ranges,String... keywords) throws IOException
		{
		String[] order=byteOrder.split(",");
		ByteArrayOutputStream data=new ByteArrayOutputStream();
		for(double[] event:events)
			for(int p=0;p<event.length;p++)
				{
				int bytes=(dataType=='F')?4:(bits[p]+7)/8;
				// Integers are truncated by the cast; floats are written by their bit pattern.
				long v=(dataType=='F')?Float.floatToIntBits((float)event[p]):(long)event[p];
				for(int i=0;i<bytes;i++)
					{
					// rank counts entries smaller than this one. For "2,4,1,3", positions 0 to 3
					// get bytes 1, 3, 0 and 2 of the value.
					int rank=0;
					for(int j=0;j<bytes;j++)
						if(Integer.parseInt(order[j].trim())<Integer.parseInt(order[i].trim()))
							rank++;
					// write keeps only the low 8 bits of the shifted value.
					data.write((int)(v>>(8*rank)));
					}
				}
		
		StringBuilder rest=new StringBuilder();
		rest.append("|$MODE|L|$DATATYPE|").append(dataType).append("|$BYTEORD|").append(byteOrder);
		rest.append("|$PAR|").append(names.length).append("|$TOT|").append(events.length);
		for(int i=0;i<names.length;i++)
			{
			String p="|$P"+(i+1);
			// $PnE 0,0 marks every parameter as linear.
			rest.append(p+"N|").append(names[i]).append(p+"B|").append((dataType=='F')?32:bits[i]).append(p+"R|").append(ranges[i]).append(p+"E|0,0");
			}
		// A trailing keyword without a value is dropped.
		for(int i=0;i+1<keywords.length;i+=2)
			rest.append('|').append(keywords[i]).append('|').append(keywords[i+1].replace("|","||"));
		rest.append('|');
		
		// $BEGINDATA and $ENDDATA are written with 10 digits, so the TEXT length is known before them
		String begin="|$BEGINANALYSIS|0|$ENDANALYSIS|0|$BEGINSTEXT|0|$ENDSTEXT|0|$NEXTDATA|0|$BEGINDATA|";
		// The header is 58 bytes: "FCS3.0", four spaces and six 8-character offsets.
		int startText=58;
		// Data starts at the byte after the TEXT segment, whose length is begin, two 10-digit
		// offsets, "|$ENDDATA|" and the rest.
		int startData=startText+begin.length()+10+"|$ENDDATA|".length()+10+rest.length();
		// Offsets are inclusive; with no events, endData is one less than startData.
		int endData=startData+data.size()-1;
		byte[] textBytes=(begin+String.format("%010d|$ENDDATA|%010d",startData,endData)+rest).getBytes(StandardCharsets.US_ASCII);
		// The offsets fill fields starting at characters 10, 18, 26, 34, 42 and 50.
		String header=String.format("FCS3.0    %8d%8d%8d%8d%8d%8d",startText,startText+textBytes.length-1,startData,endData,0,0);
		try(FileOutputStream out=new FileOutputStream(target))
			{
			out.write(header.getBytes(StandardCharsets.US_ASCII));
			out.write(textBytes);
			data.writeTo(out);
			}
		return target;
		}
	}
