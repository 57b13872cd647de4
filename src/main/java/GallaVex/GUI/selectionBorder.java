/*
 * Paints a thin dark-gray dashed rectangle as a Swing Border, inside a one-pixel inset on each
 * side; isBorderOpaque returns false because the gaps between dashes leave pixels unpainted.
 */
package GallaVex.GUI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 *
 * Here we define what a selected table cell looks like.
 * Simple: a dashed, thin line.
 */
public class selectionBorder implements Border {
	
	private static final float[] dash = {1.0f, 1.0f};
	
   public selectionBorder() {}
   
   public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) 
	{
		final int bottom = y+height;
		// This is the last pixel row inside the area: with y 0 and height 20, bottom is 20 and
		// bottom_1 is 19.
		final int bottom_1 = bottom-1;
		final int right = x+width;
		final int right_1 = right-1;
		 
		final Graphics2D g2 = (Graphics2D)g;
		g2.setColor(Color.darkGray);
		// Width 0 requests the thinnest line the device can draw, and the dash pattern alternates
		// one unit drawn with one unit skipped.
		g2.setStroke(new BasicStroke(0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, dash,0f));
		g2.drawLine(x, y, right, y);
		g2.drawLine(x, bottom_1, right, bottom_1);
		g2.drawLine(x, y, x, bottom);
		g2.drawLine(right_1, y, right_1, bottom);
		//for corners
		g.drawLine(x,  y, x, y);
		g.drawLine(x,  bottom_1, x,  bottom_1);
		g.drawLine(right_1,  y, right_1, y);
		g.drawLine(right_1,  bottom_1, right_1, bottom_1);
	}

   public Insets getBorderInsets(Component c) {
       return new Insets(1,1,1,1);
   }

   public boolean isBorderOpaque() {
       return false;
   }
}
