/*
 * Decodes one event whose byte order is neither plain ascending nor descending and whose
 * parameters all share byteCountParameter bytes. A single permutation derived from
 * metaInfo.byteOrder moves every parameter's bytes into big-endian positions. The event is then
 * assembled into ints as in the top-down case.
 */
package GallaVex.FCS.rawData;

public class FCS_datafile_mixedByteorder_equalBytes extends FCS_datafile {
	
	protected FCS_datafile_mixedByteorder_equalBytes(
			FCS_data_metainfo toOpen) {
		super(toOpen);
	}

	@Override
	protected int[] rearrangeEventData(byte[] data) {
		int[] values = new int[metaInfo.parameters.length];
		byte[] newData = new byte[data.length];
		
		int bytesPerPar = metaInfo.byteCountParameter;
		int[] currentOrder = new int[bytesPerPar];
		for(int i = 0; i<bytesPerPar;i++){
			currentOrder[i] = metaInfo.byteOrder[i];
		}
		// Ranks the order entries, 0 for the smallest, skipping entries below i, which were ranked
		// earlier. For example, {1,2,3,4} becomes {0,1,2,3}.
		for(int i = 0; i<bytesPerPar; i++){
			int selected = 0;
			int lowest = Integer.MAX_VALUE;
			for(int j = 0; j<bytesPerPar; j++){
				if(currentOrder[j]<lowest && currentOrder[j]>=i){
					lowest = currentOrder[j];
					selected = j;
				}
			}
			currentOrder[selected] = i;
		}
		// Rank reversal gives each file byte its position in the big-endian result.
		for(int i = 0; i<bytesPerPar; i++){
			// For {0,1,2,3} this gives {3,2,1,0}, so the first file byte becomes the last, least
			// significant byte.
			currentOrder[i] = bytesPerPar-currentOrder[i]-1;
		}
		int params = metaInfo.getParameterCount();
		int currentOffset = 0;
		// The same permutation is applied to each parameter's slice at its offset. Writing into a
		// separate array keeps source bytes intact.
		for(int i = 0; i< params; i++){
			for(int j = 0; j< bytesPerPar; j++){
				newData[currentOffset+currentOrder[j]] = data[currentOffset+j];
			}
			currentOffset+=bytesPerPar;
		}
		data = newData;
		
		// The bytes are now most significant first and are packed by shifting, as in the top-down
		// decoder.
		int currentByteCount = 0;
		for(int i = 0; i<metaInfo.parameters.length; i++){
			int tempInt = 0;
			for(int j = 0; j<bytesPerPar;j++){
				byte current = data[currentByteCount];
				currentByteCount++;
				int tI = (current & lower8bitMask); 
				tempInt = tempInt <<8;
				tempInt = tempInt | tI;
			}
			if(metaInfo.isFloat)
				values[i] = tempInt;
			else
				values[i] = tempInt&metaInfo.parameters[i].getBitMask();
		}
		return values;
	}
	
}
