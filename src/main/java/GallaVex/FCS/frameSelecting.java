package GallaVex.FCS;

import java.awt.Point;

/**
 * A shape on a plot that the selection tool can pick up near its outline. Coordinates are display
 * units.
 */
public interface frameSelecting
	{
	/**
	 * True when the point lies close enough to the outline to pick the shape up.
	 */
	public boolean isNearFrame(Point toCheck,int width,int height);
	public String getName();
	public void setName(String paramName);
	}
