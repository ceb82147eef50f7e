package lpl.annotation.praat;

import lpl.io.file.FileWriter;

/**
*
* This class is used to create an object of a point of a Praat TextGrid.
*/
public class PraatPoint implements PraatItem.PraatItemElement{

    public int id;
    /**
     * time of the point.
     */
    public double x;
    /**
     * text of the point.
     */
    public String text;

    /**
     * Constructs an object PraatPoint from a time and a text.
     *
     * @param _time time of the point
     * @param _text text associated to the point
     */
    public PraatPoint(double _time, String _text)
    {
        // Leaves id at 0.
        x = _time;
        text = _text;
    }

    /**
     * Constructs a PraatPoint from an index, a time and a transcription.
     *
     * @param index index of the point in the tier
     * @param _time time of the point
     * @param _text text associated to the point
     */
    public PraatPoint(int index, double _time, String _text)
    {
        id = index;
        x = _time;
        text = _text;
    }

    /**
     * Constructs a PraatPoint from an index, a time and a transcription.
     *
     * @param index index of the point in the tier
     * @param _time time of the point
     * @param _text text associated to the point
     */
    public PraatPoint(int index, String _time, String _text)
    {
        id = index;
        // Parsed at double precision. Non-numeric
        // text throws NumberFormatException.
        x = Double.parseDouble(_time);
        text = _text;
    }

    public String writeOutput(String format)
    {
        String out = new String();
        if(format.equals("ooTextFile"))
        {
            out += "        points [" + id + "]:" + "\n";
            // The long format rounds the time through PraatUtils.roundDouble and the short format
            // writes it unrounded, the reverse of PraatInterval.
            out += "            time = " + PraatUtils.roundDouble(x)+ " \n";
            // Null and empty text are both written as an empty quoted string.
            if(text == null || text.length() == 0)
                out += "            mark = \"" + "" + "\"" + " \n";
            else
                out += "            mark = \"" + text + "\"" + " \n";
        }
        else if(format.equals("ooTextFile short"))
        {
            out += x + " \n";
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
            buffer.WritelnString("        points [" + id + "]:");
            buffer.WritelnString("            time = " + PraatUtils.roundDouble(x));
            if(text == null || text.length() == 0)
                buffer.WritelnString("            mark = \"" + "" + "\"");
            else
                buffer.WritelnString("            mark = \"" + text + "\"");
        }
        else if(format.equals("ooTextFile short"))
        {
            buffer.WritelnString(Double.toString(x));
            if(text == null || text.length() == 0)
                buffer.WritelnString("\"" + "" + "\"");
            else
                buffer.WritelnString("\"" + text + "\"");
        }
    }


    /**
     * A point has no extent; this satisfies PraatItemElement.
     */
    public double getDuration()
    {
        return 0;
    }

    public PraatPoint copy()
    {
        // The copy keeps the same id and shares the text string.
        return new PraatPoint(this.id, this.x, this.text);
    }

    public void setIndex(int i)
    {
        id = i;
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
