/*
 * Builds the application window: a tool bar of toggle buttons that set the document's current
 * tool, four menus whose items all report to this frame, and a scroll pane showing the current
 * document. Each menu item's label is also its action command, so perform switches on those label
 * strings, and actionPerformed turns any exception a command throws into an error dialog. Opening
 * a .fcx file replaces the shown document through setDocument, which also resets the tool to
 * selection and rebuilds the title. Other files are loaded as FCS data into whichever document is
 * current at that moment. main builds the frame on the Swing event thread and opens any files
 * named as arguments.
 */
package GallaVex.GUI;

import GallaVex.FACS_objects.FACS_panel;
import GallaVex.FACS_objects.FACS_plot;
import GallaVex.FACS_objects.FACS_statistics;
import GallaVex.FCS.FCS_RegionGatesHolder;
import GallaVex.FCS.FCS_gate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import dorbeVan.Fileservice;
import dorbeVan.customCursors;
import dorbeVan.staticImages;

/**
 * The main window: one document page in a scroll pane, the tool bar and the menus.
 */
public class mainFrame extends JFrame implements ActionListener {

	/**
	 * Percent of the events a dot plot shows; stepStrings names them in the same order.
	 */
	public static final int[] step = {100, 50, 20, 10, 5, 2, 1};
	public static final String[] stepStrings = {"100%", "50%", "20%", "10%", "5%", "2%", "1%"};

	/**
	 * Not final because setDocument replaces it. The scroll pane is built around the first
	 * document, and later documents are swapped into its viewport.
	 */
	private FACS_document theDocument = new FACS_document();
	private final JScrollPane theScroller = new JScrollPane(theDocument);
	/**
	 * Kept as a field so that setDocument can switch the tool bar back to selection whenever a
	 * document is shown.
	 */
	private final JToggleButton selectionButton;

	/**
	 * A JMenuItem's action command defaults to its text, so each string here is both the visible
	 * label and the case that perform matches. Changing one changes both.
	 */
	private static final String OPEN_FCS = "Open FCS files...", OPEN_DOC = "Open document...",
			SAVE_DOC = "Save document...", EXPORT_PNG = "Export PNG...", EXPORT_SVG = "Export SVG...",
			EXIT = "Exit", COPY = "Copy", PASTE = "Paste", DELETE = "Delete",
			FORMAT = "Format plot...", STATISTICS = "Statistics...", NEW_GATE = "New gate...",
			VIEW_DATA = "View data...", ATTACH = "Attach parameters...";

	public mainFrame() {
		setIconImages(staticImages.getInstance().iconList);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLayout(new BorderLayout());

		staticImages images = staticImages.getInstance();
		JToolBar theTools = new JToolBar();
		ButtonGroup toolGroup = new ButtonGroup();
		// This must be assigned before setDocument runs at the end of the constructor, because
		// setDocument calls setSelected on it.
		selectionButton = addTool(theTools, toolGroup, "Selection", images.selection_image, images.selected_selection_image, customCursors.selectionCursor);
		addTool(theTools, toolGroup, "Dot plot", images.dotPlot_image, images.selected_dotPlot_image, customCursors.plotCursor);
		addTool(theTools, toolGroup, "Density plot", images.densityPlot_image, images.selected_densityPlot_image, customCursors.densityCursor);
		addTool(theTools, toolGroup, "Histogram", images.histogram_image, images.selected_histogram_image, customCursors.histogramCursor);
		addTool(theTools, toolGroup, "Quadrant", images.quadrant_image, images.selected_quadrant_image, customCursors.quadrantCursor);
		addTool(theTools, toolGroup, "Marker", images.marker_image, images.selected_marker_image, customCursors.markerCursor);
		addTool(theTools, toolGroup, "Region", images.region_image, images.selected_region_image, customCursors.regionCursor);
		// setSelected does not fire an ActionEvent, so it does not set the tool itself. The
		// setDocument call below sets the selection tool explicitly.
		selectionButton.setSelected(true);
		add(theTools, BorderLayout.NORTH);
		add(theScroller, BorderLayout.CENTER);

		JMenuBar theMenu = new JMenuBar();
		theMenu.add(menu("File", OPEN_FCS, OPEN_DOC, SAVE_DOC, EXPORT_PNG, EXPORT_SVG, EXIT));
		theMenu.add(menu("Edit", COPY, PASTE, DELETE));
		theMenu.add(menu("Plot", FORMAT, STATISTICS, NEW_GATE));
		theMenu.add(menu("Data", VIEW_DATA, ATTACH));
		setJMenuBar(theMenu);

		// Called with the field's own value to run the shared setup: it fills the viewport, sets
		// the tool and builds the title.
		setDocument(theDocument);
		setSize(1000, 750);
		setLocationByPlatform(true);
	}

