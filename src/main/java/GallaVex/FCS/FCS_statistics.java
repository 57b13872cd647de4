package GallaVex.FCS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Statistics of one data file as shown by a statistics panel, computed once by the constructor.
 * Every row is the base population (all events in the applied gate, or all events without one)
 * intersected with a shape: type 0 all (index 0), 1 quadrant (FCS_quadrant.LL..UR), 2 region,
 * 3 gate and 4 marker, each indexed as in the holder or marker list. Shapes are tested on the
 * display values (0..4095), while mean, median and CV use the calculation values.
 */
public class FCS_statistics
	{
	
	/**
	 * Cleared when the medians were dropped for lack of memory; counts, percentages, means and CV
	 * stay valid.
	 */
	public boolean calculationSuccess=true;
	
	private final String fileName;
	private final String sampleDescription;
	private final int totalEvents;
	private final boolean calcCV;
	
	private final int quadrantRows,regionCount,gateCount,markerCount;
	private final int[] n;
	private final double[][] sum;	//[row][axis]
	private final double[][] sumSq;
	private double[][] median=null;	//[row][axis], null when not calculated
	
	private static final int chunkSize=10000;
	
	public FCS_statistics(FCS_data data,FCS_quadrant quadrant,ArrayList<FCS_marker> markers,FCS_RegionGatesHolder theRaG,int gateIndex,int paramX,int paramY,boolean calcMedian,boolean calcCV)
		{
		fileName=data.getFileName();
		sampleDescription=data.getSampleDescription();
		totalEvents=data.getEventCount();
		this.calcCV=calcCV;
		quadrantRows=(quadrant==null)?0:4;
		regionCount=(theRaG==null)?0:theRaG.getRegionsCount();
		gateCount=(theRaG==null)?0:theRaG.getGatesCount();
		markerCount=(markers==null)?0:markers.size();
		// One row for each shape. For example, a quadrant, two regions, one gate and no markers
		// give 1+4+2+1+0 = 8 rows.
		int rows=1+quadrantRows+regionCount+gateCount+markerCount;
		n=new int[rows];
		sum=new double[rows][2];
		sumSq=new double[rows][2];
		
		FCS_gate theGate=(theRaG==null)?null:theRaG.getGate(gateIndex);
		// Values are kept per row and axis only for the medians; dropped on out-of-memory.
		double[][][] kept=calcMedian?new double[rows][2][16]:null;
		// The rows the current event falls in. Each row is listed at most once, so rows entries
		// always suffice.
		int[] members=new int[rows];
		for(int start=0;start<totalEvents;start+=chunkSize)
			{
			int count=Math.min(chunkSize,totalEvents-start);
			double[][][] events=data.getEvents(start,count);
			for(int e=0;e<count;e++)
				{
				double[] display=events[FCS_data.EVENT_FOR_DISPLAY][e];
				double[] calc=events[FCS_data.EVENT_FOR_CALCULATION][e];
				// Events outside the applied gate count in no row, not even row 0, so n[0] is the
				// base population.
				if(theGate!=null && !theGate.contains(display))
					continue;
				int m=0;
				members[m++]=0;
				if(quadrant!=null)
					members[m++]=1+quadrant.getQuadrant(display[paramX],display[paramY]);
				// Regions, then gates, then markers, in the same order that getRow uses.
				int row=1+quadrantRows;
				for(int i=0;i<regionCount;i++,row++)
					if(theRaG.getRegion(i).contains(display))
						members[m++]=row;
				for(int i=0;i<gateCount;i++,row++)
					if(theRaG.getGate(i).contains(display))
						members[m++]=row;
				for(int i=0;i<markerCount;i++,row++)
					if(markers.get(i).contains(display[paramX]))
						members[m++]=row;
				
				double x=calc[paramX];
				double y=calc[paramY];
				for(int i=0;i<m;i++)
					{
					row=members[i];
					if(kept!=null)
						{
						try
							{
							// A full buffer doubles in size: 16, 32, 64 values.
							if(n[row]==kept[row][0].length)
								{
								kept[row][0]=Arrays.copyOf(kept[row][0],2*n[row]);
								kept[row][1]=Arrays.copyOf(kept[row][1],2*n[row]);
								}
							kept[row][0][n[row]]=x;
							kept[row][1][n[row]]=y;
							}
						catch(OutOfMemoryError oom)
							{
							// From here on no values are kept, but counts and sums go on.
							kept=null;
							calculationSuccess=false;
							}
						}
					n[row]++;
					sum[row][0]+=x;
					sum[row][1]+=y;
					sumSq[row][0]+=x*x;
					sumSq[row][1]+=y*y;
					}
				}
			}
		
		if(kept!=null)
			{
			try
				{
				median=new double[rows][2];
				for(int row=0;row<rows;row++)
					for(int axis=0;axis<2;axis++)
						{
						int count=n[row];
						if(count==0)
							continue;
						double[] values=kept[row][axis];
						Arrays.sort(values,0,count);
						// An even count averages the two middle values; for example, 1,3,5,7 gives
						// 4.
						median[row][axis]=(count%2==1)?values[count/2]:(values[count/2-1]+values[count/2])/2;
						// Each sorted buffer is released as soon as its median is taken.
						kept[row][axis]=null;
						}
				}
			catch(OutOfMemoryError oom)
				{
				// Medians are either all available or none.
				median=null;
				calculationSuccess=false;
				}
			}
		}
	
	public String getFileName()
		{
		return fileName;
		}
	
	public String getSampleDescription()
		{
		return sampleDescription;
		}
	
	public int getTotalEvents()
		{
		return totalEvents;
		}
	
	/**
	 * kind: 0 events, 1 percent of the base population, 2 percent of all events in the file,
	 * 3 mean, 4 median, 5 CV in percent (standard deviation / mean * 100); axis: 0 x, 1 y.
	 * Returns "-" when there is nothing to compute.
	 */
	public String getStatistics(int kind,int axis,int type,int index)
		{
		int row=getRow(type,index);
		if(row<0 || axis<0 || axis>1)
			return "-";
		int count=n[row];
		if(kind==0)
			return String.valueOf(count);
		if(kind==1)
			return percent(count,n[0]);
		if(kind==2)
			return percent(count,totalEvents);
		if(count==0)
			return "-";
		double mean=sum[row][axis]/count;
		if(kind==3)
			return format(mean);
		if(kind==4)
			return (median==null)?"-":format(median[row][axis]);
		// A zero mean would divide by zero.
		if(kind==5 && calcCV && mean!=0)
			{
			// population standard deviation from the sums; rounding may leave a tiny negative variance
			double variance=Math.max(0,sumSq[row][axis]/count-mean*mean);
			// For example, mean 200 and sumSq/count 40400 give variance 400, deviation 20 and CV
			// 10.00.
			return format(Math.sqrt(variance)/mean*100);
			}
		return "-";
		}
	
	/**
	 * Row 0 is all, then four quadrant rows (if there is a quadrant), regions, gates and markers.
	 * Returns -1 for a row that does not exist.
	 */
	private int getRow(int type,int index)
		{
		if(index<0)
			return -1;
		int[] sizes={1,quadrantRows,regionCount,gateCount,markerCount};
		if(type<0 || type>=sizes.length || index>=sizes[type])
			return -1;
		// For example, with a quadrant, region 1 (type 2) is row 1+4+1 = 6.
		int row=index;
		for(int i=0;i<type;i++)
			row+=sizes[i];
		return row;
		}
	
	private static String percent(int count,int of)
		{
		if(of==0)
			return "-";
		return format(100.0*count/of);
		}
	
	private static String format(double value)
		{
		// The English locale keeps the decimal point a dot whatever the default locale is.
		return String.format(Locale.ENGLISH,"%.2f",value);
		}
	}
