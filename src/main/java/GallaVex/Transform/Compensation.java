package GallaVex.Transform;

import GallaVex.FCS.FCS_data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dorbeVan.staticMethods;

/**
 * pos in needsComp and comps100 determined by [toCompensate][you got this at zero]
 */
public class Compensation {

    private String name;
    //Standard compensation values * 10 000;
    private int[][] comps100;
    //Original values;
    private final int[][] spillover100;
    //Use for getting values efficiently - [param][other param] - is true if [param] needs to be compensated by [other param]
    private boolean[][] needsComp;

    //Test for presence of compensation;
    private boolean noComp = true;

    //Number of matrix entries above zero; not read anywhere
    private int compCount = 0;

    //Small offset added to the matrix values when the plain inversion fails
    private static final double shiftValue = 0.0000001;

    //XML identifiers
    public static final String XML_name = "Compensation";
    private static final String XML_comp_index = "index";
    private static final String XML_comp_name = "name";
    private static final String XML_comp_count = "parameter_count";
    private static final String XML_comp_param_base = "Parameter_";

    /**
     * The passed array is kept, not copied, and its diagonal is overwritten with 10000 (1.0) in
     * place.
     */
    private Compensation(String Name, int[][] spilloverValues) {
        this.name = Name;
        this.spillover100 = spilloverValues;
        for (int i = 0; i < spillover100.length; i++) {
            spillover100[i][i] = 10000;
        }

        // comps100 must exist before setNeedsComp reads it.
        this.calcCompensation();

        this.setNeedsComp();
    }

    private void calcCompensation() {
        // Falls back in order: plain inverse, then inverse of the shifted matrix, then the
        // spillover matrix itself. In the last case comps100 is the same array as spillover100.
        this.comps100 = this.invertMatrix(this.spillover100, false);
        if (this.comps100 == null) {
            this.comps100 = this.invertMatrix(this.spillover100, true);
        }
        if (this.comps100 == null) {
            this.comps100 = this.spillover100;
        }
    }

    /**
     * Inverts the matrix by Gauss-Jordan elimination; returns null on a zero pivot.
     */
    private int[][] invertMatrix(int[][] originalMatrix, boolean shift) {
        int matrixSize = originalMatrix.length;

        double[][] startMatrix = new double[matrixSize][];
        for (int i = 0; i < matrixSize; i++) {
            // Gauss-Jordan works on an augmented row of 2 * matrixSize: the left half is reduced,
            // while the right half, starting as identity, becomes the inverse.
            startMatrix[i] = new double[matrixSize * 2];//Augmented row: original values, then the identity part
            for (int j = 0; j < matrixSize; j++) {
                startMatrix[i][j] = originalMatrix[i][j];
                // Scaled values become fractions: 10000 gives 1.0, 1500 gives 0.15.
                startMatrix[i][j] = startMatrix[i][j] / 10000;
                if (shift) {
                    startMatrix[i][j] = startMatrix[i][j] + shiftValue;
                }
            }
        }

        //Fill the right half with the identity matrix
        for (int i = 0; i < matrixSize; i++) {
            for (int j = 0; j < matrixSize; j++) {
                if (i == j) {
                    startMatrix[i][j + matrixSize] = 1;
                } else {
                    startMatrix[i][j + matrixSize] = 0;
                }
            }

        }

        //Zero out the correct columns
        for (int i = 0; i < matrixSize; i++) {
            // Only an exactly zero pivot aborts; rows are never swapped.
            if (startMatrix[i][i] == 0) {
                return null;
            }
            for (int j = 0; j < matrixSize; j++) {
                if (j != i) {
                    double ratio = startMatrix[j][i] / startMatrix[i][i];
                    for (int k = 0; k < 2 * matrixSize; k++) {
                        startMatrix[j][k] = startMatrix[j][k] - ratio * startMatrix[i][k];
                    }
                }
            }
        }

        //Normalize diag elements to 1
        for (int i = 0; i < matrixSize; i++) {
            for (int j = matrixSize; j < matrixSize * 2; j++) {
                // Only the right half is divided, since only it is read afterwards.
                startMatrix[i][j] = (startMatrix[i][j] / startMatrix[i][i]);
            }
        }

        int[][] toReturn = new int[matrixSize][matrixSize];
        for (int i = 0; i < matrixSize; i++) {
            for (int j = 0; j < matrixSize; j++) {
                // Back to the * 10000 integer form, so 0.15 becomes 1500 and -0.1532 becomes
                // -1532.
                toReturn[i][j] = (int) Math.round(startMatrix[i][j + matrixSize] * 10000);
            }
        }

        return toReturn;
    }

