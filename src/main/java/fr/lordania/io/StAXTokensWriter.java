/*
 * Writes token lists as XML through a queue-based StAX writer: each batch is converted to events
 * by a TokensXMLEventer and handed to the inherited write. If no eventer was supplied, a fallback
 * is built lazily. It writes a newline, then each token's string followed by a newline, inside a
 * root element named by DEFAULT_ROOT.
 */
package fr.lordania.io;

import fr.lordania.token.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StAXTokensWriter extends StAXQueueWriter implements TokensWriter, Writer.OutCharset {
	final Logger logger = LoggerFactory.getLogger(StAXTokensWriter.class);
	
	protected TokensXMLEventer tokensXmlEventer;

	public StAXTokensWriter( ) {
		super();
	}
		
	/**
	 * Passes the eventer to the base class and keeps a typed reference, so both views hold the
	 * same object.
	 */
	public StAXTokensWriter(TokensXMLEventer tokensXmlEventer) {
		super(tokensXmlEventer);
		this.tokensXmlEventer = tokensXmlEventer;
	}

	@Override
	public TokensXMLEventer getXmlEventer() {
		if (tokensXmlEventer == null) {
			// The fallback reads the inherited eventFactory at call time. For tokens "a" and "b"
			// it yields the events "\n", "a", "\n", "b", "\n".
			tokensXmlEventer = new TokensXMLEventer() {
				@Override
				public List<XMLEvent> tokensToXmlEvents(List<Token> tokens) {
					List<XMLEvent> res = new ArrayList<XMLEvent>();
					res.add(eventFactory.createCharacters("\n"));
					for (Token token: tokens) {
						res.add(eventFactory.createCharacters(token.string()));
						res.add(eventFactory.createCharacters("\n"));
					}
					return res;
				}
				@Override
				public List<XMLEvent> startDocument(String encoding) {
					return StAXTokensWriter.startDocument(eventFactory, DEFAULT_ROOT , null, encoding);
				}
				@Override
				public List<XMLEvent> endDocument() {
					return StAXTokensWriter.endDocument(eventFactory, DEFAULT_ROOT );
				}
			};
		}
		return tokensXmlEventer;
	}

	public void setXmlEventer(TokensXMLEventer tokensXmlEventer) {
		// Sets the inherited untyped eventer and the typed field together, so that document
		// framing and token conversion use the same object.
		xmlEventer = tokensXmlEventer;
		this.tokensXmlEventer = tokensXmlEventer;
	}

	@Override
	public void writeTokens(List<Token> tokens) throws IOException {
		TokensXMLEventer eventer = getXmlEventer();
		if ( eventer == null ) {
			logger.error("StAX : the TokensXMLEventer is null");
			super.write();
		}
		else super.write(eventer.tokensToXmlEvents(tokens));
		
	}

	public static interface TokensXMLEventer 
			extends StAXWriter.XMLEventer {
		List<XMLEvent> tokensToXmlEvents(List<Token> tokens);
	}

	
	public static final String DEFAULT_ROOT = "document";
	
	
}
