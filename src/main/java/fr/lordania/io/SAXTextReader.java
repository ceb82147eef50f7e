/*
 * Reads XML text and splits it into packets of one string each, cutting at every tag. init parses
 * the whole input at once; the SAX callbacks gather text into sb and flush it as a packet to the
 * packets queue whenever an element starts or ends, or the document ends. nextPacket then hands
 * those packets out one by one, in document order. init must run before nextPacket, and after
 * close nothing more is returned.
 */
package fr.lordania.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A TextReader based on SAX. Each run of text found between two tags is
 * stored as a packet of one string.
 *
 */
public class SAXTextReader extends DefaultHandler implements TextReader, ContentHandler, LexicalHandler {
    final Logger logger = LoggerFactory.getLogger(SAXTextReader.class);


    /**
     * string Builder used to store what is between tags
     */
    private StringBuffer sb;

    /**
     * Filled during parsing and drained first in, first out by nextPacket; null before init and
     * after close.
     */
    private Queue<String[]> packets;

    /**
     * initialize the TextReader.
     *
     * @param instream source from which the text is read.
     */
    public void init(InputStream instream) {

        // Created before parsing because the callbacks add to it while parsing runs; a parse
        // failure is only logged, so packets flushed before the error can still be read.
        packets = new LinkedList<String[]>();
        InputSource inputSource = new InputSource(instream);

        try {
            parse(inputSource);
        } catch (SAXException e) {
            logger.error("SAX Exception when initializing XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        } catch (Exception e) {
            logger.error("Exception when initializing XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        }
    }

    /**
     * close the reading, dropping the buffered text and packets.
     *
     * @throws IOException
     */
    public void close() throws IOException {

        sb = null;

        packets = null;
    }

    /**
     * read next packet of tokens.
     *
     * @return a packet of tokens or null if EOF.
     */
    public String[] nextPacket() {
        String[] array = null;

        // An empty queue and a closed reader both give null, which callers take as end of input.
        if (packets != null && !packets.isEmpty()) {
            array = packets.poll();
        }

        return array;
    }

    /**
     * Store the text gathered so far as a new packet.
     */
    private void stackStringBuffer() {

        // sb stays null when no text came since the last flush, so adjacent tags make no packet.
        // Example: for "<a>hi<b/>yo</a>", the start of b flushes "hi", the end of b flushes
        // nothing, and the end of a flushes "yo".
        if (null != sb) {
            String[] packet = new String[1];
            packet[0] = sb.toString();
            packets.add(packet);
            // Resetting sb makes the next characters call start a fresh buffer for the next
            // packet.
            sb = null;
        }
    }

    private final String PARSER_NAME = "org.apache.xerces.parsers.SAXParser";


    public void parse(InputSource inputSource)
            throws Exception, SAXException {

        try {
            // Fails with a SAXException if that parser class cannot be loaded; init logs it and
            // ends up with no packets.
            XMLReader saxReader = XMLReaderFactory.createXMLReader(PARSER_NAME);

            saxReader.setContentHandler(this);
            saxReader.setErrorHandler(this);
            saxReader.setDTDHandler(this);


            // Comments arrive through the lexical handler rather than characters, so their text
            // never enters a packet; CDATA text still comes through characters and joins the
            // surrounding text.
            saxReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);

            /*
             * Disable loading of external DTDs and external entities.
             */
            try {
                // If the parser rejects a feature, the error is logged and parsing goes on with
                // that feature left as it was.
                saxReader.setFeature(LOAD_EXTERNAL_DTD_FEATURE_ID, false);
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXNotRecognizedException e) {
                logger.error("SAXNotRecognizedException when parsing XML input : {}", e.getLocalizedMessage());
                logger.debug("...", e);
            } catch (SAXNotSupportedException e) {
                logger.error("SAXNotSupportedException when parsing XML input : {}", e.getLocalizedMessage());
                logger.debug("...", e);
            }

            saxReader.parse(inputSource);

        } catch (SAXException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }

    }

    protected static final String LOAD_EXTERNAL_DTD_FEATURE_ID = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    public void startDocument() throws SAXException {
        // void
    }

    public void endDocument() throws SAXException {

        stackStringBuffer();
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes atts) throws SAXException {

        stackStringBuffer();
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        stackStringBuffer();
    }

    /**
     * A parser may split one run of text over several calls; appending merges them into a single
     * packet.
     */
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        if (sb == null) {
            sb = new StringBuffer();
        }

        sb.append(ch, start, length);

    }

    /**
     * Whitespace reported here is not buffered, so it never reaches a packet.
     */
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
        // ignore it.
    }

    public void startDTD(String name, String publicId,
                         String systemId) throws SAXException {
        // ignore it.
    }

    public void endDTD() throws SAXException {
        // ignore it.
    }

    public void startEntity(String name) throws SAXException {
        // ignore it.
    }

    public void endEntity(String name) throws SAXException {
        // ignore it.
    }

    public void startCDATA() throws SAXException {
        // ignore it.
    }

    public void endCDATA() throws SAXException {
        // ignore it.
    }

    public void comment(char[] ch, int start, int length)
            throws SAXException {
        // ignore it.
    }

    /**
     * Packets are cut at tags, never at sentence or line ends.
     */
    public boolean isOneSentencePerPacket() {  return false; }

    public boolean isOneSentencePerLine() { return false; }
}
