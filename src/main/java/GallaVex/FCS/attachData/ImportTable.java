package GallaVex.FCS.attachData;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * One object plays model, editor and renderer: the JTable asks it for values and for editor and
 * renderer components, and it hands the actual drawing and editing to the four components passed
 * to setRegulars, which must be set before the table renders or edits a cell.
 */
public class ImportTable extends AbstractCellEditor implements TableModel, TableCellEditor, TableCellRenderer, FocusListener, ActionListener{
    
    private File theFile;
    /**
     * Stays open from one setFile call to the next; getLine seeks it to a line offset, and the
     * sequential readers share its file descriptor.
     */
    private RandomAccessFile ranFile;
    private ImportPanel theConverter;
    
    /**
     * Byte offset of the start of each line, header line included; an empty array after a failed
     * scan.
     */
    private long[] linePositions;
    /**
     * Field separator; null until setFile or setSeparator sets it, and setFile turns null into a
     * tab.
     */
    private String separator;
    private boolean decimalPeriod = true;
    /**
     * One more than parameterCount, because column 0 holds the row labels.
     */
    private int columnCount;
    private int parameterCount;
    
    /**
     * Labels of the settings rows, shown in column 0; their order must match the row index fields
     * below.
     */
    private String[] options = new String[]{"[Name]", "[Import]", "[Event#]", "[Log Display]", "[Categorical]",  "[Jitter]" , "[Range]", "[Highest Value]", "[Status]", "[for #missing#]"};
    private int nameRow = 0;
    private int importRow = 1;
    private int eventRow = 2;
    private int logRow = 3;
    private int catRow = 4;
    private int jitterRow = 5;
    private int rangeRow = 6;
    private int highestRow = 7;
    private int statusRow = 8;
    private int missingRow = 9;
    /**
     * Rows whose cells hold Booleans, drawn and edited through the check box renderer and editor.
     */
    private int[] booleanRows = new int[]{importRow, eventRow, logRow, catRow, jitterRow};
    /**
     * The status row and all preview rows are absent from this list, so they stay read-only.
     */
    private int[] editableRows = new int[]{nameRow, importRow, eventRow, logRow, catRow, jitterRow, rangeRow, highestRow, missingRow};
    
    
    
    /**
     * Table row r at or past this offset shows data row r - rowOffSet; with ten options the first
     * preview row is table row 10.
     */
    private int rowOffSet = options.length;
    private ArrayList<TableModelListener> theListeners = new ArrayList<TableModelListener>();
    
    private boolean hasHeaderLine = false;
    private String[] header;
    private ImportParameter[] theParameters;
    
    /**
     * Parses cells with the chosen decimal sign; its other symbols come from the default locale.
     */
    private DecimalFormat formatter;
    /**
     * Updated during setFile, analyze and convert; paintImmediately draws it at once instead of
     * queuing a repaint, so progress shows while the loops run.
     */
    public JProgressBar theProgressBar = new JProgressBar();
    
    
    private TableCellEditor booleanEditor;
    private TableCellRenderer booleanRenderer;
    private TableCellEditor regularEditor;
    private TableCellRenderer regularRenderer;
    /**
     * Set by each getTableCellEditorComponent call and read by getCellEditorValue, so it is null
     * before the first edit.
     */
    private TableCellEditor currentEditor;
    /**
     * Listeners are attached to the editor components only once, on the first edit.
     */
    private boolean addedListeners = false;
    private Component editorComponent;
    /**
     * Cell of the latest edit; focusLost and actionPerformed write to it.
     */
    private int editorRow;
    private int editorColumn;
    
    private float[] jitterFactor;
    
