package GallaVex.FCS;

import GallaVex.FCS.attachData.definedTick;
import GallaVex.FCS.rawData.FCS_data_factory;
import GallaVex.FCS.rawData.FCS_datafile;
import GallaVex.GUI.FACS_document;
import GallaVex.Transform.ChannelTransform;
import GallaVex.Transform.Compensation;
import GallaVex.Transform.FCStransformer;
import GallaVex.Transform.LogicleTransformer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

import javax.swing.JFileChooser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dorbeVan.staticMethods;

/** this class holds an FCS_datafile, offers access to it to other classes and allows to transform the displayed data without altering the raw data in the datafile. Furthermore it can hold and return values of parameters that are not part of the actual flow cytometry datafile by either attaching an entry from an additional FCS file or deriving a value from existing parameters
 *the following possible alterations to the actual data as returned from an FCS_datafile instance are implemented in this class (unless stated otherwise the alterations can be individually set for each parameter):
 * 1) re-defining events for display: either a log-transformation (incl. LOGICLE) or a linear one; (changes can be made at any time)
 * 2) multiplication of data by 1000 (if the parameter is part of an MQD file)
 * 3) a compensation matrix that can be applied to all raw parameters in the event (compensation can be applied or removed at any time)
 * 4) any additional annotation variables that are added when opening an FCS file (-> spillover matrix if present)
 * 5) attached parameters: the values from another FCS file assigned to the current events; 
 * 6) derived parameters: values generated from accessing existing values (the following generation methods are possible: add, subtract, multiply, divide, PCA); divisions by zero return a configurable value (Double.MAX_VALUE by default)
 *
 */
public class FCS_data {

    public static final int EVENT_FOR_DISPLAY = 0; //identifier for events for display
    public static final int EVENT_FOR_CALCULATION = 1; //identifier for events for calculation


    //derived parameter operations
    public static final int PARAM_ADD = 0;
    public static final int PARAM_SUBTRACT = 1;
    public static final int PARAM_MULTIPLY = 2;
    public static final int PARAM_DIVIDE = 3;
    private static final String[] parameterOps = {" + "," - "," x "," / "};
    
    private ArrayList<FCS_data> documentFiles = null; //the datafiles that are opened in the main document of GallaVex
    private FCS_datafile theRawData = null; //the datafile opened as FCS file
    private Compensation comp = null; //a compensation that is applied to all raw parameters

    private ArrayList<parameterInfos> paramInfos = new ArrayList<>();

    //the following variable is used for restoring datafiles that were restored from XML
    public int saveOrder = -1; //the order in which the datafiles were saved in the statistics file. This allows to identify correct datafiles when restoring the statistics files from XML (Attached data)


    
    //declarations for XML export:
    public static final String XML_name = "FCS_data";
    public static final String XML_index = "Index";
    private static final String XML_filename = "Name";
    private static final String XML_path = "Path";
    private static final String XML_comp = "Compensation";
    private static final String XML_att_params = "Attached_Parameters";
    private static final String XML_der_params = "Derived_Parameters";
    
    private static final String XML_params = "Parameters";
    private static final String XML_param_count = "Parameter_count";



    private FCS_data(FCS_datafile theFile,ArrayList<FCS_data> documentData) {
        this.theRawData = theFile;
        this.documentFiles = documentData;
        int paramCount = theRawData.getParameterCount();
        for (int i = 0; i <paramCount;i++) {
            parameterInfos current = new parameterInfos();
            current.setup(theRawData,i);
            this.paramInfos.add(current);
        }
    }

    /**
     * opens an FCS file as an FCS_data instance (unless an instance for the same raw datafile already exists, in this case the existing instance is returned)
     * @param toOpen the file to open
     * @param documentDatafiles the datafiles of the main document of GallaVex (which is where the new instance is added)
     * @param existingCompensations the previously defined compensation matrices
     * @param deriveInternalCompensation specifies whether the internal spillover matrix (if present) should be added to the main document of GallaVex as a compensation matrix
     * @return the FCS_data instance that was opened
     * @throws IOException if an IO error occurs reading the file
     * @throws DataFormatException if an error occurs reading data from the FCS file
     */
    public static FCS_data openFCS_data(File toOpen, ArrayList<FCS_data> documentDatafiles, List<Compensation> existingCompensations, boolean deriveInternalCompensation) throws IOException, DataFormatException {
        // Returns an existing instance when the factory hands back the same FCS_datafile object,
        // so the same raw file is never wrapped twice in one document.
        FCS_data toReturn = null;
        if (documentDatafiles != null) { //without document data the instance is created standalone (see else branch)
            // The lookup and the add are done under the document list's lock so two concurrent
            // opens of one file cannot both add an instance.
            synchronized (documentDatafiles) {
                FCS_datafile newFile = FCS_data_factory.getFCS_data(toOpen);
                //check whether the corresponding FCS_data already is part of the document data:
                for (FCS_data currDatafile : documentDatafiles) {
                    // Identity comparison: this only matches if the factory returns the same
                    // datafile object for the same file.
                    if (currDatafile.theRawData == newFile) {
                        //use the existing FCS_data
                        toReturn = currDatafile;
                    }
                }
                //if no corresponding data is found, instantiate it
                if (toReturn == null) { //no existing FCS_Data file was found
                    toReturn = new FCS_data(newFile, documentDatafiles);
                    // An existing compensation whose spillover matches is reused; a new one is
                    // created only when none matches, which keeps one shared compensation per
                    // distinct spillover.
                    if (deriveInternalCompensation && toReturn.hasInternalSpillover()) {
                        Compensation fileComp = null;
                        for (Compensation currComp : existingCompensations) {
                            if (currComp.compareSpillover(toReturn.getInternalSpillover())) {
                                fileComp = currComp;
                            }
                        }
                        if (fileComp == null) {
                            fileComp = Compensation.generateCompensation("File Comp [" + newFile.getFileName() + "]", toReturn.getInternalSpillover());
                            existingCompensations.add(fileComp); //if the internal compensation is present, add it to the main document of GallaVex
                        }
                        // setCompensation can refuse a compensation whose parameter count differs
                        // from the raw count; its boolean result is ignored here.
                        toReturn.setCompensation(fileComp);
                    }
                    documentDatafiles.add(toReturn); //the FCS_data does not yet exist as part of the document data -> add it to the document
                }
            }
        } else {
            // Without a document list, the instance is neither deduplicated nor registered, and no
            // internal compensation is derived.
            FCS_datafile newFile = FCS_data_factory.getFCS_data(toOpen);
            toReturn = new FCS_data(newFile, null);
        }
        return toReturn;
    }


    /**
     * generates a dummy FCS_data instance that always returns zeros as events for display and calculation
     * @param filename the filename of the dummy instance
     * @param path the path of the dummy instance
     * @param paramCount the parameter count of the dummy instance
     * @param documentDatafiles the datafiles of the main document of GallaVex (which is where the new instance is added)
     * @return the generated Dummy instance
     */
    public static FCS_data getDummyData(String filename, String path, int paramCount, ArrayList<FCS_data> documentDatafiles) {
        // Unlike openFCS_data, the dummy is always appended and documentDatafiles must not be
        // null.
        FCS_data toReturn = new FCS_data(FCS_data_factory.getDummyData(filename,path,paramCount), documentDatafiles);
                                    documentDatafiles.add(toReturn); 
        return toReturn;
    }

    /**
     * attaches parameters from other FCS files to this FCS_data instance
     * @param toAttach the files to attach
     * @param defTicks the defined ticks for attached parameter (the index of the defined ticks has to correspond to the index of the toAttach parameter!)
     * @return always true; files that cannot be read are skipped
     */
    public boolean attachParameters(File[] toAttach, definedTick[][] defTicks) {
        // Unreadable files are skipped silently, so the result stays true and the number of added
        // parameters can be smaller than toAttach.length.
        boolean toReturn = true;
        ArrayList<FCS_datafile> newParams = new ArrayList<>();
        ArrayList<definedTick[]> newTicks = new ArrayList<>();
        //reads the datafile(s) at the specified file location and generates FCS_datafile instance(s) for it
        for (int i =0;i <toAttach.length;i++) {
            FCS_datafile newParam = null;
            try {
                newParam = FCS_data_factory.getFCS_data(toAttach[i]);
            } catch (DataFormatException df) {
                newParam = null;
                //this is completely caught, we still want to obtain access to the remaining files
            } catch (IOException ex) {
                newParam = null;
                //this is completely caught, we still want to obtain access to the remaining files
            }
            if (newParam != null) {
                newParams.add(newParam);
                // defTicks is read by the same index as toAttach, so it must be at least as long,
                // and entries for skipped files are dropped together with the file.
                newTicks.add(defTicks[i]);
            } 
        }
        //create parameter infos for the loaded paramters and add them to the existing parameters:
        if (!newParams.isEmpty()) {
            for (int i = 0;i <newParams.size();i++) {
                parameterInfos newParamInfo = new parameterInfos();
                // Only channel 0 of each attached file becomes a parameter.
                newParamInfo.attachedParam(newParams.get(i),0);
                //add all available defined Ticks to the parameterInfo:
                definedTick[] currTicks = newTicks.get(i);
                for (int j = 0;j <currTicks.length;j++) {
                    newParamInfo.addDefinedTick(currTicks[j].tick, currTicks[j].label);
                }
                paramInfos.add(newParamInfo);
            }

        }
        return toReturn;
    }

