/*
 * Wraps a Tika parser so a reader can be fed from any input stream. init fills in whatever
 * metadata, handler, parse context or parser is missing, with auto-detection as the default
 * parser. It then calls beforeParse, runs the parse and calls afterParse. IO, SAX and Tika
 * failures are logged rather than thrown, so afterParse still runs on partial or empty output. The
 * raw-text subclass collects body text and serves packets separated by blank lines. The XHTML
 * subclass writes the SAX events out as XML bytes and hands them to a StAX text reader, which
 * serves the packets.
 */
package fr.lordania.io;

import fr.lordania.io.opts.StAXEventReader;
import fr.lordania.token.AbstractTokensReader;
import fr.lordania.token.Tokens;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Queue;

import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Simple enveloppe over the generic tika (meta) parser
 */
public class TikaReader implements Reader {

	static final Logger logger = LoggerFactory.getLogger(TikaReader.class);

	/**
	 * Filled in by checkInit when null, so a parser, metadata or context set beforehand is kept
	 * across init calls.
	 */
	protected Parser tikaParser;
	/**
	 * Both nested readers replace this in beforeParse, so only the base class keeps a caller's
	 * handler; its default DefaultHandler ignores every event.
	 */
	protected ContentHandler handler;
	protected Metadata metadata;
	protected ParseContext context;

	/**
	 * Order matters: checkInit creates the context before beforeParse installs the handler that
	 * parse writes into. The caller gets no signal when parsing fails, only log entries (error
	 * message, stack trace at debug). This method does not close instream.
	 */
	public void init(InputStream instream) {
		checkInit();
		beforeParse();
		try {
			tikaParser.parse(instream, handler, metadata, context);
		} catch (IOException e) {
			logger.error("IOException when parsing input with tika :{}",

					e.getLocalizedMessage());
			logger.debug("...", e);
		} catch (SAXException e) {
			logger.error("SAXException when parsing input tika :{}",

					e.getLocalizedMessage());
			logger.debug("...", e);
		} catch (TikaException e) {
			logger.error("TikaException when parsing input :{}",

					e.getLocalizedMessage());
			logger.debug("...", e);
		}
		afterParse();
	}

	/**
	 * Hook called by {@link #init(InputStream)} after parsing; does nothing by
	 * default.
	 */
	protected void afterParse() {
	}

	/**
	 * Hook called by {@link #init(InputStream)} before parsing; does nothing
	 * by default.
	 */
	protected void beforeParse() {
	}

	/**
	 * Creates only the missing pieces, so repeated init calls reuse the same metadata, context and
	 * parser.
	 */
	private void checkInit() {
		if (metadata == null) {
			metadata = new Metadata();
		}
		if (handler == null) {
			handler = new DefaultHandler();
		}
		if (context == null) {
			context = new ParseContext();
		}
		if (tikaParser == null) {
			tikaParser = new AutoDetectParser();
		}
		// Registering the parser under Parser.class in the context lets Tika parse documents
		// embedded in the input with the same parser.
		context.set(Parser.class, tikaParser);

	}

	public void close() throws IOException {

	}

	public ContentHandler getHandler() {
		return handler;
	}

	protected void setHandler(ContentHandler handler) {
		this.handler = handler;
	}

	/**
	 * Created lazily so getInputStream(File) can use the same Metadata object that init later
	 * passes to the parser.
	 */
	public Metadata getMetadata() {
		if (metadata == null) {
			metadata = new Metadata();
		}
		return metadata;
	}

	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Passing the metadata along lets what TikaInputStream records about the file reach the parser
	 * during init.
	 */
	public static TikaInputStream getInputStream(File file, Metadata metadata)
			throws FileNotFoundException {
		TikaInputStream stream = TikaInputStream.get(file, metadata);
		return stream;
	}

	public TikaInputStream getInputStream(File file)
			throws FileNotFoundException {
		return getInputStream(file, getMetadata());
	}

	/**
	 * Null until the first init unless set explicitly.
	 */
	public ParseContext getContext() {
		return context;
	}

	public void setContext(ParseContext context) {
		this.context = context;
	}