    /**
     * Number of preview rows, and the number of events convert writes per parameter.
     */
    private int rowsToImport = 0;
    /**
     * Returned by getValueAt for blank or absent cells; the status check compares against this
     * exact reference.
     */
    private final String MISSING = "#missing#";
    /**
     * One tick array per exported parameter of the latest convert; empty for non-categorical ones.
     */
    private definedTick[][] definedTicks;
    
    
    /**
     * Sets up the decimal-sign formatter and the jitter lookup; no file is open until setFile.
     */
    public ImportTable(ImportPanel theConverter){
        this.theConverter = theConverter;
        formatter = new DecimalFormat();
        DecimalFormatSymbols ds = formatter.getDecimalFormatSymbols();
        // decimalPeriod starts true, so a new table parses with a period.
        if(decimalPeriod){
            ds.setDecimalSeparator('.');
        }
        else ds.setDecimalSeparator(',');
        formatter.setDecimalFormatSymbols(ds);
        
        // make jitter Factor
        int[] count = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 2, 2, 2, 2, 2, 3, 3, 3, 3,
            4, 4, 5, 5, 5, 6, 6, 7, 7,
            8, 9, 9, 10, 11, 12, 13, 14,
            15, 16, 17, 18, 19, 21, 22, 23, 25,
            26, 28, 30, 31, 33, 35, 37, 39,
            41, 43, 45, 48, 50, 52, 55, 57,
            60, 62, 65, 67, 70, 73, 75, 78,
            81, 83, 86, 89, 91, 94, 97, 99,
            102, 104, 106, 109, 111, 113, 115, 117,
            119, 121, 123, 124, 126, 127, 128, 129,
            130, 131, 132, 132, 133, 133, 133, 133,
            133, 132, 132, 131, 130, 129, 128, 127,
            126, 124, 123, 121, 119, 117, 115, 113,
            111, 109, 106, 104, 102, 99, 97, 94,
            91, 89, 86, 83, 81, 78, 75, 73,
            70, 67, 65, 62, 60, 57, 55, 52,
            50, 48, 45, 43, 41, 39, 37, 35,
            33, 31, 30, 28, 26, 25, 23, 22,
            21, 19, 18, 17, 16, 15, 14, 13,
            12, 11, 10, 9, 9, 8, 7, 7,
            6, 6, 5, 5, 5, 4, 4, 3,
            3, 3, 3, 2, 2, 2, 2, 2,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        
        // factors runs from -30 to 30 in steps of 0.3, 201 values, and count has the same 201
        // entries, pairing count[i] with factors[i].
        float[] factors = new float[]{-30f, -29.7f, -29.4f, -29.1f, -28.8f, -28.5f, -28.2f, -27.9f, -27.6f, -27.3f,
            -27f, -26.7f, -26.4f, -26.1f, -25.8f, -25.5f, -25.2f, -24.9f, -24.6f, -24.3f,
            -24f, -23.7f, -23.4f, -23.1f, -22.8f, -22.5f, -22.2f, -21.9f, -21.6f, -21.3f,
            -21f, -20.7f, -20.4f, -20.1f, -19.8f, -19.5f, -19.2f, -18.9f, -18.6f, -18.3f,
            -18f, -17.7f, -17.4f, -17.1f, -16.8f, -16.5f, -16.2f, -15.9f, -15.6f, -15.3f,
            -15f, -14.7f, -14.4f, -14.1f, -13.8f, -13.5f, -13.2f, -12.9f, -12.6f, -12.3f,
            -12f, -11.7f, -11.4f, -11.1f, -10.8f, -10.5f, -10.2f, -9.9f, -9.6f, -9.3f, -9f,
            -8.7f, -8.4f, -8.1f, -7.8f, -7.5f, -7.2f, -6.9f, -6.6f, -6.3f, -6f, -5.7f, -5.4f,
            -5.1f, -4.8f, -4.5f, -4.2f, -3.9f, -3.6f, -3.3f, -3f, -2.7f, -2.4f, -2.1f, -1.8f,
            -1.5f, -1.2f, -0.9f, -0.6f, -0.3f, 0f, 0.3f, 0.6f, 0.9f, 1.2f, 1.5f, 1.8f, 2.1f,
            2.4f, 2.7f, 3f, 3.3f, 3.6f, 3.9f, 4.2f, 4.5f, 4.8f, 5.1f, 5.4f, 5.7f, 6f, 6.3f,
            6.6f, 6.9f, 7.2f, 7.5f, 7.8f, 8.1f, 8.4f, 8.7f, 9f, 9.3f, 9.6f, 9.9f, 10.2f, 10.5f,
            10.8f, 11.1f, 11.4f, 11.7f, 12f, 12.3f, 12.6f, 12.9f, 13.2f, 13.5f, 13.8f, 14.1f, 14.4f,
            14.7f, 15f, 15.3f, 15.6f, 15.9f, 16.2f, 16.5f, 16.8f, 17.1f, 17.4f, 17.7f, 18f, 18.3f, 18.6f,
            18.9f, 19.2f, 19.5f, 19.8f, 20.1f, 20.4f, 20.7f, 21f, 21.3f, 21.6f, 21.9f, 22.2f, 22.5f, 22.8f,
            23.1f, 23.4f, 23.7f, 24f, 24.3f, 24.6f, 24.9f, 25.2f, 25.5f, 25.8f, 26.1f, 26.4f,
            26.7f, 27f, 27.3f, 27.6f, 27.9f, 28.2f, 28.5f, 28.8f, 29.1f, 29.4f, 29.7f, 30f};
        
        // Filled left to right: factors[0] appears count[0] times, then factors[1] count[1] times,
        // and so on, so a uniform random index picks offsets weighted by count.
        jitterFactor = new float[9991];
        int curr = 0;
        for(int i = 0; i < count.length; i++){
            for(int j = 0; j < count[i]; j++){
                jitterFactor[curr] = factors[i];
                curr++;
            }
        }
        
        
    }
    
