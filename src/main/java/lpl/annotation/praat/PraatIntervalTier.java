package lpl.annotation.praat;

import java.util.Iterator;
import java.util.Vector;

import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;

/**
* Class used to create a tier object which contains object PraatInterval.
*/
public class PraatIntervalTier extends PraatItem{

    /**
     * List of Praat interval.
     */
    public Vector<PraatInterval> intervals;

    /** 
     * Create an object PraatIntervalTier from a name.
     *
     * @param name name of the tier
     */
    public PraatIntervalTier(String name)
    {
        class_type = "IntervalTier";
        intervals = new Vector<PraatInterval> ();
        class_name = name;
    }

    /** 
     * Create an object PraatIntervalTier from a file and a specified format of Praat TextGrid file.
     *
     * @param source_buffer buffer which contains the content of the file.
     * @param format Praat TextGrid file format
     */
    public PraatIntervalTier(FileReader source_buffer, String format)
    {
        class_type = "IntervalTier";
        intervals = new Vector<PraatInterval> ();
        // Any other format reads nothing, leaving the tier empty and without a name.
        if(format.equals("ooTextFile short"))
        {
            this.read(source_buffer, true);
        }
        else if(format.equals("ooTextFile"))
        {
            this.read(source_buffer, false);
        }
    }
    
    
    public int size() {
        return (intervals == null) ? 0 : intervals.size();
    }
    
    public static final PraatInterval[] EMPTY_INTERVALS=new PraatInterval[0]; 
    /**
     * Shared iterator for a tier without a list: next returns null instead of throwing, and remove
     * does nothing.
     */
    protected static Iterator<PraatInterval> EMPTY_ITERATOR = new Iterator<PraatInterval> () {
		public boolean hasNext() {return false;}
		public PraatInterval next() {return null;}
		public void remove() {} } ;
    
    public Iterator<PraatInterval> elements(){
    	if (intervals == null) return EMPTY_ITERATOR;
    	return intervals.iterator();
    }
    
//A REVOIR ******************************************************************************************************
    private void read (FileReader reader, boolean file_format_short)
    {
        double min = 0;
        double max = 0;
        String text = null;
        String line = null;
        // a quoted value may span several lines: read until the closing quote
        String s = reader.ReadlnString().trim();
        while(!s.endsWith("\"") && !reader.isEndOfFile()) {
          s += reader.ReadlnString();
          s = s.trim();
        }
        
        class_name = PraatTextGrid.extractPraatTextValue("name = ", s);
        // The header must follow in this order: name, xmin, xmax, interval count.
        xmin = PraatTextGrid.extractPraatRealValue("xmin = ", reader.ReadlnString().trim());
        xmax = PraatTextGrid.extractPraatRealValue("xmax = ", reader.ReadlnString().trim());

        int interval_size = PraatTextGrid.extractPraatIntValue("intervals: size = ", reader.ReadlnString().trim());

        for(int i=0; i<interval_size; i++)
        {
            // The long format puts an "intervals [n]:" line before each interval's xmin; the short
            // format does not.
            if(!file_format_short)
            {
                line = reader.ReadlnString();
            }
            line = reader.ReadlnString();
            min = PraatTextGrid.extractPraatRealValue("xmin = ", line.trim());
            line = reader.ReadlnString();
            max = PraatTextGrid.extractPraatRealValue("xmax = ", line.trim());
            
            line = reader.ReadlnString().trim();
            // A text spanning several lines is joined up to its closing quote, as for the name.
            while(!line.endsWith("\"") && !reader.isEndOfFile()) {
              line += reader.ReadlnString();
              line = line.trim();
            }
            
            text = PraatTextGrid.extractPraatTextValue("text = ", line);
            // Ids are 1-based positions in the file.
            this.addInterval(new PraatInterval(i+1, min, max, text));
        }
    }


    /**
     * Adds a PraatInterval in the tier without checking if the interval duplicates another previous interval.
     *
     * @param interval PraatInterval to add in the tier
     */
    public void addInterval(PraatInterval interval)
    {
        // The interval's index is left as it is.
        intervals.add(interval);
    }

