/*
 * Keeps a table of text cells column by column. vector_of_columns holds one Vector per column
 * indexed by line, columns_type and columns_name are parallel per-column lists, and
 * number_of_columns and number_of_lines cache the sizes. readFile fills the table from a separated
 * text file through FileReader, counting columns from the first line when the count is UNKNOWN.
 * write and writeStream send the table back out through FileWriter. The edit methods change cells,
 * lines and columns in place, while copy, mergeLines, conserve and filter build new tables;
 * conserve and filter apply the ColumnFilter rules that a Filter collects, one line at a time.
 */
package lpl.io.file;

import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

public class FileColumns {

	/**
	 * Marks a column count not yet known; readFile sees it and counts the columns on the file's
	 * first line before reading.
	 */
	public static final int 	UNKNOWN									= -1;
	
	public static final char	TAB_COLUMN_SEPARATOR    				= '\t';	
	/**
	 * Used in this class only to count columns on the first line; splitting cells while reading is
	 * left to FileReader.
	 */
	public char 				column_separator_char 					= TAB_COLUMN_SEPARATOR;

	public static final String 	TYPE_STRING								= "string";
	public static final String 	TYPE_FLOAT								= "float";
	public static final String 	TYPE_INTEGER							= "integer";
	public static final String 	TYPE_BOOLEAN							= "boolean";

	public static final String	ELEMENT_COLUMN							= "column";
	public static final String	ATTRIBUTE_DATA_TYPE						= "data_type";
	public static final String	ATTRIBUTE_HEADER						= "header";
	public static final String	ATTRIBUTE_ID							= "id";

	public static final String	ATTRIBUTE_HEADER_VALUE_TRUE				= "true";
	public static final String	ATTRIBUTE_HEADER_VALUE_FALSE			= "false";

	/**
	 * When true, readFile takes the first values as column names and write emits columns_name as a
	 * first row; addColumn and insertColumn record a name only while it is set.
	 */
	public 		boolean 		header 									= false;
	public 		int 			number_of_columns 						= UNKNOWN;
	/**
	 * Holds a TYPE_ string per column; among the getters only getIntegerValue and getFloatValue
	 * check it, returning 0 on a mismatch.
	 */
	public 		Vector 			columns_type 							= null;
	public 		Vector 			columns_name 							= null;
	/**
	 * The outer index is the column and the inner Vector index is the line; all inner vectors are
	 * expected to share one length, which number_of_lines mirrors.
	 */
	public 		Vector 			vector_of_columns						= null;

	/**
	 * Taken from the first column's length after readFile, addColumn and insertColumn, and counted
	 * up or down by the line methods, so it drifts if a column is edited directly through
	 * getColumn.
	 */
	public 		int 			number_of_lines;

	/***************************************************************************************/
	
	public FileColumns()
	{
		// Empty table with headers on; number_of_columns starts at 0 rather than UNKNOWN, so
		// content comes from addColumn, insertColumn or addLine rather than from column counting.
		this.header 					= true;
		this.vector_of_columns      	= new Vector();
		this.columns_type           	= new Vector();
		this.columns_name			    = new Vector();
		this.number_of_columns      	= columns_type.size();
	}
	
	/***************************************************************************************/

	public FileColumns(boolean header_line, int number_of_columns, String[] string_array_columns_type) {
		
		// The column count is taken as given, independent of the type array's length; columns_name
		// stays null until readFile reads a header or a column is added.
		this.header                 	= header_line;
		this.number_of_columns      	= number_of_columns;
		
		this.columns_type           	= new Vector();
		
		for (int i = 0; i < string_array_columns_type.length; i++) {
			this.columns_type.add(string_array_columns_type[i]);
		}

		vector_of_columns           	= new Vector();
	}

	/***************************************************************************************/

