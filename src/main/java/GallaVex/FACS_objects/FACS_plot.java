/*
 * Renders the events of one or more overlays as a dot plot, a density plot or a histogram, draws
 * the regions, quadrant and markers made on it with the tools, and saves and restores itself as
 * XML. Every setter checks its input and, when it accepts it, calls refreshPlot. refreshPlot fits
 * parameters to each overlay's data, drops the cached event image, hands the quadrant and markers
 * to the child statistics panels and repaints. Painting re-renders the event image only when it is
 * missing or the plot area changed size, then draws the axes and shapes. The mouse handlers serve
 * the drawing tools inside the plot area and otherwise fall back to FACS_panel's select, move and
 * resize. Overlay 0 sets the axes, tick labels, histogram scale and which regions are shown.
 */
package GallaVex.FACS_objects;

import GallaVex.FCS.FCS_RegionGatesHolder;
import GallaVex.FCS.FCS_data;
import GallaVex.FCS.FCS_gate;
import GallaVex.FCS.FCS_marker;
import GallaVex.FCS.FCS_quadrant;
import GallaVex.FCS.FCS_region;
import GallaVex.FCS.attachData.definedTick;
import GallaVex.GUI.FACS_document;
import GallaVex.GUI.colorGradient;
import GallaVex.GUI.mainFrame;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.ImageIcon;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dorbeVan.customCursors;
import dorbeVan.staticMethods;

/**
 * A dot plot, density plot or histogram of one or more overlays (each an FCS_data with its own
 * parameters, gate and colors). Regions, the quadrant and markers are kept in display units
 * (0..4095); the plot area inside the axis margins shows that range on both axes, y upwards.
 */
public class FACS_plot extends FACS_panel {

  /**
   * Stored in the final field kind and saved as Kind; fromXML falls back to DOT_PLOT when Kind is
   * missing.
   */
  public static final int DOT_PLOT = 0, DENSITY_PLOT = 1, HISTOGRAM = 2;

  /**
   * Dash arrays for BasicStroke; null (the first one) is a solid line.
   */
  public static final float[][] PATTERNS = {null, {6f, 4f}, {2f, 3f}, {8f, 3f, 2f, 3f}};
  /**
   * Stroke widths in pixels, indexed by an overlay's lineWidth; index 0 gives a 1-pixel line.
   */
  public static final float[] WIDTHS = {1f, 2f, 3f, 4f};

  /**
   * Element name of a saved plot; toXML writes it and the element names below as children, and
   * fromXML and overlayFromXML read back the same names.
   */
  public static final String XML_name = "FACS_plot";
  /**
   * XML_DENSITY_PARAM gets 1, 2 or 3 appended, one element per density parameter.
   */
  private static final String XML_KIND = "Kind";
  private static final String XML_OVERLAY = "Overlay";
  private static final String XML_DATA = "Data";
  private static final String XML_PARAM_X = "X_Parameter";
  private static final String XML_PARAM_Y = "Y_Parameter";
  private static final String XML_GATE = "Gate";
  private static final String XML_STEP = "Step";
  private static final String XML_COLOR_TYPE = "Color_Type";
  private static final String XML_USER_COLOR = "User_Color";
  private static final String XML_FILL_COLOR = "Fill_Color";
  private static final String XML_DENSITY_TYPE = "Density_Type";
  private static final String XML_DENSITY_PARAM = "Density_Parameter";
  private static final String XML_LINE_TYPE = "Line_Type";
  private static final String XML_LINE_WIDTH = "Line_Width";
  private static final String XML_FILLED = "Filled";
  private static final String XML_SCALE_TYPE = "Scale_Type";
  private static final String XML_MANUAL_SCALE = "Manual_Scale";
  private static final String XML_QUADRANT = "Quadrant";
  private static final String XML_MARKER = "Marker";
  private static final String XML_NAME = "Name";
  private static final String XML_LOW = "Low";
  private static final String XML_HIGH = "High";
  private static final String XML_HEIGHT = "Height";
  private static final String XML_REGION = "Region";

  /**
   * Display values run from 0 to 4095, so 4096 units span the plot area.
   */
  private static final int DISPLAY_RANGE = 4096;
  /**
   * forEachEvent fetches events in blocks of this size; 25000 events, for example, take three
   * calls of 10000, 10000 and 5000.
   */
  private static final int CHUNK = 10000;
  /**
   * The density grid is 64 by 64 bins, each 4096 / 64 = 64 display units wide.
   */
  private static final int DENSITY_BINS = 64;
  /**
   * Each histogram bin covers 4096 / 256 = 16 display units.
   */
  private static final int HISTOGRAM_BINS = 256;
  /**
   * Pixel length of axis ticks and marker end ticks; plotArea also reserves room for it in the
   * margins.
   */
  private static final int TICK = 4;
  /**
   * Tolerance in pixels for picking up a region, the quadrant or a marker.
   */
  private static final int NEAR = 4;
  /**
   * Side in pixels of the color swatches returned for the user and fill colors.
   */
  private static final int ICON_SIZE = 12;
  private static final Color SELECTED_COLOR = Color.red;
  /**
   * Indexed by a digit's value (character minus '0') in superscript.
   */
  private static final String SUPERSCRIPTS = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";

  /**
   * Fixed at construction; it decides how events are rendered, which color types setColorType
   * accepts and which tools act on the plot.
   */
  private final int kind;
  /**
   * At least one overlay is expected: removeOverlay keeps the last one, fromXML returns null
   * without any, and plotArea and drawPlot read overlay 0.
   */
  private final ArrayList<overlay> overlays = new ArrayList<>();
  /**
   * References to regions owned by the document's holder; getRegionToDraw removes those the holder
   * no longer has before handing the list out.
   */
  private final ArrayList<FCS_region> regionsToDraw = new ArrayList<>();
  /**
   * Set by the quadrant tool and fromXML, cleared by deleteSelectedShape.
   */
  private FCS_quadrant quadrant = null;
  private final ArrayList<FCS_marker> markers = new ArrayList<>();
  /**
   * Statistics panels fed by this plot; refreshPlot passes them the quadrant and the markers list,
   * then makes them recalculate.
   */
  private final ArrayList<FACS_statistics> children = new ArrayList<>();

  /**
   * Events rendered for the current plot area; null when overlays or shapes changed.
   */
  private BufferedImage eventImage = null;
  /**
   * The count at the top of the histogram's y axis (overlay 0's scale), set while rendering.
   */
  private double histogramScale = 1;
  /**
   * Region points (display units) clicked so far with the region tool.
   */
  private final ArrayList<Point> newRegion = new ArrayList<>();
  /**
   * Marker being dragged with the marker tool (display units), null when none.
   */
  private Point markerStart = null;
  /**
   * X end of the marker drag in display units; only read while markerStart is not null.
   */
  private int markerEnd;

  /**
   * Settings of one overlay.
   */
  private static class overlay {
    /**
     * The events are read through this data, and its parameter count bounds paramX, paramY and
     * densityParams.
     */
    private FCS_data data;
    private int paramX, paramY;
    private FCS_gate gate = null;
    /**
     * Percent of events a dot plot shows; renderDots uses 100 / step, so the default 100 shows
     * every event.
     */
    private int step = 100;
    private int colorType;
    /**
     * Colors are packed RGB ints as Color.getRGB gives them; drawing uses new Color(int), which
     * takes them as opaque.
     */
    private int userColor = Color.black.getRGB();
    private int fillColor = Color.lightGray.getRGB();
    /**
     * -1 is the event-count density; density parameters of -1 mean none.
     */
    private int densityType = -1;
    private final int[] densityParams = {-1, -1, -1};
    private int lineType = 0;
    private int lineWidth = 0;
    private boolean filled = false;
    private int scaleType = 0;
    private int manualScale = 100;

    /**
     * Other settings keep their defaults; overlayFromXML passes zeros here and overwrites every
     * field afterwards.
     */
    private overlay(FCS_data paramData, int paramX, int paramY, int paramColorType) {
      data = paramData;
      this.paramX = paramX;
      this.paramY = paramY;
      colorType = paramColorType;
    }

