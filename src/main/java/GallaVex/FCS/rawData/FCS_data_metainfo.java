/*
 * Parses the metadata of a flow cytometry file whose header starts with "FCS" or "MQD" and keeps
 * it in structured form. The constructor maps the whole file read-only and reads the header's
 * segment offsets. It splits the delimited TEXT and ANALYSIS segments into parallel keyword and
 * value lists, then builds one FCS_parameter per $PAR entry from the $Pn keywords. From these it
 * derives bytes per event, event count, byte order and an optional compensation matrix taken from
 * the spillover keyword. TEXT must be parsed before analyseDATA runs, because analyseDATA reads
 * its keywords from KeywordsTEXT and ValuesTEXT. The keyword description map is static, built once
 * and shared by all instances.
 */
package GallaVex.FCS.rawData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

/**
 * This class reads the Metainformation from a given .fcs file, and stores it in a structured form.
 */
public class FCS_data_metainfo {

    /**
     * One description per entry of KeywordsTEXT, at the same index, filled by
     * generateKeywordsDescription; a keyword with no known description gets "".
     */
    protected ArrayList<String> KeywordsDescription = new ArrayList<>();
    /**
     * Shared by every instance and built lazily on the first call to generateKeywordsDescription.
     */
    protected static HashMap<String, String> keywordsDescriptionsSet = null;
    /**
     * KeywordsTEXT and ValuesTEXT are parallel lists: the value for the keyword at index i sits at
     * index i of ValuesTEXT. The constructor puts three local entries (filename, path, version)
     * ahead of the parsed keywords.
     */
    protected ArrayList<String> KeywordsTEXT = new ArrayList<>();
    protected ArrayList<String> ValuesTEXT = new ArrayList<>();
    /**
     * Parallel keyword and value lists for the ANALYSIS segment; they stay empty when the header
     * gives a zero offset for that segment.
     */
    protected ArrayList<String> KeywordsANALYSIS = new ArrayList<>();
    protected ArrayList<String> ValuesANALYSIS = new ArrayList<>();
    /**
     * Element 0 describes $P1, element 1 describes $P2, and so on.
     */
    protected FCS_parameter[] parameters = null;
    /**
     * Holds $PnS when it is present and not blank, otherwise $PnN.
     */
    protected String[] parameterLabels = null;
    /**
     * Mapping of the entire file. The header read and analyseTEXT_ANALYSIS both move its position.
     */
    protected MappedByteBuffer bytes = null;
    protected String FileName = null, FilePath = null;
    /**
     * startDATA is an absolute byte offset into the file. byteCount is bits per event rounded up
     * to whole bytes. byteCountParameter is set only when every parameter uses the same byte
     * width.
     */
    protected int eventCount, startDATA, byteCount, byteCountParameter;
    protected boolean sameByteCountForParams;
    /**
     * Parsed from the comma list in $BYTEORD, e.g. "4,3,2,1" gives {4,3,2,1}.
     */
    protected int[] byteOrder;
    /**
     * Markers that classify byteOrder in analyseDATA; they are compared with equals.
     */
    private final String TopDownOrder = "4321", BottomUpOrder = "1234", mixedOrder = "mix";
    private String byteOrderType = TopDownOrder;
    protected boolean isFloat = false;
    /**
     * Square matrix of size parameter count, holding spillover coefficients times 10000, rounded.
     * The diagonal is always 0. It stays null when no usable matrix is found or when no entry is
     * positive.
     */
    protected int[][] spilloverValues = null;
    protected boolean isMQD = false;

    protected FCS_data_metainfo() {
    }