    /**
     * Adds a PraatInterval at the end of the tier and checks if timecode are good.
     *
     * @param interval PraatInterval to add in the tier
     * @param fillSilence if true, the tier is fill with PraatInterval where there is a discontinuity in the annotation
     */
    public void addInterval(PraatInterval interval, boolean fillSilence)
    {
        // The interval is copied so the caller's object keeps its index. The gap must be filled
        // before setIndex, so the index counts any silence just inserted. For example, an interval
        // starting at 1.5 in an empty tier gets index 2, after the silence [0, 1.5].
        if(fillSilence)
        {
            PraatInterval interv = interval.copy();
            this.insertNoInformationInterval(interv);
            interv.setIndex(intervals.size()+1);
            this.addInterval(interv);
        }
        else
            this.addInterval(interval);
    }

    /**
     * Adds at the end of the tier a PraatInterval which is created from the end of the annotation and the interval to add.
     *
     * @param interval Interval to add in the tier
     * @return Interval added created to raise the discontinuity
     */
    public PraatInterval insertNoInformationInterval(PraatInterval interval)
    {
        PraatInterval silence = null;

        if(intervals.size() == 0)
        {
            if(interval.xmin > 0)
            {
                silence = new PraatInterval(0, 0, interval.xmin, "");
                // The recursive call ends after one level, since the silence starts exactly where
                // the tier ends and so leaves no gap.
                this.addInterval(silence, true);
            }
        }
        else
        {
            // Only gaps are filled; an interval that starts before the last end is added with its
            // overlap.
            double last_max = intervals.lastElement().xmax;
            if(interval.xmin > last_max)
            {
                silence = new PraatInterval(last_max, interval.xmin, "");
                // addInterval with fillSilence stores a copy, so the returned silence is not the
                // stored object and its index is not updated.
                this.addInterval(silence, true);
            }
        }
        return silence;
    }

    /**
     * Expands the tier in a range of intervals (with an empty text) added to to obtain a full segmentation.
     *
     * @param longueur end time of the interval
     * @return New tier segmented.
     */
    public PraatIntervalTier expandsTier(double longueur)
    {
        // With no intervals, padding starts at the tier's own xmax, not at 0.
        double start = 0;
        if(!this.intervals.isEmpty())
            start = intervals.lastElement().xmax;
        else
            start=this.xmax;

        // No interval is added when longueur is not past the current end. For example, a last end
        // of 3.2 with longueur 5 adds an empty [3.2, 5]. The tier itself is modified and returned;
        // no new tier is made.
        if(longueur > start)
        {
            PraatInterval interval = new PraatInterval(start, longueur, "");
            this.addInterval(interval, true);
        }
        return this;
    }

    /**
     * Searches a PraatInterval from his start time and his end time.
     *
     * @param _xmin start time of the interval
     * @param _xmax end time of the interval
     * @return Interval searched
     */
    public PraatInterval searchInterval(double _xmin, double _xmax)
    {
        PraatInterval interval = null;
        for(int i=0; i< intervals.size(); i++)
        {
            // Both bounds must equal the stored doubles exactly.
            if(intervals.get(i).xmin == _xmin && intervals.get(i).xmax == _xmax)
            {
                interval = intervals.get(i);
                break;
            }
        }
        return interval;
    }

    /**
     * Searches the PraatInterval which contains a time.
     *
     * @param _xmin time contained in the interval
     * @return Interval searched
     */
    public PraatInterval searchInterval(double _xmin)
    {
        PraatInterval interval = null;
        for(int i=0; i< intervals.size(); i++)
        {
            // Intervals are taken as half-open. A time on a boundary belongs to the later
            // interval, and a time at or after the last xmax gives null.
            if(intervals.get(i).xmin <= _xmin && intervals.get(i).xmax > _xmin)
            {
                interval = intervals.get(i);
                break;
            }
        }
        return interval;
    }