    /**
     * The copy refers to the same data and gate objects, but densityParams is copied into the
     * copy's own array, so changing a density parameter on one plot leaves the other alone.
     */
    private overlay copy() {
      overlay toReturn = new overlay(data, paramX, paramY, colorType);
      toReturn.gate = gate;
      toReturn.step = step;
      toReturn.userColor = userColor;
      toReturn.fillColor = fillColor;
      toReturn.densityType = densityType;
      System.arraycopy(densityParams, 0, toReturn.densityParams, 0, densityParams.length);
      toReturn.lineType = lineType;
      toReturn.lineWidth = lineWidth;
      toReturn.filled = filled;
      toReturn.scaleType = scaleType;
      toReturn.manualScale = manualScale;
      return toReturn;
    }
  }

  /**
   * Shared setup for both creation paths; the plot listens to its own mouse events so its
   * overridden handlers run. No overlay is added here, so callers add one before the plot is
   * painted.
   */
  private FACS_plot(FACS_document paramDoc, int paramKind) {
    setFCS_Document(paramDoc);
    kind = paramKind;
    setOpaque(true);
    setBackground(Color.white);
    addMouseListener(this);
    addMouseMotionListener(this);
    setFontSize(10F);
    setSize(250, 250);
  }

  /**
   * A plot with one overlay showing parameters 0 and 1 of the data (0 and 0 with one parameter).
   */
  public FACS_plot(FACS_document paramDoc, int paramKind, FCS_data paramData) {
    // With one parameter Math.min(1, 1 - 1) gives 0 for y; with five it gives 1.
    this(paramDoc, paramKind);
    overlays.add(new overlay(paramData, 0, Math.min(1, paramData.getTotalParameterCount() - 1),
        defaultColorType()));
  }

  /**
   * Reads the document's gradients, so theDocument must be set first, as the private constructor
   * does. A density plot starts on gradient 0 (type 3) when the document has one, else on the gate
   * color (1); a histogram uses 1 and a dot plot uses 0, multigate.
   */
  private int defaultColorType() {
    if (kind == DENSITY_PLOT) {
      return theDocument.getGradients().isEmpty() ? 1 : 3;
    }
    return kind == HISTOGRAM ? 1 : 0;
  }

  // ////////////////////////////////////////////////////////////
  // overlays and their settings
  // ////////////////////////////////////////////////////////////

  public boolean isHistogram() {
    return kind == HISTOGRAM;
  }

  public boolean isDensityPlot() {
    return kind == DENSITY_PLOT;
  }

  public int getOverlayCount() {
    return overlays.size();
  }

  /**
   * The overlay at index i, or null if there is none.
   */
  private overlay overlayAt(int i) {
    // The setters use this to ignore an unknown index, while the getters call overlays.get
    // directly and throw IndexOutOfBoundsException for one.
    return (i >= 0 && i < overlays.size()) ? overlays.get(i) : null;
  }

  public FCS_data getData(int i) {
    return overlays.get(i).data;
  }

  public String getFileName(int i) {
    return overlays.get(i).data.getFileName();
  }

  public String[] getParameters(int i) {
    return overlays.get(i).data.getParameterLabels();
  }

  public int getParamX(int i) {
    return overlays.get(i).paramX;
  }

  public int getParamY(int i) {
    return overlays.get(i).paramY;
  }

  public String getParamXLabel(int i) {
    return overlays.get(i).data.getParameterLabel(overlays.get(i).paramX);
  }

  public String getParamYLabel(int i) {
    return overlays.get(i).data.getParameterLabel(overlays.get(i).paramY);
  }

  /**
   * Rejects null, negative and too high indexes; a rejected value leaves the setters below
   * unchanged and skips the refresh.
   */
  private boolean isParameter(overlay paramOverlay, Integer paramIndex) {
    return paramIndex != null && paramIndex >= 0 && paramIndex < paramOverlay.data.getTotalParameterCount();
  }

  public void setXParameter(int i, Integer paramIndex) {
    overlay o = overlayAt(i);
    if (o != null && isParameter(o, paramIndex)) {
      o.paramX = paramIndex;
      refreshPlot();
    }
  }

  public void setYParameter(int i, Integer paramIndex) {
    overlay o = overlayAt(i);
    if (o != null && isParameter(o, paramIndex)) {
      o.paramY = paramIndex;
      refreshPlot();
    }
  }

  /**
   * Regions and gates live in the document's holder, which the other plots also use.
   */
  public FCS_RegionGatesHolder getRaG() {
    return theDocument.getRaG();
  }

  /**
   * The names of all gates of the document's holder, in order.
   */
  public String[] getGates() {
    // Names come in holder order, so position k matches gate index k used by setGate and
    // getGateIndex.
    ArrayList<FCS_gate> gates = getRaG().getGates();
    String[] toReturn = new String[gates.size()];
    for (int k = 0; k < toReturn.length; k++) {
      toReturn[k] = gates.get(k).getName();
    }
    return toReturn;
  }

  /**
   * The applied gate of overlay i, or null if none is applied or it has been deleted.
   */
  public FCS_gate getGate(int i) {
    // A gate deleted from the holder is forgotten here for good, so adding it back later does not
    // bring it back to this overlay.
    overlay o = overlays.get(i);
    if (o.gate != null && getRaG().indexOf(o.gate) < 0) {
      o.gate = null;
    }
    return o.gate;
  }

  public int getGateIndex(int i) {
    FCS_gate theGate = getGate(i);
    // toXML saves this index, and -1 stands for no gate.
    return theGate == null ? -1 : getRaG().indexOf(theGate);
  }

  /**
   * -1 removes the gate.
   */
  public void setGate(int i, int paramGate) {
    overlay o = overlayAt(i);
    // Accepts -1 up to the last gate index; anything else leaves the gate unchanged.
    if (o == null || paramGate < -1 || paramGate >= getRaG().getGatesCount()) {
      return;
    }
    o.gate = getRaG().getGate(paramGate);
    refreshPlot();
  }

  public int getStep(int i) {
    return overlays.get(i).step;
  }

  /**
   * paramStep is a value of mainFrame.step (percent of the events a dot plot shows).
   */
  public void setStepToShow(int i, int paramStep) {
    overlay o = overlayAt(i);
    if (o == null) {
      return;
    }
    // Only values listed in mainFrame.step are taken; any other value is ignored without a
    // refresh.
    for (int value : mainFrame.step) {
      if (value == paramStep) {
        o.step = paramStep;
        refreshPlot();
        return;
      }
    }
  }

  public int getColorType(int i) {
    return overlays.get(i).colorType;
  }

  /**
   * Dot plot: 0 multigate, 1 applied gate, 2 user color. Density plot: 1 applied gate color to
   * white, 2 user color to white, 3 + k gradient k of the document. Histogram: 1 applied gate,
   * 2 user color.
   */
  public void setColorType(int i, int paramType) {
    overlay o = overlayAt(i);
    // A density plot with two document gradients accepts 1 to 4, where 3 and 4 are gradients 0 and
    // 1; a dot plot accepts 0 to 2 and a histogram 1 to 2.
    int lowest = kind == DOT_PLOT ? 0 : 1;
    int highest = kind == DENSITY_PLOT ? 2 + theDocument.getGradients().size() : 2;
    if (o != null && paramType >= lowest && paramType <= highest) {
      o.colorType = paramType;
      refreshPlot();
    }
  }

  /**
   * Every pixel of the swatch gets the color, with the alpha bits the int carries.
   */
  private static ImageIcon colorIcon(int paramColor) {
    BufferedImage img = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
    for (int x = 0; x < ICON_SIZE; x++) {
      for (int y = 0; y < ICON_SIZE; y++) {
        img.setRGB(x, y, paramColor);
      }
    }
    return new ImageIcon(img);
  }

  public ImageIcon getUserColor(int i) {
    return colorIcon(overlays.get(i).userColor);
  }

  public ImageIcon getFillColor(int i) {
    return colorIcon(overlays.get(i).fillColor);
  }

  public void setUserColor(int i, Integer paramColor) {
    overlay o = overlayAt(i);
    if (o != null && paramColor != null) {
      o.userColor = paramColor;
      refreshPlot();
    }
  }

