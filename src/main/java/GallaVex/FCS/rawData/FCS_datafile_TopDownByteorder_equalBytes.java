/*
 * Decodes one event whose parameters all use byteCountParameter bytes, stored most significant
 * byte first, by shifting the bytes into ints in file order.
 */
package GallaVex.FCS.rawData;

public class FCS_datafile_TopDownByteorder_equalBytes extends FCS_datafile {

	protected FCS_datafile_TopDownByteorder_equalBytes(
			FCS_data_metainfo toOpen) {
		super(toOpen);
	}

	@Override
	protected int[] rearrangeEventData(byte[] data) {
		int[] values = new int[metaInfo.parameters.length];
		int currentByteCount = 0;
		int bytesNeeded = metaInfo.byteCountParameter;
		for(int i = 0; i<metaInfo.parameters.length; i++){
			int tempInt = 0;
			// Each byte shifts the earlier ones up, e.g. 0x12, 0x34 gives 0x1234.
			for(int j = 0; j<bytesNeeded;j++){
				byte current = data[currentByteCount];
				currentByteCount++;
				int tI = (current & lower8bitMask); 
				tempInt = tempInt <<8;
				tempInt = tempInt | tI;
			}
			// Float data keeps its raw bits. Integer data is masked to its range.
			if(metaInfo.isFloat)
				values[i] = tempInt;
			else
				values[i] = tempInt&metaInfo.parameters[i].getBitMask();
		}
		return values;
	}
	
}
