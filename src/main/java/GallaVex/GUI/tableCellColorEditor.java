package GallaVex.GUI;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Event Table custom cell editor
 */
public class tableCellColorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
	
	private JColorChooser theChooser = new JColorChooser();
	private JButton theButton = new JButton();
	/**
	 * A modal chooser dialog. This editor listens for OK only. With no Cancel listener, cancelling
	 * leaves canceled set to true.
	 */
	private JDialog theDialog = JColorChooser.createDialog(theButton,"Choose a Color",true, theChooser, this, null);
	private static final String EDIT = "edit";
	private int color;
	private boolean canceled = true;

   
    //Set up the editor (from the table's point of view),
    //and the dialog.
    public tableCellColorEditor() {
        theButton.addActionListener(this);
        theButton.setActionCommand(EDIT);
    }

    /**
     * Returns the chosen color as an ARGB Integer, or null if the chooser was cancelled.
     */
    public Object getCellEditorValue() {
    	if(!canceled) 
    		return color;
    	return null;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    	
    	if(value instanceof ImageIcon) {
    		theButton.setIcon((ImageIcon)value);
    		final Image img = ((ImageIcon)value).getImage();
    		if(img instanceof BufferedImage) {
    			// The cell's color is read from pixel (1,1) of its icon, so the icon must be at
    			// least 2x2. Icons that are not a BufferedImage keep the previous color.
    			color = ((BufferedImage)img).getRGB(1, 1);
    		}
		}
        return theButton;
    }

    //Handle the editor events.
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(EDIT)) {
        	// Set before the dialog opens, so any exit other than OK yields null.
        	canceled = true;
        	//begin editing
            //Set up the dialog that the button brings up.
            theChooser.setColor(color);
            // Blocks until the dialog closes. OK calls back here with a different command and sets
            // canceled to false before this returns.
            theDialog.setVisible(true);

            //Make the renderer reappear.
            fireEditingStopped();

        } else { //User pressed ok
        	canceled = false;
        	color = theChooser.getColor().getRGB();
        }
    }
}