	public FileColumns(boolean header_line)
	{
		// Leaves every vector null and the count UNKNOWN, so readFile counts the columns and types
		// them all as string.
		this.header 					= header_line;
		this.number_of_columns			= UNKNOWN;
		
	}

	/***************************************************************************************/

	public FileColumns(boolean header_line, Vector vector_of_string) {
		// The count comes from the number of types; the clone is a shallow copy, so later changes
		// to the caller's vector leave these types alone.
		this.header                 = header_line;
		this.number_of_columns      = vector_of_string.size();

		this.columns_type           = (Vector)vector_of_string.clone();

		vector_of_columns           = new Vector();
		
	}

	
	/***************************************************************************************/

	public FileColumns(boolean header_line, Vector column_names, Vector vector_of_string) {
		// With null types every column is typed string and the count comes from the names, e.g.
		// three names give three string columns.
		this.header                 	= header_line;

		if (vector_of_string != null) {
			this.number_of_columns  	= vector_of_string.size();
			this.columns_type       	= (Vector)vector_of_string.clone();
		} else {
			this.number_of_columns  	= column_names.size();
			this.columns_type       	= new Vector();
			for (int i = 0; i < number_of_columns; i++) {
				this.columns_type.add(TYPE_STRING);
			}
		}

		this.columns_name 		  	    = (Vector)column_names.clone();
		vector_of_columns           	= new Vector();
		
	}

	/***************************************************************************************/
	/***************************************************************************************/
	
	public void readFile(File dir, String filename)
	{
		// ISO-8859-1 is the default encoding here, in readNumberOfColumns and in writeFile.
		this.readFile(dir, filename, "ISO-8859-1");
	}

	/***************************************************************************************/

	public void readFile(File dir, String filename, String encoding)
	{

		// Columns are counted in a separate pass over the file and then all typed string, which
		// replaces any types set earlier.
		if (number_of_columns == UNKNOWN)
		{
			readNumberOfColumns(dir, filename, encoding);

			columns_type = new Vector();

			for (int i = 0; i < number_of_columns; i++) {
				columns_type.add(TYPE_STRING);
			}
		}

		FileReader file_reader = new FileReader(new File(dir, filename));

		file_reader.open(encoding);

		// Read Header line
		if (header) {

			// One ReadString call per column consumes the header, so the names must be the file's
			// first values.
			columns_name = new Vector();

			for (int i = 0; i < number_of_columns; i++) {
				columns_name.add(file_reader.ReadString());
			}

		}

		vector_of_columns			= new Vector();

		for (int i = 0; i < number_of_columns; i++) {
			vector_of_columns.add(new Vector());
		}

		// End of file is checked only between rows, so once a row starts all number_of_columns
		// values are read; e.g. a header, 3 columns and two data rows leave each column vector
		// with 2 cells and number_of_lines at 2.
		while (!file_reader.isEndOfFile()) {

			for (int i = 0; i < number_of_columns; i++) {

				String column_string = file_reader.ReadString();
				
				// Add to the actual vectors of data
				((Vector)vector_of_columns.get(i)).add( column_string );

			}
		}
		
		file_reader.close();
		
		// The line count is read from column 0, which requires at least one column.
		number_of_lines 							= ((Vector)vector_of_columns.get(0)).size();

	}

	/***************************************************************************************/
	/***************************************************************************************/
	
	public int readNumberOfColumns(File dir, String filename)
	{
		return this.readNumberOfColumns(dir, filename, "ISO-8859-1");
	}
	
	/***************************************************************************************/

