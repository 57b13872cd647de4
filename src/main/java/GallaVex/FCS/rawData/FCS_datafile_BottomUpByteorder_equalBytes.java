/*
 * Decodes one event whose parameters all share byteCountParameter bytes, stored least significant
 * byte first. The bytes are packed into ints, and integer data is masked.
 */
package GallaVex.FCS.rawData;

public class FCS_datafile_BottomUpByteorder_equalBytes extends FCS_datafile {

	protected FCS_datafile_BottomUpByteorder_equalBytes(FCS_data_metainfo toOpen) {
		super(toOpen);
	}

	@Override
	protected int[] rearrangeEventData(byte[] data) {
		int[] values = new int[metaInfo.parameters.length];
		int currentByteCount = 0;
		int bytesNeeded = metaInfo.byteCountParameter;
		for(int i = 0; i<metaInfo.parameters.length; i++){
			int tempInt = 0;
			// Reading from the last byte down puts the first byte lowest, e.g. 0x34, 0x12 gives
			// 0x1234.
			for(int j = bytesNeeded-1; j>-1;j--){
				byte current = data[currentByteCount+j];
				int tI = (current & lower8bitMask); 
				tempInt = tempInt <<8;
				tempInt = tempInt | tI;
			}
			currentByteCount+= bytesNeeded;
			// Float bits stay unmasked for later reinterpretation. Integers are cut to their range
			// mask.
			if(metaInfo.isFloat)
				values[i] = tempInt;
			else
				values[i] = tempInt&metaInfo.parameters[i].getBitMask();
		}
		return values;
	}
	
}
