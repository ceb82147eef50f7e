/*
 * Builds StAX input, output and event factories, using Woodstox unless useWoodstox is false, and
 * caches each one in a static field while oneFactory is true. XMLEventWriterFilter forwards every
 * call to a wrapped writer, so a subclass overrides only what it changes.
 * CustomXMLEventWriterWoodstox uses this to rewrite the start-document event to a chosen encoding
 * and to write a newline after the start document and the DTD. Its event factory comes from
 * newXMLEventFactory when the writer is created.
 */
package fr.lordania.io;

import com.ctc.wstx.stax.WstxEventFactory;
import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.XMLEvent;

/**
 * A customized StAX environement
 * using Woodstox implementation by default.
 */
public class CustomStAX {

	/** 
	 * Event Wrapper...
	 */
	public static class XMLEventWriterFilter 
	implements XMLEventWriter {

		/**
		 * Every method of the filter forwards to this writer unchanged.
		 */
		protected final XMLEventWriter xMLEventWriter;
		public XMLEventWriterFilter(final XMLEventWriter xMLEventWriter) {
			this.xMLEventWriter = xMLEventWriter;
		}
		public void add(final XMLEvent xMLEvent)
		throws XMLStreamException {
			this.xMLEventWriter.add(xMLEvent);
		}
		public void flush()
		throws XMLStreamException {
			this.xMLEventWriter.flush();
		}
		public void close()
		throws XMLStreamException {
			this.xMLEventWriter.close();
		}
		public void add(final XMLEventReader xMLEventReader)
		throws XMLStreamException {
			this.xMLEventWriter.add(xMLEventReader);
		}
		public String getPrefix(final String uri)
		throws XMLStreamException {
			return this.xMLEventWriter.getPrefix(uri);
		}
		public void setPrefix(final String prefix, final String uri)
		throws XMLStreamException {
			this.xMLEventWriter.setPrefix(prefix, uri);
		}
		public void setDefaultNamespace(final String uri)
		throws XMLStreamException {
			this.xMLEventWriter.setDefaultNamespace(uri);
		}
		public void setNamespaceContext(final NamespaceContext namespaceContext)
		throws XMLStreamException {
			this.xMLEventWriter.setNamespaceContext(namespaceContext);
		}
		public NamespaceContext getNamespaceContext() {
			return this.xMLEventWriter.getNamespaceContext();
		}
	}

	/* Using Woodstox instead of the basic factory supplied in the 
	 * standard JDK (see com.sun.xml.internal.stream.*). */
	public static boolean useWoodstox = true;
	/**
	 * While true, the first factory built is returned on every later call, so switching
	 * useWoodstox afterwards has no effect until oneFactory is set false.
	 */
	public static boolean oneFactory = true;

	private static  XMLInputFactory oneXMLInputFactory = null;
	private static  XMLOutputFactory oneXMLOutputFactory = null;
	private static  XMLEventFactory oneXMLEventFactory = null;

	/**
	 * Provides a new XML parsing factory, using Woodstox implementation by default.
	 */
	public static XMLInputFactory newXMLInputFactory(){
		// Despite the name, this returns the shared cached factory unless oneFactory is false.
		if (oneXMLInputFactory == null || !oneFactory)
			oneXMLInputFactory = useWoodstox?
				new WstxInputFactory(): XMLInputFactory.newFactory();
		return oneXMLInputFactory;
	}

	/**
	 * Provides a new XML writing factory, using Woodstox implementation by default.
	 */
	public static XMLOutputFactory newXMLOutputFactory(){
		if (oneXMLOutputFactory == null || !oneFactory) 
			if (useWoodstox) {
				// configureForSpeed is Woodstox-specific, which is why the cast applies only in
				// this branch.
				oneXMLOutputFactory = new WstxOutputFactory();
				((WstxOutputFactory) oneXMLOutputFactory).configureForSpeed();//XXX should be an app prop
			} else 
				oneXMLOutputFactory = XMLOutputFactory.newFactory();
		return oneXMLOutputFactory;
	}

	/**
	 * Provides a new XML event factory, using Woodstox implementation by default.
	 */
	public static XMLEventFactory newXMLEventFactory(){
		if (oneXMLEventFactory == null || !oneFactory)
			oneXMLEventFactory = useWoodstox ?
				new WstxEventFactory() : XMLEventFactory.newFactory();
		return oneXMLEventFactory;
	}

	/** Adds the specified encoding if absent from startDocument. */
	public static class CustomXMLEventWriterWoodstox
	extends XMLEventWriterFilter
	implements XMLEventWriter {

		/**
		 * Created per writer from the shared factory, so it follows the useWoodstox and oneFactory
		 * settings at construction time.
		 */
		protected XMLEventFactory eventFactory = CustomStAX.newXMLEventFactory();
		protected String encoding;

		public CustomXMLEventWriterWoodstox(XMLEventWriter xMLEventWriter) {
			super(xMLEventWriter);
		}

		@Override
		public void add(XMLEvent xMLEvent) 
		throws XMLStreamException {
			final int type = xMLEvent.getEventType();
			switch (type) {
			case XMLEvent.START_DOCUMENT :
				StartDocument startDocument = (StartDocument)xMLEvent;
				// With encoding "UTF-8", a start document declaring "utf-8" is kept because the
				// comparison ignores case; one declaring "ISO-8859-1" or none is replaced by a new
				// event with "UTF-8" and the original version and standalone flag. A null encoding
				// leaves the event untouched.
				if (encoding!=null && (
						!startDocument.encodingSet() || !encoding.equalsIgnoreCase(startDocument.getCharacterEncodingScheme())))
					xMLEvent = eventFactory.createStartDocument(encoding, startDocument.getVersion(),startDocument.isStandalone());
				/* falls through: a newline follows the start document too */
			case XMLEvent.DTD :
				xMLEventWriter.add(xMLEvent);
				xMLEventWriter.add(newline());
				break;
			default :
				xMLEventWriter.add(xMLEvent);
			}
		}

		protected XMLEvent newline() {
			// The newline is ignorable whitespace, so it only affects layout, not document
			// content.
			return eventFactory.createIgnorableSpace("\n");
		}

		public String getEncoding() {return encoding;}
		public void setEncoding(String encoding) {this.encoding = encoding;}

	}
	//TODO : add other implementations
}
