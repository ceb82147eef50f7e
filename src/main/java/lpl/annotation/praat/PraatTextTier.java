/*
 * Represents a Praat point tier: a named tier holding time-stamped labelled points. It is either
 * parsed from an open reader positioned after the tier's class line, or built empty by name and
 * filled through addPoint. Parsing relies on PraatTextGrid's static extract helpers, so the grid
 * header must have been read first to set the layout flag. Writing first recomputes xmin and xmax
 * from the first and last points, then emits the tier header followed by each point's own output.
 */
package lpl.annotation.praat;

import java.util.Iterator;
import java.util.Vector;

import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;

public class PraatTextTier extends PraatItem
{
	
	/**
	 * Returned by elements() when points is null, so callers can iterate without a null check.
	 */
	protected static Iterator<PraatPoint> EMPTY_ITERATOR=new Iterator<PraatPoint>(){
		public boolean hasNext(){return false;}
		public PraatPoint next(){return null;}
		public void remove(){}		
	};
	
	public Vector<PraatPoint> points;
	
	@Override
	public int size(){return points==null ? 0 : points.size();}

	@Override
	public Iterator<PraatPoint> elements(){return points==null ? EMPTY_ITERATOR:points.iterator();}
	
	/**
	 * An unrecognised file_format parses nothing and leaves the tier empty and unnamed.
	 */
	public PraatTextTier(FileReader file_reader,String file_format)
	{
		super();
		class_type="TextTier";
		points=new Vector<PraatPoint>();
		if(file_format.equals(PraatTextGrid.OOTEXTFILE_SHORT))
		{
			read(file_reader,true);
		}
		else if(file_format.equals(PraatTextGrid.OOTEXTFILE))
		{
			read(file_reader,false);
		}
	}
	
	public PraatTextTier(String class_name)
	{
		super();
		class_type="TextTier";
		points=new Vector<PraatPoint>();
		this.class_name=class_name;
	}
	  
	//Reads the tier name, its boundaries and all of its points
	private void read(FileReader file_reader,boolean isShort)
	{	
		String string=null;
		String label=null;
		string=file_reader.ReadlnString().trim();
		while((!string.endsWith("\""))&&(!file_reader.isEndOfFile())){string+=file_reader.ReadlnString();string=string.trim();}
		class_name=PraatTextGrid.extractPraatTextValue(PraatTextGrid.NAME_EQUALS,string);
		string=file_reader.ReadlnString().trim();
		xmin=PraatTextGrid.extractPraatRealValue(PraatTextGrid.X_MIN_EQUALS,string);
		string=file_reader.ReadlnString().trim();
		xmax=PraatTextGrid.extractPraatRealValue(PraatTextGrid.X_MAX_EQUALS,string);
		string=file_reader.ReadlnString().trim();
		int size_points=PraatTextGrid.extractPraatIntValue(PraatTextGrid.POINTS_SIZE_EQUALS,string);
		//Read the points of the TextTier
		for(int i=0;i<size_points;i++)
		{
			if(!isShort)
			{
				string=file_reader.ReadlnString().trim();
			}
			string=file_reader.ReadlnString().trim();
			double x=0.0;
			// Long-layout points use "time = " or "number = ". In the short layout neither prefix
			// applies and the helpers ignore the token, so the else branch also handles a bare
			// number.
			if(string.startsWith(PraatTextGrid.TIME_EQUALS))
			{
				x=PraatTextGrid.extractPraatRealValue(PraatTextGrid.TIME_EQUALS,string);
			}
			else
			{
				x=PraatTextGrid.extractPraatRealValue(PraatTextGrid.NUMBER_EQUALS,string);
			}
			string=file_reader.ReadlnString().trim();
			while((!string.endsWith("\""))&&(!file_reader.isEndOfFile())){string+=file_reader.ReadlnString();string=string.trim();}
			label=PraatTextGrid.extractPraatTextValue(PraatTextGrid.MARK_EQUALS,string);
			// Points get 1-based indices in file order.
			addPoint(new PraatPoint(i+1,x,label));
		}
	}
	
    public void addPoint(PraatPoint point)
    {
    	this.points.add(point);
    }
    
    /**
     * A copied point is renumbered to follow the current points: with three points already
     * present, the copy gets index 4. Without copy, the point keeps its own index.
     */
    public void addPoint(PraatPoint point,boolean copy)
    {
    	if(copy)
    	{
    		PraatPoint copy_point=point.copy();
    		copy_point.setIndex(this.points.size()+1);
    		this.addPoint(copy_point);
    	}
    	else
    	{
    		this.addPoint(point);
    	}
    }

