/*
 * Holds a named polygon region drawn over two event parameters (X and Y indices), and registers it
 * with a shared FCS_RegionGatesHolder. Names pass through setName, which trims them, rejects
 * reserved forms and makes them unique with the holder, notifying it on a rename. Events are
 * tested by looking up their X and Y values in the polygon. toXML and fromXML write and rebuild
 * the name, parameters and indexed vertices. A cached Area backs the frame-proximity test.
 */
package GallaVex.FCS;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dorbeVan.staticMethods;

public class FCS_region implements frameSelecting,FCS_containing
	{
	
	private Polygon theShape=new Polygon();
	/**
	 * Rebuilt from theShape by add and setShape. isNearFrame reads it, so one of those must run
	 * before that call.
	 */
	private Area theArea=null;
	private String name="";//default name
	private String lowerCaseName="";
	private int paramX;
	private int paramY;
	private boolean isSelected=false;
	private FCS_RegionGatesHolder theRaG;
	public final static String XML_name="Region";
	
	private final static String XML_regionName="Name";
	private final static String XML_param_x="X_Parameter";
	private final static String XML_param_y="Y_Parameter";
	
	private final static String XML_polygon="Polygon";
	private final static String XML_polygon_point="Point";
	private final static String XML_polygon_index="Index";
	private final static String XML_polygon_x="X";
	private final static String XML_polygon_y="Y";
	
	/*Stores details of a region made by the user:
	 * a polygon over the X and Y parameters it was drawn on.
	 * 
	 * */
	
	private FCS_region()
	{
	//used for XML datatransfer
	}
	
	/**
	 * The holder must be non-null, because setName consults it. setName runs before paramX and
	 * paramY are assigned, and updateGates follows once the region is set up.
	 */
	public FCS_region(String paramName,int x,int y,FCS_RegionGatesHolder paramRaG)
		{
		theRaG=paramRaG;
		setName(paramName);
		if(name==null)
			throw new IllegalArgumentException();
		paramX=x;
		paramY=y;		
		theRaG.updateGates(null);
		}
	
	public void add(Point paramPoint)
		{
		add(paramPoint.x, paramPoint.y);
		}
	public void add(int x,int y)
		{
		theShape.addPoint(x, y);
		theArea=new Area(theShape);
		}
	
	public boolean contains(double x,double y)
		{
		return theShape.contains(x, y);
		}
	@Override
	public boolean contains(double[] event)
		{
		// A parameter index at or beyond the event's length makes the event fall outside, instead
		// of raising an index error.
		if(paramX<event.length && paramY<event.length)
			return contains(event[paramX], event[paramY]);
		return false;
		}
	
	public Polygon getShape()
		{
		return theShape;
		}
	
	@Override
	public String getName()
		{
		return name;
		}
	@Override
	public void setName(String paramName)
		{
		// This is read before validation. It stops the first name given by the constructor from
		// firing nameChanged, since name starts empty.
		boolean oldNameExists=!name.isEmpty();
		if(paramName==null)
			return;
		paramName=paramName.trim();
		// A name that is blank after trimming, holds a quote or parenthesis, or equals and, or, or
		// not in any case, is ignored and leaves the current name unchanged.
		if(paramName.isEmpty() || paramName.contains("\"") || paramName.contains("(") || paramName.contains(")") || paramName.toLowerCase().equals("and") || paramName.toLowerCase().equals("or") || paramName.toLowerCase().equals("not"))
			{
			return;
			}
		// Appends hyphens until the holder reports no clash. For example, with CD4 and CD4- both
		// taken, the name becomes CD4--.
		if(theRaG.nameExists(paramName))
			{
			do
				{
				paramName+="-";
				}
			while(theRaG.nameExists(paramName));
			}
		String oldName=name;
		name=paramName;
		lowerCaseName=name.toLowerCase();
		if(oldNameExists)
			theRaG.nameChanged(oldName,paramName);
		}
	public boolean areRegionParameters(int x,int y)
		{
		return paramX==x && paramY==y;
		}
	/**
	 * Stores each vertex with its index, so fromXML can restore the vertex order.
	 */
	public void toXML(Node parent)
		{
		Node r = staticMethods.addNode(parent,XML_name,null);
		staticMethods.addNode(r,XML_regionName,name);
		staticMethods.addNode(r,XML_param_x,paramX);
		staticMethods.addNode(r,XML_param_y,paramY);
		
		Node p = staticMethods.addNode(r,XML_polygon,null);
		for(int i=0;i<theShape.npoints;i++)
			{
			Node currentPoint = staticMethods.addNode(p,XML_polygon_point,null);
			staticMethods.addNode(currentPoint,XML_polygon_index,i);
			staticMethods.addNode(currentPoint,XML_polygon_x,theShape.xpoints[i]);
			staticMethods.addNode(currentPoint,XML_polygon_y,theShape.ypoints[i]);
			}
		}
	/**
	 * The name is assigned directly, skipping setName's checks and the holder notification. The
	 * method returns null when the name is empty, no Point was read, or either parameter is
	 * missing.
	 */
	public static FCS_region fromXML(Node sourceNode,FCS_RegionGatesHolder theRaG)
		{
		FCS_region returnRegion = new FCS_region();
		returnRegion.theRaG=theRaG;
		
		ArrayList<Integer> xs = new ArrayList<Integer>();
		ArrayList<Integer> ys = new ArrayList<Integer>();
		ArrayList<Integer> indices = new ArrayList<Integer>();
		Integer parameterX = null;
		Integer parameterY = null;
		
		//iterate through all the regions children
			//Assign values to name, paramenter x, parameter y
			//unwrap polygon
		
		NodeList nL = sourceNode.getChildNodes();
		for(int i=0;i<nL.getLength();i++)
			{
			Node current = nL.item(i);
			if(current.getNodeName().equals(XML_regionName))
				{
				returnRegion.name = staticMethods.getNodeText(current);
				returnRegion.lowerCaseName = returnRegion.name.toLowerCase();
				}
			else if(current.getNodeName().equals(XML_param_x))
				{
				parameterX = staticMethods.getNodeInteger(current, null);
				}
			else if(current.getNodeName().equals(XML_param_y))
				{
				parameterY = staticMethods.getNodeInteger(current, null);
				}
			else if(current.getNodeName().equals(XML_polygon))
				{
				//unwrap the polygon.
				NodeList polygon = current.getChildNodes();
				for(int j=0;j<polygon.getLength();j++)
					{
					if(polygon.item(j).getNodeName().equals(XML_polygon_point))
						{
						//unwrap this polygon point
						NodeList point=polygon.item(j).getChildNodes();
						// Missing Index, X or Y children leave these at 0.
						int x=0;
						int y=0;
						int index=0;
						for(int k=0;k<point.getLength();k++)
							{
							Node pointChild = point.item(k);
							if(pointChild.getNodeName().equals(XML_polygon_index))
								{
								index = staticMethods.getNodeInteger(pointChild,index);
								}
							else if(pointChild.getNodeName().equals(XML_polygon_x))
								{
								x = staticMethods.getNodeInteger(pointChild, x);
								}
							else if(pointChild.getNodeName().equals(XML_polygon_y))
								{
								y= staticMethods.getNodeInteger(pointChild,y);
								}
							}
						xs.add(x);
						ys.add(y);
						indices.add(index);
						}
					}
				}
			}
		
		if(returnRegion.name.isEmpty())
			{
			return null;
			}
		if(indices.isEmpty())
			{
			return null;
			}
		if(parameterX==null)
			{
			return null;
			}
		if(parameterY==null)
			{
			return null;
			}
		returnRegion.paramX=parameterX;
		returnRegion.paramY=parameterY;
		
		//Add all of the polygon points to an ordered array
		int[] xpoints=new int[indices.size()];
		int[] ypoints=new int[xpoints.length];
		for(int i=0;i<xpoints.length;i++)
			{
			xpoints[indices.get(i)]=xs.get(i);
			ypoints[indices.get(i)]=ys.get(i);
			}
		
		//use the ordered arrays to create the polygon shape
		Polygon shape = new Polygon();
		for(int i=0;i<xpoints.length;i++)
			{
			shape.addPoint(xpoints[i], ypoints[i]);
			}
		
		returnRegion.setShape(shape);
		
		return returnRegion;
		}
	/**
	 * A count of zero or less appends nothing.
	 */
	protected void addPrefix(String prefix,int count,StringBuilder addTo)
		{
		for(int i=0;i<count;i++)
			addTo.append(prefix);
		}
	
	public void setSelected(boolean paramSelected)
		{
		isSelected=paramSelected;
		}
	
	public boolean isSelected()
		{
		return isSelected;
		}
	
	@Override
	public boolean isNearFrame(Point toCheck,int width, int height)
		{
		// Builds a box of 2*width by 2*height centred on the point. It counts only when the box
		// straddles the region border; a box fully inside or fully outside gives false.
		Rectangle testArea = new Rectangle(toCheck.x-width, toCheck.y-height, width*2, height*2);
		
		//near the frame only if the test area crosses the region's border
		if(theArea.contains(testArea))
			{
			return false;
			}
		else if(theArea.intersects(testArea))
			{
			return true;
			}
		return false;
		}
	
	@SuppressWarnings("unused")
	private boolean isNear(int start_x,int start_y,int end_x,int end_y,int px,int py,int width)
		{
		//Performs line-> point distance calculation
		//line explains point in pixel terms
		//(start_x,start_y) -> (end_x,end_y)
		//returns true iff the point (px,py) is within the frame area.
		int line_width=end_x-start_x;
		int line_height=end_y-start_y;
		
		int adjust_x=px-start_x;
		int adjust_y=py-start_y;
		
		//is the y close at that x position to the line?
		float kx=(float)line_height/line_width;
		int calc_y=Math.round(kx*adjust_x);
		if(Math.abs(calc_y-adjust_y)<width)
			return true;
		
		//is the x close at that y position to the line?
		float ky=(float)line_width/line_height;
		int calc_x=Math.round(ky*adjust_y);
		if(Math.abs(calc_x-adjust_x)<width)
			return true;
		return false;
		}
	
	public int getParamX()
		{
		return paramX;
		}
	
	public int getParamY()
		{
		return paramY;
		}
	
	/**
	 * Kept in step with name by setName and fromXML.
	 */
	public Object getLowerCaseName()
		{
		return lowerCaseName;
		}
	
	public void setShape(Polygon newShape)
		{
		// Flushes the polygon's cached bounds, since its vertex arrays may have been changed
		// directly, then rebuilds the cached area.
		newShape.invalidate();
		theShape=newShape;
		theArea=new Area(theShape);
		}
	
	@Override
	public String toString()
		{
		// Quotes cannot appear inside a name accepted by setName, so the quoted form has exactly
		// two quote marks.
		return "\""+getName()+"\"";
		}
	}
