/*
 * Accepts every directory and any file whose name, ignoring case, starts with the given prefix and
 * ends with the given extension, for Swing choosers and java.io listings.
 */
package dorbeVan;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class CustomFileFilter extends FileFilter implements java.io.FileFilter
{
    String extension,fileNameStart, description;

    public CustomFileFilter(String fileNameStart,String ext,String desc)
    {
    	extension = ext.toLowerCase();
    	description = desc;
    	this.fileNameStart = fileNameStart.toLowerCase();
    }

    public boolean accept(File f)
    {
        if(f.isDirectory())
        {
            return true;
        }
        
        String toTest = f.getName().toLowerCase();
        
        // These are plain string checks, so an empty prefix matches every name and no dot is
        // needed before the extension.
        if(toTest.endsWith(extension) && toTest.startsWith(fileNameStart))
        {
            return true;
        }
        
        return false;
    }
    
    public String getDescription()
    {
    	return description;
    }

}
