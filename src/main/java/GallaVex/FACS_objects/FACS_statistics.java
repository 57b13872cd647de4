/*
 * Renders statistics for every overlay of a parent plot as an HTML table inside a JLabel, with the
 * rows and columns chosen by the bit flags in statistics. refresh builds one FCS_statistics per
 * overlay from the plot's data, gate index and x/y parameters, plus the shared quadrant, marker
 * list and region/gate holder, and caches them in theStats before formatting them. toString
 * formats the same cache as tab-delimited text. Both formatters use appendStatistics for the value
 * cells, so their column order is the same. toXML and loadStatistics save and restore bounds,
 * z-order, font size and the flag set, and a loaded panel must be refreshed with calculation
 * before its cache is read.
 */
package GallaVex.FACS_objects;

import GallaVex.FCS.FCS_RegionGatesHolder;
import GallaVex.FCS.FCS_gate;
import GallaVex.FCS.FCS_marker;
import GallaVex.FCS.FCS_quadrant;
import GallaVex.FCS.FCS_statistics;
import GallaVex.GUI.FACS_document;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JLabel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dorbeVan.staticMethods;

/**
 * A panel whose visible content is a single label of generated HTML, kept inside a fixed margin of
 * border pixels.
 */
public class FACS_statistics extends FACS_panel {
  
  /**
   * Bitmask made of the SHOW_ constants. With 0, refresh still emits a table with only the Label
   * header and a bare 'all' row.
   */
  private int statistics = 0;
  
  /**
   * Each flag is a distinct single bit, so flags combine with | and are tested with &. For example
   * SHOW_EVENTS | SHOW_X_MEAN is 8 + 64 = 72.
   */
  public static final int SHOW_QUADRANT_STATS = 1;
  /**
   * Bit 17, value 131072. The bit value alone decides membership, not where the constant sits in
   * this list.
   */
  public static final int SHOW_MARKER_STATS = (1 << 17);
  public static final int SHOW_REGION_STATS = (1 << 1);
  public static final int SHOW_GATE_STATS = (1 << 2);
  public static final int SHOW_EVENTS = (1 << 3);
  public static final int SHOW_PERCENT_GATED = (1 << 4);
  public static final int SHOW_PERCENT_TOTAL = (1 << 5);
  public static final int SHOW_X_MEAN = (1 << 6);
  public static final int SHOW_X_MEDIAN = (1 << 7);
  public static final int SHOW_Y_MEAN = (1 << 9);
  public static final int SHOW_Y_MEDIAN = (1 << 10);
  public static final int SHOW_FILENAME = (1 << 12);
  public static final int SHOW_GATE = (1 << 13);
  public static final int SHOW_PARAMETERS = (1 << 14);
  public static final int SHOW_SAMPLE_DESC  = (1 << 15);
  public static final int SHOW_TOTAL_EVENTS = (1 << 16);
  public static final int SHOW_X_CV = (1 << 18);
  public static final int SHOW_Y_CV = (1 << 19);
  
  /**
   * 1 << 31 is the int sign bit, so this constant equals Integer.MIN_VALUE and is negative.
   */
  public static final int STATS_NOT_SET = (1 << 31);
  
  private FCS_quadrant quadrant;
  private ArrayList<FCS_marker> markers;
  private FCS_RegionGatesHolder theRaG;
  private FACS_plot parentPlot;
  
  /**
   * Holds the HTML built by refresh. getHTML returns its text.
   */
  private final JLabel textArea = new JLabel();
  /**
   * Margin in pixels on each side of the label. It is also the offset added to mouse events coming
   * from the label.
   */
  private final int border = 5;
  /**
   * One cached result per overlay, indexed like the plot's overlays. Entries are null until
   * refresh runs with calculation.
   */
  private FCS_statistics[] theStats;
  
  /**
   * Stays -1 until setGate stores an index.
   */
  private int appliedGate = -1;
  private int overlay = 0;

  /**
   * Element name that toXML writes as the root of this panel's stored data.
   */
  public static final String XML_NAME = "FACS_statistics";
  /**
   * Parent element for one boolean child per flag. loadStatistics matches these child names
   * exactly, so renaming one means values written under the old name are no longer read.
   */
  private static final String XML_VISIBLE_STAT = "visible_Statistics";
  private static final String XML_STAT_FILE_NAME = "Filename";
  private static final String XML_STAT_SAMPLE_DESCRIPTION = "Sample_Description";
  private static final String XML_STAT_PARAMETERS = "Parameters";
  private static final String XML_STAT_TOTAL_EVENTS = "Total_Events";
  private static final String XML_STAT_GATE = "Gate";
  
  private static final String XML_STAT_QUADRANTS = "Quadrants";
  private static final String XML_STAT_MARKERS = "Markers";
  private static final String XML_STAT_REGIONS = "Regions";
  private static final String XML_STAT_GATES = "Gates";
  private static final String XML_STAT_EVENTS = "Events";
  
  private static final String XML_STAT_PERCENT_GATED = "Percent_gated";
  private static final String XML_STAT_PERCENT_TOTAL = "Percent_total";
  private static final String XML_STAT_X_MEAN = "X_Mean";
  private static final String XML_STAT_X_CV = "X_CV";
  private static final String XML_STAT_X_MEDIAN = "X_Median";
  private static final String XML_STAT_Y_MEAN = "Y_Mean";
  private static final String XML_STAT_Y_CV = "Y_CV";
  private static final String XML_STAT_Y_MEDIAN = "Y_Median";

  
  