	public int readNumberOfColumns(File dir, String filename, String encoding)
	{
		// Opens its own reader and closes it before returning, so readFile's later reader starts
		// again from the beginning of the file.
		FileReader file_reader_to_read_number_of_columns_only 		= new FileReader(new File(dir, filename));
		file_reader_to_read_number_of_columns_only.open(encoding);	
		
		// Column number: counted on the first line
		String line_string 											= file_reader_to_read_number_of_columns_only.ReadlnString();
		
		// Counts separators on the first line and adds one: a\tb\tc has two tabs and gives 3,
		// while a null or empty first line gives 0. The result is also stored in
		// number_of_columns.
		if (line_string != null && line_string.length() != 0)
		{
			int number_of_columns_minus_one 						= 0;
			
			for (int i = 0; i < line_string.length(); i++) {
				if (line_string.charAt(i) == column_separator_char)
					number_of_columns_minus_one++;
			}
			
			this.number_of_columns 									= number_of_columns_minus_one + 1;

		} else {
			
			this.number_of_columns 									= 0;
			
		}
		
		file_reader_to_read_number_of_columns_only.close();

		return this.number_of_columns;
	
	}
	
	/***************************************************************************************/
	/***************************************************************************************/
	
	public void writeFile(File dir, String filename)
	{
		this.writeFile(dir, filename, "ISO-8859-1");
	}
	
	/***************************************************************************************/

	public void writeFile(File dir, String filename, String encoding)
	{
		FileWriter file_writer 											= new FileWriter(new File(dir, filename));
		file_writer.open(encoding);

		write(file_writer);

		file_writer.close();		
	}

	/***************************************************************************************/

	public void write(FileWriter file_writer)
	{

		// Writes the header row only when header is set, then every line in column order, each row
		// closed with WriteEOL; columns_name must then hold number_of_columns entries.
		if (header)
		{
			for (int i = 0; i < number_of_columns; i++)
			{
				file_writer.WriteString((String)columns_name.get(i));
			}

			file_writer.WriteEOL();
		}
		
		for (int i = 0; i < number_of_lines; i++)
		{
			for (int j = 0; j < number_of_columns; j++)
			{
				file_writer.WriteString(getStringValue(i, j));
			}

			file_writer.WriteEOL();
		}	
	}

	/***************************************************************************************/

	public void writeStream(OutputStream output_stream, String encoding, boolean lastWrite)
	{
		// Closes the writer only when lastWrite is true; otherwise output_stream stays open for
		// further writes.
		FileWriter file_writer 									= new FileWriter(output_stream);
		file_writer.open(encoding);

		write(file_writer);

		if (lastWrite)
			file_writer.close();
	}

	/***************************************************************************************/
	/***************************************************************************************/
	
    public void compatibilityRsoftware()
    {
		// Rewrites every cell in place: a null or empty cell becomes NA, and otherwise each colon,
		// space and double quote becomes an underscore, so a b:"c" becomes a_b__c_.
		for (int i = 0; i < number_of_lines; i++)
		{
	 		for (int j = 0; j < number_of_columns; j++)
			{
				if (getStringValue(i, j) == null || getStringValue(i, j).length() == 0) {
					replaceValue(i, j, "NA");
	    	 			} else{
	    	 				replaceValue(i, j, getStringValue(i, j).replaceAll(":", "_"));
	    	 				replaceValue(i, j, getStringValue(i, j).replaceAll(" ", "_"));
	    	 				replaceValue(i, j, getStringValue(i, j).replaceAll("\"", "_"));
	    	 			} 
	    	 		}
	    	 	}
	    }


    /***************************************************************************************/
    /***************************************************************************************/
    
	public int getNumberOfLines()
	{
		return number_of_lines;
	}

    /***************************************************************************************/

	public int getNumberOfColumns()
	{
		return number_of_columns;
	}
    
    /***************************************************************************************/
	/***************************************************************************************/
    
	public int getIntegerValue(int line, int column)
	{
		// Parses only when the column is typed integer and returns 0 for any other type; a
		// non-numeric cell in an integer column makes Integer.parseInt throw
		// NumberFormatException.
		if (((String)this.columns_type.get(column)).equals(TYPE_INTEGER))
			return Integer.parseInt((String)((Vector)vector_of_columns.get(column)).get(line));
		else 
			return 0;
	}

