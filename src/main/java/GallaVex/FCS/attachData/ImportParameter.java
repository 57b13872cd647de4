package GallaVex.FCS.attachData;

import java.util.ArrayList;
import java.util.HashSet;

/**
 *  conveys information about parameters to be generated in an FCS file. will not contain any values.
 *
 */
public class ImportParameter{
	

	
	/**
	 * Written to the FCS file trimmed and with '/' doubled.
	 */
	public String name = "";
	public boolean displayLog = false;
	public boolean eventNumber=false;
	public boolean isCategory=false;
	public boolean useJitter=false;
	public boolean imp=true;
	public static final String COMP="complete";
	public static final String INCOMP="incomplete";
	public static final String NONNUM_COMP="not numerical, complete";
	public static final String NONNUM_INCOMP="not numerical, incomplete";
	public boolean hasEmptyValue=false;
	public boolean hasNonNumericalValue=false;
	
	// when analyzing, use this to store availability over entire column
	public String status=COMP;
	public String maxValueString="";
	public float maxValue;
	public String rangeString="";
	/**
	 * Used as the $PnR and linear display maximum for non-category parameters; should be positive
	 * when displayLog is set.
	 */
	public int range;
	
	// store a string of what to use for missing incomplete entries
	public String forMissingString="0";
	// store a value of what to use for missing incomplete entries (numeric)
	public float missingValue=0.0f;
	
	// the distinct category values of the column
	public HashSet<String> catValues;
	// category names in the order they are mapped to values in the FCS file
	public ArrayList <String> orderedCatValues;
	
	// will be used to map to ImportColumns, but must be updated when columns are shifted FROM or TO.
	public int index;
	
	
	/**
	 * reset values that may be acquired by menu parsing or content parsing
	 */
	public void reset() {
		
		
		maxValueString="";
		maxValue=0.0f;
		
		rangeString="";
		range=0;
		
		status=COMP;
		
		hasEmptyValue=false;
		hasNonNumericalValue=false;
		forMissingString="0";
		missingValue=0.0f;
	}
	
}
