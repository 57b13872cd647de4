package GallaVex.GUI;

import static org.junit.Assert.assertEquals;

import GallaVex.FACS_objects.FACS_plot;
import GallaVex.FCS.testFCSfile;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plot > Format plot...: a dot plot's X parameter and user color changed in the dialog's table.
 * Needs a display (xvfb-run -a).
 */
public class plotFormatDialogTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test(timeout = 20000)
  public void changesXParameterAndColor() throws Exception {
    FACS_document doc = new FACS_document();
    File f = testFCSfile.write(folder.newFile("f.fcs"), new String[] {"FSC", "SSC", "FL1"}, new double[][] {{100, 50, 20}}, 1024);
    doc.openFCSfiles(new File[] {f});
    FACS_plot plot = doc.getPlots().get(0);
    // The dialog is modal, so the answer is set up before it opens; the timer runs on the event
    // thread while the dialog waits.
    tableCellColorEditorTest.whenShown(w -> {
      JTable table = (JTable) tableCellColorEditorTest.find(w, JTable.class, null);
      // the columns X-Axis, Color type and User color, as the cell editor hands the choices over
      table.setValueAt(2, 0, 4);
      table.setValueAt(2, 0, 6);
      // The user color goes in as an int RGB.
      table.setValueAt(Color.red.getRGB(), 0, 7);
      ((JButton) tableCellColorEditorTest.find(w, JButton.class, "CLOSE")).doClick();
    });
    // invokeAndWait returns only once CLOSE has shut the dialog.
    SwingUtilities.invokeAndWait(() -> new plotFormatDialog(plot, doc.getDatafiles(), doc.getCompensations(), doc.getGradientNames()).showDialog());

    assertEquals("FL1", plot.getParamXLabel(0));
    assertEquals(2, plot.getColorType(0));
    assertEquals(Color.red.getRGB(), ((BufferedImage) ((ImageIcon) plot.getUserColor(0)).getImage()).getRGB(0, 0));
  }
}
