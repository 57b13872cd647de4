/*
 * Keeps a named marker as a closed integer channel range on one parameter, plus a display height
 * fraction and a selection flag. Every limit setter goes through setRange, so low never exceeds
 * high. contains and isNearFrame test values against that range, and duplicate copies every field.
 */
package GallaVex.FCS;

import java.awt.Point;

public class FCS_marker
	{
	
	private String name="";
	private int low=Integer.MIN_VALUE;
	private int high=Integer.MAX_VALUE;
	private float y=0.0f;
	
	private boolean selected=false;
	
	/*This class represents a marker region on a single parameter of an FCS file.
	 * The user selects this region based on the parameter.
	 * 
	 * */
	public FCS_marker(String paramName)
		{
		name=paramName;
		}
	
	public void setLowerLimit(int paramLow)
		{
		setRange(paramLow,high);
		}
	
	public void setUpperLimit(int paramHigh)
		{
		setRange(low,paramHigh);
		}
	
	/**
	 * Swaps limits given out of order. For example, setLowerLimit(50) while high is 20 leaves low
	 * 20 and high 50.
	 */
	private synchronized void setRange(int limit1,int limit2)
		{
		if(limit1<=limit2)
			{
			low=limit1;
			high=limit2;
			}
		else
			{
			low=limit2;
			high=limit1;
			}
		}
	
	public void setDisplayHeight(float height)
		{
		y=height;
		}
	
	public boolean isSelected()
		{
		return selected;
		}
	
	public void setSelected(boolean newSelec)
		{
		selected=newSelec;
		}
	
	public int getLowerLimit()
		{
		return low;
		}
	
	public int getUpperLimit()
		{
		return high;
		}
	
	public float getDisplayHeight()
		{
		return y;
		}
	
	/**
	 * Both ends are inclusive. With the default limits, every channel inside the int range
	 * matches.
	 */
	public boolean contains(double channel)
		{
		if(channel>=low && channel<=high)
			return true;
		return false;
		}
	
	public void setName(String paramName)
		{
		name=paramName;
		}
	
	public String getName()
		{
		return name;
		}
	
	public boolean isNearFrame(Point toCheck,int width,int height,int displayHeight)
		{
		int x_1=low-width;
		int x_2=high+width;
		// y is a fraction of displayHeight. For example, y 0.25, displayHeight 400 and height 5
		// give rows strictly between 95 and 105.
		int y_1=(int)(y*displayHeight)-height;
		int y_2=(int)(y*displayHeight)+height;
		int px=toCheck.x; int py=toCheck.y;
		if(px>x_1 && px<x_2 && py>y_1 && py<y_2)
			return true;
		return false;
		}
	
	public FCS_marker duplicate()
		{
		FCS_marker toReturn=new FCS_marker(name);
		toReturn.low=low;
		toReturn.high=high;
		toReturn.selected=selected;
		toReturn.y=y;
		
		return toReturn;
		}
	}