	/***************************************************************************************/
	/***************************************************************************************/
	
	public int searchValueInColumn(int column, String search_value)
    {
		// Returns the first line whose cell equals search_value, or -1; search_value must not be
		// null, since equals is called on it.
		Vector vector_of_values 						= (Vector)vector_of_columns.get(column);
		
		for (int i = 0; i < vector_of_values.size(); i++) {
			if (search_value.equals((String)vector_of_values.get(i)))
				return i;
		}
		
		return -1;
    }
	
    /***************************************************************************************/

	public int getRawIntegerValue(int line, int column)
	{
		// Parses regardless of the declared type, so any cell that is not an integer throws
		// NumberFormatException.
		return Integer.parseInt((String)((Vector)vector_of_columns.get(column)).get(line));
	}
	
	/***************************************************************************************/
	/***************************************************************************************/
   
    public String getStringValue(int line, int column)
    {            
		// Cells are stored as plain Objects, so this cast fails on a non-String cell added through
		// addLine or addColumn.
		return (String)((Vector)vector_of_columns.get(column)).get(line);
    } 
    
    /***************************************************************************************/
    /***************************************************************************************/

    public Vector getLine(int line)
    {
		// Gathers this line's cell from each column into a new Vector, so changing the result
		// leaves the table's structure untouched, though the cell objects are shared.
		Vector vector_of_objects 						= new Vector();
		Vector vector_of_column_content;
	
		for (int column = 0; column < number_of_columns; column++)
		{
			vector_of_column_content 					= (Vector)vector_of_columns.get(column);
			vector_of_objects.add(vector_of_column_content.get(line));
		}
	
		return (vector_of_objects);
	}
    
    /***************************************************************************************/

    public Vector getColumn(int column)
    {
    	// Returns the stored column itself, not a copy; edits made through it change the table
    	// without updating number_of_lines.
    	return (Vector)vector_of_columns.get(column);
    }
    
    /***************************************************************************************/
    /***************************************************************************************/

    public float [] getColumnArrayOfFloat(int column)
    {
	    // Uses getRawFloatValue, so the declared column type is ignored and every cell must parse
	    // as a float.
	    float[] column_array_of_float					= new float[number_of_lines];
	    
	    for (int i = 0; i < number_of_lines; i++) {
	        column_array_of_float[i] 					= getRawFloatValue(i, column);
	    }

	    return column_array_of_float;
	}

    /***************************************************************************************/

	public float getFloatValue(int line, int column)
	{
		// Parses only for columns typed float and returns 0 for any other type.
		if (((String)this.columns_type.get(column)).equals(TYPE_FLOAT))
			return Float.parseFloat((String)((Vector)vector_of_columns.get(column)).get(line));
		else 
			return 0;
	}
	
	/***************************************************************************************/
	/***************************************************************************************/

	public float getRawFloatValue(int line, int column)
	{
		return Float.parseFloat((String)((Vector)vector_of_columns.get(column)).get(line));
	}
	
	/***************************************************************************************/

    public void addColumn(Vector vector_of_objects, String column_type, String column_name)
    {

    	// Vectors are created on first use, and the name is stored only when header is set;
    	// number_of_lines then follows the first column's length, not the new column's.
    	if (vector_of_columns == null)
    		vector_of_columns = new Vector();

    	vector_of_columns.add(vector_of_objects);
    	
		if (columns_type == null)
			columns_type = new Vector();
    	
    	columns_type.add(column_type);
    	
    	if (header)
    	{
        	if (columns_name == null)
        		columns_name = new Vector();

        	columns_name.add(column_name);
    	}

    	number_of_lines 								= ((Vector)vector_of_columns.get(0)).size();
    	number_of_columns = columns_type.size();
    	
    }
    
	/***************************************************************************************/
    