    /**
     * Throws DataFormatException for a null file, a non-file, a file under 58 bytes, a header not
     * starting with fcs or mqd, or any exception raised while the segments are parsed.
     */
    protected FCS_data_metainfo(File toOpen) throws IOException, DataFormatException, IllegalFormatException {
        if (toOpen == null) {
            throw new DataFormatException();
        }
        if (!toOpen.isFile()) {
            throw new DataFormatException();
        }
        FileName = toOpen.getName();
        FilePath = toOpen.getParent();
        FileInputStream inStream = new FileInputStream(toOpen);
        FileChannel theChannel = inStream.getChannel();
        // fileSize is a field declared further down the class.
        fileSize = theChannel.size();
        // The header is 10 version bytes followed by six 8-byte offset fields, so the offsets are
        // complete only from 10 + 6*8 = 58 bytes on.
        if (fileSize < 58) {
            theChannel.close();
            inStream.close();
            throw new DataFormatException();
        }
        // The mapping stays valid after the channel and stream are closed, since a mapped buffer
        // does not depend on its channel.
        bytes = theChannel.map(FileChannel.MapMode.READ_ONLY, 0, theChannel.size());
        theChannel.close();
        inStream.close();
        // Reads up to 100 header bytes; bytes.get advances the buffer position by that amount.
        int toGet = 100;
        if (fileSize < toGet) {
            toGet = (int) fileSize;
        }
        byte[] temp = new byte[toGet];
        bytes.get(temp);
        // The first 10 bytes hold the version string, e.g. "FCS3.1" after trimming.
        String HEADER = new String(temp, 0, 10).trim();
        if (!HEADER.toLowerCase().startsWith("fcs") && !HEADER.toLowerCase().startsWith("mqd")) {
            throw new DataFormatException();
        }
        KeywordsTEXT.add("Local Filename");
        ValuesTEXT.add(toOpen.getName());
        KeywordsTEXT.add("Local Path");
        ValuesTEXT.add(toOpen.getParent());
        version = HEADER;
        KeywordsTEXT.add("FCS Version");
        ValuesTEXT.add(version);
        // Header fields sit at offsets 10, 18, 26, 42 and 50; the field at 34 is not read. Any
        // field that is not a decimal number decodes to 0.
        int startTEXT = decodeBytes(temp, 10, 8);
        int endTEXT = decodeBytes(temp, 18, 8);
        startDATA = decodeBytes(temp, 26, 8);
        int startANALYSIS = decodeBytes(temp, 42, 8);
        int endANALYSIS = decodeBytes(temp, 50, 8);
        // MQD headers are split on single spaces, and tokens 4, 5, 6, 8 and 9 override the
        // offsets. Runs of spaces produce empty tokens, so the token positions depend on the exact
        // spacing, and an unparsable token becomes 0.
        if (HEADER.toLowerCase().startsWith("mqd")) {
            isMQD = true;
            String mqdHEADER = new String(temp);
            String[] mqdSEGMENTS = mqdHEADER.split(" ");
            try {
                startTEXT = Integer.parseInt(mqdSEGMENTS[4].trim());
            } catch (NumberFormatException n) {
                startTEXT = 0;
            }
            try {
                endTEXT = Integer.parseInt(mqdSEGMENTS[5].trim());
            } catch (NumberFormatException n) {
                endTEXT = 0;
            }
            try {
                startDATA = Integer.parseInt(mqdSEGMENTS[6].trim());
            } catch (NumberFormatException n) {
                startDATA = 0;
            }
            try {
                startANALYSIS = Integer.parseInt(mqdSEGMENTS[8].trim());
            } catch (NumberFormatException n) {
                startANALYSIS = 0;
            }
            try {
                endANALYSIS = Integer.parseInt(mqdSEGMENTS[9].trim());
            } catch (NumberFormatException n) {
                endANALYSIS = 0;
            }
        }
        // TEXT must come first because analyseDATA looks up $DATATYPE, $MODE, $PAR and $BYTEORD in
        // the TEXT lists. A missing required keyword makes get(-1) throw, and that exception is
        // turned into a DataFormatException here.
        try {
            analyseTEXT_ANALYSIS(bytes, startTEXT, endTEXT, KeywordsTEXT, ValuesTEXT);
            // analyseDATA receives the header's DATA offset; the $BEGINDATA fallback below runs
            // only afterwards.
            analyseDATA(startDATA, fileSize);
            analyseTEXT_ANALYSIS(bytes, startANALYSIS, endANALYSIS, KeywordsANALYSIS, ValuesANALYSIS);
            generateKeywordsDescription();
        } catch (Exception e) {
            throw new DataFormatException();
        }
        // When the header gives no DATA offset, $BEGINDATA is tried, then the byte after the TEXT
        // segment, e.g. endTEXT 1999 gives startDATA 2000.
        if (startDATA == 0) {
            String start = getValueTEXT("$BEGINDATA");
            try {
                startDATA = Integer.parseInt(start);
            } catch (NumberFormatException in) {
                startDATA = 0;
            }
            if (startDATA == 0) {
                startDATA = endTEXT + 1;
            }
        }
        // $SPILLOVER wins; SPILL is read only when $SPILLOVER is absent or empty.
        String spillover = getValueTEXT("$SPILLOVER");
        if (spillover.isEmpty()) {
            spillover = getValueTEXT("SPILL");
        }
        if (!spillover.isEmpty()) {
            // Expected layout: n, then n parameter names, then n*n coefficients row by row.
            String[] spill = spillover.split(",");
            int count = 0;
            try {
                count = Integer.parseInt(spill[0]);
            } catch (NumberFormatException n) {
                count = 0;
            }
            // Requires at least 1 + n + n*n tokens, e.g. n = 2 needs 7; the sum is done in long so
            // a huge n cannot overflow. Too few tokens turns n into 0 and skips the matrix.
            if (count > 0 && 1L + count + (long) count * count > spill.length) {
                count = 0;
            }
            if (count > 0) {
                String[] params = new String[count];
                String[][] paramSpills = new String[count][count];
                for (int i = 0; i < count; i++) {
                    params[i] = spill[i + 1]; //the parameter names
                    for (int j = 0; j < count; j++) {
                        // Row-major position after the count and names, e.g. n = 2, i = 1, j = 0
                        // gives 1 + 2 + 2 + 0 = 5.
                        int index = 1 + count + (i) * count + (j);
                        paramSpills[i][j] = spill[index];
                    }
                }
                int[] paramIndex = new int[count];
                ArrayList thePxN = new ArrayList();
                int paramCount = parameters.length;
                for (int i = 0; i < paramCount; i++) {
                    thePxN.add(this.getParameterName(i));
                }
                // Each spillover name is matched first against the $PnN names. If that fails, the
                // name is parsed as a number and used directly as a zero-based index. One name
                // that cannot be placed within range drops the whole matrix.
                boolean paramNotIdentified = false;
                for (int i = 0; i < count; i++) {
                    paramIndex[i] = thePxN.indexOf(params[i]);
                    if (paramIndex[i] == -1) {
                        try {
                            paramIndex[i] = Integer.valueOf(params[i]);
                        } catch (NumberFormatException n) {
                            paramNotIdentified = true;
                        }
                    }
                    if (paramIndex[i] < 0 || paramIndex[i] >= paramCount) {
                        paramNotIdentified = true;
                    }
                }
                if (!paramNotIdentified) {
                    // The full parameter-count square is filled in transposed order: spillover row
                    // i, column j lands at [index of j][index of i]. Diagonal values are skipped
                    // and stay 0.
                    int[][] newComp = new int[paramCount][paramCount];
                    for (int i = 0; i < count; i++) {
                        for (int j = 0; j < count; j++) {
                            String currentValue = paramSpills[i][j];
                            int comp = 0;
                            try {
                                Float currV = Float.parseFloat(currentValue);
                                // Scales by 10000 before rounding, e.g. "0.0125" becomes 125; a
                                // coefficient that is not a number becomes 0.
                                currV = currV * 10000;
                                comp = Math.round(currV);
                            } catch (NumberFormatException n) {
                                comp = 0;
                            }
                            if (i != j) {
                                newComp[paramIndex[j]][paramIndex[i]] = comp;
                            }
                        }
                    }
                    // Once one positive entry sets the flag it stays true. A matrix of only zeros
                    // and negatives leaves spilloverValues null, so hasCompensation reports false.
                    boolean largerThanZero = false;
                    for (int i = 0; i < newComp.length; i++) {
                        for (int j = 0; j < newComp[0].length; j++) {
                            if (!largerThanZero) {
                                largerThanZero = (newComp[i][j] > 0);
                            }
                        }
                    }
                    if (largerThanZero) {
                        spilloverValues = newComp;
                    }
                }
            }
        }
        // Checks adjacent pairs only. With a single parameter the loop does not run and the flag
        // stays true.
        sameByteCountForParams = true;
        for (int i = 0; i < parameters.length - 1; i++) {
            if (parameters[i].getBytesForBits() != parameters[i + 1].getBytesForBits()) {
                sameByteCountForParams = false;
            }
        }
        if (sameByteCountForParams) {
            byteCountParameter = parameters[0].getBytesForBits();
        }
    }

