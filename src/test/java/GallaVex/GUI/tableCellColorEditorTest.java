package GallaVex.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

/** needs a display (xvfb-run -a); the chooser dialog is answered by a timer */
public class tableCellColorEditorTest
	{
	
	/**
	 * Depth first, returning the first match; a command may only be given with JButton as type, as
	 * the child is cast to JButton.
	 */
	static Component find(Container c,Class<?> type,String command)
		{
		for(Component child:c.getComponents())
			{
			if(type.isInstance(child)&&(command==null||command.equals(((JButton)child).getActionCommand())))
				return child;
			Component found=child instanceof Container?find((Container)child,type,command):null;
			if(found!=null)
				return found;
			}
		return null;
		}
	
	/** once a modal dialog shows, hands it to the action (on the event thread) */
	static void whenShown(Consumer<Window> action)
		{
		// Polls every 50 ms; a Swing timer fires on the event thread, which keeps running while a
		// modal dialog is open.
		Timer t=new Timer(50,null);
		t.addActionListener(e->{
			for(Window w:Window.getWindows())
				if(w instanceof JDialog&&w.isShowing())
					{
					// Stopped first, so a later tick cannot hand the same dialog over again.
					t.stop();
					action.accept(w);
					}
			});
		t.start();
		}
	
	/** once the chooser dialog shows: note its color, choose newColor, press the button with this action command */
	private static void answer(String command,Color newColor,List<Color> shown)
		{
		// Must be called before the click that opens the chooser, since that click blocks until
		// the dialog closes.
		whenShown(w->{
			JColorChooser chooser=(JColorChooser)find(w,JColorChooser.class,null);
			shown.add(chooser.getColor());
			chooser.setColor(newColor);
			((JButton)find(w,JButton.class,command)).doClick();
			});
		}
	
	@Test(timeout=20000)
	public void returnsChosenColorOrNullWhenCancelled() throws Exception
		{
		// An array so the lambda can store results read after invokeAndWait.
		Object[] values=new Object[2];
		List<Color> shown=new ArrayList<>();
		SwingUtilities.invokeAndWait(()->{
			tableCellColorEditor editor=new tableCellColorEditor();
			BufferedImage icon=new BufferedImage(3,3,BufferedImage.TYPE_INT_RGB);
			// Only the middle pixel holds the color; the chooser must still open with it, so the
			// editor does not read the corner pixel.
			icon.setRGB(1,1,0x336699);
			JButton cell=(JButton)editor.getTableCellEditorComponent(null,new ImageIcon(icon),true,0,0);
			answer("OK",Color.ORANGE,shown);
			cell.doClick();		// returns when the modal dialog closes
			values[0]=editor.getCellEditorValue();
			// The cancel button's action command is lower case, unlike OK.
			answer("cancel",Color.PINK,shown);
			cell.doClick();
			values[1]=editor.getCellEditorValue();
			});
		// the chooser opens with the cell's color, then with the one chosen before
		assertEquals(Arrays.asList(new Color(0x336699),Color.ORANGE),shown);
		// A chosen color comes back as an int RGB, a cancel as null.
		assertEquals(Color.ORANGE.getRGB(),values[0]);
		assertNull(values[1]);
		}
	}
