package lpl.xml;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.Attributes2;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Analyseur XML (SAX du JDK) qui appelle les methodes d'un HandlerBase :
 * pour chaque element, attribute() pour chacun de ses attributs, puis
 * startElement(). La DTD externe declaree par le document n'est pas chargee.
 */
public class	XmlParser
{
	/**
	 * Base des identifiants systeme relatifs (null : ils sont pris tels quels).
	 */
	public URL	_docbase = null;

	private HandlerBase	handler = new HandlerBase();

	public void	setHandler(HandlerBase handler)
	{
		this.handler = handler;
	}

	public void	parse(String systemId,String publicId,String encoding) throws Exception
	{
		parse(systemId,publicId,null,encoding);
	}

	/**
	 * Analyse le flux donne (ou, s'il est nul, le document designe par systemId).
	 */
	public void	parse(String systemId,String publicId,InputStream in,String encoding) throws Exception
	{
		if(_docbase != null && systemId != null)
			systemId = new URL(_docbase,systemId).toString();
		InputSource source = (in == null) ? new InputSource(systemId) : new InputSource(in);
		source.setSystemId(systemId);
		source.setPublicId(publicId);
		if(encoding != null) source.setEncoding(encoding);
		Adapter adapter = new Adapter();
		SAXParser parser = newSAXParser();
		parser.setProperty("http://xml.org/sax/properties/lexical-handler",adapter);
		try
		{
			parser.parse(source,adapter);
		}
		catch(SAXException e)
		{
			// Exceptions of the handler come back wrapped.
			if(e.getException() != null) throw e.getException();
			throw e;
		}
	}

	/**
	 * Analyseur SAX sans espaces de noms (noms qualifies), qui ne charge pas la
	 * DTD externe (les documents declarent des DTD absentes, comme mars.dtd).
	 */
	static SAXParser	newSAXParser() throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
		return factory.newSAXParser();
	}

	private class	Adapter extends DefaultHandler2
	{
		public void	startDocument() throws SAXException
		{
			try { handler.startDocument(); } catch(Exception e) { throw wrap(e); }
		}
		public void	endDocument() throws SAXException
		{
			try { handler.endDocument(); } catch(Exception e) { throw wrap(e); }
		}
		public void	startDTD(String name,String publicId,String systemId) throws SAXException
		{
			try { handler.doctypeDecl(name,publicId,systemId); } catch(Exception e) { throw wrap(e); }
		}
		public void	startElement(String uri,String localName,String qName,Attributes atts) throws SAXException
		{
			try
			{
				for(int i=0;i<atts.getLength();i++)
					handler.attribute(atts.getQName(i),atts.getValue(i),
							!(atts instanceof Attributes2) || ((Attributes2)atts).isSpecified(i));
				handler.startElement(qName);
			}
			catch(Exception e) { throw wrap(e); }
		}
		public void	endElement(String uri,String localName,String qName) throws SAXException
		{
			try { handler.endElement(qName); } catch(Exception e) { throw wrap(e); }
		}
		public void	characters(char[] ch,int start,int length) throws SAXException
		{
			try { handler.charData(ch,start,length); } catch(Exception e) { throw wrap(e); }
		}
		public void	ignorableWhitespace(char[] ch,int start,int length) throws SAXException
		{
			try { handler.ignorableWhitespace(ch,start,length); } catch(Exception e) { throw wrap(e); }
		}
		public void	processingInstruction(String target,String data) throws SAXException
		{
			try { handler.processingInstruction(target,data); } catch(Exception e) { throw wrap(e); }
		}
		public void	error(SAXParseException e) throws SAXException
		{
			report(e);
		}
		public void	fatalError(SAXParseException e) throws SAXException
		{
			report(e);
			throw e;
		}
		private void	report(SAXParseException e) throws SAXException
		{
			try { handler.error(e.getMessage(),e.getSystemId(),e.getLineNumber(),e.getColumnNumber()); }
			catch(Exception ex) { throw wrap(ex); }
		}
		private SAXException	wrap(Exception e)
		{
			return (e instanceof SAXException) ? (SAXException)e : new SAXException(e);
		}
	}
}