    /**
     * returns the number of attached parameters for this FCS_data instance
     * @return the number of attached parameters
     */
    public int getAttachedParameterCount() 
    {
        int count = 0;
        for (parameterInfos currParam : paramInfos) {
            if (currParam.attachedParam != null) {
               count++;
            }
        }
        return count;
    }

    /**
     * adds empty parameters (none of them attached or derived)
     * @param toAdd the number of parameters to add
     */
    private void setAttachedParameters(int toAdd) {
        // Adds placeholder entries with neither attached nor derived data; fromXML fills or
        // reorders them afterwards, and getEvents writes 0 for any left empty.
        for (int i = 0; i < toAdd; i++) {
            paramInfos.add(new parameterInfos());
        }
    }

    //derived parameters

    /**
     * returns the number of derived parameters
     * @return the number of derived parameters
     */
    public int getDerivedParameterCount() {
        int count = 0;
        for (parameterInfos currParam : paramInfos) {
            if (currParam.derivParam != null) {
               count++;
            }
        }
        return count;
    }

    /**
     * Returns the description of the indicated attached parameter
     * @param index the index of the attached parameter
     * @return the description of the parameter - if an attached parameter with the indicated index does not exist, an empty string is returned
     */
    public String getAttachedParameterDescription (int index) {
        // count is only advanced on attached entries, but the check runs for every entry; with an
        // index of -1 the first entry of any kind matches.
        int count = -1;
        for (parameterInfos currParam : paramInfos) {
            if (currParam.attachedParam != null) {
               count++;
            }
            if (count == index) {
                return currParam.description;
            }
        }
        return "";
    }

    /**
     * returns the value of the attached parameter at the specified index as it relates to the specified event
     * @param index the index of the attached parameter
     * @param event the event from which to obtain the value of the attached parameter
     * @return the value of the attached parameter for this event
     */
    public double getAttachedParameterValue(int index, int event) {
        // Same counting as getAttachedParameterDescription; if no attached entry has this index, 0
        // is returned.
        int count = -1;
        for (parameterInfos currParam : paramInfos) {
            if (currParam.attachedParam != null) {
               count++;
            }
            if (count == index) {
                // Reads a single event from the attached file, column 0.
                return currParam.attachedParam.getEvents(event, 1)[0][0];
            }
        }
        return 0;
    }

    /**
     * gets the requested event(s) for display purposes. This means that any attached, derived or multiplied parameter is corrected (fixed to range 4096), and log-transformations are inversed
     * @param index the index of the first event to return
     * @param count the number of events to return
     * @return a double[2][][] where double[EVENT_FOR_DISPLAY] contains the events for display and double[EVENT_FOR_CALCULATION] contains the events for calculation (multiplied, de-logged and compensated, but not scaled for display)
     * @throws IndexOutOfBoundsException if one or more of the requested events does not exist in the data file
     */
    public double[][][] getEvents(int index, int count) {

        // Only the upper end is checked; a negative index or count is passed through to the
        // datafile unchanged.
        if (((index + count) > this.theRawData.getEventCount()) ) { //if a higher amount of events is requested than the FCS file contains:
            throw new IndexOutOfBoundsException("One or more requested events do not exist in the data file");
        }
        // Zero events returns an empty pair before forCalculation[0] is read further down, which
        // would otherwise throw on an empty array.
        if (count == 0) {
            return new double[2][0][0];
        }
        int rawDataParamCount = this.theRawData.getParameterCount(); //this is used to determine the number of raw parameters in the datafile (used for compensation)
        //get the actual events:
        double[][] forCalculation = this.theRawData.getEvents(index,count);
        
        //get all raw data:
        //first multiply value by 1000 if needed (MQD files)
        for (int currParam = 0; currParam < rawDataParamCount;currParam++) {
            // Multiplication comes before de-logging and compensation, so compensation and derived
            // parameters always see values already scaled by 1000 for MQD files.
            int mult = this.paramInfos.get(currParam).multiplyBy;
            if (mult != 1) {
                for (int event = 0; event < count; event++) {
                    forCalculation[event][currParam] = forCalculation[event][currParam] * mult;
                }
            }
        }

        //convert parameters that are stored as log back to linear values:
        for (int currParam = 0; currParam < rawDataParamCount; currParam++) {
                // Log-stored values are turned back to linear before compensation, because the
                // compensation matrix works on linear intensities.
                if (this.paramInfos.get(currParam).storedAsLog) {
                    FCStransformer transformer = this.paramInfos.get(currParam).deLogStoredData;
                    for (int event =0;event < count;event++) {
                        forCalculation[event][currParam] = transformer.inverse(forCalculation[event][currParam]);
                    }
                }
        }


        //compensate the data with the defined compensation: (only the raw data is compensated!)
        if (this.comp != null) {
            // Compensation replaces each event array with the result of compensate; only the first
            // rawDataParamCount entries exist at this point, so attached and derived slots are
            // never compensated.
            for (int event =0;event < count;event++) {
                forCalculation[event] = this.comp.compensate(forCalculation[event]);
            }
        }

        //adjust or add derived parameters
        if (this.getTotalParameterCount() > rawDataParamCount) {
            //an attached or derived parameter has somehow been added
            //copy the data to enlarged arrays:
                    for (int event =0;event <count;event++ ) {
                        // The raw arrays are only as wide as the raw parameter count, so each
                        // event is copied into an array wide enough for attached and derived
                        // parameters. For example, 8 raw and 2 derived parameters give arrays of
                        // length 10 with slots 8 and 9 filled below.
                        double[] currentEvent = forCalculation[event];
                        double[] resultEvent = new double[this.getTotalParameterCount()];
                        for (int currParam = 0;currParam <rawDataParamCount;currParam++) {
                            resultEvent[currParam] =currentEvent[currParam];
                        }
                        forCalculation[event] = resultEvent;
                    }

                //attach all the newly attached or derived parameters:
                for (int currParam = this.getRawParameterCount(),m = this.getTotalParameterCount();currParam < m;currParam++) {
                    // Derived parameters are evaluated in list order on the partly filled event,
                    // so a derived parameter can use raw values and any earlier derived or
                    // attached slot; a later slot still reads 0.
                    if (this.paramInfos.get(currParam).derivParam != null) {
                        derived_parameter currentP = this.paramInfos.get(currParam).derivParam;
                        for (int event =0;event <count;event++) {
                            forCalculation[event][currParam] = currentP.deriveParam(forCalculation[event]);
                        }
                    } else if (this.paramInfos.get(currParam).attachedParam != null) {
                        FCS_datafile currentP = this.paramInfos.get(currParam).attachedParam;
                        // Attached files are read with the same index and count as this file, so
                        // they must hold at least as many events, and column 0 of the attached
                        // file is the value used.
                        double[][] data = currentP.getEvents(index, count);
                        for (int event =0;event <count;event++) {
                            //attached FCS_data is always added as a simple addition of the value
                            forCalculation[event][currParam] = data[event][0];
                        }
                    } else { //an entry should exist here as the parameter count is derived from derived/attached parameters, however, it is possible that the entries are not there because the datafile was restored from XML and the corresponding parameter was not found
                        // A slot that is neither derived nor attached, for example one restored
                        // from XML without a matching file, is filled with 0 so the display
                        // scaling still has a value.
                        for (int event =0;event <count;event++) {
                            forCalculation[event][currParam] = 0;
                        }
                    }
                }
        }
        
        
        //block of scaling data for display for this event:  scale the events for displying between 0 and 4095 (if they overlap those values)
        int totalParameterCount = forCalculation[0].length; //determine the parameter count for this event
        double[][] forDisplay = new double[count][totalParameterCount];

        //de-transform the events - the calculated events are untransformed
        //perform the visual log-transformation if the parameter displays as log:
        for (int currParam = 0; currParam < totalParameterCount;currParam++) {
                // With log display, the transformer maps the linear value to a fraction, which is
                // then multiplied by the range so the next loop can treat it like a linear value.
                // For example, a scale of 0.5 with range 1024 gives 512.
                if (this.paramInfos.get(currParam).displayAsLog) {
                    double range = this.getRange(currParam);
                    FCStransformer transformer = this.paramInfos.get(currParam).transformerForDisplay;
                    for (int event =0;event<count;event++) {
                        forDisplay[event][currParam] = transformer.scale(forCalculation[event][currParam]) * range;
                    }
                } else {
                    for (int event =0;event<count;event++) {
                       forDisplay[event][currParam] = forCalculation[event][currParam];
                    }
                }
        }

        // Every parameter, log or linear, is mapped to 0..4095 by the factor 4096/range and then
        // clamped. For example, range 1024 gives a factor of 4, so 300 becomes 1200 and 1100 is
        // clamped to 4095. A range of 0 gives an infinite factor.
        for (int currParam =0;currParam <totalParameterCount; currParam++) {
                double range = this.getRange(currParam); //determine the parameter range
                double factor = 4096 / range;
                for (int event =0;event <count;event++) {
                    forDisplay[event][currParam] = (forDisplay[event][currParam] * factor); //scale the entry for this event to a range of 0-4095
                    if (forDisplay[event][currParam] < 0) {  //parameters are always displayed between 0 and 4095 regardless of their stated range
                        forDisplay[event][currParam] = 0;
                    }
                    if (forDisplay[event][currParam] > 4095) {
                        forDisplay[event][currParam] = 4095;
                    }
                }
        }
        // The display and calculation arrays are returned at the fixed indices EVENT_FOR_DISPLAY
        // and EVENT_FOR_CALCULATION; callers index by these constants.
        double[][][] toReturn = new double[2][][];
        toReturn[EVENT_FOR_CALCULATION] = forCalculation;
        toReturn[EVENT_FOR_DISPLAY] = forDisplay; 
        return toReturn;
    }