  /**
   * Called only by duplicate, which fills every field itself. No document or plot is set here.
   */
  private FACS_statistics() {
    generateGUI();
  }
  
  
  /**
   * Stores the given references without copying them and sizes theStats to the plot's overlay
   * count. With refresh false nothing is calculated and every entry stays null, so refresh(true)
   * must run before refresh(false), toString or display.
   */
  public FACS_statistics(FACS_document paramDoc, FACS_plot paramPlot, int paramStatistics,
		  FCS_quadrant paramQuadrant, ArrayList<FCS_marker> paramMarkers, 
		  FCS_RegionGatesHolder paramRaG, boolean refresh) throws IOException {
    generateGUI();
    setFCS_Document(paramDoc);
    statistics = paramStatistics;
    parentPlot = paramPlot;
    quadrant = paramQuadrant;
    theRaG = paramRaG;
    markers = paramMarkers;
    theStats = new FCS_statistics[parentPlot.getOverlayCount()];
    if (refresh) {
      refresh(true);
    }
  }
 
  private void generateGUI() {
    // The panel and the label both report to this object. Events from the label are shifted into
    // panel coordinates by the handlers below.
    addMouseListener(this);
    textArea.addMouseListener(this);
    textArea.setActionMap(null);
    textArea.setForeground(Color.black);
    addMouseMotionListener(this);
    textArea.addMouseMotionListener(this);
    
    // Both the panel and the label are opaque white, so the margin strips and the text area look
    // like one surface.
    setOpaque(true);
    setBackground(Color.white);
    textArea.setOpaque(true);
    textArea.setBackground(Color.white);
    textArea.setVerticalAlignment(JLabel.TOP);
    
    // The four struts fill the edges of the BorderLayout and reserve the margin. add without a
    // constraint places the label in CENTER.
    setLayout(new BorderLayout());
    add(Box.createHorizontalStrut(border), BorderLayout.EAST);
    add(Box.createHorizontalStrut(border), BorderLayout.WEST);
    add(Box.createVerticalStrut(border), BorderLayout.NORTH);
    add(Box.createVerticalStrut(border), BorderLayout.SOUTH);
    add(textArea);
    // Goes through the override below, which also gives the label the new font.
    setFontSize(10F);
  }
  
  /**
   * Takes effect only at the next refresh. Nothing is recalculated here.
   */
  public void setQuadrant(FCS_quadrant paramQuadrant) {
    quadrant = paramQuadrant;
  }
  
  /**
   * Like setQuadrant, this only replaces the reference. Marker rows change at the next refresh,
   * and the cached values follow only if that refresh recalculates.
   */
  public void setMarkers(ArrayList<FCS_marker> paramMarkers) {
    markers = paramMarkers;
  }
  
  @Override
  public void mouseClicked(final MouseEvent e) {
    // The label sits at (border, border) inside the panel, so adding border turns label
    // coordinates into panel coordinates. A click at (0,0) on the label becomes (5,5). The other
    // handlers below do the same.
    if (e.getSource() == textArea) {
      e.translatePoint(border, border);
    }
    super.mouseClicked(e);
  }
  
  @Override
  public void mousePressed(final MouseEvent e) {
    if (e.getSource() == textArea) {
      e.translatePoint(border, border);
    }
    super.mousePressed(e);
  }
  
  @Override
  public void mouseEntered(final MouseEvent e) {
    if (e.getSource() == textArea) {
      e.translatePoint(border, border);
    }
    super.mouseEntered(e);
  }
  
  @Override
  public void mouseExited(final MouseEvent e) {
    if (e.getSource() == textArea) {
      e.translatePoint(border, border);
    }
    super.mouseExited(e);
  }
  
  @Override
  public void mouseDragged(final MouseEvent e) {
    if (e.getSource() == textArea) {
      e.translatePoint(border, border);
    }
    super.mouseDragged(e);
  }
  
  @Override
  public void mouseMoved(final MouseEvent e) {
    if (e.getSource() == textArea) {
      e.translatePoint(border, border);
    }
    super.mouseMoved(e);
  }
  
  @Override
  public void mouseReleased(final MouseEvent e) {
    if (e.getSource() == textArea) {
      e.translatePoint(border, border);
    }
    super.mouseReleased(e);
  }
  
  @Override
  public FACS_statistics duplicate() {
    // The copy shares the plot, quadrant, markers and region/gate holder references with the
    // original. theStats.clone copies only the array, so both panels point to the same
    // FCS_statistics objects, while a later refresh of the copy replaces entries in its own array
    // only.
    FACS_statistics toReturn = new FACS_statistics();
    toReturn.setFontSize(this.getFontSize());
    toReturn.parentPlot = this.parentPlot;
    toReturn.quadrant = this.quadrant;
    toReturn.markers = this.markers;
    toReturn.statistics = this.statistics;
    toReturn.theDocument = this.theDocument;
    toReturn.theStats = this.theStats.clone();
	// Copying the rendered HTML lets the duplicate show the same content without recalculating.
	toReturn.textArea.setText(this.textArea.getText());
    toReturn.appliedGate = this.appliedGate;
    toReturn.overlay = this.overlay;
    toReturn.theRaG = this.theRaG;
    // Component.setBounds(Rectangle) delegates to the four-int setBounds, so the override below
    // also sizes the copy's label.
    toReturn.setBounds(getBounds());
    return toReturn;
  }
  
