/*
 * Tests the document page's File > Export PNG and Export SVG and its Edit > Copy, Paste and
 * Delete. Each test opens generated FCS files into the shared document through open, which returns
 * the plot made for each file. It may add a statistics panel through statistics, then acts on the
 * document and checks either the written file or the page's components. In the SVG, the plots
 * appear as nested svg elements and the table as other elements; the test tells them apart by
 * element name.
 */
package GallaVex.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import GallaVex.FACS_objects.FACS_plot;
import GallaVex.FACS_objects.FACS_statistics;
import GallaVex.FCS.testFCSfile;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * File > Export PNG / Export SVG and Edit > Copy, Paste, Delete on the document page.
 */
public class FACS_documentExportTest {

  /**
   * JUnit gives each test a new folder and deletes it afterwards; the FCS files and exported
   * images are written there.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * JUnit makes a new test instance for each test method, so each test starts with an empty
   * document; svg and copyPasteDelete build on it through repeated open calls.
   */
  private final FACS_document doc = new FACS_document();

  /**
   * Opens an FSC, SSC, FL1 file (range 1024) of events on a grid: step 4 from 300 to 696 on FSC
   * and SSC, a solid square from display 1200 to 2800 on both axes of a dot plot.
   */
  private FACS_plot open(int step) throws Exception {
    // Both loops run from 300 to below 700, so step 4 gives 100 values per axis and 10000 events,
    // and step 40 gives 300, 340 … 660, 10 values and 100 events; FL1 is the sum x + y.
    List<double[]> events = new ArrayList<>();
    for (int x = 300; x < 700; x += step) {
      for (int y = 300; y < 700; y += step) {
        events.add(new double[] {x, y, x + y});
      }
    }
    File f = testFCSfile.write(folder.newFile(), new String[] {"FSC", "SSC", "FL1"}, events.toArray(new double[0][]), 1024);
    // openFCSfiles returns the names of the files it could not open, so an empty list means the
    // file was read and given a plot.
    assertTrue(doc.openFCSfiles(new File[] {f}).isEmpty());
    // The newest plot comes first in getPlots (copyPasteDelete and the file tests rely on that
    // order), so each call returns the plot of the file it just opened.
    return doc.getPlots().get(0);
  }

  /**
   * As mainFrame's Statistics... makes it for the selected plot.
   */
  private FACS_statistics statistics(FACS_plot plot) throws Exception {
    // The display flags are OR'ed bit masks; the panel reads the plot's own quadrant, markers and
    // getRaG holder, as the menu action does.
    FACS_statistics s = new FACS_statistics(doc, plot, FACS_statistics.SHOW_EVENTS | FACS_statistics.SHOW_PARAMETERS
        | FACS_statistics.SHOW_X_MEAN, plot.getQuadrant(), plot.getMarkers(), plot.getRaG(), true);
    // Linking the panel as a child of the plot makes it travel with the plot on copy, paste and
    // delete, which copyPasteDelete checks.
    plot.addChild(s);
    // The panel is 10 pixels wider and higher than its preferred size.
    s.setSize(s.getPreferredSize().width + 10, s.getPreferredSize().height + 10);
    // The panel is placed 10 pixels to the right of the plot, level with its top edge.
    doc.addPanel(s, new Point(plot.getX() + plot.getWidth() + 10, plot.getY()));
    return s;
  }

  @Test
  public void png() throws Exception {
    FACS_plot plot = open(4);
    // Color type 2 draws overlay 0 in its user color, so the dense square of events comes out red.
    plot.setColorType(0, 2);
    plot.setUserColor(0, Color.red.getRGB());
    // The plot is selected before the export to check that the selection border is left out of the
    // image but the selection itself survives.
    doc.select(plot);
    File png = folder.newFile("page.png");
    doc.exportPNG(png);

    BufferedImage img = ImageIO.read(png);
    // The image covers the whole page, sized by the document's preferred size.
    assertEquals(doc.getPreferredSize().width, img.getWidth());
    assertEquals(doc.getPreferredSize().height, img.getHeight());
    // the middle of the plot lies in the square of events
    assertEquals(Color.red.getRGB(), img.getRGB(plot.getX() + plot.getWidth() / 2, plot.getY() + plot.getHeight() / 2));
    // no selection border on the page, but the plot stays selected
    assertEquals(Color.white.getRGB(), img.getRGB(plot.getX(), plot.getY()));
    // Five pixels above and left of the plot, where a selection border would show, the page must
    // still be white.
    assertEquals(Color.white.getRGB(), img.getRGB(plot.getX() - 5, plot.getY() - 5));
    assertTrue(plot.isSelected());
  }

