/*
 * Reads a rules XML document through XmlParser callbacks and builds a Vector of Regle objects. A
 * defRules element starts a fresh list and each rule element appends a new Regle. Each category
 * element adds the latest id attribute value to the rule that encloses it. URL resolution and
 * parser setup work the same way as in the category parser.
 */
package talvaLio;

import java.io.DataInputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import lpl.xml.HandlerBase;
import lpl.xml.XmlParser;

/**
 * Parseur XML pour la lecture du fichier de règles.
 */
public class DefRulesParser extends HandlerBase
{
	public static final String LABEL_TAG = "label";
	public static final String COMMENT_TAG = "comment";
	public static final String TYPE_TRAITS_TAG = "type";

	/**
	 * Balises XML prises en compte par l'analyseur
	 */
	public static final String TAG_DEFRULES = "defRules";
	public static final String TAG_RULE= "rule";
	public static final String TAG_CATEGORY = "category";
	public static final String TAG_ID = "id";

    private String _graphURL;
    private XmlParser _parser;

	private Regle currentRegle;
	/**
	 * Holds Regle instances. It stays null until a defRules element starts.
	 */
	private Vector listeRegles;
	private String _label = null ;
	private String _comment = null ;
	private String _type = null ;
	/**
	 * Like the other attribute fields, this is never reset, so a category element without an id
	 * repeats the previous id.
	 */
	private String _id = null;

	/**
	 * Cette méthode donne accès à la liste des règles construite au cours
	 * de la descente de l'arbre depuis la balise &lt;defRules&gt;
	 */
	public	Vector	getListeRegles(){ return listeRegles;}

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
			if(name.equals(TAG_ID))
			{
				_id = value;
			}
	}

	public void doctypeDecl(String name, String publicId, String systemId)
	{
	}

	public void startElement(String name)
	{
		if(name.equals(TAG_DEFRULES))
		{ listeRegles = new Vector(); }
		if(name.equals(TAG_RULE))
		{
			currentRegle = new Regle();
			try{
				// Without an enclosing defRules element the list is null and the exception is
				// swallowed. currentRegle is still set, so category elements are still added to a
				// rule that is not in any list.
				listeRegles.add(currentRegle);
				}
				catch(Exception e){}
		}

		if(name.equals(TAG_CATEGORY))
		{
			// A category element outside a rule element finds currentRegle null here.
			currentRegle.addCategorie(_id);
		}
	}

	public void endElement(String name)
	{
		if(name.equals(TAG_DEFRULES))
		{}
		if(name.equals(TAG_RULE))
		{currentRegle = null;}
		if(name.equals(TAG_CATEGORY))
		{}
	}

	public void error(String errorMsg, String systemId,
				int lineNb, int columnNb)
	{
		// Any reported parse error stops parsing by throwing an unchecked Error.
		throw new Error("Error in \"" + systemId + "\", line " + lineNb + ", col " + columnNb + ": " + errorMsg);
	}

	private String strVal(String str)
	{
		return (str == null) ? (new String(" ")) : str;
	}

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
		// The path is turned into a directory-style file URL, and url is resolved against it.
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
		// The content is read from dis, and base is set on the parser before parse runs.
		_graphURL = new URL(new URL("file", null, url), url).toString();
		XmlParser parser = new XmlParser();
		parser.setHandler(this);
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
		// This has an effect only once a parse call has stored a parser.
		if (_parser != null)
			_parser._docbase = url;
		else
			System.err.println("unable to initialize parser with current path !");
	}

}