    /**
     * Parses len bytes at offset as a trimmed decimal, e.g. "     256" gives 256; blank or
     * non-numeric text gives 0 instead of throwing.
     */
    protected int decodeBytes(byte[] toDecode, int offset, int len) {
        int result;
        try {
            result = Integer.parseInt(new String(toDecode, offset, len).trim());
        } catch (NumberFormatException n) {
            result = 0;
        }
        return result;
    }

    /**
     * Returns false and adds nothing when either offset is 0. Throws IndexOutOfBoundsException
     * when start is negative, end is not after start, or end lies past the buffer limit. The byte
     * at startSEGMENT is the delimiter. Bytes from start+1 up to but not including endSEGMENT are
     * decoded, e.g. start 58 and end 62 read bytes 59 to 61.
     */
    protected boolean analyseTEXT_ANALYSIS(ByteBuffer bytes, int startSEGMENT, int endSEGMENT, ArrayList keywords, ArrayList values) {
        if (startSEGMENT == 0 || endSEGMENT == 0) {
            return false;
        }
        if (startSEGMENT < 0 || endSEGMENT <= startSEGMENT || endSEGMENT > bytes.limit()) {
            throw new IndexOutOfBoundsException();
        }
        Charset theCharSet = Charset.defaultCharset();
        try {
            // Every Java platform must support UTF-8, so the default charset is only a fallback.
            theCharSet = Charset.forName("UTF-8");
        } catch (Exception e) {
        }
        byte separator = bytes.get(startSEGMENT);
        bytes.position(startSEGMENT + 1);
        char sepChar = (char) separator;
        byte[] theBytes = new byte[endSEGMENT - startSEGMENT - 1];
        bytes.get(theBytes);
        String temp = new String(theBytes, theCharSet);
        // Quoting makes delimiters that are regex metacharacters, such as "|", split literally.
        // String.split drops trailing empty tokens.
        String[] singlePart = temp.split(Pattern.quote(String.valueOf(sepChar)));
        int i = 0;
        String key, value;
        // A doubled delimiter stands for one literal delimiter and shows up as an empty token. The
        // inner loops skip the empty token and prefix the next one with the delimiter. With "/" as
        // delimiter, "A//B/val" splits into ["A","","B","val"], giving key "A/B" and value "val".
        do {
            key = "";
            do {
                String tempString = singlePart[i];
                if (tempString.isEmpty()) {
                    i++;
                    tempString = sepChar + singlePart[i];
                }
                key += tempString;
                i++;
            } while (i < singlePart.length && singlePart[i].isEmpty());
            value = "";
            // A key at the very end with no following token gets an empty value. Key and value are
            // trimmed before being stored.
            if (i < singlePart.length) {
                do {
                    String tempString = singlePart[i];
                    if (tempString.isEmpty()) {
                        i++;
                        tempString = sepChar + singlePart[i];
                    }
                    value += tempString;
                    i++;
                } while (i < singlePart.length && singlePart[i].isEmpty());
            }
            keywords.add(key.trim());
            values.add(value.trim());
        } while (i < singlePart.length);
        return true;
    }

