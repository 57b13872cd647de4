/*
 * Tests the View data dialog. A timer started by whenShown answers the modal dialog: it finds the
 * dialog's tables in component order, reads the keyword table, the raw event table and the display
 * table, then presses Close. The test shows the dialog on the event thread and checks what was
 * read once showDialog returns. Showing the same dialog again with no files checks that it still
 * opens and closes.
 */
package GallaVex.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import GallaVex.FCS.testFCSfile;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Data > View data...: the dialog shows the first file's keywords and its events as in the file
 * and as displayed. Needs a display (xvfb-run -a).
 */
public class viewRawDataDialogTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Collects every JTable below c, depth first in component order, which fixes the indexes used in
   * the test.
   */
  private static void tables(Container c, List<JTable> found) {
    for (Component child : c.getComponents()) {
      if (child instanceof JTable) {
        found.add((JTable) child);
      } else if (child instanceof Container) {
        tables((Container) child, found);
      }
    }
  }

  @Test(timeout = 20000)
  public void showsKeywordsAndEvents() throws Exception {
    FACS_document doc = new FACS_document();
    File f = testFCSfile.write(folder.newFile("v.fcs"), new String[] {"FSC", "SSC"}, new double[][] {{100, 50}, {200, 7}}, 1024);
    doc.openFCSfiles(new File[] {f});
    List<String> keywords = new ArrayList<>();
    List<Object> events = new ArrayList<>();
    tableCellColorEditorTest.whenShown(w -> {
      List<JTable> found = new ArrayList<>();
      tables(w, found);
      // By position, table 0 holds the keywords, 1 the raw events and 3 the display values; table
      // 2 is not read.
      JTable header = found.get(0), raw = found.get(1), display = found.get(3);
      for (int row = 0; row < header.getRowCount(); row++) {
        keywords.add(header.getValueAt(row, 1) + "=" + header.getValueAt(row, 2));
      }
      // Column 2 of the raw table is SSC, so column 1 holds FSC.
      events.add(raw.getColumnName(2));
      // Row 1 is the second event {200, 7}.
      events.add(raw.getValueAt(1, 1));
      events.add(raw.getValueAt(1, 2));
      // Display row 0, column 1 is the first event's FSC: 100 × 4 = 400.
      events.add(display.getValueAt(0, 1));
      ((JButton) tableCellColorEditorTest.find(w, JButton.class, "CLOSE")).doClick();
    });
    // One dialog object is kept, so the second showDialog call reuses the state left from the
    // first.
    viewRawDataDialog dialog = new viewRawDataDialog(null);
    SwingUtilities.invokeAndWait(() -> dialog.showDialog(doc.getDatafiles(), doc.getName()));

    assertTrue(keywords.toString(), keywords.contains("$PAR=2"));
    assertTrue(keywords.contains("$P2N=SSC"));
    // display values are 4096 / range = 4 times the values
    assertEquals(List.of("SSC", 200.0, 7.0, 400.0), events);

    // shown again, now with no files: the selection left from before is cleared
    tableCellColorEditorTest.whenShown(w -> ((JButton) tableCellColorEditorTest.find(w, JButton.class, "CLOSE")).doClick());
    // An empty list of data files is passed, unlike the first showing.
    SwingUtilities.invokeAndWait(() -> dialog.showDialog(new ArrayList<>(), doc.getName()));
  }
}