    /**
     * gets raw event(s) without any corrections/transformations applied
     * @param index the index of the first event to obtain
     * @param count the number of events to obtain
     * @return the requested raw events
     */
    public double[][] getRawEvents(int index, int count) {
        int eventCount = this.theRawData.getEventCount();
        // Only the upper bound is checked, the same as in getEvents.
        if (index + count > eventCount) {
            throw new IndexOutOfBoundsException("One or more requested events do not exist in the data file");
        }
        if (count == 0) {
            return new double[][] {};
        }
        return this.theRawData.getEvents(index, count);
    }
    
    /**
     * gets a raw event without any corrections/transformations applied
     * @param index the index of the requested event
     * @return the requested raw event
     */
    public double[] getRawEvent(int index) {
        int eventCount = this.theRawData.getEventCount();
        // For an empty file, eventCount - 1 is -1 and every index throws.
        if (index > eventCount - 1) {
            throw new IndexOutOfBoundsException("One or more requested events do not exist in the data file");
        }
        return(this.theRawData.getEvents(index, 1)[0]);
    }
    
    
    /**
     * returns the number of events in the datafile
     * @return the number of events in the datafile
     */
    public int getEventCount() {
        return this.theRawData.getEventCount();
    }
    
    
    /**
     * gets the range of the specified parameter
     * @param parameter the parameter whose range will be returned
     * @return the range of the parameter
     */
    public long getRange (int parameter) {
        return this.paramInfos.get(parameter).range;
    }

    /**
     * gets the channel count of the parameter
     * @param parameter the parameter whose channel count is returned
     * @return the channel count of the parameter
     */
    public long getChannels (int parameter) {
        return this.paramInfos.get(parameter).channels;
    }
    
    /**
     * gets the filename of the underlying datafile
     * @return the filename
     */
    public String getFileName() {
        return this.theRawData.getFileName();
    }
    
    /**
     * gets the parameter name of the indicated parameter
     * @param index the index of the parameter (absolute index)
     * @return the name of the parameter
     */
    public String getParameterName(int index) {
        return this.paramInfos.get(index).name;
    }
    
    /**
     * gets the parameter description of the indicated parameter
     * @param index the index of the parameter (absolute index)
     * @return the parameter description (standard FCS description or user-defined) of the parameter
     */
    public String getParameterDesc(int index) {
        // The "not found: " prefix only appears on the returned label, never in the stored
        // description.
        String toReturn = this.paramInfos.get(index).description;
        //if it is neither (user defined) derived nor attached, it was not ascribed data and is marked as "not found: " for easier recognition:
        if (index >= this.getRawParameterCount() && this.paramInfos.get(index).derivParam == null && this.paramInfos.get(index).attachedParam == null) { //this can only be the case if the FCS_data was restored from XML and the respective parameter could not be found (or was of a wrong datatype)
            toReturn = "not found: " + toReturn;
        }
        return toReturn;
    }

    /**
     * gets parameter descriptions for all parameters
     * @return the parameter descriptions
     */
    public String[] getParameterLabels() {
        String[] toReturn = new String[this.paramInfos.size()];
        for (int i = 0;i <toReturn.length;i++) {
            toReturn[i] = this.getParameterDesc(i);
        }
        return toReturn;
    }


    /**
     * gets the parameter description of the indicated parameter
     * @param index the index of the parameter (absolute index)
     * @return the parameter description (standard FCS description or user-defined) of the parameter
     */
    public String getParameterLabel(int index) {
        return this.getParameterDesc(index);
    }

    /**
     * gets the log decades of the indicated parameter
     * @param index the index of the parameter (absolute index)
     * @return the number of decades this parameter reaches
     */
    public float getLogDecades(int index) {
        return this.paramInfos.get(index).logDecades;
    }

    /**
     * gets the offset the indicated parameter
     * @param index the index of the parameter (absolute index)
     * @return the offset of this parameter
     */
    public float getOffset(int index) {
        return this.paramInfos.get(index).offset;
    }
    
    /**
     * returns the total parameter count (raw, attached and derived parameters)
     * @return the total parameter count
     */
    public int getTotalParameterCount() {
            return this.paramInfos.size();
    }

    /**
     * returns the name of the opened datafile
     * @return the name of the opened datafile
     */
    public String getDataFileName() {
        return this.theRawData.getDataFileName();
    }

    /**
     * returns the path of the opened datafile
     * @return the path of the opened datafile
     */
    public String getDataFilePath() {
        return this.theRawData.getDataFilePath();
    }

    public ArrayList<String> getKeywordsDescription() {
        return this.theRawData.getKeywordsDescription();
    }
    public ArrayList<String> getKeywordsTEXT() {
        return this.theRawData.getKeywordsTEXT();
    }
    public ArrayList<String> getValuesTEXT() {
        return this.theRawData.getValuesTEXT();
    }
    
    public String getValueTEXT(int index) {
        return this.theRawData.getValueTEXT(index);
    }


    public String getValueTEXT(String annotationKeyword) {
       return this.theRawData.getValueTEXT(annotationKeyword);
    }



    /**
     * Gets the FCS_data of the file that follows this data in the (sorted) folder
     * @param existingComps the list of already existing compensations
     * @param step the number of files to move forward
     * @return the next readable FCS_data in the folder (if the end of the folder is reached, counting continues from the first file)
     */
    public FCS_data getNextData(List<Compensation> existingComps, int step) {
        FCS_data toReturn = null;
        // JFileChooser is used only to resolve the directory of the current file.
        JFileChooser newChooser = new JFileChooser(this.getDataFilePath()); //open the directory with a JFileChooser
        File[] filesInDir = newChooser.getCurrentDirectory().listFiles(); //get files in the opened directory
        // Sorting makes the order of next and previous independent of the order the file system
        // lists files.
        Arrays.sort(filesInDir);
        int startIndex = 0;
        for (int i =0;i <filesInDir.length;i++) { //find current file
           if (filesInDir[i].getName().equals(this.getDataFileName())) {
               // If the current file is not in the directory, startIndex stays 0 and stepping
               // starts from the first file.
               startIndex = i; //get index of the current file (to know the subsequent file)
               i = filesInDir.length; //exit loop
           }
        }
        int currentIndex = startIndex + step;
        while (toReturn == null) {
            // This wraps only once, so a step larger than twice the file count still runs past the
            // end of the array.
            if (currentIndex >= filesInDir.length) {
                currentIndex = currentIndex - filesInDir.length; //start from the beginning of the files listed in the path
            }
            try {
                // openFCS_data may return an instance already in the document, so stepping onto an
                // open file reuses it. If no file in the directory can be opened, the loop never
                // ends.
                toReturn = openFCS_data(filesInDir[currentIndex], this.documentFiles, existingComps,true);
            } catch (IOException ex) {
                //skip files that cannot be opened
            } catch (DataFormatException ex) {
                //skip files that cannot be opened
            }
            // After a failed open the next file is tried; on success the loop ends because
            // toReturn is set.
            currentIndex++;
        }
        return toReturn;
    }

