package lpl.xml;

/**
 * Gestionnaire des evenements de XmlParser, a corps vides : les sous-classes
 * redefinissent ceux qui les interessent. Les attributs d'un element sont tous
 * signales (attribute) avant son startElement.
 */
public class	HandlerBase
{
	public void	startDocument() throws Exception {}

	public void	endDocument() throws Exception {}

	public void	doctypeDecl(String name,String publicId,String systemId) throws Exception {}

	public void	attribute(String name,String value,boolean specified) throws Exception {}

	public void	startElement(String name) throws Exception {}

	public void	endElement(String name) throws Exception {}

	public void	charData(char[] ch,int start,int length) throws Exception {}

	public void	ignorableWhitespace(char[] ch,int start,int length) throws Exception {}

	public void	processingInstruction(String target,String data) throws Exception {}

	/**
	 * Erreur d'analyse : par defaut, l'analyse s'arrete.
	 */
	public void	error(String message,String systemId,int line,int column) throws Exception
	{
		throw new Exception("Error in \""+systemId+"\", line "+line+", col "+column+": "+message);
	}
}