  public void setFillColor(int i, Integer paramColor) {
    overlay o = overlayAt(i);
    if (o != null && paramColor != null) {
      o.fillColor = paramColor;
      refreshPlot();
    }
  }

  public int getDensityType(int i) {
    return overlays.get(i).densityType;
  }

  /**
   * -1 event count, -2 one parameter value, -3 three parameter values.
   */
  public void setDensityType(int i, int paramType) {
    overlay o = overlayAt(i);
    // Only -3, -2 and -1 are accepted.
    if (o != null && paramType >= -3 && paramType <= -1) {
      o.densityType = paramType;
      refreshPlot();
    }
  }

  public int getDensityParam(int n, int i) {
    // n is 1-based, so n = 1 reads densityParams[0].
    return overlays.get(i).densityParams[n - 1];
  }

  /**
   * n = 1..3; paramIndex -1 is none.
   */
  public void setDensityParam(int n, int i, int paramIndex) {
    overlay o = overlayAt(i);
    // A density parameter may be cleared with -1 or set to any parameter index of this overlay's
    // data.
    if (o != null && n >= 1 && n <= 3 && (paramIndex == -1 || isParameter(o, paramIndex))) {
      o.densityParams[n - 1] = paramIndex;
      refreshPlot();
    }
  }

  public int getLineType(int i) {
    return overlays.get(i).lineType;
  }

  public void setLinePattern(int i, Integer paramPattern) {
    overlay o = overlayAt(i);
    // The pattern index must point into PATTERNS; null is rejected.
    if (o != null && paramPattern != null && paramPattern >= 0 && paramPattern < PATTERNS.length) {
      o.lineType = paramPattern;
      refreshPlot();
    }
  }

  public int getLineWidth(int i) {
    return overlays.get(i).lineWidth;
  }

  public void setLineWidth(int i, Integer paramWidth) {
    overlay o = overlayAt(i);
    if (o != null && paramWidth != null && paramWidth >= 0 && paramWidth < WIDTHS.length) {
      o.lineWidth = paramWidth;
      refreshPlot();
    }
  }

  public boolean isHistogramFilled(int i) {
    return overlays.get(i).filled;
  }

  public void setHistogramFilled(int i, Boolean paramFilled) {
    overlay o = overlayAt(i);
    if (o != null && paramFilled != null) {
      o.filled = paramFilled;
      refreshPlot();
    }
  }

  /**
   * 0 local maximum, 1 global maximum, 2 manual.
   */
  public int getScaleType(int i) {
    return overlays.get(i).scaleType;
  }

  public void setScaleType(int i, Integer paramType) {
    overlay o = overlayAt(i);
    // Only the three scale types 0, 1 and 2 are accepted.
    if (o != null && paramType != null && paramType >= 0 && paramType <= 2) {
      o.scaleType = paramType;
      refreshPlot();
    }
  }

  public Integer getManualScale(int i) {
    return overlays.get(i).manualScale;
  }

  /**
   * The event count at the top of the histogram with the manual scale type.
   */
  public void setManualScale(int i, Integer paramScale) {
    overlay o = overlayAt(i);
    // Must stay positive, since renderHistogram divides bin counts by it.
    if (o != null && paramScale != null && paramScale > 0) {
      o.manualScale = paramScale;
      refreshPlot();
    }
  }

  /**
   * The new overlay shows overlay 0's parameters where the data has them (refreshPlot fits the
   * others).
   */
  public void addOverlay(FCS_data paramData) {
    // If the new data has fewer parameters, refreshPlot moves the ones it lacks: overlay 0 on
    // parameters 3 and 5 with new data of four parameters keeps x = 3 and gets y = 1.
    overlays.add(new overlay(paramData, getParamX(0), getParamY(0), defaultColorType()));
    refreshPlot();
  }

  /**
   * The last overlay stays.
   */
  public void removeOverlay(int i) {
    // The overlay must exist and at least two must be present, so the last one always stays.
    if (overlayAt(i) != null && overlays.size() > 1) {
      overlays.remove(i);
      refreshPlot();
    }
  }

  /**
   * A target outside the overlays (e.g. moving the first one up) is ignored.
   */
  public void moveOverlay(int from, int to) {
    // Remove then insert: moving 0 to 2 in [A, B, C] gives [B, C] and then [B, C, A].
    if (overlayAt(from) != null && overlayAt(to) != null && from != to) {
      overlays.add(to, overlays.remove(from));
      refreshPlot();
    }
  }

  // ////////////////////////////////////////////////////////////
  // regions, quadrant, markers, children
  // ////////////////////////////////////////////////////////////

  /**
   * The regions shown on this plot (deleted regions are dropped).
   */
  public ArrayList<FCS_region> getRegionToDraw() {
    // Returns the live list, so callers that change it change which regions this plot shows.
    regionsToDraw.removeIf(r -> getRaG().indexOf(r) < 0);
    return regionsToDraw;
  }

  /**
   * Names joined with ", ", an empty string when no region is shown.
   */
  public String getRegionNamesToDraw() {
    StringBuilder toReturn = new StringBuilder();
    for (FCS_region r : getRegionToDraw()) {
      if (toReturn.length() > 0) {
        toReturn.append(", ");
      }
      toReturn.append(r.getName());
    }
    return toReturn.toString();
  }

  /**
   * Shows or hides region regionIndex of the holder.
   */
  public void toggleRegionVisibility(int i, Integer regionIndex) {
    // Returns without a change unless the overlay exists and regionIndex is a region index of the
    // holder.
    if (overlayAt(i) == null || regionIndex == null || regionIndex < 0 || regionIndex >= getRaG().getRegionsCount()) {
      return;
    }
    FCS_region r = getRaG().getRegion(regionIndex);
    // remove returns false when the region was not shown, so the call switches between shown and
    // hidden.
    if (!getRegionToDraw().remove(r)) {
      regionsToDraw.add(r);
    }
    refreshPlot();
  }

  /**
   * The regions shown whose parameters are overlay 0's.
   */
  private ArrayList<FCS_region> visibleRegions() {
    // Histograms show no regions; other plots show only regions whose parameters
    // areRegionParameters matches against overlay 0's x and y.
    ArrayList<FCS_region> toReturn = new ArrayList<>();
    if (kind != HISTOGRAM) {
      for (FCS_region r : getRegionToDraw()) {
        if (r.areRegionParameters(getParamX(0), getParamY(0))) {
          toReturn.add(r);
        }
      }
    }
    return toReturn;
  }

  public FCS_quadrant getQuadrant() {
    return quadrant;
  }

  /**
   * The live list; statistics panels receive this same list in refreshPlot.
   */
  public ArrayList<FCS_marker> getMarkers() {
    return markers;
  }

  public void addChild(FACS_statistics paramChild) {
    // Ignores a panel that is already a child.
    if (!children.contains(paramChild)) {
      children.add(paramChild);
    }
  }

  public void removeChild(FACS_statistics paramChild) {
    children.remove(paramChild);
  }

  public ArrayList<FACS_statistics> getChildren() {
    return children;
  }

  /**
   * Redraws the events and hands quadrant and markers to the statistics panels, which recalculate.
   * A parameter that its data no longer has (an attached one deleted) gives way to one it has.
   */
  public void refreshPlot() {
    // A parameter index the data no longer has falls back: x to 0, y to Math.min(1, count - 1),
    // density parameters to -1. With three parameters a y of 4 becomes 1.
    for (overlay o : overlays) {
      int count = o.data.getTotalParameterCount();
      o.paramX = o.paramX < count ? o.paramX : 0;
      o.paramY = o.paramY < count ? o.paramY : Math.min(1, count - 1);
      for (int n = 0; n < 3; n++) {
        o.densityParams[n] = o.densityParams[n] < count ? o.densityParams[n] : -1;
      }
    }
    // Dropping the cache makes the next paint render the events again with the new settings.
    eventImage = null;
    // Each child gets the quadrant and the markers list before it recalculates; refresh's
    // IOException is rethrown unchecked, because the setters that call this declare none.
    for (FACS_statistics child : children) {
      child.setQuadrant(quadrant);
      child.setMarkers(markers);
      try {
        child.refresh(true);
      } catch (IOException io) {
        throw new UncheckedIOException(io);
      }
    }
    repaint();
  }