  @Test
  public void svg() throws Exception {
    // Step 40 gives each file 100 events, the count checked at the end.
    FACS_plot first = open(40);
    FACS_plot second = open(40);
    FACS_statistics stats = statistics(first);
    File svg = folder.newFile("page.svg");
    doc.exportSVG(svg);

    // The exported file is parsed back with the standard DOM parser; its root must be an svg
    // element.
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(svg).getDocumentElement();
    assertEquals("svg", root.getNodeName());
    // plotPlaces gets the position of each nested svg, tableTexts the texts of all other elements,
    // and columns the distinct x positions of table cells, kept sorted by the TreeSet.
    Set<String> plotPlaces = new HashSet<>();
    List<String> tableTexts = new ArrayList<>();
    TreeSet<Float> columns = new TreeSet<>();
    NodeList children = root.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node n = children.item(i);
      // A plot is exported as a nested svg whose x and y, cut to whole numbers, must equal the
      // plot's location.
      if (n.getNodeName().equals("svg")) {
        Element e = (Element) n;
        plotPlaces.add((int) Float.parseFloat(e.getAttribute("x")) + "," + (int) Float.parseFloat(e.getAttribute("y")));
        assertTrue(texts(e).contains("SSC"));   // the y axis title
      } else if (n instanceof Element) {
        // Whitespace text nodes are not Elements and are skipped; any other element counts as part
        // of the statistics table.
        tableTexts.addAll(texts((Element) n));
        NodeList cells = ((Element) n).getElementsByTagName("text");
        for (int k = 0; k < cells.getLength(); k++) {
          columns.add(Float.parseFloat(((Element) cells.item(k)).getAttribute("x")));
        }
      }
    }
    // the columns hold the widest cell, measured with the panel's font, and the page holds them
    FontMetrics fm = stats.getFontMetrics(stats.getFont());
    // The widest cell text is measured with the statistics panel's own font metrics, as the
    // exporter lays the columns out.
    int widest = tableTexts.stream().mapToInt(fm::stringWidth).max().getAsInt();
    Float previous = null;
    for (Float x : columns) {
      // Walking the sorted column positions, each column must start at least one widest-cell width
      // after the one before it.
      assertTrue(previous == null || x - previous >= widest);
      previous = x;
    }
    // After the loop previous holds the last column, so the page width must reach past that
    // column's widest cell.
    assertTrue(Float.parseFloat(root.getAttribute("width")) >= previous + widest);
    // Comparing sets checks that exactly the two plots were exported, each at its own place.
    assertEquals(new HashSet<>(Arrays.asList(first.getX() + "," + first.getY(), second.getX() + "," + second.getY())), plotPlaces);
    // The panel's plain-text form has one line per row and tab-separated cells; every cell must
    // appear as a text element in the SVG.
    for (String line : stats.toString().split("\n")) {
      for (String cell : line.split("\t")) {
        assertTrue(cell, tableTexts.contains(cell));
      }
    }
    // 100 is the event count of the 10 by 10 grid.
    assertTrue(tableTexts.contains("100"));   // all events
  }

  /**
   * Collects the text of every text element below e, in document order.
   */
  private static List<String> texts(Element e) {
    List<String> toReturn = new ArrayList<>();
    NodeList nL = e.getElementsByTagName("text");
    for (int i = 0; i < nL.getLength(); i++) {
      toReturn.add(nL.item(i).getTextContent());
    }
    return toReturn;
  }

  @Test
  public void copyPasteDelete() throws Exception {
    FACS_plot plot = open(40);
    FACS_statistics stats = statistics(plot);
    doc.select(plot);
    // Only the plot is selected, yet its statistics panel is copied with it as its child.
    doc.copySelection();
    // Each paste puts a new copy 20 pixels further right and down than the one before, so the
    // copies sit at offsets 20 and 40.
    doc.paste();
    doc.paste();

    assertEquals(3, doc.getPlots().size());
    // Three plots and one statistics panel for each gives six components on the page.
    assertEquals(6, doc.getComponentCount());
    FACS_plot[] pasted = new FACS_plot[3];
    for (FACS_plot p : doc.getPlots()) {
      // k is the copy's offset in steps of 20: 0 for the original, 1 and 2 for the pastes; pasted
      // is indexed by it.
      int k = (p.getX() - plot.getX()) / 20;
      assertEquals(new Point(plot.getX() + 20 * k, plot.getY() + 20 * k), p.getLocation());
      pasted[k] = p;
      assertEquals(1, p.getChildren().size());
      FACS_statistics child = p.getChildren().get(0);
      assertSame(doc, child.getParent());
      // Each pasted panel keeps the same offset from the original panel as its plot does from the
      // original plot.
      assertEquals(new Point(stats.getX() + 20 * k, stats.getY() + 20 * k), child.getLocation());
      assertEquals(stats.getHTML(), child.getHTML());
    }
    // The plot at offset 0 must be the original object, not a copy.
    assertSame(plot, pasted[0]);
    assertNotSame(pasted[1].getChildren().get(0), pasted[2].getChildren().get(0));
    // each copy's panel follows its own plot
    pasted[1].setYParameter(0, 2);
    assertTrue(pasted[1].getChildren().get(0).getHTML().contains("y-Parameter: FL1"));
    assertEquals(stats.getHTML(), pasted[2].getChildren().get(0).getHTML());

    FACS_statistics gone = pasted[2].getChildren().get(0);
    doc.select(pasted[2]);
    // Deleting a plot also removes its statistics panel from the page and empties the selection,
    // leaving two plots and two panels.
    doc.deleteSelection();
    // The remaining plots keep newest-first order.
    assertEquals(Arrays.asList(pasted[1], plot), doc.getPlots());
    assertNull(gone.getParent());
    assertNull(pasted[2].getParent());
    assertEquals(4, doc.getComponentCount());
    assertTrue(doc.getSelection().isEmpty());
    assertFalse(Arrays.asList(doc.getComponents()).contains(gone));
  }

  /**
   * A copied statistics panel whose plot has since been deleted is not pasted: it would be a panel
   * of no plot on the page.
   */
  @Test
  public void pastedStatisticsWithoutTheirPlot() throws Exception {
    FACS_plot plot = open(40);
    // Only the statistics panel is selected and copied, not its plot.
    doc.select(statistics(plot));
    doc.copySelection();
    doc.select(plot);
    // Deleting the plot also takes its panel off the page, so the page is empty before the paste.
    doc.deleteSelection();
    doc.paste();
    // The copied panel's plot is gone, so paste adds nothing and the page stays empty.
    assertEquals(0, doc.getComponentCount());
  }
}
