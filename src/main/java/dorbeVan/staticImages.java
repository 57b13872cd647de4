/*
 * Loads toolbar icons and application icons from classpath resources, and generates preview icons
 * for line styles and widths, all inside one eagerly created shared instance. Field initializers
 * run in textual order before the constructor body, so the resource images exist before drawing
 * starts. The constructor then draws one small white image per entry of FACS_plot.PATTERNS and of
 * FACS_plot.WIDTHS, using that entry as a stroke dash pattern or a stroke width. Callers reach
 * everything through getInstance and pick a preview icon by the same index as the pattern or width
 * it shows.
 */
package dorbeVan;

import GallaVex.FACS_objects.FACS_plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

public class staticImages {
    
	
	//custom images for Toolbar buttons 
	public final ImageIcon dotPlot_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/dotplot.gif"));
	/**
	 * Each toolbar image is loaded in a plain and a selected_ variant from the dorbeVan resource
	 * folder.
	 */
	public final ImageIcon selected_dotPlot_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/selected_dotplot.gif"));
	public final ImageIcon densityPlot_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/density.gif"));
	public final ImageIcon selected_densityPlot_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/selected_density.gif"));
	public final ImageIcon histogram_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/histogram.gif"));
	public final ImageIcon selected_histogram_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/selected_histogram.gif"));
	public final ImageIcon textArea_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/textArea.gif"));
	public final ImageIcon selected_textArea_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/selected_textArea.gif"));
	public final ImageIcon selection_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/selection.gif"));
	public final ImageIcon selected_selection_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/selected_selection.gif"));
	public final ImageIcon quadrant_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/quadrant.gif"));
	public final ImageIcon selected_quadrant_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/selected_quadrant.gif"));
	public final ImageIcon marker_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/marker.gif"));	
	public final ImageIcon selected_marker_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/selected_marker.gif"));
	public final ImageIcon region_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/region.gif"));	
	public final ImageIcon selected_region_image = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/selected_region.gif"));
	
	/**
	 * iconArray below reads these fields, so they must stay declared above it, or it would hold
	 * nulls.
	 */
	public final Image icon256 = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/i256.png")).getImage();
	public final Image icon128 = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/i128.png")).getImage();
	public final Image icon64 = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/i64.png")).getImage();
	public final Image icon32 = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/i32.png")).getImage();
	public final Image icon16 = new ImageIcon(this.getClass().getClassLoader().getResource("dorbeVan/i16.png")).getImage();
	
	public final Image[] iconArray = {icon256,icon128,icon64,icon32,icon16};	
	/**
	 * Arrays.asList returns a fixed-size view backed by iconArray, so adding to or removing from
	 * this list throws UnsupportedOperationException.
	 */
	public final List iconList = Arrays.asList(iconArray);
	
	/**
	 * Sized from FACS_plot.PATTERNS, so index i always shows pattern i; lineWidths is sized in the
	 * constructor instead.
	 */
	public final ImageIcon[] lineStyles = new ImageIcon[FACS_plot.PATTERNS.length];
	public final ImageIcon[] lineWidths;
	
	
	//singleton instance
	private static staticImages INSTANCE = new staticImages();
	
	/**
	 * Initializes Icons for line styles
	 */
	private  staticImages(){
		
		for(int i = 0 ; i < lineStyles.length ; i++){
			
			//create picture
			BufferedImage style = new BufferedImage(50, 10, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = style.createGraphics();
		
			//fill background white
			g.setColor(Color.white );
			// The rectangle is one pixel larger than the 50x10 image; the overflow is clipped, so
			// the whole transparent ARGB image becomes opaque white.
			g.fillRect(0, 0, 51, 11);
			g.setColor(Color.black);
			// A width of 0 asks for the thinnest line the device can draw; the dash array comes
			// from PATTERNS[i] with phase 0.
			g.setStroke(new BasicStroke( 0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, FACS_plot.PATTERNS[i], 0f));
			//draw line
			g.drawLine(5,4,45,4);
			// Disposing frees only the graphics context; the drawn image stays usable for the
			// icon.
			g.dispose();
			//save in array
			lineStyles[i] = new ImageIcon(style);
		}
		
		//create icons for line widths		
		lineWidths = new ImageIcon[FACS_plot.WIDTHS.length];
		
		// Same steps on a 30x10 image with a solid 20-pixel line whose thickness comes from
		// WIDTHS[i].
		for(int i = 0 ; i < lineWidths.length ; i++){
			
			//create picture
			BufferedImage style = new BufferedImage(30, 10, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = style.createGraphics();
		
			//fill background white
			g.setColor(Color.white );
			g.fillRect(0, 0, 31, 11);
			g.setColor(Color.black);
			g.setStroke(new BasicStroke(FACS_plot.WIDTHS[i]));
			//draw line
			g.drawLine(5,4,25,4);
			g.dispose();
			//save in array
			lineWidths[i] = new ImageIcon(style);
		}
		
	}
	
	/**
	 * The instance is built when the class loads, so all icons already exist by the first call.
	 */
	public static staticImages getInstance(){
		return INSTANCE;
	}
}
