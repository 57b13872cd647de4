/*
 * Tests opening several files at once: a file that is not FCS is reported back by name and
 * skipped. Each FCS file gets a data file and a dot plot, and the $SPILLOVER keywords of both
 * files become one shared compensation applied to the values used in calculations.
 */
package GallaVex.GUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import GallaVex.FACS_objects.FACS_plot;
import GallaVex.FCS.FCS_data;
import GallaVex.FCS.testFCSfile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FACS_documentTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void opensFilesWithPlotAndSpilloverCompensation() throws Exception {
    double[][] events = {{10, 20, 30}, {40, 50, 60}};
    String[] names = {"FSC", "SSC", "FL1"};
    // By the FCS $SPILLOVER layout, the value gives 2 parameters, SSC and FL1, then rows 1, 0.1
    // and 0, 1, so 10 % of SSC spills into FL1.
    File a = testFCSfile.write(folder.newFile("a.fcs"), names, events, 1024, "$SPILLOVER", "2,SSC,FL1,1,0.1,0,1");
    File b = testFCSfile.write(folder.newFile("b.fcs"), names, events, 1024, "$SPILLOVER", "2,SSC,FL1,1,0.1,0,1");
    File text = folder.newFile("notes.txt");
    Files.write(text.toPath(), "not an FCS file".getBytes());

    FACS_document doc = new FACS_document();
    // Only the text file is reported; the two FCS files around it still open.
    assertEquals(Arrays.asList("notes.txt"), doc.openFCSfiles(new File[] {a, text, b}));

    assertEquals(2, doc.getDatafiles().size());
    assertEquals(2, doc.getPlots().size());
    // Plots are newest first, so index 1 is a's plot; a new plot shows parameters 0 and 1.
    FACS_plot plot = doc.getPlots().get(1);
    assertEquals(0, plot.getParamX(0));
    assertEquals(1, plot.getParamY(0));
    FCS_data data = doc.getDatafiles().get(0);
    assertArrayEquals(new String[] {"FSC", "SSC", "FL1"}, data.getParameterLabels());
    assertArrayEquals(new double[] {40, 50, 60}, data.getRawEvent(1), 0);
    // the spillover became one compensation shared by both files
    assertEquals(1, doc.getCompensations().size());
    assertEquals(doc.getCompensations().get(0), data.getCompensation());
    // Takes the first event's values used for calculation, with compensation applied.
    double[] calc = data.getEvents(0, 1)[FCS_data.EVENT_FOR_CALCULATION][0];
    // FSC is not part of the spillover and stays at its measured 10.
    assertEquals(10, calc[0], 1e-9);
    // FL1 = 30 measured with 10 % of SSC = 20 spilled into it
    assertEquals(28, calc[2], 1e-6);
  }
}
