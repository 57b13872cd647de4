package GallaVex.Transform;

import java.util.ArrayList;

/**
 * Uses memorized values for inverse so as to save vast quantities of time on some functions in plots;
 */
public class ChannelTransformCached extends ChannelTransform {

    /**
     * Entry i holds inverse(i) for channel i, from 0 to channelCount - 1.
     */
    private Double[] valuesFromChannels;

    /**
     * Shared across all callers and grows without limit; entries are never removed.
     */
    private final static ArrayList<ChannelTransformCached> availableTransformers = new ArrayList<ChannelTransformCached>();

    private ChannelTransformCached(float offset, float decades, long channelCount) {
        super(offset, decades, channelCount);

        this.valuesFromChannels = new Double[(int)channelCount];
        for (int i = 0; i < valuesFromChannels.length; i++) {
            // Same formula as the parent inverse, evaluated once per whole channel.
            valuesFromChannels[i] = Math.pow(10, i / this.logFactor) * this.scaleStart;
        }
    }

    /**
     * Use this to avoid repeatedly creating transformations;
     * @param offset The zero+ value of the transformer
     * @param logDecades The width in decades of the scale
     * @param channelCount The number of channels in the FCS
     * @return An existing transformer if existing, null if over 2000 channels or a new transformer if none already available with the same parameters
     */
    public static FCStransformer getTransformer(float offset, float logDecades, long channelCount){
        // A match needs all three parameters equal; a cached transformer is returned even after
        // the size check below would reject its parameters.
        for (ChannelTransformCached currentTransform : availableTransformers) {
            boolean isEqual = true;
            if(currentTransform.scaleStart != offset)
                isEqual = false;
            if(currentTransform.decades != logDecades)
                isEqual = false;
            if(currentTransform.channelCount != channelCount)
                isEqual = false;
            if(isEqual)
                return currentTransform;
        }
        // Larger tables are not built, so the caller falls back to the uncached transformer.
        if( channelCount > 2000)
            return null;

        ChannelTransformCached newT = new ChannelTransformCached(offset, logDecades, channelCount);
        availableTransformers.add(newT);

        return newT;
    }

    @Override
    public double inverse(double channel) {
        // The channel is truncated, so 12.9 reads entry 12. Channels below 0 or at channelCount or
        // above throw ArrayIndexOutOfBoundsException.
        return this.valuesFromChannels[(int)channel];
    }
}
