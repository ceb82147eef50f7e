/*
 * Turns packets of tokens into MARS XML as lists of StAX events for StAXTokensWriter, to which the
 * constructor passes this instance as XML eventer. startDocument and endDocument wrap the output
 * in a document root and a sample element. For each packet, tokensToXmlEvents nests tokens in
 * utterance and phrase elements derived from their chunks. Each token is written with its form,
 * class, tag and lemma attributes, a solution child for the best morphosyntax and one proposition
 * child per weighted morphosyntax. Every utterance and phrase opened for a packet is closed before
 * its events are returned.
 */
package fr.lordania.lpl;

import fr.lordania.io.Reader;
import fr.lordania.io.StAXTokensWriter;
import fr.lordania.io.TokensWriter;
import fr.lordania.io.Writer;
import fr.lordania.token.Token;
import fr.lordania.token.Tokens;
import fr.lordania.tools.WeightedObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.xml.stream.events.XMLEvent;

/**
 * Writer of MARS XML token files on StAXTokensWriter, using the StAX event objects.
 */
public class MARSStAXTokensWriter extends StAXTokensWriter
        implements StAXTokensWriter.TokensXMLEventer, TokensWriter, Writer.OutCharset {

    // MARS File Format constants
    public static final String UTTERANCE_ELEMENT = "utterance";
    public static final String PHRASE_ELEMENT = "phrase"; // attribute "type"
    public static final String PHRASE_TYPE_ATTRIB = "type";
    public static final String STYLESHEET_HREF = "mars.xsl";

    static final boolean LEMMA_ON_TOKEN = true;
    static final boolean LEMMA_ON_SOLUTION = false;
    /**
     * When on, each proposition carries the lemma of its own morphosyntax.
     */
    static final boolean LEMMA_ON_PROPOSITION = true;

    @Override
    public List<XMLEvent> tokensToXmlEvents(List<Token> tokens) {
        List<XMLEvent> res = new ArrayList<XMLEvent>();

        // Utterance currently open, compared by identity with each chunked token's utterance
        // chunk.
        Token.Chunk utteranceChunk = null;
        // Open phrase chunks in the order their start elements were written, so closing from one
        // point onward keeps the nesting valid.
        Collection<Token.Chunk> phraseChunks = new LinkedHashSet<Token.Chunk>();

        for (Token token : tokens) {
            if (token instanceof Token.Chunked) {
                Token.Chunk tokenUtterance = UtteranceChunks.getUtteranceChunk(token);
                // A change of utterance, including to or from none, closes every open phrase and
                // the previous utterance before opening the new one.
                if (tokenUtterance != utteranceChunk) {

                    if (!phraseChunks.isEmpty()) {
                        for (int i = 0; i < phraseChunks.size(); i++) {
                            addEndElement(res, PHRASE_ELEMENT);
                        }
                        phraseChunks.clear();
                    }

                    if (utteranceChunk != null) {
                        addEndElement(res, UTTERANCE_ELEMENT);
                    }

                    if (tokenUtterance != null) {
                        addStartElement(res, UTTERANCE_ELEMENT, null);
                    }

                    utteranceChunk = tokenUtterance;
                }

                Iterable<Token.Chunk> tokenChunks = ((Token.Chunked) token).getChunks();

                // Close the first open phrase (in opening order) the current token no longer
                // belongs to, and every phrase opened after it, before opening new ones; those
                // still containing the token are reopened below.
                if (!phraseChunks.isEmpty()) {
                    // Example: with NP then PP open and a token in PP only, NP is the first
                    // missing one, so NP and PP are both closed and PP is then reopened below.
                    Iterator<Token.Chunk> itPhraseChunks = phraseChunks.iterator();
                    boolean ended = false;
                    while (itPhraseChunks.hasNext()) {
                        Token.Chunk phraseChunk = itPhraseChunks.next();
                        if (!ended) {
                            ended = true;
                            for (Token.Chunk tokenChunk : tokenChunks) {
                                if (tokenChunk == phraseChunk) {
                                    ended = false;
                                    break;
                                }
                            }
                        }
                        if (ended) {
                            addEndElement(res, PHRASE_ELEMENT);
                            itPhraseChunks.remove();
                        }
                    }
                }

                for (Token.Chunk tokenChunk : tokenChunks) {
                    // Utterance chunks are handled above, and time chunks get no element.
                    if (UtteranceChunks.isUtteranceChunk(tokenChunk)
                            || tokenChunk instanceof PraatTextgridReader.TimeChunk) {
                        continue;
                    }
                    // The phrase type attribute takes the chunk's tag.
                    if (!phraseChunks.contains(tokenChunk)) {
                        Map<String, String> phraseAttrs = new HashMap<String, String>();
                        phraseAttrs.put(PHRASE_TYPE_ATTRIB, tokenChunk.getTag());
                        addStartElement(res, PHRASE_ELEMENT, phraseAttrs);

                        phraseChunks.add(tokenChunk);
                    }
                }

            }

            // attrs holds the token attributes until the token start is written, then is cleared
            // for each child, so a token without children still gets its attributes on the empty
            // element.
            Map<String, String> attrs = new LinkedHashMap<String, String>();
            attrs.clear();
            attrs.put(MARSStAXReader.TOKEN_STRING_ATT, token.string());

            if (token instanceof Token.ClassIdentified && ((Token.ClassIdentified) token).hasClassId()) {
                String classId = ((Token.ClassIdentified) token).getClassId();
                if (classId != null) {
                    attrs.put("regex_type", classId);
                }
            }

            if (token instanceof Token.POSTagged && ((Token.POSTagged) token).hasPOSTag()) {
                String POSTag = ((Token.POSTagged) token).getPOSTag();
                if (POSTag != null) {
                    attrs.put("features", POSTag);
                }
            }

            String lemma = Tokens.getLemma(token);
            if (lemma != null) {
                attrs.put(MARSStAXReader.LEMMA_ATT, lemma);
            }

            // The token start element is written only when a solution or proposition child is due;
            // otherwise a single empty token element is written.
            boolean emptyToken = true;

            if (token instanceof Token.POSTagged && ((Token.POSTagged) token).hasPOSTag()) {
                String bestMSC = ((Token.POSTagged) token).getMorphosyntax();
                if (bestMSC != null) {

                    if (emptyToken) {
                        emptyToken = false;
                        addStartElement(res, MARSStAXReader.TOKEN, attrs);
                    }

                    attrs.clear();
                    attrs.put(MARSStAXReader.MSC_ATT, bestMSC);
                    attrs.put("type", "lpl_StP1_2010");
                    addEmptyElement(res, MARSStAXReader.SOLUTION, attrs);

                }
            }

            if (token instanceof Token.Morphosyntaxed && ((Token.Morphosyntaxed) token).hasMorphosyntax()) {

                if (emptyToken) {
                    emptyToken = false;
                    addStartElement(res, MARSStAXReader.TOKEN, attrs);
                }

                List<WeightedObject<String>> MSCs = ((Token.Morphosyntaxed) token).getMorphosyntaxWeights();
                for (WeightedObject<String> msc : MSCs) {
                    attrs.clear();
                    attrs.put(MARSStAXReader.MSC_ATT, msc.object());
                    // The weight is written as its string form; the reader joins it to the msc as
                    // msc:frequency.
                    attrs.put("frequency", msc.weight().toString());

                    // Lemma on proposition
                    if (LEMMA_ON_PROPOSITION) {
                        String lemma1 = Tokens.getLemmaForMorphosyntax(token, msc.object());
                        if (lemma1 != null) {
                            attrs.put(MARSStAXReader.LEMMA_ATT, lemma1);
                        }
                    }

                    addEmptyElement(res, MARSStAXReader.PROPOSITION, attrs);
                }
            }

            if (emptyToken) {
                addEmptyElement(res, MARSStAXReader.TOKEN, attrs);
            } else {
                addEndElement(res, MARSStAXReader.TOKEN);
            }

        }

        // Phrases and utterance never stay open across calls.
        if (!phraseChunks.isEmpty()) {
            for (int i = 0; i < phraseChunks.size(); i++) {
                addEndElement(res, PHRASE_ELEMENT);
            }
            phraseChunks.clear();
        }

        if (utteranceChunk != null) {
            addEndElement(res, UTTERANCE_ELEMENT);
        }

        res.add(newline()); // Line ending

        return res;
    }

    @Override
    public List<XMLEvent> startDocument(String encoding) {
        // Each add helper gets the list built so far, and its return is kept.
        List<XMLEvent> res = null;

        res = addStartDocument(res);

        Map<String, String> rootAttribs = null;

        rootAttribs = new HashMap<String, String>();
        rootAttribs.put("format", "MARS_1.0");

        res = addStartElement(res, "document", rootAttribs);
        // Same name as the reader's default packet element.
        res = addStartElement(res, "sample", null);
        return res;
    }

    @Override
    public List<XMLEvent> endDocument() {
        List<XMLEvent> res = null;

        // Closes the elements in reverse order of startDocument.
        res = addEndElement(res, "sample");
        res = addEndElement(res, "document");
        res = addEndDocument(res);

        return res;
    }

    public MARSStAXTokensWriter() {
        super();
        super.setStylesheetHRef(STYLESHEET_HREF);
        super.setXmlEventer(this);
    }

    /**
     * Variant that declines any reader: interconnect and isConnectableReader return false whatever
     * the argument.
     */
    public static class UnconnectedMARSStAXTokensWriter extends MARSStAXTokensWriter {

        @Override
        public boolean interconnect(Reader r) {
            return false;
        }

        @Override
        public boolean isConnectableReader(Class<? extends Reader> readerClass) {
            return false;
        }

    }

}