  /**
   * The marker list is taken from the new plot, but quadrant and the region/gate holder keep their
   * previous references.
   */
  public void setParentPlot(final FACS_plot newParent, final boolean refresh) throws IOException {
    parentPlot = newParent;
    markers = parentPlot.getMarkers();
    if (refresh) {
      refresh(true);
    }
  }

  @Override
  public void setBounds(final int x, final int y, final int width, final int height) {
    super.setBounds(x, y, width, height);
    // The label is inset by border on every side. A 200x100 panel gives a label at (5,5) sized
    // 190x90.
    textArea.setBounds(border, border, width - 2*border, height - 2*border);
  }

  @Override
  public void setFontSize(final Float newSize) {
    super.setFontSize(newSize);
    // getFont already returns the size set by super, so the label follows the panel's font.
    textArea.setFont(getFont());
  }
  
  /**
   * Rebuilds the HTML for every overlay in order. When calculateStatistics is true, each
   * FCS_statistics is recomputed from the plot. When false, the cached theStats entries are reused
   * and must be non-null.
   */
  public void refresh(boolean calculateStatistics) throws IOException {
    // If the overlay count changed, the fresh array holds only nulls, so calculation is forced
    // whatever the caller asked for.
    if (theStats.length != parentPlot.getOverlayCount()) {
      theStats = new FCS_statistics[parentPlot.getOverlayCount()];
      calculateStatistics = true;
    }
    final StringBuilder newText = new StringBuilder(500);
    
    newText.append("<html>");
    for (int i = 0; i < theStats.length; i++) {
      if (calculateStatistics) {
	    // Median and CV are the only switches passed to the calculation, and each is computed only
	    // if an x or y column for it is enabled. Toggling other flags can therefore be served from
	    // the cache.
	    boolean calcMedian = ((statistics & SHOW_X_MEDIAN) != 0) || ((statistics & SHOW_Y_MEDIAN) != 0);
	    boolean calcCV = ((statistics & SHOW_X_CV) != 0) || ((statistics & SHOW_Y_CV) != 0);
        theStats[i] = new FCS_statistics(parentPlot.getData(i), quadrant, markers, 
        	theRaG, parentPlot.getGateIndex(i),  parentPlot.getParamX(i), 
        	parentPlot.getParamY(i), calcMedian, calcCV);
      }
      FCS_statistics currentStat = theStats[i];
      
      // A failed calculation still renders its values, with this warning placed above that
      // overlay's section.
      if (! currentStat.calculationSuccess) {
        newText.append("Warning: out-of-memory during median calculation for one or more parameters.<br>");
        newText.append("Try increasing the memory heap size by using the paramter '-Xmx'.<br>");
        newText.append("<br>");
      }
      
      // Filename
      if ((statistics & SHOW_FILENAME) != 0) {
        newText.append("Filename: ");
        newText.append(currentStat.getFileName());
        newText.append("<br>");
      }
      
      // Sample Description
      if ((statistics & SHOW_SAMPLE_DESC) != 0) {
        newText.append("Sample Desc: ");
        newText.append(currentStat.getSampleDescription());
        newText.append("<br>");
      }
      
      // Total events
      if ((statistics & SHOW_TOTAL_EVENTS) != 0) {
        newText.append("Total events: ");
        newText.append(currentStat.getTotalEvents());
        newText.append("<br>");
      }
      
      // Gatename
      if ((statistics & SHOW_GATE) != 0) {
        newText.append("Gate: ");
        final FCS_gate theGate = parentPlot.getGate(i);
        if (theGate != null) {
          newText.append(theGate.getName());
        } else {
          newText.append("-");
        }
        newText.append("<br>");
      }
      
      // Parameters
      if ((statistics & SHOW_PARAMETERS) != 0) {
        newText.append("x-Parameter: ");
        newText.append(parentPlot.getParamXLabel(i));
        newText.append("<br>");
        if (!parentPlot.isHistogram()) {
          newText.append("y-Parameter: ");
          newText.append(parentPlot.getParamYLabel(i));
          newText.append("<br>");
        }
      }
      
      // Statistics
      newText.append("<table bgcolor=\"black\" cellspacing=\"1\"  style=\"padding:1px\">");
      newText.append("<tr>");
      
      // Header order must match the order in which appendStatistics emits values, including the
      // histogram test on y columns. Otherwise headers and values shift against each other.
      newText.append("<th bgcolor=\"white\">Label</th>");
      if ((statistics & SHOW_EVENTS) != 0) {
        newText.append("<th bgcolor=\"white\">Events</th>");
      }
      if ((statistics & SHOW_PERCENT_GATED) != 0) {
        newText.append("<th bgcolor=\"white\">Percent gated</th>");
      }
      if ((statistics & SHOW_PERCENT_TOTAL) != 0) {
        newText.append("<th bgcolor=\"white\">Percent total</th>");
      }
      if ((statistics & SHOW_X_MEAN) != 0) {
        newText.append("<th bgcolor=\"white\">x-Mean</th>");
      }
      if ((statistics & SHOW_X_CV) != 0) {
        newText.append("<th bgcolor=\"white\">x-CV (%)</th>");
      }
      if ((statistics & SHOW_X_MEDIAN) != 0) {
        newText.append("<th bgcolor=\"white\">x-Median</th>");
      }
      if ((statistics & SHOW_Y_MEAN) != 0 && !parentPlot.isHistogram()) {
        newText.append("<th bgcolor=\"white\">y-Mean</th>");
      }
      if ((statistics & SHOW_Y_CV) != 0 && !parentPlot.isHistogram()) {
        newText.append("<th bgcolor=\"white\">y-CV (%)</th>");
      }
      if ((statistics & SHOW_Y_MEDIAN) != 0 && !parentPlot.isHistogram()) {
        newText.append("<th bgcolor=\"white\">y-Median</th>");
      }
      newText.append("</tr>");

      // 'all'
      final String prefix = "<td bgcolor=\"white\">";
      final String appendix = "</td>";
      final String endLine = "</tr>";
      newText.append("<tr align=\"right\">");
      newText.append(prefix).append("all").append(appendix);
      
      // Type 0 with index 0 selects the statistics of the whole data set for the 'all' row.
      appendStatistics(0, 0, newText, currentStat, prefix, appendix);
      newText.append(endLine);
      
      // quadrants
      if ((quadrant != null) && (statistics & SHOW_QUADRANT_STATS) != 0) {
        //use paramSigns to create the subscripts
        final String param_x = parentPlot.getParamXLabel(i);
        final String param_y = parentPlot.getParamYLabel(i);
        // Four rows in the order LL, LR, UL, UR. Each label is the x label plus paramSigns[q][1],
        // a space, then the y label plus paramSigns[q][0]. The same q is passed as the index with
        // type 1.
        newText.append("<tr align=\"right\">");
        newText.append(prefix);
        newText.append(param_x).append(FCS_quadrant.paramSigns[FCS_quadrant.LL][1]);
        newText.append(" ").append(param_y).append(FCS_quadrant.paramSigns[FCS_quadrant.LL][0]);
        newText.append(appendix);
        appendStatistics(1, FCS_quadrant.LL, newText, currentStat, prefix, appendix);
        newText.append(endLine);
        
        newText.append("<tr align=\"right\">");
        newText.append(prefix);
        newText.append(param_x).append(FCS_quadrant.paramSigns[FCS_quadrant.LR][1]);
        newText.append(" ").append(param_y).append(FCS_quadrant.paramSigns[FCS_quadrant.LR][0]);
        newText.append(appendix);
        appendStatistics(1, FCS_quadrant.LR, newText, currentStat, prefix, appendix);
        newText.append(endLine);
        
        newText.append("<tr align=\"right\">");
        newText.append(prefix);
        newText.append(param_x).append(FCS_quadrant.paramSigns[FCS_quadrant.UL][1]);
        newText.append(" ").append(param_y).append(FCS_quadrant.paramSigns[FCS_quadrant.UL][0]);
        newText.append(appendix);
        appendStatistics(1, FCS_quadrant.UL, newText, currentStat, prefix, appendix);
        newText.append(endLine);
        
        newText.append("<tr align=\"right\">");
        newText.append(prefix);
        newText.append(param_x).append(FCS_quadrant.paramSigns[FCS_quadrant.UR][1]);
        newText.append(" ").append(param_y).append(FCS_quadrant.paramSigns[FCS_quadrant.UR][0]);
        newText.append(appendix);
        appendStatistics(1, FCS_quadrant.UR, newText, currentStat, prefix, appendix);
        newText.append(endLine);
      }
      
      
      // markers
      if ((statistics & SHOW_MARKER_STATS) != 0 ) {
        // Type 4 with the marker's position k in the shared list. Every overlay gets the same
        // marker rows.
        for (int k = 0; k < markers.size(); k++) {
          newText.append("<tr align=\"right\">");
          newText.append(prefix);
          newText.append(markers.get(k).getName());
          newText.append(appendix);
          appendStatistics(4, k, newText, currentStat, prefix, appendix);
          newText.append(endLine);
        }
      }
      
      // regions
      if ((statistics & SHOW_REGION_STATS) != 0 ) {
        // Type 2 with the region's position k in the holder.
        for (int k = 0; k < theRaG.getRegionsCount(); k++) {
          newText.append("<tr align=\"right\">");
          newText.append(prefix);
          newText.append(theRaG.getRegion(k).getName());
          newText.append(appendix);
          appendStatistics(2, k, newText, currentStat, prefix, appendix);
          newText.append(endLine);
        }
      }
      
      // gates
      if ((statistics & SHOW_GATE_STATS) != 0 ) {
        for (int k = 0; k < theRaG.getGatesCount(); k++) {
          final FCS_gate theGate = theRaG.getGate(k);
          // Invalid gates get no row, but k stays the holder's index. If gate 1 is invalid, the
          // rows show gates 0 and 2 and look up indices 0 and 2.
          if (theGate.isValid()) {
            newText.append("<tr align=\"right\">");
            newText.append(prefix);
            newText.append(theGate.getName());
            newText.append(appendix);
            appendStatistics(3, k, newText, currentStat, prefix, appendix);
            newText.append(endLine);
          }
        }
      }
      //endTable
      newText.append("</table><br>");
    }
    newText.append("</html>");
    textArea.setText(newText.toString());
    // Sizes the label to the preferred size of the new HTML while keeping its position.
    textArea.setBounds(textArea.getX(), textArea.getY(), 
    	textArea.getPreferredSize().width, textArea.getPreferredSize().height);
  }
  
