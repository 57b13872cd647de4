/*
 * Tests FACS_plot by writing small FCS files to a temporary folder, opening them into a document,
 * drawing plots into an image and reading pixels at data coordinates mapped through toPixel. Mouse
 * input is simulated by sending presses to the same mapped points. JUnit builds a new instance for
 * each test, so each test starts with an empty document and region/gate holder. The tests cover
 * drawing of the three plot kinds, overlay list rules, drawing a region by clicks, gate coloring
 * and filtering, removal of an attached parameter, and how shape selection passes between plots.
 */
package GallaVex.FACS_objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import GallaVex.FCS.FCS_RegionGatesHolder;
import GallaVex.FCS.FCS_data;
import GallaVex.FCS.FCS_gate;
import GallaVex.FCS.FCS_region;
import GallaVex.FCS.FCS_statisticsTest;
import GallaVex.FCS.attachData.definedTick;
import GallaVex.FCS.testFCSfile;
import GallaVex.GUI.FACS_document;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorbeVan.customCursors;

public class FACS_plotTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Opaque ARGB values, compared directly with BufferedImage.getRGB results.
   */
  private static final int WHITE = Color.white.getRGB(), BLACK = Color.black.getRGB();
  /**
   * FSC and SSC, range 1024, so display values are 4 times the values: 200 events around display
   * (800, 800) (cluster A) and 100 around (3200, 2400) (cluster B).
   */
  private static final int A = 200, B = 100;

  private FACS_document doc = new FACS_document();

  private FCS_data open(String name, String[] params) throws Exception {
    double[][] events = new double[A + B][];
    for (int i = 0; i < events.length; i++) {
      // Cluster A: for i < 200, FSC is 195..204 (i % 10, 20 events per value) and SSC is 195..204
      // (i / 20). Cluster B: FSC is 795..804 and SSC is 595..604, 10 events per value. copyOf pads
      // any third parameter with 0.
      double[] event = i < A ? new double[] {195 + i % 10, 195 + i / 20} : new double[] {795 + i % 10, 595 + i % 10};
      events[i] = Arrays.copyOf(event, params.length);
    }
    // TemporaryFolder.newFile fails if the name already exists, so each test uses each file name
    // only once.
    File f = testFCSfile.write(folder.newFile(name), params, events, 1024);
    // The file is opened against the shared document's data file list and compensations.
    return FCS_data.openFCS_data(f, doc.getDatafiles(), doc.getCompensations(), true);
  }

  private FACS_plot plot(int kind) throws Exception {
    return new FACS_plot(doc, kind, open("a.fcs", new String[] {"FSC", "SSC"}));
  }

  private static BufferedImage draw(FACS_plot plot) {
    BufferedImage img = new BufferedImage(plot.getWidth(), plot.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.white);
    // Filled white first, so any pixel the plot does not paint compares equal to WHITE.
    g.fillRect(0, 0, img.getWidth(), img.getHeight());
    plot.drawPlot(g);
    g.dispose();
    return img;
  }

  private static int pixel(BufferedImage img, FACS_plot plot, double x, double y) {
    Point p = FACS_plot.toPixel(x, y, plot.plotArea());
    return img.getRGB(p.x, p.y);
  }

  private static void press(FACS_plot plot, double x, double y, int clicks) {
    Point p = FACS_plot.toPixel(x, y, plot.plotArea());
    // Only a press is sent, with no release. A clicks value of 2 stands for a double click.
    mouse(plot, MouseEvent.MOUSE_PRESSED, p, clicks);
  }

  private static void mouse(FACS_plot plot, int id, Point p, int clicks) {
    // Component.dispatchEvent delivers the event synchronously, so its effect can be asserted
    // right after the call.
    plot.dispatchEvent(new MouseEvent(plot, id, System.currentTimeMillis(), 0, p.x, p.y, clicks, false, MouseEvent.BUTTON1));
  }

  private static FCS_gate gate(FCS_RegionGatesHolder theRaG, String strategy, Color color) {
    // The gate is named "G" plus its strategy and is added to the holder before its strategy is
    // set.
    FCS_gate g = new FCS_gate("G" + strategy, theRaG);
    theRaG.add(g);
    g.setStrategy(strategy);
    g.setColor(color.getRGB());
    return g;
  }

  @Test
  public void drawsEachKind() throws Exception {
    FACS_plot dots = plot(FACS_plot.DOT_PLOT);
    BufferedImage img = draw(dots);
    // The dot at (800, 800) lies inside cluster A, while (3000, 600) lies between the clusters and
    // stays white.
    assertEquals(BLACK, pixel(img, dots, 800, 800));
    assertEquals(WHITE, pixel(img, dots, 3000, 600));

    FACS_plot density = new FACS_plot(doc, FACS_plot.DENSITY_PLOT, dots.getData(0));
    img = draw(density);
    assertNotEquals(WHITE, pixel(img, density, 800, 800));
    assertNotEquals(WHITE, pixel(img, density, 3200, 2400));
    assertEquals(WHITE, pixel(img, density, 3000, 600));
    // the white end of "user color -> white" is the thin population
    density.setColorType(0, 2);
    density.setUserColor(0, Color.blue.getRGB());
    img = draw(density);
    Color dense = new Color(pixel(img, density, 800, 800)), thin = new Color(pixel(img, density, 3200, 2400));
    assertTrue(dense.getBlue() > 200 && dense.getRed() < thin.getRed());

    // histogram of FSC (bins of 16 display units): 80 events in the bins at 800, 40 in those at 3200
    FACS_plot histogram = new FACS_plot(doc, FACS_plot.HISTOGRAM, dots.getData(0));
    histogram.setHistogramFilled(0, true);
    histogram.setFillColor(0, Color.green.getRGB());
    Rectangle area = histogram.plotArea();
    img = draw(histogram);
    // With a 1-pixel tolerance, the 80-event bins reach the top of the area and the 40-event bins
    // reach half of it. An empty bin leaves only the bottom row non-white.
    assertEquals(area.y, top(img, FACS_plot.toPixel(800, 0, area).x, area), 1);
    assertEquals(area.y + area.height / 2, top(img, FACS_plot.toPixel(3200, 0, area).x, area), 1);
    assertEquals(area.y + area.height - 1, top(img, FACS_plot.toPixel(2000, 0, area).x, area), 1);
    assertEquals(Color.green.getRGB(), pixel(img, histogram, 3200, 1000));
    // a manual scale of twice the highest count halves the bars
    histogram.setScaleType(0, 2);
    // 2 * 20 * 4 = 160, twice the 80-event peak, so that peak now reaches only half height.
    histogram.setManualScale(0, 2 * 20 * 4);
    img = draw(histogram);
    assertEquals(area.y + area.height / 2, top(img, FACS_plot.toPixel(800, 0, area).x, area), 1);
  }

  /**
   * The highest pixel of the plot area's column that is not white.
   */
  private static int top(BufferedImage img, int x, Rectangle area) {
    // Scans from the top of the area downwards, and returns -1 when the whole column is white.
    for (int y = area.y; y < area.y + area.height; y++) {
      if (img.getRGB(x, y) != WHITE) {
        return y;
      }
    }
    return -1;
  }

  @Test
  public void overlayRules() throws Exception {
    FACS_plot plot = new FACS_plot(doc, FACS_plot.HISTOGRAM, open("a.fcs", new String[] {"FSC", "SSC", "FL1"}));
    FCS_data a = plot.getData(0), b = open("b.fcs", new String[] {"FSC", "SSC"});
    // Parameter 2 is FL1, which exists only in a.fcs.
    plot.setXParameter(0, 2);
    plot.addOverlay(b);
    assertEquals(2, plot.getOverlayCount());
    assertEquals(0, plot.getParamX(1));   // b has no parameter 2
    assertEquals(1, plot.getParamY(1));

    // Both moves are out of range and leave the order unchanged.
    plot.moveOverlay(0, -1);
    plot.moveOverlay(1, 2);
    assertSame(a, plot.getData(0));
    // Moves b to index 0, so it becomes the plot's first data set.
    plot.moveOverlay(1, 0);
    assertSame(b, plot.getData(0));
    // Index 5 is ignored, and index 0 removes b. The final call tries to remove the only remaining
    // overlay and is refused, so a stays.
    plot.removeOverlay(5);
    plot.removeOverlay(0);
    assertEquals(1, plot.getOverlayCount());
    plot.removeOverlay(0);
    assertSame(a, plot.getData(0));
  }

  @Test
  public void regionFromClicks() throws Exception {
    FACS_plot plot = plot(FACS_plot.DOT_PLOT);
    doc.setCurrentTool(customCursors.regionCursor);
    // A square from 600 to 1000 on both axes, enclosing cluster A and leaving out cluster B.
    int[][] corners = {{600, 600}, {1000, 600}, {1000, 1000}, {600, 1000}};
    for (int[] c : corners) {
      press(plot, c[0], c[1], 1);
    }
    // Single presses only add points, and no region exists until the double press.
    assertEquals(0, doc.getRaG().getRegionsCount());
    press(plot, 600, 1000, 2);

    assertEquals(1, doc.getRaG().getRegionsCount());
    FCS_region r = doc.getRaG().getRegion(0);
    assertEquals(Arrays.asList(r), plot.getRegionToDraw());
    assertTrue(r.areRegionParameters(0, 1));
    assertEquals(r.getName(), plot.getRegionNamesToDraw());
    int inside = 0;
    // Display-scale values, the same scale the corners were given in.
    double[][] events = plot.getData(0).getEvents(0, A + B)[FCS_data.EVENT_FOR_DISPLAY];
    for (int i = 0; i < events.length; i++) {
      // Every cluster A event falls inside the region and every cluster B event falls outside it.
      assertEquals(i < A, r.contains(events[i]));
      inside += r.contains(events[i]) ? 1 : 0;
    }
    assertEquals(A, inside);
    BufferedImage img = draw(plot);
    // (600, 800) lies on the square's left edge.
    assertEquals(BLACK, pixel(img, plot, 600, 800));   // the outline

    // selected with the selection tool and deleted
    doc.setCurrentTool(customCursors.selectionCursor);
    // (1000, 800) lies on the right edge, and pressing there with the selection tool selects the
    // region.
    press(plot, 1000, 800, 1);
    assertTrue(r.isSelected());
    assertTrue(plot.deleteSelectedShape());
    assertEquals(0, doc.getRaG().getRegionsCount());
    assertTrue(plot.getRegionToDraw().isEmpty());
  }

  @Test
  public void gatedOverlay() throws Exception {
    FACS_plot plot = plot(FACS_plot.DOT_PLOT);
    FCS_RegionGatesHolder theRaG = doc.getRaG();
    // One rectangle around each cluster. Each gate's strategy is simply the region's name.
    FCS_region r0 = FCS_statisticsTest.rectangle("", theRaG, 600, 600, 1000, 1000);
    FCS_region r1 = FCS_statisticsTest.rectangle("", theRaG, 3000, 2200, 3400, 2600);
    gate(theRaG, r0.getName(), Color.red);
    gate(theRaG, r1.getName(), Color.blue);

    // multigate colors (the default color type)
    BufferedImage img = draw(plot);
    assertEquals(Color.red.getRGB(), pixel(img, plot, 800, 800));
    assertEquals(Color.blue.getRGB(), pixel(img, plot, 3200, 2400));

    // only the events of the applied gate, in its color
    plot.setGate(0, 0);
    plot.setColorType(0, 1);
    img = draw(plot);
    assertEquals(0, plot.getGateIndex(0));
    assertEquals(Color.red.getRGB(), pixel(img, plot, 800, 800));
    assertEquals(WHITE, pixel(img, plot, 3200, 2400));

    // the histogram of the second gate counts its 100 events only
    FACS_plot histogram = new FACS_plot(doc, FACS_plot.HISTOGRAM, plot.getData(0));
    histogram.setGate(0, 1);
    Rectangle area = histogram.plotArea();
    img = draw(histogram);
    // Gated on the second gate, the A bins are empty and B's 40-event bins become the peak that
    // reaches the top.
    assertEquals(area.y + area.height - 1, top(img, FACS_plot.toPixel(800, 0, area).x, area), 1);
    assertEquals(area.y, top(img, FACS_plot.toPixel(3200, 0, area).x, area), 1);
  }

  /**
   * Data > Attach parameters...: an attached parameter that the plot shows on its y axis is
   * deleted, and the dialog calls refreshView.
   */
  @Test
  public void deletedAttachedParameterGivesWay() throws Exception {
    FACS_plot plot = plot(FACS_plot.DOT_PLOT);
    FCS_data data = plot.getData(0);
    // One all-zero parameter, with one row per event of the plot's data.
    File score = testFCSfile.write(folder.newFile("score.fcs"), new String[] {"score"}, new double[A + B][1], 1024);
    data.attachParameters(new File[] {score}, new definedTick[][] {{}});
    // Index 2 is the attached parameter, placed after FSC and SSC.
    plot.setYParameter(0, 2);
    FACS_statistics stats = new FACS_statistics(doc, plot, FACS_statistics.SHOW_PARAMETERS | FACS_statistics.SHOW_EVENTS,
        plot.getQuadrant(), plot.getMarkers(), plot.getRaG(), true);
    plot.addChild(stats);
    doc.addPanel(plot, new Point(0, 0));
    assertTrue(stats.getHTML().contains("y-Parameter: score"));

    data.removeAttachedParameters(new Integer[] {0});
    doc.refreshView(data);
    // After the attachment is removed, the y axis falls back to SSC, and both the label and the
    // statistics text follow.
    assertEquals("SSC", plot.getParamYLabel(0));
    assertTrue(stats.getHTML().contains("y-Parameter: SSC"));
    // With SSC back on y, cluster A is again drawn at (800, 800).
    assertEquals(BLACK, pixel(draw(plot), plot, 800, 800));
  }

  /**
   * A region selected in one plot stops being selected when another plot is pressed, so Edit >
   * Delete removes that plot and not the region.
   */
  @Test
  public void pressingAnotherPlotEndsShapeSelection() throws Exception {
    // Both plots share one data set. The region is shown only in plot a.
    FACS_plot a = plot(FACS_plot.DOT_PLOT), b = new FACS_plot(doc, FACS_plot.DOT_PLOT, a.getData(0));
    doc.addPanel(a, new Point(0, 0));
    doc.addPanel(b, new Point(300, 0));
    FCS_region r = FCS_statisticsTest.rectangle("", doc.getRaG(), 600, 600, 1000, 1000);
    a.toggleRegionVisibility(0, 0);
    doc.setCurrentTool(customCursors.selectionCursor);
    press(a, 1000, 800, 1);
    assertTrue(r.isSelected());

    // (2000, 2000) is empty space in plot b, so this press selects b and ends the region's
    // selection.
    press(b, 2000, 2000, 1);
    assertFalse(r.isSelected());
    doc.deleteSelection();
    // The region survives and only b is gone, so deleteSelection acted on the selected plot.
    assertEquals(1, doc.getRaG().getRegionsCount());
    assertEquals(Arrays.asList(a), doc.getPlots());
  }
}
