/*
 * Shows a modal dialog where the user edits the overlays of one FACS_plot in a table, one row per
 * overlay, and adds, removes or reorders them. The constructor picks one of three table models:
 * one for density plots, one for histograms and one for every other plot. It pairs that model with
 * a single plotTableCellEditor of the matching type. The editor turns each user choice into an int
 * in its result field, the JTable passes that int to the model's setValueAt, and the model
 * converts it into the plot's own encoding. The button handler changes the overlay list on the
 * plot and then forces a full table refresh.
 */
package GallaVex.GUI;

import GallaVex.FACS_objects.FACS_plot;
import GallaVex.FCS.FCS_data;
import GallaVex.Transform.Compensation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

import dorbeVan.Fileservice;
import dorbeVan.staticImages;

public class plotFormatDialog implements ActionListener, WindowListener {

	/**
	 * Every table model and the editor read from and write to this plot directly, so edits take
	 * effect on the plot as soon as a cell editor stops, not when the dialog closes.
	 */
	private FACS_plot thePlot;
	private JTable theTable;
	/**
	 * Cached so the button handler can build whole-model TableModelEvents when it refreshes the
	 * table after adding, removing or moving overlays.
	 */
	private TableModel theTableModel;
	private final JButton CLOSE_Button = new JButton("OK");
	private final JButton ADD_Button = new JButton("Add overlay(s)");
	private final JButton REMOVE_Button = new JButton("Remove overlay");
	private final JDialog theDialog = new JDialog();
	/**
	 * FILLED and MANUAL also serve as histogram column names. The constructor matches them by name
	 * to leave those two columns on JTable's default editors.
	 */
	private static final String CLOSE = "CLOSE", ADD = "ADD", REMOVE = "REMOVE",
			FILLED = "filled", MANUAL = "Manual value";
	private final JButton UP_Button = new JButton("Up"), DOWN_Button = new JButton("Down");
	private static final String UP = "UP", DOWN = "DOWN";
	/**
	 * Passed unchanged to FCS_data.openFCS_data when the user adds overlay files.
	 */
	private ArrayList<FCS_data> documentDatafiles;
	private List<Compensation> documentCompensations;

	// Choices to be used in the JComboBoxes.
	private String[] colorTypes;
	/**
	 * The array position is the scale type stored on the plot: 0 and 1 select the first two
	 * entries, and any other stored value is shown as "Manual Scale".
	 */
	private String[] scaleTypes = {
			"Local Maximum",
			"Global Maximum",
			"Manual Scale" };
	/**
	 * The array index i corresponds to the stored density type -1 - i, so "Event count" is -1 and
	 * "Three parameter values" is -3.
	 */
	private String[] densityTypes = {
			"Event count",
			"One parameter value",
			"Three parameter values"};

	@SuppressWarnings("unused")
	private plotFormatDialog() {
	}

	/**
	 * The gradients are used only for density plots, where they follow the two fixed gate-color
	 * choices in the color-type list.
	 */
	public plotFormatDialog(FACS_plot paramPlot, ArrayList<FCS_data> documentDatafiles, List<Compensation> documentCompensations, String[] gradients) {
		this.documentDatafiles = documentDatafiles;
		this.documentCompensations = documentCompensations;

		thePlot = paramPlot;
		// Because the dialog is modal, showDialog blocks until the dialog is hidden again by OK or
		// by closing the window.
		theDialog.setModal(true);
		theDialog.setTitle("Format plot");
		theDialog.setLayout(new BorderLayout());
		theDialog.addWindowListener(this);
		JPanel leftButtonPanel = new JPanel();
		leftButtonPanel.setLayout(new BoxLayout(leftButtonPanel, BoxLayout.Y_AXIS));
		leftButtonPanel.add(Box.createVerticalGlue());
		leftButtonPanel.add(UP_Button);
		UP_Button.addActionListener(this);
		UP_Button.setActionCommand(UP);
		leftButtonPanel.add(Box.createVerticalGlue());
		leftButtonPanel.add(DOWN_Button);
		DOWN_Button.addActionListener(this);
		DOWN_Button.setActionCommand(DOWN);
		leftButtonPanel.add(Box.createVerticalGlue());
		theDialog.add(leftButtonPanel, BorderLayout.WEST);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(ADD_Button);
		ADD_Button.setActionCommand(ADD);
		ADD_Button.addActionListener(this);
		buttonPanel.add(CLOSE_Button);
		CLOSE_Button.setActionCommand(CLOSE);
		CLOSE_Button.addActionListener(this);
		buttonPanel.add(REMOVE_Button);
		REMOVE_Button.setActionCommand(REMOVE);
		REMOVE_Button.addActionListener(this);
		theDialog.add(buttonPanel, BorderLayout.SOUTH);
		theDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		theTable = new JTable();
		// The editor must be built after colorTypes is filled, because its constructor creates the
		// color-type combo from that array.
		plotTableCellEditor pT = null;
		if (thePlot.isDensityPlot()){
			// Two fixed entries come first, so gradient i ends up at colorTypes[i + 2]. With three
			// gradients the array has five entries, and the third gradient sits at index 4.
			colorTypes = new String[gradients.length + 2];
			colorTypes[0] = "Applied Gate Color -> White";
			colorTypes[1] = "User-defined Color -> White";
			for (int i = 0; i < gradients.length; i++){
				colorTypes[i + 2] = gradients[i];
			}
			theTable.setModel(new densityTableModel());
			pT = new plotTableCellEditor(plotTableCellEditor.DENSITY);
		} else if (thePlot.isHistogram()) {
			colorTypes = new String[] { "Applied Gate Color",
					"User-defined Color" };
			theTable.setModel(new histogramTableModel());
			pT = new plotTableCellEditor(plotTableCellEditor.HISTOGRAMM);
		} else {
			colorTypes = new String[] { "Multigate Color",
					"Applied Gate Color",
					"User-defined Color" };
			theTable.setModel(new dotTableModel());
			pT = new plotTableCellEditor(plotTableCellEditor.DOT);
		}
		theTableModel = theTable.getModel();
		// Every column shares the single editor except "filled" and "Manual value". Those two keep
		// the JTable defaults chosen from getColumnClass, a check box for Boolean and a number
		// field for Integer, which is why the histogram model receives a Boolean and an Integer
		// there.
		for (int i = 0; i < theTableModel.getColumnCount(); i++) {
			String col = theTableModel.getColumnName(i);
			if (!(col.equals(FILLED) || col.equals(MANUAL)))
				theTable.getColumn(theTableModel.getColumnName(i)).setCellEditor(pT);
		}
		theTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		theTable.setColumnSelectionAllowed(false);
		theTable.setRowHeight(theTable.getRowHeight() + 5);
		JScrollPane theScroller = new JScrollPane(theTable);
		theDialog.add(theScroller, BorderLayout.CENTER);
		theDialog.setLocationByPlatform(true);
		theDialog.setSize(800, 300);
	}