  // statistic kinds: 0 events, 1 percent gated, 2 percent total, 3 mean, 4 median, 5 CV; axis: 0 x, 1 y
  private void appendStatistics(final int type, final int index, final StringBuilder target, 
  		final FCS_statistics stats, final String prefix, final String appendix) {
    
    // Each enabled column appends prefix, value and appendix. HTML callers pass td tags, while
    // toString passes an empty prefix and a tab, so every value ends with a tab. Callers use type
    // 0 for all, 1 for quadrants, 2 for regions, 3 for gates and 4 for markers.
    if ((statistics & SHOW_EVENTS) != 0) {
      target.append(prefix).append(stats.getStatistics(
    	0, 0, type, index));
      target.append(appendix);
    }
    if ((statistics & SHOW_PERCENT_GATED) != 0) {
      target.append(prefix).append(stats.getStatistics(
    	1, 0, type, index));
      target.append(appendix);
    }
    if ((statistics & SHOW_PERCENT_TOTAL) != 0) {
      target.append(prefix).append(stats.getStatistics(
    	2, 0, type, index));
      target.append(appendix);
    }
    
    if ((statistics & SHOW_X_MEAN) != 0) {
      target.append(prefix).append(stats.getStatistics(3, 
    	0, type, index));
      target.append(appendix);
    }
    // CV is emitted between mean and median even though its kind number is 5, and both header
    // builders list it in the same place.
    if ((statistics & SHOW_X_CV) != 0) {
      target.append(prefix).append(stats.getStatistics(5, 
        	0, type, index));
      target.append(appendix);
    }
    
    if ((statistics & SHOW_X_MEDIAN) != 0) {
      target.append(prefix).append(stats.getStatistics(4,
    	0, type, index));
      target.append(appendix);
    }
    
    // y columns are skipped for histograms here and in the header builders, so the cell counts
    // stay equal.
    if ((statistics & SHOW_Y_MEAN) != 0 && !parentPlot.isHistogram()) {
      target.append(prefix).append(stats.getStatistics(3, 
    	1, type, index));
      target.append(appendix);
    }
    if ((statistics & SHOW_Y_CV) != 0 && !parentPlot.isHistogram()) {
        target.append(prefix).append(stats.getStatistics(5, 
          	1, type, index));
        target.append(appendix);
      }
    if ((statistics & SHOW_Y_MEDIAN) != 0 && !parentPlot.isHistogram()) {
      target.append(prefix).append(stats.getStatistics(4, 
    	1, type, index));
      target.append(appendix);
    }
  }
  
