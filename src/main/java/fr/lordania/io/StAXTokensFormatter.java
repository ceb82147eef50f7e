/*
 * Turns token lists into StAX character events for an XML document whose root is named "document",
 * and adapts that into a writer. The nested writer builds a StAXTokensFormatter and registers it
 * as the eventer of its StAXTokensWriter base. Through that base, startDocument, tokensToXmlEvents
 * for each batch and endDocument are called to frame and fill the document. Whole-list formatting
 * delegates to a TokensFormatter; a per-token TokenFormatter is wrapped into one through
 * TokenFormatters.Token2TokensFormatter. Any instance whose event factory is still null falls back
 * to one static factory that is created lazily.
 */
package fr.lordania.io;

import fr.lordania.token.Token;
import fr.lordania.token.TokenFormatter;
import fr.lordania.token.TokenFormatters;
import fr.lordania.token.TokensFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.XMLEvent;

public class StAXTokensFormatter implements StAXTokensWriter.TokensXMLEventer {

	
	protected TokensFormatter formatter;
	/**
	 * Text emitted before a batch's formatted output; null or empty emits nothing.
	 */
	protected String beforeTokensSeparator = "\n";
	protected String afterTokensSeparator = "";
	private XMLEventFactory eventFactory;
	private static XMLEventFactory defaultXMLEventFactory;
	/**
	 * Lazily creates the shared factory on first use and returns that same object afterwards, so
	 * every instance without its own factory uses it.
	 */
	public static XMLEventFactory defaultXMLEventFactory(){
		if (defaultXMLEventFactory == null) defaultXMLEventFactory = CustomStAX.newXMLEventFactory();
		return defaultXMLEventFactory ;
	}
	
	

	public StAXTokensFormatter() {
	}
	/**
	 * A null separator or factory keeps the field default ("\n", "", or a factory resolved lazily
	 * on first use), so callers can pass null to mean "unchanged".
	 */
	public StAXTokensFormatter(TokensFormatter formatter,
			String beforeTokensSeparator, String afterTokensSeparator,
			XMLEventFactory eventFactory) {
		this.formatter = formatter;
		if (beforeTokensSeparator != null)
			this.beforeTokensSeparator = beforeTokensSeparator;
		if (afterTokensSeparator != null)
			this.afterTokensSeparator = afterTokensSeparator;
		if (eventFactory != null)
			this.eventFactory = eventFactory;
	}
	public StAXTokensFormatter(TokenFormatter formatter, String separator,
			boolean separatorAtEnd,
			String beforeTokensSeparator, String afterTokensSeparator,
			XMLEventFactory eventFactory) {
		// Wraps the per-token formatter so the rest of the class only deals with TokensFormatter.
		setFormatter(formatter, separator, separatorAtEnd);
		if (beforeTokensSeparator != null)
			this.beforeTokensSeparator = beforeTokensSeparator;
		if (afterTokensSeparator != null)
			this.afterTokensSeparator = afterTokensSeparator;
		if (eventFactory != null)
			this.eventFactory = eventFactory;
	}
	
	/**
	 * Uses the getters, so a null factory is replaced by the shared default and stored before
	 * events are built.
	 */
	public List<XMLEvent> tokensToXmlEvents(List<Token> tokens) {
		return tokensToXmlEvents(tokens, getFormatter(),
				getBeforeTokensSeparator(), getAfterTokensSeparator(), 
				getEventFactory());
	}

	@Override
	public List<XMLEvent> startDocument(String encoding) {
		if (eventFactory == null) eventFactory = defaultXMLEventFactory();
		Map<String,String> rootAttribs = null;
		// The map is always created, so the root carries no attributes when the formatter is null.
		// With a wrapped per-token formatter, the attribute value is "Token2TokensFormatter".
		rootAttribs = new HashMap<String, String>();
		if (formatter != null)
			rootAttribs.put("formatter", formatter.getClass().getSimpleName() );
		return StAXTokensWriter.startDocument(eventFactory, "document", rootAttribs, encoding);
	}

	@Override
	public List<XMLEvent> endDocument() {
		if (eventFactory == null) eventFactory = defaultXMLEventFactory();
		return StAXTokensWriter.endDocument(eventFactory, "document");
	}	
	
	
	/**
	 * Emits at most three Characters events: the before-separator, the whole formatted list, then
	 * the after-separator. Null and empty separators are both skipped. With the defaults "\n" and
	 * "", the result is exactly two events.
	 */
	public static List<XMLEvent> tokensToXmlEvents(List<Token> tokens,
			TokensFormatter formatter, 
			String beforeTokensSeparator, String afterTokensSeparator,
			XMLEventFactory eventFactory
			) {		
		List<XMLEvent> res = new ArrayList<XMLEvent>();
		if (eventFactory == null) eventFactory = defaultXMLEventFactory();
		
		if (beforeTokensSeparator != null && ! beforeTokensSeparator.isEmpty())
			res.add(eventFactory.createCharacters(beforeTokensSeparator));
		if (formatter != null)
			 res.add(eventFactory.createCharacters(formatter.format(tokens)));
		if (afterTokensSeparator != null && ! afterTokensSeparator.isEmpty())
			res.add(eventFactory.createCharacters(afterTokensSeparator));
		return res;
	}
	
