/*
 * Abstract base that decodes events from the memory-mapped DATA segment held by its metadata.
 * getEvents copies the raw bytes of consecutive events under a lock and passes each event's bytes
 * to the subclass's rearrangeEventData, which returns one int per parameter. It then turns those
 * ints into doubles, reading them as float bits when the data is float. The constructor widens
 * parameter ranges from the first and last events. The other methods read metadata: TEXT keywords
 * and values paired by list index, parameter properties, spillover and the raw buffer for saving.
 */
package GallaVex.FCS.rawData;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;

import dorbeVan.staticMethods;

public abstract class FCS_datafile {
	protected FCS_data_metainfo metaInfo;
	private MappedByteBuffer bytes = null;
	/**
	 * Static, so one lock serializes buffer access for every instance. Setting the position and
	 * reading must happen together, because the buffer position is shared state.
	 */
	private static final Object sync_access = new Object();
	protected static final int lower8bitMask = 0x000000FF;
	
	@SuppressWarnings("unused")
	private FCS_datafile(){}
	
	protected FCS_datafile(FCS_data_metainfo toOpen) {
		metaInfo = toOpen;
		bytes = metaInfo.bytes;
		
		// Ranges are widened so the first and last event values fit; for time or event-number
		// parameters the last value plus one always becomes the range.
		// A file without events has no first or last event to read.
		if(bytes!=null && metaInfo.eventCount>0) {
			double[][] firstEventData = getEvents(0,1);
			double[][] lastEventData = null;
	
			lastEventData = getEvents(metaInfo.eventCount-1, 1); 
			for(int i = 0; i<metaInfo.parameters.length; i++){
				FCS_parameter currParam = metaInfo.parameters[i];
				if(currParam.get$PnN_name().toLowerCase().equals("time")||currParam.get$PnN_name().toLowerCase().equals("event #")||currParam.get$PnS_description().toLowerCase().equals("time") || currParam.get$PnS_description().toLowerCase().equals("event #")) {
					// This may lower the declared range. The checks below can only raise it.
					currParam.setRange(lastEventData[0][i]+1); 
				}
				
				// The cast truncates before adding one, e.g. a last value of 1023.7 asks for 1024;
				// with a range of 1024 the call keeps it at 1024.
				if(((int) lastEventData[0][i])+1>=currParam.get$PnR_range()){
					currParam.setRange(((int) lastEventData[0][i])+1); 
				}
				if(((int) firstEventData[0][i])+1>=currParam.get$PnR_range()){
					currParam.setRange(((int) firstEventData[0][i])+1);
				}
			}
		}
	}
	
	/**
	 * Receives exactly metaInfo.byteCount bytes of one event and must return one int per
	 * parameter, holding raw bit patterns when the data is float.
	 */
	abstract int[] rearrangeEventData(byte[] data);	
	
	public double[][] getEvents(int index, int count){
		// Byte offset of the event: index times the bytes per event, plus the DATA start, e.g.
		// index 3, 16 bytes per event, start 1024 gives 1072. A range past the buffer limit makes
		// get throw BufferUnderflowException.
		int location = index*metaInfo.byteCount+metaInfo.startDATA;
		int bytesNeeded = metaInfo.byteCount *count;
		byte[] byt = new byte[bytesNeeded];
		
		synchronized (sync_access) {
			bytes.position(location);
			bytes.get(byt);
		} 

		double[][] toReturn = new double[count][];
		for(int i = 0; i<count; i++){
			// Each event is copied into its own array because rearrangeEventData expects exactly
			// one event's bytes starting at index zero.
			byte[] eventByt = new byte[metaInfo.byteCount];
			int off = i*metaInfo.byteCount;
			for(int m=0; m<metaInfo.byteCount; m++){
				eventByt[m] = byt[off+m];
			}
			int[] arranged = rearrangeEventData(eventByt);
			double[] returnData = new double[arranged.length];
			if(metaInfo.isFloat){
				for(int j = 0; j<returnData.length; j++){
					// Reinterprets the assembled bits, e.g. 0x3F800000 becomes 1.0. Integer data
					// is used as the masked value itself.
					returnData[j] = Float.intBitsToFloat(arranged[j]);
				}
			} else {
				for(int j = 0; j<returnData.length; j++){
					returnData[j] = arranged[j];
				}
			}
			toReturn[i] = returnData;
		} 
		
		return toReturn;
	}

	public int getEventCount() {
		return metaInfo.eventCount;
	}
	
	public long getRange(int parameter) {
		return metaInfo.parameters[parameter].get$PnR_range();
	}
	
