package lpl.annotation.praat;

import java.util.Iterator;

import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;

/**
* This class is the superclass of PraatIntervalTier and PraatTextTier.
*/
public abstract class PraatItem {

    /**
     * Position in the list of tiers.
     */
    public int id;
    /**
     * Tier type.
     */
    public String class_type = null;
    /**
     * Tier name.
     */
    public String class_name;
    /**
     * Beginning of the tier.
     */
    public double xmin;
    /**
     * End of the tier.
     */
    public double xmax;

// Important methods
    /**
     * Counts the total number of elements in the tier.
     * @return the total number of elements in the tier.
     */
    public abstract int size();

    public abstract Iterator<? extends PraatItemElement> elements();

    /**
     * Constructs a PraatItem object from a buffer of a file in ootextfile format.
     *
     * @param reader buffer allows to read the file
     * @return PraatItem which is created from the buffer
     */
    public static PraatItem createOOTEXTFILE(FileReader reader)
    {
        PraatItem tier = null;
        String s =null;

        // Skips the "item [n]:" line that precedes the class line.
        reader.ReadlnString();
        s = reader.ReadlnString().trim();
        // Drops "class = " and the opening quote, then the closing quote: class = "IntervalTier"
        // gives IntervalTier. The line is trimmed first, so a trailing space does no harm.
        String class_type = s.substring("class = ".length() + 1, s.length() - 1);
        if(class_type.equals("IntervalTier"))
        {
            tier = new PraatIntervalTier(reader, "ooTextFile");
        }
        else if(class_type.equals("TextTier"))
        {
            tier = new PraatTextTier(reader, "ooTextFile");
        }
        // Any other class yields null.
        return tier;
    }

    /**
     * Constructs a PraatItem object from a buffer of a file in ootextfile short format.
     *
     * @param reader buffer allows to read the file
     * @return PraatItem which is created from the buffer
     */
    public static PraatItem createOOTEXTFILE_SHORT(FileReader reader)
    {
        String class_type = null;
        PraatItem tier = null;
        String s = reader.ReadlnString();
        // Strips the surrounding quotes. The line is not trimmed, so it must be exactly the quoted
        // class name with nothing after it.
        class_type = s.substring(1, s.length() - 1);

        if(class_type.equals("IntervalTier"))
        {
            tier = new PraatIntervalTier(reader, "ooTextFile short");
        }
        else if(class_type.equals("TextTier"))
        {
            tier = new PraatTextTier(reader, "ooTextFile short");
        }
        return tier;
    }

// To write in files

    /**
     * Writes the object in text format.
     *
     * @param format format of the file (ootextfile or ootextfile short)
     * @return content of the file
     */
    public abstract String writeOutput(String format);

    /**
     * Writes object in a buffer.
     *
     * @param buffer buffer which would contain the text of the file.
     * @param format format of the Praat TextGrid file (ootextfile or ootextfile short)
     */
    public abstract void writeInBuffer(FileWriter buffer, String format);

    /**
     * Method used to calculate the beginning and the end of the tier.
     */
    public abstract void boundariesCalculation();

// Setters

    public void setId(int val) {
          this.id = val;
    }


// Getters

    public String getClassName()
    {
        return class_name;
    }

    /**
     * Common view of intervals and points, so callers can walk any tier through elements().
     */
    public static interface PraatItemElement {

        public int getId();
        public void setId(int val);
        public String getText();
        public double getDuration();

    }
}
