/*
 * Reads and writes Praat TextGrid annotation files in the long ("ooTextFile") and short
 * ("ooTextFile short") text layouts. Reading guesses the encoding with searchFileEncodingFormat,
 * parses the header in read(FileReader), then passes the reader and the file type to items_list,
 * which parses the tiers. The static isShort flag is set from each parsed header and is shared by
 * all instances. The static extract helpers, which tier classes also call, branch on it, so a
 * header must be read before any tier lines are parsed. Writing and tier lookup are delegated to
 * items_list.
 */
package lpl.annotation.praat;

import java.io.File;

import lpl.io.file.FileFormat;
import lpl.io.file.FileReader;

public class PraatTextGrid 
{	
	public static final String TEXTGRID="TextGrid";
	public static final String OOTEXTFILE_SHORT="ooTextFile short";
	public static final String OOTEXTFILE="ooTextFile";
	public static final String INTERVAL_TIER="IntervalTier";
	public static final String TEXT_TIER="TextTier";
	public static final String TABULATION="    "; 
	public static final String FILE_TYPE_EQUALS="File type = ";
	public static final String OBJECT_CLASS_EQUALS="Object class = ";
	public static final String X_MIN_EQUALS="xmin = ";
	public static final String X_MAX_EQUALS="xmax = ";
	public static final String IS_TIERS="tiers? ";
	public static final String EXIST="<exists>";
	public static final String SIZE_EQUALS="size = ";
	public static final String ITEMS="item []:";
	public static final String CLASS_EQUALS="class = ";
	public static final String NAME_EQUALS="name = ";
	public static final String TEXT_EQUALS="text = ";
	public static final String MARK_EQUALS="mark = ";
	public static final String TIME_EQUALS="time = ";
	public static final String NUMBER_EQUALS="number = ";
	public static final String INTERVALS_SIZE_EQUALS="intervals: size = ";
	public static final String POINTS_SIZE_EQUALS="points: size = ";
	public static final String STARTS_INTERVAL_NUMBER="intervals [";
	public static final String STARTS_POINT_NUMBER="points [";
	public static final String ENDS_POINT_NUMBER="]:";
	public static final String ENDS_INTERVAL_NUMBER="]:";
	public static final String STARTS_ITEM_NUMBER="item [";
	public static final String ENDS_ITEM_NUMBER="]:";
	public static final String NO_INFORMATION_TEXT=""; 
    
	public String file_type=null;
	/**
	 * Static, so reading a file in one instance changes how every extract helper parses lines
	 * afterwards, including lines for other instances.
	 */
	public static boolean isShort=false;
	public String object_class=null;
	public PraatItemList items_list=null;
	
	
	
	 public PraatTextGrid()
	 {
		 items_list=new PraatItemList();
	 }
	 
	
	 /**
	  * Sample run that reads two files with encoding detection and writes one back in each layout.
	  */
	 public static void main(String args[])
	 {
		PraatTextGrid test=new PraatTextGrid();
		test.read(new File("C://Documents and Settings//user//Bureau//CIDLIGHT//dil_AB_CM_C2"),"AG_backchannels.TextGrid");
		test.write(new File("C://Documents and Settings//user//Bureau//CIDLIGHT//dil_AB_CM_C2"),"test_short.TextGrid","ooTextFile short");
		PraatTextGrid test2=new PraatTextGrid();
		test2.read(new File("C://Documents and Settings//user//Bureau//CIDLIGHT//dil_AB_CM_C2"),"AB_tokenortho.TextGrid");
		 test2.write(new File("C://Documents and Settings//user//Bureau//CIDLIGHT//dil_AB_CM_C2"),"test.TextGrid","ooTextFile");
			
	
	 }

	public void write(File file_directory,String file_name,String file_format,String file_encoding)
	{
		items_list.writeInFile(file_directory, file_name, file_format, file_encoding);
	}
	
	public void write(File file_directory,String file_name,String file_format)
	{
		items_list.writeInFile(file_directory,file_name, file_format);
	}
	
