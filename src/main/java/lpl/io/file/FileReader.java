/*
 * Reads a file, a zip archive entry or a supplied stream, either as text lines through a
 * BufferedReader or, in the non-zero modes, as one byte array loaded whole into data and walked
 * with the line bounds deb and fin. open and OuvrirZipEntry choose the path from mode: 0 builds a
 * reader in the chosen encoding, and any other accepted mode fills the buffer. Mode 2 also runs
 * Cryptographie.decode over the buffer. Read splits lines into tab-separated fields held in ligne,
 * taking an optional leading <name> tag into nom, and the typed Read methods parse those fields or
 * whole lines. close releases every stream and, outside zip mode, the byte buffer.
 */
package lpl.io.file;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import lpl.util.cryptography.Cryptographie;

public class FileReader extends FileMode
{

private BufferedReader bufferedReader;
private BufferedInputStream bufferedInputStream;

private ZipInputStream zipInputStream;
/**
 * Start and end indices of the current line in data for the buffered modes; both are -1 before the
 * first Readln so it starts at index 0, and fin ends on the line's '\n' or on data.length.
 */
protected int deb,fin;

private String file_encoding_format;

/**
 * Charset used in text mode whenever setFileEncodingFormat was never called or was given null.
 */
public static final String DEFAULT_FILE_ENCODING = "ISO-8859-1";

/**
 * Set only by the stream constructor; tells open to skip the file lookup and keep the stream given
 * there.
 */
protected boolean isInputStream = false;


public FileReader(int _mode,File dir,String _name)
{
this(_mode,new File(dir.getPath(),_name));
}

public FileReader(int _mode,String name)
{
this(_mode,new File(name));
}

public FileReader(int _mode,File _file)
{
super(_mode,_file);
}

public FileReader(int _mode,String format,File _file)
{
// The encoding is set before opening because open reads file_encoding_format when it builds the
// text reader; a zip file goes through OuvrirZip instead.
super(_mode,_file,false);
setFileEncodingFormat(format);
if(isZip)
	OuvrirZip();
else
	open();
}

public FileReader(File _file)
{
super(_file);
// Text mode is forced after the superclass constructor has run.
mode = 0;
}

/**
	@param is InputStream
*/
public FileReader(InputStream is){
	super(0,null,false);
	// open later keeps this stream and, since mode is 0, builds the text reader on it.
	isInputStream = true;
	bufferedInputStream = new BufferedInputStream(is);	
}

public FileReader(File dir,String _name)
{this(new File(dir.getPath(),_name));}




public void open(String format)
{
setFileEncodingFormat(format);
open();
}

@Override
public void open()
{
try
	{
	if(!isInputStream){
		// A missing file leaves bufferedInputStream null, so nothing below runs and no reader or
		// buffer is set up.
		if(file.exists())
			{
			FileInputStream fis = new FileInputStream(file);
			bufferedInputStream = new BufferedInputStream(fis);
			}
        else {
			bufferedInputStream = null;
		}
	}
	if(bufferedInputStream!=null)
        {
		// mode 0 : lecture texte ; sinon lecture binaire dans data (mode 2 : donnees codees)
		if(mode==0)
			{
			if(file_encoding_format==null) 
				bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream,DEFAULT_FILE_ENCODING));
			else 
				bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream,file_encoding_format));
			}
		else
			{
			// Binary modes load the whole file at once: SetBuffer gets the file length, one read
			// fills data, and the cursor is reset so the first Readln starts at byte 0.
			SetBuffer((int)file.length());
			bufferedInputStream.read(data);
			deb = fin = -1;
			pos = 0;
			// Decoding happens in place right after loading, so every later read sees decoded
			// bytes.
			if(mode==2)
				Cryptographie.decode(data,2890843577L,7);
			}
		}
	}
catch(Exception e)
	{e.printStackTrace();}
}


@Override
protected void OuvrirZip()
{
try
	{
	// Both handles point at the same archive: zipFile gives lookup by name, while zipInputStream
	// is only stepped by OuvrirNextZipEntry to learn the next entry name.
	if(file.exists())
		{
		zipFile=new ZipFile(file);
		zipInputStream = new ZipInputStream(new FileInputStream(file));
		}
	}
catch(Exception e)
	{e.printStackTrace();}
}