  public void toXML(Node parent) {
	// Appends one element under parent. Everything loadStatistics reads back is written below it.
	Node stat = staticMethods.addNode(parent, XML_NAME, null);
	// bounds
	Node bounds = staticMethods.addNode(stat, "Bounds", null);
	Rectangle r = getBounds();
	staticMethods.addNode(bounds, "X", r.getX());
	staticMethods.addNode(bounds, "Y", r.getY());
	staticMethods.addNode(bounds, "Width", r.getWidth());
	staticMethods.addNode(bounds, "Height", r.getHeight());
    
	// Z-Order
	staticMethods.addNode(stat, "ZOrder", theDocument.getComponentZOrder(this));
	
	// Font
    Node font = staticMethods.addNode(stat, "Font", null);
	// Font.getSize is an int, so a fractional size loses its fraction on a round trip: 10.5 is
	// saved as 10.
	staticMethods.addNode(font, "Size", getFont().getSize());
	
	// visible statistics
	Node s = staticMethods.addNode(stat, XML_VISIBLE_STAT, null);
	// Every flag is written as true or false, so loadStatistics can rebuild the mask by OR-ing in
	// only the true entries.
	staticMethods.addNode(s, XML_STAT_FILE_NAME, (statistics & SHOW_FILENAME) != 0);
	staticMethods.addNode(s, XML_STAT_SAMPLE_DESCRIPTION, (statistics & SHOW_SAMPLE_DESC) != 0);
	staticMethods.addNode(s, XML_STAT_PARAMETERS, (statistics & SHOW_PARAMETERS) != 0);
	staticMethods.addNode(s, XML_STAT_TOTAL_EVENTS, (statistics & SHOW_TOTAL_EVENTS) != 0);
	staticMethods.addNode(s, XML_STAT_GATE, (statistics & SHOW_GATE) != 0);
	
	staticMethods.addNode(s, XML_STAT_QUADRANTS, (statistics & SHOW_QUADRANT_STATS) != 0);
	staticMethods.addNode(s, XML_STAT_MARKERS, (statistics & SHOW_MARKER_STATS) != 0);
	staticMethods.addNode(s, XML_STAT_REGIONS, (statistics & SHOW_REGION_STATS) != 0);
	staticMethods.addNode(s, XML_STAT_GATES, (statistics & SHOW_GATE_STATS) != 0);
	staticMethods.addNode(s, XML_STAT_EVENTS, (statistics & SHOW_EVENTS) != 0);
	staticMethods.addNode(s, XML_STAT_PERCENT_GATED, (statistics & SHOW_PERCENT_GATED) != 0);
	staticMethods.addNode(s, XML_STAT_PERCENT_TOTAL, (statistics & SHOW_PERCENT_TOTAL) != 0);
	staticMethods.addNode(s, XML_STAT_X_MEAN, (statistics & SHOW_X_MEAN) != 0);
	staticMethods.addNode(s, XML_STAT_X_CV, (statistics & SHOW_X_CV) != 0);
	staticMethods.addNode(s, XML_STAT_X_MEDIAN, (statistics & SHOW_X_MEDIAN) != 0);
	staticMethods.addNode(s, XML_STAT_Y_MEAN, (statistics & SHOW_Y_MEAN) != 0);
	staticMethods.addNode(s, XML_STAT_Y_CV, (statistics & SHOW_Y_CV) != 0);
	staticMethods.addNode(s, XML_STAT_Y_MEDIAN, (statistics & SHOW_Y_MEDIAN) != 0);
  }
  