    public static Vector createColumn(float [] array_of_float)
    {
    	// Converts each float by string concatenation, so 1.5f gives 1.5 and 2f gives 2.0.
    	Vector string_vector 										= new Vector();
    	
    	for (int i = 0; i < array_of_float.length; i++) {
    		string_vector.add(new String() + array_of_float[i]);
    	}
    	
    	return string_vector;
    }
    
    
	/***************************************************************************************/
	/***************************************************************************************/
    
	public void insertColumn(Vector vector_of_objects, String column_type, String column_name, int position)
	{
		
		// Works like addColumn but at position, which must lie between 0 and the current column
		// count; later columns shift right.
		if (vector_of_columns == null)
			vector_of_columns 						= new Vector();

		vector_of_columns.insertElementAt(vector_of_objects, position);
    	
		if (columns_type == null)
			columns_type 							= new Vector();
    	
		columns_type.insertElementAt(column_type, position);
    	
    	if (header)
    	{
        	if (columns_name == null)
        		columns_name 						= new Vector();

        	columns_name.insertElementAt(column_name, position);
    	}

    	this.number_of_lines 						= ((Vector)vector_of_columns.get(0)).size();
    	this.number_of_columns 						= columns_type.size();
    	
	}
	
	/***************************************************************************************/
	/***************************************************************************************/
    
	public void addLine(Vector vector)
    {

    	// On an empty table one column is created per value in vector, and each later vector must
    	// not hold more values than there are columns. Types and names are not touched.
    	if (vector_of_columns == null || vector_of_columns.size() == 0)
    	{
    		vector_of_columns 						= new Vector();
    		
    		for (int i = 0; i < vector.size(); i++) {
    			vector_of_columns.add(new Vector());
    		}

    		number_of_columns 						= vector_of_columns.size();
    		number_of_lines 						= 0;
    	}

    	for (int j = 0; j < vector.size(); j++) {
    		((Vector)vector_of_columns.get(j)).add(vector.get(j));
    	}

    	number_of_lines++;

    }

	/***************************************************************************************/

	public void replaceValue(int line, int column, String string_object)
	{
		((Vector)vector_of_columns.get(column)).setElementAt(string_object, line);
	}
	
	/***************************************************************************************/
	
	public void replaceColumnName(int column, String string_object)
	{
		// Requires columns_name to exist, i.e. a header was read or columns were added while
		// header was set.
		columns_name.setElementAt(string_object, column);
	}

	/***************************************************************************************/
	
	public void insertLine(Vector vector, int line)
    {
       	// When the table is empty, columns are created from the vector exactly as in addLine.
       	if (vector_of_columns == null || vector_of_columns.size() == 0)
    	{
    		vector_of_columns 								= new Vector();
    		
    		for (int i = 0; i < vector.size(); i++)
    			vector_of_columns.add(new Vector());

    		number_of_columns 								= vector_of_columns.size();
    		number_of_lines 								= 0;
    	}        		
       	
  		if (line < ((Vector)vector_of_columns.get(0)).size())
     	{
 			for (int i = 0; i < vector.size(); i++)
   			((Vector)vector_of_columns.get(i)).insertElementAt(vector.get(i), line);
    	} else {
 			for (int i = 0; i < vector.size(); i++)
    			((Vector)vector_of_columns.get(i)).add(vector.get(i));
    	}     		

    	number_of_lines++;
    }
	
	/*************************************************************/
	
	public void removeLine(int line)
	{
		if (vector_of_columns != null && vector_of_columns.size() != 0)
		{
			// An index at or past the first column's length is ignored, and number_of_lines stays
			// unchanged.
			if (((Vector)vector_of_columns.get(0)).size() <= line)
				return;
    		    		
			for (int i=0; i<vector_of_columns.size(); i++)
				  ((Vector)vector_of_columns.get(i)).remove(line);

			number_of_lines 								= number_of_lines - 1;
		}
	}

