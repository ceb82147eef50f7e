package lpl.annotation.praat;

import java.io.File;
import java.util.Vector;

import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;

/**
* This class is used to encapsulates object PraatItem (PraatInterval tier or PraatTextTier) in order to create a Praat TextGrid file.
*/
public class PraatItemList{

    /**
     * Beginning of the TextGrid.
     */
    public double xmin;
    /**
     * End of the TextGrid.
     */
    public double xmax;
    /**
     * List of tiers which make the TextGrid.
     */
    public Vector<PraatItem> items = new Vector<PraatItem>();

// To manage tiers

    /**
     * Adds a PraatItem in the tier list.
     * @param item tier
     */
    public void addItem(PraatItem item)
    {
        // Ids are 1-based and follow the position at the time of insertion. Replacing items does
        // not renumber them.
        item.setId(items.size()+1);
        items.add(item);
    }

    /**
     * Replaces the PraatItem in the index i by the PraatItem item.
     *
     * @param i index in the tier list
     * @param item tier
     */
    public void setItem(int i, PraatItem item)
    {
        // The replacing item keeps its own id. Recomputing the bounds also recomputes each tier's
        // own bounds.
        items.setElementAt(item,i);
        this.boundariesCalculation();
    }

// To write the file

    /**
     * Method used to calculate start time and end time TextGrid from tier boundaries.
     */
    public void boundariesCalculation()
    {
        // An empty list keeps its previous bounds.
        if(items.isEmpty())
            return;
        // Each tier's bounds are refreshed before being compared. Tiers spanning [0, 3] and [0.5,
        // 4] give a TextGrid of [0, 4].
        items.get(0).boundariesCalculation();
        double min = items.get(0).xmin;
        double max = items.get(0).xmax;
        for(int i=1; i<items.size(); i++)
        {
            items.get(i).boundariesCalculation();
            if(items.get(i).xmin < min)
                min = items.get(i).xmin;
            if(items.get(i).xmax > max)
                max = items.get(i).xmax;
        }
        this.xmin = min;
        this.xmax = max;
    }

    /**
     * Writes a Praat TextGrid in a file.
     *
     * @param output_file directory of the file, which FileWriter joins with the next argument
     * @param encoding name of the file
     * @param format format of the file
     * @param open_method encoding of the file, passed to open
     */
    public void writeInFile(File output_file, String encoding, String format, String open_method)
    {
        FileWriter buffer = null;
        buffer = new FileWriter(0, output_file, encoding);
        buffer.open(open_method);
        this.writeInBuffer(buffer, format);
        buffer.close();
    }

    /**
     * Writes a Praat TextGrid in a file.
     *
     * @param output_file directory of the file, which FileWriter joins with the next argument
     * @param encoding name of the file
     * @param format format of the file
     */
    public void writeInFile(File output_file, String encoding, String format)
    {
        FileWriter buffer = null;
        buffer = new FileWriter(0, output_file, encoding);
        // The FileWriter constructor has opened the file, with the default encoding.
        this.writeInBuffer(buffer, format);
        buffer.close();
    }

    /**
     * Writes the object in a text format.
     *
     * @param format format of the Praat TextGrid file
     * @return content of the file according to the Praat TextGrid format
     */
    public String writeOutput(String format)
    {
        String out = new String();
        if(format.equals("ooTextFile"))
        {
            out += "File type = \"ooTextFile\"" + "\n";
            out += "Object class = \"TextGrid\"\n";
            out += "\n";
            this.boundariesCalculation();
            out += "xmin = " + this.xmin + " \n";
            out += "xmax = " + this.xmax + " \n";
            out += "tiers? <exists>\n";
            out += "size = " + this.items.size() + " \n";
            out += "item []:\n";
        }
        else if(format.equals("ooTextFile short"))
        {
            out += "File type = \"ooTextFile\"\n";
            out += "\"TextGrid\"\n";
            out += "\n";
            this.boundariesCalculation();
            // TextGrid bounds are written unrounded here, while the tiers' short-format bounds go
            // through PraatUtils.roundDouble.
            out += this.xmin + " \n";
            out += this.xmax + " \n";
            out += "<exists>\n";
            out += this.items.size() + " \n";
        }

        // Tiers are written in list order with their stored ids.
        for(int i=0; i<this.items.size(); i++)
            out += this.items.get(i).writeOutput(format);
        return out;
    }

    /**
     * Writes object in a buffer.
     *
     * @param buffer file which would contain the text of the file.
     * @param format format of file
     */
    public void writeInBuffer(FileWriter buffer, String format)
    {
        if(format.equals("ooTextFile"))
        {
            buffer.WritelnString("File type = \"ooTextFile\"");
            buffer.WritelnString("Object class = \"TextGrid\"");
            buffer.WritelnString("");
            this.boundariesCalculation();
            buffer.WritelnString("xmin = " + this.xmin );
            buffer.WritelnString("xmax = " + this.xmax );
            buffer.WritelnString("tiers? <exists>");
            buffer.WritelnString("size = " + this.items.size());
            buffer.WritelnString("item []:");
        }
        else if(format.equals("ooTextFile short"))
        {
            buffer.WritelnString("File type = \"ooTextFile\"");
            buffer.WritelnString("\"TextGrid\"");
            buffer.WritelnString("");
            this.boundariesCalculation();
            buffer.WritelnString(Double.toString(this.xmin));
            buffer.WritelnString(Double.toString(this.xmax));
            buffer.WritelnString("<exists>");
            buffer.WritelnString(Integer.toString(this.items.size()));
        }

        for(int i=0; i<this.items.size(); i++)
            this.items.get(i).writeInBuffer(buffer, format);

    }

// Fonctions to read in PraatTextGrid

    private void readOOTEXTFILE_SHORT(FileReader source_buffer)
    {
        PraatItem item = null;
        // The first line read is discarded; the next one must hold the tier count.
        String line = source_buffer.ReadlnString().trim();

        line = source_buffer.ReadlnString().trim();
        int size = PraatTextGrid.extractPraatIntValue("size = ", line);

        for(int i=0; i<size; i++)
        {
            item = PraatItem.createOOTEXTFILE_SHORT(source_buffer);
            // addItem then overwrites this id with its own position count, so the two agree only
            // when the list starts empty.
            item.setId(i+1);
            this.addItem(item);
        }
    }

    private void readOOTEXTFILE(FileReader source_buffer)
    {
        PraatItem item = null;
        String line = source_buffer.ReadlnString().trim();
        // One line is skipped before the tier count and one after it, before the first tier.
        line = source_buffer.ReadlnString().trim();
        int size = PraatTextGrid.extractPraatIntValue("size = ", line);
        line = source_buffer.ReadlnString().trim();

        for(int i=0; i<size; i++)
        {
            item = PraatItem.createOOTEXTFILE(source_buffer);
            item.setId(i+1);
            this.addItem(item);
        }
    }

    /**
     * Reads a Praat TextGrid file and fills the list of tiers with tiers read in the file.
     *
     * @param format format of the file
     * @param source_buffer buffer which contains the file
     */
    public void read(String format, FileReader source_buffer)
    {
        // Any other format reads nothing and leaves the list unchanged.
        if(format.equals("ooTextFile short"))
        {
            this.readOOTEXTFILE_SHORT(source_buffer);
        }
        else if(format.equals("ooTextFile"))
        {
            this.readOOTEXTFILE(source_buffer);
        }
    }
}
