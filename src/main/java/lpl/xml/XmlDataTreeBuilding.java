package lpl.xml;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.ext.Locator2;

import lpl.util.vector.IntVector;

/**
 * Arbre d'un document XML (base de XmlData) : son lexique, sa racine (l'element
 * du document), un curseur (current_node, et nodes_path = racine ... courant)
 * qui sert a la construction comme au parcours, et le chargement d'un fichier.
 * Un arbre neuf n'a pas de racine : le curseur est alors au-dessus de la racine
 * et le premier ajout d'element cree celle-ci.
 */
public class	XmlDataTreeBuilding
{
	/**
	 * Lexique des noms et valeurs auxquels renvoient les index des noeuds.
	 */
	protected XmlLexicon	lexicon = new XmlLexicon();

	protected XmlElement	root_node = null;

	protected XmlElement	current_node = null;

	/**
	 * Chemin de la racine au noeud courant (XmlElement), le courant en dernier.
	 */
	protected Vector	nodes_path = new Vector();

	/**
	 * Texte du dernier noeud texte rencontre lors d'un parcours.
	 */
	protected String	text_value = null;

	/**
	 * Encodage declare du document (celui de l'ecriture).
	 */
	protected String	encoding = "ISO-8859-1";

	protected boolean	doctype = false;
	protected String	doctype_name = null;
	protected String	system_id = null;

	protected boolean	stylesheet = false;
	protected String	type_ss = null;
	protected String	href_ss = null;
	/**
	 * Contenu brut de l'instruction xml-stylesheet lue (quand type_ss est nul).
	 */
	protected String	data_ss = null;

	public XmlLexicon	getLexicon() { return lexicon; }

	public void	setEncoding(String encoding) { this.encoding = encoding; }

	public void	setStylesheetInformation(String type,String href)
	{
		stylesheet = true;
		type_ss = type;
		href_ss = href;
	}

	// ----------------------------------------
	// Noms et valeurs
	// ----------------------------------------

	public String	getElementName(XmlElement e) { return lexicon.geElementName(e); }

	public String	getAttributeName(XmlAttribute a) { return lexicon.getAttributeName(a); }

	public String	getAttributeValue(XmlAttribute a) { return lexicon.getAttributeValue(a); }

	public String	getText(XmlText t) { return lexicon.getText(t); }

	/**
	 * Valeur de l'attribut nomme de l'element, ou null s'il est absent ou vide.
	 */
	public String	getAttributeValue(XmlElement e,String name)
	{
		if(e == null || e.attributes == null) return null;
		int name_index = lexicon.getAttributeIndex(name);
		if(name_index == XmlLexicon.STRING_NOT_FOUND) return null;
		for(int i=0;i<e.attributes.size();i++)
		{
			XmlAttribute a = (XmlAttribute)e.attributes.get(i);
			if(a.getNameIndex() == name_index) return lexicon.getAttributeValue(a);
		}
		return null;
	}

	public String	getAttributeValue(String name) { return getAttributeValue(current_node,name); }

	public XmlElement	getCurrentElement() { return current_node; }

	public String	getCurrentElementName() { return getElementName(current_node); }

	/**
	 * Noms des elements du chemin courant, par exemple "/r/a".
	 */
	public String	getCurrentElementCompleteName()
	{
		String name = "";
		for(int i=0;i<nodes_path.size();i++)
			name += "/"+getElementName((XmlElement)nodes_path.get(i));
		return name;
	}

	// ----------------------------------------
	// Deplacements du curseur
	// ----------------------------------------

	public void	upToRootNode()
	{
		current_node = root_node;
		nodes_path = new Vector();
		if(root_node != null) nodes_path.add(root_node);
	}

	/**
	 * Remonte au parent ; au-dessus de la racine, ne fait rien.
	 */
	public void	up()
	{
		if(nodes_path.size() == 0) return;
		nodes_path.remove(nodes_path.size()-1);
		current_node = (nodes_path.size() == 0) ? null : (XmlElement)nodes_path.lastElement();
	}

	/**
	 * Descend sur l'element donne, fils du noeud courant (ou racine).
	 */
	public void	downToChild(XmlElement e)
	{
		nodes_path.add(e);
		current_node = e;
	}