  /**
   * Rebuilds a panel from the element written by toXML. Child elements with other names, including
   * whitespace text nodes, match no branch and are ignored.
   */
  public static FACS_statistics loadStatistics(final FACS_document paramDoc, 
  		final FACS_plot paramPlot, final Node storedData) throws NumberFormatException, IOException {
	Rectangle bounds = null;
	Float fontSize = null;
	int paramStats = 0;
	Integer zo = null;
	NodeList nL = storedData.getChildNodes();
	for (int i = 0; i < nL.getLength(); i++) {
	    Node current = nL.item(i);
	    String nameCurrent = current.getNodeName();
		// bounds
		if (nameCurrent.equals("Bounds")) {
	      NodeList nL_temp = current.getChildNodes(); 
	      // Any coordinate element that is absent stays 0.
	      double x = 0, y = 0, width = 0, height = 0;
	      for (int j = 0; j < nL_temp.getLength(); j++) {
	        Node curr2 = nL_temp.item(j);
	        String curr2Name = curr2.getNodeName();
	        if (curr2Name.equals("X")) {
	          x = staticMethods.getNodeDouble(curr2, x);
	        } else if (curr2Name.equals("Y")) {
	          y = staticMethods.getNodeDouble(curr2, y);
	        } else if (curr2Name.equals("Width")) {
	          width = staticMethods.getNodeDouble(curr2, width);
	        } else if (curr2Name.equals("Height")) {
	          height = staticMethods.getNodeDouble(curr2, height);
	        }
	      }
	      // The casts truncate. A stored X of 12.7 becomes 12.
	      bounds = new Rectangle((int) x, (int) y, (int) width, (int) height);
	    } else if (nameCurrent.equals("Font")) {
	      NodeList nL_temp = current.getChildNodes();
	      for (int j = 0; j < nL_temp.getLength(); j++) {
	        Node curr2 = nL_temp.item(j);
	        String curr2Name = curr2.getNodeName();
	        if (curr2Name.equals("Size")) {
	          // If no Size element is present, fontSize stays null and the 10-point size from
	          // generateGUI is kept.
	          fontSize = staticMethods.getNodeFloat(curr2, fontSize);
	        }
	      }
	    } else if (nameCurrent.equals(XML_VISIBLE_STAT)) {
	      NodeList nL_temp = current.getChildNodes();
	      for (int j = 0; j < nL_temp.getLength(); j++) {
	        Node curr2 = nL_temp.item(j);
	        String curr2Name = curr2.getNodeName();
	        // Only children read as true set a bit. False entries and unknown names leave the mask
	        // unchanged, so an absent entry means that item is hidden.
	        if (staticMethods.getNodeBoolean(curr2)) {
	          
	          if (curr2Name.equals(XML_STAT_FILE_NAME)) {
	            paramStats |= SHOW_FILENAME;
	          	
	          } else if (curr2Name.equals(XML_STAT_PARAMETERS)) {
	          	paramStats |= SHOW_PARAMETERS;
	          		
	          } else if (curr2Name.equals(XML_STAT_GATE)) {
	          	paramStats |= SHOW_GATE;
	          		
	          } else if (curr2Name.equals(XML_STAT_SAMPLE_DESCRIPTION)) {
	        	paramStats |= SHOW_SAMPLE_DESC;
	          		
	          } else if (curr2Name.equals(XML_STAT_TOTAL_EVENTS)) {
		      	paramStats |= SHOW_TOTAL_EVENTS;
		          		
		      } else if (curr2Name.equals(XML_STAT_QUADRANTS)) {
		        paramStats |= SHOW_QUADRANT_STATS;
		          		
		      } else if (curr2Name.equals(XML_STAT_MARKERS)) {
		        paramStats |= SHOW_MARKER_STATS;
		          		
		      } else if (curr2Name.equals(XML_STAT_REGIONS)) {
			    paramStats |= SHOW_REGION_STATS;
		          		
		      } else if (curr2Name.equals(XML_STAT_GATES)) {
		    	paramStats |= SHOW_GATE_STATS;
		          		
		      } else if (curr2Name.equals(XML_STAT_EVENTS)) {
		  	    paramStats |= SHOW_EVENTS;
		          		
		      } else if (curr2Name.equals(XML_STAT_PERCENT_GATED)) {
			    paramStats |= SHOW_PERCENT_GATED;
			          		
		      } else if (curr2Name.equals(XML_STAT_PERCENT_TOTAL)) {
		    	paramStats |= SHOW_PERCENT_TOTAL;
		          		
		      } else if (curr2Name.equals(XML_STAT_X_MEAN)) {
			    paramStats |= SHOW_X_MEAN;
			          		
		      } else if (curr2Name.equals(XML_STAT_X_CV)) {
			    paramStats |= SHOW_X_CV;
			            		
		      } else if (curr2Name.equals(XML_STAT_X_MEDIAN)) {
			    paramStats |= SHOW_X_MEDIAN;
			          		
		      } else if (curr2Name.equals(XML_STAT_Y_MEAN)) {
		    	paramStats |= SHOW_Y_MEAN;
		          		
		      } else if (curr2Name.equals(XML_STAT_Y_CV)) {
		    	paramStats |= SHOW_Y_CV;
		          		
		      } else if (curr2Name.equals(XML_STAT_Y_MEDIAN)) {
		    	paramStats |= SHOW_Y_MEDIAN;
		      }      
        }
	  }
	} else if (nameCurrent.equals("ZOrder")) {
      // Stays null if no ZOrder element exists, in which case no z-order is remembered.
      zo = staticMethods.getNodeInteger(current, null);
	}
  }
  
  // Quadrant, markers and the region/gate holder come from the plot, not from the stored data.
  // refresh is false, so the caller must call refresh(true) before the cache is read.
  FACS_statistics newStat = new FACS_statistics(paramDoc, paramPlot, paramStats,
		  paramPlot.getQuadrant(), paramPlot.getMarkers(), paramPlot.getRaG(), false);

  // The override applies the stored bounds and also sizes the label.
  newStat.setBounds(bounds);
  if (fontSize != null) {
	newStat.setFontSize(fontSize);
  }
  if (zo != null) {
	newStat.rememberZOrder(zo);
  }
  return newStat;
  }  
  
  
  public int getStatisticsDescriptor() {
    return statistics;
  }
  
