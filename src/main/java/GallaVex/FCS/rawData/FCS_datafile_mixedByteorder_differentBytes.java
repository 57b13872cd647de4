/*
 * Decodes one event whose byte order is neither plain ascending nor descending and whose
 * parameters have different widths. Each parameter's bytes are first moved into big-endian
 * positions using a permutation derived from metaInfo.byteOrder. They are then assembled into ints
 * as in the top-down case. The permutation is rebuilt for every parameter and every event.
 */
package GallaVex.FCS.rawData;

public class FCS_datafile_mixedByteorder_differentBytes extends FCS_datafile {
	protected FCS_datafile_mixedByteorder_differentBytes(
			FCS_data_metainfo toOpen) {
		super(toOpen);
	}

	@Override
	protected int[] rearrangeEventData(byte[] data) {
		int[] values = new int[metaInfo.parameters.length];
		byte[] newData = new byte[data.length];

		int params = metaInfo.getParameterCount();
		int currentOffset = 0;
		// Every parameter is permuted with its own byte width, by that many leading byte order
		// entries.
		for(int p = 0; p< params; p++){
			int bytesPerPar = metaInfo.getBytes(p);
			int[] currentOrder = new int[bytesPerPar];
			for(int i = 0; i<bytesPerPar;i++){
				currentOrder[i] = metaInfo.byteOrder[i];
			}
			// Replaces each entry by its rank among the entries, 0 for the smallest. Entries
			// already ranked are below i and so are skipped. For example, {3,4,1,2} becomes
			// {2,3,0,1}.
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
			// Reversed ranks give each file byte its position in the big-endian result.
			for(int i = 0; i<bytesPerPar; i++){
				// Continuing the example, {2,3,0,1} becomes {1,0,3,2}: file byte 0 goes to
				// position 1, byte 1 to 0, byte 2 to 3, byte 3 to 2.
				currentOrder[i] = bytesPerPar-currentOrder[i]-1;
			}
			for(int j = 0; j< bytesPerPar; j++){
				// newData is a separate array, so no byte is overwritten before it has been read.
				newData[currentOffset+currentOrder[j]] = data[currentOffset+j];
			}
			currentOffset+=bytesPerPar;
		}
		data = newData;
		
		// The reordered bytes are now most significant first, so the same shift-and-or as the
		// top-down decoder applies.
		int currentByteCount = 0;
		for(int currentParam = 0; currentParam<metaInfo.parameters.length; currentParam++){
			int tempInt = 0;
			for(int j = 0; j<metaInfo.getBytes(currentParam); j++){
				byte current = data[currentByteCount];
				currentByteCount++;
				int tI = (current & lower8bitMask); 
				tempInt = tempInt <<8;
				tempInt = tempInt | tI;
			}
			if(metaInfo.isFloat)
				values[currentParam] = tempInt;
			else
				values[currentParam] = tempInt&metaInfo.parameters[currentParam].getBitMask();
		}
		return values;
	}
}
