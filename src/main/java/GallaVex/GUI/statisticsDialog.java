/*
 * Shows a modal dialog of checkboxes, one per statistics flag, and turns the user's choice into a
 * bitwise combination of those flags. A single shared instance, built once by getInstance, keeps
 * the last combination between calls. editStats loads the checkboxes from a combination, then
 * blocks while the dialog is visible. The OK and Cancel buttons both hide it through
 * actionPerformed, and only OK sets isOK, so editStats either rebuilds the combination from the
 * boxes or returns the previous one unchanged.
 */
package GallaVex.GUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import GallaVex.FACS_objects.FACS_statistics;

/**
 * Dialog used for selecting the statistics that will be calculated 
 */
public class statisticsDialog implements ActionListener, WindowListener {

	private JDialog theDialog;
	private JButton OK_Button = new JButton("OK");
	private JButton CANCEL_Button = new JButton("Cancel");
	/**
	 * Holds the left, middle and right column panels built in the constructor; it sits in a scroll
	 * pane so that a fixed dialog height can still reach every box.
	 */
	private JPanel checkBoxPanel = new JPanel();
	private JCheckBox showFilename = new JCheckBox("Filename");
	private JCheckBox showSampleDesc = new JCheckBox("Sample Description");
	private JCheckBox showGate = new JCheckBox("Gate");
	private JCheckBox showParameters = new JCheckBox("Parameters");
	private JCheckBox showTotalEvents = new JCheckBox("Total Events");
	private JCheckBox showQuadrants = new JCheckBox("Quadrant statistics");
	private JCheckBox showMarkers = new JCheckBox("Marker statistics");
	private JCheckBox showRegions = new JCheckBox("Region statistics");
	private JCheckBox showGates = new JCheckBox("Gate statistics");
	private JCheckBox showEvents = new JCheckBox("Events");
	private JCheckBox showPercentGated = new JCheckBox("Percent gated");
	private JCheckBox showPercentTotal = new JCheckBox("Percent total");
	private JCheckBox showXMean = new JCheckBox("X-axis Mean Fluorescence Intensity");
	private JCheckBox showXCV = new JCheckBox("X-axis CV (%)");
	private JCheckBox showXMedian = new JCheckBox("X-axis Median Fluorescence Intensity");
	private JCheckBox showYMean = new JCheckBox("Y-axis Mean Fluorescence Intensity");
	private JCheckBox showYCV = new JCheckBox("Y-axis CV (%)");
	private JCheckBox showYMedian = new JCheckBox("Y-axis Median Fluorescence Intensity");

	
	/**
	 * Created lazily by getInstance; the private constructor makes it the only instance, so the
	 * checkbox states and lastStatistics are shared by all callers.
	 */
	private static statisticsDialog INSTANCE = null; 
	/**
	 * Set only by the OK button, and reset at the start of each edit and in windowClosed, so any
	 * other way of hiding the dialog counts as a cancel.
	 */
	private boolean isOK = false;
	
	/**
	 * Default combination of statistics
	 */
	private int lastStatistics = FACS_statistics.SHOW_MARKER_STATS | FACS_statistics.SHOW_SAMPLE_DESC
			| FACS_statistics.SHOW_PERCENT_GATED | FACS_statistics.SHOW_EVENTS
			| FACS_statistics.SHOW_REGION_STATS | FACS_statistics.SHOW_QUADRANT_STATS;
	