    /**
     * Gets the FCS_data of the file that precedes this data in the (sorted) folder
     * @param existingComps the list of already existing compensations
     * @param step the number of files to move backward
     * @return the previous readable FCS_data in the folder (if the beginning of the folder is reached, counting continues from the last file)
     */
    public FCS_data getPreviousDatafile(List<Compensation> existingComps, int step) {
        FCS_data toReturn = null;
        JFileChooser newChooser = new JFileChooser(this.getDataFilePath()); //open the directory with a JFileChooser
        File[] filesInDir = newChooser.getCurrentDirectory().listFiles(); //get files in the opened directory
        Arrays.sort(filesInDir);
        int startIndex = 0;
        for (int i =0;i <filesInDir.length;i++) { //find current file
           if (filesInDir[i].getName().equals(this.getDataFileName())) {
               startIndex = i; //get index of the current file (to know the previous file)
               i = filesInDir.length; //exit loop
           }
        }
        int currentIndex = startIndex - step;
        while (toReturn == null) {
            if (currentIndex < 0) {
                // Adds the file count once, so a step larger than the file count can still leave a
                // negative index.
                currentIndex = filesInDir.length + currentIndex; //start from the end of the files listed in the path
            }
            try {
                toReturn = openFCS_data(filesInDir[currentIndex], this.documentFiles, existingComps,true);
            } catch (IOException ex) {
                //skip files that cannot be opened
            } catch (DataFormatException ex) {
                //skip files that cannot be opened
            }
            // Failed opens continue backwards; success ends the loop.
            currentIndex--;
        }
        return toReturn;
    }

    /**
     * Gets the sample description of the sample represented by this datafile
     * it looks through the keywords (SAMPLE ID, TUBE NAME, $SRC and $SMNO) for a sample description; if no sample description is found the filename is returned instead
     * @return the sample description or the filename if no sample description is found
     */
    public String getSampleDescription() {
        String toReturn;
        // Keywords are tried in a fixed order and the first non-empty value wins.
        toReturn = this.getValueTEXT("SAMPLE ID");
        if (toReturn != null && !toReturn.isEmpty()) {
            return toReturn;
        }
        toReturn = this.getValueTEXT("TUBE NAME");
        if (toReturn != null && !toReturn.isEmpty()) {
            return toReturn;
        }
        toReturn = this.getValueTEXT("$SRC");          
        if (toReturn != null && !toReturn.isEmpty()) {
            return toReturn;
        }
        toReturn = this.getValueTEXT("$SMNO"); //if no value was found, filename is returned
        if (toReturn != null && !toReturn.isEmpty()) {
            return toReturn;
        }
        return this.getFileName();
    }

    /**
     * Indicates whether the internal datafile is of FLOAT datatype
     * @return true, if the datafile is of FLOAT datatype
     */
    public boolean isFloatData() {
        return this.theRawData.isFloatData();
    }
 
    public double getTransform (int param, double value) {
        // Same display mapping as getEvents, but without the 4096 scaling and clamping; it needs a
        // non-null transformer.
        return this.paramInfos.get(param).transformerForDisplay.scale(value) * this.getRange(param);
    }

    public int getApproximateNegativeRange (int param) {
        if (this.paramInfos.get(param).displayAsLog) {
            return this.paramInfos.get(param).transformerForDisplay.getApproximateNegativeRange();
        }
        return 0;
    }

    public void removeAttachedParameters(Integer[] toRemove) {
        // Indices are removed from highest to lowest so earlier removals do not shift the
        // attached-index counting of later ones. The caller's array is sorted in place.
        java.util.Arrays.sort(toRemove);
        for (int i = toRemove.length - 1; i > -1; i--) {
            int count = -1;
            for (parameterInfos currParam : this.paramInfos) {
                if (currParam.attachedParam != null) {
                   count++;
                }
                if (count == toRemove[i]) {
                    this.paramInfos.remove(currParam);
                    break;
                }
            }
        }
    }
    
    public void saveAttachedData (BufferedOutputStream out) throws IOException {
        // Writes the attached count, then for each attached entry its absolute index as a single
        // byte (out.write(int) keeps only the low 8 bits), followed by the attached file's own
        // data.
        out.write(staticMethods.intAsBytes(this.getAttachedParameterCount()));
        for (int i = 0;i < this.paramInfos.size();i++) {
            parameterInfos currParam = this.paramInfos.get(i);
            if (currParam.attachedParam != null) {
                out.write(i);
                currParam.attachedParam.saveTo(out);
            }
        }
    }

    public boolean usesLogTransformation(int param) {
        if (this.paramInfos.get(param).transformerForDisplay == null) {
            return false;
        }
        // Only ChannelTransform counts as log here; a Logicle display transformer returns false.
        if (this.paramInfos.get(param).transformerForDisplay instanceof ChannelTransform) {
            return true;
        }
        return false;
    }

    public int getLogicle(int param) {
        if (this.paramInfos.get(param).displayAsLog) {
            // For log display, the transformer's negative-percentage index is returned; -1 means
            // linear.
            return this.paramInfos.get(param).transformerForDisplay.getNegativePercentageIndex();
        }
        return -1;
    }

    public void setLogicle(int param, int new_index) {
        // Indices outside the Logicle table are ignored and the current display stays unchanged.
        if (new_index < 0 || new_index >= LogicleTransformer.Zero_percentages.length) {
            return;
        }
        this.paramInfos.get(param).displayAsLog = true;
        this.paramInfos.get(param).transformerForDisplay = LogicleTransformer.getLogicleTransformer(this.paramInfos.get(param).range, new_index);
    }

    public void setLog(int param) {
        long range = this.getRange(param);
        this.paramInfos.get(param).displayAsLog = true;
        // For log-stored data, the transformer that de-logs the stored values is reused so the
        // display decades match the file.
        if (this.paramInfos.get(param).deLogStoredData != null) { //reuse the linear data decades and offset
            this.paramInfos.get(param).transformerForDisplay = this.paramInfos.get(param).deLogStoredData;
        }
        else {
            // The decades follow from the linear range. For example, range 1024 gives about 3.01
            // decades and 1025 channels.
            float logDecades = (float) Math.log10(range);
            int channels = (int) (Math.pow(10, logDecades) + 1);
            this.paramInfos.get(param).transformerForDisplay = ChannelTransform.getTransformer(1, logDecades, channels);
        }
    }

    public void setLinear(int param) {
        this.paramInfos.get(param).displayAsLog = false;
        // Setting the transformer to null makes getTransform and usesLogTransformation treat this
        // parameter as linear.
        this.paramInfos.get(param).transformerForDisplay = null;
    }

    public boolean setCompensation(Object newComp) {
        if (newComp == null) {
            this.comp = null;
            return true;
        }
        if (newComp instanceof Compensation) {
            Compensation c = (Compensation)newComp;
            // A compensation must cover exactly the raw parameters; a mismatching one is refused
            // and the current one is kept.
            if (c.getParamCount() != this.getRawParameterCount()) { //compensation cannot be applied to this FCS data
                return false;
            }
            this.comp = c;
            return true;
        }
        // Objects of any other type are refused without changing the current compensation.
        return false;
    }

    public void removeComp(Compensation compensation) {
        if (this.comp == compensation) {
            this.comp = null;
        }
    }

    public Compensation getCompensation() {
        return this.comp;
    }

    public boolean displayAsLog(int param) {
        return this.paramInfos.get(param).displayAsLog;
    }

    public boolean hasInternalSpillover() {
        return this.theRawData.hasSpillover();
    }

    /**
     * returns the internal spillover saved in the datafile as an int[][], where the first index is the index of the "fluorophore" and the second is the index of the "detector" that receives overlap
     * @return the spillover
     */
    public int[][] getInternalSpillover() {
        return this.theRawData.getSpillover();
    }


    ///export/recovery of data:
    public void toXML (Node parent, int index, List<Compensation> documentComps) {
        Node d = staticMethods.addNode(parent, FCS_data.XML_name, null);
        //add index:
        staticMethods.addNode(d,XML_index, index);
        //add path:
        staticMethods.addNode(d, FCS_data.XML_filename, this.getDataFileName());
        staticMethods.addNode(d, FCS_data.XML_path, this.getDataFilePath());
        //add compensation:
        staticMethods.addNode(d,XML_comp, documentComps.indexOf(this.getCompensation()));
        //add derived parameters:
        Node derived = staticMethods.addNode(d, FCS_data.XML_der_params, null);
        staticMethods.addNode(derived , FCS_data.XML_param_count, this.getDerivedParameterCount());
        // Derived parameters are written with their absolute index so fromXML can put them back at
        // the same positions.
        for (int i = this.getRawParameterCount(), m = this.getTotalParameterCount(); i < m; i++) {
            if (this.paramInfos.get(i).derivParam != null) {
                this.paramInfos.get(i).derivParam.toXML(derived, i); //add the data for all non-attached params
            }
        } 

        Node attached = staticMethods.addNode(d, FCS_data.XML_att_params, null);
        // Placeholders whose data was not restored count too, as the Parameters section lists them.
        staticMethods.addNode(attached , FCS_data.XML_param_count, this.getTotalParameterCount() - this.getRawParameterCount() - this.getDerivedParameterCount());
        //add the indices for all parameters:
        for (int attachedIndex = this.getRawParameterCount(),m = this.getTotalParameterCount() ;attachedIndex <m;attachedIndex++) {
            if (this.paramInfos.get(attachedIndex).derivParam == null) {
                staticMethods.addNode(attached, FCS_data.XML_index, attachedIndex); //add the indices
            }
        }
        //add the parameter infos:
        Node params = staticMethods.addNode(d, FCS_data.XML_params, null);
        staticMethods.addNode(params , FCS_data.XML_param_count, this.getTotalParameterCount());
        for (int paramIndex = 0, paramCount = this.getTotalParameterCount(); paramIndex < paramCount; paramIndex++) {
            this.paramInfos.get(paramIndex).toXML(params, paramIndex);
        }
      }



