/*
 * Holds one parameter's keyword values parsed from strings and derives decoding values from them:
 * byte width, integer range, a bit mask covering that range, log decades and offset, and whether
 * to display on a log scale. A null argument keeps the field's default. The range can later be
 * raised through setRange, which changes neither the bit width nor the mask.
 */
package GallaVex.FCS.rawData;

import java.util.zip.DataFormatException;

public class FCS_parameter {
	private int $PnB_bits=0;
	private long $PnR_range=0;
	private String $PnN_name="";
	private String $PnS_description="";
	private String $PnF_filter="";
	private String $PnL_laser="";
	private String $PnV_voltage="";
	private String $PnO_excitationOutput="";
	private String $PnP_percentCollected="";
	private String $PnT_detector="";
	private String PnDisplay=""; //linear or log scale
	private String $PnD_display = "";
	private boolean logForDisplay = false;
	private String PnBS="";
	private String PnMS="";
	
	private boolean hasLogScale = false;
	private float decades = 0f;
	private float offset = 0f;
	
	
	
	private int bits = 0;
	private int bytes =0;
	private int bitMask = 0;
	
	@SuppressWarnings("unused")
	private FCS_parameter(){}
	
	public FCS_parameter(boolean isFloat, String paramBits, String paramRange, String paramName,
			String paramDesc, String paramFilter, String paramLaser, String paramVoltage, String paramExc, String paramCollected, String paramDetector, 
			String paramDecadesOffset, String paramDisplay, String paramPnD, String paramBS, String paramMS) throws DataFormatException {
		
		// Bits are rounded up to whole bytes, e.g. "10" gives 2 bytes and $PnB_bits becomes 16.
		// Null gives 0 bytes. A non-numeric value throws NumberFormatException.
		if(paramBits!=null)
			$PnB_bits = Integer.valueOf(paramBits.trim());
		bytes = $PnB_bits/8;
		if($PnB_bits%8!=0){
			bytes++;
		}
		$PnB_bits = 8*bytes;
		if(paramRange!=null){
			// A decimal range is rounded up so the whole range stays covered, e.g. "1023.5" becomes
			// 1024 and "1024.0" stays 1024.
			if(paramRange.contains("."))
			{
				$PnR_range = (long) Math.ceil(Double.parseDouble(paramRange.trim()));
			} else {
				$PnR_range = Long.valueOf(paramRange.trim());
			}
			// The mask width is log2 of the range, rounded up so the mask covers the range, e.g.
			// range 1024 and range 600 give 10 bits and mask 0x3FF.
			bits = (int) Math.ceil(Math.log10($PnR_range)/Math.log10(2));
			// Shifts in one 1 bit per bit of range, e.g. 10 bits give 0x3FF. A range of 1 gives 0
			// bits and mask 0. A range of 0 gives a negative bit count, so the loop never runs and
			// the mask stays 0.
			for(int i = 0; i<bits; i++){
				bitMask<<=1;
				bitMask|=1;
			}
		}

		if(paramName!=null)
			$PnN_name = paramName;
		if(paramDesc!=null)
			$PnS_description = paramDesc;
		if(paramFilter!=null)
			$PnF_filter = paramFilter;
		if(paramLaser!=null)
			$PnL_laser = paramLaser.trim();
		if(paramVoltage!=null)
			$PnV_voltage = paramVoltage.trim();
		if(paramExc!=null)
			$PnO_excitationOutput = paramExc.trim();
		if(paramCollected!=null)
			$PnP_percentCollected = paramCollected.trim();
		if(paramDetector!=null)
			$PnT_detector = paramDetector.trim();
		if(paramDecadesOffset!=null){
			// The string holds decades and offset, comma separated. A first value made only of '0'
			// and '.' characters, such as "0" or "0.0", leaves the parameter linear.
			String[] params = paramDecadesOffset.trim().split(",");
			String temp = params[0].trim();
			boolean notZero = false;
			for(int i = 0; i<temp.length(); i++){
				if(temp.charAt(i)!='0' && temp.charAt(i) !='.') {
					notZero = true;
				}
			}
			if(notZero) 
			{
				// Float data never gets log scaling. For integer data a zero offset becomes 1,
				// e.g. "4,0" gives 4 decades and offset 1.
				if(!isFloat){
					hasLogScale = true;
					temp = params[0].trim();
					decades = Float.valueOf(temp);
					temp = params[1].trim();
					notZero = false;
					for(int i = 0; i<temp.length(); i++){
						if(temp.charAt(i)!='0' && temp.charAt(i) !='.') {
							notZero = true;
						}
					}
					if(notZero)
						offset = Float.valueOf(temp);
					else
						offset = 1f;
				}
			}
		}
		if(paramDisplay!=null) {
			PnDisplay = paramDisplay.trim();
		}
		if(paramPnD!=null) {
			$PnD_display = paramPnD.trim();
		}
		// The checks run in this order, so a $PnD value starting with "linear" overrides both the
		// log display string and a log scale from the decades.
		if(PnDisplay.toLowerCase().equals("log")||hasLogScale) {
			logForDisplay = true;
		}
		if($PnD_display.toLowerCase().startsWith("logarithmic")||$PnD_display.toLowerCase().startsWith("hyperlogarithmic")) {
			logForDisplay = true;
		}
		if($PnD_display.toLowerCase().startsWith("linear")) {
			logForDisplay = false;
		}
		if(paramBS!=null) {
			PnBS = paramBS;
		}
		if(paramMS!=null) {
			PnMS = paramMS;
		}
	}
	public int get$PnB_bits() {
		return $PnB_bits;
	}
	public String get$PnF_filter() {
		return $PnF_filter;
	}
	public String get$PnL_laser() {
		return $PnL_laser;
	}
	public String get$PnN_name() {
		return $PnN_name;
	}
	public String get$PnO_excitationOutput() {
		return $PnO_excitationOutput;
	}
	public String get$PnP_percentCollected() {
		return $PnP_percentCollected;
	}
	public long get$PnR_range() {
		return $PnR_range;
	}
	public String get$PnS_description() {
		return $PnS_description;
	}
	public String get$PnT_detector() {
		return $PnT_detector;
	}
	public String get$PnV_voltage() {
		return $PnV_voltage;
	}
	
	public String getPnDisplay() {
		return PnDisplay;
	}
	
	public boolean displayOnLog() {
		return logForDisplay;
	}
	
	public boolean hasLogScale(){
		return hasLogScale;
	}
	public String getPnBS() {
		return PnBS;
	}
	public String getPnMS() {
		return PnMS;
	}
	
	public float getDecades(){
		return decades;
	}
	
	public float getOffset(){
		return offset;
	}
	
	public int getBitsforRange(){
		return bits;
	}
	
	public int getBytesForBits(){
		return bytes;
	}
	
	public int getBitMask(){
		return bitMask;
	}

	/**
	 * Rounds a fractional range up, e.g. 1023.2 becomes 1024, while 1024.0 stays 1024.
	 */
	public void setRange(double newRange){
		$PnR_range = (long) newRange;
		if($PnR_range<newRange) $PnR_range++;
	}
}
