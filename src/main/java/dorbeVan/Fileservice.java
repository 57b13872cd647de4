/*
 * Static helpers prompt the user to pick several files to load, one file to load, a file to save,
 * or a directory. Each one is served either by a Swing JFileChooser or by an AWT FileDialog,
 * depending on a flag that starts false, so FileDialog is the default. Both dialogs are created
 * lazily, once, and then shared. That is why every method first resets the settings it relies on:
 * selection mode, filter, title and dialog mode. Each method returns null when the user cancels or
 * picks something unsuitable.
 */
package dorbeVan;

import java.awt.FileDialog;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Fileservice
{
	private static JFileChooser chooser = null;
	private static FileDialog dialog = null;
	/**
	 * Set through useChooser(boolean); false routes every prompt through the FileDialog.
	 */
	private static boolean useChooser = false;

    private static final FileNameExtensionFilter FCX = new FileNameExtensionFilter("GallaVex document", "fcx");
    /**
     * Assigned only once the chooser exists, because the accept-all filter comes from the chooser
     * instance.
     */
    private static FileFilter ALL = null;

    private Fileservice()
    {
    }
    
    /**
     * Synchronized so that concurrent first calls create only one chooser and one dialog; every
     * public method calls it first.
     */
    private synchronized static void createDialogs()
    {
    	if(chooser == null)
        {
	        chooser = new JFileChooser();
	        ALL = chooser.getAcceptAllFileFilter();
        }

        if(dialog == null)
        {
            // A typed null variable makes the compiler pick the FileDialog(Dialog) constructor, so
            // the dialog has no owner window.
            JDialog owner = null;
	        dialog=new FileDialog(owner);
        }
    }

    public static File[] getFiles()
    {
        createDialogs();
        
        File [] toReturn = null;
        
        if(useChooser)		// JFileChooser
        {
            chooser.setMultiSelectionEnabled(true);
            chooser.setFileFilter(ALL);
            chooser.setDialogTitle("Select files to load");
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            if(chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) 
            {
                toReturn = chooser.getSelectedFiles();
            }
        }
        else 				// FileDialog
        {
            dialog.setMultipleMode(true);
            // Clears any .fcx filter left behind by an earlier load or save call.
            dialog.setFilenameFilter(null);
            dialog.setTitle("Select file to load");
            dialog.setMode(FileDialog.LOAD);
            // A FileDialog is modal by default, so this blocks until the user closes it.
            dialog.setVisible(true);

            toReturn = dialog.getFiles();
            // FileDialog returns an empty array on cancel, which is turned into null to match the
            // chooser path.
            if(toReturn.length == 0)
            {
            	toReturn = null;
            }
        }
        
        return toReturn;
    }


    /**
     * With useFCXfilter the list is narrowed to .fcx files. Only the FileDialog path also checks
     * that the result exists and is a regular file.
     */
    public static File getFileForLoad(boolean useFCXfilter)
    {
        createDialogs();

        File toReturn = null;
        
        if(useChooser)		// JFileChooser
        {
            chooser.setMultiSelectionEnabled(false);
            
            if(useFCXfilter)
            {
                chooser.setFileFilter(FCX);
            }
            else
            {
                chooser.setFileFilter(ALL);
            }
            
            chooser.setDialogTitle("Select file to open");
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            if(chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) 
            {
    		    toReturn = chooser.getSelectedFile();
            }
        }
        else 				// FileDialog
        {
            dialog.setMultipleMode(false);
            dialog.setFilenameFilter(useFCXfilter ? new FCX_filenameFilter() : null);
            dialog.setTitle("Select file to open");
            dialog.setMode(FileDialog.LOAD);
            dialog.setVisible(true);

            if(dialog.getFile() != null) 
            {
                File sel;
    			sel = new File(dialog.getDirectory(), dialog.getFile());
                // A typed name for a missing file, or a directory, gives null here.
                if(sel.exists() && sel.isFile())
                {
                    toReturn = sel;
                }
            }
        }
    	
        return toReturn;
    }

   
    public static File getFileForSave(String suggestedName, boolean useFCXfilter)
    {
        createDialogs();

        File toReturn = null;
        
        if(useChooser)		// JFileChooser
        {
            chooser.setMultiSelectionEnabled(false);

            if(useFCXfilter)
            {
                chooser.setFileFilter(FCX);
            }
            else
            {
                chooser.setFileFilter(ALL);
            }

            chooser.setDialogTitle("Select GallaVex document to save");
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // Preselects the suggested name in the chooser's current directory. No extension is
            // ever added to what the user picks.
            chooser.setSelectedFile(new File(suggestedName));

            if(chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) 
            {
    		    toReturn = chooser.getSelectedFile();
            }
        }
        else 				// FileDialog
        {
            dialog.setMultipleMode(false);
            dialog.setFilenameFilter(useFCXfilter ? new FCX_filenameFilter() : null);
            dialog.setTitle("Select GallaVex document to save");
            dialog.setMode(FileDialog.SAVE);
			dialog.setFile(suggestedName);
            dialog.setVisible(true);

            if(dialog.getFile() != null) 
            {
                toReturn = new File(dialog.getDirectory(), dialog.getFile());
                // Only a directory is rejected; an existing file is returned as is.
                if(toReturn.isDirectory())
                {
                	toReturn = null;
                }
            }
        }
        
        return toReturn;
    }


    /**
     * The chooser path restricts the selection to directories. A FileDialog cannot pick
     * directories, so on that path the user names any file and the folder shown in the dialog is
     * returned.
     */
    public static File getDirectory()
    {
        createDialogs();
        
        File toReturn = null;
        
        if(useChooser)		// JFileChooser
        {
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileFilter(ALL);
            chooser.setDialogTitle("Select directory for the exported files");
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            // Uses a custom approve button label instead of the Open or Save text.
            if(chooser.showDialog(null, "Select") == JFileChooser.APPROVE_OPTION) 
            {
    		    toReturn = chooser.getSelectedFile();
            }
        }
        else 				// FileDialog
        {
            dialog.setMultipleMode(false);
            dialog.setFilenameFilter(null);
            dialog.setTitle("Select directory for the exported files");
            dialog.setMode(FileDialog.SAVE);
            dialog.setVisible(true);

            if(dialog.getFile() != null) 
            {
    	        // Only the dialog's current directory is used; the chosen file name is discarded.
    	        toReturn = new File(dialog.getDirectory(), "");
                if(!toReturn.isDirectory())
                {
                	toReturn = null;
                }
            }
        }

        return toReturn;
    }

    /**
     * Takes effect on the next prompt, because both dialogs already exist or are created on
     * demand.
     */
    public static void useChooser(boolean newValue)
    {
    	useChooser = newValue;
    }

}