	// ////////////////////////////////////////////////////////////
	// public methods
	// ////////////////////////////////////////////////////////////

	public boolean showDialog() {
		// Returns only after the modal dialog has been hidden. It always returns true.
		theDialog.setVisible(true);
		return true;
	}

	// ////////////////////////////////////////////////////////////
	// inner clases to define some tableModel
	// ////////////////////////////////////////////////////////////

	private class dotTableModel implements TableModel {

		/**
		 * Listeners are stored but never notified, so the outer class refreshes the view by
		 * calling theTable.tableChanged itself.
		 */
		private final ArrayList<TableModelListener> listener = new ArrayList<TableModelListener>();
		private final String[] colNames = {
				"File Name",
				"Gate",
				"Visible Regions",
				"Events",
				"X-Axis",
				"Y-Axis",
				"Color type",
				"User color" };

		@Override
		public void addTableModelListener(TableModelListener l) {
			listener.add(l);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// The user-color column holds the ImageIcon swatch returned by the plot. The editor
			// reads the icon's top-left pixel as the current color.
			if (columnIndex == 7)
				return ImageIcon.class;
			else
				return String.class;
		}

		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return colNames[columnIndex];
		}

		@Override
		public int getRowCount() {
			// One row per overlay, so the row index is the overlay index passed to every plot
			// getter and setter.
			return thePlot.getOverlayCount();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return thePlot.getFileName(rowIndex);
			case 1:
				int gateIndex = thePlot.getGateIndex(rowIndex);
				// A negative gate index means no gate is applied and is shown as "-", the same
				// entry the editor puts at position 0 of its gate list.
				if (gateIndex < 0)
					return "-";
				else
					return thePlot.getGates()[gateIndex];
			case 2:
				// Region visibility belongs to the first overlay only. Other rows show "N/A", and
				// isCellEditable locks them.
				if (rowIndex > 0)
					return "N/A";
				else
					return thePlot.getRegionNamesToDraw();
			case 3:
				int percentage = thePlot.getStep(rowIndex);
				// The plot stores the step value, not an index, so the loop finds its position in
				// mainFrame.step and shows the string at the same position in
				// mainFrame.stepStrings. A value that is not in the array falls back to index 0.
				int indexForPercentage = 0;
				int[] steps = mainFrame.step;
				for (int i = 0; i < steps.length; i++) {
					if (percentage == steps[i])
						indexForPercentage = i;
				}
				return mainFrame.stepStrings[indexForPercentage];
			case 4:
				return thePlot.getParamXLabel(rowIndex);
			case 5:
				return thePlot.getParamYLabel(rowIndex);
			case 6:
				// Dot plots store the color type 0-based: 0 and 1 map directly, and any other
				// value is shown as the third entry, "User-defined Color".
				switch (thePlot.getColorType(rowIndex)) {
				case 0:
					return colorTypes[0];
				case 1:
					return colorTypes[1];
				default:
					return colorTypes[2];
				}
			case 7:
				return thePlot.getUserColor(rowIndex);
			default:
				return "";
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// The file name is never editable. The regions column is editable only on row 0, and
			// only when the plot has at least one region.
			if (columnIndex == 0)
				return false;
			else if ((columnIndex == 2) && (rowIndex > 0))
				return false;
			else if ((columnIndex == 2) && (thePlot.getRaG().getRegionsCount() == 0))
				return false;
			else
				return true;
		}

