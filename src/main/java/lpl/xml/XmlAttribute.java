package lpl.xml;

/**
 * Attribut d'un element : l'index de son nom (list_of_attribute_names) et
 * l'index de sa valeur (list_of_attribute_values, ou XmlLexicon.NULL_STRING
 * pour une valeur nulle ou vide) dans le lexique du document.
 */
public class	XmlAttribute extends XmlObject
{
	private int	value_index;

	public XmlAttribute(int name_index,int value_index)
	{
		super(ATTRIBUTE,name_index);
		this.value_index = value_index;
	}

	public int	getNameIndex() { return identifiant[1]; }

	public int	getValueIndex() { return value_index; }
}