	public String getFileName(){
		// Prefers the value stored under $FIL and falls back to the file name on disk when the
		// keyword is absent or its value is null.
		int index = metaInfo.KeywordsTEXT.indexOf("$FIL");
		if(index>-1){
			String returnText = metaInfo.ValuesTEXT.get(metaInfo.KeywordsTEXT.indexOf("$FIL"));
			if(returnText!=null)
				return returnText;
		}
		return getDataFileName();
	}

	public String getParameterName(int index) {
		return metaInfo.parameters[index].get$PnN_name();
	}
	public String getParameterDesc(int index) {
		return metaInfo.parameters[index].get$PnS_description();
	}
	
	public String[] getParameterLabels() {
		return metaInfo.parameterLabels;
	}
	
	public String getParameterLabel(int index) {
		return metaInfo.parameterLabels[index];
	}

	public float getLogDecades(int index) {
		return metaInfo.parameters[index].getDecades();
	}

	public float getOffset(int index) {
		return metaInfo.parameters[index].getOffset();
	}
	
	public int getParameterCount() {
		return metaInfo.parameters.length;
	}
	
	public String getDataFileName(){
		return metaInfo.FileName;
	}
	
	public String getDataFilePath(){
		return metaInfo.FilePath;
	}

	public ArrayList<String> getKeywordsDescription() {
		return metaInfo.KeywordsDescription;
	}

	public ArrayList<String> getKeywordsTEXT() {
		return metaInfo.KeywordsTEXT;
	}

	public ArrayList<String> getValuesTEXT() {
		return metaInfo.ValuesTEXT;
	}
	
	public String getValueTEXT(int index) {
		// An out-of-range index yields an empty string instead of throwing.
		if(index<0 || index >=metaInfo.ValuesTEXT.size())
			return "";
		return metaInfo.ValuesTEXT.get(index);
	}
	
	public String getValueTEXT(String annotationKeyword) {
		// The exact keyword is tried first, then its lower-case form, so "SAMPLE ID" also finds
		// "sample id". A missing keyword gives an empty string.
		int index = metaInfo.KeywordsTEXT.indexOf(annotationKeyword);
		if(index==-1) {
			index = metaInfo.KeywordsTEXT.indexOf(annotationKeyword.toLowerCase());
		}
		if(index>-1 && index < metaInfo.KeywordsTEXT.size())
			return metaInfo.ValuesTEXT.get(index);
		return "";
	}
	
	/**
	 * Falls back through sample ID, tube name, $SRC and $SMNO in that order, taking the first
	 * non-empty value, and ends with getFileName.
	 */
	public String getSampleDescription() {
		String toReturn = getValueTEXT("SAMPLE ID");
		if(toReturn!=null && !toReturn.isEmpty())
			return toReturn;
		toReturn = getValueTEXT("TUBE NAME");
		if(toReturn!=null && !toReturn.isEmpty())
			return toReturn;
		toReturn = getValueTEXT("$SRC");
		if(toReturn!=null && !toReturn.isEmpty())
			return toReturn;
		toReturn = getValueTEXT("$SMNO");
		if(toReturn!=null && !toReturn.isEmpty())
			return toReturn;
		
		return getFileName();
	}
	
	public boolean isFloatData(){
		return metaInfo.isFloat;
	}
	
	public boolean parameterIsStoredAsLog(int param) {
		// Float data is never reported as stored on a log scale, whatever the parameter says.
		if(metaInfo.isFloat)
			return false;
		return metaInfo.parameters[param].hasLogScale();
	}
	public boolean displayParamAsLog(int param) {
		return metaInfo.parameters[param].displayOnLog();
	}
	public long parameterRange(int parameter){
		return metaInfo.parameters[parameter].get$PnR_range();
	}
	
	public boolean hasSpillover() {
		return (metaInfo.spilloverValues!=null);
	}
	
	public int[][] getSpillover(){
		// Returns a copy, so callers can change it freely. Every row is sized by the first row.
		int[][] toReturn = new int[metaInfo.spilloverValues.length][metaInfo.spilloverValues[0].length];
		for(int i = 0; i<toReturn.length; i++) {
			for(int j = 0; j<toReturn[0].length; j++) {
				toReturn[i][j] = metaInfo.spilloverValues[i][j];
			}
		}
		return toReturn;
	}
	
	public boolean isMQD(){
		return metaInfo.isMQD;
	}
	
	/**
	 * Writes the buffer length as a prefix and then every byte from position zero, leaving the
	 * buffer position at its end; it holds the same lock as getEvents, which moves the position too.
	 */
	public void saveTo(BufferedOutputStream out) throws IOException{
		synchronized (sync_access) {
			bytes.position(0);
			int toWrite = bytes.remaining();
			out.write(staticMethods.intAsBytes(toWrite));
			for(int i = 0; i < toWrite; i++){
				out.write(bytes.get());
			}
		}
	}
	
}