    protected long fileSize;
    protected String version;

    /**
     * Accepts only $DATATYPE "F" or "I" together with $MODE "L", and otherwise throws
     * DataFormatException. A missing keyword throws from get(-1), and the caller converts that
     * exception.
     */
    protected void analyseDATA(int startDATA, long fileSize) throws DataFormatException {
        if (!(ValuesTEXT.get(KeywordsTEXT.indexOf("$DATATYPE"))).equals("F")) {
            if (!(ValuesTEXT.get(KeywordsTEXT.indexOf("$DATATYPE"))).equals("I")) {
                throw new DataFormatException("Datafile Format not supported!");
            }
        }
        if (ValuesTEXT.get(KeywordsTEXT.indexOf("$DATATYPE")).equals("F")) {
            isFloat = true;
        }
        if (!(ValuesTEXT.get(KeywordsTEXT.indexOf("$MODE"))).equals("L")) {
            throw new DataFormatException("Datafile Format not supported!");
        }
        // A non-numeric $PAR throws NumberFormatException.
        int paramCount = Integer.parseInt(ValuesTEXT.get(KeywordsTEXT.indexOf("$PAR")));
        parameters = new FCS_parameter[paramCount];
        parameterLabels = new String[paramCount];
        for (int i = 0; i < paramCount; i++) {
            // "$Pn" prefixes the standard keywords and "Pn" the DISPLAY, BS and MS keywords. Every
            // keyword that is absent is passed to FCS_parameter as null.
            String prefix = "$P" + (i + 1);
            String paramBits = null, paramRange = null, paramName = null, paramDesc = null, paramFilter = null,
                    paramLaser = null, paramVoltage = null, paramExc = null, paramCollected = null, paramDetector = null,
                    paramDecadesOffset = null, prefix2 = "P" + (i + 1), paramDisplay = null, paramPnD = null,
                    paramBS = null, paramMS = null;
            int index = KeywordsTEXT.indexOf(prefix + "B");
            if (index != -1) {
                paramBits = ValuesTEXT.get(index);
            }
            index = KeywordsTEXT.indexOf(prefix + "R");
            if (index != -1) {
                paramRange = ValuesTEXT.get(index);
            }
            index = KeywordsTEXT.indexOf(prefix + "N");
            if (index != -1) {
                paramName = ValuesTEXT.get(index);
            }
            index = KeywordsTEXT.indexOf(prefix + "S");
            if (index != -1) {
                paramDesc = ValuesTEXT.get(index);
            }
            index = KeywordsTEXT.indexOf(prefix + "F");
            if (index != -1) {
                paramFilter = ValuesTEXT.get(index);
            }
            index = KeywordsTEXT.indexOf(prefix + "L");
            if (index != -1) {
                paramLaser = ValuesTEXT.get(index);
            }
            index = KeywordsTEXT.indexOf(prefix + "V");
            if (index != -1) {
                paramVoltage = ValuesTEXT.get(index);
            }
            index = KeywordsTEXT.indexOf(prefix + "O");
            if (index != -1) {
                paramExc = ValuesTEXT.get(index);
            }
            index = KeywordsTEXT.indexOf(prefix + "P");
            if (index != -1) {
                paramCollected = ValuesTEXT.get(index);
            }
            index = KeywordsTEXT.indexOf(prefix + "T");
            if (index != -1) {
                paramDetector = ValuesTEXT.get(index);
            }
            index = KeywordsTEXT.indexOf(prefix + "E");
            if (index != -1) {
                paramDecadesOffset = ValuesTEXT.get(index);
            }
            index = KeywordsTEXT.indexOf(prefix + "D");
            if (index != -1) {
                paramPnD = ValuesTEXT.get(index); //Preferred display
            }
            index = KeywordsTEXT.indexOf(prefix2 + "DISPLAY");
            if (index != -1) {
                paramDisplay = ValuesTEXT.get(index);
            }
            index = KeywordsTEXT.indexOf(prefix2 + "BS");
            if (index != -1) {
                paramBS = ValuesTEXT.get(index);
            }
            index = KeywordsTEXT.indexOf(prefix2 + "MS");
            if (index != -1) {
                paramMS = ValuesTEXT.get(index);
            }
            parameters[i] = new FCS_parameter(isFloat, paramBits, paramRange, paramName, paramDesc, paramFilter, paramLaser,
                    paramVoltage, paramExc, paramCollected, paramDetector, paramDecadesOffset, paramDisplay, paramPnD, paramBS, paramMS);
            if (paramDesc != null && !paramDesc.trim().isEmpty()) {
                parameterLabels[i] = paramDesc;
            }
            if (parameterLabels[i] == null) {
                parameterLabels[i] = paramName;
            }
        }
        // Bytes per event round up, e.g. three 10-bit parameters give 30 bits, which is 3 bytes
        // with 6 bits left over, so 4.
        int bitsPerEvent = 0;
        for (int i = 0; i < paramCount; i++) {
            bitsPerEvent += parameters[i].get$PnB_bits();
        }
        byteCount = bitsPerEvent / 8;
        if (bitsPerEvent % 8 != 0) {
            byteCount++;
        }
        // A missing $TOT yields "", which fails to parse and leaves -1 to trigger the estimate.
        String totalEvents = getValueTEXT("$TOT");
        eventCount = -1;
        try {
            eventCount = Integer.parseInt(totalEvents.trim());
        } catch (NumberFormatException n) {
        }
        if (eventCount == -1) {
            // Estimates events from the data size, e.g. fileSize 10058, startDATA 58 and 64 bits
            // per event give 10000*8/64 = 1250. The product is computed in long because fileSize
            // is long.
            eventCount = (int) ((fileSize - startDATA) * 8 / bitsPerEvent);
        }
        String[] bytOrd = ValuesTEXT.get(KeywordsTEXT.indexOf("$BYTEORD")).split(",");
        byteOrder = new int[bytOrd.length];
        for (byte i = 0; i < byteOrder.length; i++) {
            byteOrder[i] = Integer.parseInt(bytOrd[i]);
        }
        // Starts as top-down, and any ascending neighbour pair marks it mixed. If it is not
        // top-down, it is reset to bottom-up, and any descending pair marks it mixed. So "4,3,2,1"
        // is top-down, "1,2,3,4" is bottom-up, "3,4,1,2" is mixed and a single entry stays
        // top-down.
        byteOrderType = TopDownOrder;
        for (int i = 0; i < byteOrder.length - 1; i++) {
            if (byteOrder[i] < byteOrder[i + 1]) {
                byteOrderType = mixedOrder;//mixed
            }
        }
        if (!byteOrderType.equals(TopDownOrder)) {
            byteOrderType = BottomUpOrder;
            for (int i = 0; i < byteOrder.length - 1; i++) {
                if (byteOrder[i] > byteOrder[i + 1]) {
                    byteOrderType = mixedOrder;//mixed
                }
            }
        }
    }

