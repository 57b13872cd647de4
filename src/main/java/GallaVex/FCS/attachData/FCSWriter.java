package GallaVex.FCS.attachData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Locale;

/**
 * Writes an FCS 3.1 file: the constructor writes header and text section and pads up to the data
 * offset, then write() must be called exactly eventCount times paramsToExport values, in
 * event-major order, before close().
 */
public class FCSWriter {

	private BufferedOutputStream out;	
	private int paramsToExport;
	
	public FCSWriter(File paramWrite, ImportParameter[] theParameters, int eventCount,String sourceFileName) throws IOException {
		// creates a parameter string for the parameters to export, and fills the header as well
		out=new BufferedOutputStream(new FileOutputStream(paramWrite));
		
		// now start filling the text section of our new FCS file.
		paramsToExport = theParameters.length;
		// Four bytes per 32-bit float value, e.g. 1000 events by 3 parameters gives 12000 bytes;
		// int arithmetic, so very large products overflow.
		int totalDataSize = eventCount * 4 * paramsToExport;
		
		
		// first section: everything needed...
		StringBuilder text = new StringBuilder();
		text.append("/$COM/");
		// Every keyword and value is framed by '/', so values with a '/' must double it, as done
		// for names and categories below.
		text.append("This dataset was created by Data2FCS from a comma (or other)-separated-values data file.");
		
		text.append("/$SRC/");
		text.append(sourceFileName);
		
		text.append("/$FIL/");
		text.append(paramWrite.getName());
	
		text.append("/$DATE/");
		Calendar c = Calendar.getInstance();
		int day=c.get(Calendar.DATE);
		int year=c.get(Calendar.YEAR);
		String month=c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH );
		String dayS=String.valueOf(day);
		// Pads the day to two digits, e.g. 5 becomes "05-Jan-2020" style dates.
		if(dayS.length()==1) {
			text.append("0");
		}
		text.append(dayS);
		text.append("-");
		text.append(month);
		text.append("-");
		text.append(year);

		
		text.append("/$CYT/Data2FCS");
		
		
		text.append("/$CYTSN/1.0");
		
		
		// Must match write(), which emits the most significant byte first (big-endian).
		text.append("/$BYTEORD/4,3,2,1");

		
		// we are using the old fashion float...
		text.append("/$DATATYPE/F");
		
				
		text.append("/$MODE/L");


		text.append("/$TOT/");
		text.append(eventCount);
		

		
		
		
		// one section per parameter...
		text.append("/$PAR/");
		text.append(paramsToExport);
		
				
		int currParam=0; 
		for(int i=0;i<paramsToExport;i++) {
			currParam++;
							
			text.append("/$P");
			text.append(currParam);
			text.append("B");
			// each value is a 32 bit float
			text.append("/32");
			
			
			text.append("/$P");
			text.append(currParam);
			text.append("E");
			text.append("/0,0");
			
			
			text.append("/$P");
			text.append(currParam);
			text.append("N");
			// parameter numbers must be unique and within the range of $PAR
			text.append("/Param #");
			text.append(currParam);
			
			
			text.append("/$P");
			text.append(currParam);
			text.append("R");
			if(theParameters[i].isCategory) {
				text.append("/");
				// create the range necessary to hold all category values
				text.append((theParameters[i].orderedCatValues.size()+1)*100);
			} else {
				text.append("/");
				text.append(theParameters[i].range);
			}
			
			
			text.append("/$P");
			text.append(currParam);
			text.append("S");
			text.append("/");
			// the '/' delimiter is escaped by repeating it
			text.append(theParameters[i].name.trim().replace("/", "//"));
			
			
			text.append("/$P");
			text.append(currParam);
			text.append("D/");
			if(theParameters[i].displayLog) {
				text.append("Logarithmic,");
				int range=theParameters[i].range;
				// E.g. range 5000 gives floor(log10)=3, incremented to 4 decades; a range of 0 or
				// below makes log10 non-finite and the cast gives a meaningless decade count.
				int logs=(int) Math.log10((double) range);
				// since log gives the test value close to the next 10^n, we need the next higher n (to accomodate
				// for greater range sampling on the logarithmic scale.
				logs++;
				text.append(logs);
				text.append(",1");
			}
			else {
				text.append("Linear,0,");
				text.append(theParameters[i].range);
			}
			
			// as a fallback...
			text.append("/P");
			text.append(currParam);
			text.append("DISPLAY/");
			if(theParameters[i].displayLog) {
				text.append("LOG");
			}else {
				text.append("LIN");
			}
			
			
			// for categorical parameters, tell what the categories are
			if(theParameters[i].isCategory) {
				text.append("/P");
				text.append(currParam);
				text.append("Data2FCS_CATEGORIES/");
				for(int k=0;k<theParameters[i].orderedCatValues.size();k++) {
					// use only multiples of 100 (which will be ints), spaced out well
					text.append((k+1)*100);
					// notation here is 'category value = category name', end of line 
					text.append("=");
					// returns will be interpreted as line breaks by the categorymap parser.
					text.append(theParameters[i].orderedCatValues.get(k).trim().replace("/", "//"));
					// add an end of line if not last category.
					if(k!=theParameters[i].orderedCatValues.size()-1) {
						// No trailing line break after the last category, so a split on line
						// breaks yields exactly one entry per category.
						text.append("\n");
					}
				}
			}
		}
		// add final blank keywords
		text.append("/$BEGINANALYSIS/0");
		text.append("/$ENDANALYSIS/0");
		text.append("/$BEGINSTEXT/0");
		text.append("/$ENDSTEXT/0");
		