    /**
     * Opens a new file, indexes its lines, guesses the header, scans all columns with a fresh
     * parameter set and notifies listeners; settings made for the previous file are lost. Throws
     * when the file cannot be opened or yields no lines.
     */
    public void setFile(File theData) throws FileNotFoundException{
        theFile = theData;
        
        // A separator chosen earlier is kept for the new file.
        if (separator == null){
            separator = "\t";
        }
        
        try{
            // A failure to close the previous file is ignored; the new file is opened either way.
            if (ranFile != null){
                ranFile.close();
            }
        }
        catch(IOException io){
            
        }
        ranFile = new RandomAccessFile(theFile, "r");
        theProgressBar.setIndeterminate(false);
        theProgressBar.setMinimum(0);
        // While lines are indexed the bar counts bytes, so its maximum is the file length.
        theProgressBar.setMaximum((int) theData.length());
        theProgressBar.setStringPainted(true);
        theProgressBar.setString("scanning ...");
        initialise();
        theProgressBar.setString("completed");
        
        if (linePositions.length == 0){
            // An empty file, or one whose scan failed, has no line 0 to look at.
            throw new FileNotFoundException("No lines in " + theData.getName());
        }
        
        // Line 0 counts as a header only when none of its fields parses as a number; a single
        // numeric field makes it a data row. Each file is judged anew.
        boolean isNumber = false;
        for (String currValue : getSeparatedLine(0)){
            boolean success = true;
            try{
                Float.parseFloat(currValue);
            }
            catch(NumberFormatException nf){
                success = false;
            }
            if (success){
                isNumber = true;
            }
        }
        hasHeaderLine = ! isNumber;
        // Passes the guess on to theConverter.
        theConverter.setHasHeader(hasHeaderLine);
        
        
        // Rebuilds jitterFactor from the same two tables the constructor uses.
        int[] count = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 2, 2, 2, 2, 2, 3, 3, 3, 3,
            4, 4, 5, 5, 5, 6, 6, 7, 7,
            8, 9, 9, 10, 11, 12, 13, 14,
            15, 16, 17, 18, 19, 21, 22, 23, 25,
            26, 28, 30, 31, 33, 35, 37, 39,
            41, 43, 45, 48, 50, 52, 55, 57,
            60, 62, 65, 67, 70, 73, 75, 78,
            81, 83, 86, 89, 91, 94, 97, 99,
            102, 104, 106, 109, 111, 113, 115, 117,
            119, 121, 123, 124, 126, 127, 128, 129,
            130, 131, 132, 132, 133, 133, 133, 133,
            133, 132, 132, 131, 130, 129, 128, 127,
            126, 124, 123, 121, 119, 117, 115, 113,
            111, 109, 106, 104, 102, 99, 97, 94,
            91, 89, 86, 83, 81, 78, 75, 73,
            70, 67, 65, 62, 60, 57, 55, 52,
            50, 48, 45, 43, 41, 39, 37, 35,
            33, 31, 30, 28, 26, 25, 23, 22,
            21, 19, 18, 17, 16, 15, 14, 13,
            12, 11, 10, 9, 9, 8, 7, 7,
            6, 6, 5, 5, 5, 4, 4, 3,
            3, 3, 3, 2, 2, 2, 2, 2,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        
        float[] factors = new float[]{-30f, -29.7f, -29.4f, -29.1f, -28.8f, -28.5f, -28.2f, -27.9f, -27.6f, -27.3f,
            -27f, -26.7f, -26.4f, -26.1f, -25.8f, -25.5f, -25.2f, -24.9f, -24.6f, -24.3f,
            -24f, -23.7f, -23.4f, -23.1f, -22.8f, -22.5f, -22.2f, -21.9f, -21.6f, -21.3f,
            -21f, -20.7f, -20.4f, -20.1f, -19.8f, -19.5f, -19.2f, -18.9f, -18.6f, -18.3f,
            -18f, -17.7f, -17.4f, -17.1f, -16.8f, -16.5f, -16.2f, -15.9f, -15.6f, -15.3f,
            -15f, -14.7f, -14.4f, -14.1f, -13.8f, -13.5f, -13.2f, -12.9f, -12.6f, -12.3f,
            -12f, -11.7f, -11.4f, -11.1f, -10.8f, -10.5f, -10.2f, -9.9f, -9.6f, -9.3f, -9f,
            -8.7f, -8.4f, -8.1f, -7.8f, -7.5f, -7.2f, -6.9f, -6.6f, -6.3f, -6f, -5.7f, -5.4f,
            -5.1f, -4.8f, -4.5f, -4.2f, -3.9f, -3.6f, -3.3f, -3f, -2.7f, -2.4f, -2.1f, -1.8f,
            -1.5f, -1.2f, -0.9f, -0.6f, -0.3f, 0f, 0.3f, 0.6f, 0.9f, 1.2f, 1.5f, 1.8f, 2.1f,
            2.4f, 2.7f, 3f, 3.3f, 3.6f, 3.9f, 4.2f, 4.5f, 4.8f, 5.1f, 5.4f, 5.7f, 6f, 6.3f,
            6.6f, 6.9f, 7.2f, 7.5f, 7.8f, 8.1f, 8.4f, 8.7f, 9f, 9.3f, 9.6f, 9.9f, 10.2f, 10.5f,
            10.8f, 11.1f, 11.4f, 11.7f, 12f, 12.3f, 12.6f, 12.9f, 13.2f, 13.5f, 13.8f, 14.1f, 14.4f,
            14.7f, 15f, 15.3f, 15.6f, 15.9f, 16.2f, 16.5f, 16.8f, 17.1f, 17.4f, 17.7f, 18f, 18.3f, 18.6f,
            18.9f, 19.2f, 19.5f, 19.8f, 20.1f, 20.4f, 20.7f, 21f, 21.3f, 21.6f, 21.9f, 22.2f, 22.5f, 22.8f,
            23.1f, 23.4f, 23.7f, 24f, 24.3f, 24.6f, 24.9f, 25.2f, 25.5f, 25.8f, 26.1f, 26.4f,
            26.7f, 27f, 27.3f, 27.6f, 27.9f, 28.2f, 28.5f, 28.8f, 29.1f, 29.4f, 29.7f, 30f};
        
        jitterFactor = new float[9991];
        int curr = 0;
        for(int i = 0; i < count.length; i++){
            for(int j = 0; j < count[i]; j++){
                jitterFactor[curr] = factors[i];
                curr++;
            }
        }
        
        analyze(true);
        // A null event, which a JTable listener treats as a change of the whole table, columns
        // included; the column count may differ from the previous file.
        for(TableModelListener currList : theListeners){
            currList.tableChanged(null);
        }
        
        
        
    }
    
    /**
     * Receives the editors and renderers that this object delegates to; the delegating methods use
     * these fields without null checks.
     */
    public void setRegulars(TableCellEditor oldEditor, TableCellRenderer oldRenderer, TableCellEditor oldBooleanEditor, TableCellRenderer oldBooleanRenderer){
        regularEditor = oldEditor;
        regularRenderer = oldRenderer;
        booleanEditor = oldBooleanEditor;
        booleanRenderer = oldBooleanRenderer;
        
    }
    
    /**
     * Records the start offset of every line by reading the file through, updating the bar about
     * every 1% of the file length.
     */
    private void initialise(){
        // For a 50 000-byte file the bar moves about every 500 bytes; below 100 bytes the
        // threshold is 0 and it moves on each line past the first.
        int threshold = theProgressBar.getMaximum()/ 100;
        int nextUpdate = threshold;
        
        try{
            synchronized(ranFile){
                ranFile.seek(0);
                ArrayList<Long> positions = new ArrayList<Long>();
                String next = null;
                do{
                    long currPos = ranFile.getFilePointer();
                    if (currPos > nextUpdate){
                        theProgressBar.setValue((int) currPos);
                        theProgressBar.paintImmediately(0, 0, theProgressBar.getWidth(), theProgressBar.getHeight());
                        nextUpdate += threshold;
                    }
                    // The offset is stored before each readLine, so the last entry is the offset
                    // at which readLine returned null.
                    positions.add(currPos);
                    next = ranFile.readLine();
                    
                }
                while (next != null);
                
                // Example: a three-line file stores four offsets, the last at end of file, and
                // keeps three line positions.
                linePositions = new long[positions.size() - 1]; // skip last line because it is null!
                for (int i = 0; i < linePositions.length; i++){
                    linePositions[i] = positions.get(i);
                }
            }
            
            
        }
        catch(IOException io){
            // An unreadable file leaves no lines, which setFile then reports by throwing.
            linePositions = new long[0];
        }
        
    }
    
    
    private void analyze(boolean recountParameters){
        if (ranFile == null){
            return;            
        }
        
        try{
            defineHeader();
            theProgressBar.setValue(0);
            // From here on the bar counts lines instead of bytes.
            theProgressBar.setMaximum(linePositions.length);
            theProgressBar.setString("analyzing ...");
            defineParameters(recountParameters);
            theProgressBar.setString("completed");
        }
        catch (Exception e){
            JOptionPane.showMessageDialog(null, "Couldn't analyze file! Please make sure that this is a text file!", "File error", JOptionPane.ERROR_MESSAGE);
            theProgressBar.setValue(0);
            theProgressBar.setString("failed");
        }
        
    }
    