    public static FCS_data fromXML(Node sourceNode,String oldPath,String oldFileSeparator,String currentPath,ArrayList<Compensation> theCompensations, ArrayList<FCS_data> documentData,ArrayList<FACS_document.attachedDataHolder> attachedData) {
        FCS_data toReturn = null;
        String name = "";
        String path = "";
        int index = -1;
        NodeList nL = sourceNode.getChildNodes();
        String currentFileSeparator;

        Node oldFileNode = null;
        for (int i =0;i < nL.getLength();i++) {
            // A "File" child marks the older layout; its children are then read instead of the
            // node's own, and the transformations are restored from the "Transformations" section
            // further down.
            if (nL.item(i).getNodeName().equals("File")) {
                oldFileNode = nL.item(i);
            }
        }
        if (oldFileNode != null) {
            nL = oldFileNode.getChildNodes();
        }
        
        //recover paths and names and index:
        for (int i =0;i <nL.getLength();i++) {
            Node current = nL.item(i);
            if (current.getNodeName().equals(FCS_data.XML_filename)) {
                name = staticMethods.getNodeText(current);
            } else if (current.getNodeName().equals(FCS_data.XML_path)) {
                path = staticMethods.getNodeText(current);
            } else if (current.getNodeName().equals(FCS_data.XML_index)) {
                index = staticMethods.getNodeInteger(current, -1);
            }
        }

        //replace possibly non-matching file separators for consistency:
        currentFileSeparator = File.separator;
        if (!currentFileSeparator.equals(oldFileSeparator)) {
            // Separators are converted before splitting so paths saved on another platform compare
            // part by part.
            oldPath = oldPath.replaceAll(Matcher.quoteReplacement(oldFileSeparator), Matcher.quoteReplacement(currentFileSeparator));
            path = path.replaceAll(Matcher.quoteReplacement(oldFileSeparator), Matcher.quoteReplacement(currentFileSeparator));
        }
        //try the following paths:
        //1) the file path relative to the current path (as it was relative to the old path)
        //2) the folder of the current path
        //3) the stored file path
        
        String[] oldPathParts = oldPath.split(Pattern.quote(currentFileSeparator));
        String[] filePathParts = path.split(Pattern.quote(currentFileSeparator));
        String[] currentPathParts = currentPath.split(Pattern.quote(currentFileSeparator));
        // The last part of currentPath is dropped, so it is treated as a file and only its folder
        // is kept.
        currentPathParts = Arrays.copyOf(currentPathParts, currentPathParts.length -1);
        int partsCount = oldPathParts.length;
        if (partsCount > filePathParts.length) {
            partsCount = filePathParts.length;
        }
        // count ends as the length of the common prefix of the old document path and the stored
        // data path.
        int count;
        for (count = 0;count < partsCount;count++) {
            if (!oldPathParts[count].equals(filePathParts[count])) {
                break;
            }
        }
        //count is now the first index that differs between the two arrays
        int differenceOld = oldPathParts.length-count;
        
        //the number of parts to use from the new path:
        int keepOfNew = currentPathParts.length - differenceOld;
        String newPath = "";
        for (int i = 0;i <keepOfNew;i++) {
            newPath = newPath + currentFileSeparator + currentPathParts[i];
        }
        //add the parts of the old path that are different to the old path:
        for (int i =count;i <filePathParts.length;i++) {
            newPath = newPath + currentFileSeparator + filePathParts[i];
        }
        // Removes the leading separator added by the loops; on an empty result this throws.
        newPath = newPath.substring(currentFileSeparator.length());
        //this should return the sub path of the old path
        File toData = new File(newPath,name);
        // Falls back to the folder of the current document, and then to the stored absolute path.
        if (!toData.isFile()) {
            currentPath = "";
            for (String currentPathPart : currentPathParts) {
                currentPath = currentPath + currentFileSeparator + currentPathPart;
            }
            currentPath = currentPath.substring(currentFileSeparator.length());
            toData = new File(currentPath,name);
            if (!toData.isFile()) {
                toData = new File(path,name);
            }
        }
        if (toData.isFile()) {
            try {
                toReturn = FCS_data.openFCS_data(toData,documentData,theCompensations,false);
            } catch (IOException ex) {
                // A file that is missing or unreadable becomes a 100-parameter dummy so the rest of
                // the document can still be restored.
                toReturn = FCS_data.getDummyData(name , path, 100 ,documentData);
            } catch (DataFormatException ex) {
                toReturn = FCS_data.getDummyData(name , path, 100 ,documentData);
            }
        } else {
            toReturn = FCS_data.getDummyData(name , path, 100 ,documentData);
        }
        // saveOrder links this instance to attachedDataHolder entries, which match on the saved
        // index.
        toReturn.saveOrder = index;

        
        //recover derived parameters:
        //parameters are not added to the total order right away, as attached parameters may not be restored at this moment due to lack of index
        ArrayList<Integer> derivedIndices = new ArrayList<>();
        ArrayList<parameterInfos> derivedParams = new ArrayList<>();
        for (int i =0;i <nL.getLength();i++) {
            Node current = nL.item(i);
            // Derived parameters are appended first, and their saved absolute indices are
            // collected so they can be moved to the right positions later.
            if (current.getNodeName().equals(derived_parameter.XML_name + "s")) {
                NodeList nL2 = nL.item(i).getChildNodes();
                for (int j =0;j <nL2.getLength();j++) {
                    Node curr2 = nL2.item(j);
                    if (curr2.getNodeName().equals(derived_parameter.XML_name)) {
                        toReturn.deriveParameter(derived_parameter.fromXML(curr2)); //add the derived parameter to the target fcs_data
                        derivedParams.add(toReturn.paramInfos.get(toReturn.paramInfos.size() - 1));
                        NodeList nL3 = curr2.getChildNodes();
                        for (int k = 0;k < nL3.getLength();k++) {
                            Node curr3 = nL3.item(k);
                            if (curr3.getNodeName().equals(derived_parameter.XML_index)) {
                                derivedIndices.add(staticMethods.getNodeInteger(curr3, -1));
                            }
                        }
                    }
                }
            }
        }
        
        
        //recover attached parameters:
        ArrayList<parameterInfos> attachedParams = new ArrayList<>();
        for (int i =0;i <nL.getLength();i++) {
            Node current = nL.item(i);
            if (current.getNodeName().equals(FCS_data.XML_att_params)) {
                NodeList nL2 = nL.item(i).getChildNodes();
                for (int j =0;j <nL2.getLength();j++) {
                    Node curr2 = nL2.item(j);
                    if (curr2.getNodeName().equals(FCS_data.XML_param_count)) {
                        int paramCount = staticMethods.getNodeInteger(curr2,0);
                        int startParam = toReturn.paramInfos.size();
                        // Placeholders for attached parameters are appended after the derived
                        // ones; their data is filled in later from the Parameters section.
                        toReturn.setAttachedParameters(paramCount);
                        for (int k = startParam;k <toReturn.paramInfos.size();k++) {
                            attachedParams.add(toReturn.paramInfos.get(k));
                        }
                    }
                }
            }
        }

        //order parameters with regards to derived and attached:
        for (int i = toReturn.getRawParameterCount();i <toReturn.paramInfos.size();i++) {
            
                if (derivedIndices.contains(i)) {
                    int d = derivedIndices.indexOf(i);
                    parameterInfos currParam = derivedParams.get(d);
                    toReturn.paramInfos.set(i, currParam);
                } else { //the parameter is not in the derived indices-> find the attached index:
                    parameterInfos currParam = attachedParams.get(0);
                    toReturn.paramInfos.set(i, currParam);
                    attachedParams.remove(0);
                }
        }

        //attach compensation to the fcs_data:
        for (int i =0;i <nL.getLength();i++) {
            Node current = nL.item(i);
            if (current.getNodeName().equals(FCS_data.XML_comp)) {
                int compIndex = staticMethods.getNodeInteger(current, -1);
                if (compIndex > -1) {
                    // The saved compensation index is taken as a position in theCompensations, so
                    // the compensation list must be restored in the same order.
                    toReturn.setCompensation(theCompensations.get(compIndex));
                }
            }
        }

        //if an "old parameters" section was loaded: restore the parameters by default restoration:
        if (oldFileNode != null) {
            Node transf = null;
            for (int i =0;i < nL.getLength();i++) {
                if (nL.item(i).getNodeName().equals("Transformations")) {
                    transf = nL.item(i);
                    //the following loop may behave unexpectedly if multiple "Transformation" nodes are contained in the nL
                }
            }
            if (transf != null) {
                nL = transf.getChildNodes();
                for (int i =0;i <nL.getLength();i++) {
                    Node current = nL.item(i);
                    if (current.getNodeName().startsWith("Parameter_") && !current.getNodeName().startsWith(FCS_data.XML_param_count)) {
                        // The parameter number follows the 10-character prefix "Parameter_".
                        int param = java.lang.Integer.valueOf(current.getNodeName().substring(10));
                        int currT = staticMethods.getNodeInteger(current,-1);
                        // Same codes as setTransformation: -1 is linear, -2 is standard log, and
                        // any other value is a Logicle index.
                        if (currT == -1) {
                            toReturn.setLinear(param);
                        } else if (currT == -2) {
                            toReturn.setLog(param);
                        } else {
                            toReturn.setLogicle(param, currT);
                        }
                    }
                }
            }
        } else { //in any other event: the params section in this node should be sufficient
            Node params = null;
            for (int i =0;i < nL.getLength();i++) {
                if (nL.item(i).getNodeName().equals(FCS_data.XML_params)) {
                    params = nL.item(i);
                    //the following loop may behave unexpectedly if multiple "Params" nodes are contained in the nL
                }
            }
            if (params != null) {
                nL = params.getChildNodes();
                for (int i =0;i < nL.getLength();i++) {
                    Node current = nL.item(i);
                    if (current.getNodeName().equals(parameterInfos.XML_name)) {
                        NodeList currL = current.getChildNodes();
                        int currP = 0;
                        for (int j = 0;j < currL.getLength();j++) {
                            if (currL.item(j).getNodeName().equals(parameterInfos.XML_index)) {
                                currP = staticMethods.getNodeInteger(currL.item(j),0);
                            }
                        }
                        //if no derived data was attached to the parameter and the parameter is not a parameter of the actual datafile:
                        if (toReturn.paramInfos.get(currP).derivParam == null && currP >= toReturn.getRawParameterCount() ) {
                            //search for a FCS_data that should be attached:
                            for (FACS_document.attachedDataHolder currHolder : attachedData) {
                                if (currHolder.indicesCorrect(toReturn.saveOrder, currP)) {
                                    //attach the data:
                                    parameterInfos currParam = toReturn.paramInfos.get(currP);
                                    currParam.attachedParam(currHolder.getData(),0);
                                }
                            }
                        }
                        // setInfos runs after attaching so the saved description, multiplier,
                        // transformation and ticks override those taken from the attached file.
                        toReturn.paramInfos.get(currP).setInfos(current);
                    }

                }
            }
        }
        
        return toReturn;
    }
    /**
     * Per-parameter settings. Entries below the raw count come from the datafile, and later
     * entries are attached or derived; the list order is the parameter order used everywhere.
     */
    private class parameterInfos {