	/**
	 * A packet is a run of non-empty lines from the extracted body text, joined with single spaces
	 * into one string. Blank lines separate packets. init must run before nextPacket or close,
	 * since textReader is created in afterParse.
	 */
	public static class TikaRawTextReader extends TikaReader implements
			TextReader, TextReader.SetOneSentencePerPacket {

		public static String INIT_LINE = AbstractTokensReader.INIT_LINE;

		public static String[] EMPTY_PACKET = Tokens.EMPTY_STRING_ARRAY;

		StringWriter textBuffer;
		BufferedReader textReader;

		/**
		 * Becomes null once the text is exhausted or a read fails; nextPacket then returns null on
		 * every later call.
		 */
		protected String lastReadLine = INIT_LINE;

		/**
		 * nextPacket never reads this; TokenizeTextReader consults it through
		 * isOneSentencePerPacket to run its sentence filter over a whole packet.
		 */
		protected boolean oneSentencePerPacket = false;

		@Override
		protected void beforeParse() {
			super.beforeParse();
			textBuffer = new StringWriter();
			setHandler(new BodyContentHandler(textBuffer));
		}

		@Override
		protected void afterParse() {
			textReader = new BufferedReader(new StringReader(
					textBuffer.toString()));
			// The buffer is dropped once its text has been copied into the line reader.
			textBuffer = null;
			lastReadLine = INIT_LINE;
			super.afterParse();
		}

		/**
		 * Example: for lines "a", "b", "", "", "c", the first call returns ["a b"] and stops at
		 * the first blank line. The second call skips the remaining blank line, reaches end of
		 * text and returns ["c"]. The third returns null. The result is either null or a
		 * single-element array, never an empty one.
		 */
		public String[] nextPacket() {
			if (lastReadLine == null) {
				return null;
			}

			ArrayList<String> packetBuffer = new ArrayList<String>();
			StringBuffer sentBuffer = new StringBuffer();
			try {
				while ((lastReadLine = textReader.readLine()) != null) {
					if (lastReadLine.isEmpty()) {
						if (packetBuffer.isEmpty() && sentBuffer.length() == 0) {
							// Eat consecutive empty line
							continue;
						} else {
							// End of (non-empty) packet
							break;
						}
					} else if (sentBuffer.length() > 0) {
						sentBuffer.append(" ");
					}
					sentBuffer.append(lastReadLine);
				}
			} catch (IOException e) {
				// A read failure is treated as end of text.
				lastReadLine = null;
			}
			if (sentBuffer.length() > 0) {
				packetBuffer.add(sentBuffer.toString());
			}

			// Text that ended without a trailing blank line still yields its last packet; null
			// comes only when nothing is left.
			return lastReadLine == null && packetBuffer.isEmpty() ? null
					: packetBuffer.toArray(EMPTY_PACKET);
		}

		public void close() throws IOException {
			textReader.close();
			super.close();
		}

		public boolean isOneSentencePerPacket() {
			return oneSentencePerPacket;
		}

		public void setOneSentencePerPacket(boolean oneSentencePerPacket) {
			this.oneSentencePerPacket = oneSentencePerPacket;
		}

		/**
		 * Lines inside a packet are merged into one string, so they never count as separate
		 * sentences.
		 */
		public boolean isOneSentencePerLine() {
			return false;
		}

	}

	/**
	 * Keeps Tika's XHTML structure instead of flattening it. SAX events are serialized into an
	 * in-memory XML document. After parsing, a StAXTextReader reparses that document, and packets,
	 * event memory and sentence flags all come from it.
	 */
	public static class TikaStAXXHtmlReader extends TikaReader implements
			TextReader, StAXEventReader, TextReader.SetOneSentencePerPacket {

		ByteArrayOutputStream htmlBuffer;

		final StAXTextReader staxReader = new StAXTextReader();

		@Override
		protected void beforeParse() {
			super.beforeParse();
			htmlBuffer = new ByteArrayOutputStream();
			setHandler(getHtmlHandler(htmlBuffer));
		}

		@Override
		protected void afterParse() {
			// The whole serialized document is held in memory before the StAX reader sees any of
			// it.
			staxReader.init(new ByteArrayInputStream(htmlBuffer.toByteArray()));
			super.afterParse();
		}

		public String[] nextPacket() {
			return staxReader.nextPacket();
		}

		public void close() throws IOException {
			staxReader.close();
			super.close();
		}

		public Queue<XMLEvent> getEventMemory() {
			return staxReader.getEventMemory();
		}

		public void setEventMemory(Queue<XMLEvent> eventMemory) {
			staxReader.setEventMemory(eventMemory);
		}

		public boolean isOneSentencePerPacket() {
			return staxReader.isOneSentencePerPacket();
		}

		public void setOneSentencePerPacket(boolean oneSentencePerPacket) {
			staxReader.setOneSentencePerPacket(oneSentencePerPacket);
		}

		public boolean isOneSentencePerLine() {
			return staxReader.isOneSentencePerLine();
		}
	}

	/**
	 * Builds an identity transformer handler. Used as a SAX ContentHandler, it writes every event
	 * it receives to htmlOut as indented XML encoded in UTF-8. Returns null if the factory cannot
	 * create one.
	 */
	private static ContentHandler getHtmlHandler(OutputStream htmlOut) {
		try {
			SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory
					.newInstance();
			TransformerHandler handler = factory.newTransformerHandler();
			handler.getTransformer().setOutputProperty(OutputKeys.METHOD,
					"xml");
			handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
			handler.getTransformer().setOutputProperty(OutputKeys.ENCODING,
					"UTF-8");
			handler.setResult(new StreamResult(htmlOut));
			return handler;
		} catch (TransformerConfigurationException ex) {
			return null;
		}
	}

}
