/*
 * Resolves a set of application folders and stores them in public static fields. Constructing any
 * DefaultPath therefore rewrites the paths that every other class reads, and the last constructor
 * call wins. The top folder comes either from this class's relative package path or from the
 * caller, and lib, Temp, Programme and the Ressource subtree are resolved under it. The static
 * helpers reduce a qualified class name to its simple name and turn a platform path into a file
 * URL.
 */
package lpl.io.file;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.filechooser.FileSystemView;

public class DefaultPath
{
    private static int profondeurMaximum = 5;
    static public File RESSOURCE = null;
    static public File RESSOURCE_LOCAL = null;
    static public File PROGRAMME = null;
   
    static public File TEMPORAIRE_LOCAL = null;
    static public File LIB_LOCAL = null;
    static public File TOP = null;
    static public File LANGUE = null;
    static public File BUREAU_LOCAL = null;
    
    
    private FileSystemView FSV;

    
    /**************************************************************************/
    // Constructor.
    /**************************************************************************/
    
	public DefaultPath()
	{
		// Starts from the relative path lpl/io/file/DefaultPath.class and climbs five parent
		// levels with FileSystemView to reach TOP; every other folder is a child of TOP, with
		// Bureau and Langues nested under Ressource.
		File self;
		
		FSV                                  = FileSystemView.getFileSystemView();
		self               					 = new File("lpl"+File.separator+"io"+File.separator+"file","DefaultPath.class");
		DefaultPath.TOP  	    			 = FSV.getParentDirectory(FSV.getParentDirectory(FSV.getParentDirectory(FSV.getParentDirectory(FSV.getParentDirectory(self)))));
		DefaultPath.LIB_LOCAL    	         = FSV.getChild(DefaultPath.TOP,"lib");
		DefaultPath.RESSOURCE_LOCAL   		 = FSV.getChild(DefaultPath.TOP,"Ressource");
		DefaultPath.TEMPORAIRE_LOCAL   		 = FSV.getChild(DefaultPath.TOP,"Temp");
		DefaultPath.BUREAU_LOCAL   		     = FSV.getChild(DefaultPath.RESSOURCE_LOCAL,"Bureau");
		DefaultPath.LANGUE   		         = FSV.getChild(DefaultPath.BUREAU_LOCAL,"Langues");
		DefaultPath.RESSOURCE      		 	 = FSV.getChild(DefaultPath.TOP,"Ressource");
		DefaultPath.PROGRAMME    			 = FSV.getChild(DefaultPath.TOP,"Programme");
		
		
	}
   
	
	
	/**
	 * Delegates with Ressource as the resource folder, so RESSOURCE and RESSOURCE_LOCAL end up at
	 * the same place.
	 */
	public DefaultPath(File topFile)
	{
		this(topFile,"Ressource");
   }

	/**************************************************************************/
	/**************************************************************************/
	
	public DefaultPath(File topFile,String ressourceFolder)
	{
		DefaultPath.LIB_LOCAL    	       		 	= new File(topFile,"lib");
		DefaultPath.RESSOURCE_LOCAL   		  		= new File(topFile,"Ressource");
		DefaultPath.TEMPORAIRE_LOCAL   		  		= new File(topFile,"Temp");
		DefaultPath.BUREAU_LOCAL   		  			= new File(DefaultPath.RESSOURCE_LOCAL,"Bureau");
		DefaultPath.LANGUE   		         		= new File(DefaultPath.BUREAU_LOCAL,"Langues");
		DefaultPath.TOP    		     		 		= topFile;
		// Only RESSOURCE follows ressourceFolder; RESSOURCE_LOCAL, Bureau and Langues stay under
		// Ressource, e.g. top /app with Res2 gives RESSOURCE /app/Res2 but LANGUE
		// /app/Ressource/Bureau/Langues.
		DefaultPath.RESSOURCE      		 	 		= new File(topFile,ressourceFolder);
		DefaultPath.PROGRAMME    			 		= new File(topFile,"Programme");
		
	}
				
	

	/**************************************************************************/
	/**************************************************************************/

    static public String getClassName(Class classe)
	{
    	String name,resultat;
    	
    	name		= classe.getName();
    	resultat    = new String("");
    	
		// Restarts the result at every dot, so only the text after the last dot survives:
		// lpl.io.file.DefaultPath gives DefaultPath.
		for(int i=0;i<name.length();i++)
			if(name.charAt(i)=='.')
				resultat = new String("");
			else
				resultat += name.charAt(i);
		
		return resultat;
	}
	
	
	/**************************************************************************/
	/**************************************************************************/
    
    public static URL getURL(String path) throws MalformedURLException
    {
    	String StringSeparator;
    	
		StringSeparator = System.getProperty("file.separator");
		// The trailing slash is added before the first-character check, so an empty path becomes /
		// instead of failing; on Windows C:\data becomes /C:/data/ and yields file:/C:/data/.
		path	        = path.replace(StringSeparator.charAt(0),'/')+'/';
		
		if(path.charAt(0)!='/')
			path  		= "/"+path;
		
        return new URL("file", null, path);
    }
    
	/**************************************************************************/
	/**************************************************************************/
    
    public static URL getURL(File dir,String path) throws MalformedURLException
    {
        return getURL(dir.getAbsolutePath()+File.separator+path);
    }
}
