package lpl.xml;

import java.util.Vector;

/**
 * Element d'un document : l'index de son nom dans le lexique, ses attributs
 * (XmlAttribute, dans l'ordre d'insertion) et ses fils (XmlElement et XmlText,
 * dans l'ordre du document).
 */
public class	XmlElement extends XmlObject
{
	/**
	 * Attributs de l'element (XmlAttribute) ; null tant qu'il n'en a aucun.
	 */
	public Vector	attributes = null;

	/**
	 * Fils de l'element (XmlElement ou XmlText).
	 */
	protected Vector<XmlObject>	child_nodes = new Vector<XmlObject>();

	public XmlElement(int name_index)
	{
		super(ELEMENT,name_index);
	}

	public int	getNameIndex() { return identifiant[1]; }

	public int	getChildNumber() { return child_nodes.size(); }

	public XmlObject	getChildNode(int index) { return child_nodes.get(index); }

	public void	addChildNode(XmlObject node) { child_nodes.add(node); }

	public void	setChildNodeAt(XmlObject node,int index) { child_nodes.set(index,node); }

	/**
	 * Insere l'element a la position donnee (ordre de Vector : objet, puis position).
	 */
	public void	insertElementAt(XmlElement element,int index) { child_nodes.insertElementAt(element,index); }

	public void	removeChildNodeAt(int index) { child_nodes.remove(index); }

	public void	removeChildNodes() { child_nodes.clear(); }

	public int	getAttributeNumber() { return (attributes == null) ? 0 : attributes.size(); }

	public XmlAttribute	getAttribute(int index) { return (XmlAttribute)attributes.get(index); }

	/**
	 * Fixe la valeur de l'attribut : un attribut de meme nom est remplace, sinon
	 * l'attribut est ajoute a la fin.
	 */
	public void	setAttribute(XmlAttribute attribute)
	{
		if(attributes == null) attributes = new Vector();
		for(int i=0;i<attributes.size();i++)
			if(((XmlAttribute)attributes.get(i)).getNameIndex() == attribute.getNameIndex())
			{
				attributes.set(i,attribute);
				return;
			}
		attributes.add(attribute);
	}

	/**
	 * Renvoie le premier fils texte de l'element, ou null.
	 */
	public XmlText	getTexteXML()
	{
		for(int i=0;i<child_nodes.size();i++)
			if(child_nodes.get(i) instanceof XmlText)
				return (XmlText)child_nodes.get(i);
		return null;
	}

	/**
	 * Copie profonde (attributs et sous-arbre) ; les index restent ceux du meme lexique.
	 */
	public XmlElement	copy()
	{
		XmlElement e = new XmlElement(getNameIndex());
		if(attributes != null)
			e.attributes = new Vector(attributes);
		for(int i=0;i<child_nodes.size();i++)
		{
			XmlObject child = child_nodes.get(i);
			if(child instanceof XmlElement)
				e.child_nodes.add(((XmlElement)child).copy());
			else
				e.child_nodes.add(((XmlText)child).copie());
		}
		return e;
	}
}