    private void defineHeader(){
        header = getSeparatedLine(0);
        columnCount = header.length + 1;
        parameterCount = header.length;
        
        
    }
    
    
    /**
     * Scans every data line and records, per column, whether any cell is blank or non-numeric and
     * the largest numeric value, then derives status, range and their display strings.
     */
    private void defineParameters(boolean changeParameterCount){
        if(changeParameterCount){
            theParameters = new ImportParameter[parameterCount];
            for(int i = 0; i < parameterCount; i++){
                ImportParameter currParam = new ImportParameter();
                currParam.name = "Param #" + i;
                if (hasHeaderLine){
                    currParam.name = header[i];
                }
                theParameters[i] = currParam;
                
            }
        }
        else{
            for(int i = 0; i < parameterCount; i++){
                theParameters[i].reset();
            }
            
        }
        try{
            ranFile.seek(0);
            // The reader shares ranFile's descriptor and with it the position set by the seek, so
            // ranFile must not be repositioned, as getLine does, until the scan ends. It is left
            // open, since closing it would close the descriptor ranFile still uses.
            BufferedReader bReader = new BufferedReader(new FileReader(ranFile.getFD()));
            
            int start = 0;
            if (hasHeaderLine){
                start++;
                bReader.readLine();
            }
            
            for(int i = start; i < linePositions.length; i++){
                // The bar is repainted every 100 lines.
                if (i % 100 == 0){
                    theProgressBar.setValue(i);
                    theProgressBar.paintImmediately(0, 0, theProgressBar.getWidth(), theProgressBar.getHeight());
                }
                
                
                String[] currEvent = getSeparatedLine(bReader.readLine());
                // Fields beyond those of line 0 are not tracked.
                for(int j = 0; j < currEvent.length && j < parameterCount; j++){
                    float currValue = 0;
                    // A blank or whitespace-only cell marks the column incomplete, not
                    // non-numeric.
                    if(currEvent[j].trim().isEmpty()){
                        theParameters[j].hasEmptyValue = true;
                    }
                    else{
                        boolean success = true;
                        try{
                            // Text after the number, as in dates or values with units, makes the
                            // cell non-numeric.
                            ParsePosition used = new ParsePosition(0);
                            Number parsed = formatter.parse(currEvent[j], used);
                            if (parsed == null || ! currEvent[j].substring(used.getIndex()).trim().isEmpty()){
                                throw new ParseException(currEvent[j], used.getIndex());
                            }
                            currValue = parsed.floatValue();
                        }
                        catch(ParseException p){
                            theParameters[j].hasNonNumericalValue = true;
                            success = false;
                            
                        }
                        if (success){
                            // Only values above the current maxValue replace it, so its starting
                            // value acts as a floor.
                            if (theParameters[j].maxValue < currValue){
                                theParameters[j].maxValue = currValue;
                            }
                        }
                    }
                }
                // String.split drops trailing empty fields, so "1\t2\t\t" yields two fields;
                // columns past the end of the split count as blank.
                for (int j = currEvent.length; j < parameterCount; j++){
                    theParameters[j].hasEmptyValue = true;
                }
            }
        }
        catch(IOException io){
            
        }
        // Blank and non-numeric gives NONNUM_INCOMP, blank only gives INCOMP, non-numeric only
        // gives NONNUM_COMP; a column with neither flag keeps the status it had before these
        // checks.
        for(ImportParameter currParam : theParameters){
            if (currParam.hasEmptyValue && currParam.hasNonNumericalValue){
                currParam.status = ImportParameter.NONNUM_INCOMP;
            }
            if (currParam.hasEmptyValue && ! currParam.hasNonNumericalValue){
                currParam.status = ImportParameter.INCOMP;
            }
            if (! currParam.hasEmptyValue && currParam.hasNonNumericalValue){
                currParam.status = ImportParameter.NONNUM_COMP;
            }
            
            
        }
        theProgressBar.setValue(theProgressBar.getMaximum());
        theProgressBar.paintImmediately(0, 0, theProgressBar.getWidth(), theProgressBar.getHeight());
        for(int j = 0; j < parameterCount; j++){
            theParameters[j].maxValueString = String.valueOf(theParameters[j].maxValue);
            // Range is one above the whole part of the maximum: 7.5 gives (int) 8.5 = 8, and 1023
            // gives 1024.
            theParameters[j].range = (int) (theParameters[j].maxValue + 1);
            theParameters[j].rangeString = String.valueOf(theParameters[j].range);
        }
    }
    
    /**
     * Reads one line by its stored offset; RandomAccessFile.readLine maps each byte to one char,
     * with no charset decoding, and strips the line terminator. Returns null on an I/O error; an
     * index outside linePositions throws.
     */
    public String getLine(int index){
        try{
            ranFile.seek(linePositions[index]);
            return ranFile.readLine();
        }
        catch(IOException io){
            return null;
        }
    }
    
