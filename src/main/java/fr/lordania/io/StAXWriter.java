package fr.lordania.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EntityDeclaration;
import javax.xml.stream.events.XMLEvent;

import org.codehaus.stax2.ri.evt.EntityDeclarationEventImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StAX XML writer.
 */
public class StAXWriter implements Writer, Writer.OutCharset {

	/**
	 * Empty prefix and URI put elements in no namespace. They apply to every element and attribute
	 * built by the add* methods, but not to the root element written through the XMLEventer.
	 */
	final Logger logger = LoggerFactory.getLogger(StAXWriter.class);

	// Indentation :
	protected int indentLevel = 0;

	/** True once the document start has been written. */
	protected boolean startedDocument = false;

	protected XMLEventWriter xmlWriter;
	/**
	 * Initialized at declaration, before any constructor body runs, so the constructors can hand
	 * this same factory to their XMLEventerImpl.
	 */
	protected XMLEventFactory eventFactory = CustomStAX.newXMLEventFactory();
	protected XMLEventer xmlEventer;

	/**
	 * Created lazily by the first init and reused by later calls.
	 */
	XMLOutputFactory xMLOutputFactory;
	/** Null : default charset. */
	protected String encoding = null;
	protected String stylesheetHRef = null;

	public static final String STYLESHEET_PI = "xml-stylesheet";
	public static final String STYLESHEET_TYPE_ATT = "type";
	public static final String STYLESHEET_TYPE_VALUE = "text/xsl";
	public static final String STYLESHEET_HREF_ATT = "href";

	public static final String DEF_NEWLINE = "\n";
	public static final String DEF_INDENT = "\t";

	protected String newline = DEF_NEWLINE;
	/**
	 * A null or empty indent turns off indentation, but newlines are still written unless newline
	 * is also null or empty.
	 */
	protected String indent = DEF_INDENT;

	protected String prefix = "";
	protected String namespaceUri = "";

	/** Could be Woodstox specific. */
	protected Map<String, EntityDeclaration> entityDeclarations = new HashMap<>();

	/*
	 * DOCUMENT START AND END EVENTS.
	 */
	// <editor-fold defaultstate="collapsed" desc="Document start and end events">
	public static final List<XMLEvent> startDocument(XMLEventFactory eventFactory, String root, Map<String, String> attributes, String encoding) {
		return startDocument(eventFactory, root, attributes, encoding, null);
	}