  /**
   * Unregisters from the parent plot before clearing the references, because removeChild needs the
   * plot reference that is nulled afterwards.
   */
  public synchronized void delete() {
    quadrant = null;
    theRaG= null;
    if (parentPlot != null) {
      parentPlot.removeChild(this);
    }
    parentPlot = null;
    theDocument = null;
  }
  
  /**
   * With SHOW_X_MEDIAN set and no CV flag, this runs refresh(true) and then refresh(false): the
   * first recomputes with medians, the second re-renders from that fresh cache. With only
   * SHOW_X_MEAN, a single refresh(false) reuses the cached values.
   */
  public void setStatisticsDescriptor(final int newStats) throws IOException {
    statistics = newStats;
    if (((statistics & SHOW_X_MEDIAN) != 0) || ((statistics & SHOW_Y_MEDIAN) != 0)) {
      refresh(true);
    }
    if ((((statistics & SHOW_X_CV) == 0)) && ((statistics & SHOW_Y_CV) == 0)) {
    	refresh(false);
    } else {
    	refresh(true);
    }
  }
  
  public void setGate(final int paramgate) {
    appliedGate = paramgate;
  }
  
  /**
   * Undoes the four listener registrations made in generateGUI on the panel and the label.
   */
  public void removeListeners() {
	    removeMouseListener(this);
	    removeMouseMotionListener(this);
	    textArea.removeMouseListener(this);
	    textArea.removeMouseMotionListener(this);
	  }
  