    public int getEventCount() {
        return eventCount;
    }

    /**
     * Parameter indices are zero-based in every accessor; an index out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    public long getRange(int parameter) {
        return parameters[parameter].get$PnR_range();
    }

    public int getBytes(int parameter) {
        return parameters[parameter].getBytesForBits();
    }

    /**
     * Needs an exact "$FIL" key; without it, or if its value is null, falls back to the local
     * filename.
     */
    public String getFileName() {
        int index = KeywordsTEXT.indexOf("$FIL");
        if (index > -1) {
            String returnText = ValuesTEXT.get(KeywordsTEXT.indexOf("$FIL"));
            if (returnText != null) {
                return returnText;
            }
        }
        return getDataFileName();
    }

    public String getParameterName(int index) {
        return parameters[index].get$PnN_name();
    }

    public String getParameterDesc(int index) {
        return parameters[index].get$PnS_description();
    }

    public String[] getParameterLabels() {
        return parameterLabels;
    }

    public String getParameterLabel(int index) {
        return parameterLabels[index];
    }

    public float getLogDecades(int index) {
        return parameters[index].getDecades();
    }

    public float getOffset(int index) {
        return parameters[index].getOffset();
    }

    /**
     * Counts the parameters built from $PAR, or the params passed to getDummyData.
     */
    public int getParameterCount() {
        return parameters.length;
    }