	public static final List<XMLEvent> startDocument(XMLEventFactory eventFactory, String root, Map<String, String> attributes, String encoding, String docType) {
		List<XMLEvent> res = new ArrayList<>();
		
		// When no encoding is set, the declaration names the platform default charset, so it
		// always carries an encoding.
		res.add(eventFactory.createStartDocument(encoding != null ? encoding : Charset.defaultCharset().name()));
		// The DTD text is built literally: docType "html" gives "<!DOCTYPE html>".
		if (docType != null)
			res.add(eventFactory.createDTD("<!DOCTYPE " + docType + ">"));

		// Root element with its attributes :
		Iterator<Attribute> itAttrs = null;
		// A null or empty map gives a null iterator, and the root has no attributes. Attribute
		// order follows the map's iteration order.
		if (attributes != null && !attributes.isEmpty()) {
			ArrayList<Attribute> attrs = new ArrayList<>();
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				attrs.add(eventFactory.createAttribute("", "", attribute.getKey(), attribute.getValue()));
			}
			itAttrs = attrs.iterator();
		}
		// The root always uses an empty prefix and URI, whatever prefix and namespaceUri the
		// writer holds.
		res.add(eventFactory.createStartElement("", "", root, itAttrs, null));
		return res;
	}

	public static final List<XMLEvent> endDocument(XMLEventFactory eventFactory, String root) {
		List<XMLEvent> res = new ArrayList<>();

		res.add(eventFactory.createEndElement("", "", root));

		// end of document
		res.add(eventFactory.createEndDocument());

		return res;
	}

	protected static class XMLEventerImpl implements XMLEventer {

		XMLEventFactory eventFactory;
		String root;
		Map<String, String> attributes;
		String docType;

		@Override
		public List<XMLEvent> startDocument(String encoding) {
			return StAXWriter.startDocument(eventFactory, root, attributes, encoding, docType);
		}

		@Override
		public List<XMLEvent> endDocument() {
			return StAXWriter.endDocument(eventFactory, root);
		}

		public XMLEventerImpl(XMLEventFactory eventFactory, String root, Map<String, String> attributes, String docType) {
			this.eventFactory = eventFactory;
			this.root = root;
			this.attributes = attributes;
			this.docType = docType;
		}

		/**
		 * docType stays null here, so no DOCTYPE is written.
		 */
		public XMLEventerImpl(XMLEventFactory eventFactory, String root, Map<String, String> attributes) {
			this.eventFactory = eventFactory;
			this.root = root;
			this.attributes = attributes;
		}

		/**
		 * Builds its own event factory and does not share the writer's.
		 */
		public XMLEventerImpl(String root, Map<String, String> attributes) {
			this.eventFactory = CustomStAX.newXMLEventFactory();
			this.root = root;
			this.attributes = attributes;
		}
	}
	
	/**
	 * Supplies the events that open and close the document. endDocument must close the same root
	 * element that startDocument opened.
	 */
	public interface XMLEventer {

		/** Start the document and open the root element. */
		List<XMLEvent> startDocument(String encoding);

		List<XMLEvent> endDocument();
	}

	public static XMLEventer createXMLEventer(String root, Map<String, String> attribute) {
		return new XMLEventerImpl(root, attribute);
	}

	protected XMLEventer getXmlEventer() {
		return xmlEventer;
	}
	// </editor-fold>

	/*
	 * WRITER.
	 */
	/** This constructor is only for internal initialization... */
	protected StAXWriter() {
		// Default root element name "StAX", with no attributes.
		this("StAX", null);
	}

	public StAXWriter(String root, Map<String, String> attribute) {
		this.xmlEventer = new XMLEventerImpl(eventFactory, root, attribute);
	}

	public StAXWriter(String root, Map<String, String> attribute, String dtd) {
		this.xmlEventer = new XMLEventerImpl(eventFactory, root, attribute, dtd);
	}

	public StAXWriter(XMLEventer xmlEventer) {
		this.xmlEventer = xmlEventer;
	}

	// <editor-fold defaultstate="collapsed" desc="Writer">
	@Override
	public void init(OutputStream outstream) throws IOException {
		try {
			if (xMLOutputFactory == null)
				xMLOutputFactory = CustomStAX.newXMLOutputFactory();
			// On a StAX or factory error the failure is logged and rethrown as an IOException.
			xmlWriter = new CustomStAX.CustomXMLEventWriterWoodstox(encoding != null ? xMLOutputFactory.createXMLEventWriter(outstream, encoding) : xMLOutputFactory.createXMLEventWriter(outstream));
			if (encoding != null)
				((CustomStAX.CustomXMLEventWriterWoodstox)xmlWriter).setEncoding(encoding);
		} catch (XMLStreamException e) {
			logger.error("StAX XMLStreamException when initializing XML output : {}", e.getLocalizedMessage());
			logger.debug("...", e);
			throw new IOException(e);
		} catch (FactoryConfigurationError e) {
			logger.error("StAX FactoryConfigurationError when initializing XML output : {}", e.getLocalizedMessage());
			logger.debug("...", e);
			throw new IOException(e);
		}
		// Reset so the next write emits the start document and root again. This lets one writer be
		// reused on a new stream.
		indentLevel = 0;
		startedDocument = false;
	}

	@Override
	public void close() throws IOException {
		// The root end element and end document must be added before the event writer is closed.
		closeDocument();
		try {
			xmlWriter.close();
		} catch (XMLStreamException e) {
			logger.error("StAX XMLStreamException when closing XML output : {}", e.getLocalizedMessage());
			logger.debug("...", e);
			throw new IOException(e);
		}
		indentLevel = 0;
	}

	public void write(XMLEvent ... xmlEvents) throws IOException {
		write(Arrays.asList(xmlEvents));
	}

	/** Simple iteration, you can use your own method by overriding this one... */
	public void write(Iterable<XMLEvent> xmlEvents) throws IOException {

		// The start document and root are emitted lazily, on the first write only.
		checkStartedDocument();
			
		writeXmlEvents(xmlEvents);

	}

	protected void writeXmlEvents(Iterable<XMLEvent> xmlEvents) throws IOException {
		for (XMLEvent event : xmlEvents) {
			try {
				// A failing event is logged and skipped; the remaining events are still written,
				// unless the output stream itself failed.
				xmlWriter.add(event);
			} catch (XMLStreamException e) {
				logger.error("StAX XMLStreamException when writing XML output : {}", e.getLocalizedMessage());
				logger.debug("...", e);
				if (e.getCause() instanceof IOException)
					throw (IOException) e.getCause();
			}
		}
	}

	/**
	 * Universal check if we need to add the <em>start document</em>
	 * and the root element.
	 */
	protected void checkStartedDocument() throws IOException {
		if (!startedDocument) {
			XMLEventer xmlEventer = getXmlEventer();
			writeXmlEvents(xmlEventer.startDocument(encoding));

			// Depth is counted from inside the root. The first child at level 0 gets a newline
			// with no tab.
			indentLevel = 0;
			startedDocument = true;

		}
	}

	protected void closeDocument() throws IOException {
		checkStartedDocument();
		XMLEventer xmlEventer = getXmlEventer();
		writeXmlEvents(xmlEventer.endDocument());
	}
	// </editor-fold>

	/*
	 * Generic StAX methods :
	 */
	// <editor-fold defaultstate="collapsed" desc="Generic StAX methods">
	/*
	 * Indentation methods :
	 */
	protected List<XMLEvent> indentBeforeStartElement(List<XMLEvent> events) {
		// Every helper accepts a null list and creates one, so callers must keep the returned
		// list.
		if (events == null)
			events = new ArrayList<>();

		events.add(newline());
		events.add(indent());
		indentLevel++;
		return events;
	}

	protected List<XMLEvent> indentAfterStartElement(List<XMLEvent> events) {
		if (events == null)
			events = new ArrayList<>();

		// No indent after start
		return events;
	}

	protected List<XMLEvent> indentBeforeEndElement(List<XMLEvent> events) {
		if (events == null)
			events = new ArrayList<>();

		events.add(newline());
		// Decrement before indenting so the end tag lines up with its start tag. After a start at
		// level 1 the level is 2; the end tag drops back to 1 and gets one tab.
		indentLevel--;
		events.add(indent());
		return events;
	}

	protected List<XMLEvent> indentAfterEndElement(List<XMLEvent> events) {
		if (events == null)
			events = new ArrayList<>();

		// No indent after end
		return events;
	}

	/**
	 * An empty element does not change the depth.
	 */
	protected List<XMLEvent> indentBeforeEmptyElement(List<XMLEvent> events) {
		if (events == null)
			events = new ArrayList<>();

		events.add(newline());
		events.add(indent());
		return events;
	}

	protected List<XMLEvent> indentAfterEmptyElement(List<XMLEvent> events) {
		if (events == null)
			events = new ArrayList<>();

		// No indent after
		return events;
	}

	/** Ignorable space holding the newline string, empty if there is none. */
	protected XMLEvent newline() {
		return eventFactory.createIgnorableSpace(newline != null ? newline : "");
	}

	/** @see XMLEventFactory#createSpace(java.lang.String)
	 * @see XMLEventFactory#createIgnorableSpace(java.lang.String)
	 * @see XMLStreamConstants.SPACE
	 * @see XMLStreamConstants.CDATA
	 * @see XMLStreamConstants.CHARACTERS
	 */
	protected XMLEvent indent() {
		// Returns an empty space event rather than null, so callers can always add the result.
		if (indent == null || indent.isEmpty())
			return eventFactory.createIgnorableSpace("");
		else {
			StringBuffer indentString = new StringBuffer();
			// The unit is repeated once per level: level 2 with "\t" gives "\t\t". A level of zero
			// or below gives an empty string.
			for (int i = 0; i < indentLevel; i++)
				indentString.append(indent);
			return eventFactory.createIgnorableSpace(indentString.toString());
		}
	}

	// --------------------------------------------------------------------------
	// Procedural style StAX methods :
	// --------------------------------------------------------------------------
	// <editor-fold defaultstate="collapsed" desc="Procedural style StAX methods">
	/*
	 * Simple and mandatory document parts :
	 */
	/**
	 * Must be called before the XMLEvent is sent to the XMLEventWriter.
	 *
	 * @see XMLEventFactory#createStartDocument(java.lang.String)
	 * @see XMLEventFactory#createStartDocument()
	 * @see XMLEventFactory#createProcessingInstruction(java.lang.String, java.lang.String)
	 * @see CustomStAX#newXMLEventFactory()
	 */
	protected List<XMLEvent> addStartDocument(List<XMLEvent> events) {
		if (events == null)
			events = new ArrayList<>();

		// Start the document :
		events.add(encoding != null ? eventFactory.createStartDocument(encoding) : eventFactory.createStartDocument());

		// PIs :
		if (stylesheetHRef != null && !stylesheetHRef.isEmpty()) {
			// LinkedHashMap keeps "type" before "href" in the instruction data.
			Map<String, String> xmlstylesheet_atts = new LinkedHashMap<>();
			xmlstylesheet_atts.put(STYLESHEET_TYPE_ATT, STYLESHEET_TYPE_VALUE);
			xmlstylesheet_atts.put(STYLESHEET_HREF_ATT, stylesheetHRef);
			events = addProcessingInstruction(events, STYLESHEET_PI, xmlstylesheet_atts);
		}

		return events;
	}

	/**
	 * Must be called before the XMLEvent is sent to the XMLEventWriter.
	 *
	 * @see XMLEventFactory#createEndDocument()
	 */
	protected List<XMLEvent> addEndDocument(List<XMLEvent> events) {
		if (events == null)
			events = new ArrayList<>();

		// End the document
		events.add(eventFactory.createEndDocument());
		return events;
	}

	/*
	 * Begin of general parts of documents :
	 */
	/**
	 * Must be called before the XMLEvent is sent to the XMLEventWriter.
	 *
	 * @see CustomStAX#newXMLEventFactory
	 * @param events
	 * @see XMLEventFactory#createProcessingInstruction(java.lang.String,
	 * java.lang.String)
	 */
	protected List<XMLEvent> addProcessingInstruction(List<XMLEvent> events, String piName, Map<String, String> attributes) {
		if (events == null)
			events = new ArrayList<>();

		// Add the PI from an Attribute map :
		StringBuilder sb = new StringBuilder();
		// Add the attributes if needed :
		if (attributes != null && !attributes.isEmpty())
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				if (sb.length() > 0)
					sb.append(" ");
				// Pairs are separated by one space, and only double quotes in values are replaced.
				// Example: type="text/xsl" href="a.xsl". An empty map gives empty data.
				sb.append(attribute.getKey()).append("=").append('"').append(attribute.getValue().replaceAll("\"", "&quot;")).append('"');
			}
		events.add(eventFactory.createProcessingInstruction(piName, sb.toString()));

		return events;
	}

	/**
	 * Must be called before the XMLEvent is sent to the XMLEventWriter.
	 *
	 * @param events
	 * @param localName
	 * @param attributes
	 * @see XMLEventFactory#createStartElement(java.lang.String,
	 * java.lang.String, java.lang.String, java.util.Iterator,
	 * java.util.Iterator)
	 */
	public List<XMLEvent> addStartElement(List<XMLEvent> events, String localName, Map<String, String> attributes) {
		return addStartElement(events, localName, attributes, true, true);
	}

	public List<XMLEvent> addStartElement(List<XMLEvent> events, String localName, Map<String, String> attributes, boolean indentBefore, boolean indentAfter) {
		if (events == null)
			events = new ArrayList<>();
		// Use attributes iterators :
		Iterator<Attribute> itAttrs = null;
		if (attributes != null && !attributes.isEmpty()) {
			ArrayList<Attribute> attrs = new ArrayList<>();
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				attrs.add(eventFactory.createAttribute(prefix, namespaceUri, attribute.getKey(), attribute.getValue()));
			}
			itAttrs = attrs.iterator();
		}

		if (indentBefore)
			indentBeforeStartElement(events);
		else
			indentLevel++;
		events.add(eventFactory.createStartElement(prefix, namespaceUri, localName, itAttrs, null));
		if (indentAfter)
			indentAfterStartElement(events);

		return events;
	}

	/**
	 * Add a simple element using start element + end element, formatting elements on separate lines.
	 *
	 * @param localName
	 * @param content
	 */
	public List<XMLEvent> addElementWithText(List<XMLEvent> events, String localName, Map<String, String> attributes, String... content) {
		return addElementWithText(events, localName, attributes, false, true, content);
	}

	/**
	 * Add a simple element using start element + end element, formatting elements.
	 *
	 * @param events
	 * @param localName
	 * @param attributes
	 * @param inline Formatting inline or not
	 * @param insideLine If inline, tell the method to "format" elements inside
	 * the line and not only the whole new line.
	 * @param content
	 */
	public List<XMLEvent> addElementWithText(List<XMLEvent> events, String localName, Map<String, String> attributes, boolean inline, boolean insideLine, String... content) {
		// With the defaults (inline false, insideLine true), the start tag goes on a new indented
		// line, and the text and end tag follow on that same line.
		events = addStartElement(events, localName, attributes, !inline, !insideLine);
		// No content strings means no character events, which leaves an element with nothing
		// inside.
		addCharacters(events, content);
		addEndElement(events, localName, !insideLine, !inline);
		return events;
	}

	/**
	 * Add a simple element using start element + end element, formatting elements.
	 *
	 * @param events
	 * @param localName
	 * @param attributes
	 * @param inline
	 * @param insideLine
	 * @param insideEvents
	 */
	public List<XMLEvent> addElementWithEvents(List<XMLEvent> events, String localName, Map<String, String> attributes, boolean inline, boolean insideLine, List<XMLEvent> insideEvents) {
		// insideEvents are appended as given; their indentation is not adjusted to the current
		// depth.
		events = addStartElement(events, localName, attributes, !inline, !insideLine);
		if (insideEvents != null)
			events.addAll(insideEvents);
		addEndElement(events, localName, !insideLine, !inline);
		return events;
	}

	/**
	 *
	 * @param localName
	 * @param attributes
	 * @see javax.xml.stream.XMLStreamWriter#writeEmptyElement(java.lang.String)
	 */
	public List<XMLEvent> addEmptyElement(List<XMLEvent> events, String localName, Map<String, String> attributes) {
		if (events == null)
			events = new ArrayList<>();
		// Use attributes iterators :
		Iterator<Attribute> itAttrs = null;
		if (attributes != null && !attributes.isEmpty()) {
			ArrayList<Attribute> attrs = new ArrayList<>();
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				attrs.add(eventFactory.createAttribute(prefix, namespaceUri, attribute.getKey(), attribute.getValue()));
			}
			itAttrs = attrs.iterator();
		}

		indentBeforeEmptyElement(events);
		// Empty element : start element directly followed by its end element
		events.add(eventFactory.createStartElement(prefix, namespaceUri, localName, itAttrs, null));
		events.add(eventFactory.createEndElement(prefix, namespaceUri, localName));
		indentAfterEmptyElement(events);

		return events;
	}

	/**
	 * Must be called before the XMLEvent is sent to the XMLEventWriter.
	 *
	 * @param events
	 * @param localName
	 * @see XMLEventFactory#createEndElement(java.lang.String, java.lang.String,
	 * java.lang.String)
	 */
	public List<XMLEvent> addEndElement(List<XMLEvent> events, String localName) {
		return addEndElement(events, localName, true, true);
	}

	public List<XMLEvent> addEndElement(List<XMLEvent> events, String localName, boolean indentBefore, boolean indentAfter) {
		if (events == null)
			events = new ArrayList<>();

		if (indentBefore)
			indentBeforeEndElement(events);
		else
			indentLevel--;
		events.add(eventFactory.createEndElement(prefix, namespaceUri, localName));
		if (indentAfter)
			indentAfterEndElement(events);

		return events;
	}

	/**
	 * Must be called before the XMLEvent is sent to the XMLEventWriter.
	 *
	 * Add if necessary the corresponding entity declaration.
	 *
	 * @param events
	 * @param entities
	 * @see XMLEventFactory#createEntityReference(java.lang.String)
	 * @see javax.xml.stream.events.EntityReference
	 */
	public List<XMLEvent> addEntitiesReferences(List<XMLEvent> events, String... entities) {
		if (events == null)
			events = new ArrayList<>();
		for (String entity : entities) {
			// Each reference carries the declaration cached for that name, so repeated references
			// share one declaration.
			events.add(eventFactory.createEntityReference(entity, getEntityDeclaration(entity)));
		}
		return events;
	}

	/**
	 * "getEntityDeclaration" create the entity if necessary.
	 */
	protected EntityDeclaration getEntityDeclaration(String entity) {
		// With a null map nothing is cached, and each call creates a new declaration.
		Object entityDeclaration = entityDeclarations != null ? entityDeclarations.get(entity) : null;
		if (entityDeclaration == null) {
			// The declaration is created with only the entity name and no location.
			entityDeclaration = new EntityDeclarationEventImpl(null, entity);
			if (entityDeclarations != null)
				entityDeclarations.put(entity, (EntityDeclaration) entityDeclaration);
		}
		return (EntityDeclaration) entityDeclaration;
	}

	/**
	 * @return the entityDeclarations
	 */
	protected Map<String, EntityDeclaration> getEntityDeclarations() {
		return entityDeclarations;
	}

	/**
	 * @param entityDeclarations the entityDeclarations to set.
	 * <em>Could be <strong>null</strong></em>
	 */
	protected void setEntityDeclarations(Map<String, EntityDeclaration> entityDeclarations) {
		this.entityDeclarations = entityDeclarations;
	}

	/**
	 * Must be called before the XMLEvent is sent to the XMLEventWriter.
	 *
	 * @param events
	 * @param strings
	 * @see XMLEventFactory#createCharacters(java.lang.String)
	 */
	public List<XMLEvent> addCharacters(List<XMLEvent> events, String ... strings) {
		if (events == null)
			events = new ArrayList<>();
		for (String string : strings)
			events.add(eventFactory.createCharacters(string));
		return events;
	}
	// </editor-fold>
	// </editor-fold>

	/*
	 * OutCharset :
	 */
	// <editor-fold defaultstate="collapsed" desc="OutCharset">
	@Override
	public Charset getOutCharset() {
		Charset outCharset;
		try {
			// Charset.forName throws on a null, illegal or unsupported name. Each of these falls
			// back to the platform default.
			outCharset = Charset.forName(encoding);
		} catch (Exception ex) {
			// UnsupportedCharset, IllegalCharset, IllegalArgument if encoding is null
			outCharset = Charset.defaultCharset();
		}
		return outCharset;
	}

	@Override
	public void setOutCharset(Charset encoding) {
		// A null Charset throws NullPointerException, and the stored name is left unchanged.
		this.encoding = encoding.name();
	}

	/**
	 * @param encoding a valid charset name.
	 * @throws IllegalCharsetNameException
	 * @throws UnsupportedCharsetException
	 * @throws IllegalArgumentException
	 */
	@Override
	public void setOutCharset(String encoding) throws IllegalCharsetNameException, UnsupportedCharsetException, IllegalArgumentException {
		// Validated before assigning, so an invalid name throws and keeps the previous encoding.
		Charset.forName(encoding);
		this.encoding = encoding;
	}
	// </editor-fold>

	/*
	 * Getters and Setters.
	 */
	public String getStylesheetHRef() {
		return stylesheetHRef;
	}

	public void setStylesheetHRef(String stylesheetHRef) {
		this.stylesheetHRef = stylesheetHRef;
	}

	public String getNamespacePrefix() {
		return prefix;
	}

	public void setNamespacePrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getNamespaceUri() {
		return namespaceUri;
	}

	public void setNamespaceUri(String namespaceUri) {
		this.namespaceUri = namespaceUri;
	}

	public String getNewline() {
		return newline;
	}

	public void setNewline(String newline) {
		this.newline = newline;
	}

	public String getIndent() {
		return indent;
	}

	public void setIndent(String indent) {
		this.indent = indent;
	}

	/*
	 * XML quoting.
	 */
	/**
	 * Escapes the five predefined XML entities.
	 */
	public static String xmlQuote(String s) {
		String res = s;
		// "&" must be replaced first, or the entities added later would be escaped again. "a<b"
		// gives "a&lt;b", not "a&amp;lt;b".
		res = res.replaceAll("&", "&amp;");
		res = res.replaceAll("<", "&lt;");
		res = res.replaceAll(">", "&gt;");
		res = res.replaceAll("\"", "&quot;");
		res = res.replaceAll("'", "&apos;");

		return res;
	}
}