        public FCStransformer deLogStoredData = null; //the transformer used for non-standard logscaled data (may be null if non-standard logscaling is not used)
        public FCStransformer transformerForDisplay = null; //the transformer used for displaying the data as it may be configured (may be null if there is no need for treansformation)

        public boolean storedAsLog = false; //whether the parameter values are stored as log values in the datafile
        public boolean displayAsLog = false; //should the data be displayed as logdata (transformerForDisplay is not used if false)
        

        public String description = ""; //the description of the parameter 
        public String name = "";
        public int multiplyBy = 1; //MQD files have to be multiplied by 1000 for display
        public long range = 0; //the range of the parameter (calculated from logDecades and offset for log-scaled data)
        public long channels = 0;
        public derived_parameter derivParam = null; //the definition of a derived parameter (null if the parameter is not derived)
        public FCS_datafile attachedParam = null; //contains non-standard attached FCS_data (=first channel (index 0) of the attached FCS file)
        public float logDecades; //the log decades this parameter reaches
        public float offset; //the offset used for the log data

        
        //for XML save:
        public static final String XML_name = "Parameter";
        public static final String XML_index = "Index";
        public static final String XML_transf = "Transformation";
        public static final String XML_param_desc = "Parameter_Description";
        public static final String XML_param_mult = "Parameter_Multiplier";

        public static final String XML_def_tick = "Defined_Ticks";
        public static final String XML_def_count = "Count";

        public ArrayList<definedTick> definedTicks = new ArrayList<>();

        private void attachedParam (FCS_datafile currParam, int i) {
            this.setup(currParam,i);
            this.attachedParam = currParam;
        }

        private void addDefinedTick(float tick, String label) {
            this.definedTicks.add(new definedTick(tick , label));
        }
        private ArrayList<definedTick> getDefinedTicks() {
            return this.definedTicks;
        }
        

        /**
         * The display transformer is chosen here: Logicle for linear float data, a log
         * ChannelTransform for linear integer data, and the file's own log transform for
         * log-stored data. displayAsLog is set again further down from the file and the "FL" name
         * rule, which overrides the value set in the integer branch.
         */
        private void setup(FCS_datafile theRawData, int i) {
            this.description = theRawData.getParameterLabel(i);
            this.name = theRawData.getParameterName(i);
            this.range = theRawData.getRange(i);
            this.channels = this.range;
            //scaling information for all files that do not provide ChannelTransform information:
            if (theRawData.parameterIsStoredAsLog(i)) {
                this.logDecades = theRawData.getLogDecades(i);
                this.offset = theRawData.getOffset(i);
            }
            //transformation for display data:
            if (!theRawData.parameterIsStoredAsLog(i)) {
                //if the parameter is stored linearly and as FLOAT datatype, a Logicle transformer is used for display
                if (theRawData.isFloatData()) {
                    this.transformerForDisplay = LogicleTransformer.getLogicleTransformer(this.range);
                }
                else { //data is linear-stored integer data - use ChannelTransform to determine a reasonable approximation
                    this.displayAsLog = true;
                    float logD = (float) Math.log10(range);
                    int chann = (int) (Math.pow(10, logD) + 1);
                    this.transformerForDisplay = ChannelTransform.getTransformer(1, logD, chann);
                }

                
            } else { //standard-log data is used for creating the "transformerForDisplay"
                this.deLogStoredData = ChannelTransform.getTransformer(this.offset, this.logDecades, this.range); 
                this.transformerForDisplay = this.deLogStoredData;
            }

            //scaling information as saved in the fcs file
            this.storedAsLog = theRawData.parameterIsStoredAsLog(i);
            //display as log:
            this.displayAsLog = theRawData.displayParamAsLog(i);
            this.logDecades = theRawData.getLogDecades(i);
            this.offset = theRawData.getOffset(i);

            // Parameters whose name starts with "FL" are always displayed as log, whatever the
            // file says.
            if (theRawData.getParameterName(i).startsWith("FL")) {
                this.displayAsLog = true;
            }
            this.multiplyBy = 1;
            //if the file is MQD: change multiplyBy
            if (theRawData.isMQD()) {
                    // For MQD files every parameter of the file gets factor 1000.
                    this.multiplyBy = 1000;
            }
            //range calculation:
            this.range = theRawData.getRange(i); //the internal range of the parameter as stored in the datafile
            //obtain the linear range if it is not stored directly
            if (theRawData.parameterIsStoredAsLog(i)) { //internal range is log-range, the linear range is inferred from the log decades and offset
                double decades = theRawData.getLogDecades(i);
                double linearRange = Math.pow(10,decades);
                linearRange = linearRange * theRawData.getOffset(i);
                // The cast to int truncates, and values above Integer.MAX_VALUE are capped there
                // before the round-up.
                this.range = (int) linearRange;
                if (this.range < linearRange) {
                    this.range++;
                }
                
            }
        }

        /**
         * saves the parameter infos to an XML-Node
         * @param parent the parent node to append the XML data to
         * @param index the index of the parameter
         */
        public void toXML (Node parent, int index) {
            Node paramNode = staticMethods.addNode(parent, parameterInfos.XML_name, null);

            staticMethods.addNode(paramNode,parameterInfos.XML_index, index);
            staticMethods.addNode(paramNode,parameterInfos.XML_transf, this.getTransformationValue());

            staticMethods.addNode(paramNode, parameterInfos.XML_param_desc, this.description);
            staticMethods.addNode(paramNode, parameterInfos.XML_param_mult, this.multiplyBy);

            Node def = staticMethods.addNode(paramNode, parameterInfos.XML_def_tick, null);
            staticMethods.addNode(def, parameterInfos.XML_def_count, this.definedTicks.size());
            for (definedTick currentTick: this.definedTicks) {
                currentTick.toXML(def);
            }
        }

