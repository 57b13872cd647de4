package GallaVex.Transform;

/**
 * The default access modifiers are there to prevent access to the constructor - use this transformer instead (generally);
 * @see ChannelTransformCached
 */
public class ChannelTransform implements FCStransformer {

    //The width of the logarithmic scale
    float decades;

    //The number of channels per decade
    double logFactor;

    //The value at which to start the scale
     double scaleStart;

    //The number of channels represented
    long channelCount, maxChannel;

    /**
     * Package-private so callers go through getTransformer, which reuses cached instances.
     * logFactor is channels per decade: 1024 channels over 4 decades gives 256.
     */
    ChannelTransform(float offset, float logDecades, long channelCount){
        this.decades = logDecades;
        this.logFactor = (double) channelCount / logDecades;
        this.scaleStart = offset;
        this.channelCount = channelCount;
        this.maxChannel = channelCount - 1;
    }

    /**
     * Use this to avoid repeatedly creating transformations;
     * @param offset The zero+ value of the transformer
     * @param logDecades The width in decades of the scale
     * @param channelCount The number of channels in the FCS
     * @return New transformer if the channelCount number is over 2000 else a (maybe) previously generated ChannelTransformCached
     */
    public static FCStransformer getTransformer(float offset, float logDecades, long channelCount){
        // Returns null only when channelCount is over 2000 and no cached transformer matches; only
        // then is an uncached instance built.
        FCStransformer newT = ChannelTransformCached.getTransformer(offset, logDecades, channelCount);
        if( newT != null )
            return newT;

        return new ChannelTransform(offset, logDecades, channelCount);
    }

    @Override
    public double scale(double value) {
        // Values at or below the scale start all map to 0, which also keeps the logarithm's
        // argument above 1. The result is the channel as a fraction of channelCount (callers
        // multiply it by the range), so scale(inverse(c)) is c / channelCount.
        if( value <= this.scaleStart)
            return 0f;
        return (float) (Math.log10(value / this.scaleStart) / this.decades);
    }

    @Override
    public double inverse(double channel) {
        // With 1024 channels over 4 decades, inverse(256) is 10 times scaleStart and inverse(0) is
        // scaleStart.
        return Math.pow(10, channel / logFactor) * this.scaleStart;
    }

    @Override
    public int getApproximateNegativeRange() {
        return 1;
    }

    @Override
    public int getNegativePercentageIndex() {
        return -2;
    }
}
