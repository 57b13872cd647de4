/*
 * Returns an FCS_datafile for a file on disk, reusing one already opened from the same directory
 * with the same file name. Otherwise it builds the file's metadata and picks one of six decoders.
 * The choice depends on whether every parameter has the same byte width and on whether the byte
 * order is top-down, bottom-up or neither. The cache is a synchronized list created on first use.
 * It only grows, apart from null entries that each lookup drops.
 */
package GallaVex.FCS.rawData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.DataFormatException;

public class FCS_data_factory {
	/**
	 * Created lazily by the first getFCS_data call. It holds every datafile that call has built,
	 * for the life of the class.
	 */
	private static List<FCS_datafile> openFiles = null;
	private FCS_data_factory(){}
	
	public static synchronized FCS_datafile getFCS_data(File toOpen) throws IOException, DataFormatException{
		if(openFiles==null)
			openFiles = Collections.synchronizedList(new ArrayList<FCS_datafile>());
		
		// Null entries are only collected during the loop and removed after it, because removing
		// inside a for-each over the list would throw ConcurrentModificationException.
		List<FCS_datafile> toRemove = new ArrayList<FCS_datafile>();
		FCS_datafile toReturn = null;
		synchronized(openFiles){
			for(FCS_datafile currentFile:openFiles){
				if(currentFile!=null){
					// A match needs both the file name and the parent directory to be equal. The
					// loop does not stop at a match, so if several entries match, the last one
					// wins.
					if(currentFile.metaInfo.FileName.equals(toOpen.getName())) {
						if(currentFile.metaInfo.FilePath.equals(toOpen.getParent()))
							toReturn = currentFile;
					}
				} else {
					toRemove.add(currentFile);
				}
			}
		}
		openFiles.removeAll(toRemove);
		        
		if(toReturn!=null)
			return toReturn;
		
		// If reading the metadata throws, the exception propagates and nothing is added to the
		// cache.
		FCS_data_metainfo newMeta = new FCS_data_metainfo(toOpen);
		if(newMeta.sameByteCountForParams){
			if(newMeta.isTopDownOrder()){
				toReturn = new FCS_datafile_TopDownByteorder_equalBytes(newMeta);
			} else if(newMeta.isBottomUpOrder()){
				toReturn = new FCS_datafile_BottomUpByteorder_equalBytes(newMeta);
			} else {
				toReturn = new FCS_datafile_mixedByteorder_equalBytes(newMeta);
			}
		} else {
			if(newMeta.isTopDownOrder()){
				toReturn = new FCS_datafile_TopDownByteorder_differentBytes(newMeta);
			} else if(newMeta.isBottomUpOrder()){
				toReturn = new FCS_datafile_BottomUpByteorder_differentBytes(newMeta);
			} else {
				toReturn = new FCS_datafile_mixedByteorder_differentBytes(newMeta);
			}
		}
		
		openFiles.add(toReturn);
		return toReturn;
	}
	
	/**
	 * Dummy files are never added to the cache, so each call builds a new instance.
	 */
	public static FCS_datafile getDummyData(String name, String path, int params){
		return new FCS_datafile_mixedByteorder_equalBytes(FCS_data_metainfo.getDummyData(name, path, params));
	}
}
