package GallaVex.GUI;

import GallaVex.FCS.FCS_data;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

//viewing raw data
public class viewRawDataDialog implements ActionListener, WindowListener,
		ListSelectionListener
{

	/**
	 * Split panel containing files (left) and data (right)
	 */
	private final JSplitPane tableHolder;

	/**
	 * Split pane containing parameters (header, files)
	 */
	private final JSplitPane paramHolder;

	/**
	 * List containing the file names
	 */
	private final JList fileList;

	/**
	 * table containing the raw events
	 */
	private final JTable rawEventsTable;
	private final JTable compEventsTable;
	private final JTable displayEventsTable;

	/**
	 * table containing the header
	 */
	private final JTable headerTable;

	/**
	 * Table model for rawEventsTable
	 */
	private final eventsTableManager rawEventsTableModel;
	private final eventsTableManager compEventsTableModel;
	private final eventsTableManager displayEventsTableModel;

	/**
	 * List of fcs files the dialog is looking at
	 */
	private List<FCS_data> theFiles;

	/**
	 * Close button and its action command
	 */
	private final static String CLOSE = "CLOSE";
	private final JButton CLOSE_Button = new JButton("Close Dialog");

	/**
	 * The dialog window
	 */
	private final JDialog theDialog;

	private final String headerColumns[] = { "Description", "Label", "Value" };
	private final Class headerClasses[] = { String.class, String.class,
			String.class };
	/**
	 * table model: description, label value
	 */
	private final String columnNames[] = { "Description", "Key", "Content" };

	private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
	private mainFrame theFrame;

	/**
	 * CTOR Builds the dialog
	 */
	public viewRawDataDialog(mainFrame paramFrame)
	{
		theFrame = paramFrame;
		theDialog = new JDialog();
		theDialog.setModal(true);
		theDialog.setTitle("View data");
		theDialog.setLayout(new BorderLayout());
		theDialog.addWindowListener(this);
		theDialog.setLocationByPlatform(true);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(CLOSE_Button);
		CLOSE_Button.setActionCommand(CLOSE);
		CLOSE_Button.addActionListener(this);
		theDialog.add(buttonPanel, BorderLayout.SOUTH);

		// Disposing fires windowClosed, which drops the file and frame references.
		theDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// panel containing files
		fileList = new JList();
		fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fileList.addListSelectionListener(this);
		final JScrollPane fileScroller = new JScrollPane(fileList);

		// middle: measures table
		rawEventsTableModel = new eventsTableManager(eventsTableManager.RAW);
		rawEventsTable = new JTable(rawEventsTableModel);
		// With auto-resize off, the many parameter columns keep their width and scroll sideways
		// instead of being squeezed.
		rawEventsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		final JScrollPane rawEventsScroller = new JScrollPane(rawEventsTable);

		compEventsTableModel = new eventsTableManager(eventsTableManager.CALC);
		compEventsTable = new JTable(compEventsTableModel);
		compEventsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		final JScrollPane compEventsScroller = new JScrollPane(compEventsTable);

		displayEventsTableModel = new eventsTableManager(eventsTableManager.DISPLAY);
		displayEventsTable = new JTable(displayEventsTableModel);
		displayEventsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		final JScrollPane displayEventsScroller = new JScrollPane(
				displayEventsTable);

		// top: header
		headerTable = new JTable();
		// A null default editor makes header cells read-only, even though DefaultTableModel
		// reports them editable. It stays on the table when the model is replaced later.
		headerTable.setDefaultEditor(Object.class, null);
		final JScrollPane headerScroller = new JScrollPane(headerTable);

		// events and header difference
		JTabbedPane eventsHolder = new JTabbedPane();
		eventsHolder.add("Events as in file", rawEventsScroller);
		eventsHolder.add("Events for calculation", compEventsScroller);
		eventsHolder.add("Events as displayed", displayEventsScroller);

		paramHolder = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				headerScroller, eventsHolder);
		paramHolder.setDividerSize(2);
		paramHolder.setContinuousLayout(true);
		final JPanel propertiesHolder = new JPanel(new BorderLayout());
		propertiesHolder.add(paramHolder, BorderLayout.CENTER);

		tableHolder = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, fileScroller,
				propertiesHolder);
		tableHolder.setDividerSize(2);
		tableHolder.setContinuousLayout(true);
		theDialog.add(tableHolder, BorderLayout.CENTER);

		theDialog.setLocationByPlatform(true);
		// Pixel positions: the file list gets 120 and the header table 250.
		tableHolder.setDividerLocation(120);
		paramHolder.setDividerLocation(250);
		theDialog.setSize(800, 300);
	}

	/**
	 * Displays the dialog for viewing the files list
	 */
	public boolean showDialog(List<FCS_data> documentDatafiles, String docName)
	{
		theFiles = documentDatafiles;
		String todisplay[] = new String[theFiles.size()];
		for (int i = 0; i < todisplay.length; i++)
			todisplay[i] = theFiles.get(i).getDataFileName();
		fileList.setListData(todisplay);
		if (todisplay.length > 0)
			fileList.setSelectedIndex(0);
		theDialog.setTitle("Datafiles in: " + docName);
		// The dialog is modal, so this returns only after it closes. The result is always true.
		theDialog.setVisible(true);
		return true;
	}

	/**
	 * handle Button presses
	 */
	public void actionPerformed(ActionEvent e)
	{
		// here if the button is pressed
		if (e.getActionCommand().equals(CLOSE))
		{
			// Dispose also triggers windowClosed, which repeats this cleanup.
			theDialog.setVisible(false);
			theFiles = null;
			theFrame = null;
			theDialog.dispose();
			return;
		}
	}

	/**
	 * ignored
	 */
	public void windowOpened(WindowEvent e)
	{
	}

	/**
	 * ignored
	 */
	public void windowClosing(WindowEvent e)
	{
	}

	/**
	 * as close
	 */
	public void windowClosed(WindowEvent e)
	{
		theDialog.setVisible(false);
		theFiles = null;
		theFrame = null;
		theDialog.dispose();
	}

	/**
	 * ignored
	 */
	public void windowIconified(WindowEvent e)
	{
	}

	/**
	 * ignored
	 */
	public void windowDeiconified(WindowEvent e)
	{
	}

	/**
	 * ignored
	 */
	public void windowActivated(WindowEvent e)
	{
	}

	/**
	 * ignored
	 */
	public void windowDeactivated(WindowEvent e)
	{
	}

	/**
	 * When the selection changes in the list, populate the header table and
	 * the events tables
	 */
	public void valueChanged(ListSelectionEvent ignored)
	{
		// -1 means nothing is selected. The first file is shown instead; with no files there is
		// nothing to show.
		if (theFiles.isEmpty())
			return;
		int selected = fileList.getSelectedIndex();
		if (selected < 0)
			selected = 0;
		FCS_data currentFile = theFiles.get(selected);
		ArrayList<String> keyDescriptions = currentFile
				.getKeywordsDescription();
		ArrayList<String> keyItems = currentFile.getKeywordsTEXT();
		ArrayList<String> valueItems = currentFile.getValuesTEXT();
		// Rows follow the keyword count. The description and value lists are read at the same
		// index, so they must be at least as long.
		String data[][] = new String[keyItems.size()][3];
		for (int i = 0; i < data.length; i++)
		{
			data[i][0] = keyDescriptions.get(i);
			data[i][1] = keyItems.get(i);
			data[i][2] = valueItems.get(i);
		}

		// A new model for each file. The column names come from columnNames, not headerColumns.
		headerTable.setModel(new DefaultTableModel(data, columnNames));
		rawEventsTableModel.setDataFile(currentFile);
		compEventsTableModel.setDataFile(currentFile);
		displayEventsTableModel.setDataFile(currentFile);

	}

	/**
	 * Implement the events table model
	 * 
	 */
	private class eventsTableManager implements TableModel
	{
		/**
		 * listeners
		 */
		private final ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

		/**
		 * current file
		 */
		private FCS_data currentFile;

		/**
		 * Modes
		 */
		private final static int RAW = 0;
		private final static int CALC = 1;
		private final static int DISPLAY = 2;
		private int type = RAW;

		/**
		 * CTOR
		 */
		public eventsTableManager(int setType)
		{
			type = setType;
		}

		/**
		 * Sets the data file and refreshes the table
		 * 
		 * @param newFile
		 *            - a FCS-data file
		 */
		public void setDataFile(FCS_data newFile)
		{
			currentFile = newFile;
			// A null event makes JTable treat this as a structure change. It rebuilds the columns,
			// which is needed because the parameter count changes from file to file.
			for (TableModelListener listener : listeners)
				listener.tableChanged(null);
		}

		/**
		 * return the row count of the table, according to the file
		 */
		public int getRowCount()
		{
			if (currentFile != null)
				return currentFile.getEventCount();
			return 0;
		}

		/**
		 * returns the column count of the table, according to the file and type
		 */
		public int getColumnCount()
		{
			if (currentFile != null)
			{
				// One extra column holds the row number. With 6 parameters, for example, the table
				// has 7 columns. RAW counts only the raw parameters, the other modes count all of
				// them.
				if (type == RAW)
					return currentFile.getRawParameterCount() + 1;// for
																	// counting
				else
					return currentFile.getTotalParameterCount() + 1;// for
																	// counting
			}
			return 0;
		}

		public String getColumnName(int columnIndex)
		{
			if (currentFile == null)
				return null;
			if (columnIndex == 0)
				return "#";
			// Shifted by one because column 0 is the "#" row number.
			return currentFile.getParameterLabel(columnIndex - 1);
		}

		public Class<?> getColumnClass(int columnIndex)
		{
			if (columnIndex == 0)
				return Integer.class;
			return Double.class;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}

		/***
		 * Returns the value, according to the given column {@link #getColumnClass(int)}
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			if (currentFile == null)// no file set yet
				return null;
			if (columnIndex == 0)
				return rowIndex;
			// Column 0 is taken by the row number, so parameter columns start at index columnIndex
			// - 1.
			if (type == RAW)
				return currentFile.getRawEvent(rowIndex)[columnIndex - 1];
			else if (type == CALC) {
				 // getEvents(row, 1) asks for one event; [0] selects that single event.
				 return currentFile.getEvents(rowIndex,
							1)[FCS_data.EVENT_FOR_CALCULATION][0][columnIndex - 1];
			} else {
				 return currentFile.getEvents(rowIndex,
							1)[FCS_data.EVENT_FOR_DISPLAY][0][columnIndex - 1];
			}
		}

		/**
		 * sets the given value at the given column
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			// no set for now
		}

		/**
		 * Adds the given listener to the track
		 */
		public void addTableModelListener(TableModelListener l)
		{
			listeners.add(l);
		}

		/**
		 * Removes the given listener from the track
		 */
		public void removeTableModelListener(TableModelListener l)
		{
			listeners.remove(l);
		}

	}
}