	/**
	 * Formats tokens one by one, with a separator event between neighbours and one more at the end
	 * when separatorAtEnd is set. For tokens a, b, separator "," and separatorAtEnd true, the
	 * events are a , b , with the before/after separators around them. With a null formatter, only
	 * the before/after separators are emitted.
	 */
	public static List<XMLEvent> tokensToXmlEvents(List<Token> tokens,
			TokenFormatter formatter, String separator, boolean separatorAtEnd,
			String beforeTokensSeparator, String afterTokensSeparator, 
			XMLEventFactory eventFactory
			) {
		List<XMLEvent> res = new ArrayList<XMLEvent>();
		if (eventFactory == null) eventFactory = defaultXMLEventFactory();
		
		if (beforeTokensSeparator != null && ! beforeTokensSeparator.isEmpty())
			res.add(eventFactory.createCharacters(beforeTokensSeparator));
		if (formatter != null) {
			boolean first = true;
			for (Token token: tokens) {
				if (first) first = false;
				else if (separator != null && ! separator.isEmpty())
					res.add(eventFactory.createCharacters(separator));
				res.add(eventFactory.createCharacters(formatter.format(token)));
			}
			if (separatorAtEnd && separator != null && ! separator.isEmpty())
					res.add(eventFactory.createCharacters(separator));
		}
		if (afterTokensSeparator != null && ! afterTokensSeparator.isEmpty())
			res.add(eventFactory.createCharacters(afterTokensSeparator));
		return res;
	}

	public TokensFormatter getFormatter() {
		return formatter;
	}

	public void setFormatter(TokensFormatter formatter) {
		this.formatter = formatter;
	}
	public void setFormatter(TokenFormatter formatter, 
			String separator, boolean separatorAtEnd) {
		// The separator and end flag are baked into the wrapper, so changing them later means
		// calling this again.
		this.formatter = new TokenFormatters.Token2TokensFormatter
				(formatter, separator, separatorAtEnd);
	}
	public void setFormatter(TokenFormatter formatter, 
			String tokenSeparator, String endSeparator) {
		this.formatter = new TokenFormatters.Token2TokensFormatter
				(formatter, tokenSeparator, endSeparator);
	}
	public String getBeforeTokensSeparator() {
		return beforeTokensSeparator;
	}

	public void setBeforeTokensSeparator(String separator) {
		this.beforeTokensSeparator = separator;
	}

	public String getAfterTokensSeparator() {
		return afterTokensSeparator;
	}

	public void setAfterTokensSeparator(String afterTokensSeparator) {
		this.afterTokensSeparator = afterTokensSeparator;
	}
	
	public XMLEventFactory getEventFactory() {
		// Resolves the default lazily and keeps it, so later calls and the document start/end use
		// the same factory.
		if (eventFactory == null) eventFactory = defaultXMLEventFactory();
		return eventFactory;
	}

	public void setEventFactory(XMLEventFactory eventFactory) {
		this.eventFactory = eventFactory;
	}
	
	public static class StAXTokensFormatterWriter
			extends StAXTokensWriter
			implements TokensWriter {
		
		protected StAXTokensFormatter staxTokensFormatter;
		
		/**
		 * The base writer's eventFactory is copied into the formatter once, here, so later changes
		 * to the writer's factory are not seen by the formatter.
		 */
		public StAXTokensFormatterWriter() {
			super();
			staxTokensFormatter = new StAXTokensFormatter();
			super.setXmlEventer(staxTokensFormatter);
			staxTokensFormatter.setEventFactory(eventFactory);		
		}
		
		public StAXTokensFormatterWriter(TokensFormatter tokensFormatter) {
			super();
			// Null separators keep the "\n" and "" defaults.
			staxTokensFormatter = new StAXTokensFormatter(tokensFormatter, 
					null, null, eventFactory);
			// Registering through setXmlEventer updates both eventer references of the base
			// writer, so writeTokens and the document start/end reach this formatter.
			super.setXmlEventer(staxTokensFormatter);
		}
		
		public StAXTokensFormatterWriter(TokenFormatter tokenFormatter, 
				String separator, boolean separatorAtEnd) {
			super();
			staxTokensFormatter = new StAXTokensFormatter(tokenFormatter,
					separator, separatorAtEnd, 
					null, null, eventFactory);
			super.setXmlEventer(staxTokensFormatter);						
		}		
		
				
		public TokensFormatter getTokensFormatter() {
			return staxTokensFormatter.getFormatter();
		}
		public void setTokensFormatter(TokensFormatter tokensFormatter) {
			staxTokensFormatter.setFormatter(tokensFormatter);
		}
		public void setTokenFormatter(TokenFormatter tokenFormatter, 
				String separator, boolean separatorAtEnd) {
			staxTokensFormatter.setFormatter(tokenFormatter, separator, separatorAtEnd);
		}
		public String getBeforeTokensSeparator() {
			return staxTokensFormatter.getBeforeTokensSeparator();
		}
		public void setBeforeTokensSeparator(
				String beforeTokensSeparator) {
			staxTokensFormatter.setBeforeTokensSeparator(beforeTokensSeparator);
		}
		public String getAfterTokensSeparator() {
			return staxTokensFormatter.getAfterTokensSeparator();
		}
		public void setAfterTokensSeparator(
				String afterTokensSeparator) {
			staxTokensFormatter.setAfterTokensSeparator(afterTokensSeparator);
		}

	}
	
}
