/*
 * Builds the Swing panel for importing a separated-values file: option controls at the top, the
 * Open and Import buttons at the bottom, and a table of the file's lines in the centre, backed by
 * an ImportTable. Every control reports to this object as its ActionListener, and actionPerformed
 * turns each command into a setting on the ImportTable: separator, header use or decimal mark.
 * Open loads a chosen file into the table. Import asks the table to convert, then hands the
 * resulting files and the table's defined ticks to the parent dialog.
 */
package GallaVex.FCS.attachData;

import GallaVex.GUI.attachParameterDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import dorbeVan.Fileservice;

public class ImportPanel implements ActionListener {
	
	
	
	private attachParameterDialog parentDialog;
	
	private ImportTable theSource;
	private JPanel theGui;
	private JScrollPane theLineScroller;
	private JTable theLines;
	
	/**
	 * Action commands. actionPerformed compares them with ==, so each control's command must be
	 * set from these same fields, and every value must differ from the others. DECIMAL_COMMA is
	 * ",," so that it never matches COMMA, even though its button shows ",".
	 */
	private final String OPEN = "Open File";
	private final String OK = "Import";
	private final String HEADER = "Use first line as parameter name";
	private final String TAB="TAB";
	private final String COMMA=",";
	private final String SEMI=";";
	private final String SPACE="SPACE";
	private final String DECIMAL_COMMA=",,";
	private final String DECIMAL_PERIOD=".";
	private JButton OPEN_Button = new JButton(OPEN);
	private JButton OK_Button = new JButton(OK);
	private JCheckBox headerCheckbox = new JCheckBox(HEADER);

	private JRadioButton sepTab = new JRadioButton(TAB);
	private JRadioButton sepComma = new JRadioButton(COMMA);
	private JRadioButton sepSemi = new JRadioButton(SEMI);
	private JRadioButton sepSpace = new JRadioButton(SPACE);
	private JRadioButton decimalIndicatorPeriod=new JRadioButton(".");
	private JRadioButton decimalIndicatorComma=new JRadioButton(",");
	

	public ImportPanel(attachParameterDialog paramDialog) {
	
		parentDialog = paramDialog;
		
		theGui = new JPanel();
		theGui.setLayout(new BorderLayout());
		
		OPEN_Button.setActionCommand(OPEN);
		OPEN_Button.addActionListener(this);
		

		OK_Button.setActionCommand(OK);
		OK_Button.addActionListener(this);

		

		JPanel buttonPane = new JPanel();

		buttonPane.add(OPEN_Button);
		buttonPane.add(OK_Button);
		theGui.add(buttonPane, BorderLayout.SOUTH);

		
		
		JPanel optionPane = new JPanel();
		// The option rows stack vertically, and each row is given LEFT_ALIGNMENT so that they line
		// up on the left edge.
		optionPane.setLayout(new BoxLayout(optionPane, BoxLayout.Y_AXIS));
		headerCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
		headerCheckbox.setActionCommand(HEADER);
		headerCheckbox.addActionListener(this);
		headerCheckbox.setMargin(new Insets(0,0,0,0));
		optionPane.add(headerCheckbox);
		
		ButtonGroup separators=new ButtonGroup();
		sepTab.setActionCommand(TAB);
		sepComma.setActionCommand(COMMA);
		sepSemi.setActionCommand(SEMI);
		sepSpace.setActionCommand(SPACE);
		sepTab.setAlignmentX(Component.LEFT_ALIGNMENT);
		sepTab.setMargin(new Insets(0,0,0,0));
		separators.add(sepTab);
		sepSpace.setAlignmentX(Component.LEFT_ALIGNMENT);
		sepSpace.setMargin(new Insets(0,0,0,0));
		separators.add(sepSpace);
		
		sepComma.setAlignmentX(Component.LEFT_ALIGNMENT);
		sepComma.setMargin(new Insets(0,0,0,0));
		separators.add(sepComma);
		
		sepSemi.setAlignmentX(Component.LEFT_ALIGNMENT);
		sepSemi.setMargin(new Insets(0,0,0,0));
		separators.add(sepSemi);
		// All separator buttons share one ButtonGroup, so exactly one stays selected, starting
		// with tab; the decimal buttons below work the same way, starting with the period.
		sepTab.setSelected(true);
		
		sepTab.addActionListener(this);
		sepComma.addActionListener(this);
		sepSemi.addActionListener(this);
		sepSpace.addActionListener(this);
		

		JPanel sepPanels = new JPanel();
		JLabel sepLabel=new JLabel("Parameter separator: ");
		sepLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		sepPanels.add(sepLabel);

		sepPanels.add(sepTab);
		sepPanels.add(sepSpace);
		sepPanels.add(sepComma);
		sepPanels.add(sepSemi);
		
		sepPanels.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Capping the maximum at the preferred size stops the vertical BoxLayout from stretching
		// this row across the whole width.
		sepPanels.setMaximumSize(sepPanels.getPreferredSize());	
		optionPane.add(sepPanels);
		
		ButtonGroup decimalIndicators=new ButtonGroup();
		decimalIndicators.add(decimalIndicatorPeriod);
		decimalIndicators.add(decimalIndicatorComma);
		decimalIndicatorPeriod.setSelected(true);
		
		decimalIndicatorPeriod.setMargin(new Insets(0,0,0,0));
		
		decimalIndicatorComma.setMargin(new Insets(0,0,0,0));
		
		
		JPanel decimalPanels = new JPanel();
		decimalPanels.add(new JLabel("Decimal point indicator: "));
		decimalIndicatorPeriod.setActionCommand(DECIMAL_PERIOD);
		decimalIndicatorComma.setActionCommand(DECIMAL_COMMA);
		decimalIndicatorPeriod.addActionListener(this);
		decimalIndicatorComma.addActionListener(this);
		decimalPanels.add(decimalIndicatorPeriod);
		decimalPanels.add(decimalIndicatorComma);
		decimalPanels.setAlignmentX(Component.LEFT_ALIGNMENT);
		decimalPanels.setMaximumSize(decimalPanels.getPreferredSize());
		optionPane.add(decimalPanels);
		
		
		
		theGui.add(optionPane,BorderLayout.NORTH);
		
		// the table presenting the file lines
		
		theSource = new ImportTable(this);
		theLines = new JTable(theSource);
		// The table's stock String and Boolean editors and renderers are handed to theSource
		// before the next two lines replace the String ones with theSource itself; fetched
		// afterwards, the String pair would already be theSource.
		theSource.setRegulars(theLines.getDefaultEditor(String.class), theLines.getDefaultRenderer(String.class), theLines.getDefaultEditor(Boolean.class), theLines.getDefaultRenderer(Boolean.class));
		theLines.setDefaultEditor(String.class, theSource);
		theLines.setDefaultRenderer(String.class, theSource);
		// Columns keep their own widths, so a file with many columns scrolls sideways in the
		// scroll pane instead of squeezing every column.
		theLines.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		theLineScroller = new JScrollPane(theLines);
		theGui.add(theLineScroller, BorderLayout.CENTER);
		// The table's progress bar is shown as the last row under the options.
		optionPane.add(theSource.theProgressBar);
		
	}
	