    /**
     * Splits a line by the separator; null in gives null out.
     */
    public String[] getSeparatedLine(String toSeparate){
        if(toSeparate == null){
            return null;
        }
        // The separator acts as a regular expression after Matcher.quoteReplacement, which escapes
        // backslashes and dollar signs; the default tab matches literally.
        return toSeparate.split(Matcher.quoteReplacement(separator));
    }
    
    /**
     * Same split for the stored line at index; null when the read fails.
     */
    public String[] getSeparatedLine(int index){
        String toSeparate = getLine(index);
        if (toSeparate == null){
            return null;
        }
        return toSeparate.split(Matcher.quoteReplacement(separator));
    }
    
    /**
     * A new separator can change the column count, so the parameters are rebuilt from scratch and
     * earlier settings are lost.
     */
    public void setSeparator(String newSep){
        
        separator = newSep;
        analyze(true);
        for (TableModelListener currList : theListeners){
            currList.tableChanged(null);
        }
    }
    
    /**
     * Switches the decimal sign used by the column scan and by convert.
     */
    public void setUseDecimalPeriod(boolean usePeriod){
        decimalPeriod = usePeriod;
        DecimalFormatSymbols ds = formatter.getDecimalFormatSymbols();
        if(decimalPeriod){
            ds.setDecimalSeparator('.');
        }
        else ds.setDecimalSeparator(',');
        formatter.setDecimalFormatSymbols(ds);
        // A decimal sign change keeps the existing parameters and only clears and recomputes their
        // scanned values (the missing value goes back to 0), so the other user settings survive.
        analyze(false);
        for (TableModelListener currList : theListeners){
            currList.tableChanged(null);
        }
        
    }
    
    public void setHasHeader(boolean newStatus){
        if (this.hasHeaderLine != newStatus){
            this.hasHeaderLine = newStatus;
            String[] header = getSeparatedLine(0);
            for(int i = 0; i < parameterCount; i++){
                theParameters[i].name = header[i];
            }
            
            for (TableModelListener currList : theListeners){
                currList.tableChanged(null);
            }
        }
    }
    
    
    
    
    
    @Override
    public int getRowCount() {
        // Zero before any file is indexed; afterwards the settings rows plus rowsToImport, whether
        // or not the file has that many lines.
        if(linePositions == null){
            return 0;
        }
        return rowsToImport + rowOffSet;
        
    }
    
    @Override
    public int getColumnCount() {
        return columnCount;
    }
    
    @Override
    public String getColumnName(int columnIndex) {
        // Column 0 is the label column "#"; column c is parameter c - 1.
        if (columnIndex == 0){
            return "#";
        }
        if (hasHeaderLine){
            return header[columnIndex - 1];
        }
        else{
            return "Param #" + (columnIndex - 1);
        }
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Cell types vary by row, so the renderer and editor are chosen per row in the methods
        // below, not by column class.
        return String.class;
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if(columnIndex == 0){
            return false;
        }
        for (Integer r : editableRows){
            if (r == rowIndex){
                return true;
            }
        }
        return false;
    }
    
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Settings rows come from the column's ImportParameter; preview rows read the file line
        // directly, so each preview cell costs a seek and a line read.
        if(rowIndex < rowOffSet){
            if (columnIndex == 0){
                return options[rowIndex];
            }
            if(rowIndex == nameRow){
                return theParameters[columnIndex - 1].name;
            }
            if(rowIndex == importRow){
                return theParameters[columnIndex - 1].imp;
                
            }
            if (rowIndex == eventRow){
                return theParameters[columnIndex - 1].eventNumber;
            }
            if (rowIndex == logRow){
                return theParameters[columnIndex - 1].displayLog;
            }
            if (rowIndex == catRow){
                return theParameters[columnIndex - 1].isCategory;
            }
            if (rowIndex == jitterRow){
                return theParameters[columnIndex - 1].useJitter;
            }
            if (rowIndex == rangeRow){ 
                return theParameters[columnIndex - 1].rangeString;
            }
            if(rowIndex == highestRow){
                return theParameters[columnIndex - 1].maxValueString;
            }
            if (rowIndex == statusRow){
                // The status shown can be stricter than the stored one: a column is shown
                // incomplete when the cell of the last preview row is missing.
                String result = theParameters[columnIndex - 1].status;
                if (result.equals(ImportParameter.INCOMP)){
                    return result;
                }
                if (result.equals(ImportParameter.NONNUM_INCOMP)){
                    return result;
                }
                // Example: with 10 settings rows and rowsToImport 500 on a file of 300 data lines,
                // table row 509 is preview row 499, past the file, so it is MISSING and a COMP
                // column shows INCOMP. The reference test works because getValueAt returns the
                // MISSING field itself.
                Object lastValue = getValueAt(this.getRowCount() - 1, columnIndex);
                if (lastValue == MISSING){
                    if (result.equals(ImportParameter.COMP)){
                        return ImportParameter.INCOMP;
                    }
                    else return ImportParameter.NONNUM_INCOMP;
                }
                return result;
                
            }
            if (rowIndex == missingRow){
                return theParameters[columnIndex - 1].forMissingString;
            }
            
        }
        // Preview row number, counted from 0 among data lines.
        int row = rowIndex - rowOffSet;
        if (columnIndex == 0){
            return String.valueOf(row);
        }
        
        // Data lines exclude the header; a preview row past them shows MISSING.
        int rowsInFile = linePositions.length;
        if(hasHeaderLine){
            rowsInFile--;
        }
        
        if (row >= rowsInFile){
            return MISSING;
        }
        
