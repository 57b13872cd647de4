/*
 * Decodes one event whose parameters each have their own byte width and store their least
 * significant byte first. Each parameter's bytes are packed into a big-endian int, masked for
 * integer data.
 */
package GallaVex.FCS.rawData;

public class FCS_datafile_BottomUpByteorder_differentBytes extends FCS_datafile {
	protected FCS_datafile_BottomUpByteorder_differentBytes(FCS_data_metainfo toOpen) {
		super(toOpen);
	}

	@Override
	protected int[] rearrangeEventData(byte[] data) {
		int[] values = new int[metaInfo.parameters.length];
		int currentByteCount = 0;
		for(int currentParam = 0; currentParam<metaInfo.parameters.length; currentParam++){
			int tempInt = 0;
			// Walks the parameter's bytes from last to first, so the first byte ends lowest, e.g.
			// 0x34, 0x12 gives 0x1234.
			for(int j = metaInfo.getBytes(currentParam)-1; j>-1;j--){
				byte current = data[currentByteCount+j];
				int tI = (current & lower8bitMask); 
				tempInt = tempInt <<8;
				tempInt = tempInt | tI;
			}
			// The offset moves by this parameter's own width, which locates the next parameter.
			currentByteCount+= metaInfo.getBytes(currentParam);
			// Float data keeps raw bits for Float.intBitsToFloat. Integer data is masked to the
			// width that covers the range.
			if(metaInfo.isFloat)
				values[currentParam] = tempInt;
			else
				values[currentParam] = tempInt&metaInfo.parameters[currentParam].getBitMask();
		}
		return values;
	}	
}