        /**
         * gets the transformation number from parameterInfos
         * @return the transformation number represented by the parameterInfos, -1 = Linear transform, -2 = standard log transform, 0-LogicleTransformer.Zero_percentages.length-1 = Logicle transform with indicated negative range
         */
        public int getTransformationValue() {
            //set a transformation
            int t = -1;
            //each parameter can be explicitly stated as linear, storedlog or logicle
            if (displayAsLog) { //either log or logicle
                // Needs a transformer whenever displayAsLog is set; what it returns for standard
                // log is decided by the transformer.
                t = this.transformerForDisplay.getNegativePercentageIndex();
            }
            return t;
        }
        public parameterInfos() {

        }

        public void setInfos(Node theData) {
            //obtain the infos from the XML-data:
            NodeList nL = theData.getChildNodes();
            for (int i =0;i<nL.getLength();i++) {
                Node current = nL.item(i);
                if (current.getNodeName().equals(parameterInfos.XML_param_desc)) {
                    this.description = staticMethods.getNodeText(current);
                } else if (current.getNodeName().equals(parameterInfos.XML_param_mult)) {
                    this.multiplyBy = staticMethods.getNodeInteger(current,this.multiplyBy);
                } else if (current.getNodeName().equals(parameterInfos.XML_transf)) {
                    // The index is read from the sibling Index node of this same XML parameter
                    // element.
                    int param = 0;
                    for (int j = 0;j < nL.getLength();j++) {
                        Node curr2 = nL.item(j);
                        if (curr2.getNodeName().equals(parameterInfos.XML_index)) {
                            param = staticMethods.getNodeInteger(curr2,param);
                        }
                    }
                    int currT = staticMethods.getNodeInteger(current,0);
                    // This calls the enclosing FCS_data's setters with the saved index, so the
                    // change lands on the entry at that index, which is the intended one only when
                    // the index matches this entry's position.
                    this.setTransformation(param,currT);
                } else if (current.getNodeName().equals(parameterInfos.XML_def_tick)) {
                    NodeList nL2 = current.getChildNodes();
                    for (int j = 0;j < nL2.getLength();j++) {
                        Node curr2 = nL2.item(j);
                        if (curr2.getNodeName().equals(definedTick.XML_name)) {
                            definedTick currentTick = definedTick.fromXML(curr2);
                            this.addDefinedTick(currentTick.tick, currentTick.label);
                        }
                    }
                }

            }
        }
        
        /**
         * sets the transformation to the indicated parameter (same as in parameterInfos)
         * @param param the parameter to transform
         * @param currT the new transformation value, -1 = Linear transform, -2 = standard log transform, 0-LogicleTransformer.Zero_percentages.length-1 = Logicle transform with indicated negative range
         */
        public void setTransformation(int param,int currT) {
            if (currT == -1) {
                setLinear(param);
            } else if (currT == -2) {
                setLog(param);
            } else {
                setLogicle(param,currT);
            }
        }
    }

    //parameter setting functions (to be used as one-time after creation):

    /**
     * sets the description of the indicated parameter
     * @param param the parameter to redefine
     * @param newDesc the new description
     */
    public void setParameterDesc(int param, String newDesc) {
        this.paramInfos.get(param).description = newDesc;
    }

    
    /**
     * returns the factor by which the raw data of the indicated parameter shall be multiplied when used as an "original" (="by default")
     * @param param the parameter at which the values shall be multiplied
     * @return the factor to multiply the values
     */
    public int getMultiplyBy(int param) {
        return this.paramInfos.get(param).multiplyBy;
    }
    
    /**
     * sets the factor by which the raw data of the indicated parameter shall be multiplied when used as an "original" (="by default")
     * @param param the parameter at which the values shall be multiplied
     * @param newValue the factor to multiply the values
     */
    public void setMultiplyBy(int param, int newValue) {
        this.paramInfos.get(param).multiplyBy = newValue;
    }

  private static class derived_parameter {

      /**
       * creates a derived parameter
       * the value for deriving these parameters is the value BEFORE scaling to 4096, but AFTER multiplication (MQD files), lin->log transformation and compensation
       * @param firstParameter the first parameter to change (for DIVIDE, operation is firstParameter / second Parameter)
       * @param secondParameter the second parameter to base from firstParameter on
       * @param manual if secondParameter == -1: the value used for calculating the manual value
       * @param type the type of operation used (MULTIPLY, ADD, SUBTRACT or DIVIDE)
       * @param div_zero_value the value to be returned if a division by zero occurs (this is included to avoid infinity values in the data)
       * @param range the range of the derived parameter
       * @param adjust the value by which the results are divided (after calculations) to generate comparable values in similar ranges (results exceeding the range are set to the range)
       * @param desc the description of the derived parameter
       */
      public derived_parameter (int firstParameter, int secondParameter, double manual, int type, double div_zero_value, long range, double adjust, String desc) {
          this.param_1 = firstParameter;
          this.param_2 = secondParameter;
          // Any type other than the three listed, including ADD and unknown values, keeps the
          // default operation 0, which is ADD.
          if (type == derived_parameter.SUBTRACT || type == derived_parameter.MULTIPLY || type == derived_parameter.DIVIDE) {
            this.operation = type;
          }
          this.div_zero = div_zero_value;
          this.description = desc;
          this.range = range;
          this.rangeFactor = adjust;
          this.manual = manual;
      }

      /**
       * a derived parameter that is derived by multiplication with the indicated factors
       * @param factors the factors to use for PCA (factors.length needs to match the number of parameters in the event)
       * @param range the range or the derived parameter
       * @param adjust the value by which the results are divided
       * @param desc the description of the derived parameter
       */
      public derived_parameter (double[] factors, long range, double adjust, String desc) {
          this.operation = derived_parameter.PCA;
          this.description = desc;
          this.range = range;
          this.rangeFactor = adjust;
          this.PCA_factors = Arrays.copyOf(factors, factors.length);
      }

      
      //derived parameters:

      
      /**
       * derives the value for the parameter of this event as it has been defined for this derived_parameter instance
       * the value for deriving these parameters is the value BEFORE scaling to 4096, but AFTER multiplication (MQD files), lin->log transformation and compensation
       * @param event the event to use for deriving the parameter
       * @return the value of the derived parameter
       */
      public double deriveParam(double[] event) {
        double resultEvent = 0.0d;
        if (this.operation == derived_parameter.PCA) {
            // A PCA parameter needs as many factors as the event has entries at the moment of
            // evaluation; otherwise it yields 0.
            if (event.length != this.PCA_factors.length) {
                return resultEvent; //returns 0 if event and factor count do not match up
            }
            for (int i =0;i <event.length; i++) {
                resultEvent = resultEvent + event[i]*this.PCA_factors[i];
            }
            return resultEvent;
        } else {
            // The bounds check only looks at the upper end; param_2 of -1 passes and selects the
            // manual value. An out-of-range parameter yields 0 without range capping.
            if (param_1 < event.length && param_2 < event.length) {
                //use the second parameter or the manual value:
                double use = this.manual;
                if (param_2 != -1) {
                    use = event[param_2];
                }

                //correct, basic-type parameter:
                switch (this.operation) {
                    case PARAM_ADD:
                        resultEvent = event[param_1] + use;
                        break;

                    case PARAM_SUBTRACT:
                        resultEvent = event[param_1] - use;
                        break;

                    case PARAM_MULTIPLY:
                        resultEvent = event[param_1] * use;
                        break;

                    case PARAM_DIVIDE:
                        // Division by zero returns div_zero as set, which is then still divided by
                        // rangeFactor and capped to the range.
                        if (use == 0) {
                            resultEvent = this.div_zero;
                        } else {
                            resultEvent = event[param_1] / use;
                        }
                        break;
                }
                // A rangeFactor of 0, possible when restored from XML without that node, gives
                // infinity or NaN; only values above the range are capped, and negative ones pass
                // through.
                resultEvent = resultEvent / rangeFactor;
                //if resultEvent is higher than the range, set it to the range, as higher numbers cannot be displayed:
                if (resultEvent > this.range) {
                    resultEvent = this.range;
                }
            }
            return resultEvent;
        }
      }
      
      //attributes:
      private int param_1 = 0;
      private int param_2 = 0;
      private double manual = 0;
      private int operation = 0;
      private double div_zero = Double.MAX_VALUE;
      private String description = "";
      private long range = 0;
      private double rangeFactor = 1;
      private double[] PCA_factors = null;
      

      //constants:
      public static final int ADD = 0;
      public static final int SUBTRACT = 1;
      public static final int MULTIPLY = 2;
      public static final int DIVIDE = 3;
      public static final int PCA = 4;

      //getters:
      public int getType() {
          return this.operation;
      }
      public int getFirstParam() {
          return this.param_1;
      }
      public int getSecondParam() {
          return this.param_2;
      }
      public double getManual() {
          return this.manual;
      }
      public double getDivisionByZeroValue() {
          return this.div_zero;
      }
      public String getDescription() {
          return this.description;
      }