    @Override
    public void boundariesCalculation()
	{
		// An empty tier keeps its existing bounds.
		if (points.isEmpty())return;
		
		// Bounds come from the first and last points, which assumes they are stored in time order.
		// Points at 0.2, 1.5 and 3.0 give xmin 0.2 and xmax 3.0.
		this.xmin = points.get(0).x;
		this.xmax = points.get(points.size()-1).x;
	}
	
    
    @Override
    public String writeOutput(String output_format)
	{
		String info=new String();
		int i=0;
			// Builds the tier as one string. The long layout indents fields with a single
			// TABULATION, and each line ends with a space before the newline. Any other format
			// skips the header but still appends the points.
			if(output_format.equals(PraatTextGrid.OOTEXTFILE))
			{
				info+=""+PraatTextGrid.TABULATION+PraatTextGrid.STARTS_ITEM_NUMBER+id+PraatTextGrid.ENDS_ITEM_NUMBER+"\n";
				info+=""+PraatTextGrid.TABULATION+PraatTextGrid.CLASS_EQUALS+"\""+PraatTextGrid.TEXT_TIER+"\" \n";
				info+=""+PraatTextGrid.TABULATION+PraatTextGrid.NAME_EQUALS+"\""+this.class_name+"\""+" \n";
				this.boundariesCalculation();
				info+=""+PraatTextGrid.TABULATION+PraatTextGrid.X_MIN_EQUALS+this.xmin+" \n";
				info+=""+PraatTextGrid.TABULATION+PraatTextGrid.X_MAX_EQUALS+this.xmax+" \n";
				info+=""+PraatTextGrid.TABULATION+PraatTextGrid.POINTS_SIZE_EQUALS+this.points.size()+" \n";
			}
			else if(output_format.equals(PraatTextGrid.OOTEXTFILE_SHORT))
			{
				info+=""+"\""+PraatTextGrid.TEXT_TIER+"\" \n";
				info+=""+"\""+this.class_name+"\""+" \n";
				this.boundariesCalculation();
				// Only the short layout rounds the bounds; the long layout prints raw doubles.
				info+=PraatUtils.roundDouble(this.xmin)+" \n";
				info+=PraatUtils.roundDouble(this.xmax)+" \n";
				info+=this.points.size()+" \n";
			}
		
			
			for(i=0;i<points.size();i++)
			{
				info+=points.get(i).writeOutput(output_format);
			}
		return info;
	}

        @Override
        public void writeInBuffer(FileWriter file_writer,String output_format)
	{
		// Streams the tier to the writer. Here the long-layout fields are indented with two
		// TABULATIONs below the item line, which differs from writeOutput.
		if(output_format.equals(PraatTextGrid.OOTEXTFILE))
		{
			file_writer.WritelnString(PraatTextGrid.TABULATION+PraatTextGrid.STARTS_ITEM_NUMBER+id+PraatTextGrid.ENDS_ITEM_NUMBER);
			file_writer.WritelnString(PraatTextGrid.TABULATION+PraatTextGrid.TABULATION+PraatTextGrid.CLASS_EQUALS+"\""+PraatTextGrid.TEXT_TIER+"\"");
			file_writer.WritelnString(PraatTextGrid.TABULATION+PraatTextGrid.TABULATION+PraatTextGrid.NAME_EQUALS+"\""+this.class_name+"\"");
			this.boundariesCalculation();
			file_writer.WritelnString(PraatTextGrid.TABULATION+PraatTextGrid.TABULATION+PraatTextGrid.X_MIN_EQUALS+this.xmin);
			file_writer.WritelnString(PraatTextGrid.TABULATION+PraatTextGrid.TABULATION+PraatTextGrid.X_MAX_EQUALS+this.xmax);
			file_writer.WritelnString(PraatTextGrid.TABULATION+PraatTextGrid.TABULATION+PraatTextGrid.POINTS_SIZE_EQUALS+this.points.size());
		}
		else if(output_format.equals(PraatTextGrid.OOTEXTFILE_SHORT))
		{
			file_writer.WritelnString("\""+PraatTextGrid.TEXT_TIER+"\"");
			file_writer.WritelnString("\""+this.class_name+"\"");
			this.boundariesCalculation();
			file_writer.WritelnString(Double.toString(PraatUtils.roundDouble(this.xmin)));
			file_writer.WritelnString(Double.toString(PraatUtils.roundDouble(this.xmax)));
			file_writer.WritelnString(Integer.toString(this.points.size()));
		}
		
			
		// Each point writes itself in the same format right after the tier header.
		for(int i=0;i<points.size();i++)
		{
			points.get(i).writeInBuffer(file_writer,output_format);
		}
		
	}
	
}