    /**
     * Returns the filename of the dataset
     * <p>warning: This method does not return the name stored in the FCS file's metainformation.</p>
     */
    public String getDataFileName() {
        return FileName;
    }

    /**
     * Returns the path where the datafile is currently stored on your system
     */
    public String getDataFilePath() {
        return FilePath;
    }

    /**
     * Returns an ArrayList containing descriptions for all Keywords used in
     * this experiment
     */
    public ArrayList<String> getKeywordsDescription() {
        return KeywordsDescription;
    }

    public ArrayList<String> getKeywordsTEXT() {
        return KeywordsTEXT;
    }

    public ArrayList<String> getValuesTEXT() {
        return ValuesTEXT;
    }

    /**
     * Returns the value for a keyword at position index in the
     * TEXT section
     */
    public String getValueTEXT(int index) {
        // An index outside the list yields "" instead of throwing.
        if (index >= 0 && index < ValuesTEXT.size()) {
            return ValuesTEXT.get(index);
        } else {
            return "";
        }
    }

    /**
     * Returns the value for the given keyword in the TEXT section
     *
     * @param annotationKeyword the keyword of interest
     */
    public String getValueTEXT(String annotationKeyword) {
        // Tries the exact keyword, then its lowercase form; there is no uppercase retry. Never
        // returns null, and an absent keyword gives "".
        int index = KeywordsTEXT.indexOf(annotationKeyword);
        if (index == -1) {
            index = KeywordsTEXT.indexOf(annotationKeyword.toLowerCase());
        }
        if (index > -1 && index < KeywordsTEXT.size()) {
            return ValuesTEXT.get(index);
        } else {
            return "";
        }
    }

    /**
     * Generates a description for all keywords found
     */
    protected void generateKeywordsDescription() {
        // The first call fills the static map, and later instances reuse it.
        if (keywordsDescriptionsSet == null) {
            keywordsDescriptionsSet = generateKeywordsDescriptionSet();
        }
        for (int i = 0; i < KeywordsTEXT.size(); i++) {
            String result = keywordsDescriptionsSet.get(KeywordsTEXT.get(i));
            if (result != null) {
                KeywordsDescription.add(result);
            } else {
                KeywordsDescription.add("");
            }
        }
    }

