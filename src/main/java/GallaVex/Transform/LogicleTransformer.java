/*
 * Scales raw values through a Logicle instance whose W parameter is picked by index from a fixed
 * table. Instances are shared: getLogicleTransformer returns the cached object whose range and
 * index both match, and otherwise creates and stores a new one, under a class-wide lock.
 */
package GallaVex.Transform;

import edu.stanford.facs.logicle.Logicle;

import java.util.Vector;

public class LogicleTransformer implements FCStransformer {

    /**
     * Parallel tables: one index i gives a negative range, its percentage label and the W passed
     * to Logicle.
     */
    public static final double[] Zero_Ranges = { 0, -0.000209743, -0.000422953, -0.000805936, -0.002090205, -0.004079826, -0.008181532, -0.015438507, -0.031457352, -0.050903043, -0.105618344, -0.154199233, -0.206015896, -0.252666076, -0.309069615};
    public static final String[] Zero_percentages = {"0%", "0.02%", "0.04%", "0.08%", "0.2%", "0.4%", "0.8%", "1.5%", "3%", "5%", "10%", "15%", "20%", "25%", "30%"};
    public static final double[] W_Values = { 0, 0.38, 0.5, 0.62, 0.81, 0.95, 1.1, 1.24, 1.4, 1.51, 1.68, 1.77, 1.84, 1.89, 1.94}; 
    private int neg_percentage;
    private long range;
    
    private Logicle theLogicle;
    
    private final double nearly_zero = 4.5e-16;
    
    private static final Vector<LogicleTransformer> allLogicles = new Vector<>();
    
    /**
     * percentage_index must be 0 to 14, or reading W_Values throws ArrayIndexOutOfBoundsException.
     */
    private LogicleTransformer(long range, int percentage_index){
        this.range = range;
        this.neg_percentage = percentage_index;
        
        this.theLogicle = new Logicle(range, W_Values[percentage_index]);
    }
    
    public static synchronized LogicleTransformer getLogicleTransformer(long range, int percentage_index){
        for (LogicleTransformer currL : allLogicles) {
            if( currL.range == range && currL.neg_percentage == percentage_index )
                return currL;
        }
        LogicleTransformer nL = new LogicleTransformer(range, percentage_index);
        allLogicles.add(nL);
        return nL;
    }
    
    public static synchronized LogicleTransformer getLogicleTransformer(long range){
        // Index 4 selects W 0.81, labelled "0.2%".
        return LogicleTransformer.getLogicleTransformer(range, 4);
    }
    
    @Override
    public int getNegativePercentageIndex() {
        return this.neg_percentage;
    }    

    @Override
    public int getApproximateNegativeRange() {
        // The raw value that display position 0 maps back to, truncated to int.
        return (int)this.inverse(0);
    }

    @Override
    public double scale(double value) {
        // Positive values below nearly_zero are scaled exactly as 0.
        if( value < this.nearly_zero && value > 0)
            value = 0;
        return this.theLogicle.scale(value);
    }

    @Override
    public double inverse(double channel) {
        return this.theLogicle.inverse(channel);
    }
    
}