	/**
	 * Splits a single File into its parent directory and name for the three-argument overload.
	 */
	public void write(File file,String file_format)
	{
		write(file.getParentFile(),file.getName(),file_format);	
	
	}
	/**
	 * Tries encodings until the first line decodes to a known file type. It starts with a null
	 * encoding (the reader's ISO-8859-1, entry 0 of FileFormat.getFileFormatArray()), then tries
	 * entries 1, 2, ... If none matches, it throws, naming the file.
	 */
	public String searchFileEncodingFormat(File file_directory,String file_name)
	{
		String file_encoding=null;
		FileReader file_reader;
		boolean not_text_grid_file=true;
		String file_type=null;
		
		int i=0;
		
		// The reader is reopened on each pass with the next candidate encoding and closed at the
		// end of that pass.
		file_reader=new FileReader(file_directory,file_name);
		while(not_text_grid_file)
		{
			file_reader.open(file_encoding);
			file_type=(file_reader.ReadlnString().trim());
			file_type=file_type.replace("\uFEFF","");
			// Drops the "File type = " prefix plus the opening quote, and the closing quote. For
			// example, the trimmed line File type = "ooTextFile" is 24 characters long, so
			// substring(13,23) yields ooTextFile. A first line shorter than the prefix makes
			// substring throw before any other encoding is tried.
			file_type=file_type.substring(FILE_TYPE_EQUALS.length()+1,file_type.length()-1);
			System.out.println(file_type);
			if((file_type.equals(OOTEXTFILE_SHORT))||(file_type.equals(OOTEXTFILE)))
			{
				not_text_grid_file=false;
			}
			else
			{
				i++;
				if(i>=FileFormat.getFileFormatArray().length)
				{
					file_reader.close();
					throw new IllegalArgumentException("No known encoding reads "+new File(file_directory,file_name)+" as a Praat TextGrid");
				}
				file_encoding=FileFormat.getFileFormatArray()[i];
			}
			file_reader.close();
		}
		return file_encoding;
	}
	
	public void read(File file_directory,String file_name,String file_encoding)
	{
		FileReader file_reader=null;	
		file_reader=new FileReader(file_directory,file_name);
		if(!file_reader.exists())
		{
			// Only reports the problem; execution still goes on to open the file.
			System.err.println("File "+file_name+" not found in directory "+file_directory.getAbsolutePath());
		}
		file_reader.open(file_encoding);
		try
		{
			this.read(file_reader);
		}
		finally
		{
			file_reader.close();
		}
	}
	
	public void read(FileReader file_reader)
	{
		String string=null;
		// Strips a leading byte order mark so the prefix offsets below line up.
		string=file_reader.ReadlnString().trim().replace("\uFEFF","");
		this.file_type=string.substring(FILE_TYPE_EQUALS.length()+1,string.length()-1);
		// Must be set before the extract helpers run, because they read this static flag.
		if(file_type.equals(OOTEXTFILE_SHORT))
		{
			isShort=true;
		}
		else
		{
			isShort=false;
		}
	
		string=file_reader.ReadlnString().trim();
		// A quoted value may run over several lines, so lines are joined until one ends in a quote
		// or the file ends.
		while((!string.endsWith("\""))&&(!file_reader.isEndOfFile())){string+=file_reader.ReadlnString();string=string.trim();}
		this.object_class=extractPraatTextValue(OBJECT_CLASS_EQUALS,string);
		// Skips the line between the object class and xmin.
		string=file_reader.ReadlnString();
		string=file_reader.ReadlnString().trim();
		this.items_list.xmin=extractPraatRealValue(X_MIN_EQUALS,string);
		string=file_reader.ReadlnString();
		this.items_list.xmax=extractPraatRealValue(X_MAX_EQUALS,string);
		// The remaining lines are the tiers, parsed by the item list in this file type's layout.
		items_list.read(file_type,file_reader);
	}
	
	
	/**
	 * Encoding detection reads the first line once per candidate encoding, and then the file is
	 * opened again for the full parse.
	 */
	public void read(File file_directory,String file_name)
	{
		String file_encoding=searchFileEncodingFormat(file_directory,file_name);
		System.out.println("FE = "+file_encoding);
		
		read(file_directory,file_name,file_encoding);
	}
	
	
	public void read(File file)
	{
		read(file.getParentFile(),file.getName());
	
	}
	/**
	 * In the short layout the whole line is the quoted value, so only the two quotes are cut. In
	 * the long layout the token and the opening quote are cut as well: with the token "name = ",
	 * the line name = "words" gives words. The line must already be trimmed.
	 */
	public static String extractPraatTextValue(String token,String string)
	{
		String result=null;
		
		if(isShort)
		{
			result=string.substring(1,string.length()-1);
		}
		else
		{
			result=string.substring(token.length()+1,string.length()-1);
		}
		
		return result;
	}
	