	private JToggleButton addTool(JToolBar paramBar, ButtonGroup paramGroup, String paramName, ImageIcon paramIcon, ImageIcon paramSelected, final int paramTool) {
		JToggleButton button = new JToggleButton(paramIcon);
		button.setSelectedIcon(paramSelected);
		button.setToolTipText(paramName);
		// The lambda reads the theDocument field when clicked, not when built, so after a document
		// is replaced the tool goes to the new one.
		button.addActionListener(e -> theDocument.setCurrentTool(paramTool));
		paramGroup.add(button);
		paramBar.add(button);
		return button;
	}

	private JMenu menu(String paramName, String... paramItems) {
		JMenu theMenu = new JMenu(paramName);
		for (String item : paramItems) {
			JMenuItem menuItem = new JMenuItem(item);
			// Every item shares this frame as its listener, and perform tells them apart by their
			// text.
			menuItem.addActionListener(this);
			theMenu.add(menuItem);
		}
		return theMenu;
	}

	private void setDocument(FACS_document paramDocument) {
		theDocument = paramDocument;
		theScroller.setViewportView(theDocument);
		selectionButton.setSelected(true);
		theDocument.setCurrentTool(customCursors.selectionCursor);
		// The title comes from the document's name, so it is rebuilt on every swap and again after
		// saving.
		setTitle("GallaVex - " + theDocument.getName());
	}

	/**
	 * .fcx files are opened as documents, all others as FCS data.
	 */
	public void openFiles(File[] paramFiles) {
		// Each .fcx is opened as soon as it is met, so a later one replaces an earlier one. The
		// FCS files are loaded afterwards into the document current at that point. For example,
		// with a.fcs and b.fcx, a.fcs goes into the document read from b.fcx.
		ArrayList<File> fcsFiles = new ArrayList<>();
		for (File current : paramFiles) {
			// The test is case-insensitive, so "RUN.FCX" also opens as a document.
			if (current.getName().toLowerCase().endsWith(".fcx")) {
				openDocument(current);
			} else {
				fcsFiles.add(current);
			}
		}
		// openFCSfiles returns the names it could not read, and all of them are reported together
		// in one dialog.
		ArrayList<String> failed = theDocument.openFCSfiles(fcsFiles.toArray(new File[0]));
		if (!failed.isEmpty()) {
			error("These files could not be opened as FCS data:\n" + String.join("\n", failed));
		}
	}

	private void openDocument(File paramFile) {
		try {
			// If open throws, setDocument is never reached and the current document stays shown.
			setDocument(FACS_document.open(paramFile));
		} catch (Exception ex) {
			error("The document " + paramFile.getName() + " could not be opened:\n" + ex);
		}
	}