		text.append("/$NEXTDATA/0");
		
				
		/*
		 * close by extruding text to file and filling with white space. 
		 * first write HEADER with all necessary offsets and sizes, then attach text section. 
		 */
		
		String textTemp=text.toString();
		Charset utf8 = Charset.forName("utf-8");
		byte[] textBytes=textTemp.getBytes(utf8);
		
		// we need to account for the header size, which is constant (since we know it)...
		int currLength=22+60;
		// and the length of text section (WHICH CAN BE BIGGER THAN 255 if we are in FCS 3.0 or 3.1)
		currLength+=textBytes.length;
		// attach some more padding just in case...
		currLength+=20;
		
		// this will have the indices of the data section in the not-yet-generated string!
		text.append("/$BEGINDATA/");
		int dataBegin=currLength;
		text.append(currLength);
		
		text.append("/$ENDDATA/");
		// offset of the last data byte
		int dataEnd=currLength+totalDataSize-1;
		text.append(dataEnd);

		text.append("/");
		
		String beginning="FCS3.1    ";
		String text_start="      60";	
		
		// placeholders for generating the text, they will need to be updated!
		
		String data_start="        ";
		String data_end="        ";
								
		String analysis_start="       0";
		String analysis_end="       0";
		
		// we do not have any useful STEXT, so we need to leave this space
	
		// there are additional spaces after padding, so we will need to add these as well.
		String header_padding="  ";
		
		// The header is built by inserting at position 0, so fields are inserted in reverse order
		// of their final layout.
		text.insert(0,header_padding);
			
		text.insert(0,analysis_end);
		text.insert(0,analysis_start);
	
		
			
		// Header offset fields hold at most 8 digits; larger offsets leave them blank and rely on
		// $BEGINDATA/$ENDDATA in the text.
		if (dataEnd < 100000000) {
			String temp = String.valueOf(dataEnd);
			text.insert(0,temp);
			int endPad = 8 - temp.length();
			for (int k = 0; k < endPad; k++) {
				text.insert(0, " ");
			}
			
			temp = String.valueOf(dataBegin);
			text.insert(0,temp);
			int beginPad = 8 - temp.length();
			for (int k = 0; k < beginPad; k++) {
				text.insert(0, " ");
			}
		
		}
		else {
			text.insert(0, data_end);
			text.insert(0, data_start);
		}
		// write the text's end: offset of its last byte, counted in UTF-8 bytes
		
		int textEnd=text.toString().getBytes(utf8).length+8+text_start.length()+beginning.length()-1;
		String tempEnd=String.valueOf(textEnd);
		text.insert(0, tempEnd);
		int tempEndPad = 8 - tempEnd.length();
		for (int k = 0; k < tempEndPad; k++) {
			text.insert(0, " ");
		}
		
		
		text.insert(0,text_start);
		
		text.insert(0,beginning);
		
		
		textTemp=text.toString();
		textBytes=textTemp.getBytes(utf8);
		
		out.write(textBytes);
		
		// then we need to add some white space to pad between the text section and the beginning of the data.
		for(int i=textBytes.length;i<dataBegin;i++) {
			out.write(32);
		}
	}
	
	public void close() throws IOException {
		out.close();
	}
	
	
	
	public void write (Float value) throws IOException {
		
		// A null value throws here on unboxing.
		int toWrite=Float.floatToIntBits(value);
		
		int four=(toWrite>>>24) & 0xFF;
        int three=(toWrite>>>16) & 0xFF;
        int two=(toWrite>>>8) & 0xFF;
        int one=(toWrite>>>0) & 0xFF;
	
		out.write(four);
		out.write(three);
		out.write(two);     
		out.write(one);
		

		
	}
}