	/*************************************************************/
	
	
	public int getFirstColumnIndexMatchingValue(int column, String column_value)
	{
		 for (int i = 0; i < number_of_columns; i++) {
			 if (getStringValue(0, i).equals(column_value))
				 return i;
		 } 
		 return -1;
	}

	/*************************************************************/
	
	public int searchColumnIndexMatchingHeaderValue(String column_name)
	{
		// Returns -1 when no names are held; otherwise returns the index of the first name equal
		// to column_name, or -1 if none matches.
		if(this.columns_name==null)
			return -1;
		
		for(int i=0;i<this.columns_name.size();i++)
			if(((String)this.columns_name.get(i)).equals(column_name))
				return i;
		
		return -1;
	}
	
	/*************************************************************/

	public FileColumns copy()
	{
		// The constructor clones the types, but below they are rebuilt as fresh strings together
		// with the names and one empty vector per column.
		FileColumns result										= new FileColumns(this.header, this.columns_type);
		
		result.columns_name 									= new Vector();
		result.columns_type 									= new Vector();
		
		
		for (int i = 0; i < this.columns_type.size(); i++)
		{
			result.columns_type.add(new String() + this.columns_type.get(i));
			result.columns_name.add(new String() + this.columns_name.get(i));		
			result.vector_of_columns.add(new Vector());	
		}
		
		result.number_of_columns    							= this.columns_type.size();

		// Cells are copied line by line into the new vectors, and the cell objects are shared;
		// columns_name must hold one entry per type.
		for (int i = 0; i < this.number_of_lines; i++)
		{
			for (int j = 0; j < this.columns_type.size(); j++)
			{
				((Vector)result.vector_of_columns.get(j)).add(((Vector)this.vector_of_columns.get(j)).get(i));
			}

			result.number_of_lines++;
		}
		
		return result;
		
	}
	
	/***************************************************************************************/

	public FileColumns mergeLines(FileColumns to_merge)
	{
		FileColumns result				= null;

		// When this table is empty, a copy of to_merge is returned.
		if (vector_of_columns == null || vector_of_columns.size() == 0)
			return to_merge.copy();
		
		// This table's column count is overwritten with to_merge's before copying, so this table
		// changes too. Columns are matched by index and each line of to_merge is appended, e.g. 2
		// lines plus 3 give 5.
		this.number_of_columns    		= to_merge.number_of_columns;
		result 							= this.copy();
		
		for (int i = 0; i < to_merge.number_of_lines; i++)
		{
			for (int j = 0; j < this.number_of_columns; j++)
			{
				((Vector)result.vector_of_columns.get(j)).add(((Vector)to_merge.vector_of_columns.get(j)).get(i));
			}

			result.number_of_lines++;
		}
		
		return result;			
	}

	 /***************************************************************************************/
	
	
	
	
	 public class ColumnFilter
	 {
		/**
		 * ColumnFilter is an inner class, so it is created through an enclosing FileColumns
		 * instance; each rule applies to one column_index.
		 */
		public static final int REGEX_FILTER							= 0;
		public static final int GREATER_THAN_FILTER						= 1;
		public static final int LESS_OR_EQUALS_TO_FILTER				= 2;
		
		public int filter_type 											= -1;
		public int column_index 										= -1;
		
		public String regex 											= null;
		public float threshold_value 									= 0;
			
		public ColumnFilter(int column, int filter_type, float threshold_value)
		{
			this.filter_type 											= filter_type;
			this.column_index											= column;
			this.threshold_value										= threshold_value;
		}
		
		public ColumnFilter(int column, String regex)
		{
		  this.filter_type 												= REGEX_FILTER;
		  this.column_index												= column;
		  this.regex 													= regex;
		}
		
