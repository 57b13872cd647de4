/*
 * Decodes one event whose parameters each have their own byte width, stored most significant byte
 * first. Bytes are shifted into an int in file order.
 */
package GallaVex.FCS.rawData;

public class FCS_datafile_TopDownByteorder_differentBytes extends FCS_datafile {
	
	protected FCS_datafile_TopDownByteorder_differentBytes(
			FCS_data_metainfo toOpen) {
		super(toOpen);
	}

	@Override
	protected int[] rearrangeEventData(byte[] data) {
		int[] values = new int[metaInfo.parameters.length];
		int currentByteCount = 0;
		for(int currentParam = 0; currentParam<metaInfo.parameters.length; currentParam++){
			int tempInt = 0;
			// The running index carries over between parameters, so each parameter starts where
			// the last one ended.
			for(int j = 0; j<metaInfo.getBytes(currentParam); j++){
				byte current = data[currentByteCount];
				currentByteCount++;
				int tI = (current & lower8bitMask); 
				tempInt = tempInt <<8;
				tempInt = tempInt | tI;
			}
			// Float data stays as raw bits for Float.intBitsToFloat. Integer data is masked to the
			// bit width of its range.
			if(metaInfo.isFloat)
				values[currentParam] = tempInt;
			else
				values[currentParam] = tempInt&metaInfo.parameters[currentParam].getBitMask();
		}
		return values;
	}
}
