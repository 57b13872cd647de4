/*
 * Tests saving a document to an .fcx file and opening it again. roundTrip builds a document with
 * two data files, an attached categorical parameter, a region, two gates, a dot plot, a density
 * plot and a histogram with overlays, a quadrant, a marker and two statistics panels. It saves and
 * reopens the document, then compares text descriptions of both documents built by the describe
 * helpers, so that any difference shows in the assertion message. dataFilesFollowTheDocument
 * checks that data files are found beside a moved document. It also checks that a file missing
 * from there keeps the path it was saved with.
 */
package GallaVex.GUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import GallaVex.FACS_objects.FACS_plot;
import GallaVex.FACS_objects.FACS_statistics;
import GallaVex.FCS.FCS_RegionGatesHolder;
import GallaVex.FCS.FCS_data;
import GallaVex.FCS.FCS_gate;
import GallaVex.FCS.FCS_marker;
import GallaVex.FCS.FCS_region;
import GallaVex.FCS.attachData.definedTick;
import GallaVex.FCS.testFCSfile;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.ImageIcon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorbeVan.customCursors;

/**
 * Saving a document to an .fcx file and opening it again (File > Save document / Open document).
 */
public class FACS_documentFileTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * 300 events per file: the first 200 form one cluster and the last 100 a second.
   */
  private static final int EVENTS = 300;

  /**
   * FSC, SSC and FL1, range 1024: two clusters, shifted by the given value.
   */
  private static File fcs(File target, int shift) throws Exception {
    // For i < 200, FSC is 195 + i % 10 + shift, SSC runs 195 to 204 and FL1 0 to 490 in steps of
    // 10; the rest sit near FSC 795 − shift and SSC 595. For example, i = 1 with shift 40 gives
    // {236, 195, 10}, the event checked in dataFilesFollowTheDocument.
    double[][] events = new double[EVENTS][];
    for (int i = 0; i < EVENTS; i++) {
      events[i] = i < 200 ? new double[] {195 + i % 10 + shift, 195 + i / 20, i % 50 * 10}
          : new double[] {795 + i % 10 - shift, 595 + i % 10, 500 + i % 7};
    }
    return testFCSfile.write(target, new String[] {"FSC", "SSC", "FL1"}, events, 1024);
  }

  private static void mouse(FACS_plot plot, int id, int x, int y) {
    // Builds a left-button event with no modifiers and a click count of 1, and dispatches it to
    // the plot at once, as a user's mouse would on the current tool.
    plot.dispatchEvent(new MouseEvent(plot, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
  }

  private static FACS_statistics statistics(FACS_document doc, FACS_plot plot, int flags) throws Exception {
    // Builds the panel the same way as the export test's statistics helper, but with the display
    // flags chosen by the caller.
    FACS_statistics s = new FACS_statistics(doc, plot, flags, plot.getQuadrant(), plot.getMarkers(), plot.getRaG(), true);
    plot.addChild(s);
    s.setSize(s.getPreferredSize().width + 10, s.getPreferredSize().height + 10);
    doc.addPanel(s, new Point(plot.getX() + plot.getWidth() + 10, plot.getY()));
    return s;
  }

  private static int rgb(ImageIcon icon) {
    // Reads the icon's top-left pixel; the cast needs the icon's image to be a BufferedImage.
    return ((BufferedImage) icon.getImage()).getRGB(0, 0);
  }

  /**
   * Everything a plot shows and keeps, with its statistics panels.
   */
  private static String describe(FACS_document doc, FACS_plot p) {
    // Records the plot type, bounds, z-order and font size, then each overlay's settings, the
    // quadrant, the markers, the regions shown and each statistics panel with its HTML; equal
    // strings mean the plots match.
    StringBuilder s = new StringBuilder(p.isHistogram() ? "histogram" : p.isDensityPlot() ? "density" : "dots");
    s.append(p.getBounds()).append(" z").append(doc.getComponentZOrder(p)).append(" font").append(p.getFontSize());
    for (int i = 0; i < p.getOverlayCount(); i++) {
      // The data file is written as its index in the document, because the loaded document holds
      // different FCS_data objects.
      s.append("\noverlay ").append(Arrays.asList(doc.getDatafiles().indexOf(p.getData(i)), p.getParamX(i), p.getParamY(i),
          p.getGateIndex(i), p.getStep(i), p.getColorType(i), rgb(p.getUserColor(i)), rgb(p.getFillColor(i)),
          p.getDensityType(i), p.getDensityParam(1, i), p.getDensityParam(2, i), p.getDensityParam(3, i),
          p.getLineType(i), p.getLineWidth(i), p.isHistogramFilled(i), p.getScaleType(i), p.getManualScale(i)));
    }
    if (p.getQuadrant() != null) {
      s.append("\nquadrant ").append(p.getQuadrant().getX()).append(',').append(p.getQuadrant().getY());
    }
    for (FCS_marker m : p.getMarkers()) {
      s.append("\nmarker ").append(Arrays.asList(m.getName(), m.getLowerLimit(), m.getUpperLimit(), m.getDisplayHeight()));
    }
    s.append("\nregions ").append(p.getRegionNamesToDraw());
    for (FACS_statistics child : p.getChildren()) {
      s.append("\nstatistics ").append(child.getBounds()).append(" z").append(doc.getComponentZOrder(child))
          .append(" flags ").append(child.getStatisticsDescriptor()).append('\n').append(child.getHTML());
    }
    return s.toString();
  }

  /**
   * Lists each region's name, parameters and polygon corners, then each gate's name, strategy,
   * color, icon color and validity.
   */
  private static String describe(FCS_RegionGatesHolder theRaG) {
    StringBuilder s = new StringBuilder();
    for (FCS_region r : theRaG.getRegions()) {
      Polygon shape = r.getShape();
      // A Polygon's point arrays can be longer than npoints, so they are cut to npoints before
      // printing.
      s.append(r.getName()).append(r.getParamX()).append(r.getParamY())
          .append(Arrays.toString(Arrays.copyOf(shape.xpoints, shape.npoints)))
          .append(Arrays.toString(Arrays.copyOf(shape.ypoints, shape.npoints))).append('\n');
    }
    for (FCS_gate g : theRaG.getGates()) {
      s.append(Arrays.asList(g.getName(), g.getStrategy(), g.getColor(), rgb(g.getColorImageIcon()), g.isValid())).append('\n');
    }
    return s.toString();
  }

  /**
   * Lists the defined ticks of one parameter as "tick label" strings, such as "100.0 [x]".
   */
  private static List<String> ticks(FCS_data d, int param) {
    List<String> toReturn = new ArrayList<>();
    for (definedTick t : d.getDefinedTicks(param)) {
      toReturn.add(t.tick + " " + t.label);
    }
    return toReturn;
  }

  @Test
  public void roundTrip() throws Exception {
    FACS_document doc = new FACS_document();
    // b is shifted by 40, so its clusters sit 40 further right and left than a's.
    assertTrue(doc.openFCSfiles(new File[] {fcs(folder.newFile("a.fcs"), 0), fcs(folder.newFile("b.fcs"), 40)}).isEmpty());
    FCS_data a = doc.getDatafiles().get(0), b = doc.getDatafiles().get(1);
    // a categorical parameter, as the import hands it: categories at 100 and 200 with their ticks
    double[][] categories = new double[EVENTS][];
    // Every third event (i % 3 == 0) falls in category 200 and the others in 100, so 100 events
    // land at 200 and 200 at 100.
    for (int i = 0; i < EVENTS; i++) {
      categories[i] = new double[] {i % 3 == 0 ? 200 : 100};
    }
    File cat = testFCSfile.write(folder.newFile("type.fcs"), new String[] {"type"}, categories, 1024);
    // The attached file becomes b's parameter 3, after FSC, SSC and FL1, with ticks naming both
    // categories.
    b.attachParameters(new File[] {cat}, new definedTick[][] {{new definedTick(100, "[x]"), new definedTick(200, "[y]")}});
    doc.refreshView(b);

    FCS_RegionGatesHolder theRaG = doc.getRaG();
    // The region is drawn on parameters 0 and 1, with the four corners added below.
    FCS_region r = new FCS_region("", 0, 1, theRaG);
    for (int[] c : new int[][] {{600, 600}, {1100, 600}, {1000, 1000}, {600, 1100}}) {
      r.add(c[0], c[1]);
    }
    theRaG.add(r);
    // a gate before the one it names
    FCS_gate rest = new FCS_gate("Rest", theRaG);
    theRaG.add(rest);
    rest.setStrategy("not Small");
    FCS_gate g = new FCS_gate("Small", theRaG);
    theRaG.add(g);
    // Small's strategy is the region's name, so the gate holds the events inside the region.
    g.setStrategy(r.getName());
    g.setColor(Color.orange.getRGB());

    // Plots are newest first, so index 1 belongs to a, opened first.
    FACS_plot dots = doc.getPlots().get(1);   // a's, added first
    // b becomes overlay 1 of the dot plot; the following setters change that overlay.
    dots.addOverlay(b);
    dots.setGate(1, 1);
    dots.setColorType(1, 2);
    dots.setUserColor(1, Color.blue.getRGB());
    dots.setStepToShow(0, 50);
    dots.toggleRegionVisibility(0, 0);
    // With the quadrant tool, a single press at (120, 130) in the plot places the quadrant there.
    doc.setCurrentTool(customCursors.quadrantCursor);
    mouse(dots, MouseEvent.MOUSE_PRESSED, 120, 130);

    // A density plot of b, with a as its second overlay drawn in green.
    FACS_plot density = new FACS_plot(doc, FACS_plot.DENSITY_PLOT, b);
    doc.addPanel(density, new Point(20, 300));
    density.setDensityType(0, -2);
    density.setDensityParam(1, 0, 2);
    density.addOverlay(a);
    density.setColorType(1, 2);
    density.setUserColor(1, Color.green.getRGB());

    // The histogram's X parameter is set to 3, b's attached category parameter; a is overlaid with
    // its own line, scale and manual scale.
    FACS_plot histogram = new FACS_plot(doc, FACS_plot.HISTOGRAM, b);
    doc.addPanel(histogram, new Point(300, 300));
    histogram.setXParameter(0, 3);
    histogram.setHistogramFilled(0, true);
    histogram.setFillColor(0, Color.yellow.getRGB());
    histogram.addOverlay(a);
    histogram.setLinePattern(1, 2);
    histogram.setLineWidth(1, 3);
    histogram.setScaleType(1, 2);
    histogram.setManualScale(1, 500);
    histogram.setFontSize(12F);
    // With the marker tool, a press, drag and release from x 100 to 180 draws one marker on the
    // histogram.
    doc.setCurrentTool(customCursors.markerCursor);
    mouse(histogram, MouseEvent.MOUSE_PRESSED, 100, 100);
    mouse(histogram, MouseEvent.MOUSE_DRAGGED, 180, 100);
    mouse(histogram, MouseEvent.MOUSE_RELEASED, 180, 100);

    statistics(doc, dots, FACS_statistics.SHOW_QUADRANT_STATS | FACS_statistics.SHOW_REGION_STATS
        | FACS_statistics.SHOW_GATE_STATS | FACS_statistics.SHOW_EVENTS | FACS_statistics.SHOW_PERCENT_TOTAL
        | FACS_statistics.SHOW_X_MEDIAN | FACS_statistics.SHOW_Y_CV | FACS_statistics.SHOW_FILENAME
        | FACS_statistics.SHOW_PARAMETERS | FACS_statistics.SHOW_GATE);
    statistics(doc, histogram, FACS_statistics.SHOW_MARKER_STATS | FACS_statistics.SHOW_EVENTS
        | FACS_statistics.SHOW_X_MEAN | FACS_statistics.SHOW_TOTAL_EVENTS | FACS_statistics.SHOW_SAMPLE_DESC);
    // The selection tool is set back before saving the document.
    doc.setCurrentTool(customCursors.selectionCursor);

    File saved = new File(folder.getRoot(), "doc.fcx");
    doc.save(saved);
    // open returns a new document; the original doc stays unchanged for the comparison.
    FACS_document back = FACS_document.open(saved);

    // The document's name is taken from the file name.
    assertEquals("doc.fcx", back.getName());
    assertEquals(doc.getComponentCount(), back.getComponentCount());
    // Once Small exists, Rest is valid in the original document; describe records validity, so the
    // loaded gate must agree.
    assertTrue(rest.isValid());
    assertEquals(describe(theRaG), describe(back.getRaG()));
    // Two plots from the opened files plus the density plot and the histogram.
    assertEquals(4, back.getPlots().size());
    for (FACS_plot p : doc.getPlots()) {
      // Each original plot is paired with the loaded plot that has the same bounds before their
      // descriptions are compared.
      FACS_plot loaded = back.getPlots().stream().filter(q -> q.getBounds().equals(p.getBounds())).findFirst().get();
      assertEquals(describe(doc, p), describe(back, loaded));
    }
    FCS_data b2 = back.getDatafiles().get(1);
    assertEquals(Arrays.asList("a.fcs", "b.fcs"), Arrays.asList(back.getDatafiles().get(0).getDataFileName(), b2.getDataFileName()));
    // Only b had a parameter attached; a must come back with none.
    assertEquals(0, back.getDatafiles().get(0).getAttachedParameterCount());
    assertEquals(1, b2.getAttachedParameterCount());
    assertEquals("type", b2.getParameterLabel(3));
    double[] values = new double[EVENTS], loaded = new double[EVENTS];
    for (int i = 0; i < EVENTS; i++) {
      values[i] = categories[i][0];
      loaded[i] = b2.getAttachedParameterValue(0, i);
    }
    // The category values must come back unchanged, compared with zero tolerance.
    assertArrayEquals(values, loaded, 0);
    assertEquals(Arrays.asList("100.0 [x]", "200.0 [y]"), ticks(b2, 3));
  }

  @Test
  public void dataFilesFollowTheDocument() throws Exception {
    File original = folder.newFolder("original");
    File data = new File(original, "data");
    assertTrue(data.mkdir());
    FACS_document doc = new FACS_document();
    // a lies beside the document and b in a data subfolder, so their paths relative to the
    // document differ.
    assertTrue(doc.openFCSfiles(new File[] {fcs(new File(original, "a.fcs"), 0), fcs(new File(data, "b.fcs"), 40)}).isEmpty());
    // A third file, shifted by 5, is attached to b with an empty tick list.
    doc.getDatafiles().get(1).attachParameters(new File[] {fcs(new File(original, "extra.fcs"), 5)}, new definedTick[][] {{}});
    doc.save(new File(original, "doc.fcx"));

    Path moved = folder.getRoot().toPath().resolve("moved");
    // Files.walk lists each directory before its contents, so each folder is created by Files.copy
    // before the files in it are copied.
    try (Stream<Path> all = Files.walk(original.toPath())) {
      for (Path p : (Iterable<Path>) all::iterator) {
        Files.copy(p, moved.resolve(original.toPath().relativize(p)));
      }
    }
    // Renaming the original folder away means the saved absolute paths no longer exist.
    assertTrue(original.renameTo(new File(folder.getRoot(), "gone")));

    FACS_document back = FACS_document.open(moved.resolve("doc.fcx").toFile());
    // getDataFilePath gives the folder, which must now be the moved one, found relative to the
    // document.
    assertEquals(moved.toString(), back.getDatafiles().get(0).getDataFilePath());
    assertEquals(moved.resolve("data").toString(), back.getDatafiles().get(1).getDataFilePath());
    assertEquals(EVENTS, back.getDatafiles().get(1).getEventCount());
    // Event 1 of b (shift 40) is {195 + 1 + 40, 195 + 0, 1 * 10}, read from the moved copy.
    assertArrayEquals(new double[] {236, 195, 10}, back.getDatafiles().get(1).getRawEvent(1), 0);

    // a data file that is gone is remembered where it was stored
    Files.delete(moved.resolve("data").resolve("b.fcs"));
    // b.fcs is missing beside the moved document, so the data file keeps the folder it was saved
    // with.
    back = FACS_document.open(moved.resolve("doc.fcx").toFile());
    assertEquals(data.toString(), back.getDatafiles().get(1).getDataFilePath());
    // and the document saved again with its attached parameter opens
    back.save(moved.resolve("doc.fcx").toFile());
    assertEquals(data.toString(), FACS_document.open(moved.resolve("doc.fcx").toFile()).getDatafiles().get(1).getDataFilePath());
  }
}