  /**
   * Deletes the selected region, quadrant or marker of this plot.
   *
   * @return true if one was deleted
   */
  public boolean deleteSelectedShape() {
    // Checks regions first, then the quadrant, then markers, and deletes only the first selected
    // shape found. A region is removed from the holder and this plot, then the document is asked
    // to refresh its plots.
    for (FCS_region r : visibleRegions()) {
      if (r.isSelected()) {
        getRaG().deleteRegion(r);
        regionsToDraw.remove(r);
        theDocument.refreshPlots();
        return true;
      }
    }
    if (quadrant != null && quadrant.isSelected()) {
      quadrant = null;
      refreshPlot();
      return true;
    }
    for (FCS_marker m : markers) {
      if (m.isSelected()) {
        // Removing inside the loop is followed at once by return, so iteration never continues
        // over the changed list.
        markers.remove(m);
        refreshPlot();
        return true;
      }
    }
    return false;
  }

  /**
   * Clears every region shown on this plot, including those whose parameters differ from overlay
   * 0's.
   */
  public void clearShapeSelection() {
    for (FCS_region r : getRegionToDraw()) {
      r.setSelected(false);
    }
    if (quadrant != null) {
      quadrant.setSelected(false);
    }
    for (FCS_marker m : markers) {
      m.setSelected(false);
    }
  }

  // ////////////////////////////////////////////////////////////
  // coordinates
  // ////////////////////////////////////////////////////////////

  /**
   * The plot area inside the margins for the axes (package access for the tests).
   */
  Rectangle plotArea() {
    // Margins grow with the font size: size 10 gives a left margin of 50 + 8 = 58 pixels and a top
    // margin of 10.
    float size = getFontSize();
    int left = (int) (size * 5) + 2 * TICK;
    int bottom = (int) (size * 2.6f) + 2 * TICK + 2;
    int top = (int) size;
    // the right margin holds half of the widest x tick label, centred on the right edge
    int right = (int) (size * 1.5f);
    ArrayList<Double> positions = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();
    // Uses the same ticks drawPlot draws for overlay 0's x parameter, so the label centred on the
    // right edge fits inside the panel.
    addTicks(getData(0), getParamX(0), positions, labels);
    FontMetrics fm = getFontMetrics(getFont());
    for (String label : labels) {
      right = Math.max(right, fm.stringWidth(label) / 2 + 1);
    }
    // Width and height are at least 1, so the event image and the divisions by the area size never
    // see zero.
    return new Rectangle(left, top, Math.max(1, getWidth() - left - right), Math.max(1, getHeight() - top - bottom));
  }

  /**
   * Display units to pixels of the area (4096 lands on the right and top edge).
   */
  static Point toPixel(double paramX, double paramY, Rectangle area) {
    // With an area 400 wide, x 2048 lands 200 pixels right of area.x. y is flipped: 0 lands on the
    // bottom row area.y + height - 1 and 4096 on area.y - 1.
    return new Point(area.x + (int) (paramX * area.width / DISPLAY_RANGE),
        area.y + area.height - 1 - (int) (paramY * area.height / DISPLAY_RANGE));
  }

  /**
   * Pixels of the area to display units, kept within 0..4095.
   */
  private static Point toDisplay(int paramX, int paramY, Rectangle area) {
    // The inverse of toPixel, sampling pixel centres (+0.5): with a width of 400, pixel area.x +
    // 200 gives (200.5 * 4096 / 400) = 2053.
    int x = (int) ((paramX - area.x + 0.5) * DISPLAY_RANGE / area.width);
    int y = (int) ((area.y + area.height - 1 - paramY + 0.5) * DISPLAY_RANGE / area.height);
    // Clamping keeps pixels on or past the edges inside 0..4095, so bin and region coordinates
    // stay in range.
    return new Point(Math.max(0, Math.min(DISPLAY_RANGE - 1, x)), Math.max(0, Math.min(DISPLAY_RANGE - 1, y)));
  }

  /**
   * A data value of the parameter in display units, as FCS_data.getEvents scales it.
   */
  private static double displayValue(FCS_data paramData, int paramIndex, double paramValue) {
    // Log parameters go through the data's transform before scaling; a linear parameter with range
    // 1024 maps a value of 256 to 1024 display units.
    double value = paramData.displayAsLog(paramIndex) ? paramData.getTransform(paramIndex, paramValue) : paramValue;
    return value * DISPLAY_RANGE / paramData.getRange(paramIndex);
  }

  // ////////////////////////////////////////////////////////////
  // rendering the events
  // ////////////////////////////////////////////////////////////

  /**
   * Hands every (paramEvery)-th event of the overlay inside its gate (display values) to the action.
   */
  private void forEachEvent(overlay paramOverlay, int paramEvery, Consumer<double[]> action) {
    // The gate is looked up through the overlay's index, which also forgets a deleted gate. Only
    // the EVENT_FOR_DISPLAY part of each block is used, one double array per event indexed by
    // parameter.
    FCS_gate theGate = getGate(overlays.indexOf(paramOverlay));
    int total = paramOverlay.data.getEventCount();
    for (int start = 0; start < total; start += CHUNK) {
      double[][] events = paramOverlay.data.getEvents(start, Math.min(CHUNK, total - start))[FCS_data.EVENT_FOR_DISPLAY];
      for (int e = 0; e < events.length; e++) {
        // The step test uses the absolute event number start + e, so every 4, for example, takes
        // events 0, 4, 8 and so on across block borders. The gate is tested on display values.
        if ((start + e) % paramEvery == 0 && (theGate == null || theGate.contains(events[e]))) {
          action.accept(events[e]);
        }
      }
    }
  }

  /**
   * Black stands in when the overlay has no gate.
   */
  private int gateColor(overlay paramOverlay) {
    FCS_gate theGate = getGate(overlays.indexOf(paramOverlay));
    return theGate == null ? Color.black.getRGB() : theGate.getColor();
  }

