/*
 * Builds dot plots and histograms over a two-cluster FCS file and places quadrants and markers on
 * them through mouse events made with the document's current tool. It then attaches statistics
 * panels and reads their HTML table back as rows keyed by label. The document field holds the tool
 * and the region holder that the helpers share. The second test shows that a panel added as a plot
 * child follows later quadrant moves, new markers and deletions until the panel itself is deleted.
 */
package GallaVex.FACS_objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import GallaVex.FCS.FCS_RegionGatesHolder;
import GallaVex.FCS.FCS_data;
import GallaVex.FCS.FCS_gate;
import GallaVex.FCS.FCS_region;
import GallaVex.FCS.FCS_statisticsTest;
import GallaVex.FCS.testFCSfile;
import GallaVex.GUI.FACS_document;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorbeVan.customCursors;

/**
 * Statistics panels as mainFrame's "Statistics..." makes them: the table of getHTML() and how
 * changes of the plot's quadrant and markers reach it.
 */
public class FACS_statisticsPanelTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * JUnit builds a new instance for each test method, so every test starts with a fresh document,
   * tool and region holder.
   */
  private final FACS_document doc = new FACS_document();

  /**
   * Four row kinds and four columns; the header row in tableRows lists exactly Events, Percent
   * gated, x-Mean and y-Mean.
   */
  private static final int FLAGS = FACS_statistics.SHOW_QUADRANT_STATS | FACS_statistics.SHOW_MARKER_STATS
      | FACS_statistics.SHOW_REGION_STATS | FACS_statistics.SHOW_GATE_STATS | FACS_statistics.SHOW_EVENTS
      | FACS_statistics.SHOW_PERCENT_GATED | FACS_statistics.SHOW_X_MEAN | FACS_statistics.SHOW_Y_MEAN;

  /**
   * FSC and SSC, range 1024 (display = 4 x value): 200 events around display (800, 800), x and y
   * means 199.5, and 100 around (3200, 2400), x mean 799.5, y mean 599.5.
   */
  private FCS_data data() throws Exception {
    double[][] events = new double[300][];
    for (int i = 0; i < events.length; i++) {
      // In the first cluster x cycles through 195..204 while y steps up once every 20 events, so
      // each y value holds 20 events; in the second cluster x and y both run through 795..804
      // together.
      events[i] = i < 200 ? new double[] {195 + i % 10, 195 + i / 20} : new double[] {795 + i % 10, 595 + i % 10};
    }
    File f = testFCSfile.write(folder.newFile(), new String[] {"FSC", "SSC"}, events, 1024);
    return FCS_data.openFCS_data(f, doc.getDatafiles(), doc.getCompensations(), true);
  }

  private static FACS_statistics panel(FACS_document doc, FACS_plot plot) throws Exception {
    // Takes the quadrant, markers and regions the plot holds at this moment; addChild then ties
    // the panel to the plot, and the second test shows later changes reaching it that way.
    FACS_statistics s = new FACS_statistics(doc, plot, FLAGS, plot.getQuadrant(), plot.getMarkers(), plot.getRaG(), true);
    plot.addChild(s);
    return s;
  }

  /**
   * The table's rows by their label cell; "Label" is the header.
   */
  private static Map<String, List<String>> rows(FACS_statistics s) {
    Map<String, List<String>> rows = new LinkedHashMap<>();
    // Non-greedy groups keep one row apart from the next; without DOTALL '.' stops at line breaks,
    // so only rows written on a single line are found.
    Matcher row = Pattern.compile("<tr[^>]*>(.*?)</tr>").matcher(s.getHTML());
    while (row.find()) {
      List<String> cells = new ArrayList<>();
      Matcher cell = Pattern.compile("<t[dh][^>]*>(.*?)</t[dh]>").matcher(row.group(1));
      while (cell.find()) {
        cells.add(cell.group(1));
      }
      // The first cell becomes the key and the rest the value; a row with no cells would throw
      // here, and a repeated label would replace the earlier row's cells.
      rows.put(cells.get(0), cells.subList(1, cells.size()));
    }
    return rows;
  }

  private static void mouse(FACS_plot plot, int id, double x, double y, int clicks) {
    // Converts display values to a pixel of the plot area, so each event lands where a click at
    // those values would.
    Point p = FACS_plot.toPixel(x, y, plot.plotArea());
    plot.dispatchEvent(new MouseEvent(plot, id, System.currentTimeMillis(), 0, p.x, p.y, clicks, false, MouseEvent.BUTTON1));
  }

  private void quadrantAt(FACS_plot plot, double x, double y) {
    doc.setCurrentTool(customCursors.quadrantCursor);
    // A press with the quadrant tool sets the quadrant centre; a second press elsewhere moves that
    // same quadrant, as the second test checks.
    mouse(plot, MouseEvent.MOUSE_PRESSED, x, y, 1);
  }

  private void marker(FACS_plot histogram, double from, double to, double height) {
    doc.setCurrentTool(customCursors.markerCursor);
    // Press, drag and release span the marker from one x to the other; the height lets the
    // selection tool pick one of several markers later.
    mouse(histogram, MouseEvent.MOUSE_PRESSED, from, height, 1);
    mouse(histogram, MouseEvent.MOUSE_DRAGGED, to, height, 0);
    mouse(histogram, MouseEvent.MOUSE_RELEASED, to, height, 1);
  }

  @Test
  public void tableRows() throws Exception {
    FACS_plot plot = new FACS_plot(doc, FACS_plot.DOT_PLOT, data());
    // A centre at display (2000, 1500) puts the cluster at (800, 800) lower left and the one at
    // (3200, 2400) upper right.
    quadrantAt(plot, 2000, 1500);
    FCS_RegionGatesHolder theRaG = doc.getRaG();
    // Display 600..1000 on both axes encloses the first cluster, whose values 195..204 show as
    // 780..816, so the region and the gate on it count 200 events.
    FCS_region r = FCS_statisticsTest.rectangle("", theRaG, 600, 600, 1000, 1000);
    FCS_gate valid = new FCS_gate("G", theRaG);
    theRaG.add(valid);
    valid.setStrategy(r.getName());
    FCS_gate broken = new FCS_gate("Broken", theRaG);
    theRaG.add(broken);
    // The gate whose strategy names R9 gets no row in the expected list below.
    broken.setStrategy("R9");

    Map<String, List<String>> rows = rows(panel(doc, plot));
    assertEquals(Arrays.asList("Label", "all", "FSC- SSC-", "FSC+ SSC-", "FSC- SSC+", "FSC+ SSC+", r.getName(), "G"),
        new ArrayList<>(rows.keySet()));
    assertEquals(Arrays.asList("Events", "Percent gated", "x-Mean", "y-Mean"), rows.get("Label"));
    // x mean (200 x 199.5 + 100 x 799.5) / 300 = 399.5, y mean (200 x 199.5 + 100 x 599.5) / 300 =
    // 332.83; a quadrant without events shows '-' for its means.
    assertEquals(Arrays.asList("300", "100.00", "399.50", "332.83"), rows.get("all"));
    assertEquals(Arrays.asList("200", "66.67", "199.50", "199.50"), rows.get("FSC- SSC-"));
    assertEquals(Arrays.asList("0", "0.00", "-", "-"), rows.get("FSC+ SSC-"));
    assertEquals(Arrays.asList("100", "33.33", "799.50", "599.50"), rows.get("FSC+ SSC+"));
    assertEquals("200", rows.get(r.getName()).get(0));
    assertEquals("200", rows.get("G").get(0));

    // a histogram: its markers, no quadrant rows and no y columns
    FACS_plot histogram = new FACS_plot(doc, FACS_plot.HISTOGRAM, plot.getData(0));
    // Display 3000..3400 encloses only the second cluster, whose x values show as 3180..3216,
    // hence 100 events.
    marker(histogram, 3000, 3400, 2048);
    FACS_statistics markerPanel = panel(doc, histogram);
    rows = rows(markerPanel);
    assertEquals(Arrays.asList("Label", "all", "M1", r.getName(), "G"), new ArrayList<>(rows.keySet()));
    assertEquals(Arrays.asList("Events", "Percent gated", "x-Mean"), rows.get("Label"));
    assertEquals(Arrays.asList("100", "33.33", "799.50"), rows.get("M1"));
    // a copy, as Edit > Copy makes it, keeps the marker rows
    assertTrue(markerPanel.duplicate().toString().contains("M1\t100\t"));
  }

  @Test
  public void followsQuadrantAndMarkersUntilDeleted() throws Exception {
    FACS_plot plot = new FACS_plot(doc, FACS_plot.DOT_PLOT, data());
    doc.addPanel(plot, new Point(0, 0));
    quadrantAt(plot, 2000, 1500);
    // The panel exists before the quadrant moves, so the counts checked below come from updates
    // and not from construction.
    FACS_statistics stats = panel(doc, plot);
    assertEquals("100", rows(stats).get("FSC+ SSC+").get(0));
    // the quadrant moved: both clusters lie upper left of it now
    quadrantAt(plot, 3500, 500);
    assertEquals("0", rows(stats).get("FSC+ SSC+").get(0));
    assertEquals("300", rows(stats).get("FSC- SSC+").get(0));
    // selected and deleted as the Delete menu does
    doc.setCurrentTool(customCursors.selectionCursor);
    mouse(plot, MouseEvent.MOUSE_PRESSED, 3500, 500, 1);
    doc.deleteSelection();
    assertNull(plot.getQuadrant());
    // With the quadrant gone and no regions in this test's holder, only the header and all rows
    // remain.
    assertEquals(Arrays.asList("Label", "all"), new ArrayList<>(rows(stats).keySet()));

    FACS_plot histogram = new FACS_plot(doc, FACS_plot.HISTOGRAM, plot.getData(0));
    doc.addPanel(histogram, new Point(300, 0));
    // Made before any marker exists, so M1 and M2 reach the panel only as they are drawn.
    FACS_statistics markerStats = panel(doc, histogram);
    marker(histogram, 600, 1000, 2048);
    marker(histogram, 3000, 3400, 1024);
    Map<String, List<String>> rows = rows(markerStats);
    assertEquals(Arrays.asList("Label", "all", "M1", "M2"), new ArrayList<>(rows.keySet()));
    assertEquals("200", rows.get("M1").get(0));
    assertEquals("100", rows.get("M2").get(0));
    doc.setCurrentTool(customCursors.selectionCursor);
    // The press falls inside M1 at its height; after deletion M2 keeps its name rather than being
    // renumbered.
    mouse(histogram, MouseEvent.MOUSE_PRESSED, 800, 2048, 1);
    doc.deleteSelection();
    assertEquals(Arrays.asList("Label", "all", "M2"), new ArrayList<>(rows(markerStats).keySet()));

    // a deleted panel leaves its plot, which goes on without it
    String before = markerStats.getHTML();
    markerStats.delete();
    assertFalse(histogram.getChildren().contains(markerStats));
    marker(histogram, 100, 300, 3000);
    // The marker drawn from 100 to 300 after the panel's deletion leaves its HTML as it was.
    assertEquals(before, markerStats.getHTML());
  }
}