        String[] values;
        if(hasHeaderLine){
            values = getSeparatedLine(row + 1);
        }
        else{
            values = getSeparatedLine(row);
        }
        // A line shorter than the column, or a blank cell, shows MISSING.
        if (values.length > columnIndex - 1){
            if (values[columnIndex - 1].trim().isEmpty()){
                return MISSING;
            }
            else return values[columnIndex - 1];            
        }
        else return MISSING;
        
    }
    
    /**
     * Applies an edit to the column's parameter: text rows take strings, Boolean rows only Boolean
     * values, and edits to other rows, the status row and preview rows included, are ignored.
     * Listeners are not notified.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if(aValue == null){
            return;
        }
        
        if(!(rowIndex == importRow || rowIndex == eventRow || rowIndex == logRow || rowIndex == catRow || rowIndex == jitterRow)){
            String value = aValue.toString().trim();
            
            // A blank entry keeps the old value.
            if(value.isEmpty()){
                return;
            }
            if(rowIndex == nameRow){
                theParameters[columnIndex - 1].name = value;                
            }
            // Example: with maxValue 7.5, entering 5 stores 8 (7.5 + 1 truncated) and entering 12
            // stores 12; non-integer text is ignored.
            if(rowIndex == rangeRow){
                int x = 0;
                boolean success = true;
                try{
                    x = Integer.parseInt(value);
                }
                catch(NumberFormatException nf){
                    success = false;
                }
                if (success){
                    if (x <= theParameters[columnIndex - 1].maxValue){
                        x = (int)(theParameters[columnIndex - 1].maxValue + 1);
                    }
                    theParameters[columnIndex - 1].range = x;
                    theParameters[columnIndex - 1].rangeString = String.valueOf(x);
                }
            }
            // Float.parseFloat needs a period as decimal sign whatever the file's decimal setting;
            // text that does not parse is ignored.
            if(rowIndex == missingRow){
                float x = 0;
                boolean success = true;
                try{
                    x = Float.parseFloat(value);
                }
                catch(NumberFormatException nf){
                    success = false;
                }
                if (success){
                    theParameters[columnIndex - 1].missingValue = x;
                    // The display string is the float form, so "5" shows as 5.0.
                    theParameters[columnIndex - 1].forMissingString = String.valueOf(x);
                }                
            }
            
        }
        else{
            // Only Boolean values, as sent by the check box editor, change these rows.
            if (aValue instanceof Boolean){
                if(rowIndex == importRow){
                    theParameters[columnIndex - 1].imp = (Boolean) aValue;
                }
                if(rowIndex == eventRow){
                    theParameters[columnIndex - 1].eventNumber = (Boolean) aValue;
                }
                if(rowIndex == logRow){
                    theParameters[columnIndex - 1].displayLog = (Boolean) aValue;
                }
                if(rowIndex == catRow){
                    theParameters[columnIndex - 1].isCategory = (Boolean) aValue;
                }
                if (rowIndex == jitterRow){
                    theParameters[columnIndex - 1].useJitter = (Boolean) aValue;
                }                
            }
        }
    }
    
    @Override
    public void addTableModelListener(TableModelListener l) {
        theListeners.add(l);
        
    }
    
    @Override
    public void removeTableModelListener(TableModelListener l) {
        theListeners.remove(l);
    }
    
    
    
    
    
    
    
    /**
     * Delegates to the editor chosen by the latest getTableCellEditorComponent call.
     */
    @Override
    public Object getCellEditorValue() {
        return currentEditor.getCellEditorValue();
    }
    
    /**
     * Picks the check box editor for the Boolean rows and the text editor for all others,
     * remembering the cell so the listeners can write to it.
     */
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // On the first edit only, this object starts listening to the components the two editors
        // return, so check box clicks and text field focus loss are written back through
        // setValueAt; later calls rely on those listeners.
        if(! addedListeners){
            Component c = booleanEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
            if (c instanceof JCheckBox){
                JCheckBox ch = (JCheckBox) c;
                ch.addActionListener(this);
            }
            c = regularEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
            if (c instanceof JTextField){
                JTextField ch = (JTextField) c;
                ch.addFocusListener(this);
            }
            addedListeners = true;
        }
        
        for (Integer r : booleanRows){
            if (row == r){
                currentEditor = booleanEditor;
                editorComponent = booleanEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
                editorRow = row;
                editorColumn = column;
                return editorComponent;
            }
        }
        currentEditor = regularEditor;
        editorComponent = regularEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
        editorRow = row;
        editorColumn = column;
        return editorComponent;       
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Column 0 of a Boolean row shows its label text, so only the other columns use the check
        // box renderer.
        for (Integer r : booleanRows){
            if (row == r && column != 0){
                return  booleanRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        }
        return regularRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
    
    
    @Override
    public void focusGained(FocusEvent e) {
        
    }
    
    /**
     * Writes the field's text to the remembered cell when focus leaves it, so the text reaches the
     * parameter even when the edit ends by a focus change.
     */
    @Override
    public void focusLost(FocusEvent e) {
        if(e.getSource() instanceof JTextField){
            setValueAt(((JTextField) e.getSource()).getText(), editorRow, editorColumn);
        }
    }
    
    /**
     * A check box click is stored at once as a Boolean.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() instanceof JCheckBox){
            setValueAt(((JCheckBox) e.getSource()).isSelected(), editorRow, editorColumn);            
        }
    }
    
    /**
     * Writes one temporary file per imported, non-event parameter, in file column order, with
     * rowsToImport events in each, the filler rows for event number gaps included.
     */
    public File[] convert() throws IOException{
        // With no file analyzed the result is an empty array; with no imported non-event parameter
        // it is null further down.
        if (theParameters == null){
            return new File[0];
        }
        
        // define categories for all categorical data
        boolean hasCat = false;
        // Only imported categorical columns collect their distinct values.
        for (ImportParameter currPar : theParameters){
            if (currPar.isCategory && currPar.imp){
                hasCat = true;
                currPar.catValues = new HashSet<String>();
            }
        }
        
        theProgressBar.setMaximum(linePositions.length);
        theProgressBar.setValue(0);
        // The bar steps about every 1% of the lines; at least 1 so the modulo below never divides
        // by zero.
        int step = Math.max(1, linePositions.length / 100);
        
        if(hasCat){
            theProgressBar.setString("defining categories ...");
            ranFile.seek(0);
            // Same shared-descriptor reader as in defineParameters, left open for the same reason.
            BufferedReader bReader = new BufferedReader(new FileReader(ranFile.getFD()));
            
            int start = 0;
            if (hasHeaderLine){
                start++;
                bReader.readLine();
            }
            
            for(int i = start, m = linePositions.length; i < m; i++){
                if (i%step == 0){
                    theProgressBar.setValue(i);
                    theProgressBar.paintImmediately(0, 0, theProgressBar.getWidth(), theProgressBar.getHeight());
                }
                
                // Collects distinct trimmed values; blank and absent cells add the
                // forMissingString category.
                String[] currS = getSeparatedLine(bReader.readLine());
                for(int j = 0; j < parameterCount; j++){
                    if (theParameters[j].isCategory && theParameters[j].imp){
                        if(currS.length > j){
                            if(currS[j].trim().isEmpty()){
                                theParameters[j].catValues.add(theParameters[j].forMissingString);
                            }
                            else theParameters[j].catValues.add(currS[j].trim());
                        }
                        else theParameters[j].catValues.add(theParameters[j].forMissingString);
                    }
                }
            }
            // Orders each category set: integer order when every value parses as an int, else
            // numeric order when every value parses as a double, else string order.
            for(int j = 0; j < parameterCount; j++){
                if (theParameters[j].isCategory && theParameters[j].imp){
                    String[] theValues = theParameters[j].catValues.toArray(new String[]{});
                    sortCategory[] sortObjects = new sortCategory[theValues.length];
                    boolean allInteger = true;
                    boolean allDouble = true;
                    for(int i = 0; i < theValues.length; i++){
                        sortObjects[i] = new sortCategory(theValues[i]);
                        if (sortObjects[i].intValue == null){
                            allInteger = false;
                        }
                        if (sortObjects[i].doubleValue == null){
                            allDouble = false;
                        }
                    }
                    
                    // Example: values 10, 9, 2 sort as 2, 9, 10 here but as "10", "2", "9" in
                    // string order; a missing-value string like "0.0" among integers fails
                    // parseInt, so such a set is sorted as doubles.
                    if (allInteger){
                        for(int i = 0; i < theValues.length; i++){
                            sortObjects[i].setSorter(sortCategory.sortInteger);
                        }
                    }
                    else if(allDouble){
                        for(int i = 0; i < theValues.length; i++){
                            sortObjects[i].setSorter(sortCategory.sortDouble);
                        }
                    }
                    
                    
                    Arrays.sort(sortObjects);
                    theParameters[j].orderedCatValues = new ArrayList<String>();
                    for(int i = 0; i < theValues.length; i++){
                        theParameters[j].orderedCatValues.add(sortObjects[i].value);
                    }
                    theParameters[j].catValues = null; // clear heap; not needed anymore
                }
            }
        }
        
        
        
        int paramsToExport = 0;
        ImportParameter eventParam = null;
        // Picks the event column; if several are marked, the last one wins. The event column is
        // never exported itself, even when marked for import.
        for (int i = 0; i < theParameters.length; i++){
            ImportParameter currParam = theParameters[i];
            if (currParam.eventNumber){
                eventParam = currParam;
                eventParam.index = i;
            }
            else{
                if (currParam.imp){
                    paramsToExport++;
                }
            }
            
        }
        // Nothing to write: returns null and creates no temporary file.
        if (paramsToExport == 0){
            return null;
        }
        ImportParameter[] toExport = new ImportParameter[paramsToExport];
        int current = 0;
        for (int i = 0; i < theParameters.length; i++){
            if (theParameters[i].imp && ! theParameters[i].eventNumber){
                toExport[current] = theParameters[i];
                // index is the raw file column, used below to read the cell.
                toExport[current].index = i;
                current++;
            }
        }
        
        FCSWriter[] theWriters = new FCSWriter[paramsToExport];
        File[] toReturn = new File[paramsToExport];
        definedTicks = new definedTick[paramsToExport][];
        
        
        
        
        
        for(int i = 0; i < paramsToExport; i++){
            
            ImportParameter[] toWrite = new ImportParameter[] {toExport[i]};
            // Each exported parameter gets its own temporary FCS file, returned to the caller.
            toReturn[i] = File.createTempFile("GallaVex", ".fcs");
            if (toExport[i].isCategory){
                int paramIndex = toExport[i].index;
                // The status is re-read through getValueAt, so a column shown incomplete gets an
                // extra empty category at position 0.
                if (getValueAt(statusRow, paramIndex + 1) == ImportParameter.INCOMP || getValueAt(statusRow, paramIndex + 1) == ImportParameter.NONNUM_INCOMP){
                    toExport[i].orderedCatValues.add(0, "");
                }
                
                definedTicks[i] = new definedTick[toExport[i].orderedCatValues.size()];
                
                for(int j = 0; j < definedTicks[i].length; j++){
                    // Category j sits at value 100 * (j + 1): for categories "", a, b the ticks
                    // are 100 "[]", 200 "[a]" and 300 "[b]".
                    definedTicks[i][j] = new definedTick(100 * (j+1), "[" + toExport[i].orderedCatValues.get(j) + "]");
                }

                
                
            }
            else{
                definedTicks[i] = new definedTick[0];
            }
            // Each writer gets rowsToImport as its event count before any value is written.
            theWriters[i] = new FCSWriter(toReturn[i], toWrite, rowsToImport, theFile.getName());
        }
        
        theProgressBar.setString("importing ...");
        ranFile.seek(0);
        // Reads from offset 0 again after the category pass.
        BufferedReader bReader = new BufferedReader(new FileReader(ranFile.getFD()));
        
        int currentLine = -1;
        
        if (hasHeaderLine){
            bReader.readLine();  
            
        }
        
        int index;
        // rows filled up to the event number are skipped as well
        for(int row = 0; row < rowsToImport; row += index, row++){
            currentLine++;
            if (row%step == 0){
                theProgressBar.setValue(row);
                theProgressBar.paintImmediately(0, 0, theProgressBar.getWidth(), theProgressBar.getHeight());
            }
            
            String[] currS = null;
            // Once the file runs out, currS is null, from readLine returning null or from skipping
            // the read, and every column takes its missing value.
            if (currentLine < linePositions.length){
                currS = getSeparatedLine(bReader.readLine());
            }
            
            
            index = -1;
            if (eventParam != null && currS != null){
                // The event column index refers to the raw file columns, not to the position in
                // toExport.
                // A line too short for the event column has no event number.
                String eventNumber = currS.length > eventParam.index ? currS[eventParam.index] : ""; // eventParam has not been shifted!
                try{
                    index = Integer.parseInt(eventNumber);
                    
                    
                }
                catch (NumberFormatException nf){
                    index = -1;
                }
                // An event number at or behind the current row adds no filler; only a number ahead
                // of the row adds index - row filler rows before this line's value, up to the last
                // event. A number past the last event leaves no row for the value.
                if(index <= row ){
                    index = 0;
                    
                }
                else if (index > row){
                    index = Math.min(index, rowsToImport) - row;
                    
                }
                
                
            }
            // No event column, no line, or an unparseable event number: no filler.
            if (index == -1){
                index = 0;
            }
            
            for(int j = 0; j < paramsToExport; j++){
                
                ImportParameter currentParam = toExport[j];
                int importIndex = currentParam.index;
                
                float currValue = 0.0f;
                // Starts as the forMissingString reference itself; the tests below rely on that
                // identity to tell a missing cell from a cell whose text merely equals it.
                String currValueString = currentParam.forMissingString;
                if (currS != null){
                    if (currS.length > importIndex){
                        if (! currS[importIndex].trim().isEmpty()){
                            currValueString = currS[importIndex].trim();
                        }
                        
                    }
                    
                    
                }
                
                if (currentParam.isCategory){
                    // A value not in the list gives indexOf -1 and so value 0.
                    int categoryIndex = currentParam.orderedCatValues.indexOf(currValueString);
                    if (currValueString == currentParam.forMissingString){
                        categoryIndex = 0;
                    }
                    // Example: the third category, index 2, is written as 300.
                    currValue = 100 * (categoryIndex + 1);
                    if (currentParam.useJitter){
                        // Math.random() is below 1, so the index runs from 0 to 9990; with factors
                        // spanning -30 to 30, a jittered category stays within 30 of its value and
                        // never reaches a neighbour 100 away.
                        int jitterRandom = (int) (Math.random() * 9991);
                        if (jitterRandom > 9990){
                            jitterRandom = 4995;
                        }
                        currValue = currValue + jitterFactor[jitterRandom];
                    }
                   
                }
                else{
                
                    // Cells are read with the decimal-sign formatter of the analysis; a missing
                    // cell (forMissingString by reference, as above) takes missingValue.
                    try{
                        // parse(String) reads a leading number and ignores trailing text, so
                        // "3.5mm" gives 3.5; text with no leading number throws and gives 0.
                        currValue = currValueString == currentParam.forMissingString ? currentParam.missingValue : formatter.parse(currValueString).floatValue();
                    }
                    catch(ParseException nf){
                        currValue = 0.0f;
                    }
                }
                
                
                // Filler rows come before the line's own value: missingValue for numeric columns,
                // and the first category, 100, jittered when set, for categorical ones.
                for(int k = 0; k < index; k++){
                    float bufferValue = currentParam.missingValue;
                    if (currentParam.isCategory){
                        bufferValue = 100.0f;
                        if (currentParam.useJitter){
                            int jitterRandom = (int) (Math.random() * 9991);
                            if (jitterRandom > 9990){
                                jitterRandom = 4995;
                            }
                            bufferValue = bufferValue + jitterFactor[jitterRandom];
                        }
                    }
                    theWriters[j].write(bufferValue);                    
                }
                
                if (row + index < rowsToImport){
                    theWriters[j].write(currValue);
                }
                
            }
        }
        
        // end for-loop row
        for (int i = 0; i < theWriters.length; i++){
            theWriters[i].close();
        }
        theProgressBar.setValue(theProgressBar.getMaximum());
        theProgressBar.setString("completed");
        
        return toReturn;
    }
    
    
    
    /**
     * Sets the preview row count and convert's event count, then refreshes listeners with a null
     * event.
     */
    public void setRowsToImport(int rows){
        rowsToImport = rows;
        for (TableModelListener currList : theListeners){
            currList.tableChanged(null);
        }
    }
    
    /**
     * Wraps one category value with its int and double parses so convert can choose the sort
     * order; sorter starts as string order.
     */
    private class sortCategory implements Comparable<sortCategory>{
        String value;
        Integer intValue;
        Double doubleValue;
        static final String sortString = "sS";
        static final String sortInteger = "sI";
        static final String sortDouble = "sD";
        /**
         * compareTo compares sorter by reference, which holds because setSorter only receives
         * these constants.
         */
        String sorter = sortString;
        
        
        public sortCategory(String param){
            value = param;
            try{
                // Integer.parseInt rejects decimals, so "2.0" gets a null intValue but a
                // doubleValue of 2.0.
                intValue = Integer.parseInt(value);
            }
            catch (NumberFormatException n){
                intValue = null;
            }
            try{
                doubleValue = Double.parseDouble(value);
            }
            catch (NumberFormatException n){
                doubleValue = null;
            }
        }
        
        
        
        @Override
        public int compareTo(sortCategory o) {
            if (sorter == sortString){
                // String order compares char codes, so "B" sorts before "a".
                return this.value.compareTo(o.value);
            }
            else if(sorter == sortInteger){
                // Integer and double order assume every object holds a parse, which convert checks
                // before switching sorters.
                return this.intValue.compareTo(o.intValue);
            }
            else if (sorter == sortDouble){
                return this.doubleValue.compareTo(o.doubleValue);
            }
            else return 0;
        }
        
        public void setSorter(String sort){
            sorter = sort;
        }
    }
    
    /**
     * Ticks from the latest convert, null before the first; entry i belongs to the i-th returned
     * file.
     */
    public definedTick[][] getDefinedTicks(){
        return definedTicks;
    }
    
    
    
    
}
