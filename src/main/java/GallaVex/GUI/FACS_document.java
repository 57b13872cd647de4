/*
 * Holds the document's data files, compensations, color gradients and one shared region and gate
 * holder, and lays plots and statistics panels out on a page without a layout manager. The
 * selection list drives moving, copying and deleting panels. Copy keeps duplicates in the private
 * clipboard, and each paste places fresh duplicates one step further away. The page can be
 * exported as PNG or SVG. save writes a length-prefixed XML block followed by each data file's
 * attached data, and open must read them back in that same order.
 */
package GallaVex.GUI;

import GallaVex.FACS_objects.FACS_panel;
import GallaVex.FACS_objects.FACS_plot;
import GallaVex.FACS_objects.FACS_statistics;
import GallaVex.FCS.FCS_RegionGatesHolder;
import GallaVex.FCS.FCS_data;
import GallaVex.FCS.rawData.FCS_data_factory;
import GallaVex.FCS.rawData.FCS_datafile;
import GallaVex.Transform.Compensation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dorbeVan.ImageExporter;
import dorbeVan.SVG_Exporter;
import dorbeVan.customCursors;
import dorbeVan.privateClipboard;
import dorbeVan.staticMethods;

/**
 * The white page holding the plots and statistics panels, with the data files, compensations,
 * color gradients and the regions and gates that its plots share.
 */
public class FACS_document extends JPanel {

	/**
	 * Passed to FCS_data when files are opened or loaded. save writes each file's XML and attached
	 * data in this list's order, and open matches the attached blocks to data files by that
	 * position.
	 */
	private final ArrayList<FCS_data> theDatafiles = new ArrayList<>();
	/**
	 * save gives each compensation its position in this list as an index, and the data files get
	 * the whole list on both save and open.
	 */
	private final ArrayList<Compensation> theCompensations = new ArrayList<>();
	/**
	 * The constructor starts it with one rainbow gradient, and open replaces that only when the
	 * saved document lists gradients.
	 */
	private final ArrayList<colorGradient> theGradients = new ArrayList<>();
	/**
	 * Not final because open swaps in the loaded holder when the saved document has one.
	 */
	private FCS_RegionGatesHolder theRaG = new FCS_RegionGatesHolder();
	/**
	 * Kept in step with each panel's own selected flag only when changes go through select,
	 * addToSelection and clearSelection.
	 */
	private final ArrayList<FACS_panel> theSelection = new ArrayList<>();
	/**
	 * One of the customCursors tool ids; pageClicked branches on it.
	 */
	private int currentTool = customCursors.selectionCursor;
	/**
	 * Null until save or open sets it, so getName shows "Untitled" until then.
	 */
	private File documentFile = null;
	/**
	 * What this document last put on the clipboard, and the plot of each copied statistics panel.
	 */
	private ArrayList<FACS_panel> copiedPanels = null;
	/**
	 * Parallel to copiedPanels: entry i is the plot that had copied panel i as a child, or null.
	 * paste skips entries whose plot is no longer on the page.
	 */
	private final ArrayList<FACS_plot> copiedParents = new ArrayList<>();
	/**
	 * Pastes since the last copy. Each paste shifts copies by PASTE_OFFSET times this, so the
	 * first lands 20,20 away and the second 40,40.
	 */
	private int pasteCount = 0;

	/**
	 * Also the gap between plots in openFCSfiles and the margin pageChanged leaves past the
	 * farthest panel.
	 */
	private static final int PASTE_OFFSET = 20;
	public static final String XML_name = "FACS_document";
	private static final String XML_path = "Path";
	private static final String XML_separator = "Separator";
	private static final String XML_comps = "Compensations";
	private static final String XML_gradients = "Gradients";
	private static final String XML_datafiles = "Datafiles";
	private static final String XML_plots = "Plots";