    /**
     * Searches a samples of PraatInterval from a range of time.
     *
     * @param xmin start time of the range
     * @param xmax end time of the range
     * @return the list of intervals which are in the segment of time
     */
    public PraatInterval[] searchIntervals(double xmin, double xmax)
    {
        Vector<PraatInterval> interv = new Vector<PraatInterval>();
        for(int i=0; i< intervals.size(); i++)
        {
            // Only intervals lying wholly inside the range count; partly overlapping ones are left
            // out.
            if(intervals.get(i).xmin >= xmin && intervals.get(i).xmax <= xmax)
            {
                interv.add(intervals.get(i));
            }
        }
        // No match returns null, not an empty array.
        if(interv.size() == 0)
            return null;
        else 
          return interv.toArray(EMPTY_INTERVALS);
    }

    /**
     * Method used to extract the the ends of the intervals.
     *
     * @return array which contains the ends of the intervals
     */
    public double[] extractIntervalBoundaries()
    {
        // n intervals give n+1 values: each start plus the end of the last one. Intervals [0, 1]
        // and [1, 2.5] give {0, 1, 2.5}. Inner ends are not kept, so a gap between intervals is
        // lost. An empty tier gives only its xmax.
        double[] limites = null;
        if(this.intervals.isEmpty())
        {
            limites = new double[1];
            limites[0] = this.xmax;
            return limites;
        }
        limites = new double[intervals.size() + 1];
        for(int i=0; i<intervals.size(); i++)
        {
            limites[i] = intervals.get(i).xmin;
        }
        limites[intervals.size()] = intervals.get(intervals.size()-1).xmax;
        return limites;
    }

// To write in files

    public void boundariesCalculation()
    {
        // Takes the first start and the last end rather than a minimum and maximum, so it relies
        // on intervals being in time order. An empty tier keeps its previous bounds.
        if(intervals.isEmpty())
            return;
        xmin = intervals.get(0).xmin;
        xmax = intervals.get(intervals.size()-1).xmax;
    }

    public String writeOutput(String format)
    {
        String out = new String();
        if(format.equals("ooTextFile"))
        {
            out += "    item [" + id + "]:" + "\n";
            out += "        class = \"IntervalTier\" \n";
            out += "        name = \"" + class_name  + "\"" + " \n";
            // The bounds are recomputed from the intervals before being written, so writing
            // changes this tier's xmin and xmax.
            boundariesCalculation();
            out += "        xmin = " + xmin + " \n";
            out += "        xmax = " + xmax + " \n";
            out += "        intervals: size = " + intervals.size() + " \n";
        }
        else if(format.equals("ooTextFile short"))
        {
            out += "\"IntervalTier\" \n";
            out += "\"" + class_name  + "\"" + " \n";
            boundariesCalculation();
            out += PraatUtils.roundDouble(xmin) + " \n";
            out += PraatUtils.roundDouble(xmax) + " \n";
            out += "" + intervals.size() + " \n";
        }
        // Intervals are written in list order with their stored ids; nothing renumbers them.
        for(int i=0; i<intervals.size(); i++)
            out+=intervals.get(i).writeOutput(format);
        return out;
    }

    public void writeInBuffer(FileWriter buffer, String format)
    {
        if(format.equals("ooTextFile"))
        {
            buffer.WritelnString("    item [" + id + "]:");
            buffer.WritelnString("        class = \"IntervalTier\"");
            buffer.WritelnString("        name = \"" + class_name  + "\"" );
            boundariesCalculation();
            buffer.WritelnString("        xmin = " + xmin );
            buffer.WritelnString("        xmax = " + xmax );
            buffer.WritelnString("        intervals: size = " + intervals.size() );
        }
        else if(format.equals("ooTextFile short"))
        {
            buffer.WritelnString("\"IntervalTier\"" );
            buffer.WritelnString("\"" + class_name  + "\"");
            boundariesCalculation();
            buffer.WritelnString(Double.toString(PraatUtils.roundDouble(xmin)));
            buffer.WritelnString(Double.toString(PraatUtils.roundDouble(xmax)));
            buffer.WritelnString(Integer.toString(intervals.size()));
        }
        for(int i=0; i<intervals.size(); i++)
            intervals.get(i).writeInBuffer(buffer, format);
    }

}
