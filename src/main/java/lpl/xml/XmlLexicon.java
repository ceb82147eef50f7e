package lpl.xml;

import java.util.Vector;

import lpl.util.tree.CharTree;

/**
 * Cette classe contient le lexique de tous les noms et de toutes les valeurs
 * rencontrées lors de l'analyse d'un document xml.
 * Elle regroupe l'ensembles de ces lexiques et fournit les fonctions permettant
 * d'enrichir les xml tout en fournissant les index nécéssaires aux objets xml 
 * pour pointer vers leurs attributs, leurs éléments parents etc.
 */
public class	XmlLexicon
{

    /**
     * La valeur -1 est réservée pour le signalement d'erreur de chaines non
     * trouvées
     */
    public static final int STRING_NOT_FOUND = -1;

    /**
     * La valeur -2 est utilisée pour indiquer que la chaine indiquée est nulle.
     */
    public static final int NULL_STRING = -2;


    /**
     * Lexique des noms d'éléments
     */
    public Vector list_of_element_names = new Vector();

    /**
     * Lexique des noms d'attributs rencontrés
     */
    public Vector list_of_attribute_names = new Vector();

    /**
     * Lexique des valeurs d'attributs rencontrés (lexique attaché aux attributs
     * de la stctructure)
     */
    public Vector list_of_attribute_values = new Vector();

    /**
     * Arbre de préfixes attaches aux valeurs d'attributs
     */
    public CharTree	avaleurAttributs = new CharTree();

    /**
     * Lexique des valeurs de textes rencontrées (lexique associé aux objets
     * XmlText)
     */
    public Vector valeurTextes = new Vector();

    /**
     * Arbre de préfixes attaché aux valeurs de textes
     */
    public CharTree avaleurTextes = new CharTree();

    public XmlLexicon()
    {
    }

    /**
     * Ajoute le nom d'élément indiqué et retourne l'index correspondant
     */
	public int	addElementName(String name)
	{
		// Linear scan, so each name is stored once and a repeated name gets back the index of its
		// first insertion. For example, "a", "b", "a" give 0, 1, 0.
		for(int i=0;i<list_of_element_names.size();i++)
			if(name.equals((String)list_of_element_names.get(i)))
				return i;
		list_of_element_names.add(name);
		return list_of_element_names.size()-1;
	}
	/**
	 * Ajoute le nom d'attribut spécifié et retourne son index.
	 * On peut sans problème redéclarer un attribut déjà rencontré.
	 * La valeur <code>STRING_NOT_FOUND</code> n'est jamais retournée.
	 * @param name le nom de l'attribut
	 */
	public int	addAttributeName(String name)
	{
		for(int i=0;i<list_of_attribute_names.size();i++)
			if(name.equals((String)list_of_attribute_names.get(i)))
				return i;
		list_of_attribute_names.add(name);
		return list_of_attribute_names.size()-1;
	}

	/**
	 * Ajoute la valeur donnée dans le lexique des valeurs d'attributs si elle
	 * n'y est pas déjà et renvoie l'index de sa place.
	 * @param value 	valeur de l'attribut dans le document
	 * @return 			index de la valeur dans le lexique
	 */
	public int	addAttributeValue(String value)
	{
	    // Null or empty values are never stored. They get NULL_STRING (-2), which
	    // getAttributeValue turns back into null.
	    if(value == null || value.length() == 0)
            return NULL_STRING;
	    // Each value is inserted from the root. Afterwards the current node is the node reached by
	    // the value's last character, and its data holds the value's index.
	    avaleurAttributs.upToRootNode();
	    // A true result means the value is already known. Its stored index is returned and the
	    // vector is left unchanged.
	    if(avaleurAttributs.addBranch(value.toCharArray()))
	            return ((Integer)avaleurAttributs.getCurrentNode().getData()).intValue();
	    // A new value takes the next vector index, and that index is recorded on its end node so
	    // later lookups find it. For example, "x", "y", "x" give 0, 1, 0.
	    list_of_attribute_values.add(value);
	    avaleurAttributs.getCurrentNode().setData(new Integer(list_of_attribute_values.size()-1));
	    return list_of_attribute_values.size()-1;
	}

	/**
	 * Ajoute la valeur donnée dans le lexique des valeurs textuelles si elle
	 * n'y est pas déjà et renvoie l'index de sa place.
	 * @param value 	valeur textuelle
	 * @return 			index
	 */
	public int	addTextValue(String value)
	{
		if(value == null || value.length() == 0)
			return NULL_STRING;

		avaleurTextes.upToRootNode();
		if(avaleurTextes.addBranch(value.toCharArray()))
			return ((Integer)avaleurTextes.getCurrentNode().getData()).intValue();
		valeurTextes.add(value);
		avaleurTextes.getCurrentNode().setData(new Integer(valeurTextes.size()-1));
		return valeurTextes.size()-1;
	}

	public	String	geElementName(XmlElement e)
	{
		if(e == null) return null;
		// The element's name index must come from addElementName on this lexicon, or Vector.get
		// throws.
		return (String)list_of_element_names.get(e.getNameIndex());
	}
	public	String	getText(XmlText t)
	{
		if(t == null) return null;
		// A text built from a null or empty value carries NULL_STRING, so it is returned as null
		// instead of being used as an index.
		if(t.getIndiceTexte() == NULL_STRING) return null;
		return (String)valeurTextes.get(t.getIndiceTexte());
	}
	/**
	 * Renvoie le nom de l'attribut.
	 * @param a atribut à nommer
	 */
	public	String	getAttributeName(XmlAttribute a)
	{
		if(a == null) return null;
		return (String)list_of_attribute_names.get(a.getNameIndex());
	}
	/**
	 * Renvoie la valeur de l'attribut.
	 * @param a atribut
	 */
	public	String	getAttributeValue(XmlAttribute a)
	{
		if(a == null) return null;
		if(a.getValueIndex() == NULL_STRING) return null;
		return (String)list_of_attribute_values.get(a.getValueIndex());
	}

	/**
	 * Renvoie l'index du nom d'attribut donné
	 */
	public	int	getAttributeIndex(String name)
	{
		// Lookup only: unlike addAttributeName, an unknown name is not added, and STRING_NOT_FOUND
		// (-1) is returned.
		for(int i=0;i<list_of_attribute_names.size();i++)
			if(name.equals((String)list_of_attribute_names.get(i)))
				return i;
		return STRING_NOT_FOUND;
	}

}