	/**
	 * Descend sur le fils d'indice i (parmi tous les fils) du noeud courant.
	 */
	public void	downToChild(int i)
	{
		downToChild((XmlElement)current_node.getChildNode(i));
	}

	/**
	 * Descend sur le premier fils du noeud courant portant ce nom.
	 */
	public void	downToChild(String name)
	{
		for(int i=0;i<current_node.getChildNumber();i++)
			if(current_node.getChildNode(i) instanceof XmlElement &&
			   name.equals(getElementName((XmlElement)current_node.getChildNode(i))))
			{
				downToChild(i);
				return;
			}
	}

	// ----------------------------------------
	// Construction
	// ----------------------------------------

	/**
	 * Rattache l'element au noeud courant ; au-dessus de la racine, il devient la racine.
	 */
	private void	attach(XmlElement e)
	{
		if(current_node == null)
			root_node = e;
		else
			current_node.addChildNode(e);
	}

	public XmlElement	addChildElement(String name)
	{
		XmlElement e = new XmlElement(lexicon.addElementName(name.intern()));
		attach(e);
		return e;
	}

	public XmlElement	addChildElementAndDown(String name)
	{
		XmlElement e = addChildElement(name);
		downToChild(e);
		return e;
	}

	/**
	 * Rattache ce meme element (du meme lexique) au noeud courant.
	 */
	public XmlElement	addChildElement(XmlElement e)
	{
		attach(e);
		return e;
	}

	/**
	 * Rattache une copie profonde de l'element, traduite du lexique source dans celui-ci.
	 */
	public XmlElement	addChildElement(XmlLexicon source,XmlElement e)
	{
		XmlElement copy = translate(source,e,true);
		attach(copy);
		return copy;
	}

	/**
	 * Rattache une copie du nom et des attributs de l'element (sans ses fils) et la renvoie.
	 */
	public XmlElement	addChildElementWithoutSubstructure(XmlLexicon source,XmlElement e)
	{
		XmlElement copy = translate(source,e,false);
		attach(copy);
		return copy;
	}

	private XmlElement	translate(XmlLexicon source,XmlElement e,boolean deep)
	{
		XmlElement copy = new XmlElement(lexicon.addElementName(source.geElementName(e).intern()));
		for(int i=0;i<e.getAttributeNumber();i++)
		{
			XmlAttribute a = e.getAttribute(i);
			copy.setAttribute(new XmlAttribute(lexicon.addAttributeName(source.getAttributeName(a)),
					lexicon.addAttributeValue(source.getAttributeValue(a))));
		}
		if(deep)
			for(int i=0;i<e.getChildNumber();i++)
			{
				XmlObject child = e.getChildNode(i);
				if(child instanceof XmlElement)
					copy.addChildNode(translate(source,(XmlElement)child,true));
				else
					copy.addChildNode(new XmlText(lexicon.addTextValue(source.getText((XmlText)child))));
			}
		return copy;
	}

	public XmlElement	insertChildElementAt(XmlElement parent,int position,String name)
	{
		XmlElement e = new XmlElement(lexicon.addElementName(name.intern()));
		parent.insertElementAt(e,position);
		return e;
	}

	/**
	 * Ajoute le texte a l'element ; s'il finit deja par un texte, celui-ci est prolonge.
	 */
	public void	addText(XmlElement e,String text)
	{
		if(text == null || text.length() == 0) return;
		int last = e.getChildNumber()-1;
		if(last >= 0 && e.getChildNode(last) instanceof XmlText)
		{
			String previous = getText((XmlText)e.getChildNode(last));
			e.setChildNodeAt(new XmlText(lexicon.addTextValue((previous == null ? "" : previous)+text)),last);
		}
		else
			e.addChildNode(new XmlText(lexicon.addTextValue(text)));
	}

	/**
	 * Fixe l'attribut de l'element courant (une valeur deja presente est remplacee).
	 */
	public void	addAttribute(String name,String value)
	{
		addAttribute(current_node,name,value);
	}

