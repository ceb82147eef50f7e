package lpl.xml;

public class	XmlObject
{
	public static final int ELEMENT = 0;
	public static final int ATTRIBUTE = 1;
	public static final int TEXT = 2;

	/**
	 * Slot 0 holds the type (ELEMENT, ATTRIBUTE or TEXT), and slot 1 holds the index within the
	 * structure.
	 */
	public int[] identifiant = new int[2];
	/**
	 * Pour créer un XmlObject, il faut un type d'objet et son indice dans la
	 * structure.
	 */
	public XmlObject(int type,int indice)
	{
		identifiant[0] = type;
		identifiant[1] = indice;
	}
	public int getType() { return identifiant[0]; }
}