    /**
     * Basic factory constructor;
     *
     * @param Name Name of the new compensation
     * @param compensationValues The spillover values * 10 000
     * @return new compensation or null if there is a problem with the naming/supplied parameters
     */
    public static Compensation generateCompensation(String Name, int[][] compensationValues) {
        if (Name == null) {
            return null;
        }
        if (compensationValues == null) {
            return null;
        }
        // Only the first row's length is compared with the row count.
        if (compensationValues.length <= 0) {
            return null;
        }
        if (compensationValues.length != compensationValues[0].length) {
            return null;
        }

        return new Compensation(Name, compensationValues);
    }

    public static Compensation generateCompensation(String Name, int parameterCount) {
        // All zero here; the constructor then sets the diagonal to 10000, giving an identity
        // matrix.
        int[][] comps = new int[parameterCount][parameterCount];
        for (int i = 0; i < comps.length; i++) {
            for (int j = 0; j < comps[i].length; j++) {
                comps[i][j] = 0;
            }
        }
        return Compensation.generateCompensation(Name, comps);
    }

    public static Compensation generateCompensation(FCS_data theData){
        if( theData == null )
            return null;
        return generateCompensation("New comp, " + theData.getRawParameterCount() + " parameters", theData.getRawParameterCount());
    }

    public static Compensation fromXML(Node sourceNode, List<Compensation> documentComps) {

        if (sourceNode == null) {
            return null;
        }

        //Get sub nodes;
        NodeList nL = sourceNode.getChildNodes();

        //Set defaults;
        String name = "Comp";
        int count;

        //Collect the parameter nodes;
        ArrayList<Node> params = new ArrayList<Node>();
        Node current;
        for (int i = 0; i < nL.getLength(); i++) {
            current = nL.item(i);
            // Names are matched case-sensitively, so the "parameter_count" element is not
            // collected as a parameter.
            if (current.getNodeName().equals(Compensation.XML_comp_name)) {
                name = staticMethods.getNodeText(current);
            } else if (current.getNodeName().startsWith(Compensation.XML_comp_param_base)) {
                params.add(current);
            }
        }

        // Matrix size comes from the number of parameter elements, not from the stored count.
        count = params.size();
        if (count == 0) {
            return null;
        }

        int param, com;
        String curr;
        int[][] compValues = new int[count][count];
        for (int i = 0; i < count; i++) {
            current = params.get(i);
            // The index comes from the element name suffix; a non-numeric suffix throws
            // NumberFormatException, and an index of count or more throws
            // ArrayIndexOutOfBoundsException.
            param = Integer.valueOf(current.getNodeName().substring(Compensation.XML_comp_param_base.length()));
            nL = current.getChildNodes();
            for (int j = 0; j < nL.getLength(); j++) {
                curr = nL.item(j).getNodeName();
                if (curr.startsWith(Compensation.XML_comp_param_base)) {
                    com = Integer.valueOf(curr.substring(Compensation.XML_comp_param_base.length()));
                    // Entries missing from the XML stay 0.
                    compValues[param][com] = staticMethods.getNodeInteger(nL.item(j), 0);
                }
            }
        }

        return Compensation.generateCompensation(name, compValues);
    }