	private void error(String paramMessage) {
		JOptionPane.showMessageDialog(this, paramMessage, "GallaVex", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Returns the first plot in selection order, or null when the selection holds no plot.
	 */
	private FACS_plot selectedPlot() {
		for (FACS_panel p : theDocument.getSelection()) {
			if (p instanceof FACS_plot) {
				return (FACS_plot) p;
			}
		}
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			perform(e.getActionCommand());
		} catch (Exception ex) {
			error(e.getActionCommand() + " failed:\n" + ex);
		}
	}

	/**
	 * Each chooser result is checked for null, and a null file or file list skips the command
	 * without any message.
	 */
	private void perform(String paramCommand) throws Exception {
		File theFile;
		switch (paramCommand) {
		case OPEN_FCS:
			File[] files = Fileservice.getFiles();
			if (files != null) {
				openFiles(files);
			}
			break;
		case OPEN_DOC:
			theFile = Fileservice.getFileForLoad(true);
			if (theFile != null) {
				openDocument(theFile);
			}
			break;
		case SAVE_DOC:
			theFile = Fileservice.getFileForSave(theDocument.getName(), true);
			if (theFile != null) {
				// The extension is appended only when it is missing: "run" becomes "run.fcx",
				// while "run.FCX" is kept as it is.
				if (!theFile.getName().toLowerCase().endsWith(".fcx")) {
					theFile = new File(theFile.getPath() + ".fcx");
				}
				theDocument.save(theFile);
				setTitle("GallaVex - " + theDocument.getName());
			}
			break;
		case EXPORT_PNG:
			theFile = Fileservice.getFileForSave("page.png", false);
			if (theFile != null) {
				theDocument.exportPNG(theFile);
			}
			break;
		case EXPORT_SVG:
			theFile = Fileservice.getFileForSave("page.svg", false);
			if (theFile != null) {
				theDocument.exportSVG(theFile);
			}
			break;
		case EXIT:
			// dispose runs before System.exit, so the window is released before the process ends.
			dispose();
			System.exit(0);
			break;
		case COPY:
			theDocument.copySelection();
			break;
		case PASTE:
			theDocument.paste();
			break;
		case DELETE:
			theDocument.deleteSelection();
			break;
		case FORMAT:
			formatPlot();
			break;
		case STATISTICS:
			editStatistics();
			break;
		case NEW_GATE:
			newGate();
			break;
		case VIEW_DATA:
			new viewRawDataDialog(this).showDialog(theDocument.getDatafiles(), theDocument.getName());
			break;
		case ATTACH:
			new attachParameterDialog(theDocument, this).showDialog();
			break;
		}
	}

	private void formatPlot() {
		FACS_plot plot = selectedPlot();
		if (plot == null) {
			error("Please select a plot first.");
			return;
		}
		new plotFormatDialog(plot, theDocument.getDatafiles(), theDocument.getCompensations(), theDocument.getGradientNames()).showDialog();
		// The plot is redrawn after showDialog returns, using whatever settings the dialog left on
		// it.
		plot.refreshPlot();
	}

	/**
	 * A selected plot gets a new statistics panel; selected statistics panels get new columns.
	 */
	private void editStatistics() throws Exception {
		// One shared dialog instance serves both cases, and isOK is read after editStats to tell
		// confirm from cancel.
		statisticsDialog theDialog = statisticsDialog.getInstance();
		ArrayList<FACS_statistics> stats = new ArrayList<>();
		for (FACS_panel p : theDocument.getSelection()) {
			if (p instanceof FACS_statistics) {
				stats.add((FACS_statistics) p);
			}
		}
		FACS_plot plot = selectedPlot();
		if (!stats.isEmpty()) {
			// common starts with every bit set and is ANDed, while any starts empty and is ORed.
			// For descriptors 0b0110 and 0b0011 this gives common 0b0010 and any 0b0111, so any &
			// ~common = 0b0101 marks the bits that only some panels have.
			int common = ~0, any = 0;
			for (FACS_statistics s : stats) {
				common &= s.getStatisticsDescriptor();
				any |= s.getStatisticsDescriptor();
			}
			// On confirm, every selected statistics panel gets the same descriptor, which replaces
			// the mixed bits.
			int newStats = theDialog.editStats(common, any & ~common);
			if (theDialog.isOK()) {
				for (FACS_statistics s : stats) {
					s.setStatisticsDescriptor(newStats);
				}
			}
		} else if (plot != null) {
			int newStats = theDialog.editStats(null, 0);
			if (theDialog.isOK()) {
				// The new panel is built from the plot's own quadrant, markers and region/gate
				// holder, and is then made the plot's child.
				FACS_statistics s = new FACS_statistics(theDocument, plot, newStats, plot.getQuadrant(), plot.getMarkers(), plot.getRaG(), true);
				plot.addChild(s);
				// a little room for the selection border, so the table keeps its preferred layout
				s.setSize(s.getPreferredSize().width + 10, s.getPreferredSize().height + 10);
				// Placed 10 pixels to the right of the plot, with its top aligned to the plot's
				// top.
				theDocument.addPanel(s, new Point(plot.getX() + plot.getWidth() + 10, plot.getY()));
			}
		} else {
			error("Please select a plot or statistics panels first.");
		}
	}

	private void newGate() {
		FCS_RegionGatesHolder theRaG = theDocument.getRaG();
		JTextField name = new JTextField();
		JTextField strategy = new JTextField();
		JPanel input = new JPanel(new GridLayout(0, 1));
		input.add(new JLabel("Name:"));
		input.add(name);
		input.add(new JLabel("Strategy (e.g. R0 and not R1), regions and gates: " + regionAndGateNames(theRaG)));
		input.add(strategy);
		if (JOptionPane.showConfirmDialog(this, input, "New gate", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		// A blank or whitespace-only name is rejected before the color chooser opens. An empty
		// strategy is not rejected here.
		if (name.getText().trim().isEmpty()) {
			error("A gate needs a name.");
			return;
		}
		// showDialog returns null on cancel, and red is then used in its place.
		Color color = JColorChooser.showDialog(this, "Gate color", Color.red);
		FCS_gate theGate = new FCS_gate(name.getText(), theRaG);
		theGate.setStrategy(strategy.getText());
		theGate.setColor(color == null ? Color.red : color);
		theRaG.add(theGate);
		// The check comes after add, so a gate whose strategy is not valid still stays in the
		// holder. Only a message is shown.
		if (!theGate.isValid()) {
			error("The strategy \"" + strategy.getText() + "\" of gate " + theGate.getName() + " is not valid.");
		}
		// Plots are refreshed whether the strategy was valid or not.
		theDocument.refreshPlots();
	}

	/**
	 * Lists regions first and then gates, separated by commas. With neither, it returns an empty
	 * string.
	 */
	private static String regionAndGateNames(FCS_RegionGatesHolder paramRaG) {
		ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < paramRaG.getRegionsCount(); i++) {
			names.add(paramRaG.getRegion(i).getName());
		}
		for (int i = 0; i < paramRaG.getGatesCount(); i++) {
			names.add(paramRaG.getGate(i).getName());
		}
		return String.join(", ", names);
	}

	public static void main(final String[] args) {
		SwingUtilities.invokeLater(() -> {
			mainFrame theFrame = new mainFrame();
			theFrame.setVisible(true);
			if (args.length > 0) {
				// Arguments are made absolute against the working directory before openFiles
				// splits them into documents and FCS data.
				theFrame.openFiles(Arrays.stream(args).map(s -> new File(s).getAbsoluteFile()).toArray(File[]::new));
			}
		});
	}
}
