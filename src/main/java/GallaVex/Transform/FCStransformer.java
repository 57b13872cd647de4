package GallaVex.Transform;

/**
 * scale maps raw values to display positions, and inverse maps positions back to raw values for
 * axis labels.
 */
public interface FCStransformer {

    /**
     * Scales the raw parameter value to a display value
     * @param value The raw FCS value to be adjusted
     * @return Transformed value, not generally intended to apply the 0 value to a channel
     */
    public double scale(double value);

    /**
     * Inverses the scale function, so should be used generally for labelling axial values
     * @param channel The channel to be transformed back to raw data
     * @return The data for the specified channel
     */
    public double inverse(double channel);
    
    /**
     * Use for getting 0% display
     * @return Approximate extent of the negative range
     */
    public int getApproximateNegativeRange();
    
    /**
     * Use for getting 0% display
     * @return Index of percentage value from Zero ranges set * intended for logicle transformer
     */
    public int getNegativePercentageIndex();
}