public ZipEntry[] GetListZipEntry()
{
try
	{
	// The array is sized from the archive count and filled in enumeration order; with no archive
	// opened zipFile is null and the catch returns null.
	ZipEntry entries[] = new ZipEntry[zipFile.size()];
	Enumeration<? extends ZipEntry> en = zipFile.entries();
	for(int i=0;i<entries.length;i++)
		entries[i]=en.nextElement();
	return entries;
	}
catch(Exception e)
	{e.printStackTrace();
	return null;
	}
}

public int OuvrirZipEntry(int _mode,String _nom)
{
 // Mode 3 is refused with -1 before any state changes.
 if(_mode==3)
	return -1;
mode = _mode;
try
	{
	zipEntry=zipFile.getEntry(_nom);
	// The previous entry's streams are closed before switching; a name with no entry leaves
	// zipEntry null, the stream lookup throws and the method returns -1.
	if(bufferedReader!=null) bufferedReader.close();
	if(bufferedInputStream!=null) bufferedInputStream.close();
	InputStream is = zipFile.getInputStream(zipEntry);
	bufferedInputStream = new BufferedInputStream(is);
	// In text mode the reader wraps the raw entry stream is, not bufferedInputStream.
	if(_mode==0)
		{
		if(file_encoding_format==null) bufferedReader = new BufferedReader(new InputStreamReader(is,DEFAULT_FILE_ENCODING));
		else  bufferedReader = new BufferedReader(new InputStreamReader(is,file_encoding_format));
		}
	else
		{
		// The buffer size comes from the entry's declared size, so data holds the whole entry.
		SetBuffer((int)zipEntry.getSize());
		bufferedInputStream.read(data);
		deb = fin = -1;
		pos = 0;
		if(_mode==2)
			Cryptographie.decode(data,2890843577L,7);
		}
	return 0;
	}
catch(Exception e)
	{return -1;}
}

public boolean OuvrirNextZipEntry(int _mode)
{
try
	{
	// getNextEntry returns null after the last entry; the exception from reading its name is
	// reported as false, as is any failure of OuvrirZipEntry.
	return OuvrirZipEntry(_mode,zipInputStream.getNextEntry().getName())==0;
	}
catch(Exception e)
	{return false;}
}

public void FermerZipEntry()
{
// mode is reset before the test below, so the byte buffer and cursor are cleared on every call.
mode = -1;
zipEntry = null;
if(mode!=0)
	{
	data = null;
	deb = fin = -1;
	pos = 0;
	}
}

public int GetNbrZipEntry()
{
return (zipFile==null)?-1:zipFile.size();
}

public long GetSizeZipEntry()
{
return (zipEntry==null)?-1:zipEntry.getSize();
}

public long GetSizeFile()
{
return file.length();
}

public String GetNameZipEntry()
{
return (zipEntry==null)?null:zipEntry.getName();
}

public boolean exists()
{
return file.exists();
}

/**
 * Drops the rest of the current line so the next Read starts a fresh one.
 */
public void consumeLine(){
	ligne = null;
}

public boolean isEndOfFile()
{
try
	{
	// Text mode asks the reader whether more input is ready; buffered modes end when the last line
	// ran off the array or stopped on a final '\n'. Example: for "ab\n" the first Readln leaves
	// fin at 2, the last index, holding '\n', so this returns true.
	if(mode==0) return !bufferedReader.ready();
	else return fin==data.length || fin==(data.length-1) && data[fin]=='\n';
	}
catch(Exception e){e.printStackTrace();return false;}}




public void close()
{
// In zip mode the buffer is left as is; the streams are closed in any case, skipping those never
// opened.
if(mode!=0 & !isZip)
	{
	data = null;
	deb = fin = -1;
	pos = 0;
	}
try
	{
	if(bufferedInputStream!=null) bufferedInputStream.close();
	if(bufferedReader!=null) bufferedReader.close();
	if(zipInputStream!=null) zipInputStream.close();
	if(zipFile!=null) zipFile.close();
	}
catch(Exception e)
	{e.printStackTrace();}
}