	/** constructor */
	private statisticsDialog() {
		theDialog = new JDialog();
		theDialog.setModal(true);
		theDialog.setTitle("Select statistics");
		theDialog.setLayout(new BorderLayout());
		theDialog.addWindowListener(this);

		JScrollPane scroller = new JScrollPane(checkBoxPanel);
		theDialog.add(scroller, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(OK_Button);
		buttonPanel.add(CANCEL_Button);
		OK_Button.addActionListener(this);
		CANCEL_Button.addActionListener(this);
		theDialog.add(buttonPanel, BorderLayout.SOUTH);

		// Hiding rather than disposing keeps the components for the next editStats call; closing
		// from the title bar leaves isOK false, so it acts like Cancel.
		theDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		
		//left, middle, right
		JPanel left = new JPanel();
		left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
		left.add(showFilename);
		left.add(showSampleDesc);
		left.add(showGate);
		left.add(showParameters);
		left.add(showTotalEvents);
		left.add(showQuadrants);
		left.add(showMarkers);
		left.add(showRegions);
		left.add(showGates);
		
		JPanel middle = new JPanel();
		middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
		middle.add(showEvents);
		middle.add(showPercentGated);
		middle.add(showPercentTotal);
		
		JPanel right = new JPanel();
		right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
		right.add(showXMean);
		right.add(showXCV);
		right.add(showXMedian);
		right.add(showYMean);
		right.add(showYCV);
		right.add(showYMedian);

		checkBoxPanel.add(left);
		checkBoxPanel.add(middle);
		checkBoxPanel.add(right);
	}
	

	/**
	 * Synchronized so that two threads calling at once cannot both see null and build two dialogs.
	 */
	public static synchronized statisticsDialog getInstance() {
		if (INSTANCE == null)
			INSTANCE = new statisticsDialog();
		return INSTANCE;
	}

	/**
	 * Edits the selected stat combination with the dialog.
	 * @param commonStats - the active stats of the common stats of the selected shapes
	 * @param ambiguousStats - different of the above for at least one shape
	 * @return the selected bitwise combination of the statistics flags
	 * (the previous one if the dialog was canceled)
	 */
	public int editStats(Integer commonStats, int ambiguousStats) {
		// Cleared first so that an OK from an earlier edit cannot make a cancelled edit look
		// accepted.
		isOK = false;
		
		// A null commonStats keeps the previous combination, which on the first call is the
		// default set above. A non-null value replaces it, so a cancel then returns commonStats
		// rather than the earlier combination.
		if(commonStats != null)
			lastStatistics = commonStats;
		
		// Each flag here must match the flag ORed in for the same box below.
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_FILENAME, showFilename);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_SAMPLE_DESC, showSampleDesc);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_PARAMETERS, showParameters);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_GATE, showGate);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_TOTAL_EVENTS, showTotalEvents);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_QUADRANT_STATS, showQuadrants);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_MARKER_STATS, showMarkers);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_REGION_STATS, showRegions);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_GATE_STATS, showGates);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_EVENTS, showEvents);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_PERCENT_GATED, showPercentGated);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_PERCENT_TOTAL, showPercentTotal);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_X_MEAN, showXMean);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_X_CV, showXCV);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_X_MEDIAN, showXMedian);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_Y_MEAN, showYMean);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_Y_CV, showYCV);
		setSelectionStatus(lastStatistics, ambiguousStats, FACS_statistics.SHOW_Y_MEDIAN, showYMedian);

		theDialog.setLocationByPlatform(true);
		// Width follows the checkbox columns and height is fixed at 400 pixels; the scroll pane
		// covers any boxes that do not fit.
		theDialog.setSize(theDialog.getPreferredSize().width, 400);
		theDialog.setVisible(true);
		//modal: blocks here until the dialog is hidden, then collect the selected stats
		if (isOK) {
			// Starts from zero, so the result holds exactly the checked boxes; a gray ambiguous
			// box left unchecked drops its flag from the result.
			int newStats = 0;
			if (showFilename.isSelected())
				newStats |= FACS_statistics.SHOW_FILENAME;
			if (showSampleDesc.isSelected())
				newStats |= FACS_statistics.SHOW_SAMPLE_DESC;
			if (showGate.isSelected())
				newStats |= FACS_statistics.SHOW_GATE;
			if (showParameters.isSelected())
				newStats |= FACS_statistics.SHOW_PARAMETERS;
			if (showTotalEvents.isSelected())
				newStats |= FACS_statistics.SHOW_TOTAL_EVENTS;
			if (showQuadrants.isSelected())
				newStats |= FACS_statistics.SHOW_QUADRANT_STATS;
			if (showMarkers.isSelected())
				newStats |= FACS_statistics.SHOW_MARKER_STATS;
			if (showRegions.isSelected())
				newStats |= FACS_statistics.SHOW_REGION_STATS;
			if (showGates.isSelected())
				newStats |= FACS_statistics.SHOW_GATE_STATS;
			if (showPercentGated.isSelected())
				newStats |= FACS_statistics.SHOW_PERCENT_GATED;
			if (showPercentTotal.isSelected())
				newStats |= FACS_statistics.SHOW_PERCENT_TOTAL;
			if (showEvents.isSelected())
				newStats |= FACS_statistics.SHOW_EVENTS;
			if (showXMean.isSelected())
				newStats |= FACS_statistics.SHOW_X_MEAN;
			if (showXCV.isSelected())
				newStats |= FACS_statistics.SHOW_X_CV;
			if (showXMedian.isSelected())
				newStats |= FACS_statistics.SHOW_X_MEDIAN;
			if (showYMean.isSelected())
				newStats |= FACS_statistics.SHOW_Y_MEAN;
			if (showYCV.isSelected())
				newStats |= FACS_statistics.SHOW_Y_CV;
			if (showYMedian.isSelected())
				newStats |= FACS_statistics.SHOW_Y_MEDIAN;
			// Remembered so that the next call with a null commonStats starts from this selection.
			lastStatistics = newStats;
		}
		return lastStatistics;
	}
	
	private void setSelectionStatus(int currentStat, int ambiguousStat, int flag, JCheckBox toSelect) {
		// A box is checked when its flag bit is set. For example, if currentStat were 6 and flag
		// 4, 6 & 4 is 4, so the box is checked, while flag 1 gives 0 and leaves it unchecked.
		toSelect.setSelected((currentStat & flag)!=0);
		// Gray marks a flag that is set in ambiguousStat, where the selected shapes differ; black
		// means they agree.
		if((ambiguousStat & flag) == 0)
			toSelect.setForeground(Color.BLACK);
		else
			toSelect.setForeground(Color.GRAY);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Compares the source by identity; any other source, here Cancel, only hides the dialog,
		// which returns control to editStats with isOK still false.
		if (e.getSource() == OK_Button)
			isOK = true;
		theDialog.setVisible(false);
	}

	public void windowOpened(WindowEvent e) {
	} //ignore

	public void windowClosing(WindowEvent e) {
	} //ignore

	/**
	 * Clears isOK if the window is disposed, so a later isOK() query does not report an old
	 * acceptance.
	 */
	public void windowClosed(WindowEvent e) {
		isOK = false;
	}

	public void windowIconified(WindowEvent e) {
	}//ignore

	public void windowDeiconified(WindowEvent e) {
	}//ignore

	public void windowActivated(WindowEvent e) {
	}//ignore
	
	public void windowDeactivated(WindowEvent e) {
	}//ignore
	
	/**
	 * Reports whether the most recent edit ended with OK, which tells a cancel apart when the
	 * returned combination alone does not show it.
	 */
	public boolean isOK() {
		return isOK;
	}
}
