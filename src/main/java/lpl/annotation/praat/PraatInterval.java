package lpl.annotation.praat;

import lpl.io.file.FileWriter;

/**
*
* This class is used to create an object of an interval of a Praat TextGrid.
*/
public class PraatInterval implements PraatItem.PraatItemElement{

    public int id;
    /**
     * Beginning of the interval
     */
    public double xmin;
    /**
     * Final of the interval
     */
    public double xmax;
    /**
     * Transcription of the interval
     */
    public String text;

    /**
     * Constructs an object PraatInterval from a start time, an end time and a transcription.
     *
     * @param xmin beginning of the interval
     * @param xmax final of the interval
     * @param text transcription of the interval
     */
    public PraatInterval(double xmin, double xmax, String text)
    {
        // Leaves id at 0; addInterval with fillSilence assigns the index later.
        this.xmin = xmin;
        this.xmax = xmax;
        this.text = text;
    }

    /**
     * Constructs a PraatInterval from an index, an start time, an end time and a transcription.
     *
     * @param index index in the tier where appear the interval
     * @param xmin beginning of the interval
     * @param xmax final of the interval
     * @param text transcription of the interval
     */
    public PraatInterval(int index, double xmin, double xmax, String text)
    {
        this.id = index;
        this.xmin = xmin;
        this.xmax = xmax;
        this.text = text;
    }

    /**
     * Constructs a PraatInterval from an index, an start time, an end time and a transcription.
     *
     * @param index index in the tier
     * @param minTime beginning of the interval
     * @param maxTime final of the interval
     * @param text transcription of the interval
     */
    public PraatInterval(int index, String minTime, String maxTime, String text)
    {
        this.id = index;
        // The string is parsed directly as a double, so precision is that of a double. Text that
        // is not a number throws
        // NumberFormatException.
        this.xmin = Double.parseDouble(minTime);
        this.xmax = Double.parseDouble(maxTime);
        this.text = text;
    }

// To write in files

    public String writeOutput(String format)
    {
        String out = new String();

        if(format.equals("ooTextFile"))
        {
            out += "        intervals [" + id + "]:" + "\n";
            out += "            xmin = " + xmin + " \n";
            out += "            xmax = " + xmax + " \n";
            // A null text and an empty text both come out as an empty quoted string, so null does
            // not survive writing.
            if(text == null || text.length() == 0)
                out += "            text = \"" + "" + "\"" + " \n";
            else
                out += "            text = \"" + text + "\"" + " \n";
        }
        else if(format.equals("ooTextFile short"))
        {
            // The short format passes times through PraatUtils.roundDouble, while the long format
            // writes the full double.
            out += PraatUtils.roundDouble(xmin) + " \n";
            out += PraatUtils.roundDouble(xmax) + " \n";
            if(text == null || text.length() == 0)
                out += "\"" + "" + "\"" + " \n";
            else
                out += "\"" + text + "\"" + " \n";
        }
        return out;
    }

    public void writeInBuffer(FileWriter buffer, String format)
    {
        if(format.equals("ooTextFile"))
        {
            // Same content as writeOutput, but these lines carry no trailing space.
            buffer.WritelnString("        intervals [" + id + "]:");
            buffer.WritelnString("            xmin = " + xmin );
            buffer.WritelnString("            xmax = " + xmax );
            if(text == null || text.length() == 0)
                buffer.WritelnString("            text = \"" + "" + "\"");
            else
                buffer.WritelnString("            text = \"" + text + "\"");
        }
        else if(format.equals("ooTextFile short"))
        {
            buffer.WritelnString(Double.toString(PraatUtils.roundDouble(xmin)));
            buffer.WritelnString(Double.toString(PraatUtils.roundDouble(xmax)));
            if(text == null || text.length() == 0)
                buffer.WritelnString("\"" + "" + "\"");
            else
                buffer.WritelnString("\"" + text + "\"");
        }
    }

    /**
     * This overloads rather than overrides Object.equals, so collections and hashing still compare
     * by identity. The id is ignored and times must match exactly; a null text equals only a null
     * text. A null argument throws NullPointerException.
     */
    public boolean equals(PraatInterval item)
    {
        if((item.xmin == this.xmin) && (item.xmax == this.xmax))
            if(item.text == null)
            {
                if(this.text == null)
                    return true;
            }
            else if(item.text.equals(this.text))
                    return true;
        return false;
    }

    public PraatInterval copy()
    {
        // The copy keeps the same id and shares the same text string.
        return new PraatInterval(this.id, this.xmin, this.xmax, this.text);
    }

    public void setIndex(int i)
    {
        this.id = i;
    }

    public double getDuration()
    {
        // No order is enforced between xmin and xmax, so this is negative if they are reversed.
        return (this.xmax-this.xmin);
    }
    
    public double getCenter(){
    	return (this.xmax+this.xmin)/2;
    }
    
    public void setText(String text)
    {
        this.text = text;
    }
    
    public int getId() {
        return id;
    }

    public void setId(int val) {
        this.id = val;
    }

    public String getText() {
        return this.text;
    }
}