private String Readln()
{
if(mode==0)
	{
	// Text mode returns null at end of input and also, after logging, on a read error.
	try{return bufferedReader.readLine();}
    catch(Exception e) 
    	{
    	System.out.println("Erreur sur le fichier : " + file);
    	e.printStackTrace();
    	return null;
    	}
    }
else
	{
    // The next line starts just past the previous '\n'. Example: data "ab\r\ncd" gives deb 0 and
    // fin 3, length 3 minus 1 for the '\r', so "ab"; then deb 4 and fin 6 = data.length, so "cd";
    // then deb 7 returns null. Bytes become text in the platform default charset.
    deb = fin+1;
    if(deb>=data.length) return null;
    fin = deb;
    while(fin<data.length && data[fin]!='\n') fin++;
	return new String(data,deb,(fin-deb) - (fin>deb && data[fin-1] == '\r'? 1 : 0));
	//le dernier caractere lu est un retour chariot CR ("\r"), on l'enleve
	}
}

// ----------------------------------------
//--------- les fonction de lecture --------
// ----------------------------------------

private String Read()
{
try
	{
	// A new line is fetched only once the previous one is used up; a leading "<name>" followed by
	// a tab is stored in nom and cut off before fields are split.
	if(ligne==null)
		{ ligne = Readln();
		if(ligne==null) return null;
		int i = ligne.indexOf('<');
		int j = ligne.indexOf('>');
		if((i==0)&&(j!=-1)&&(j+1<ligne.length())&&(ligne.charAt(j+1)=='\t'))
			{nom=ligne.substring(i+1,j);
			ligne=ligne.substring(j+2);
			}
		}
	// Example: after "<p1>\ta\t\tb" sets nom to p1, successive calls return "a", null for the
	// empty field, then "b", and the following call reads a new line.
	int index = ligne.indexOf("\t");
	String resultat;
	if(index==-1)
		{
		resultat=ligne;
		ligne=null;
		}
	else
		{
		if(index==0)
			resultat=null;
		else
			resultat=ligne.substring(0,index);
		ligne=ligne.substring(index+1);
		}
	return resultat;
	}
catch(Exception e) {e.printStackTrace();return null;}
}

public String ReadNom()
{
return nom;
}

public String ReadString()
{return Read();}

/**
 * An empty or missing field gives a null string, which the constructor rejects with an exception
 * not caught here; the same holds for the other numeric readers.
 */
public int ReadInteger()
{return new Integer(Read()).intValue();}

public float ReadFloat()
{return new Float(Read()).floatValue();}


public String ReadlnString()
{ return Readln();}

public double ReadDouble()
{ return (new Double(Read())).doubleValue();}

public int ReadlnInteger()
{ return  (new Integer(Readln())).intValue();}

public double ReadlnDouble()
{return  (new Double(Readln())).doubleValue();}

public byte[] ReadBytes()
{
try
	{
	if(mode==0)
		{
		// Text mode reads the stream in one read into an array sized from the zip entry or the
		// file length; buffered modes hand back data itself.
		byte[] octets = new byte[(int)(isZip?zipEntry.getSize():file.length())];
		bufferedInputStream.read(octets);
		return octets;
		}
	else return data;
	}
catch(Exception e)
	{e.printStackTrace(); return null;}
}

public byte[] ReadBytes(int i)
{
byte octets[] = new byte[i];
try
	{
	if(mode==0) bufferedInputStream.read(octets);
	else
		{
		// Buffered mode copies from pos and advances it; running past data lands in the catch and
		// returns null.
		for(int j=0;j<i;j++) octets[j]=data[pos++];
		return octets;
		}
	return octets;
	}
catch(Exception e)
	{e.printStackTrace(); return null;}
}

public byte ReadByte()
{
try
	{
	// Buffered mode returns the byte at pos and advances it; any failure is logged and yields -1.
	if(mode==0)
		{
		byte[] octets = new byte[1];
		bufferedInputStream.read(octets);
		return octets[0];
		}
	else return data[pos++];
	}
catch(Exception e)
	{e.printStackTrace(); return -1;}
}

// ------------------------------------------------------
//--------------------- format du fichier --------------
// ------------------------------------------------------


public String getFileFormat(){return file_encoding_format;}
    
	public void setFileEncodingFormat(String file_encoding_format) {
		this.file_encoding_format = file_encoding_format;
	}
    

}