  /**
   * The image matches the plot area and has its origin at 0, 0, so toPixel with this area writes
   * straight into image pixels. It starts white, the background behind every kind.
   */
  private BufferedImage renderEvents(int width, int height) {
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, width, height);
    Rectangle area = new Rectangle(0, 0, width, height);
    if (kind == DOT_PLOT) {
      // Overlays are drawn in list order, so later ones cover earlier ones where dots overlap.
      renderDots(img, area);
    } else if (kind == DENSITY_PLOT) {
      // Each overlay paints only its non-empty bins over what earlier overlays left.
      for (overlay o : overlays) {
        renderDensity(o, img, area);
      }
    } else {
      renderHistogram(g, area);
    }
    g.dispose();
    return img;
  }

  private void renderDots(BufferedImage img, Rectangle area) {
    FCS_RegionGatesHolder theRaG = getRaG();
    for (overlay o : overlays) {
      // The single color is worked out once per overlay; type 0 instead asks the holder per event
      // for the color of the first gate containing it.
      int fixedColor = o.colorType == 1 ? gateColor(o) : o.userColor;
      // Integer division gives the spacing: step 25 gives every 4th event, step 100 every event.
      forEachEvent(o, 100 / o.step, event -> {
        int color = o.colorType == 0 ? theRaG.colorFirstGateContaining(event) : fixedColor;
        Point p = toPixel(event[o.paramX], event[o.paramY], area);
        // Alpha is forced to opaque because the image is ARGB.
        img.setRGB(p.x, p.y, color | 0xff000000);
      });
    }
  }

  /**
   * Colors from low to high density for the overlay's color type.
   */
  private int[] densityColors(overlay paramOverlay) {
    // Type 3 + k picks gradient k, so type 4 uses gradient 1.
    if (paramOverlay.colorType >= 3) {
      return theDocument.getGradients().get(paramOverlay.colorType - 3).gradient;
    }
    Color top = new Color(paramOverlay.colorType == 1 ? gateColor(paramOverlay) : paramOverlay.userColor);
    // white itself is left out, so the lowest density is the palest color above white
    int[] fromWhite = colorGradient.createGradient(Color.white, top, colorGradient.gradientSteps + 1);
    // Drops the first entry, white, keeping gradientSteps colors.
    return Arrays.copyOfRange(fromWhite, 1, fromWhite.length);
  }

  private void renderDensity(overlay paramOverlay, BufferedImage img, Rectangle area) {
    // Per bin it keeps the event count and, for up to three density parameters, the sum of their
    // values, so means come out as sum / count.
    int[][] counts = new int[DENSITY_BINS][DENSITY_BINS];
    double[][][] sums = new double[3][DENSITY_BINS][DENSITY_BINS];
    int[] params = paramOverlay.densityParams;
    forEachEvent(paramOverlay, 1, event -> {
      // Bin of a display value: 1000 * 64 / 4096 gives bin 15.
      int bx = (int) (event[paramOverlay.paramX] * DENSITY_BINS / DISPLAY_RANGE);
      int by = (int) (event[paramOverlay.paramY] * DENSITY_BINS / DISPLAY_RANGE);
      counts[bx][by]++;
      for (int n = 0; n < 3; n++) {
        if (params[n] >= 0) {
          sums[n][bx][by] += event[params[n]];
        }
      }
    });
    // The highest bin count scales the event-count colors.
    int max = 0;
    for (int[] column : counts) {
      for (int c : column) {
        max = Math.max(max, c);
      }
    }
    int[] colors = densityColors(paramOverlay);
    int[] binColor = new int[DENSITY_BINS * DENSITY_BINS];
    for (int bx = 0; bx < DENSITY_BINS; bx++) {
      for (int by = 0; by < DENSITY_BINS; by++) {
        int c = counts[bx][by];
        if (c == 0) {
          continue;
        }
        // Three-parameter density: each channel is the bin's mean of one parameter, mapped from
        // 0..4096 to 0..256, so a mean of 2048 gives 128.
        if (paramOverlay.densityType == -3) {
          int[] rgb = new int[3];
          for (int n = 0; n < 3; n++) {
            rgb[n] = (int) (sums[n][bx][by] / c * 256 / DISPLAY_RANGE);
          }
          binColor[bx * DENSITY_BINS + by] = new Color(rgb[0], rgb[1], rgb[2]).getRGB();
        } else {
          // One-parameter density uses the bin's mean of parameter 1 over 4096; otherwise the
          // count is log-scaled: max 100 and count 10 give ln 11 / ln 101, about 0.52, which with
          // ten colors picks index 5.
          double fraction = (paramOverlay.densityType == -2 && params[0] >= 0)
              ? sums[0][bx][by] / c / DISPLAY_RANGE : Math.log1p(c) / Math.log1p(max);
          // Math.min keeps a fraction of 1 on the last color instead of one past the end.
          binColor[bx * DENSITY_BINS + by] = colors[Math.min(colors.length - 1, (int) (fraction * colors.length))] | 0xff000000;
        }
      }
    }
    // Every pixel is mapped back to display units and to its bin; a zero entry marks an empty bin
    // and leaves the pixel as it was.
    for (int x = 0; x < area.width; x++) {
      for (int y = 0; y < area.height; y++) {
        Point d = toDisplay(x, y, area);
        int color = binColor[(d.x * DENSITY_BINS / DISPLAY_RANGE) * DENSITY_BINS + d.y * DENSITY_BINS / DISPLAY_RANGE];
        if (color != 0) {
          img.setRGB(x, y, color);
        }
      }
    }
  }

  private void renderHistogram(Graphics2D g, Rectangle area) {
    // Each overlay gets its own bin counts, local maximum and share in the global maximum.
    int[][] counts = new int[overlays.size()][HISTOGRAM_BINS];
    int[] localMax = new int[overlays.size()];
    int globalMax = 1;
    for (int i = 0; i < overlays.size(); i++) {
      overlay o = overlays.get(i);
      int[] theCounts = counts[i];
      forEachEvent(o, 1, event -> theCounts[(int) (event[o.paramX] * HISTOGRAM_BINS / DISPLAY_RANGE)]++);
      // At least 1, so an overlay with no events in its gate never gives a zero scale.
      localMax[i] = Math.max(1, Arrays.stream(theCounts).max().getAsInt());
      globalMax = Math.max(globalMax, localMax[i]);
    }
    for (int i = 0; i < overlays.size(); i++) {
      overlay o = overlays.get(i);
      // 0 scales to the overlay's own maximum, 1 to the highest over all overlays, 2 to
      // manualScale.
      double scale = o.scaleType == 0 ? localMax[i] : o.scaleType == 1 ? globalMax : o.manualScale;
      if (i == 0) {
        // drawPlot reads this for the y labels; it changes only when the image is rendered again,
        // so cached images keep the scale they were drawn with.
        histogramScale = scale;
      }
      int[] xs = new int[HISTOGRAM_BINS + 2];
      int[] ys = new int[HISTOGRAM_BINS + 2];
      for (int b = 0; b < HISTOGRAM_BINS; b++) {
        // Each bin is placed at its centre, with its height capped at the top: scale 200 and count
        // 50 give 0.25 * 4095, about 1024 display units.
        Point p = toPixel((b + 0.5) * DISPLAY_RANGE / HISTOGRAM_BINS, Math.min(1, counts[i][b] / scale) * (DISPLAY_RANGE - 1), area);
        xs[b] = p.x;
        ys[b] = p.y;
      }
      // the closing corners on the x axis, for the fill
      xs[HISTOGRAM_BINS] = xs[HISTOGRAM_BINS - 1];
      xs[HISTOGRAM_BINS + 1] = xs[0];
      // area.height - 1 is the bottom row of the image, the x axis the fill closes on.
      ys[HISTOGRAM_BINS] = area.height - 1;
      ys[HISTOGRAM_BINS + 1] = area.height - 1;
      if (o.filled) {
        g.setColor(new Color(o.fillColor));
        g.fillPolygon(xs, ys, xs.length);
      }
      g.setColor(new Color(o.colorType == 1 ? gateColor(o) : o.userColor));
      // Width and dash pattern come from the overlay's indexes into WIDTHS and PATTERNS.
      g.setStroke(new BasicStroke(WIDTHS[o.lineWidth], BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, PATTERNS[o.lineType], 0f));
      // Only the first 256 points are drawn, so the closing corners serve the fill and no line
      // runs along the x axis.
      g.drawPolyline(xs, ys, HISTOGRAM_BINS);
    }
  }

  // ////////////////////////////////////////////////////////////
  // drawing
  // ////////////////////////////////////////////////////////////

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    // drawPlot needs Graphics2D for strokes and rotation.
    drawPlot((Graphics2D) g);
  }

  /**
   * Draws the plot in its own coordinates; serves the screen and the SVG export, so only calls that
   * SVG_Exporter implements are used.
   */
  public void drawPlot(Graphics2D g) {
    Rectangle area = plotArea();
    // Rendering runs only without a cached image or after the plot area changed size; every
    // refreshPlot clears the cache.
    if (eventImage == null || eventImage.getWidth() != area.width || eventImage.getHeight() != area.height) {
      eventImage = renderEvents(area.width, area.height);
    }
    g.drawImage(eventImage, area.x, area.y, null);
    g.setFont(getFont());
    g.setColor(Color.black);
    // The frame lies one pixel outside the event image on each side.
    int left = area.x - 1, right = area.x + area.width, top = area.y - 1, bottom = area.y + area.height;
    g.drawLine(left, top, right, top);
    g.drawLine(left, bottom, right, bottom);
    g.drawLine(left, top, left, bottom);
    g.drawLine(right, top, right, bottom);
    FontMetrics fm = g.getFontMetrics();

    // x axis
    ArrayList<Double> positions = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();
    // Overlay 0 sets the x axis ticks for all overlays.
    addTicks(getData(0), getParamX(0), positions, labels);
    for (int k = 0; k < positions.size(); k++) {
      int x = toPixel(positions.get(k), 0, area).x;
      g.drawLine(x, bottom, x, bottom + TICK);
      // Each label is centred under its tick.
      g.drawString(labels.get(k), x - fm.stringWidth(labels.get(k)) / 2, bottom + TICK + fm.getAscent());
    }
    String title = getParamXLabel(0);
    // The x title sits at the bottom of the panel, centred under the plot area.
    g.drawString(title, area.x + (area.width - fm.stringWidth(title)) / 2, getHeight() - fm.getDescent() - 1);

    // y axis
    positions.clear();
    labels.clear();
    // Histograms get five ticks at quarters of the height labelled with quarters of
    // histogramScale: scale 200 gives 0, 50, 100, 150, 200, and scale 2 gives 0.00 to 2.00.
    if (kind == HISTOGRAM) {
      for (int k = 0; k <= 4; k++) {
        positions.add(k * (double) DISPLAY_RANGE / 4);
        // counts below 4 at the top would round to repeated labels
        labels.add(histogramScale >= 4 ? String.valueOf(Math.round(k * histogramScale / 4)) : String.format(Locale.ENGLISH, "%.2f", k * histogramScale / 4));
      }
      title = "Events";
    } else {
      // Other plots label the y axis with overlay 0's y parameter.
      addTicks(getData(0), getParamY(0), positions, labels);
      title = getParamYLabel(0);
    }
    for (int k = 0; k < positions.size(); k++) {
      int y = toPixel(0, positions.get(k), area).y;
      g.drawLine(left - TICK, y, left, y);
      // Labels are right-aligned left of the tick and roughly centred on it.
      g.drawString(labels.get(k), left - TICK - 2 - fm.stringWidth(labels.get(k)), y + fm.getAscent() / 2);
    }
    // The transform is saved so the shapes after the title are drawn unrotated.
    AffineTransform saved = g.getTransform();
    g.rotate(-Math.PI / 2);
    // after the rotation (x, y) appears at (y, -x): the title runs upwards at the left edge
    g.drawString(title, -(area.y + (area.height + fm.stringWidth(title)) / 2), fm.getAscent() + 1);
    g.setTransform(saved);

    // Shapes go last, over the events and the frame.
    drawShapes(g, area, fm);
  }

  /**
   * Regions, quadrant, markers and the region or marker being made.
   */
  private void drawShapes(Graphics2D g, Rectangle area, FontMetrics fm) {
    // Region outlines are stored in display units and converted to pixels point by point.
    for (FCS_region r : visibleRegions()) {
      Polygon shape = r.getShape();
      int[] xs = new int[shape.npoints];
      int[] ys = new int[shape.npoints];
      for (int k = 0; k < shape.npoints; k++) {
        Point p = toPixel(shape.xpoints[k], shape.ypoints[k], area);
        xs[k] = p.x;
        ys[k] = p.y;
      }
      g.setColor(r.isSelected() ? SELECTED_COLOR : Color.black);
      g.drawPolygon(xs, ys, shape.npoints);
      // the name above the outline's top left corner
      g.drawString(r.getName(), Arrays.stream(xs).min().getAsInt(), Arrays.stream(ys).min().getAsInt() - 2);
    }
    // The quadrant spans the full width and height of the plot area through its point.
    if (quadrant != null && kind != HISTOGRAM) {
      Point p = toPixel(quadrant.getX(), quadrant.getY(), area);
      g.setColor(quadrant.isSelected() ? SELECTED_COLOR : Color.black);
      g.drawLine(p.x, area.y, p.x, area.y + area.height - 1);
      g.drawLine(area.x, p.y, area.x + area.width - 1, p.y);
    }
    // Markers belong to histograms only.
    if (kind == HISTOGRAM) {
      for (FCS_marker m : markers) {
        g.setColor(m.isSelected() ? SELECTED_COLOR : Color.black);
        drawMarker(g, area, fm, m.getLowerLimit(), m.getUpperLimit(), m.getDisplayHeight(), m.getName());
      }
      if (markerStart != null) {
        g.setColor(Color.black);
        // The marker being dragged runs from the press x to the current x at the press height.
        drawMarker(g, area, fm, Math.min(markerStart.x, markerEnd), Math.max(markerStart.x, markerEnd),
            markerStart.y / (float) DISPLAY_RANGE, "");
      }
    }
    // The region being clicked is drawn as an open polyline through its points.
    g.setColor(Color.black);
    for (int k = 1; k < newRegion.size(); k++) {
      Point from = toPixel(newRegion.get(k - 1).x, newRegion.get(k - 1).y, area);
      Point to = toPixel(newRegion.get(k).x, newRegion.get(k).y, area);
      g.drawLine(from.x, from.y, to.x, to.y);
    }
  }

  /**
   * A horizontal line from low to high (display units) at the height (fraction of the plot
   * height) with short end ticks and the name above.
   */
  private static void drawMarker(Graphics2D g, Rectangle area, FontMetrics fm, int low, int high, float height, String name) {
    // The height is a fraction of the plot: 0.5 puts the marker at 2048 display units.
    Point from = toPixel(low, height * DISPLAY_RANGE, area);
    Point to = toPixel(high, height * DISPLAY_RANGE, area);
    g.drawLine(from.x, from.y, to.x, to.y);
    g.drawLine(from.x, from.y - TICK, from.x, from.y + TICK);
    g.drawLine(to.x, to.y - TICK, to.x, to.y + TICK);
    // The name is centred above the line, just over the end ticks.
    g.drawString(name, (from.x + to.x - fm.stringWidth(name)) / 2, from.y - TICK);
  }

  /**
   * Tick positions (display units) and labels of a parameter: its defined ticks where it has any,
   * else decade ticks for a log display or five linear ticks.
   */
  private static void addTicks(FCS_data paramData, int paramIndex, ArrayList<Double> positions, ArrayList<String> labels) {
    // Defined ticks win; else a log parameter gets decade ticks and a linear one five ticks.
    definedTick[] defined = paramData.getDefinedTicks(paramIndex);
    long range = paramData.getRange(paramIndex);
    if (defined.length > 0) {
      for (definedTick t : defined) {
        positions.add(displayValue(paramData, paramIndex, t.tick));
        labels.add(t.label);
      }
    } else if (paramData.displayAsLog(paramIndex)) {
      // Starting 4096 below zero lets the first decade inside the range pass the spacing test.
      double last = -DISPLAY_RANGE;
      // Decades are taken while 10 to that power fits the range: range 262144 gives decades 0 to
      // 5.
      for (int decade = 0; Math.pow(10, decade) <= range; decade++) {
        double position = displayValue(paramData, paramIndex, Math.pow(10, decade));
        // decades squeezed together (e.g. near zero of a Logicle scale) get no label of their own
        if (position >= 0 && position <= DISPLAY_RANGE && position - last > DISPLAY_RANGE / 20) {
          positions.add(position);
          labels.add(decade == 0 ? "1" : "10" + superscript(decade));
          last = position;
        }
      }
    } else {
      // Five ticks at quarters labelled with quarters of the range: range 1024 gives 0, 256, 512,
      // 768, 1024.
      for (int k = 0; k <= 4; k++) {
        positions.add(k * (double) DISPLAY_RANGE / 4);
        labels.add(String.valueOf(Math.round(k * (double) range / 4)));
      }
    }
  }

  /**
   * Maps each decimal digit on its own, so 12 gives two superscript characters.
   */
  private static String superscript(int paramNumber) {
    StringBuilder toReturn = new StringBuilder();
    for (char c : String.valueOf(paramNumber).toCharArray()) {
      toReturn.append(SUPERSCRIPTS.charAt(c - '0'));
    }
    return toReturn.toString();
  }

  // ////////////////////////////////////////////////////////////
  // tools
  // ////////////////////////////////////////////////////////////

  /**
   * The mouse position in display units, null outside the plot area.
   */
  private Point displayPoint(MouseEvent e) {
    // Presses in the margins give null, which sends them to the panel's own handling.
    Rectangle area = plotArea();
    return area.contains(e.getPoint()) ? toDisplay(e.getX(), e.getY(), area) : null;
  }

  /**
   * Sends a press to the current tool inside the plot area; anything the tools do not take goes to
   * FACS_panel's select, move and resize.
   */
  @Override
  public void mousePressed(MouseEvent e) {
    int tool = theDocument.getCurrentTool();
    Point d = displayPoint(e);
    // Any tool other than the region tool drops an unfinished region.
    if (tool != customCursors.regionCursor && !newRegion.isEmpty()) {
      newRegion.clear();
      repaint();
    }
    // All shape selections of the document are cleared first; a shape near the point is selected
    // instead of the panel, and otherwise the panel is selected and may be dragged.
    if (tool == customCursors.selectionCursor) {
      theDocument.clearShapeSelection();
      if (d != null && selectShapeNear(d)) {
        repaint();
        return;
      }
      super.mousePressed(e);
    } else if (d == null) {
      super.mousePressed(e);
    } else if (tool == customCursors.quadrantCursor && kind != HISTOGRAM) {
      // A new quadrant replaces any earlier one.
      quadrant = new FCS_quadrant(d.x, d.y);
      refreshPlot();
    } else if (tool == customCursors.regionCursor && kind != HISTOGRAM) {
      // The second press of a double click closes the region; the first press of that double click
      // has already added its point.
      addRegionPoint(d, e.getClickCount() == 2);
    } else if (tool == customCursors.markerCursor && kind == HISTOGRAM) {
      // The press y is kept for the marker's height.
      markerStart = d;
      markerEnd = d.x;
      repaint();
    } else {
      // Tools that do not fit this kind, such as markers on a dot plot, fall back to the panel.
      super.mousePressed(e);
    }
  }

  /**
   * Selects the first region shown, the quadrant or the marker near the point (display units).
   */
  private boolean selectShapeNear(Point d) {
    Rectangle area = plotArea();
    // The pixel tolerance in display units: NEAR 4 with a width of 400 gives 4 * 4096 / 400 = 40.
    int nearX = NEAR * DISPLAY_RANGE / area.width, nearY = NEAR * DISPLAY_RANGE / area.height;
    // Regions are tried before the quadrant and markers, and the first shape found is the only one
    // selected.
    for (FCS_region r : visibleRegions()) {
      if (r.isNearFrame(d, nearX, nearY)) {
        r.setSelected(true);
        return true;
      }
    }
    if (quadrant != null && kind != HISTOGRAM && quadrant.isNearFrame(d, nearX, nearY)) {
      quadrant.setSelected(true);
      return true;
    }
    if (kind == HISTOGRAM) {
      for (FCS_marker m : markers) {
        if (m.isNearFrame(d, nearX, nearY, DISPLAY_RANGE)) {
          m.setSelected(true);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A click adds a point; a double click closes the polygon (3 points or more) into a new region
   * shown on this plot.
   */
  private void addRegionPoint(Point d, boolean close) {
    if (!close) {
      newRegion.add(d);
      repaint();
      return;
    }
    // A close with fewer than three points discards them without making a region.
    if (newRegion.size() >= 3) {
      // The new region has an empty name and overlay 0's parameters; it goes into the holder,
      // shows on this plot, and the document is asked to refresh its plots.
      FCS_region r = new FCS_region("", getParamX(0), getParamY(0), getRaG());
      for (Point p : newRegion) {
        r.add(p);
      }
      getRaG().add(r);
      regionsToDraw.add(r);
      newRegion.clear();
      theDocument.refreshPlots();
    } else {
      newRegion.clear();
      repaint();
    }
  }

  /**
   * While a marker is dragged only its end moves; other drags go to the panel.
   */
  @Override
  public void mouseDragged(MouseEvent e) {
    if (markerStart != null) {
      // toDisplay clamps, so dragging past the plot area stops the end at 0 or 4095.
      markerEnd = toDisplay(e.getX(), e.getY(), plotArea()).x;
      repaint();
    } else {
      super.mouseDragged(e);
    }
  }

  /**
   * Ends a marker drag: a new marker "M" + the first free number from low to high at the press
   * height (fraction of the plot height).
   */
  @Override
  public void mouseReleased(MouseEvent e) {
    if (markerStart != null) {
      markerEnd = toDisplay(e.getX(), e.getY(), plotArea()).x;
      // A release at the press x makes no marker.
      if (markerEnd != markerStart.x) {
        FCS_marker m = new FCS_marker(freeMarkerName());
        m.setLowerLimit(Math.min(markerStart.x, markerEnd));
        m.setUpperLimit(Math.max(markerStart.x, markerEnd));
        // A press at y 2048 gives a height of 0.5.
        m.setDisplayHeight(markerStart.y / (float) DISPLAY_RANGE);
        markers.add(m);
      }
      markerStart = null;
      // Runs with or without a new marker, so the dragged line is cleared and the children see the
      // markers.
      refreshPlot();
    }
    super.mouseReleased(e);
  }

  private String freeMarkerName() {
    // The lowest free number: with M1 and M3 present the name is M2.
    int n = 1;
    while (true) {
      String name = "M" + n;
      if (markers.stream().noneMatch(m -> m.getName().equals(name))) {
        return name;
      }
      n++;
    }
  }

  // ////////////////////////////////////////////////////////////
  // copies and persistence
  // ////////////////////////////////////////////////////////////

  @Override
  public FACS_plot duplicate() {
    // The copy gets copies of the overlays, quadrant and markers, shares the region objects, and
    // gets duplicated statistics panels tied to the copy and its quadrant.
    FACS_plot toReturn = new FACS_plot(theDocument, kind);
    for (overlay o : overlays) {
      toReturn.overlays.add(o.copy());
    }
    toReturn.quadrant = quadrant == null ? null : quadrant.duplicate();
    for (FCS_marker m : markers) {
      toReturn.markers.add(m.duplicate());
    }
    // getRegionToDraw first drops deleted regions, so none are carried over.
    toReturn.regionsToDraw.addAll(getRegionToDraw());
    toReturn.setBounds(getBounds());
    toReturn.setFontSize(getFontSize());
    for (FACS_statistics child : children) {
      FACS_statistics copy = child.duplicate();
      try {
        copy.setParentPlot(toReturn, false);
      } catch (IOException io) {
        throw new UncheckedIOException(io);
      }
      copy.setQuadrant(toReturn.quadrant);
      toReturn.addChild(copy);
    }
    return toReturn;
  }

  public void toXML(Node parent) {
    // Writes bounds, z-order, font size and kind, then one Overlay per overlay, the quadrant,
    // markers, region names and the children.
    Node plot = staticMethods.addNode(parent, XML_name, null);
    Node bounds = staticMethods.addNode(plot, "Bounds", null);
    Rectangle r = getBounds();
    staticMethods.addNode(bounds, "X", r.getX());
    staticMethods.addNode(bounds, "Y", r.getY());
    staticMethods.addNode(bounds, "Width", r.getWidth());
    staticMethods.addNode(bounds, "Height", r.getHeight());
    // fromXML keeps this value with rememberZOrder for the document to apply.
    staticMethods.addNode(plot, "ZOrder", theDocument.getComponentZOrder(this));
    Node font = staticMethods.addNode(plot, "Font", null);
    staticMethods.addNode(font, "Size", getFontSize());
    staticMethods.addNode(plot, XML_KIND, kind);

    for (int i = 0; i < overlays.size(); i++) {
      overlay o = overlays.get(i);
      Node n = staticMethods.addNode(plot, XML_OVERLAY, null);
      // Data is saved as its index in the document's datafile list, and fromXML looks it up by the
      // same index.
      staticMethods.addNode(n, XML_DATA, theDocument.getDatafiles().indexOf(o.data));
      staticMethods.addNode(n, XML_PARAM_X, o.paramX);
      staticMethods.addNode(n, XML_PARAM_Y, o.paramY);
      // The gate is saved by index, -1 when none.
      staticMethods.addNode(n, XML_GATE, getGateIndex(i));
      staticMethods.addNode(n, XML_STEP, o.step);
      staticMethods.addNode(n, XML_COLOR_TYPE, o.colorType);
      staticMethods.addNode(n, XML_USER_COLOR, o.userColor);
      staticMethods.addNode(n, XML_FILL_COLOR, o.fillColor);
      staticMethods.addNode(n, XML_DENSITY_TYPE, o.densityType);
      for (int k = 0; k < 3; k++) {
        staticMethods.addNode(n, XML_DENSITY_PARAM + (k + 1), o.densityParams[k]);
      }
      staticMethods.addNode(n, XML_LINE_TYPE, o.lineType);
      staticMethods.addNode(n, XML_LINE_WIDTH, o.lineWidth);
      staticMethods.addNode(n, XML_FILLED, o.filled);
      staticMethods.addNode(n, XML_SCALE_TYPE, o.scaleType);
      staticMethods.addNode(n, XML_MANUAL_SCALE, o.manualScale);
    }
    if (quadrant != null) {
      Node q = staticMethods.addNode(plot, XML_QUADRANT, null);
      staticMethods.addNode(q, "X", quadrant.getX());
      staticMethods.addNode(q, "Y", quadrant.getY());
    }
    for (FCS_marker m : markers) {
      Node n = staticMethods.addNode(plot, XML_MARKER, null);
      staticMethods.addNode(n, XML_NAME, m.getName());
      staticMethods.addNode(n, XML_LOW, m.getLowerLimit());
      staticMethods.addNode(n, XML_HIGH, m.getUpperLimit());
      staticMethods.addNode(n, XML_HEIGHT, m.getDisplayHeight());
    }
    for (FCS_region region : getRegionToDraw()) {
      // Regions are saved by name and found by name in the holder on loading.
      staticMethods.addNode(plot, XML_REGION, region.getName());
    }
    // Children are written inside the plot element, after everything they depend on.
    for (FACS_statistics child : children) {
      child.toXML(plot);
    }
  }

  /**
   * Rebuilds a plot and its statistics panels from a saved node. Overlays whose data index is not
   * in the document are dropped; with none left the result is null.
   */
  public static FACS_plot fromXML(FACS_document paramDoc, Node storedData) throws IOException {
    // The kind is read first because the constructor needs it.
    FACS_plot toReturn = new FACS_plot(paramDoc, staticMethods.getNodeInteger(childNamed(storedData, XML_KIND), DOT_PLOT));
    ArrayList<Node> statistics = new ArrayList<>();
    NodeList nL = storedData.getChildNodes();
    for (int i = 0; i < nL.getLength(); i++) {
      Node current = nL.item(i);
      String name = current.getNodeName();
      if (name.equals("Bounds")) {
        // Missing bounds values fall back to 0, 0, 250, 250.
        toReturn.setBounds(staticMethods.getNodeDouble(childNamed(current, "X"), 0.0).intValue(),
            staticMethods.getNodeDouble(childNamed(current, "Y"), 0.0).intValue(),
            staticMethods.getNodeDouble(childNamed(current, "Width"), 250.0).intValue(),
            staticMethods.getNodeDouble(childNamed(current, "Height"), 250.0).intValue());
      } else if (name.equals("Font")) {
        toReturn.setFontSize(staticMethods.getNodeFloat(childNamed(current, "Size"), toReturn.getFontSize()));
      } else if (name.equals("ZOrder")) {
        // A ZOrder without a readable integer is ignored.
        Integer zo = staticMethods.getNodeInteger(current, null);
        if (zo != null) {
          toReturn.rememberZOrder(zo);
        }
      } else if (name.equals(XML_OVERLAY)) {
        // Overlays whose data index is not in the document are skipped.
        overlay o = overlayFromXML(paramDoc, current);
        if (o != null) {
          toReturn.overlays.add(o);
        }
      } else if (name.equals(XML_QUADRANT)) {
        toReturn.quadrant = new FCS_quadrant(staticMethods.getNodeInteger(childNamed(current, "X"), 0),
            staticMethods.getNodeInteger(childNamed(current, "Y"), 0));
      } else if (name.equals(XML_MARKER)) {
        FCS_marker m = new FCS_marker(staticMethods.getNodeText(childNamed(current, XML_NAME)));
        m.setLowerLimit(staticMethods.getNodeInteger(childNamed(current, XML_LOW), 0));
        m.setUpperLimit(staticMethods.getNodeInteger(childNamed(current, XML_HIGH), DISPLAY_RANGE - 1));
        m.setDisplayHeight(staticMethods.getNodeFloat(childNamed(current, XML_HEIGHT), 0.5f));
        toReturn.markers.add(m);
      } else if (name.equals(XML_REGION)) {
        // A region name the holder does not know is skipped.
        FCS_region r = paramDoc.getRaG().getRegion(staticMethods.getNodeText(current));
        if (r != null) {
          toReturn.regionsToDraw.add(r);
        }
      } else if (name.equals(FACS_statistics.XML_NAME)) {
        // Statistics nodes are kept aside and built after the loop.
        statistics.add(current);
      }
    }
    if (toReturn.overlays.isEmpty()) {
      return null;
    }
    // the statistics panels need the overlays, quadrant and markers
    for (Node n : statistics) {
      toReturn.addChild(FACS_statistics.loadStatistics(paramDoc, toReturn, n));
    }
    return toReturn;
  }

  private static overlay overlayFromXML(FACS_document paramDoc, Node storedData) {
    // A missing Data element gives -1, which drops the overlay.
    int index = staticMethods.getNodeInteger(childNamed(storedData, XML_DATA), -1);
    if (index < 0 || index >= paramDoc.getDatafiles().size()) {
      return null;
    }
    // The zeros are placeholders overwritten below.
    overlay o = new overlay(paramDoc.getDatafiles().get(index), 0, 0, 0);
    int count = o.data.getTotalParameterCount();
    // Stored indexes above the data's last parameter are lowered to it: 7 with five parameters
    // gives 4.
    o.paramX = Math.min(count - 1, staticMethods.getNodeInteger(childNamed(storedData, XML_PARAM_X), 0));
    o.paramY = Math.min(count - 1, staticMethods.getNodeInteger(childNamed(storedData, XML_PARAM_Y), 0));
    // A missing Gate reads as -1.
    o.gate = paramDoc.getRaG().getGate(staticMethods.getNodeInteger(childNamed(storedData, XML_GATE), -1).intValue());
    o.step = staticMethods.getNodeInteger(childNamed(storedData, XML_STEP), o.step);
    o.colorType = staticMethods.getNodeInteger(childNamed(storedData, XML_COLOR_TYPE), o.colorType);
    o.userColor = staticMethods.getNodeInteger(childNamed(storedData, XML_USER_COLOR), o.userColor);
    o.fillColor = staticMethods.getNodeInteger(childNamed(storedData, XML_FILL_COLOR), o.fillColor);
    o.densityType = staticMethods.getNodeInteger(childNamed(storedData, XML_DENSITY_TYPE), o.densityType);
    for (int k = 0; k < 3; k++) {
      o.densityParams[k] = Math.min(count - 1, staticMethods.getNodeInteger(childNamed(storedData, XML_DENSITY_PARAM + (k + 1)), -1));
    }
    o.lineType = staticMethods.getNodeInteger(childNamed(storedData, XML_LINE_TYPE), o.lineType);
    o.lineWidth = staticMethods.getNodeInteger(childNamed(storedData, XML_LINE_WIDTH), o.lineWidth);
    // Read without a default value, unlike the other settings.
    o.filled = staticMethods.getNodeBoolean(childNamed(storedData, XML_FILLED));
    o.scaleType = staticMethods.getNodeInteger(childNamed(storedData, XML_SCALE_TYPE), o.scaleType);
    o.manualScale = staticMethods.getNodeInteger(childNamed(storedData, XML_MANUAL_SCALE), o.manualScale);
    return o;
  }

  /**
   * The first child node of that name; an empty node of the owner document when there is none, so
   * the staticMethods readers return their defaults.
   */
  private static Node childNamed(Node parent, String name) {
    // Only direct children are searched, and the first match is used.
    NodeList nL = parent.getChildNodes();
    for (int i = 0; i < nL.getLength(); i++) {
      if (nL.item(i).getNodeName().equals(name)) {
        return nL.item(i);
      }
    }
    // createElement does not attach the element, so the stored tree stays unchanged.
    return parent.getOwnerDocument().createElement(name);
  }
}