    /**
     * Returns a HashMap of Strings with known keywords. Strings on the left (keys) are the keywords,
     * strings on the righ (values) are descriptions to be displayed to the user
     */
    protected synchronized HashMap<String, String> generateKeywordsDescriptionSet() {
        // Keys are exact keyword strings. A description of "" cannot be told apart from an unknown
        // keyword in KeywordsDescription. Putting CREATOR twice simply keeps the same value.
        HashMap<String, String> returnData = new HashMap<>();
        //standard keywords
        returnData.put("$DATATYPE", "Datatype");
        returnData.put("$PAR", "Parameter Count");
        returnData.put("$MODE", "Data modus");
        returnData.put("$BYTEORD", "Byte order");
        returnData.put("$NEXTDATA", "<for data analysis>");
        returnData.put("$DATE", "Date");
        returnData.put("$EXP", "Experimenter");
        returnData.put("$PROJ", "Project");
        returnData.put("$OP", "Operator");
        returnData.put("$INST", "Institution");
        returnData.put("$FIL", "File Name");
        returnData.put("$CYT", "Cytometer");
        returnData.put("$SMNO", "Sample Number");
        returnData.put("$SRC", "Sample Source");
        returnData.put("$SYS", "Computer System");
        returnData.put("$CELLS", "Cell Type");
        returnData.put("$BTIM", "Start Time");
        returnData.put("$ETIM", "End Time");
        returnData.put("$TOT", "Total Event Count");
        returnData.put("$LOST", "Lost Event Count");
        returnData.put("$ABRT", "Aborted Event Count");
        returnData.put("$TR", "Trigger Signal");
        returnData.put("$COM", "Comment");
        // Numbered keywords are covered for indices 1 to 299 only; higher numbers get ""
        // descriptions.
        for (int i = 1; i < 300; i++) {
            returnData.put("$P" + i + "N", "Parameter " + i + " - Name");
            returnData.put("BD$P" + i + "N", "Parameter " + i + " - Name");
            returnData.put("$P" + i + "S", "Parameter " + i + " - Description");
            returnData.put("$P" + i + "B", "Parameter " + i + " - Bits");
            returnData.put("$P" + i + "R", "Parameter " + i + " - Range");
            returnData.put("$P" + i + "F", "Parameter " + i + " - Filter");
            returnData.put("$P" + i + "E", "Parameter " + i + " - Amplifier parameters");
            returnData.put("$P" + i + "L", "Parameter " + i + " - Laser wavelength");
            returnData.put("$P" + i + "O", "Parameter " + i + " - Laser power");
            returnData.put("$P" + i + "T", "Parameter " + i + " - Photomultiplier");
            returnData.put("$P" + i + "V", "Parameter " + i + " - Detector voltage");
            returnData.put("$P" + i + "D", "Parameter " + i + " - Preferred display");
            returnData.put("P" + i + "DISPLAY", "Parameter " + i + " - Preferred display");
            returnData.put("P" + i + "BS", "Parameter " + i + " - <unknown to GallaVex>");
            returnData.put("P" + i + "MS", "Parameter " + i + " - <unknown to GallaVex>");
            returnData.put("P" + i + "THRESVOL", "Parameter " + i + " - <unknown to GallaVex>");
        }
        returnData.put("$GATE", "Gate count");
        for (int i = 1; i < 300; i++) {
            returnData.put("$G" + i + "N", "Gate " + i + " - Name");
            returnData.put("$G" + i + "S", "Gate " + i + " - Description");
            returnData.put("$G" + i + "B", "Gate " + i + " - Bits");
            returnData.put("$G" + i + "R", "Gate " + i + " - Range");
            returnData.put("$G" + i + "F", "Gate " + i + " - Filter");
            returnData.put("$G" + i + "E", "Gate " + i + " - Amplifier Gates");
            returnData.put("$G" + i + "L", "Gate " + i + " - Laser wavelength");
            returnData.put("$G" + i + "O", "Gate " + i + " - Laser power");
            returnData.put("$G" + i + "T", "Gate " + i + " - Photomultiplier");
            returnData.put("$G" + i + "V", "Gate " + i + " - Detector voltage");
        }
        for (int i = 1; i < 300; i++) {
            returnData.put("$R" + i + "I", "Gating Region " + i + " - parameters");
            returnData.put("$R" + i + "W", "Gating Region " + i + " - coordinates");
        }
        returnData.put("$GATING", "Gating strategy");
        returnData.put("CREATOR", "Created on");
        returnData.put("TUBE NAME", "Tube Name");
        returnData.put("EXPERIMENT NAME", "Experiment");
        returnData.put("GUID", "Unique ID");
        returnData.put("CYTNUM", "Cytometer Number");
        returnData.put("WINDOW EXTENSION", "Window Extension");
        returnData.put("EXPORT USER NAME", "Export User Name");
        returnData.put("EXPORT TIME", "Export Time");

        returnData.put("FSC ASF", "FSC Area Scaling");
        returnData.put("AUTOBS", "");
        returnData.put("LASER1NAME", "Laser 1 - Name");
        returnData.put("LASER1DELAY", "Laser 1 - Delay");
        returnData.put("LASER1ASF", "Laser 1 - Area Scaling");
        returnData.put("LASER2NAME", "Laser 2 - Name");
        returnData.put("LASER2DELAY", "Laser 2 - Delay");
        returnData.put("LASER2ASF", "Laser 2 - Area Scaling");
        returnData.put("LASER3NAME", "Laser 3 - Name");
        returnData.put("LASER3DELAY", "Laser 3 - Delay");
        returnData.put("LASER3ASF", "Laser 3 - Area Scaling");
        returnData.put("LASER4NAME", "Laser 4 - Name");
        returnData.put("LASER4DELAY", "Laser 4 - Delay");
        returnData.put("LASER4ASF", "Laser 4 - Area Scaling");
        returnData.put("LASER5NAME", "Laser 5 - Name");
        returnData.put("LASER5DELAY", "Laser 5 - Delay");
        returnData.put("LASER5ASF", "Laser 5 - Area Scaling");
        returnData.put("LASER6NAME", "Laser 6 - Name");
        returnData.put("LASER6DELAY", "Laser 6 - Delay");
        returnData.put("LASER6ASF", "Laser 6 - Area Scaling");
        returnData.put("LASER7NAME", "Laser 7 - Name");
        returnData.put("LASER7DELAY", "Laser 7 - Delay");
        returnData.put("LASER7ASF", "Laser 7 - Area Scaling");
        returnData.put("LOGIN NAME", "Login Name");
        returnData.put("WORKSTATION", "Workstation");
        returnData.put("SAMPLE ID", "Sample ID");
        returnData.put("PANEL NAME", "Panel Name");
        returnData.put("START BATCH", "");
        returnData.put("END BATCH", "");
        returnData.put("BD$AcqLibVersion", "");
        returnData.put("FILE GUID", "File Unique ID");
        returnData.put("CREATOR", "Created on");
        returnData.put("CalibFile", "");
        returnData.put("BD$LASERMODE", "");
        returnData.put("BD$NPAR", "");
        // Covers BD$WORD indices 0 to 299, all with "" descriptions.
        for (int i = 0; i < 300; i++) {
            returnData.put("BD$WORD" + i + "N", "");
        }
        return returnData;
    }