	public JPanel getGUI () {
		return theGui;
	}
	
	/**
	 * Shows the table's own header choice; the table has set it already.
	 */
	public void setHasHeader(boolean hasHeader) {
		// setSelected fires no ActionEvent, so this does not run actionPerformed and push the
		// value back to the table.
		headerCheckbox.setSelected(hasHeader);
	}
	
	public void setRowsToImport(int rows) {
		theSource.setRowsToImport(rows);
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		String actionCommand = e.getActionCommand();
		// The checks are separate ifs, but because every command differs, at most one branch runs
		// for any event.
		if (actionCommand == HEADER) {
			theSource.setHasHeader(headerCheckbox.isSelected());
		}
		// TAB and SPACE are command names that are mapped here to the real characters, while the
		// COMMA and SEMI commands are the separator characters themselves.
		if(actionCommand==TAB) {
			theSource.setSeparator("\t");
		}
		if(actionCommand==SPACE) {
			theSource.setSeparator(" ");
		}
		if(actionCommand==COMMA) {
			theSource.setSeparator(COMMA);
		}
		if(actionCommand==SEMI) {
			theSource.setSeparator(SEMI);
		}
		if(actionCommand==DECIMAL_COMMA) {
			theSource.setUseDecimalPeriod(false);
		}
		if(actionCommand==DECIMAL_PERIOD) {
			theSource.setUseDecimalPeriod(true);
		}
		
		if (actionCommand == OPEN) {
			// A null result or a path that is not a regular file, such as a directory, is ignored
			// without a message.
			File newFile=Fileservice.getFileForLoad(false);
			if (newFile!= null && newFile.isFile()) {
				try {
					theSource.setFile(newFile);
				} catch (IOException fn) {
					JOptionPane.showMessageDialog(null, "Error when opening file.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		if (actionCommand == OK) {
			// attachedFiles stays null when convert throws, and so does a null return, so in both
			// cases nothing is attached.
			File[] attachedFiles=null;
			try {
				attachedFiles = theSource.convert();
			} catch (IOException ip) {
				JOptionPane.showMessageDialog(null, "There was an error during file generation!", "File error!", JOptionPane.ERROR_MESSAGE);
			}
			if(attachedFiles!=null) {
				parentDialog.attachFiles(attachedFiles, theSource.getDefinedTicks());
			}
		}
	}
}