		@Override
		public void removeTableModelListener(TableModelListener l) {
			listener.remove(l);
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				break;
			case 1:
				// The gate combo has "-" at index 0, so subtracting 1 maps that entry to -1 (no
				// gate) and combo index 3 to gate 2.
				thePlot.setGate(rowIndex, (Integer) aValue - 1);
				break;
			case 2:
				// The value is the index of the region check box the user clicked, or -1 when the
				// clicked box was disabled.
				thePlot.toggleRegionVisibility(rowIndex, (Integer) aValue);
				break;
			case 3:
				// The editor returns the combo position in mainFrame.stepStrings, which is mapped
				// back to the step value stored on the plot.
				Integer newStepIndex = (Integer) aValue;
				thePlot.setStepToShow(rowIndex,
						mainFrame.step[newStepIndex]);
				break;
			case 4:
				// The value is the position of the chosen parameter in getParameters for this row.
				thePlot.setXParameter(rowIndex, (Integer) aValue);
				break;
			case 5:
				thePlot.setYParameter(rowIndex, (Integer) aValue);
				break;
			case 6:
				// Stored as the combo index without an offset, matching the 0-based decoding in
				// getValueAt.
				thePlot.setColorType(rowIndex, (Integer) aValue);
				break;
			case 7:
				// For color columns the editor returns the packed RGB int taken from the color
				// chooser.
				thePlot.setUserColor(rowIndex, (Integer) aValue);
				break;
			}
		}
	}

	/**
	 * The density model has the same first three columns as the dot model. It has no Events
	 * column, uses a gradient list for color, and adds the density type and up to three density
	 * parameters.
	 */
	private class densityTableModel implements TableModel {

		private final ArrayList<TableModelListener> listener = new ArrayList<TableModelListener>();
		private final String[] colNames = {
				"File Name",
				"Gate",
				"Visible Regions",
				"X-Axis",
				"Y-Axis",
				"Gradient type",
				"User color",
				"Density Value",
				"Density Parameter 1",
				"Density Parameter 2",
				"Density Parameter 3" };

		@Override
		public void addTableModelListener(TableModelListener l) {
			listener.add(l);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == 6)
				return ImageIcon.class;
			else
				return String.class;
		}

		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return colNames[columnIndex];
		}

		@Override
		public int getRowCount() {
			return thePlot.getOverlayCount();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return thePlot.getFileName(rowIndex);
			case 1:
				int gateIndex = thePlot.getGateIndex(rowIndex);
				if (gateIndex < 0)
					return "-";
				else
					return thePlot.getGates()[gateIndex];
			case 2:
				if (rowIndex > 0)
					return "N/A";
				else
					return thePlot.getRegionNamesToDraw();
			case 3:
				return thePlot.getParamXLabel(rowIndex);
			case 4:
				return thePlot.getParamYLabel(rowIndex);
			case 5:
				// Density plots store the color type 1-based. Stored value 1 shows "Applied Gate
				// Color -> White", and stored value 5 shows the third gradient.
				return colorTypes[thePlot.getColorType(rowIndex) - 1];
			case 6:
				return thePlot.getUserColor(rowIndex);
			case 7:
				// The negative codes are listed in reverse order of densityTypes. An unknown code
				// shows an empty string.
				switch (thePlot.getDensityType(rowIndex)) {
				case -3:
					return densityTypes[2];
				case -2:
					return densityTypes[1];
				case -1:
					return densityTypes[0];
				default:
					return "";
				}
			case 8:
				int param = thePlot.getDensityParam(1, rowIndex);
				// -1 means no density parameter and is shown as "-". Any other value indexes this
				// row's parameter names.
				if (param == -1)
					return "-";
				else
					return thePlot.getParameters(rowIndex)[param];
			case 9:
				param = thePlot.getDensityParam(2, rowIndex);
				if (param == -1)
					return "-";
				else
					return thePlot.getParameters(rowIndex)[param];
			case 10:
				param = thePlot.getDensityParam(3, rowIndex);
				if (param == -1)
					return "-";
				else
					return thePlot.getParameters(rowIndex)[param];
			default:
				return "";
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// The regions case falls through to return true when row 0 is edited and the plot has
			// regions.
			switch (columnIndex) {
			case 0:
				return false;
			case 2:
				if ((rowIndex > 0) || (thePlot.getRaG().getRegionsCount() == 0))
					return false;
			}
			return true;
		}

		@Override
		public void removeTableModelListener(TableModelListener l) {
			listener.remove(l);
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				break;
			case 1:
				thePlot.setGate(rowIndex, (Integer) aValue - 1);
				break;
			case 2:
				thePlot.toggleRegionVisibility(rowIndex, (Integer) aValue);
				break;
			case 3:
				thePlot.setXParameter(rowIndex, (Integer) aValue);
				break;
			case 4:
				thePlot.setYParameter(rowIndex, (Integer) aValue);
				break;
			case 5:
				// The combo index is 0-based and the plot is 1-based, so index 0 is stored as 1,
				// the inverse of the decoding in getValueAt.
				thePlot.setColorType(rowIndex, (Integer) aValue + 1);
				break;
			case 6:
				thePlot.setUserColor(rowIndex, (Integer) aValue);
				break;
			case 7:
				// Turns combo index 0, 1 or 2 into -1, -2 or -3. For example, choosing "Three
				// parameter values" at index 2 stores -3.
				thePlot.setDensityType(rowIndex, -1 - (Integer) aValue);
				break;
			case 8:
				// The density parameter combo lists "-" before the parameters, so index 0 becomes
				// -1 (none) and index 1 becomes parameter 0.
				thePlot.setDensityParam(1, rowIndex, (Integer) aValue - 1);
				break;
			case 9:
				thePlot.setDensityParam(2, rowIndex, (Integer) aValue - 1);
				break;
			case 10:
				thePlot.setDensityParam(3, rowIndex, (Integer) aValue - 1);
				break;
			}
		}
	}

	private class histogramTableModel implements TableModel {

		private final ArrayList<TableModelListener> listener = new ArrayList<TableModelListener>();

		private final String[] colNames = {
				"File Name",
				"Gate",
				"X-Axis",
				"Line Type",
				"Line Width",
				"Color Type",
				"Line Color",
				FILLED,
				"Fill Color",
				"Scale Type",
				MANUAL };

		@Override
		public void addTableModelListener(TableModelListener l) {
			listener.add(l);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Each class picks a renderer: the line style, line width and both color columns show
			// icons, "filled" shows a check box, and "Manual value" uses the default Integer
			// renderer and editor.
			switch (columnIndex) {
				case 0 : case 1 : case 2 : return String.class;
				case 3 : case 4 : return ImageIcon.class;
				case 5 : return String.class;
				case 6 : return ImageIcon.class;
				case 7 : return Boolean.class ;
				case 8 : return ImageIcon.class;
				case 9 : return String.class;
				case 10 : return Integer.class;
				default : return String.class;
			}
		}

		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return colNames[columnIndex];
		}

		@Override
		public int getRowCount() {
			return thePlot.getOverlayCount();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return thePlot.getFileName(rowIndex);
			case 1:
				int gateIndex = thePlot.getGateIndex(rowIndex);
				if (gateIndex < 0)
					return "-";
				else
					return thePlot.getGates()[gateIndex];
			case 2:
				return thePlot.getParamXLabel(rowIndex);
			case 3:
				// The stored line type and width are indexes into the shared icon arrays of
				// staticImages. The editor fills its image combo from the same arrays, so a combo
				// index maps straight back to a stored index.
				return staticImages.getInstance().lineStyles[thePlot.getLineType(rowIndex)];
			case 4:
				return staticImages.getInstance().lineWidths[thePlot.getLineWidth(rowIndex)];
			case 5:
				// Histograms store the color type 1-based: stored 1 shows "Applied Gate Color",
				// and any other value shows "User-defined Color".
				if (thePlot.getColorType(rowIndex)-1 == 0)
					return colorTypes[0];
				else return colorTypes[1];
			case 6:
				return thePlot.getUserColor(rowIndex);
			case 7:
				return thePlot.isHistogramFilled(rowIndex);
			case 8:
				return thePlot.getFillColor(rowIndex);
			case 9:
				switch (thePlot.getScaleType(rowIndex)) {
				case 0:
					return scaleTypes[0];
				case 1:
					return scaleTypes[1];
				default:
					return scaleTypes[2];
				}
			case 10:
				return thePlot.getManualScale(rowIndex);
			}
			return "";
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the file name is read-only here. Histograms have no region column to lock.
			if (columnIndex == 0)
				return false;
			else
				return true;
		}

		@Override
		public void removeTableModelListener(TableModelListener l) {
			listener.remove(l);
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				break;
			case 1:
				thePlot.setGate(rowIndex, (Integer) aValue - 1);
				break;
			case 2:
				thePlot.setXParameter(rowIndex, (Integer) aValue);
				break;
			case 3:
				// The chosen position in staticImages lineStyles is passed on as the pattern
				// index.
				thePlot.setLinePattern(rowIndex, (Integer) aValue);
				break;
			case 4:
				thePlot.setLineWidth(rowIndex, (Integer) aValue);
				break;
			case 5:
				thePlot.setColorType(rowIndex, (Integer) aValue + 1);
				break;
			case 6:
				thePlot.setUserColor(rowIndex, (Integer) aValue);
				break;
			case 7:
				// Receives the Boolean from JTable's default check-box editor, not from
				// plotTableCellEditor.
				thePlot.setHistogramFilled(rowIndex, (Boolean) aValue);
				break;
			case 8:
				thePlot.setFillColor(rowIndex, (Integer) aValue);
				break;
			case 9:
				thePlot.setScaleType(rowIndex, (Integer) aValue);
				break;
			case 10:
				// Receives the Integer from JTable's default number editor for this Integer-class
				// column.
				thePlot.setManualScale(rowIndex, (Integer) aValue);
				break;
			}
		}
	}

	// ///////////////////////////////////////////////////////
	// inner clas to define the tableCellEditor for the tables
	// ///////////////////////////////////////////////////////

	@SuppressWarnings("unchecked")
	private class plotTableCellEditor extends AbstractCellEditor implements TableCellEditor,
			ActionListener {
		/**
		 * type selects which of the three column layouts getTableCellEditorComponent follows. It
		 * must match the model the constructor installed.
		 */
		private static final int DOT = 0, DENSITY = 2, HISTOGRAMM = 3;
		private int type = 0;
		private final JColorChooser colorChooser = new JColorChooser();
		private final JButton colorButton = new JButton();
		/**
		 * The chooser dialog is modal and uses this editor as its OK listener, so the color button
		 * branch of actionPerformed blocks until the dialog closes.
		 */
		private final JDialog colorDialog = JColorChooser.createDialog(colorButton, "Choose a Color",
				true, colorChooser, this, null);
		/**
		 * Holds the pending edit as an int: a combo index, a clicked region index or a packed RGB
		 * color. It is -1 when nothing has been chosen.
		 */
		private int result = -1;
		private final JComboBox gateCombo, eventCombo, colorTypeCombo, densityCombo, scaleCombo;
		/**
		 * Snapshot of the region names taken when the editor is built. The region column's check
		 * boxes are created from it on every edit.
		 */
		String[] allRegions;
		private final JComboBox stringCombo = new JComboBox(); // ComboBox with String
		private final JComboBox imagesCombo = new JComboBox(); // ComboBox with Images
		/**
		 * Points to whichever combo was last handed out for the parameter, image or region
		 * columns. The final else branch of actionPerformed reads its selected index.
		 */
		private JComboBox multipleCombo;
		private JCheckBox filledBox = new JCheckBox();
		private JTextField manualInput = new JTextField();

		public plotTableCellEditor(int type) {
			this.type = type;
			String[] gates = thePlot.getGates();
			// Puts "-" in front of the gate names, so combo index = gate index + 1. The models
			// undo that offset when they store the gate.
			String[] gateList = new String[gates.length + 1];
			gateList[0] = "-";
			for (int i = 0; i < gates.length; i++)
				gateList[i + 1] = gates[i];
			gateCombo = new JComboBox(gateList);
			gateCombo.setEditable(false);
			gateCombo.addActionListener(this);
			int regionsCount = thePlot.getRaG().getRegionsCount();
			allRegions = new String[regionsCount];
			for (int i = 0; i < regionsCount; i++)
				allRegions[i] = thePlot.getRaG().getRegion(i).getName();
			eventCombo = new JComboBox(mainFrame.stepStrings);
			eventCombo.setEditable(false);
			eventCombo.addActionListener(this);
			colorTypeCombo = new JComboBox(colorTypes);
			colorTypeCombo.setEditable(false);
			colorTypeCombo.addActionListener(this);
			densityCombo = new JComboBox(densityTypes);
			densityCombo.setEditable(false);
			densityCombo.addActionListener(this);
			scaleCombo = new JComboBox(scaleTypes);
			scaleCombo.setEditable(false);
			scaleCombo.addActionListener(this);
			stringCombo.setEditable(false);
			stringCombo.addActionListener(this);
			imagesCombo.setEditable(false);
			imagesCombo.addActionListener(this);
			colorButton.addActionListener(this);
		}

		// ////////////////////////////////////////////////////////////
		// methods from interface CellEditor
		// ////////////////////////////////////////////////////////////

		@Override
		public Object getCellEditorValue() {
			// Returns the pending value and resets it to -1, so one edit's value cannot carry over
			// into the next.
			int toReturn = result;
			result = -1;
			return toReturn;
		}

		// ////////////////////////////////////////////////////////////
		// methods from interface TableCellEditor
		// ////////////////////////////////////////////////////////////

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
				int row, int column) {
			// Each branch shows the current cell value in a combo, or in a color button for color
			// columns, and returns that component. Columns not handled here get null.
			if (type == DOT) {
				switch (column) {
				case 0:
					return null;
				case 1:
					gateCombo.setSelectedItem(value);
					return gateCombo;
				case 2:
					ArrayList toDraw = thePlot.getRegionToDraw();
					JCheckBox[] regionBoxes = new JCheckBox[allRegions.length];
					for (int i = 0; i < allRegions.length; i++) {
						regionBoxes[i] = new JCheckBox(allRegions[i]);
						// A box starts checked when its region is in the plot's draw list. It is
						// disabled when the region's X or Y parameter differs from the axes of
						// overlay 0, so a region can only be toggled on plots with matching axes.
						if (toDraw.contains(thePlot.getRaG().getRegion(i)))
							regionBoxes[i].setSelected(true);
						int x = thePlot.getParamX(0), y = thePlot.getParamY(0);
						if (thePlot.getRaG().getRegion(i).getParamX() != x)
							regionBoxes[i].setEnabled(false);
						if (thePlot.getRaG().getRegion(i).getParamY() != y)
							regionBoxes[i].setEnabled(false);

					}
					// A new check-box combo is built on every edit so the check marks reflect the
					// plot's current draw list.
					multipleCombo = new JComboCheckBox(regionBoxes);
					multipleCombo.addActionListener(this);
					multipleCombo.setActionCommand("Regions");
					return multipleCombo;
				case 3:
					eventCombo.setSelectedItem(value);
					return eventCombo;
				case 4:
					multipleCombo = stringCombo;
					// The shared string combo is refilled with this row's parameter names because
					// overlays can come from files with different parameters.
					multipleCombo.removeAllItems();
					for (String curr : thePlot.getParameters(row))
						multipleCombo.addItem(curr);
					multipleCombo.setActionCommand("X");
					multipleCombo.setSelectedItem(value);
					return multipleCombo;
				case 5:
					multipleCombo = stringCombo;
					multipleCombo.removeAllItems();
					for (String curr : thePlot.getParameters(row))
						multipleCombo.addItem(curr);
					multipleCombo.setActionCommand("Y");
					multipleCombo.setSelectedItem(value);
					return multipleCombo;
				case 6:
					colorTypeCombo.setSelectedItem(value);
					return colorTypeCombo;
				case 7:
					colorButton.setIcon((ImageIcon) value);
					// The swatch's top-left pixel is taken as the starting color. If the icon is
					// not backed by a BufferedImage, result keeps its current value.
					Image img = ((ImageIcon) value).getImage();
					if (img instanceof BufferedImage) {
						result = ((BufferedImage) img).getRGB(0, 0);
					}
					colorButton.setActionCommand("User color");
					return colorButton;
				}
			} else if (type == DENSITY) {
				switch (column) {
				case 0:
					return null;
				case 1:
					gateCombo.setSelectedItem(value);
					return gateCombo;
				case 2:
					ArrayList toDraw = thePlot.getRegionToDraw();
					JCheckBox[] regionBoxes = new JCheckBox[allRegions.length];
					for (int i = 0; i < allRegions.length; i++) {
						regionBoxes[i] = new JCheckBox(allRegions[i]);
						if (toDraw.contains(thePlot.getRaG().getRegion(i)))
							regionBoxes[i].setSelected(true);
						int x = thePlot.getParamX(0), y = thePlot.getParamY(0);
						if (thePlot.getRaG().getRegion(i).getParamX() != x)
							regionBoxes[i].setEnabled(false);
						if (thePlot.getRaG().getRegion(i).getParamY() != y)
							regionBoxes[i].setEnabled(false);
					}
					multipleCombo = new JComboCheckBox(regionBoxes);
					multipleCombo.addActionListener(this);
					multipleCombo.setActionCommand("Regions");
					return multipleCombo;
				case 3:
					multipleCombo = stringCombo;
					multipleCombo.removeAllItems();
					for (String curr : thePlot.getParameters(row))
						multipleCombo.addItem(curr);
					multipleCombo.setActionCommand("X");
					multipleCombo.setSelectedItem(value);
					return multipleCombo;
				case 4:
					multipleCombo = stringCombo;
					multipleCombo.removeAllItems();
					for (String curr : thePlot.getParameters(row))
						multipleCombo.addItem(curr);
					multipleCombo.setActionCommand("Y");
					multipleCombo.setSelectedItem(value);
					return multipleCombo;
				case 5:
					colorTypeCombo.setSelectedItem(value);
					return colorTypeCombo;
				case 6:
					colorButton.setIcon((ImageIcon) value);
					Image img = ((ImageIcon) value).getImage();
					if (img instanceof BufferedImage)
						result = ((BufferedImage) img).getRGB(0, 0);
					colorButton.setActionCommand("User color");
					return colorButton;
				case 7:
					densityCombo.setSelectedItem(value);
					// The selected item is the densityTypes label returned by the model, so the
					// combo index matches the index the model's setValueAt expects.
					return densityCombo;
				case 8:
					multipleCombo = stringCombo;
					multipleCombo.removeAllItems();
					// The "-" entry at index 0 is the no-parameter choice, which is why the model
					// subtracts 1 from the returned index.
					multipleCombo.addItem("-");
					for (String curr : thePlot.getParameters(row))
						multipleCombo.addItem(curr);
					multipleCombo.setActionCommand("D1");
					multipleCombo.setSelectedItem(value);
					return multipleCombo;
				case 9:
					multipleCombo = stringCombo;
					multipleCombo.removeAllItems();
					multipleCombo.addItem("-");
					for (String curr : thePlot.getParameters(row))
						multipleCombo.addItem(curr);
					multipleCombo.setActionCommand("D2");
					multipleCombo.setSelectedItem(value);
					return multipleCombo;
				case 10:
					multipleCombo = stringCombo;
					multipleCombo.removeAllItems();
					multipleCombo.addItem("-");
					for (String curr : thePlot.getParameters(row))
						multipleCombo.addItem(curr);
					multipleCombo.setActionCommand("D3");
					multipleCombo.setSelectedItem(value);
					return multipleCombo;
				}
			} else if (type == HISTOGRAMM) {
				switch (column) {
				case 0:
					return null;
				case 1:
					gateCombo.setSelectedItem(value);
					return gateCombo;
				case 2:
					multipleCombo = stringCombo;
					multipleCombo.removeAllItems();
					for (String curr : thePlot.getParameters(row))
						multipleCombo.addItem(curr);
					multipleCombo.setActionCommand("X");
					multipleCombo.setSelectedItem(value);
					return multipleCombo;
				case 3:
					// The shared image combo is refilled with the same icon array the model uses
					// for display, so combo positions equal stored indexes.
					multipleCombo = imagesCombo;
					multipleCombo.removeAllItems();
					for (ImageIcon curr : staticImages.getInstance().lineStyles)
						multipleCombo.addItem(curr);
					multipleCombo.setActionCommand("Line type");
					multipleCombo.setSelectedItem(value);
					return multipleCombo;
				case 4:
					multipleCombo = imagesCombo;
					multipleCombo.removeAllItems();
					for (ImageIcon curr : staticImages.getInstance().lineWidths)
						multipleCombo.addItem(curr);
					multipleCombo.setActionCommand("Line width");
					multipleCombo.setSelectedItem(value);
					return multipleCombo;
				case 5:
					colorTypeCombo.setSelectedItem(value);
					return colorTypeCombo;
				case 6:
					colorButton.setIcon((ImageIcon) value);
					Image img = ((ImageIcon) value).getImage();
					if (img instanceof BufferedImage)
						result = ((BufferedImage) img).getRGB(0, 0);
					// The line and fill colors share one button. The action command set here tells
					// actionPerformed which column is being edited.
					colorButton.setActionCommand("Line color");
					return colorButton;
				case 8:
					colorButton.setIcon((ImageIcon) value);
					img = ((ImageIcon) value).getImage();
					if (img instanceof BufferedImage)
						result = ((BufferedImage) img).getRGB(0, 0);
					colorButton.setActionCommand("Fill color");
					return colorButton;
				case 9:
					scaleCombo.setSelectedItem(value);
					return scaleCombo;
				}
			}
			return null;
		}

		// ////////////////////////////////////////////////////////////
		// methods from interface ActionListener
		// ////////////////////////////////////////////////////////////

		@Override
		public void actionPerformed(ActionEvent e) {
			// Command checks come before source checks because the color button and the region
			// combo are recognised by their action command. Any event that matches no earlier
			// branch is treated as a pick from multipleCombo.
			if (e.getActionCommand().equals("User color")
					|| e.getActionCommand().equals("Line color")
					|| e.getActionCommand().equals("Fill color")) { // when this
																	// happens
																	// a
																	// colorChooser
																	// has to
																	// be opened
				colorChooser.setColor(result);
				colorDialog.setVisible(true);
				result = colorChooser.getColor().getRGB();
				fireEditingStopped();
			}

			else if (e.getActionCommand().equals("OK")) {
				// Handles the chooser dialog's OK listener that was registered in createDialog.
				result = colorChooser.getColor().getRGB();
				fireEditingStopped();
			}

			else if (e.getActionCommand().equals("Regions")) {
				// Defaults to -1 so a click on a disabled region box still ends the edit but
				// reports no region.
				result = -1;
				Object source = e.getSource();
				if (source instanceof JComboCheckBox) {
					JComboCheckBox check = (JComboCheckBox) source;
					JCheckBox jcb = (JCheckBox) check.getSelectedItem();
					if (jcb.isEnabled()) {
						// The clicked box's index is reported, and its check mark is flipped
						// locally so the combo shows the new state before the plot redraws.
						result = check.getSelectedIndex();
						jcb.setSelected(!jcb.isSelected());
					}
				}
				fireEditingStopped();
			}

			else if (e.getSource() == gateCombo) {
				// The raw combo index is reported. The table model removes the "-" offset.
				result = gateCombo.getSelectedIndex();
				fireEditingStopped();
			}

			else if (e.getSource() == eventCombo) {
				result = eventCombo.getSelectedIndex();
				fireEditingStopped();
			}

			else if (e.getSource() == colorTypeCombo) {
				result = colorTypeCombo.getSelectedIndex();
				fireEditingStopped();
			}

			else if (e.getSource() == densityCombo) {
				result = densityCombo.getSelectedIndex();
				fireEditingStopped();
			}

			else if (e.getSource() == scaleCombo) {
				result = scaleCombo.getSelectedIndex();
				fireEditingStopped();
			} else {
				// Covers the shared parameter and image combos, whose positions match the
				// parameter list or icon array they were filled from.
				result = multipleCombo.getSelectedIndex();
				fireEditingStopped();
			}
		}

		/**
		 * A combo whose items are JCheckBox objects. Its renderer draws the boxes themselves
		 * instead of their text.
		 */
		private class JComboCheckBox extends JComboBox {
			@SuppressWarnings("unused")
			private int clickedItem = -1;

			public JComboCheckBox(JCheckBox[] items) {
				super(items);
				init();
			}

			private void init() {
				setRenderer(new ComboBoxRenderer());
			}

			@SuppressWarnings("rawtypes")
			private class ComboBoxRenderer implements ListCellRenderer {
				private JLabel label;

				public ComboBoxRenderer() {
					label = new JLabel();
					JComboCheckBox.this.setOpaque(true);
				}

				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index,
						boolean isSelected, boolean cellHasFocus) {
					// Check-box items are returned as the rendered component after being painted
					// with the list's selection or normal colors. Any other value is shown as text
					// on a reusable label.
					if (value instanceof Component) {
						Component c = (Component) value;
						if (isSelected) {
							c.setBackground(list.getSelectionBackground());
							c.setForeground(list.getSelectionForeground());
						} else {
							c.setBackground(list.getBackground());
							c.setForeground(list.getForeground());
						}
						return c;
					} else {
						label.setText(value.toString());
						return label;
					}
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// methods from ActionListener implementation
	// //////////////////////////////////////////////////////////////////////////////
	// when this is called, an action by the user has to be managed
	@Override
	public void actionPerformed(ActionEvent e) {

		// tells the dialog to close if the user has clicked the corresponding
		// button
		if (e.getActionCommand().equals(CLOSE)) {
			// Hiding the modal dialog lets the pending showDialog call return. Edits have already
			// been written to the plot.
			theDialog.setVisible(false);
			return;
		}

		if (e.getActionCommand().equals(ADD)) {
			ArrayList<FCS_data> correctFiles = new ArrayList<>();
			// A null result skips the whole add step. Entries that are not plain files are skipped
			// inside the loop.
			File[] toOpen = Fileservice.getFiles();
			if ((toOpen != null)) {
				boolean couldntOpen = false, notFCS = false;
				for (File current : toOpen) {
					if (current.isFile()) {
						FCS_data theData = null;
						try {
							// Each file is opened against the document's data files and
							// compensations. A failure is only recorded, so the rest of the files
							// are still tried.
							theData = FCS_data.openFCS_data(current, documentDatafiles, documentCompensations, true);
						} catch (IOException io) {
							theData = null;
							couldntOpen = true;
						} catch (DataFormatException de) {
							theData = null;
							notFCS = true;
						}
						if (theData != null)
							correctFiles.add(theData);
					}
				}
				// One message sums up every failure: either kind alone gets its own text, and both
				// together get the combined text.
				if (couldntOpen || notFCS) {
					String message = "";
					if (couldntOpen)
						message = "One or more file(s) could not be opened!";
					if (notFCS)
						message = "Fileformat of one or more file(s) not supported!";
					if (couldntOpen && notFCS)
						message = "One or more file(s) could not be opened!\nFileformat of one or more file(s) not supported!";
					JOptionPane.showMessageDialog(null, message, "File Error", JOptionPane.ERROR_MESSAGE);
				}
				// Overlays are added only after every file has been tried. The table is then
				// refreshed once with a whole-model event, because the models never notify their
				// own listeners.
				if (correctFiles.size() > 0) {
					for(FCS_data currentData : correctFiles)
						thePlot.addOverlay(currentData);
					theTable.tableChanged(new TableModelEvent(theTableModel));
				}
			}
		}

		if (e.getActionCommand().equals(REMOVE)) {
			int index = theTable.getSelectedRow();

			// Removal needs a selected row and more than one row, so the plot always keeps at
			// least one overlay.
			if ((theTable.getRowCount() > 1) && index > -1) {
				thePlot.removeOverlay(index);
				theTable.tableChanged(new TableModelEvent(theTableModel));
			}
			return;
		}

		if (e.getActionCommand().equals(UP)) {
			int index = theTable.getSelectedRow();
			if (index > -1) {
				// The selected overlay swaps places with the previous one. The same full refresh
				// follows so every row re-reads its overlay.
				thePlot.moveOverlay(index, index - 1);
				theTable.tableChanged(new TableModelEvent(theTableModel));
			}
			return;
		}

		if (e.getActionCommand().equals(DOWN)) {
			int index = theTable.getSelectedRow();
			if (index > -1) {
				// Moves the selected overlay one position toward the end and then redraws all
				// rows.
				thePlot.moveOverlay(index, index + 1);
				theTable.tableChanged(new TableModelEvent(theTableModel));

			}
			return;
		}
	}
	// //////////////////////////////////////////////////////////////////////////////
	// methods from WindowListener implementation
	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
	}

	// hides the dialog when it is closed
	@Override
	public void windowClosed(WindowEvent e) {
		// With DISPOSE_ON_CLOSE set, this runs after the close button disposes the window. Hiding
		// it as well ends the modal wait in showDialog, just as OK does.
		theDialog.setVisible(false);
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

}