	public FACS_document() {
		// With no layout, panels stay where setLocation puts them, so pageChanged has to compute
		// the preferred size itself.
		setLayout(null);
		setBackground(Color.white);
		setOpaque(true);
		theGradients.add(new colorGradient("Rainbow", colorGradient.rainbowInt, colorGradient.gradientSteps));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				pageClicked(e.getPoint());
			}
		});
	}

	public ArrayList<FCS_data> getDatafiles() {
		return theDatafiles;
	}

	public ArrayList<Compensation> getCompensations() {
		return theCompensations;
	}

	public ArrayList<colorGradient> getGradients() {
		return theGradients;
	}

	public String[] getGradientNames() {
		// Same order as getGradients, so an index into these names is an index into that list.
		String[] names = new String[theGradients.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = theGradients.get(i).description;
		}
		return names;
	}

	public FCS_RegionGatesHolder getRaG() {
		return theRaG;
	}

	public int getCurrentTool() {
		return currentTool;
	}

	public void setCurrentTool(int paramTool) {
		currentTool = paramTool;
		setCursor(customCursors.getCursor(paramTool));
	}

	/**
	 * The file name of the document, "Untitled" before the first save.
	 */
	@Override
	public String getName() {
		return documentFile == null ? "Untitled" : documentFile.getName();
	}

	public ArrayList<FACS_plot> getPlots() {
		// Components are in z-order with index 0 in front, and addPanel inserts there, so the
		// newest panel comes first.
		ArrayList<FACS_plot> plots = new ArrayList<>();
		for (Component c : getComponents()) {
			if (c instanceof FACS_plot) {
				plots.add((FACS_plot) c);
			}
		}
		return plots;
	}

	public ArrayList<FACS_panel> getSelection() {
		// A copy, so callers cannot change the selection list, though the panels in it are the
		// same objects.
		return new ArrayList<>(theSelection);
	}

	/**
	 * Opens FCS files into the document, each with a dot plot of its first two parameters.
	 * Returns the names of the files that could not be opened.
	 */
	public ArrayList<String> openFCSfiles(File[] toOpen) {
		ArrayList<String> failed = new ArrayList<>();
		for (File current : toOpen) {
			try {
				// Any IOException, DataFormatException or runtime exception while opening or
				// building the plot only records the file name. The remaining files are still
				// tried.
				FCS_data theData = FCS_data.openFCS_data(current, theDatafiles, theCompensations, true);
				FACS_plot plot = new FACS_plot(this, FACS_plot.DOT_PLOT, theData);
				// New plots line up in a row at y 20. With two plots of width 300 already there, x
				// is 20 + 2*(300+20) = 660.
				addPanel(plot, new Point(PASTE_OFFSET + getPlots().size() * (plot.getWidth() + PASTE_OFFSET), PASTE_OFFSET));
			} catch (IOException | DataFormatException | RuntimeException ex) {
				failed.add(current.getName());
			}
		}
		return failed;
	}

	public void addPanel(FACS_panel paramPanel, Point paramLocation) {
		paramPanel.setFCS_Document(this);
		paramPanel.setLocation(paramLocation);
		// Index 0 puts the panel in front. It then becomes the only selected panel, and the page
		// grows to fit it.
		add(paramPanel, 0);
		select(paramPanel);
		pageChanged();
	}

	/**
	 * A press on the empty page: a plot tool puts a new plot of its kind there, the selection tool
	 * clears the selection; any press ends the shape selection of the plots.
	 */
	private void pageClicked(Point paramPoint) {
		// Runs for every tool, so a press on the empty page always ends shape selection first.
		clearShapeSelection();
		int kind;
		if (currentTool == customCursors.plotCursor) {
			kind = FACS_plot.DOT_PLOT;
		} else if (currentTool == customCursors.densityCursor) {
			kind = FACS_plot.DENSITY_PLOT;
		} else if (currentTool == customCursors.histogramCursor) {
			kind = FACS_plot.HISTOGRAM;
		} else {
			// The selection tool, or any other non-plot tool, only clears the selection and adds
			// nothing.
			clearSelection();
			return;
		}
		// The new plot takes its data from the first overlay of the first selected plot, or else
		// from the first opened data file.
		FCS_data theData = null;
		for (FACS_panel p : theSelection) {
			if (p instanceof FACS_plot) {
				theData = ((FACS_plot) p).getData(0);
				break;
			}
		}
		if (theData == null && !theDatafiles.isEmpty()) {
			theData = theDatafiles.get(0);
		}
		if (theData == null) {
			JOptionPane.showMessageDialog(this, "Please open an FCS file first.", "No data", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		addPanel(new FACS_plot(this, kind, theData), paramPoint);
	}

	public void select(FACS_panel paramPanel) {
		// Clearing first leaves the given panel as the only selected one.
		clearSelection();
		addToSelection(paramPanel);
	}

	public void addToSelection(FACS_panel paramPanel) {
		// Skips a panel already in the list, so it is never listed twice.
		if (!theSelection.contains(paramPanel)) {
			theSelection.add(paramPanel);
			paramPanel.setSelected(true);
		}
	}

	public void clearSelection() {
		for (FACS_panel p : theSelection) {
			p.setSelected(false);
		}
		theSelection.clear();
	}

	/**
	 * Ends the selection of a region, quadrant or marker in every plot.
	 */
	public void clearShapeSelection() {
		for (FACS_plot plot : getPlots()) {
			plot.clearShapeSelection();
			plot.repaint();
		}
	}

	public void moveSelection(int dx, int dy) {
		for (FACS_panel p : theSelection) {
			// Each coordinate is clamped at 0, so a panel at x 10 moved by -30 ends at 0. The page
			// size is not recomputed here; pageChanged does that.
			p.setLocation(Math.max(0, p.getX() + dx), Math.max(0, p.getY() + dy));
		}
		repaint();
	}

	/**
	 * The page grows with its panels.
	 */
	public void pageChanged() {
		// At least 600 by 400, growing to the farthest edge plus 20. A panel at x 700 with width
		// 300 gives a width of 1020.
		int w = 600, h = 400;
		for (Component c : getComponents()) {
			w = Math.max(w, c.getX() + c.getWidth() + PASTE_OFFSET);
			h = Math.max(h, c.getY() + c.getHeight() + PASTE_OFFSET);
		}
		setPreferredSize(new Dimension(w, h));
		revalidate();
		repaint();
	}

	/**
	 * Redraws every plot showing the data and refreshes its statistics.
	 */
	public void refreshView(FCS_data paramData) {
		for (FACS_plot plot : getPlots()) {
			for (int i = 0; i < plot.getOverlayCount(); i++) {
				// Compares by identity. The break refreshes a plot once even when several of its
				// overlays show the same data.
				if (plot.getData(i) == paramData) {
					plot.refreshPlot();
					break;
				}
			}
		}
	}

	public void refreshPlots() {
		for (FACS_plot plot : getPlots()) {
			plot.refreshPlot();
		}
	}

	// ////////////////////////////////////////////////////////////
	// copy, paste, delete
	// ////////////////////////////////////////////////////////////

	/**
	 * A statistics panel whose plot is copied too comes along with the plot's copy.
	 */
	public void copySelection() {
		ArrayList<FACS_panel> copies = new ArrayList<>();
		copiedParents.clear();
		for (FACS_panel p : theSelection) {
			FACS_plot parent = parentOf(p);
			// paste places the children of a pasted plot copy itself, so a statistics panel
			// selected together with its plot is left out here to avoid a second copy.
			if (parent == null || !theSelection.contains(parent)) {
				copies.add(p.duplicate());
				copiedParents.add(parent);
			}
		}
		// An empty selection leaves the clipboard and the earlier copy untouched.
		if (!copies.isEmpty()) {
			// The same list object goes to the clipboard and to copiedPanels, so paste can tell by
			// identity whether the clipboard still holds this copy.
			privateClipboard.getInstance().setContent(copies);
			copiedPanels = copies;
			// Reset so the first paste after a new copy is offset by one step.
			pasteCount = 0;
		}
	}

	private FACS_plot parentOf(FACS_panel paramPanel) {
		for (FACS_plot plot : getPlots()) {
			if (plot.getChildren().contains(paramPanel)) {
				return plot;
			}
		}
		return null;
	}

	/**
	 * Each paste adds fresh copies of what this document copied, one step further from the copied
	 * panels; a statistics panel whose plot has left the page is not pasted.
	 */
	public void paste() throws IOException {
		// Pastes nothing if this document never copied or the clipboard now holds something else.
		if (copiedPanels == null || privateClipboard.getInstance().getContent() != copiedPanels) {
			return;
		}
		// Incremented before placing, so the first paste is already one step away from the copied
		// panels.
		pasteCount++;
		clearSelection();
		for (int i = 0; i < copiedPanels.size(); i++) {
			FACS_plot parent = copiedParents.get(i);
			// A statistics panel whose plot has been deleted since the copy is skipped.
			if (parent != null && !getPlots().contains(parent)) {
				continue;
			}
			// Duplicated again on every paste, so the stored copies are never placed themselves
			// and can be pasted any number of times.
			FACS_panel copy = copiedPanels.get(i).duplicate();
			placeCopy(copy);
			if (copy instanceof FACS_plot) {
				// The children of a pasted plot copy are offset, added and selected like the plot
				// itself.
				for (FACS_statistics child : ((FACS_plot) copy).getChildren()) {
					placeCopy(child);
					child.refresh(true);
				}
			} else if (copy instanceof FACS_statistics) {
				// A statistics panel pasted without its plot joins the plot it was copied from.
				parent.addChild((FACS_statistics) copy);
				((FACS_statistics) copy).setParentPlot(parent, true);
			}
		}
		pageChanged();
	}

	private void placeCopy(FACS_panel paramCopy) {
		paramCopy.setFCS_Document(this);
		// The offset is measured from the stored copy's location, which placeCopy never changes,
		// so pastes step along a diagonal.
		paramCopy.setLocation(paramCopy.getX() + PASTE_OFFSET * pasteCount, paramCopy.getY() + PASTE_OFFSET * pasteCount);
		add(paramCopy, 0);
		addToSelection(paramCopy);
	}

	/**
	 * Deletes the selected region, quadrant or marker of a plot if there is one, else the selected
	 * panels (a plot with its statistics panels).
	 */
	public void deleteSelection() {
		// A selected shape wins: the first plot that deletes one ends the call, and all panels
		// stay.
		for (FACS_plot plot : getPlots()) {
			if (plot.deleteSelectedShape()) {
				return;
			}
		}
		for (FACS_panel p : theSelection) {
			if (p instanceof FACS_plot) {
				// Loops over a copy of the children list, so the loop is unaffected if delete
				// changes that list.
				for (FACS_statistics child : new ArrayList<>(((FACS_plot) p).getChildren())) {
					child.delete();
					remove(child);
				}
			} else if (p instanceof FACS_statistics) {
				((FACS_statistics) p).delete();
			}
			remove(p);
		}
		theSelection.clear();
		pageChanged();
	}

	// ////////////////////////////////////////////////////////////
	// export
	// ////////////////////////////////////////////////////////////

	private BufferedImage pageImage() {
		Dimension size = getPreferredSize();
		BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, size.width, size.height);
		// The selection is cleared while printing so the image carries no selection marks, then
		// restored in its old order.
		ArrayList<FACS_panel> selected = getSelection();
		clearSelection();
		// Walks from the back component to the front one, so panels in front are painted last and
		// lie on top.
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			Component c = getComponent(i);
			// The graphics is translated and clipped to the component's bounds, so printAll draws
			// at the panel's place.
			Graphics2D cg = (Graphics2D) g.create(c.getX(), c.getY(), c.getWidth(), c.getHeight());
			c.printAll(cg);
			cg.dispose();
		}
		g.dispose();
		for (FACS_panel p : selected) {
			addToSelection(p);
		}
		return img;
	}

	public void exportPNG(File paramFile) throws IOException {
		// Recomputes the preferred size first so the image covers every panel.
		pageChanged();
		BufferedImage img = pageImage();
		ImageExporter exporter = new ImageExporter(paramFile, img.getWidth(), img.getHeight(), ImageExporter.PNG);
		exporter.write(img);
		exporter.close();
	}

	public void exportSVG(File paramFile) throws Exception {
		pageChanged();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Dimension size = getPreferredSize();
		Node root = SVG_Exporter.addSVG(doc, size.width, size.height);
		doc.appendChild(root);
		SVG_Exporter exporter = new SVG_Exporter(root);
		// a table wider than its panel widens the page
		int pageWidth = size.width;
		// Same back-to-front order as pageImage, so the SVG stacks panels like the page does.
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			Component c = getComponent(i);
			Rectangle r = c.getBounds();
			if (c instanceof FACS_plot) {
				// Each plot draws into its own nested SVG at its bounds. returnToParentNode has to
				// follow so the next element goes back into the root.
				exporter.newSVG(r.x, r.y, r.width, r.height);
				((FACS_plot) c).drawPlot(exporter);
				exporter.returnToParentNode();
			} else if (c instanceof FACS_statistics) {
				FACS_statistics stat = (FACS_statistics) c;
				// The panel's text has one table row per line and one cell per tab.
				String[][] cells = tableCells(stat.toString());
				// addTable splits the width into equal columns: each holds the widest cell with 2 units
				// before it (where addTable places the text) and 4 after
				FontMetrics fm = stat.getFontMetrics(stat.getFont());
				int widest = 0;
				for (String[] row : cells) {
					for (String cell : row) {
						widest = Math.max(widest, fm.stringWidth(cell));
					}
				}
				// For example, 3 columns with a widest cell of 50 give 3*(50+6) = 168 units.
				int tableWidth = cells[0].length * (widest + 6);
				SVG_Exporter.addTable(root, r.x, r.y, tableWidth, r.height, cells, stat.getFontSize());
				// The root's width is only set after the loop, once every table has been measured.
				pageWidth = Math.max(pageWidth, r.x + tableWidth + 1);
			}
		}
		((Element) root).setAttribute("width", String.valueOf(pageWidth));
		writeXML(doc, new FileOutputStream(paramFile));
	}

	/**
	 * Splits a statistics text at line ends and tabs, padded to a rectangle.
	 */
	private static String[][] tableCells(String paramText) {
		// String.split drops trailing empty strings, so "a\t\t" gives one cell. The padding below
		// fills the missing cells with "".
		String[] lines = paramText.split("\n");
		String[][] cells = new String[lines.length][];
		int columns = 0;
		for (int i = 0; i < lines.length; i++) {
			cells[i] = lines[i].split("\t");
			columns = Math.max(columns, cells[i].length);
		}
		for (int i = 0; i < lines.length; i++) {
			String[] row = new String[columns];
			for (int j = 0; j < columns; j++) {
				row[j] = j < cells[i].length ? cells[i][j] : "";
			}
			cells[i] = row;
		}
		return cells;
	}

	private static void writeXML(Document paramDoc, OutputStream paramOut) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		// try-with-resources closes the stream even when the transform fails, including the file
		// stream that exportSVG opens.
		try (OutputStream out = paramOut) {
			t.transform(new DOMSource(paramDoc), new StreamResult(out));
		}
	}

	// ////////////////////////////////////////////////////////////
	// saving and opening
	// ////////////////////////////////////////////////////////////

	/**
	 * Writes the XML's byte length, the XML, then each data file's attached parameters.
	 */
	public void save(File paramFile) throws Exception {
		// Made absolute so getParent gives the folder even for a bare file name.
		File absolute = paramFile.getAbsoluteFile();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Node root = doc.createElement(XML_name);
		doc.appendChild(root);
		// Folder and separator at save time. open hands them with the new path to
		// FCS_data.fromXML.
		staticMethods.addNode(root, XML_path, absolute.getParent());
		staticMethods.addNode(root, XML_separator, File.separator);
		Node comps = staticMethods.addNode(root, XML_comps, null);
		for (int i = 0; i < theCompensations.size(); i++) {
			theCompensations.get(i).toXML(comps, i);
		}
		Node gradients = staticMethods.addNode(root, XML_gradients, null);
		for (colorGradient g : theGradients) {
			g.toXML(gradients);
		}
		Node data = staticMethods.addNode(root, XML_datafiles, null);
		for (int i = 0; i < theDatafiles.size(); i++) {
			theDatafiles.get(i).toXML(data, i, theCompensations);
		}
		theRaG.toXML(root);
		Node plots = staticMethods.addNode(root, XML_plots, null);
		// Plots are saved back to front, as in export.
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			if (getComponent(i) instanceof FACS_plot) {
				((FACS_plot) getComponent(i)).toXML(plots);
			}
		}
		// The XML is built in memory first because its byte length has to be written before it.
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		writeXML(doc, xml);
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(absolute))) {
			out.write(staticMethods.intAsBytes(xml.size()));
			xml.writeTo(out);
			for (FCS_data d : theDatafiles) {
				// Attached data follows the XML, one block per data file in list order. open reads
				// as many blocks as the XML lists data files.
				d.saveAttachedData(out);
			}
		}
		// Set only after the file was written without an exception.
		documentFile = absolute;
	}

	/**
	 * Reads a document written by save.
	 */
	public static FACS_document open(File paramFile) throws Exception {
		File absolute = paramFile.getAbsoluteFile();
		FACS_document toReturn = new FACS_document();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(absolute)))) {
			// The four-byte length prefix tells how many XML bytes to read, and readFully reads
			// exactly that many.
			byte[] xml = new byte[readInt(in)];
			in.readFully(xml);
			Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
			ArrayList<attachedDataHolder> holders = new ArrayList<>();
			// The number of data files in the XML decides how many attached blocks follow, so the
			// saved order has to match.
			int dataCount = childrenNamed(childNamed(root, XML_datafiles), FCS_data.XML_name).size();
			for (int saveOrder = 0; saveOrder < dataCount; saveOrder++) {
				// Each block is a count, then for each attached parameter a one-byte index, a
				// length and that many content bytes.
				int attached = readInt(in);
				for (int j = 0; j < attached; j++) {
					int paramIndex = in.read();
					byte[] content = new byte[readInt(in)];
					in.readFully(content);
					// Each content goes to a temp file deleted at exit. The parsed data is held
					// with its save order and index until FCS_data.fromXML picks it up.
					File temp = File.createTempFile("attached", ".fcs");
					temp.deleteOnExit();
					try (FileOutputStream out = new FileOutputStream(temp)) {
						out.write(content);
					}
					holders.add(new attachedDataHolder(saveOrder, paramIndex, FCS_data_factory.getFCS_data(temp)));
				}
			}
			String oldPath = staticMethods.getNodeText(childNamed(root, XML_path));
			String oldSeparator = staticMethods.getNodeText(childNamed(root, XML_separator));
			// Compensations are read before the data files because their list is passed on to each
			// data file.
			for (Node n : childrenNamed(childNamed(root, XML_comps), Compensation.XML_name)) {
				toReturn.theCompensations.add(Compensation.fromXML(n, toReturn.theCompensations));
			}
			ArrayList<Node> gradients = childrenNamed(childNamed(root, XML_gradients), colorGradient.XML_name);
			// Keeps the default rainbow when the saved document has no gradients.
			if (!gradients.isEmpty()) {
				toReturn.theGradients.clear();
				for (Node n : gradients) {
					toReturn.theGradients.add(colorGradient.fromXML(n));
				}
			}
			for (Node n : childrenNamed(childNamed(root, XML_datafiles), FCS_data.XML_name)) {
				FCS_data.fromXML(n, oldPath, oldSeparator, absolute.getPath(), toReturn.theCompensations, toReturn.theDatafiles, holders);
			}
			// A null result keeps the empty holder created by the constructor.
			FCS_RegionGatesHolder loaded = FCS_RegionGatesHolder.fromXML(childNamed(root, FCS_RegionGatesHolder.XML_name));
			if (loaded != null) {
				toReturn.theRaG = loaded;
			}
			ArrayList<FACS_panel> panels = new ArrayList<>();
			for (Node n : childrenNamed(childNamed(root, XML_plots), FACS_plot.XML_name)) {
				FACS_plot plot = FACS_plot.fromXML(toReturn, n);
				if (plot == null) {
					continue;
				}
				panels.add(plot);
				// Each plot's statistics panels follow it, so they are added to the page with it.
				panels.addAll(plot.getChildren());
			}
			for (FACS_panel p : panels) {
				p.setFCS_Document(toReturn);
				toReturn.add(p);
			}
			for (FACS_panel p : panels) {
				Integer z = p.getRememberedZOrder();
				// A remembered z-order is applied only when it is within the number of loaded
				// panels.
				if (z != null && z < panels.size()) {
					toReturn.setComponentZOrder(p, z);
				}
				// Statistics panels are refreshed only after every panel is on the page.
				if (p instanceof FACS_statistics) {
					((FACS_statistics) p).refresh(true);
				}
			}
			toReturn.documentFile = absolute;
			toReturn.pageChanged();
		}
		return toReturn;
	}

	private static int readInt(DataInputStream paramIn) throws IOException {
		return staticMethods.bytesAsInt(paramIn.read(), paramIn.read(), paramIn.read(), paramIn.read());
	}

	private static Node childNamed(Node paramParent, String paramName) {
		ArrayList<Node> found = childrenNamed(paramParent, paramName);
		// Returns the first match or null. childrenNamed returns an empty list for a null parent,
		// so a missing section reads as having no entries.
		return found.isEmpty() ? null : found.get(0);
	}

	private static ArrayList<Node> childrenNamed(Node paramParent, String paramName) {
		ArrayList<Node> found = new ArrayList<>();
		if (paramParent != null) {
			NodeList nL = paramParent.getChildNodes();
			for (int i = 0; i < nL.getLength(); i++) {
				// Only direct children are checked, by exact node name.
				if (nL.item(i).getNodeName().equals(paramName)) {
					found.add(nL.item(i));
				}
			}
		}
		return found;
	}

	/**
	 * An attached parameter read back from a saved document, waiting for the data file that was
	 * saved in the given order.
	 */
	public static class attachedDataHolder {
		/**
		 * Position of the owning data file in the saved data file list.
		 */
		private final int saveOrder;
		private final int paramIndex;
		private final FCS_datafile theData;

		public attachedDataHolder(int paramSaveOrder, int paramParamIndex, FCS_datafile paramData) {
			saveOrder = paramSaveOrder;
			paramIndex = paramParamIndex;
			theData = paramData;
		}

		/**
		 * Matches only when both the save order and the parameter index are equal.
		 */
		public boolean indicesCorrect(int paramSaveOrder, int paramParamIndex) {
			return saveOrder == paramSaveOrder && paramIndex == paramParamIndex;
		}

		public FCS_datafile getData() {
			return theData;
		}
	}
}
