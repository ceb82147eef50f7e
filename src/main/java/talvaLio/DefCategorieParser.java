/*
 * Reads a category-definition XML document through XmlParser callbacks and builds a Vector of
 * Categorie objects from it. startElement uses the label and type values last stored by
 * attribute(), so it relies on an element's attributes being reported before the element starts. A
 * defCategorie element starts a fresh list, each categorie element appends a new Categorie, and
 * each traits element fills in the description regex and status of the categorie that encloses it.
 */
package talvaLio;

import java.io.DataInputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import lpl.xml.HandlerBase;
import lpl.xml.XmlParser;

public class DefCategorieParser extends HandlerBase
{
	public static final String LABEL_TAG = "label";
	public static final String COMMENT_TAG = "comment";
	public static final String TYPE_TRAITS_TAG = "type";

	/**
	 * Balises XML prises en compte par l'analyseur
	 */
	public static final String TAG_DEFCATEGORIE = "defCategorie";
	public static final String TAG_CATEGORIE = "categorie";
	public static final String TAG_TRAITS = "traits";
	public static final String TAG_STATUS = "status";

    private String _graphURL;
    /**
     * Kept so that setParserDocBase can change the document base of the parser created by the last
     * parse call.
     */
    private XmlParser _parser;

	private Categorie currentCategorie;
	private Vector<Categorie> listeCategories;
	/**
	 * These hold the most recent value of each attribute and are never reset, so an element
	 * without a label attribute reuses the previous element's label.
	 */
	private String _label = null ;
	private String _comment = null ;
	private String _type = null ;

	public	Vector<Categorie>	getListeCategories(){ return listeCategories;}

	private void debug(String msg)
    {
    	System.out.println(msg);
    }

	public void	attribute(String name, String value,boolean specified)
	{
	    if(name.equals(LABEL_TAG))
	    {
	        _label = value;
	    }
	    if(name.equals(COMMENT_TAG))
	    {
	        _comment = value;
	    }
			if(name.equals(TYPE_TRAITS_TAG))
			{
				_type = value;
			}
	}

	public void doctypeDecl(String name, String publicId, String systemId)
	{
	}

	public void startElement(String name)
	{
		if(name.equals(TAG_DEFCATEGORIE))
		{ listeCategories = new Vector<Categorie>(); }
		if(name.equals(TAG_CATEGORIE))
		{
			currentCategorie = new Categorie();
			// The index is read before the add, so the first category gets index 0, the second
			// gets 1, and each index matches the category's position in the list. If no
			// defCategorie element has started, the list is null. The exception is then swallowed,
			// and the category is kept out of the list and gets no identifier.
			try{
				currentCategorie.setIndice(listeCategories.size());
				listeCategories.add(currentCategorie);
				currentCategorie.setIdentifiant(_label);}
				catch(Exception e){}
		}
	  if(name.equals(TAG_TRAITS))
		{
			// The label becomes the regex that Categorie.contient matches against. The type
			// "nonobs" marks the category as not observed, and any other value, including null,
			// marks it as observed.
			currentCategorie.setDescription(_label);
			//Gestion des traits d'observation
			currentCategorie.setStatut(_type);
		}
	}

	public void endElement(String name)
	{
		if(name.equals(TAG_DEFCATEGORIE))
		{}
		if(name.equals(TAG_CATEGORIE))
		{currentCategorie = null;}
		if(name.equals(TAG_TRAITS))
		{}
	}

	public void error(String errorMsg, String systemId,
				int lineNb, int columnNb)
	{
		// Throwing an unchecked Error aborts the whole parse at the first reported problem.
		throw new Error("Error in \"" + systemId + "\", line " + lineNb + ", col " + columnNb + ": " + errorMsg);
	}

	private String strVal(String str)
	{
		return (str == null) ? (new String(" ")) : str;
	}

	 /**
	  * Replaces a backslash with two backslashes and newline, tab, carriage return and form feed
	  * with their two-character escapes, so a tab becomes backslash-t.
	  */
	 private static final String escape(char[] ch, int len)
    {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < len; i++)
	{
	    switch (ch[i])
	    {
		case '\\': sb.append("\\\\"); break;
		case '\n': sb.append("\\n"); break;
		case '\t': sb.append("\\t"); break;
		case '\r': sb.append("\\r"); break;
		case '\f': sb.append("\\f"); break;
		default:   sb.append(ch[i]);
	    }
	}
	return sb.toString();
    }
	private static final String makeAbsoluteURL(File file, String url)
	throws MalformedURLException
	{
		// The path gets forward slashes, a trailing slash and a leading slash, so file acts as a
		// directory base. For example, C:\data with cat.xml gives file:/C:/data/cat.xml.
		String path = file.getAbsolutePath();
		String sep = System.getProperty("file.separator");
		path = path.replace(sep.charAt(0), '/') + '/';
		if (path.charAt(0) != '/') { path = '/' + path; }
		URL base = new URL("file", null, path);
		URL absolute = new URL(base, url);
		return absolute.toString();
	}

		/**
	 * Construit un parseur XML, qui fait appel aux méthodes de ce gestionnaire
	 * lors de la rencontre de bornes ouvrantes ou fermantes
	 */
	public void parse(File file, String url)throws Exception
	{
		_graphURL = makeAbsoluteURL(file, url);
		XmlParser parser = new XmlParser();
		parser.setHandler(this);
		setParser(parser);
		parser.parse(_graphURL, null, (String)null);
	}

	public void parse(String url, DataInputStream dis, URL base)
	throws Exception
	{
		// The url is resolved against a file URL built from itself. The document content comes
		// from dis, not from that URL.
		_graphURL = new URL(new URL("file", null, url), url).toString();
		XmlParser parser = new XmlParser();
		parser.setHandler(this);
		// The base is set before parsing starts, so the parser has it during the parse.
		parser._docbase = base;
		setParser(parser);
		parser.parse(_graphURL,url,dis,(String)null);
	}

	private final void setParser(XmlParser parser)
	{
		_parser = parser;
	}

	public void setParserDocBase(URL url)
	{
		// This only has an effect after a parse call has created a parser.
		if (_parser != null)
			_parser._docbase = url;
		else
			System.err.println("unable to initialize parser with current path !");
	}

}