		/**
		 * For regex rules a match means discard, and a null regex discards only null values; with
		 * threshold 5 a value of 5 is discarded by GREATER_THAN and kept by LESS_OR_EQUALS. An
		 * unknown type discards nothing.
		 */
		public boolean discardValue(String value) {
			
			if (filter_type == REGEX_FILTER) {
				
				if (regex == null) {
					if (value == null) {
						return true;

					} else {
						return false;
					}
				}
				
				if (value.matches(regex))
					return true;
				else
					return false;
				
			} else if (filter_type == LESS_OR_EQUALS_TO_FILTER) {
				if (Float.parseFloat(value) > threshold_value)
				    return true;
				else
					return false;
			} else if (filter_type == GREATER_THAN_FILTER) {
				if (Float.parseFloat(value) <= threshold_value)
				    return true;
				else
					return false;
			}
			
			return false;
		}

		/**
		 * For regex rules this is not the inverse of discardValue: a match is kept here as well,
		 * and a null regex keeps everything. The numeric rules are exact inverses, and an unknown
		 * type keeps nothing.
		 */
		public boolean conserveValue(String value) {
			
			if (filter_type == REGEX_FILTER)
			{
				if (regex == null)
					return true;
				
				if (value.matches(regex))
					return true;
				else
					return false;
				
			} else if (filter_type == LESS_OR_EQUALS_TO_FILTER) {
				if (Float.parseFloat(value) <= threshold_value)
				    return true;
				else
					return false;
			} else if (filter_type == GREATER_THAN_FILTER) {
				if (Float.parseFloat(value) > threshold_value)
				    return true;
				else
					return false;
			}
			
			return false;
		}
	}
	
	/***************************************************************************************/
	/***************************************************************************************/
	
	public class Filter
	{
		/**
		 * Filter is also an inner class, built as instance.new Filter(), and it collects
		 * ColumnFilter rules in insertion order.
		 */
		public Vector list_of_filters 								= null;
		
		public Filter() 
		{
			list_of_filters 										= new Vector();			
		}
		
		public void addRegexColumnFilter(int column, String regex)
		{
			list_of_filters.add(new ColumnFilter(column, regex));		
		}
		
		public void addGreaterThanColumnFilter(int column, float threshold) 
		{
			list_of_filters.add(new ColumnFilter(column, ColumnFilter.GREATER_THAN_FILTER, threshold));		
		}
		
		public void addLessOrEqualsToColumnFilter(int column, float threshold) 
		{
			list_of_filters.add(new ColumnFilter(column, ColumnFilter.LESS_OR_EQUALS_TO_FILTER, threshold));		
		}

		/**
		 * True as soon as one rule on this column discards the value; a column with no rule
		 * discards nothing.
		 */
		public boolean discardValue(int column, String value)
		{
			for (int i = 0; i < list_of_filters.size(); i++)
			{
				if (((ColumnFilter)list_of_filters.get(i)).column_index == column)
				{
					if (((ColumnFilter)list_of_filters.get(i)).discardValue(value))
					    return true; 
				}
			}

			return false;
		}

		/**
		 * False as soon as one rule on this column rejects the value; a column with no rule keeps
		 * everything.
		 */
		public boolean conserveValue(int column, String value)
		{
			for (int i = 0; i < list_of_filters.size(); i++)
			{
				if (((ColumnFilter)list_of_filters.get(i)).column_index == column)
				{
					if (!((ColumnFilter)list_of_filters.get(i)).conserveValue(value))
					    return false; 
				}
			}

			return true;
		}
	}

	/***************************************************************************************/

