/*
 * Runs a modal Swing dialog for viewing, deleting and importing the extra parameters attached to
 * the FCS data files of one document. showDialog fills the left list with the document's data
 * files and selects the first one. Each selection change builds a fresh tableParametersModel for
 * the right-hand table and tells the import panel the event count of that file. attachFiles and
 * the Delete button change the selected file, refresh the document view and rebuild the table the
 * same way. The HTML help pane follows the selected tab, and closing the dialog clears the file
 * and document references and disposes the window.
 */
package GallaVex.GUI;

import GallaVex.FCS.FCS_data;
import GallaVex.FCS.attachData.ImportPanel;
import GallaVex.FCS.attachData.definedTick;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * One instance is its own listener for the buttons, window events and tab changes. theFiles is set
 * only in showDialog, so attachFiles, the Delete action and the list listener all need showDialog
 * to have run first.
 */
public class attachParameterDialog implements ActionListener, WindowListener,ChangeListener {

    private final JList fileList;
    private final JEditorPane infoText;
    private final JTable existingParamTable;
    private final ImportPanel theImporter;
    /**
     * Snapshot of the document's data files, taken in showDialog and set to null on close; list
     * index i names element i.
     */
    private List<FCS_data> theFiles;

    /**
     * The action commands given to the buttons and compared in actionPerformed.
     */
    private static final String CLOSE = "CLOSE";
    private static final String DELETE = "DELETE";

    /**
     * Its CLOSE command hides the dialog, clears references and disposes it.
     */
    private final JButton CLOSE_Button = new JButton("Close Dialog");

    private final JDialog theDialog = new JDialog();
    private final JTabbedPane actionsHolder;
    private ArrayList<TableModelListener> listeners = new ArrayList<>();
    private FACS_document theDocument;
    private mainFrame theFrame;

    /**
     * Help HTML shown while tab 0 (the existing-parameter table) is selected.
     */
    private final static String existingParameters =
        "<html><body><p>The currently attached parameters of the FCS datafile selected in the left list are shown here.</p>"
         + "<p>Existing parameters can be deleted. Regions (and gates) are not updated when deleting a parameter! Please check all regions and gates!</p>";

    /**
     * Help HTML shown while any tab after index 0, here the import tab, is selected.
     */
    private final static String importParameters = "<html><p>Here, new parameters can be imported and attached to an existing FCS data file. "
        + "Text files (CSV) can be imported. Please <u>open</u> an import file to get started.</p>"
        + "<p>For importing files, make sure to select the correct FCS datafile in the list on the left, then click 'Import'</p>"
        + "<p>Options for importing:</p>"
        + "<p><b>[Name]</b>: Enter the name that shall be used for the new imported parameter. The name can't be empty.</p>"
        + "<p><b>[Import]</b>: Check this box if the parameter shall be imported.</p>"
        + "<p><b>[Event#]</b>: Check this box if this parameter is actually the number of the event for which the values shall be imported. "
        + "This is usefull if your imported data covers only some specific events in the FCS datafile, not all events. For example, you might "
        + "have exported only the events showing in a particular (gated) plot, used that data for generating additional data (like a cluster number), "
        + "and are now adding that data to the events used in the export. All other events will get the value specified under <b>[for #missing]</b>"
        + "<br><u>Please note:</u> the Event# must be sorted in ascending order!</p>"
        + "<p><b>[Log Display]</b>: Shall this parameter be shown on a log-scale by default?</p>"
        + "<p><b>[Categorical]</b>: Is this a category instead of a measurement? Categories can be defined in the original TXT/CSV file either as a number or as a text."
        + "When importing, GallaVex changes the category information into equally spaced values. For example, if the text 'male' and 'female' are used to define categories, they will be changed to 100 and 200, respectively. "
        + "Similarly, the values 0,2,5 will be changed to 100, 200, 300. If there are missing values, an additional category will be made that holds all those events. "
        + "When displaying that parameter in a plot, the plot axis will not show the regular ticks based on values, but instead custom ticks that show the category, "
        + "for example '[male]' or '[0]'; the category that holds events with missing values will be in the category '[]'.</p>"
        + "<p><b>[Jitter]</b>: During importing, a small random change will be applied to the values ('jitter'). This jitter is useful when importing categories,"
        + " as then the values will not be precisely '100' but somewhat around that value, turning them into a nice visible population instead of just one single point in the plots.</p>"
        + "<p><b>[Range]</b>: This value defines the maximum range of the parameter, and will thus define the display range of this parameter in the plots. "
        + "The value can be adjusted by you, but not be set lower than the highest value.</p>"
        + "<p><b>[Highest Value]</b>: For your information, this is the highest value that was found for this parameter.</p>"
        + "<p><b>[Status]</b>: For your information: are there non/numerical values found for this parameter? Are there values for all events of the selected FCS datafile (file list to the left), "
        + "or are there values missing?</p>"
        + "<p><b>[for #missing#]</b>: If values are missing for events, this value will be used instead. It is better to prepare values for all events instead of relying on this replacement value.</p>"
        + "</body></html>";