      public void setDescription(String newDescr) {
          this.description = newDescr;
      }



      //exporter/recovery code:
      //for XML export:
      public static final String XML_name = "Derived_Parameter";
      private static final String XML_index = "Index";
      private static final String XML_param1 = "Param_1";
      private static final String XML_param2 = "Param_2";
      private static final String XML_manual = "Manual_Value";
      private static final String XML_operation = "Operation";
      private static final String XML_divZero = "Division_by_Zero";
      private static final String XML_desc = "Description";
      private static final String XML_range = "Range";
      private static final String XML_rangeFactor = "Range_Factor";
      private static final String XML_PCA_Factors = "PCA_factors";
      private static final String XML_PCA_Factor = "PCA_factor_";



      /**
       * exports the derived parameter to an XML node
       * @param parent the parent node to append the derived parameter data to
       * @param index the index of the parameter
       */
      public void toXML (Node parent, int index) {
          Node der = staticMethods.addNode(parent, derived_parameter.XML_name, null);
          staticMethods.addNode(der,derived_parameter.XML_operation, this.operation);
          staticMethods.addNode(der,derived_parameter.XML_index, index);
          staticMethods.addNode(der,derived_parameter.XML_desc, this.description);
          staticMethods.addNode(der,derived_parameter.XML_range, this.range);
          staticMethods.addNode(der,derived_parameter.XML_rangeFactor, this.rangeFactor);
          if (this.operation == derived_parameter.PCA) {
                Node PCA = staticMethods.addNode(der, derived_parameter.XML_PCA_Factors, null);
                for (int i =0;i < this.PCA_factors.length;i++) {
                    staticMethods.addNode(PCA, derived_parameter.XML_PCA_Factor + i, this.PCA_factors[i]);
                }
          } else {
                staticMethods.addNode(der,derived_parameter.XML_param1, this.param_1);
                staticMethods.addNode(der,derived_parameter.XML_param2, this.param_2);
                staticMethods.addNode(der,derived_parameter.XML_manual, this.manual);
                staticMethods.addNode(der,derived_parameter.XML_divZero, this.div_zero);
          }
      }

      /**
       * recovers data from an XML source (should be XML_name)
       * @param sourceNode the node to retrieve data from
       * @return the generated derived parameter
       */
      public static derived_parameter fromXML (Node sourceNode) {
          NodeList nL = sourceNode.getChildNodes();
          int p1 = 0;
          int p2 = 0;
          int op = 0;
          double m = 0;
          // When the node is missing, the division-by-zero value and the range factor restore as
          // 0, not as the constructor defaults.
          double dz = 0;
          double rf =0;
          String desc = "";
          long r = 0;
          ArrayList<Double> factors = new ArrayList<>();
          for (int i =0;i<nL.getLength();i++) {
              Node current = nL.item(i);
              if (current.getNodeName().equals(derived_parameter.XML_param1)) {
                  p1 = staticMethods.getNodeInteger(current,0);
              } else if (current.getNodeName().equals(derived_parameter.XML_param2)) {
                  p2 = staticMethods.getNodeInteger(current,0);
              } else if (current.getNodeName().equals(derived_parameter.XML_manual)) {
                  m = staticMethods.getNodeDouble(current,0.0);
              } else if (current.getNodeName().equals(derived_parameter.XML_operation)) {
                  op = staticMethods.getNodeInteger(current,0);
              } else if (current.getNodeName().equals(derived_parameter.XML_divZero)) {
                  dz = staticMethods.getNodeDouble(current,0.0);
              } else if (current.getNodeName().equals(derived_parameter.XML_desc)) {
                  desc = staticMethods.getNodeText(current);
              } else if (current.getNodeName().equals(derived_parameter.XML_range)) {
                  r = staticMethods.getNodeLong(current,0L);
              }  else if (current.getNodeName().equals(derived_parameter.XML_rangeFactor)) {
                  rf = staticMethods.getNodeDouble(current,0.0);
              } else if (current.getNodeName().equals(derived_parameter.XML_PCA_Factors)) {
                  NodeList nL2 = current.getChildNodes();
                  for (int j =0; j < nL2.getLength();j++) {
                      Node c2 = nL2.item(j);
                      if (c2.getNodeName().startsWith(derived_parameter.XML_PCA_Factor)) {
                          factors.add(staticMethods.getNodeDouble(c2,0.0));
                      }
                  }
              }
          }
          if (op == derived_parameter.PCA) {
              double[] facs = new double[factors.size()];
              for (int i =0;i < facs.length;i++) {
                  facs[i] = factors.get(i);
              } 
              // Factors are read in document order, matched only by the name prefix.
              return new derived_parameter(facs,r,rf,desc);
          } else {
              return new derived_parameter(p1,p2,m,op,dz,r,rf,desc);
          }
      }



  }


  /**
   * The argument order differs from the derived_parameter constructor: adjust comes before
   * div_zero here.
   */
  public void deriveParameter(int param1, int param2, double manual, int type, long range, double adjust, double div_zero, String desc) {
       this.deriveParameter(new derived_parameter(param1, param2, manual, type, div_zero , range, adjust, desc));
  }
   /** adds the derived parameter to the order of the parameters
     * @param newParam the derived parameter to add
     */
   public void deriveParameter(derived_parameter newParam) {

       parameterInfos newP = new parameterInfos();
       newP.derivParam = newParam;
       
       // A derived parameter has no transformer and displayAsLog stays false, so it is shown
       // linearly until set otherwise.
       newP.range = newP.derivParam.range;
       newP.description = newP.derivParam.description;
       newP.name = newP.derivParam.description;
       this.paramInfos.add(newP);
   }

   /** removes the derived parameter at the indicated index
    * @param toDelete the index of the derived parameter among the derived parameters
    */
  public void removeDerivedParameter(int toDelete) {
        // The index counts only derived entries; removing shifts the absolute positions of all
        // later parameters.
        int count = -1;
        for (parameterInfos currParam : this.paramInfos) {
            if (currParam.derivParam != null) {
               count++;
            }
            if (count == toDelete) {
                this.paramInfos.remove(currParam);
                return;
            }
        }
  }


   /**
    * gets the number of parameters in the raw datafile
    * @return the number of parameters in the raw datafile
    */
    public int getRawParameterCount() {
        return this.theRawData.getParameterCount();
    }


    public String[] getDerivedParameterDefinitions() {
        ArrayList<String> collection = new ArrayList<>();
        for (parameterInfos currParam : this.paramInfos) {
            if (currParam.derivParam != null) {
                derived_parameter currP = currParam.derivParam;
                String param2 = "";
                if (currP.param_2 != -1) { //find the correct parameter description
                    param2 = this.getParameterDesc(currP.param_2);
                } else {
                    param2 = String.valueOf(currP.manual);
                }
               // parameterOps has four entries; a PCA parameter (operation 4) lists its factors.
               String definition = currP.operation == derived_parameter.PCA ? "PCA " + Arrays.toString(currP.PCA_factors) : this.getParameterDesc(currP.param_1) + parameterOps[currP.operation] + param2;
               collection.add(currP.description + ": (" + definition + ")/" + currP.rangeFactor + "; max=" + currP.range);
            }
        }

        String[] desc = new String[collection.size()];
        for (int i =0;i <desc.length;i++) {
            desc[i] = collection.get(i);
        }
        return desc;
    }

    /**
     * gets the parameterInfos Transformation Value
     * @param param the index of the parameter
     * @return the transformation number represented by the parameterInfos, -1 = Linear transform, -2 = standard log transform, 0-LogicleTransformer.Zero_percentages.length-1 = Logicle transform with indicated negative range
     */
    public int getParameterTransformationValue(int param) {
        return this.paramInfos.get(param).getTransformationValue();
    }


    /**
     * sets the transformation to the indicated parameter (same as in parameterInfos)
     * @param param the parameter to transform
     * @param transformation the new transformation value, -1 = Linear transform, -2 = standard log transform, 0-LogicleTransformer.Zero_percentages.length-1 = Logicle transform with indicated negative range
     */
    public void setParameterTransformationByValue(int param, int transformation) {
        // The index is passed again because setTransformation works through the enclosing FCS_data
        // setters.
        this.paramInfos.get(param).setTransformation(param, transformation);
    }


    /**
     * gets the defined ticks for this parameter
     * @param param the parameter for which the ticks are required
     * @return the ticks for the parameter
     */
    public definedTick[] getDefinedTicks(int param) {
        if (param >=0 && param < this.getTotalParameterCount()) {
            return this.paramInfos.get(param).getDefinedTicks().toArray(new definedTick[0]);
        }
        return new definedTick[0];
    }

    public void addDefinedTick(int param, float tick, String label) {
        if (param >=0 && param < this.getTotalParameterCount()) {
            this.paramInfos.get(param).addDefinedTick(tick, label);
        }
    }
}