    /**
     * Compares off the diagonal only: the stored diagonal is always 10000, while a file's spillover
     * has 0 there.
     */
    public boolean compareSpillover(int[][] toCompare) {
        if (toCompare.length != this.spillover100.length) {
            return false;
        }
        for (int i = 0; i < this.spillover100.length; i++) {
            for (int k = 0; k < this.spillover100.length; k++) {
                if (i != k && toCompare[i][k] != this.spillover100[i][k]) {
                    return false;
                }
            }
        }
        return true;
    }

    private void setNeedsComp() {
        this.needsComp = new boolean[this.comps100.length][this.comps100[0].length];
        this.noComp = true;
        for (int i = 0; i < this.comps100.length; i++) {
            for (int j = 0; j < this.comps100[i].length; j++) {
                // Only positive entries are flagged.
                if (comps100[i][j] > 0) {
                    this.needsComp[i][j] = true;
                    this.compCount++;
                    this.noComp = false;
                } else {
                    this.needsComp[i][j] = false;
                }
            }
        }
    }

    /**
     * Calls by [target to be corrected][multiplier to make negative]
     * Performs the compensation;
     *
     * @param event The raw parameter values of one event
     * @return The compensated values, or the event itself if nothing is compensated or the sizes differ
     */
    public double[] compensate(double[] event) {
        // Returns the input array itself, not a copy, in both early exits.
        if (this.noComp) {
            return event;
        }
        if (event.length != this.comps100.length) {
            return event;
        }
        double[] result = new double[event.length];
        double compFactor, compValue;
        for (int i = 0; i < event.length; i++) {
            for (int j = 0; j < event.length; j++) {
                // result[i] = sum over j of comps100[i][j] * event[j] / 10000. With row [10000,
                // -1500] and event [100, 40], result[0] is 100 - 6 = 94.
                compFactor = this.comps100[i][j];
                compValue = event[j] * compFactor;
                compValue /= 10000;
                result[i] += compValue;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return this.name;
    }

    //Getters
    public int getParamCount() {
        return this.comps100.length;
    }

    /**
     * Returns without unshifting anything
     * @param paramToAdjust
     * @param paramToSubtract
     * @return
     */
    public int getSpillover(int paramToAdjust, int paramToSubtract) {
        return this.spillover100[paramToAdjust][paramToSubtract];
    }

    /**
     * Returns without unshifting anything
     * @param paramToAdjust
     * @param paramToSubtract
     * @return
     */
    public int getCompensation(int paramToAdjust, int paramToSubtract) {
        return this.comps100[paramToAdjust][paramToSubtract];
    }

    /**
     * Sets a spillover value and recalculates the compensation if a change occurs
     *
     * @param paramToAdjust
     * @param paramToSubtract
     * @param newSpillover
     */
    public void setSpillover(int paramToAdjust, int paramToSubtract, int newSpillover) {
        int oldValue = this.spillover100[paramToAdjust][paramToSubtract];
        if (newSpillover != oldValue) {
            this.spillover100[paramToAdjust][paramToSubtract] = newSpillover;
            // The inverse and the flags are rebuilt on every change; setting an equal value skips
            // that work.
            this.calcCompensation();
            this.setNeedsComp();
        }
    }

    public void setName(String newName) {
        this.name = newName;
    }

    public void toXML(Node parent, int index) {
        Node comp = staticMethods.addNode(parent, Compensation.XML_name, null);
        staticMethods.addNode(comp, Compensation.XML_comp_index, index);
        staticMethods.addNode(comp, Compensation.XML_comp_name, this.name);
        Node p;
        staticMethods.addNode(comp, Compensation.XML_comp_count, this.comps100.length);
        // Stores spillover, not compensation, values; fromXML inverts them again on load.
        for (int i = 0; i < this.spillover100.length; i++) {
            p = staticMethods.addNode(comp, Compensation.XML_comp_param_base + i, null);
            for (int j = 0; j < this.spillover100.length; j++) {
                staticMethods.addNode(p, Compensation.XML_comp_param_base + j, this.spillover100[i][j]);
            }
        }
    }

    protected void addPrefix(String prefix, int count, StringBuilder addTo) {
        for (int i = 0; i < count; i++) {
            addTo.append(prefix);
        }
    }

}