    /**
     * Builds the layout: the file list on the left, and a split pane of help text and tabs on the
     * right, with the Close button below. It only builds the window; the list is filled later by
     * showDialog.
     */
    public attachParameterDialog(FACS_document doc, mainFrame frame) {
        super();

        theDocument = doc;
        theFrame = frame;

        // Modal, so setVisible(true) in showDialog blocks until the dialog is hidden or disposed.
        theDialog.setModal(true);
        theDialog.setTitle("Attach parameters");
        theDialog.setLayout(new BorderLayout());
        theDialog.addWindowListener(this);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(CLOSE_Button);
        CLOSE_Button.setActionCommand(CLOSE);
        CLOSE_Button.addActionListener(this);

        theDialog.add(buttonPanel, BorderLayout.SOUTH);
        // DISPOSE_ON_CLOSE makes the title-bar close dispose the window, which fires windowClosed
        // and runs the same cleanup as the Close button.
        theDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        fileList = new JList();
        // Single selection because every handler reads getSelectedIndex and works on exactly one
        // file.
        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fileList.addListSelectionListener(new fileListListener());
        JScrollPane fileScroller = new JScrollPane(fileList);

        infoText = new JEditorPane();
        infoText.setContentType("text/html");
        infoText.setEditable(false);

        infoText.setText(existingParameters);
        JScrollPane infoScroller = new JScrollPane(infoText);

        actionsHolder = new JTabbedPane();
        // The help text is switched in stateChanged from the selected tab index.
        actionsHolder.addChangeListener(this);
        JSplitPane rightSide = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, infoScroller, actionsHolder);
        rightSide.setDividerSize(2);
        rightSide.setContinuousLayout(true);
        JPanel rightHolder = new JPanel(new BorderLayout());
        rightHolder.add(rightSide, BorderLayout.CENTER);