	public void	addAttribute(XmlElement e,String name,String value)
	{
		e.setAttribute(new XmlAttribute(lexicon.addAttributeName(name),lexicon.addAttributeValue(value)));
	}

	// ----------------------------------------
	// Modifications
	// ----------------------------------------

	public void	removeChildNodes()
	{
		current_node.removeChildNodes();
	}

	/**
	 * Retire les fils du noeud courant aux positions donnees (positions d'avant le retrait).
	 */
	public void	removeChildNodesAt(Vector<Integer> positions)
	{
		removeChildNodesAt(new TreeSet<Integer>(positions));
	}

	public void	removeChildNodesAt(IntVector positions)
	{
		TreeSet<Integer> set = new TreeSet<Integer>();
		for(int i=0;i<positions.size();i++) set.add(positions.get(i));
		removeChildNodesAt(set);
	}

	private void	removeChildNodesAt(TreeSet<Integer> positions)
	{
		Iterator<Integer> it = positions.descendingIterator();
		while(it.hasNext()) current_node.removeChildNodeAt(it.next());
	}

	/**
	 * Copie qui partage le lexique, avec une copie profonde des elements ; le
	 * curseur est sur la racine.
	 */
	public XmlData	lightCopy()
	{
		XmlData copy = new XmlData();
		copy.lexicon = lexicon;
		copy.root_node = (root_node == null) ? null : root_node.copy();
		copy.encoding = encoding;
		copy.doctype = doctype;
		copy.doctype_name = doctype_name;
		copy.system_id = system_id;
		copy.stylesheet = stylesheet;
		copy.type_ss = type_ss;
		copy.href_ss = href_ss;
		copy.data_ss = data_ss;
		copy.upToRootNode();
		return copy;
	}

	// ----------------------------------------
	// Chargement
	// ----------------------------------------

	/**
	 * Charge le fichier XML (nom de fichier dans le repertoire donne) a la place de
	 * l'arbre courant, et laisse le curseur sur la racine. Les textes faits
	 * d'espaces seuls sont ignores, les morceaux de texte contigus forment un seul
	 * noeud texte. Un fichier illisible ou mal forme leve une exception qui le nomme.
	 */
	public void	loadXmlFile(File directory,String file_name)
	{
		File file = new File(directory,file_name);
		root_node = null;
		upToRootNode();
		try
		{
			javax.xml.parsers.SAXParser parser = XmlParser.newSAXParser();
			Loader loader = new Loader();
			parser.setProperty("http://xml.org/sax/properties/lexical-handler",loader);
			parser.parse(file,loader);
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException("Cannot load XML file "+file.getPath()+": "+e.getMessage(),e);
		}
		upToRootNode();
	}

	private class	Loader extends DefaultHandler2
	{
		private Locator			locator = null;
		private StringBuilder	text = new StringBuilder();

		public void	setDocumentLocator(Locator locator) { this.locator = locator; }

		public void	startDTD(String name,String publicId,String systemId)
		{
			doctype = true;
			doctype_name = name;
			system_id = systemId;
		}

		public void	processingInstruction(String target,String data)
		{
			flushText();
			if(target.equals("xml-stylesheet"))
			{
				stylesheet = true;
				type_ss = null;
				data_ss = data;
			}
		}

		public void	startElement(String uri,String localName,String qName,Attributes atts)
		{
			flushText();
			if(root_node == null && locator instanceof Locator2 && ((Locator2)locator).getEncoding() != null)
				encoding = ((Locator2)locator).getEncoding();
			addChildElementAndDown(qName);
			for(int i=0;i<atts.getLength();i++)
				addAttribute(atts.getQName(i),atts.getValue(i));
		}

		public void	endElement(String uri,String localName,String qName)
		{
			flushText();
			up();
		}

		public void	characters(char[] ch,int start,int length)
		{
			text.append(ch,start,length);
		}

		private void	flushText()
		{
			if(text.length() == 0) return;
			if(current_node != null && text.toString().trim().length() > 0)
				addText(current_node,text.toString());
			text.setLength(0);
		}

		public void	fatalError(org.xml.sax.SAXParseException e) throws SAXException
		{
			throw e;
		}
	}
}
