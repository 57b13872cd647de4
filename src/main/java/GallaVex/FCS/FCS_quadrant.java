package GallaVex.FCS;

import java.awt.Point;

public class FCS_quadrant implements frameSelecting
	{
	
	private int x,y;
	private boolean isSelected=false;
	
	/*Details the quadrant boundaries of a bivariate.
	 * The point represents the quadrant boundary.
	 * */
	
	public final static int LL=0;
	public final static int LR=1;
	public final static int UL=2;
	public final static int UR=3;
	public final static int xAxis=0;
	public final static int yAxis=1;
	/**
	 * Rows follow the quadrant constants, in the same order as quadrantLabels; column 0 holds the
	 * y sign and column 1 the x sign, as FACS_statistics reads them.
	 */
	public final static String[][] paramSigns={{"-","-"},{"-","+"},{"+","-"},{"+","+"}};
	public final static String[] quadrantLabels={"LL","LR","UL","UR"};
	
	public FCS_quadrant(int x,int y)
		{
		this.x=x;
		this.y=y;
		}
	
	/*Returns true if the point passed falls inside the given quadrant.
	 * @param point_x This is the X parameter of some point.
	 * @param point_y This is the Y parameter of some point.
	 * @param quadrant This can be LL, LR, UL, or UR.
	 * 
	 * */
	public boolean isInQuadrant(int point_x,int point_y,int quadrant)
		{
		return (quadrant==getQuadrant(point_x,point_y));
		}
	
	public int getX()
		{return x;}
	
	public int getY()
		{return y;}
	
	/**
	 * A point exactly on a boundary counts as right or upper: with x 100, point_x 100 gives LR or
	 * UR.
	 */
	public int getQuadrant(double point_x,double point_y)
		{
		if(point_x<x)
			{
			if(point_y<y)
				return LL;
			return UL;
			}
		else
			{
			if(point_y<y)
				return LR;
			return UR;
			}
		}
	
	public void setSelected(boolean newSelec)
		{
		isSelected=newSelec;
		}
	
	public boolean isSelected()
		{
		return isSelected;
		}
	
	@Override
	public boolean isNearFrame(Point toCheck,int width,int height)
		{
		// Near only within width and height of the crossing point, exclusive at both bounds.
		int dx=toCheck.x-x;
		int dy=toCheck.y-y;
		dx=Math.abs(dx);
		dy=Math.abs(dy);
	
		if(dx<width && dy<height)
			return true;
		return false;
		}

	@Override
	public String getName()
		{
		return "";
		}

	@Override
	public void setName(String paramName)
		{
		//do nothing. It is incapable of having a name.
		}
	
	/**
	 * The copy always starts unselected.
	 */
	public FCS_quadrant duplicate()
		{
		FCS_quadrant newQ=new FCS_quadrant(x,y);
		newQ.setSelected(false);
		
		return newQ;
		}
	}
