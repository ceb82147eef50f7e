package lpl.xml;

public class	XmlText extends XmlObject
{
	public XmlText(int indice)
	{
		super(TEXT,indice);
	}
	public XmlText copie()
	{
		// The copy keeps only the index, so it refers to the same lexicon string.
		return new XmlText(identifiant[1]);
	}

	/**
	 * Renvoie l'indice permettant de retrouver la chaine dans l'objet XmlLexicon
	 */
	public int getIndiceTexte() { return identifiant[1]; }
}