  /**
   * Tab-separated text: one header line, then for each overlay the same row groups that refresh
   * renders. Each row begins with that overlay's descriptive columns and then its label and
   * values.
   */
  @Override
  public String toString() {
    final StringBuilder toReturn = new StringBuilder();
    final String delimiter = "\t";
    // Header Text: one cell for each cell of the row prefix built below, then the values
    toReturn.append("Filename").append(delimiter);
    // The Filename header is always written because every row prefix below starts with the file
    // name, whatever SHOW_FILENAME says.
    if ((statistics & SHOW_SAMPLE_DESC) != 0) {
      toReturn.append("Sample Desc").append(delimiter);
    }
    if ((statistics & SHOW_TOTAL_EVENTS) != 0) {
      toReturn.append("Total events").append(delimiter);
    }
    if ((statistics & SHOW_GATE) != 0) {
      toReturn.append("Gate").append(delimiter);
    }
    if ((statistics & SHOW_PARAMETERS) != 0) {
      toReturn.append("x-Parameter").append(delimiter);
      if (!parentPlot.isHistogram()) {
        toReturn.append("y-Parameter").append(delimiter);
      }
    }
    toReturn.append("Label").append(delimiter);
    if ((statistics & SHOW_EVENTS) != 0) {
      toReturn.append("Events").append(delimiter);
    }
    if ((statistics & SHOW_PERCENT_GATED) != 0) {
      toReturn.append("Percent gated").append(delimiter);
    }
    if ((statistics & SHOW_PERCENT_TOTAL) != 0) {
      toReturn.append("Percent total").append(delimiter);
    }
    if ((statistics & SHOW_X_MEAN) != 0) {
      toReturn.append("x-Mean").append(delimiter);
    }
    if ((statistics & SHOW_X_CV) != 0) {
        toReturn.append("x-CV (%)").append(delimiter);
      }
    if ((statistics & SHOW_X_MEDIAN) != 0) {
      toReturn.append("x-Median").append(delimiter);
    }
    if ((statistics & SHOW_Y_MEAN) != 0 && !parentPlot.isHistogram()) {
      toReturn.append("y-Mean").append(delimiter);
    }
    if ((statistics & SHOW_Y_CV) != 0 && !parentPlot.isHistogram()) {
        toReturn.append("y-CV (%)").append(delimiter);
    }
    if ((statistics & SHOW_Y_MEDIAN) != 0 && !parentPlot.isHistogram()) {
      toReturn.append("y-Median").append(delimiter);
    }    
    toReturn.append("\n");
    
    for (int i = 0; i < theStats.length; i++) {
      // The descriptive columns are repeated on every row of an overlay, so each line stands on
      // its own when pasted into a spreadsheet.
      final StringBuilder prefixBuild = new StringBuilder();
      final FCS_statistics currentStat = theStats[i];
      prefixBuild.append(currentStat.getFileName()).append(delimiter);
      if ((statistics & SHOW_SAMPLE_DESC) != 0) {
          prefixBuild.append(currentStat.getSampleDescription()).append(delimiter);
      }
      if ((statistics & SHOW_TOTAL_EVENTS) != 0) {
    	  prefixBuild.append(currentStat.getTotalEvents()).append(delimiter);
      }
      if ((statistics & SHOW_GATE) != 0) {
        final FCS_gate theGate = parentPlot.getGate(i);
        if (theGate != null) {
          prefixBuild.append(theGate.getName());
        } else {
          prefixBuild.append("-");
        }
        prefixBuild.append(delimiter);
      }
      if ((statistics & SHOW_PARAMETERS) != 0) {
        prefixBuild.append(parentPlot.getParamXLabel(i)).append(delimiter);
        if (!parentPlot.isHistogram()) {
          prefixBuild.append(parentPlot.getParamYLabel(i)).append(delimiter);
        }
      }
      
      final String prefix = prefixBuild.toString();
      // With an empty value prefix and the tab as appendix, the flags SHOW_EVENTS | SHOW_X_MEAN
      // give a row like name, tab, all, tab, events, tab, mean, tab, then the newline.
      final String valuePrefix = "";
      final String endLine = "\n";
      
      // 'all'
      toReturn.append(prefix).append("all").append(delimiter);
      appendStatistics(0, 0, toReturn, currentStat, valuePrefix, delimiter);
      toReturn.append(endLine);
      
      // quadrants
      if ((quadrant != null) && ((statistics & SHOW_QUADRANT_STATS) != 0)) {
        //use paramSigns to create the subscripts
        final String param_x = parentPlot.getParamXLabel(i);
        final String param_y = parentPlot.getParamYLabel(i);
        toReturn.append(prefix).append(param_x).append(FCS_quadrant.paramSigns[FCS_quadrant.LL][1]);
        toReturn.append(" ").append(param_y).append(FCS_quadrant.paramSigns[FCS_quadrant.LL][0]).append(delimiter);
        appendStatistics(1, FCS_quadrant.LL, toReturn, currentStat, valuePrefix, delimiter);
        toReturn.append(endLine);
        
        toReturn.append(prefix).append(param_x).append(FCS_quadrant.paramSigns[FCS_quadrant.LR][1]);
        toReturn.append(" ").append(param_y).append(FCS_quadrant.paramSigns[FCS_quadrant.LR][0]).append(delimiter);
        appendStatistics(1, FCS_quadrant.LR, toReturn, currentStat, valuePrefix, delimiter);
        toReturn.append(endLine);
        
        toReturn.append(prefix).append(param_x).append(FCS_quadrant.paramSigns[FCS_quadrant.UL][1]);
        toReturn.append(" ").append(param_y).append(FCS_quadrant.paramSigns[FCS_quadrant.UL][0]).append(delimiter);
        appendStatistics(1, FCS_quadrant.UL, toReturn, currentStat, valuePrefix, delimiter);
        toReturn.append(endLine);
        
        toReturn.append(prefix).append(param_x).append(FCS_quadrant.paramSigns[FCS_quadrant.UR][1]);
        toReturn.append(" ").append(param_y).append(FCS_quadrant.paramSigns[FCS_quadrant.UR][0]).append(delimiter);
        appendStatistics(1, FCS_quadrant.UR, toReturn, currentStat, valuePrefix, delimiter);
        toReturn.append(endLine);
      }
      
      
      // markers
      if ((statistics & SHOW_MARKER_STATS) != 0 ) {
        for (int k = 0; k < markers.size(); k++) {
          toReturn.append(prefix).append(markers.get(k).getName()).append(delimiter);
          appendStatistics(4, k, toReturn, currentStat, valuePrefix, delimiter);
          toReturn.append(endLine);
        }
      }
      
      // regions
      if ((statistics & SHOW_REGION_STATS) != 0 ) {
        for (int k = 0; k < theRaG.getRegionsCount(); k++) {
          toReturn.append(prefix).append(theRaG.getRegion(k).getName()).append(delimiter);
          appendStatistics(2, k, toReturn, currentStat, valuePrefix, delimiter);
          toReturn.append(endLine);
        }
      }
      
      // gates
      if ((statistics & SHOW_GATE_STATS) != 0 ) {
        for (int k = 0; k < theRaG.getGatesCount(); k++) {
          final FCS_gate theGate = theRaG.getGate(k);
          if (theGate.isValid()) {
            toReturn.append(prefix).append(theGate.getName()).append(delimiter);
            appendStatistics(3, k, toReturn, currentStat, valuePrefix, delimiter);
            toReturn.append(endLine);
          }
        }
      }
      
    }
    //end of statistics
    
    return toReturn.toString();
  }
  
  /**
   * Returns the HTML last set by refresh or copied by duplicate, not a freshly built one.
   */
  public String getHTML() {
    return textArea.getText();
  }
  
}