	public FileColumns conserve(Filter filter)
	{
		// Builds a new table of the lines in which every cell passes conserveValue, checking
		// columns left to right and stopping at the first rejection; kept cells are shared, not
		// duplicated.
		FileColumns result										= new FileColumns(this.header, this.columns_type);
		int line_number 										= 0;
      
		boolean conserve_value_flag 							= true; 

		result.columns_name 									= new Vector();

		for (int i = 0; i < this.number_of_columns; i++)
		{
			result.columns_name.add(new String() + this.columns_name.get(i));
			result.vector_of_columns.add(new Vector());
		}

		for (int line = 0; line < this.number_of_lines; line++)
		{
    			conserve_value_flag 							= true;
    
    			for (int column = 0; column < this.number_of_columns; column++) {
    			
    				conserve_value_flag 						= filter.conserveValue(column, (String)((Vector)this.vector_of_columns.get(column)).get(line));
    				
    				if (!conserve_value_flag)
    					break;		
    			}
    			
    			if (conserve_value_flag) {
    			  
    				for (int column = 0; column < this.number_of_columns; column++)
    					((Vector)result.vector_of_columns.get(column)).add(((Vector)this.vector_of_columns.get(column)).get(line));
    				
    				line_number++;
    				
    				result.number_of_lines++;
    				
    			}
		}
		
		return result;
	}
	

	/***************************************************************************************/
	
	public FileColumns filter(Filter filter)
	{
		// Builds a new table without the lines in which any cell is discarded; e.g. with a single
		// GREATER_THAN 5 rule on column 1, a line whose column 1 holds 3 is dropped.
		FileColumns result										= new FileColumns(this.header, this.columns_type);
		int line_number 										= 0;
      
		boolean discard_value_flag 								= false; 

		result.columns_name 									= new Vector();

		for (int i = 0; i < this.number_of_columns; i++)
		{
			result.columns_name.add(new String() + this.columns_name.get(i));
			result.vector_of_columns.add(new Vector());
		}

		for (int line = 0; line < this.number_of_lines; line++)
		{
    			discard_value_flag 								= false;
    
    			for (int column = 0; column < this.number_of_columns; column++) {
    			
    				discard_value_flag 							= filter.discardValue(column, (String)((Vector)this.vector_of_columns.get(column)).get(line));
    				
    				if (discard_value_flag)
    					break;		
    			}
    			
    			if (!discard_value_flag) {
    			  
    				for (int column = 0; column < this.number_of_columns; column++)
    					((Vector)result.vector_of_columns.get(column)).add(((Vector)this.vector_of_columns.get(column)).get(line));
    				
    				line_number++;
    				
    				result.number_of_lines++;
    				
    			}
		}
		
		return result;		
	}
	

	/**
	 * Sample run: sets the static paths, declares 17 column types and reads one file with a
	 * header; the types matter only to the typed getters.
	 */
	public static void main(String[] args)
	{
	  	new DefaultPath();

	   	Vector vector_of_string 						= new Vector();
	   	vector_of_string.add(FileColumns.TYPE_STRING);
	   	vector_of_string.add(FileColumns.TYPE_FLOAT);
     	vector_of_string.add(FileColumns.TYPE_FLOAT);
    	vector_of_string.add(FileColumns.TYPE_FLOAT);
    	vector_of_string.add(FileColumns.TYPE_FLOAT);

      	vector_of_string.add(FileColumns.TYPE_STRING);
     	vector_of_string.add(FileColumns.TYPE_FLOAT);
     	vector_of_string.add(FileColumns.TYPE_FLOAT);
       	vector_of_string.add(FileColumns.TYPE_FLOAT);
       	vector_of_string.add(FileColumns.TYPE_FLOAT);
        vector_of_string.add(FileColumns.TYPE_FLOAT);
        vector_of_string.add(FileColumns.TYPE_FLOAT);
        vector_of_string.add(FileColumns.TYPE_FLOAT);
        vector_of_string.add(FileColumns.TYPE_FLOAT);
        vector_of_string.add(FileColumns.TYPE_FLOAT);
      
     	
     	vector_of_string.add(FileColumns.TYPE_STRING);
     	vector_of_string.add(FileColumns.TYPE_STRING);

     	FileColumns file_columns 						= new FileColumns(true, vector_of_string);
 
     	file_columns.readFile(new File("C://eclipse//workspace//STAL//Ressource//LesDoigtsDoigts//PFCResults"), "PFCSpeakers.txt");
	}

}
