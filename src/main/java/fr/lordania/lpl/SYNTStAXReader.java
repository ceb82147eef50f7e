package fr.lordania.lpl;

import fr.lordania.io.CustomStAX;
import fr.lordania.io.TokensReader;
import fr.lordania.io.opts.FieldsReader;
import fr.lordania.io.opts.LayersIO;
import fr.lordania.io.opts.PackElmReader;
import fr.lordania.io.opts.StAXEventReader;
import fr.lordania.token.Token;
import fr.lordania.token.TokenFormatters;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Pattern;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tokens reader for POSTagged tokens and other features from SYNT XML.
 *  
 * This implements StAXEventReader and you can register events memory
 * by yourself with setEventMemory (but must be set before init),
 * useful for preserving all XML document infos:
 * events outside of packets are enqueued into it.
 * 
 */
public class SYNTStAXReader extends FieldsReader.FieldsReaderImpl implements TokensReader
												, FieldsReader, StAXEventReader
												, PackElmReader, LayersIO.SentencesReader {
	
	static final Logger logger = LoggerFactory.getLogger(SYNTStAXReader.class);

	XMLEventReader xmlReader;
	
	/**
	 * End event of the last read packet,
	 * reported to the events memory at the beginning of the next read
	 * as the XML event reader is not rewindable.
	 */
	protected XMLEvent lastEvent = null;
	
	/**
	 * Set this to not null (default is null) before init
	 * if you want to preserve all addressable XML document information
	 * while splitting the documents into packets.
	 */
	protected Queue<XMLEvent> eventMemory;
	
	/**
	 * Current element depth in the XML document:
	 * 0 after init, -1 when not initialized or closed.
	 */
	protected int xmlDepth = -1;
	
	XMLInputFactory xMLInputFactory;

	public static final String DEFAULT_PACKET_ELEMENT = "sample";

    public static final boolean DEFAULT_PACKET_KEEP_ELEMENT = true;

	
	/**
	 * Regular expression matching the name of the element
	 * delimiting a packet of tokens.
	 * If no packet element is found before a category,
	 * the parent of the category is used as packet.
	 */
	protected String packetElement = DEFAULT_PACKET_ELEMENT;
	
    public static final boolean DEFAULT_READ_SENTENCES = false;

    /**
	 * Keep or discard first matched packet element while reading it?
	 */
	protected boolean packetKeepElement = DEFAULT_PACKET_KEEP_ELEMENT;
	
	/**
	 * Fill UtteranceChunk for each utterance
	 */
	protected boolean readSentences = DEFAULT_READ_SENTENCES;

	public SYNTStAXReader() {
		// Each subclass below then sets its own fixed field list.
		super.setReadFields(null);
	}
	
	public static final class SYNTReaderToken extends SYNTStAXReader {
		public SYNTReaderToken() {
			super();
			super.setReadFields(TokenFormatters.FMT_TOKEN_ONLY);
		}
	}
	
	public static final class SYNTReaderMSI extends SYNTStAXReader {
		public SYNTReaderMSI() {
			super();
			super.setReadFields(TokenFormatters.FMT_MSI);
		}
	}

	public static final class SYNTReaderMSILemma extends SYNTStAXReader {
		public SYNTReaderMSILemma() {
			super();
			super.setReadFields(TokenFormatters.FMT_MSI_LEMMA);
		}
	}

	public static final class SYNTReaderPOS extends SYNTStAXReader {
		public SYNTReaderPOS() {
			super();
			super.setReadFields(TokenFormatters.FMT_POSTAG);
		}
	}

	public static final class SYNTReaderPOSLemma extends SYNTStAXReader {
		public SYNTReaderPOSLemma() {
			super();
			super.setReadFields(TokenFormatters.FMT_POSTAG_LEMMA);
		}
	}

	public static final class SYNTReaderMSIPOS extends SYNTStAXReader {
		public SYNTReaderMSIPOS() {
			super();
			super.setReadFields(TokenFormatters.FMT_MSI_POSTAG);
		}
	}

	public static final class SYNTReaderMSIPOSLemma extends SYNTStAXReader {
		public SYNTReaderMSIPOSLemma() {
			super();
			super.setReadFields(TokenFormatters.FMT_MSI_POSTAG_LEMMA);
		}
	}

	@Override
	public void init(InputStream instream) {
		// The factory is created once and reused by later init calls. DTD support is turned off
		// where the implementation accepts the property; otherwise the exception is ignored.
		if (this.xMLInputFactory == null) {
			this.xMLInputFactory = CustomStAX.newXMLInputFactory();
	    	try {
				xMLInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			} catch (IllegalArgumentException ex) {}
		}
		xmlReader = null;
		try {
			xmlReader = xMLInputFactory.createXMLEventReader(instream);
		} catch (XMLStreamException e) {
			logger.error("StAX XMLStreamException when initializing XML input : {}"
					, e.getLocalizedMessage());
			logger.debug("...", e);
		} catch (FactoryConfigurationError e) {
			logger.error("StAX FactoryConfigurationError when initializing XML input : {}"
					, e.getLocalizedMessage());
			logger.debug("...", e);
		}
		// Depth restarts at 0 for each new input.
		this.xmlDepth = 0;
	}

	private void flushLastEvent() {
		if ((lastEvent != null) && (eventMemory != null) )
			eventMemory.add(lastEvent);
		lastEvent=null;
	}
	
	@Override
	public void close() throws IOException {
		// forget / flush to memory the last readed event
		flushLastEvent();
		// close the stax xmlReader
		try {
			if (xmlReader != null)
				xmlReader.close();
		} catch (XMLStreamException e) {
			logger.error("StAX XMLStreamException when closing XML input : {}"
					, e.getLocalizedMessage());
			logger.debug("...", e);
		}
		this.xmlDepth = -1;
	}

	/* **************************************************************************
	 * Tokens Reading functions
	 */

	@Override
	public String[] nextTokensStrings() {
		// Null from nextTokens is passed on as end of input; otherwise there is one string per
		// token, in order.
		List<Token> nextTokens = nextTokens();
		if (nextTokens == null)
			return null;
		String[] nextTokensStrings = new String[nextTokens.size()];
		for (int i=0; i<nextTokens.size(); i++)
			nextTokensStrings[i] = nextTokens.get(i).string();
		return nextTokensStrings;
	}

	
	/* **************************************************************************
	 * XmlEventReader Reading of packets
	 */

	/**
	 * XmlElement stores the attributes of an XML element,
	 * keyed by local name, in document order.
	 * 
	 */
	protected static class XmlElement extends LinkedHashMap<String,Object>
	implements Map<String,Object> {
		private static final long serialVersionUID = 1L;
		public String name;
		public XmlElement(String qname) {
			this.name = qname;
		}
		/**
		 * Attributes are keyed by local name only, so two attributes with the same local name in
		 * different namespaces keep the later value.
		 */
		public XmlElement(StartElement startElement) {
			this.name = startElement.getName().getLocalPart();
			Iterator<Attribute> attributes = startElement.getAttributes();
			while(attributes.hasNext()) {
				Attribute attribute = attributes.next();
				this.put(attribute.getName().getLocalPart(),
						attribute.getValue());
			}
		}
	}

	public static final String CATEGORY = "category";

	/**
	 * Attribute holding the token string.
	 */
	public static final String CATEGORY_STRING_ATT = "form";
	
	/**
	 * Maps SYNT attribute names to the token field names passed to TokenFormatters.mapToToken.
	 */
	public final static Map<String,String> CATEGORY_ATT_FORMATS = new HashMap<String,String>();
	static {
		CATEGORY_ATT_FORMATS.put("form", "form");
		CATEGORY_ATT_FORMATS.put("pos", "label");
		CATEGORY_ATT_FORMATS.put("best-msi", "features");
		CATEGORY_ATT_FORMATS.put("lemma", "lemma");
	}
	
	/**
	 * A category counts as a token only when its form attribute is present and non-empty.
	 */
	protected static boolean categoryIsToken(XmlElement category) {
		if (category==null)
			return false;
		Object string = category.get(CATEGORY_ATT_FORMATS.get("form"));
		if ((string != null) && !string.toString().isEmpty())
			return true;
		return false;
	}
	
	protected static Token categoryToToken(XmlElement category, Collection<String> readFields) {
		return TokenFormatters.mapToToken(category, CATEGORY_ATT_FORMATS, readFields, false);
	}

	@Override
	public List<Token> nextTokens() {
		// Stores the previous packet's end tag before reading on, which keeps the memory in
		// document order.
		flushLastEvent();
		if ((xmlReader == null) || !xmlReader.hasNext())
			return null; // end of input
		
		LinkedList<XmlElement> categoriesPath = new LinkedList<XmlElement>();
		List<Token> packet = new ArrayList<Token>();
		
		int packetStartDepth = -1;
		// Local copy, because the fallback below overrides it for this packet only.
		boolean packetKeep = this.packetKeepElement;
		// A null or empty packet element disables detection, so each packet falls back to the
		// parent of its first category.
		Pattern packetElementPattern = ((this.packetElement==null)||this.packetElement.isEmpty())? null : Pattern.compile(this.packetElement);
		Token.Chunk sentenceChunk = null;
		try {
			XMLEvent event;
			while (true) { // loop until the end of the packet (we break) or the end of input
				event = xmlReader.nextEvent();
				if (event.isStartElement()) {
					// Depth handling...
					this.xmlDepth++;
					StartElement startElement = event.asStartElement();
					
					// packet Element detection
					String localName = startElement.getName().getLocalPart();
					// Packet detection runs only outside categories and before a packet has
					// started, so a matching element nested inside a packet does not restart it.
					// The pattern must match the whole local name.
					if (categoriesPath.isEmpty() && (packetStartDepth < 0)
						&& (packetElementPattern != null)) {
						if (packetElementPattern.matcher(localName).matches()) {
							packetStartDepth = this.xmlDepth;
							logger.debug("Packet start depth={}, element:{}"
									, packetStartDepth, localName);
							// When the element is not kept, its start tag is dropped here and its
							// end tag is never recorded either.
							if ((eventMemory != null) && packetKeep)
								eventMemory.add(event);
						}
					}
	
					// each category element may produce a token
					if (localName.equals(CATEGORY)) {
						XmlElement category = new XmlElement(startElement);
						// Pushed even when no token results, so the matching end tag can pop it.
						categoriesPath.push(category);
						Token token = categoryToToken(category, readFields);
						if (token != null) {
							if (readSentences) {
								// All tokens under one outermost category share a single utterance
								// chunk, which is reset when that category closes.
								if (sentenceChunk == null)
									sentenceChunk = UtteranceChunks.newUtteranceChunk();
								token = UtteranceChunks.setUtteranceChunk(token, sentenceChunk);
							}
							packet.add(token);
						}
						// Fallback when no packet element opened before the first category: the
						// category's parent becomes the packet. packetKeep is forced true because
						// the parent's start tag is already in the events memory, so its end tag
						// must be kept too.
						if (packetStartDepth < 0) {
							packetStartDepth = this.xmlDepth -1;
							packetKeep=true;
							logger.warn("Any packet before the category (packetElementName:{}), use (depth-1={}) as packet's depth"
									, packetElement, packetStartDepth);
						}
					}
					
					// if not looking for packet yet and not in, flush event
					if ((eventMemory != null)
						&& (packetStartDepth < 0)
						&& categoriesPath.isEmpty()) {
						eventMemory.add(event);
					}
					
				} else if (event.isEndElement()) {
					// if not looking for packet yet and not in, flush event
					if ((eventMemory != null)
						&& (packetStartDepth < 0)
						&& categoriesPath.isEmpty()) {
						eventMemory.add(event);
					}

					// categories path handling...
					EndElement endElement = event.asEndElement();
					String localName = endElement.getName().getLocalPart();
					if (localName.equals(CATEGORY)) {
						// Relies on well-formed XML: every category end tag has its start tag
						// pushed earlier in this call.
						XmlElement category = categoriesPath.pop();
						if (categoriesPath.isEmpty())
							sentenceChunk = null;
					}
	
					// if depth is packet finishing...
					if (categoriesPath.isEmpty() &&	(packetStartDepth >= this.xmlDepth)) {
						logger.debug("Packet end depth={} ({}), element:{}"
								, this.xmlDepth, packetStartDepth,  localName);
						if ((eventMemory != null) && packetKeep)
							this.lastEvent = event;
						this.xmlDepth--;
						break;
					}

					// Depth handling...
					this.xmlDepth--;
				} else {
					// if not looking for packet yet and not in, flush event
					if ((eventMemory != null)
						&& (packetStartDepth < 0)
						&& categoriesPath.isEmpty()) {
						eventMemory.add(event);
					}
				}
				// Input may end inside a packet; the tokens read so far are returned.
				if (!xmlReader.hasNext())
					break; // end of input
			} // read packet loop
		} catch (XMLStreamException e) {
			logger.error("StAX XMLStreamException when reading XML input : {}"
					, e.getLocalizedMessage());
			logger.debug("...", e);
			// A stream error is reported as end of input, and the tokens read so far are dropped.
			return null;
		}
		
		// An empty list, not null, is returned when a packet held no tokens but input remains;
		// null means the input is exhausted.
		return (packet.isEmpty() && !xmlReader.hasNext())? null:packet;
	}


	@Override
	public Queue<XMLEvent> getEventMemory() {
		return eventMemory;
	}

	@Override
	public void setEventMemory(Queue<XMLEvent> eventMemory) {
		this.eventMemory = eventMemory;
	}

	@Override
	public String getPacketElement() {
		return packetElement;
	}

	@Override
	public void setPacketElement(String packetElement) {
		this.packetElement = packetElement;
	}
	
	@Override
	public boolean isPacketKeepElement() {
		return packetKeepElement;
	}

	@Override
	public void setPacketKeepElement(boolean packetKeepElement) {
		this.packetKeepElement = packetKeepElement;
	}
	
	@Override
	public boolean isReadSentences() {
		return readSentences;
	}

	@Override
	public void setReadSentences(boolean readSentence) {
		this.readSentences = readSentence;
	}


	
}