        JSplitPane leftSide = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, fileScroller, rightHolder);
        leftSide.setDividerSize(2);
        leftSide.setContinuousLayout(true);
        // Divider positions are in pixels: 120 for the file list, then 250 for the help pane
        // inside the right-hand side.
        leftSide.setDividerLocation(120);
        rightSide.setDividerLocation(250);

        theDialog.add(leftSide, BorderLayout.CENTER);
        theDialog.setLocationByPlatform(true);
        theDialog.setSize(800, 500);

        JPanel showPanel = new JPanel(new BorderLayout());
        JPanel showButtons = new JPanel();
        JButton delButton = new JButton();
        delButton.setActionCommand(DELETE);
        delButton.addActionListener(this);
        delButton.setText("Delete");
        showButtons.add(delButton);
        // This table has no model until a file is selected; each selection installs a new
        // tableParametersModel.
        existingParamTable = new JTable();
        existingParamTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane exScroller = new JScrollPane(existingParamTable);
        showPanel.add(exScroller, BorderLayout.CENTER);
        showPanel.add(showButtons, BorderLayout.SOUTH);
        // The tab order matters: index 0 is this table and index 1 the import panel, as
        // stateChanged tests index > 0.
        actionsHolder.add("Show Parameters",showPanel);
        // The import panel receives this dialog and its GUI becomes the second tab.
        theImporter=new ImportPanel(this);
        actionsHolder.add("Import Parameters",theImporter.getGUI());
        
    }

    /**
     * Attaches the given files, with their tick definitions, to the selected data file. The index
     * is clamped so that no selection (-1) means file 0 and an index past the end means the last
     * file. For example, with 3 files and none selected it uses file 0. The view is then refreshed
     * and the table rebuilt so the new columns appear. This needs at least one file in theFiles.
     */
    @SuppressWarnings({"unchecked","empty-statement"})
    public void attachFiles(File[] attachedFiles, definedTick[][] defTicks) {
        int selected = fileList.getSelectedIndex();
        if (selected < 0) {
            selected = 0;
        }
        if (selected >= theFiles.size()) {
            selected = theFiles.size() - 1;
        }
        FCS_data currentF = theFiles.get(selected);
        currentF.attachParameters(attachedFiles, defTicks);
        theDocument.refreshView(currentF);
        // A new model is built because its column count and delete flags are fixed in its
        // constructor from the file's attached-parameter count.
        tableParametersModel tableModel=new tableParametersModel(currentF);
        existingParamTable.setModel(tableModel);
        // The current defaults are read before this model is installed as the String editor. The
        // String and Boolean pairs are then used by the model for ordinary and checkbox cells.
        tableModel.setRegulars(
            existingParamTable.getDefaultEditor(String.class),
            existingParamTable.getDefaultRenderer(String.class),
            existingParamTable.getDefaultEditor(Boolean.class),
            existingParamTable.getDefaultRenderer(Boolean.class)
        );
        // getColumnClass always returns String, so installing the model as the String default
        // routes every cell's editor and renderer through it.
        existingParamTable.setDefaultEditor(String.class, tableModel);
        existingParamTable.setDefaultRenderer(String.class, tableModel);
        // With no auto-resize, columns keep their width and the table scrolls sideways as the
        // number of attached parameters grows.
        existingParamTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
    }

    /**
     * Loads the document's file names into the list and opens the dialog. Selecting index 0 fires
     * the list listener, which builds the first table. With no files nothing is selected and the
     * table keeps whatever model it had. Because the dialog is modal, the method returns true only
     * after the dialog is closed.
     */
    public boolean showDialog() {
        theFiles = theDocument.getDatafiles();
        String[] names = new String[theFiles.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = theFiles.get(i).getDataFileName();
        }
        fileList.setListData(names);

        if (names.length > 0) {
            fileList.setSelectedIndex(0);
        }
        
        // getName of the document goes into the title, which replaces the one set in the
        // constructor.
        theDialog.setTitle("Attach parameters to FACS datafiles in: " + theDocument.getName());
        theDialog.setVisible(true);
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Close clears the file and document references and disposes the window, as windowClosed
        // does for the title-bar close.
        if (e.getActionCommand().equals(CLOSE)) {
            theDialog.setVisible(false);
            theFiles = null;
            theDocument = null;
            theDialog.dispose();
            return;
        }
        
        // Delete reads the check marks in table row 1 and removes the marked parameters from the
        // selected file.
        if (e.getActionCommand().equals(DELETE)) {
            // A cleared selection (-1) means the first file, as in the list listener.
            FCS_data current=theFiles.get(Math.max(fileList.getSelectedIndex(), 0));
            ArrayList<Integer> toRemove=new ArrayList<>();
            
            // Column 0 holds the row labels, so column i is attached parameter i-1. For example,
            // with columns 0 to 3 and only column 2 checked, toRemove is [1].
            for (int i=1;i<existingParamTable.getColumnCount();i++){
                // Row 1 cells are the model's Boolean flags, so equals(true) compares against a
                // boxed true. A checkbox click has already been stored by the model's
                // actionPerformed, even while the editor is still open.
                if (existingParamTable.getValueAt(1, i).equals(true)){
                    toRemove.add(i-1);
                }
            }
            current.removeAttachedParameters(toRemove.toArray(new Integer[0]));
            theDocument.refreshView(current);
        
            // The rebuilt model starts with every delete flag false and fewer columns, matching
            // the file after removal.
            tableParametersModel tableModel=new tableParametersModel(current);
            existingParamTable.setModel(tableModel);
            tableModel.setRegulars(
                existingParamTable.getDefaultEditor(String.class),
                existingParamTable.getDefaultRenderer(String.class),
                existingParamTable.getDefaultEditor(Boolean.class),
                existingParamTable.getDefaultRenderer(Boolean.class)
            );
            existingParamTable.setDefaultEditor(String.class, tableModel);
            existingParamTable.setDefaultRenderer(String.class, tableModel);
            existingParamTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            // The import panel is told the selected file's event count after each deletion.
            theImporter.setRowsToImport(current.getEventCount());
        }
        
    }
        
    @Override
    public void stateChanged(ChangeEvent e){
      
        // Tab 0 shows the existing-parameter help and any later tab shows the import help.
        if (actionsHolder.getSelectedIndex()>0){
            //This means any parameter import tab is selected 
            infoText.setText(importParameters);            
        } else {
            infoText.setText(existingParameters);            
        }
        
        // Moves the caret to the start so the newly set help text is shown from its top.
        infoText.setCaretPosition(0);
        
    }
    
    @Override
    public void windowOpened(WindowEvent e) {
        // nothing to do here
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // nothing to do here
    }

    /**
     * Runs when the window is disposed, whether from the Close button or the title bar; it repeats
     * the Close cleanup.
     */
    @Override
    public void windowClosed(WindowEvent e) {
        theDialog.setVisible(false);
        theFiles = null;
        theDocument = null;
        theDialog.dispose();
    }

    @Override
    public void windowIconified(WindowEvent e) {
        // nothing to do here
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
        // nothing to do here
    }

    @Override
    public void windowActivated(WindowEvent e) {
        // nothing to do here
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
        // nothing to do here
    }

    /**
     * Rebuilds the table for the newly selected file on every list selection change.
     */
    private class fileListListener implements ListSelectionListener {

        public fileListListener() {
            super(); // nothing to initialize here
        }

        @SuppressWarnings("empty-statement")
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // The same clamping as in attachFiles: no selection maps to file 0 and an index past
            // the end maps to the last file.
            int selected = fileList.getSelectedIndex();
            if (selected < 0) {
                selected = 0;
            }
            if (selected >= theFiles.size()) {
                selected = theFiles.size() - 1;
            }
            FCS_data newF=theFiles.get(selected);
            tableParametersModel tableModel=new tableParametersModel(newF);
            existingParamTable.setModel(tableModel);
            tableModel.setRegulars(
                existingParamTable.getDefaultEditor(String.class),
                existingParamTable.getDefaultRenderer(String.class),
                existingParamTable.getDefaultEditor(Boolean.class),
                existingParamTable.getDefaultRenderer(Boolean.class)
            );
            existingParamTable.setDefaultEditor(String.class, tableModel);
            existingParamTable.setDefaultRenderer(String.class, tableModel);
            existingParamTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            // The import panel is given the new file's event count whenever the selection changes.
            theImporter.setRowsToImport(newF.getEventCount());
        }

    }

 /**
 * This model describes the content of the table with attached parameters, and also implements TableCellEditor and TableCellRenderer
 * so it can individually change how the different rows are shown (in which style, and using which editors, etc.). Since those
 * components don't have a listener, the row where an editor was used is saved and updated with the new values. 
 */
        
    private class tableParametersModel extends AbstractCellEditor implements TableModel,TableCellEditor, TableCellRenderer, FocusListener, ActionListener {

        /**
         * The table's model listeners are kept here but never notified by this model.
         */
        private ArrayList<TableModelListener> listeners = new ArrayList<>();
        private FCS_data theData;
        /**
         * This is fixed at construction, so a changed parameter count needs a new model, as the
         * dialog builds after each attach or delete.
         */
        private int existingParameterCount;
        private JCheckBox editorCheckBox = new JCheckBox();
        private TableCellEditor booleanEditor;
        private TableCellRenderer booleanRenderer;
        private TableCellEditor regularEditor;
        private TableCellRenderer regularRenderer;
        /**
         * The editor chosen by the last getTableCellEditorComponent call, used by
         * getCellEditorValue.
         */
        private TableCellEditor currentEditor;
        private Component editorComponent;
        /**
         * The cell being edited, recorded so that the focus and action callbacks of the shared
         * editor components write to the right cell.
         */
        private int editorRow;
        private int editorColumn;
        /**
         * Per model, so each new model attaches itself once to the table's shared editor
         * components.
         */
        private boolean addedListeners;

        /**
         * Delete flags indexed by column-1. There are count+1 slots, and slots 0 to count-1 start
         * false.
         */
        private Boolean[] toDelete;

        /**
         * Reads the attached-parameter count once and sizes the flags from it.
         */
        public tableParametersModel(FCS_data data) {
            super();
            theData = data; 
            existingParameterCount = theData.getAttachedParameterCount();
            
            toDelete=new Boolean[existingParameterCount+1];
            for (int i=0;i<existingParameterCount;i++){
                toDelete[i]=false;
            }
            
        }

        @Override
        public void addTableModelListener(TableModelListener l) {
            listeners.add(l);
        }

        @Override
        public Object getCellEditorValue() {
            // Delegates to whichever editor, checkbox or text, was handed out for the cell being
            // edited.
            return currentEditor.getCellEditorValue();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Every column reports String, so the table asks this model, installed as the String
            // default, for all editors and renderers.
            return String.class;

        }

        @Override
        public int getColumnCount() {
            // One label column plus one per attached parameter.
            return existingParameterCount + 1;
        }

        @Override
        public String getColumnName(int columnIndex) {
            if (columnIndex == 0) {
                return "";
            }
            else {
                // Headers are numbered from 1, matching parameter index columnIndex-1.
                return "Attached " +"#"+columnIndex;
            }
        }

        @Override
        public int getRowCount() {
            // Two header rows (description and delete flag) come before one row per event.
            return theData.getEventCount()+ 2;
        }

        /**
         * The layout is row 0 for descriptions, row 1 for delete flags and row r (r >= 2) for
         * event r-2. For example, cell (4,2) returns parameter 1's value for event 2. Column 0
         * returns the row labels.
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                if (rowIndex==0){
                    return "Description";
                }
                if (rowIndex==1){
                    return "Delete?";
                }
                else {
                    return "Event# "+(rowIndex-2);
                }
            }
            if (rowIndex==0){
                return theData.getAttachedParameterDescription(columnIndex-1);
            }
            if (rowIndex==1){
                return toDelete[columnIndex-1];
            }

            return theData.getAttachedParameterValue(columnIndex-1, rowIndex-2);

        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the delete flags in row 1, outside the label column, can be edited, so editing
            // always goes through the checkbox branch.
            if (rowIndex !=1 )
                return false;
            if (columnIndex==0)
                return false;
            return true;
        }

        @Override
        public void removeTableModelListener(TableModelListener l) {
            listeners.remove(l);
        }

       
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // toDelete has count+1 slots while data columns run from 1 to count, so columnIndex-1
            // below stays in range.
            if (columnIndex>toDelete.length)
                return;
            
            if (columnIndex==0)
                return;
            
            if (rowIndex !=1 )
                return;
            
            // Only Boolean values are stored, so text passed in from focusLost leaves the flags
            // unchanged.
            if (aValue instanceof Boolean){
                toDelete[columnIndex-1]=(Boolean)aValue;
            }
        }
        
        /**
         * Stores the table's default editors and renderers so the model can delegate to them per
         * row. The Boolean pair is never this model, which is installed only for String, so it
         * needs no unwrapping.
         */
        public void setRegulars(TableCellEditor oldEditor,TableCellRenderer oldRenderer,TableCellEditor oldBooleanEditor, TableCellRenderer oldBooleanRenderer){
            // A model replaced by this one hands on the table's own editor and renderer, so the
            // models do not chain up.
            if (oldEditor instanceof tableParametersModel) {
                oldEditor=((tableParametersModel)oldEditor).regularEditor;
            }
            if (oldRenderer instanceof tableParametersModel) {
                oldRenderer=((tableParametersModel)oldRenderer).regularRenderer;
            }
            regularEditor=oldEditor;
            regularRenderer=oldRenderer;
            booleanEditor=oldBooleanEditor;
            booleanRenderer=oldBooleanRenderer;
            
        }
        
        @Override
        public Component getTableCellEditorComponent(JTable table,Object value,boolean isSelected,int row,int column){

            // The default editors reuse one component each. This means the listeners are attached
            // once, on the first edit, and then stay on those shared components; a model that this
            // one replaced leaves them first.
            if (!addedListeners){
                Component c=booleanEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
                if (c instanceof JCheckBox){
                    JCheckBox ch=(JCheckBox)c;
                    for (ActionListener l : ch.getActionListeners()) {
                        if (l instanceof tableParametersModel) ch.removeActionListener(l);
                    }
                    ch.addActionListener(this);
                } 
                c=regularEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
                if (c instanceof JTextField){
                    JTextField ch=(JTextField)c;
                    for (FocusListener l : ch.getFocusListeners()) {
                        if (l instanceof tableParametersModel) ch.removeFocusListener(l);
                    }
                    ch.addFocusListener(this);
                }
                addedListeners=true;
            }   
        
            // Row 1 gets the checkbox editor. The cell is recorded before the shared component is
            // returned, so the next click writes to this cell.
            if (row==1){
                currentEditor = booleanEditor;
                editorComponent=booleanEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
                editorRow=row;editorColumn=column;
                return editorComponent;
            }
            currentEditor = regularEditor;
            editorComponent=regularEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
            editorRow=row;editorColumn=column;
            return editorComponent;
           
        };         
        
        @Override
        public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int column){
            
            // The delete flags get the checkbox renderer; the "Delete?" label in column 0 is drawn
            // by the text renderer.
            if (row==1 && column!=0){
                return booleanRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
            
            return regularRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        
        };         

        @Override
        public void focusGained(FocusEvent e){
            // not needed
        }

        /**
         * When the shared text field loses focus, its text is passed to setValueAt for the cell
         * recorded at the last edit.
         */
        @Override
        public void focusLost(FocusEvent e){
            if (e.getSource() instanceof JTextField){
                setValueAt(((JTextField)e.getSource()).getText(),editorRow,editorColumn);
            }
        
        }

        /**
         * Each click on the shared checkbox stores its new state in toDelete at once, so Delete
         * sees the mark without waiting for the table to stop editing.
         */
        @Override
        public void actionPerformed(ActionEvent e){
        
            if (e.getSource() instanceof JCheckBox){
                setValueAt(((JCheckBox)e.getSource()).isSelected(),editorRow,editorColumn);
            }
        
        }


        
    }

}