    /**
     * Returns a string describing the sample (as "Sample ID" FCS keyword)
     */
    public String getSampleDescription() {
        // Tries SAMPLE ID, TUBE NAME, $SRC and $SMNO in that order, returns the first non-empty
        // value, and finally falls back to getFileName.
        String toReturn;
        toReturn = getValueTEXT("SAMPLE ID");
        if(toReturn!=null&&!toReturn.isEmpty()){
            return toReturn;
        }
        toReturn = getValueTEXT("TUBE NAME");
        if(toReturn!=null&&!toReturn.isEmpty()){
            return toReturn;
        }
        toReturn = getValueTEXT("$SRC");
        if(toReturn!=null&&!toReturn.isEmpty()){
            return toReturn;
        }
        toReturn = getValueTEXT("$SMNO");
        if(toReturn!=null&&!toReturn.isEmpty()){
            return toReturn;
        }
        return getFileName();
    }

    /**
     * Returns true if this is a float type fcs file
     */
    public boolean isFloatData() {
        return isFloat;
    }

    /**
     * Returns true if the given parameter is natively stored on logarithmic
     * scale in the FCS file
     * <p>
     * Float type fcs files are always treated as linear
     *
     * @param param index of either the parameter or the detector to be addressed
     */
    public boolean parameterIsStoredAsLog(int param) {
        // Float data always reports false, without asking the parameter.
        if (isFloat) {
            return false;
        } else {
            return parameters[param].hasLogScale();
        }
    }

    public boolean displayParamAsLog(int param) {
        return parameters[param].displayOnLog();
    }

    /**
     * Returns the maximum range found in $PnR parameter of the FCS file's
     * metainfo
     */
    public long parameterRange(int parameter) {
        return parameters[parameter].get$PnR_range();
    }

    /**
     * Returns true if the file has embedded spillover compensation matrix data
     */
    public boolean hasCompensation() {
        return (spilloverValues != null);
    }

    /**
     * Returns a copy of the compensation values read from the spillover keyword,
     * scaled by 10000
     */
    public int[][] getCompensation() {
        // Call only when hasCompensation is true, since spilloverValues is null otherwise. The
        // element-wise copy keeps caller edits out of the stored matrix.
        int[][] toReturn = new int[spilloverValues.length][spilloverValues[0].length];
        for (int i = 0; i < toReturn.length; i++) {
            for (int j = 0; j < toReturn[0].length; j++) {
                toReturn[i][j] = spilloverValues[i][j];
            }
        }
        return toReturn;
    }

    /**
     * Returns true if the file has an MQD header.
     */
    public boolean isMQD() {
        return isMQD;
    }

    /**
     * isTopDownOrder and isBottomUpOrder both return false for a mixed byte order.
     */
    public boolean isTopDownOrder() {
        return byteOrderType.equals(TopDownOrder);
    }

    public boolean isBottomUpOrder() {
        return byteOrderType.equals(BottomUpOrder);
    }
    /**
     * Returns a dummy FCS_data_metainfo object with zero events
     */
    public static FCS_data_metainfo getDummyData(String name, String path, int params) {
        // Built with the empty constructor, so no bytes are mapped, the keyword lists are empty
        // and byteOrder stays null. byteOrderType keeps its top-down default. Each parameter is 16
        // bits with range 1024, and its label is zero-based, e.g. "Parameter 0". If FCS_parameter
        // throws, that array element stays null.
        FCS_data_metainfo toReturn = new FCS_data_metainfo();
        toReturn.FileName = "Not found: " + name;
        toReturn.FilePath = path;
        toReturn.eventCount = 0;
        toReturn.parameters = new FCS_parameter[params];
        toReturn.parameterLabels = new String[params];
        for (int i = 0; i < params; i++) {
            toReturn.parameterLabels[i] = "Parameter " + i;
            FCS_parameter newParam = null;
            try {
                newParam = new FCS_parameter(false, "16", "1024", "P" + i, "Parameter " + i, "0", "0", "0", "0", "0", "0", "0", null, null, null, null);
            } catch (DataFormatException ex) {
                //the parameter stays null
            }
            toReturn.parameters[i] = newParam;
        }
        return toReturn;
    }
}