	/**
	 * Same as the token overload, but the caller gives the prefix length directly as index.
	 */
	public static String extractPraatTextValue(int index,String string)
	{
		String result=null;
		if(isShort)
		{
			result=string.substring(1,string.length()-1);
		}
		else
		{
			result=string.substring(index+1,string.length()-1);
		}
		
		return result;
	}

	/**
	 * The long layout cuts off the token, so xmin = 0.5 gives 0.5. Double parsing tolerates
	 * surrounding whitespace. In the short layout the whole line is the number.
	 */
	public static double extractPraatRealValue(String token,String string)
	{
		double result=-1;
		
		if(isShort)
		{
			result=new Double(string.substring(0,string.length())).doubleValue();
		}
		else
		{
			result=new Double(string.substring(token.length(),string.length())).doubleValue();
		}
		
		return result;
	}
	
	/**
	 * Like the token overload, but cuts at a given index and passes the parsed value through
	 * PraatUtils.roundDouble.
	 */
	public static double extractPraatRealValue(int index,String string)
	{
		double result=-1;
		if(isShort)
		{
			result=PraatUtils.roundDouble(new Double(string.substring(0,string.length())).doubleValue());
		}
		else
		{
			result=PraatUtils.roundDouble(new Double(string.substring(index,string.length())).doubleValue());
		}
		
		return result;
	}
	
	/**
	 * Integer parsing does not accept surrounding spaces, so callers must pass trimmed lines. For
	 * example, intervals: size = 3 gives 3.
	 */
	public static int extractPraatIntValue(String token,String string)
	{
		int result=-1;
		if(isShort)
		{
			result=new Integer(string.substring(0,string.length())).intValue();
		}
		else
		{
			result=new Integer(string.substring(token.length(),string.length())).intValue();
		}
		
		return result;
	}
	
	public static int extractPraatIntValue(int index,String string)
	{
		int result=-1;
		if(isShort)
		{
			result=new Integer(string.substring(0,string.length())).intValue();
		}
		else
		{
			result=new Integer(string.substring(index,string.length())).intValue();
		}
		
		return result;
		
	}
	
	 public void addItem(PraatItem item)
	{
		this.items_list.addItem(item);
	}
	 
	 public void setItem(int index,PraatItem item)
		{
			this.items_list.setItem(index,item);
		}
	 
	 /**
	  * Returns the first tier whose class name equals class_name, or null after printing a
	  * warning.
	  */
	 public PraatItem searchItem(String class_name)
	 {
		 
		 PraatItem result=null;
		 for(int i=0;i<this.items_list.items.size();i++)
		 {
			if(this.items_list.items.get(i).getClassName().equals(class_name))
			{
				result = this.items_list.items.get(i);
				break;
			}
		 }
		 if(result==null)
			{
				System.out.println("WARNING : Tiers named "+class_name+" not found...");
			}
		 return result;
		
	 }
	 
	 /**
	  * Zero-based position in the item list. Vector.get throws for an out-of-range index.
	  */
	 public PraatItem getItem(int index)
	 {
		return this.items_list.items.get(index);
	 }
	  
	 /**
	  * Parses the whole file on every call and returns only the named tier, or null if it is
	  * absent.
	  */
	 public static PraatItem readTier(File directory,String filename,String tier_name)
	 {
		 PraatItem result;
		 PraatTextGrid text_grid=new PraatTextGrid();
		 text_grid.read(directory,filename);
		 result=text_grid.searchItem(tier_name);
		 return result;
	 }
	
	 public static PraatItem readTier(File directory,String filename,int tier_index)
	 {
		 PraatItem result;
		 PraatTextGrid text_grid=new PraatTextGrid();
		 text_grid.read(directory,filename);
		 result=text_grid.getItem(tier_index);
		 return result;
	 }
}
