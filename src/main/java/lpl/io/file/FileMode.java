/*
 * Abstract base for a file source that is either a plain file or a zip archive, holding the file,
 * zip handles and a byte buffer. The three-argument constructor records the mode and, when open is
 * true, immediately calls OuvrirZip for ZIP mode or open otherwise.
 */
package lpl.io.file;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class FileMode
{
	protected File file;
	protected ZipFile zipFile;
	protected ZipEntry zipEntry;
	protected boolean isZip;
	protected int buffer;
	protected byte[] data;
	protected int pos;
	protected String nom,ligne;
		
	public static final int FICHIER=0, CRYPTAGE=2, ZIP = 3;
	protected int mode;
	public static final long clef=2890843577l;
	public static final int durete=7;
	
	protected abstract void OuvrirZip();
	public abstract void open();
	
	public FileMode(File file)
	{
		this.file = file;
	}
	
	public FileMode(int mode, File file)
	{
		this(mode,file,true);
	}
	
	public FileMode(int mode, File file, boolean open)
	{
		this.isZip	= mode==ZIP;
		this.mode = mode;
		this.file = file;	
		if(open)
		{
			if(isZip)
				 OuvrirZip();
			else
				open();
		}
	}
	
	/**
	 * Replaces the buffer with a fresh n-byte array and resets pos, nom and ligne.
	 */
	public  void SetBuffer(int n)
	{
		buffer	= n;
		data 	= new byte[n];
		pos=0;
		ligne=nom=null;
	}
}
