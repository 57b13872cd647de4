/*
 * Builds one shared set of eight custom mouse cursors from GIF images on the classpath and hands
 * them out by integer index. The first call to getCursor creates the private instance, whose
 * constructor fills the static cursor array; every later call reuses that array. Callers pass one
 * of the public index constants.
 */
package dorbeVan;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;

public class customCursors{

	//These constants reference the cursors in the cursor array 
	public static final int plotCursor = 0;
	public static final int textCursor = 1;
	public static final int selectionCursor = 2;
	public static final int quadrantCursor = 3;
	public static final int regionCursor = 4;
	public static final int histogramCursor = 5;
	public static final int markerCursor = 6;
	public static final int densityCursor = 7;
	
	/**
	 * getCursor checks indices against this bound, so adding a cursor needs a new constant, a new
	 * image load in the constructor and a larger count.
	 */
	private static final int cursorCount = 8;//number of cursors
	
	/**
	 * Static but filled only by the constructor, so it stays null until the first getCursor call.
	 */
	private static Cursor[] cursorArray = null;
	private static  customCursors INSTANCE =null;  
	
	/*
	 * Constructor defined as private, so only this class can call it
	 */
	private customCursors(){
		
		// Every cursor uses hotspot (1,1), so the click point is one pixel in from the image's
		// top-left corner.
		Toolkit tK = Toolkit.getDefaultToolkit();
				
		cursorArray = new Cursor[cursorCount];

		//get the images for cursor and the image-hotspot (1 1).
		//Images are loaded from the classpath
		cursorArray[plotCursor] = tK.createCustomCursor(tK.createImage(getClass().getClassLoader().getResource("dorbeVan/cursor_plot.gif")), new Point(1,1), "Plot Cursor");
		cursorArray[textCursor] = tK.createCustomCursor(tK.createImage(getClass().getClassLoader().getResource("dorbeVan/cursor_text.gif")), new Point(1,1), "Text Cursor");
		cursorArray[selectionCursor] = tK.createCustomCursor(tK.createImage(getClass().getClassLoader().getResource("dorbeVan/cursor_selection.gif")), new Point(1,1), "Selection Cursor");
		cursorArray[quadrantCursor] = tK.createCustomCursor(tK.createImage(getClass().getClassLoader().getResource("dorbeVan/cursor_quadrant.gif")), new Point(1,1), "Quadrant Cursor");
		cursorArray[regionCursor] = tK.createCustomCursor(tK.createImage(getClass().getClassLoader().getResource("dorbeVan/cursor_region.gif")), new Point(1,1), "Region Cursor");		
		cursorArray[histogramCursor] = tK.createCustomCursor(tK.createImage(getClass().getClassLoader().getResource("dorbeVan/cursor_histogram.gif")), new Point(1,1), "Histogram Cursor");
		cursorArray[markerCursor] = tK.createCustomCursor(tK.createImage(getClass().getClassLoader().getResource("dorbeVan/cursor_marker.gif")), new Point(1,1), "Marker Cursor");
		cursorArray[densityCursor] = tK.createCustomCursor(tK.createImage(getClass().getClassLoader().getResource("dorbeVan/cursor_density.gif")), new Point(1,1), "Density Cursor");
		
	
	}
	
	/**
	 * Synchronized, so concurrent first calls build the array only once. The range check runs
	 * after initialization: 7 returns the density cursor, while 8 or -1 throws
	 * IllegalArgumentException.
	 */
	public static synchronized Cursor getCursor(int toGet){
		
		//if cursor function not called before:
		if(INSTANCE == null){
			//initialize all cursors
			INSTANCE = new customCursors();
			
 		}
		
		if(toGet < 0 || toGet >= cursorCount)throw new IllegalArgumentException();
			
		return cursorArray[toGet];		
	}

	
}
