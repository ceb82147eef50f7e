/*
 * Reads MARS XML token files through a StAX event reader and hands out tokens one packet at a
 * time. init opens the event stream. Each nextTokens call then pulls events until the end element
 * that closes the current packet element (by default sample) or until the stream ends. Along the
 * way it turns each token element and its solution and proposition children into a Token, using
 * TokenFormatters.mapToToken and the field-to-key table MARS_ATT_FORMATS. Tokens inside an
 * utterance share one utterance chunk. Events outside packets can be added to a caller-supplied
 * queue, with each packet's end event held back until the next call or close.
 */
package fr.lordania.lpl;

import fr.lordania.io.CustomStAX;
import fr.lordania.io.TokensReader;
import fr.lordania.io.opts.FieldsReader;
import fr.lordania.io.opts.LayersIO;
import fr.lordania.io.opts.PackElmReader;
import fr.lordania.io.opts.StAXEventReader;
import fr.lordania.token.Token;
import fr.lordania.token.TokenFormatters;
import fr.lordania.token.Tokens;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
 * Reader of MARS XML token files using the StAX event objects.
 * 
 * NOTE Attention, utlisation de LinkedHashMap pour maintenir l'ordre des
 * attributs
 */
public class MARSStAXReader extends FieldsReader.FieldsReaderImpl
        implements TokensReader, FieldsReader, StAXEventReader, PackElmReader, LayersIO.SentencesReader {

    static final Logger logger = LoggerFactory.getLogger(MARSStAXReader.class);

    /**
     * Event stream created by init; it stays null if creation failed, and nextTokens then returns
     * null.
     */
    XMLEventReader xmlReader;

    /**
     * When null nothing is recorded; otherwise it receives the events read outside packets and
     * tokens, plus the packet start and end events when packets are kept.
     */
    protected Queue<XMLEvent> eventMemory; // user provided event queue to fill
                                           // with prolog/epilog
    protected XMLEvent lastEvent = null; // pending packet end event, flushed before the next read
    /**
     * Nesting depth of elements: -1 before init and after close, 0 after init, raised on each
     * start element and lowered after each end element is handled.
     */
    protected int xmlDepth = -1;
    XMLInputFactory xMLInputFactory;

    protected boolean onlyBestMSI = false; // Do not read MSIs and MSIs-Lemmas,
                                           // only bestMSI and bestMSI-Lemma

    public static final String DEFAULT_PACKET_ELEMENT = "sample";
    public static final boolean DEFAULT_PACKET_KEEP_ELEMENT = true;

    /**
     * Used as a regular expression that must match an element's whole local name to start a
     * packet; null or empty disables packet detection, so the parent of each first token serves as
     * packet.
     */
    protected String packetElement = DEFAULT_PACKET_ELEMENT;
    /**
     * Whether the packet's start and end events go to eventMemory; nextTokens forces it on for a
     * packet taken implicitly from a token's parent.
     */
    protected boolean packetKeepElement = DEFAULT_PACKET_KEEP_ELEMENT;

    static final String sentenceElement = "utterance";

    public static final boolean DEFAULT_READ_SENTENCES = true;
    protected boolean readSentences = DEFAULT_READ_SENTENCES;

    public static final String TOKEN = "token";
    public static final String TOKEN_STRING_ATT = "form";
    public static final String SOLUTION = "solution";
    public static final String MSC_ATT = "msc";
    public static final String PROPOSITION = "proposition";
    public static final String WEIGHT_ATT = "frequency";
    public static final String LEMMA_ATT = "lemma";

    /**
     * Keys under which nextTokens collects, across all propositions of a token, the msc:frequency
     * and msc:lemma pairs.
     */
    static final String MARS_WEIGHTEDMSIS = "<" + PROPOSITION + ">+";
    static final String MARS_MSCLEMMA = "<" + PROPOSITION + "#" + MSC_ATT + "#" + LEMMA_ATT + ">+";

    // Token field name -> MARS attribute (or collected element key)
    public static final Map<String, String> MARS_ATT_FORMATS = new HashMap<String, String>();

    static {
        // Plain values are attributes of the token element; bracketed values are keys nextTokens
        // builds from solution and proposition children, a trailing + marking values joined with |
        // across propositions.
        MARS_ATT_FORMATS.put("form", TOKEN_STRING_ATT);
        MARS_ATT_FORMATS.put("class-id", "regex_type");

        MARS_ATT_FORMATS.put("pos", "features");
        MARS_ATT_FORMATS.put("best-msi", "<" + SOLUTION + "#" + MSC_ATT + ">");
        MARS_ATT_FORMATS.put("msis", "<" + PROPOSITION + "#" + MSC_ATT + ">+");
        MARS_ATT_FORMATS.put("weighted-msis", MARS_WEIGHTEDMSIS);
        MARS_ATT_FORMATS.put("lemma", LEMMA_ATT);
        MARS_ATT_FORMATS.put("msis-lemma", MARS_MSCLEMMA);
    }

    /**
     * Each nested subclass differs only by the preset list of token fields it reads.
     */
    public static final class MARSReaderToken extends MARSStAXReader {
        public MARSReaderToken() {
            setReadFields(TokenFormatters.FMT_TOKEN_ONLY);
        }
    }

    public static final class MARSReaderTokenizer extends MARSStAXReader {
        public MARSReaderTokenizer() {
            setReadFields(TokenFormatters.FMT_TOKENIZER);
        }

    }

    public static final class MARSReaderMorphoSyntaxer extends MARSStAXReader {
        public MARSReaderMorphoSyntaxer() {
            setReadFields(TokenFormatters.FMT_MORPHOSYNTAXER);
        }
    }

    public static final class MARSReaderPOSTagger extends MARSStAXReader {
        public MARSReaderPOSTagger() {
            setReadFields(TokenFormatters.FMT_POSTAGGER);
        }
    }

    public static final class MARSReaderMSI extends MARSStAXReader {
        public MARSReaderMSI() {
            setReadFields(TokenFormatters.FMT_MSI);
        }
    }
    
    public static final class MARSReaderMSIS extends MARSStAXReader {
        public MARSReaderMSIS() {
            // Reads only the |-joined msc values of all propositions.
            setReadFields(Arrays.asList(new String[] { "msis" }));
        }
    }

    public static final class MARSReaderPOS extends MARSStAXReader {
        public MARSReaderPOS() {
            setReadFields(TokenFormatters.FMT_POSTAG);
        }
    }

    public static final class MARSReaderMSIPOS extends MARSStAXReader {
        public MARSReaderMSIPOS() {
            setReadFields(TokenFormatters.FMT_MSI_POSTAG);
        }
    }

    public static final class MARSReaderWeightedMSIs extends MARSStAXReader {
        public MARSReaderWeightedMSIs() {
            setReadFields(TokenFormatters.FMT_WEIGHTEDMSIS);
        }
    }

    public static final class MARSReaderWeightedMSIsPOS extends MARSStAXReader {
        public MARSReaderWeightedMSIsPOS() {
            setReadFields(TokenFormatters.FMT_WEIGHTEDMSIS_POSTAG);
        }
    }

    @Override
    public void init(InputStream instream) {
        // The factory is built once per reader and reused by later init calls; disabling DTD
        // support is tried and skipped silently when the implementation rejects the property.
        if (xMLInputFactory == null) {
            xMLInputFactory = CustomStAX.newXMLInputFactory();
            try {
                xMLInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            } catch (IllegalArgumentException ex) {
            } // Ignore not implemented
        }

        try {
            // A failure here is only logged, and xmlReader is left null.
            xmlReader = null;
            xmlReader = xMLInputFactory.createXMLEventReader(instream);
        }
        catch (XMLStreamException e) {
            logger.error("StAX XMLStreamException when initializing XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        }
        catch (FactoryConfigurationError e) {
            logger.error("StAX FactoryConfigurationError when initializing XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        }

        xmlDepth = 0;
    }

    /**
     * Moves the packet end event held back by the previous nextTokens call into eventMemory, so
     * the queue gets it only after the caller has taken that packet; the pending event is cleared
     * either way.
     */
    private void flushLastEvent() {
        if (lastEvent != null && eventMemory != null)
            eventMemory.add(lastEvent);

        lastEvent = null; // flushed
    }

    @Override
    public void close() throws IOException {
        flushLastEvent();
        try {
            if (xmlReader != null)
                xmlReader.close();
        }
        catch (XMLStreamException e) {
            logger.error("StAX XMLStreamException when closing XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        }

        xmlDepth = -1;
    }

    @Override
    public String[] nextTokensStrings() {
        List<Token> nextTokens = nextTokens();
        if (nextTokens == null)
            return null;

        String[] nextTokensStrings = new String[nextTokens.size()];
        for (int i = 0; i < nextTokens.size(); i++) {
            nextTokensStrings[i] = nextTokens.get(i).string();
        }

        return nextTokensStrings;
    }

    /**
     * Attributes keyed by local name in document order; nextTokens also stores the collected
     * solution and proposition values here under bracketed keys.
     */
    protected static class XmlElement extends LinkedHashMap<String, Object> implements Map<String, Object> {

        private static final long serialVersionUID = 1L;

        public String name;

        public XmlElement(String name) {
            super();
            this.name = name;

        }

        public XmlElement(StartElement startElement) {
            super();
            this.name = startElement.getName().getLocalPart();
            Iterator attributes = startElement.getAttributes();

            while (attributes.hasNext()) {
                Attribute attribute = (Attribute) attributes.next();
                put(attribute.getName().getLocalPart(), attribute.getValue());
            }
        }

    }

    /**
     * Converts the collected token element into a Token, keeping only the read fields.
     */
    protected Token xmlToToken(XmlElement category, Collection<String> readFields) {
        return TokenFormatters.mapToToken(category, MARS_ATT_FORMATS, readFields, true, onlyBestMSI);
    }

    /**
     * Returns null when init failed, when no events remain at entry, on an XMLStreamException, or
     * when the stream ended without any token; an empty list means a packet held no tokens but
     * more input follows.
     */
    @Override
    public List<Token> nextTokens() {
        flushLastEvent(); // do it

        if (xmlReader == null || !xmlReader.hasNext())
            return null;

        ArrayList<Token> packet = new ArrayList<Token>();
        XMLEvent event;
        XmlElement tokenElement = null;

        int packetStartDepth = -1;
        // Local copy, so forcing it on for an implicit packet leaves the configured setting
        // unchanged.
        boolean packetKeep = packetKeepElement;

        // Patterns are compiled on each call from the current settings, so setter changes take
        // effect from the next packet.
        Pattern packetElementPattern = packetElement != null && !packetElement.isEmpty()
                ? Pattern.compile(packetElement) : null;

        Pattern sentenceElementPattern = readSentences && sentenceElement != null && !sentenceElement.isEmpty()
                ? Pattern.compile(sentenceElement) : null;
        int sentenceStartDepth = -1;

        Token.Chunk sentenceChunk = null;

        try {
            do {
                event = xmlReader.nextEvent();
                if (event.isStartElement()) {
                    xmlDepth++;
                    StartElement startElement = event.asStartElement();
                    String localName = startElement.getName().getLocalPart();

                    // A packet starts only outside a token and once per call; its start event is
                    // recorded here and, since packetStartDepth is now set, not again below.
                    if (tokenElement == null && packetStartDepth < 0 && packetElementPattern != null
                            && packetElementPattern.matcher(localName).matches()) {
                        packetStartDepth = xmlDepth;
                        logger.debug("Packet start depth={}, element:{}", packetStartDepth, localName);
                        if (eventMemory != null && packetKeep) {
                            eventMemory.add(event);
                        }
                    }

                    // Nested utterances are ignored while one is open; the fresh chunk is attached
                    // to every token closed before this utterance ends.
                    if (tokenElement == null && sentenceStartDepth < 0 && sentenceElementPattern != null
                            && sentenceElementPattern.matcher(localName).matches()) {

                        sentenceStartDepth = xmlDepth;

                        sentenceChunk = UtteranceChunks.newUtteranceChunk();

                        logger.debug("Sentence start depth={}, element:{}", sentenceStartDepth, localName);
                    }

                    if (localName.equals(TOKEN)) {
                        tokenElement = new XmlElement(startElement);

                        // If no packet atomise everything as package
                        if (packetStartDepth < 0) {
                            // With no packet element seen, the token's parent becomes the packet:
                            // a token at depth 3 gives packet depth 2, so the packet ends when
                            // that parent closes; the parent's start was already recorded as an
                            // ordinary event.
                            packetStartDepth = xmlDepth - 1;
                            packetKeep = true;
                            logger.warn("Any packet before the token (packetElementName:{}), use packet depth of {} ",
                                    packetElement, packetStartDepth);

                        }
                    } else if (localName.equals(SOLUTION) && tokenElement != null) {
                        // Each solution attribute goes under a key such as <solution#msc>, the key
                        // MARS_ATT_FORMATS gives for best-msi; a second solution replaces values
                        // of attributes with the same name.
                        @SuppressWarnings("unchecked")
                        Iterator<Attribute> attributes = startElement.getAttributes();
                        while (attributes.hasNext()) {
                            Attribute attribute = attributes.next();
                            tokenElement.put("<" + SOLUTION + "#" + attribute.getName().getLocalPart() + ">",
                                    attribute.getValue());
                        }
                    } else if (localName.equals(PROPOSITION) && tokenElement != null) {
                        // Ajout a tokenElement
                        @SuppressWarnings("unchecked")
                        Iterator<Attribute> attributes = startElement.getAttributes();

                        String msc = null;
                        String weight = null;
                        String lemma = null;
                        
                        while (attributes.hasNext()) {
                            Attribute attribute = attributes.next();
                            String attName = attribute.getName().getLocalPart();
                            // Values of one attribute across propositions are joined with |; msc A
                            // then msc B gives A|B under <proposition#msc>+.
                            String key = "<" + PROPOSITION + "#" + attName + ">+";
                            if (tokenElement.containsKey(key)) {
                                String start = (String) tokenElement.get(key);
                                tokenElement.put(key, start + "|" + attribute.getValue());
                            }
                            else {
                                tokenElement.put(key, attribute.getValue());
                            }
                            if (attName.equals(MSC_ATT))
                                msc = attribute.getValue();
                            else if (attName.equals(WEIGHT_ATT))
                                weight = attribute.getValue();
                            else if (attName.equals(LEMMA_ATT))
                                lemma = attribute.getValue();
                        }
                        
                        // Builds msc:frequency, or the bare msc without a frequency; propositions
                        // A with frequency 3 and B with frequency 1 give A:3|B:1 under
                        // <proposition>+.
                        if (msc != null) {
                            String key = "<" + PROPOSITION + ">+";
                            String msi = weight != null ? msc + ":" + weight : msc;
                            if (tokenElement.containsKey(key)) {
                                String start = (String) tokenElement.get(key);
                                tokenElement.put(key, start + "|" + msi);
                            } else
                                tokenElement.put(key, msi);
                        }

                        // Pairs msc with lemma only when both attributes are present, giving for
                        // example A:x|B:y.
                        if (msc != null && lemma != null) {
                            String key = MARS_MSCLEMMA;
                            String msclemma = msc + ":" + lemma;
                            if (tokenElement.containsKey(key)) {
                                String start = (String) tokenElement.get(key);
                                tokenElement.put(key, start + "|" + msclemma);
                            } else
                                tokenElement.put(key, msclemma);
                            
                            
                        }
                    }

                    // Only events outside a packet and outside a token are recorded, that is the
                    // material before and between packets.
                    if (eventMemory != null && packetStartDepth < 0 && tokenElement == null) {
                        eventMemory.add(event);
                    }
                }

                else if (event.isEndElement()) {

                    // Checked before the depth tests, so the end event that closes a packet is not
                    // added here but held in lastEvent below.
                    if (eventMemory != null && packetStartDepth < 0 && tokenElement == null) {
                        eventMemory.add(event);
                    }

                    EndElement endElement = event.asEndElement();
                    String localName = endElement.getName().getLocalPart();

                    if (localName.equals(TOKEN)) {

                        // Keeps only the readFields of the collected map; inside an utterance the
                        // token becomes a chunked token carrying the utterance chunk.
                        Token token = xmlToToken(tokenElement, readFields);
                        if (sentenceChunk != null) {
                            token = (Token) Tokens.toChunked(token);
                            ((Token.Chunked) token).addChunk(sentenceChunk);
                        }
                        if (token != null) {
                            packet.add(token);
                        }
                        tokenElement = null;
                    }

                    // if sentence closing tag
                    if (tokenElement == null && sentenceStartDepth >= xmlDepth) {

                        // An end element at or above the utterance depth closes the sentence; the
                        // depth is compared before it is lowered.
                        logger.debug("Sentence end depth={} ({}), element:{}", xmlDepth, sentenceStartDepth, localName);
                        sentenceStartDepth = -1;
                        sentenceChunk = null;
                    }

                    // if packet closing tag
                    if (tokenElement == null && packetStartDepth >= xmlDepth) {
                        // An end tag at the packet depth or shallower ends the call; holding it in
                        // lastEvent instead of queueing it lets eventMemory receive it only after
                        // the caller has this packet.
                        logger.debug("Packet end depth={} ({}), element:{}", xmlDepth, packetStartDepth, localName);

                        // Remember ending element as the start of next packet
                        if (eventMemory != null && packetKeep) {
                            lastEvent = event;
                        }
                        // Lowered here too because the break skips the decrement below.
                        xmlDepth--;

                        break;
                    }
                    xmlDepth--;
                } else { // Other events are only remembered outside of packets
                    if (eventMemory != null && packetStartDepth < 0 && tokenElement == null) {
                        eventMemory.add(event);
                    }

                }

            } while (xmlReader.hasNext());

        }
        catch (XMLStreamException e) {
            logger.error("StAX XMLStreamException when reading XML input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
            return null;
        }

        // A stream ending with no tokens yields null, which tells callers the input is exhausted.
        return (!packet.isEmpty() || xmlReader.hasNext()) ? packet : null;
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

    public boolean isOnlyBestMSI() {
        return onlyBestMSI;
    }

    public void setOnlyBestMSI(boolean onlyBestMSI) {
        this.onlyBestMSI = onlyBestMSI;
    }

}
