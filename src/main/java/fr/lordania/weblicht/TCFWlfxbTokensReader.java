/*
 * Reads tokens from a WebLicht TCF text corpus stream through the wlfxb library and returns them
 * in packets: one per sentence, one per text-structure span of a chosen type, or the whole token
 * layer as a single packet. Each packet's tokens are built with the requested fields, such as POS
 * tag, lemma and morphosyntax. Morphosyntax comes from a mapping of morphology analyses. init must
 * run first: it picks the layers to load from the fields, the sentence option and the packet
 * element, and resets the packet cursor. nextTokens then computes the packet split on its first
 * call and walks it until it returns null. close releases the stream and resets the same state.
 */
package fr.lordania.weblicht;

import eu.clarin.weblicht.wlfxb.io.TextCorpusStreamedCustom;
import eu.clarin.weblicht.wlfxb.io.WLFormatException;
import eu.clarin.weblicht.wlfxb.tc.api.Lemma;
import eu.clarin.weblicht.wlfxb.tc.api.LemmasLayer;
import eu.clarin.weblicht.wlfxb.tc.api.MorphologyAnalysis;
import eu.clarin.weblicht.wlfxb.tc.api.MorphologyLayer;
import eu.clarin.weblicht.wlfxb.tc.api.PosTag;
import eu.clarin.weblicht.wlfxb.tc.api.PosTagsLayer;
import eu.clarin.weblicht.wlfxb.tc.api.Sentence;
import eu.clarin.weblicht.wlfxb.tc.api.SentencesLayer;
import eu.clarin.weblicht.wlfxb.tc.api.TextCorpus;
import eu.clarin.weblicht.wlfxb.tc.api.TextSpan;
import eu.clarin.weblicht.wlfxb.tc.api.TextStructureLayer;
import eu.clarin.weblicht.wlfxb.tc.api.TokensLayer;
import eu.clarin.weblicht.wlfxb.tc.xb.TextCorpusLayerTag;

import fr.lordania.io.TokensReader;
import fr.lordania.io.opts.FieldsReader;
import fr.lordania.io.opts.LayersIO;
import fr.lordania.io.opts.PackElmReader;
import fr.lordania.lpl.UtteranceChunks;
import fr.lordania.token.Token;
import fr.lordania.token.TokenFormatters;
import fr.lordania.token.Tokens;
import fr.lordania.token.TokensFilter;
import fr.lordania.tools.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads textCorpus tokens, given elements and options
 * Relies on <a hrefs='https://github.com/jalvilin-eric/wlfxb'>weblicht WLFXB</a>
 */
public class TCFWlfxbTokensReader extends FieldsReader.FieldsReaderImpl implements TokensReader, FieldsReader, LayersIO.SentencesReader, PackElmReader {
    static final Logger logger = LoggerFactory.getLogger(TCFWlfxbTokensReader.class);
    /** Sentence units have <i>packetElement</i> == <code>{@value #SENTENCE_PACKETTYPE}</code> */
    public final static String SENTENCE_PACKETTYPE = "SENTENCE";
    
    /**
     * Default for readSentences: the sentences layer is loaded and each sentence's tokens go
     * through sentenceMarker.
     */
    public static final boolean DEFAULT_READ_SENTENCES = true;
    /**
     * An empty or null packet element makes initPackets use the whole tokens layer as one packet.
     */
    public static final String DEFAULT_PACKET_ELEMENT = ""; //if not recognized as any possible element, tokens are read sequentially
    /**
     * Packet element choices: empty means the token layer, SENTENCE means sentences, and any other
     * value such as "pack" is looked up as a text-structure span type.
     */
    public static final String[] OPT_PACKET_ELEMENT_DEFVALS = new String[]{"", "pack", SENTENCE_PACKETTYPE};

    
    /**
     * Converts a TCF morphology analysis to an MSI string for the msi, best-msi, msis and
     * weighted-msis fields. When null, those fields are skipped with a warning.
     */
    MorphologyAnalysisMSIMapping morphologyAnalysisMSIMapping;
    /** cf. {@link PackElmReader}*/
    String packetType = DEFAULT_PACKET_ELEMENT;
    /**
     * Read twice: by init, to load the sentences layer, and by nextTokens, to decide whether
     * sentence runs are marked.
     */
    boolean readSentences = DEFAULT_READ_SENTENCES;
    /**
     * Applied to each run of tokens that belongs to one sentence. When null, no marking happens
     * even if readSentences is true.
     */
    TokensFilter sentenceMarker = UtteranceChunks.UTTERANCE_MARKER;

    /**
     * Created by init. Reading methods and close use it without a null check, so init must come
     * first.
     */
    TextCorpusStreamedCustom tcStream; //the actual reader
    /**
     * Computed lazily by initPackets and cleared by init and close, so a new stream gets a new
     * split.
     */
    Object packets = null; //token sequences: either SentencesLayer, List<TextSpan>, or TokensLayer (as list of all tokens)
    /**
     * Starts at -1 so the pre-increment in nextTokens asks for packet 0 first. It only grows, so
     * once past the end every later call returns null.
     */
    int iPacket=-1; //last read packet in packets

    
    /** By default read only the tokens
     */
    protected EnumSet<TextCorpusLayerTag> minimalLayersToRead;
    protected static final String ABSENTLAYERS_PREFIX = "Following layers could not be read: ";
    public EnumSet<TextCorpusLayerTag> getMinimalLayersToRead() {
        return minimalLayersToRead;
    }
    /**
     * The set is only handed to TextCorpusStreamedCustom in init, so a change applies from the
     * next init.
     */
    public void setMinimalLayersToRead(EnumSet<TextCorpusLayerTag> minimalLayersToRead) {
        this.minimalLayersToRead = minimalLayersToRead;
    }
    {
        // Instance initializer: runs before any constructor body, so every reader, subclasses
        // included, starts with just TOKENS as the minimal layer set.
        minimalLayersToRead = EnumSet.of(TextCorpusLayerTag.TOKENS);
    }


    

    /** Special case where only tokens are read
     */
    public static final class TCFReaderToken extends TCFWlfxbTokensReader {
        public TCFReaderToken() {
            super();
            // super() has already set the POS-tagger field list; this replaces it. The same
            // pattern holds in each sibling subclass below.
            setReadFields(TokenFormatters.FMT_TOKEN_ONLY);
        }
    }
    /** Special case where only elements relevent to a tokenizer are read
     */
    public static final class TCFReaderTokenizer extends TCFWlfxbTokensReader {
        public TCFReaderTokenizer() {
            super();
            setReadFields(TokenFormatters.FMT_TOKENIZER);
        }
    }
    /** Special case where only elements relevent to a pos tagger are read
     */
    public static final class TCFReaderPOSTagger extends TCFWlfxbTokensReader {
        public TCFReaderPOSTagger() {
            super();
            setReadFields(TokenFormatters.FMT_POSTAGGER);
        }
    }
    /** Special case where only tokens and MSI are read
     */
    public static final class TCFReaderMSI extends TCFWlfxbTokensReader {
        public TCFReaderMSI() {
            super();
            setReadFields(TokenFormatters.FMT_MSI);
        }
    }
    /** Special case where only tokens and POS tags are read
     */
    public static final class TCFReaderPOS extends TCFWlfxbTokensReader {
        public TCFReaderPOS() {
            super();
            setReadFields(TokenFormatters.FMT_POSTAG);
        }
    }
    /** Special case where only tokens, MSI and POS tags are read
     */
    public static final class TCFReaderMSIPOS extends TCFWlfxbTokensReader {
        public TCFReaderMSIPOS() {
            super();
            setReadFields(TokenFormatters.FMT_MSI_POSTAG);
        }
    }

    @Override
    public void init(InputStream instream) {
        // Layers are derived from the requested fields. Sentences are added when sentence marking
        // or SENTENCE packets are wanted, and any other non-empty packet element needs the text
        // structure layer. All fields (null, "*") are the fields of the POS-tagger list.
        if (readFields == null) readFields = TokenFormatters.FMT_POSTAGGER;
        // The returned set is extended in place below, so it must be modifiable.
        EnumSet<TextCorpusLayerTag> layersToRead = WebLichtTools.tokenFormatters2TextCorpusLayerTags(readFields);
        if (readSentences) {
            layersToRead.add(TextCorpusLayerTag.SENTENCES);
        }
        // SENTENCE packets need the sentences layer. Any other non-empty packet element names span
        // types in the text structure layer.
        if (SENTENCE_PACKETTYPE.equals(packetType)) {
            layersToRead.add(TextCorpusLayerTag.SENTENCES);
        } else if (packetType != null && !packetType.isEmpty()) {
            layersToRead.add(TextCorpusLayerTag.TEXT_STRUCTURE);
        } //else : tokens
        try {
            // Both layer sets go to the streaming reader, which loads the corpus from instream.
            tcStream = new TextCorpusStreamedCustom(instream, layersToRead, minimalLayersToRead);
        } catch (WLFormatException e) {
            logger.error("Weblicht format exception when initializing TCF input with layers {} : {}", layersToRead, e.getLocalizedMessage());
            // Wrapped unchecked so init keeps its signature. The stream is not created, so later
            // reads fail.
            throw new RuntimeException(e);
        }
        // Clears any split left from a previous stream so initPackets computes one for this
        // corpus.
        packets = null;
        iPacket = -1;
    }
    
    /**
     * Joins layer names with commas and no spaces. For example, TOKENS then SENTENCES gives
     * "TOKENS,SENTENCES". An empty iterable gives "".
     */
    protected static String showLayers(Iterable<TextCorpusLayerTag> layers) {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        for(TextCorpusLayerTag layer : layers) {
            if (first) first = false; else sb.append(",");
            sb.append(layer.name());
        }
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        // Format errors on close are logged and swallowed. An IOException from close still
        // propagates.
        try {
            tcStream.close();
        } catch (WLFormatException e) {
            logger.error("Weblicht format exception when closing TCF input : {}", e.getLocalizedMessage());
            logger.debug("...", e);
        }
        // Cleared even when close failed, so the reader holds no packets from the closed stream.
        packets = null;
        iPacket = -1;
    }

    //UNIMPLENTED
    @Override
    public void setPacketKeepElement(boolean packetKeepElement) {
        //not supported
    }
    @Override
    public boolean isPacketKeepElement() {
        // Always true. The matching setter ignores its argument.
        return true;
    }

    @Override
    public String[] nextTokensStrings() {
        // Same packet walk as nextTokens, reduced to each token's string. Returns null once the
        // packets are exhausted.
        List<Token> nextTokens = nextTokens();
        if (nextTokens == null) return null;
        String[] nextTokensStrings = new String[nextTokens.size()];
        for(int i = 0; i < nextTokens.size(); i++) {
            nextTokensStrings[i] = nextTokens.get(i).string();
        }
        return nextTokensStrings;
    }

    
    /** find how to split the token sequence */
    protected void initPackets() {
        // Cached after the first call. Every fallback ends on the tokens layer. For example,
        // packetType "pack" with no such spans, or SENTENCE with no sentences, gives the whole
        // document as one packet.
        if (packets != null) return;
        if (packetType == null || packetType.isEmpty()) {
            packets = tcStream.getTokensLayer();
        } else if (SENTENCE_PACKETTYPE.equals(packetType)) {
            packets = tcStream.getSentencesLayer();
            if (packets == null || ((SentencesLayer)packets).isEmpty()) {
                packets = tcStream.getTokensLayer();
            }
        } else {
            TextStructureLayer textStructureLayer = tcStream.getTextStructureLayer();
            if (textStructureLayer != null) {
                packets = textStructureLayer.getSpans(packetType);
            }
            if (packets != null && !((List<TextSpan>)packets).isEmpty()) {
                // The span list is filtered in place and then sorted by start and end, so packets
                // follow text order.
                Misc.filterUniq((List<TextSpan>)packets);
                //sort groups in packets in the order they apperead in text
                Collections.sort((List<TextSpan>)packets, WebLichtTools.TEXTSPAN_STARTEND_COMPARATOR);
            } else {
                packets = tcStream.getTokensLayer();
            }
        }
    }

    /**
     * A sentences layer or span list gives its element count. Anything else, meaning the tokens
     * layer, counts as one packet.
     */
    protected int packetsSize() {
        initPackets();
        if (packets instanceof SentencesLayer) {
            return ((SentencesLayer)packets).size();
        } else if (packets instanceof List) {
            return ((List)packets).size();
        } else {
            return 1;
        }
    }

    /**
     * Returns null for a negative or past-end index. nextTokens treats that null as the end of
     * input.
     */
    protected eu.clarin.weblicht.wlfxb.tc.api.Token[] getPacket(int i) {
        if (i < 0) return null;
        initPackets();
        if (i >= packetsSize()) return null;
        if (packets instanceof SentencesLayer) {
            eu.clarin.weblicht.wlfxb.tc.api.Sentence s = ((SentencesLayer)packets).getSentence(i);
            return ((SentencesLayer)packets).getTokens(s);
        } else if (packets instanceof List) {
            TextSpan span = (TextSpan)((List)packets).get(i);
            // Spans are resolved back to their tokens through the text structure layer of the same
            // stream.
            return tcStream.getTextStructureLayer().getTokens(span);
        } else if (packets instanceof TokensLayer) {
            TokensLayer tokens = (TokensLayer)packets;
            int size = tokens.size();
            eu.clarin.weblicht.wlfxb.tc.api.Token[] res = new eu.clarin.weblicht.wlfxb.tc.api.Token[size];
            // Copies every token of the layer into one array, matching the single packet that
            // packetsSize reports.
            for(int j=0; j<size; j++) {
                res[j] = tokens.getToken(j);
            }
            return res;
        }
        return null;
    }
    
    
    /** supported format strings read for every token:
            "class-id", "form", "lemma", "pos", "msi", "chunks", "msis-lemma", "best-msi", "msis", "weighted-msis"
    */
    protected Object readTCFTokenField(TextCorpus tc, eu.clarin.weblicht.wlfxb.tc.api.Token tcToken, String field) {
        // Returns a field's raw value, or null when its layer, its entry or the MSI mapping is
        // missing. class-id, chunks and msis-lemma always give null. Unknown fields are only
        // logged at debug level.
        if (field.equals("form")) {
            return tcToken.getString();
        } else if (field.equals("class-id")) {
            return null;
        } else if (field.equals("pos")) {
            PosTagsLayer posLayer = tc.getPosTagsLayer();
            if (posLayer == null) return null;
            PosTag pos = posLayer.getTag(tcToken);
            return pos != null ? pos.getString() : null;
        } else if (field.equals("msi") || field.equals("best-msi") || field.equals("msis") || field.equals("weighted-msis")) {
            if (morphologyAnalysisMSIMapping == null) {
                logger.warn("No mapping between TCF MorphologyAnalisis and MSI");
                return null;
            }
            MorphologyLayer morphoLayer = tc.getMorphologyLayer();
            if (morphoLayer == null) return null;
            MorphologyAnalysis morpho = morphoLayer.getAnalysis(tcToken);
            // All four MSI variants return the same mapped string here. Only addReadTCFTokenField
            // tells best-msi apart.
            return morphologyAnalysisMSIMapping.morphologyAnalysis2MSI(morpho);
        } else if (field.equals("chunks")) {
            return null;
        //single lemma by default
        } else if (field.equals("lemma")) {
            LemmasLayer lemmasLeayer = tc.getLemmasLayer();
            if (lemmasLeayer == null) return null;
            Lemma lemma = lemmasLeayer.getLemma(tcToken);
            return lemma != null ? lemma.getString() : null;
        } else if (field.equals("msis-lemma")) {
            return null;
        } else {
            logger.debug("Unknown token information format '{}')", field);
            return null;
        }
    }

    /**
        cf. readTCFTokenField()
    */
    protected Token addReadTCFTokenField(Token token,  TextCorpus tc, eu.clarin.weblicht.wlfxb.tc.api.Token tcToken, String field) {
        // A null token is created here from the form, with offsets only when both start and end
        // are present. Otherwise it gets no offsets.
        if (token == null) {
            boolean hasOffset = tcToken.getStart() != null && tcToken.getEnd() != null;
            token = hasOffset ? Tokens.createOffsetMapToken(tcToken.getString(), tcToken.getStart().intValue(), tcToken.getEnd().intValue()) : Tokens.createMapToken(tcToken.getString());
        }
        // No-op: the form is already the token's string, and class-id is not read from TCF.
        if (field.equals("form") || field.equals("class-id")) {
        } else if (field.equals("pos")) {
            PosTagsLayer posLayer = tc.getPosTagsLayer();
            if (posLayer != null) {
                PosTag pos = posLayer.getTag(tcToken);
                if (pos != null) token = TokenFormatters.setPOSTag(token, pos.getString());
            }
        } else if (field.equals("msi") || field.equals("best-msi") || field.equals("msis") || field.equals("weighted-msis")) {
            if (morphologyAnalysisMSIMapping == null) {
                logger.warn("No mapping between TCF MorphologyAnalisis and MSI");
            } else {
                MorphologyLayer morphoLayer = tc.getMorphologyLayer();
                if (morphoLayer != null) {
                    MorphologyAnalysis morpho = morphoLayer.getAnalysis(tcToken);
                    String msi = morphologyAnalysisMSIMapping.morphologyAnalysis2MSI(morpho);
                    if (msi != null) {
                        // best-msi sets the best morphosyntax, while msi, msis and weighted-msis
                        // add one more reading. Each setter may return a different token, so the
                        // result is reassigned.
                        token = field.equals("best-msi") ?
                                    TokenFormatters.setBestMorphosyntax(token, msi)
                                    : TokenFormatters.addMorphosyntax(token, msi);
                    }
                }
            }
        } else if (field.equals("chunks")) {
        //single lemma by default
        } else if (field.equals("lemma")) {
            LemmasLayer lemmasLeayer = tc.getLemmasLayer();
            if (lemmasLeayer != null) {
                Lemma lemma = lemmasLeayer.getLemma(tcToken);
                if (lemma != null) token = TokenFormatters.addLemma(token, lemma.getString());
            }
        } else if (field.equals("msis-lemma")) {
        }
        // Unhandled fields, including chunks, msis-lemma and unknown names, return the token
        // unchanged.
        return token;
    }

    /**
     * Builds the base token, then folds every requested field into it in order. Each step can
     * return a new token, which is why token is reassigned.
     */
    protected Token readTCFToken(TextCorpus tc, eu.clarin.weblicht.wlfxb.tc.api.Token tcToken, Collection<String> fields) {
        boolean hasOffset = tcToken.getStart() != null && tcToken.getEnd() != null;
        Token token = hasOffset ? Tokens.createOffsetMapToken(tcToken.getString(), tcToken.getStart().intValue(), tcToken.getEnd().intValue()) : Tokens.createMapToken(tcToken.getString());
        for(String field : fields) {
            token = addReadTCFTokenField(token, tc, tcToken, field);
        }
        return token;
    }

    @Override
    public List<Token> nextTokens() {
        // Pre-increment moves the cursor before reading, so a null result still advances it.
        eu.clarin.weblicht.wlfxb.tc.api.Token[] tcTokens = getPacket(++iPacket);
        if (tcTokens == null) {
            return null;
        }
        List<Token> packet = new ArrayList<>(tcTokens.length);
        for(eu.clarin.weblicht.wlfxb.tc.api.Token tcToken : tcTokens) {
            packet.add(readTCFToken(tcStream, tcToken, readFields));
        }

        if (readSentences && sentenceMarker != null) {
            if (packets instanceof SentencesLayer) { //we have one sentence per packet
                // With a sentences layer, each packet is exactly one sentence, so the marker runs
                // on the whole list, and its returned list replaces the packet.
                packet = sentenceMarker.filterTokens(packet);
            } else { //need to compute sentence layer
                // Otherwise tokens are grouped into runs that share the same Sentence object. For
                // example, tokens 0 and 1 in S1 and token 2 in S2 mark packet[0,2) and then
                // packet[2,3). The return values are dropped, so only in-place changes to the
                // subList views, which write through to packet, remain. Runs of tokens with no
                // sentence are not marked.
                SentencesLayer sentenceLayer = tcStream.getSentencesLayer();
                if (sentenceLayer != null && sentenceLayer.size() > 0) {
                    Sentence lastSentence = null;
                    int lastStart = -1;
                    for(int i = 0; i < tcTokens.length; i++) {
                        Sentence sentence = sentenceLayer.getSentence(tcTokens[i]);
                        if (sentence != lastSentence) {
                            if (lastSentence != null) {
                                sentenceMarker.filterTokens(packet.subList(lastStart, i));
                            }
                            lastStart = i;
                        }
                        lastSentence = sentence;
                    }
                    // Closes the final run, which the loop never ends because no later sentence
                    // change follows it.
                    if (lastSentence != null) {
                        sentenceMarker.filterTokens(packet.subList(lastStart, packet.size()));
                    }
                }
            }
        }

        return packet;
    }

    /** input: alwqys read with default MorphologyAnalysisMSIMapping.lplDefault()
    */
    public TCFWlfxbTokensReader() {
        // Defaults: POS-tagger fields, the library's default MSI mapping, an empty packet element
        // and sentence reading on.
        super();
        setReadFields(TokenFormatters.FMT_POSTAGGER);
        morphologyAnalysisMSIMapping = LPLMorphologyAnalysisMSIMapping.lplDefault();
    }
    /** input: alwqys read with morphologyAnalysisMSIMapping */
    @SuppressWarnings("unchecked")
    public TCFWlfxbTokensReader(MorphologyAnalysisMSIMapping morphologyAnalysisMSIMapping, String packetType) {
        // Only the mapping and packet type are set. The field list is whatever the parent sets,
        // and init substitutes the POS-tagger list when it is null.
        this.morphologyAnalysisMSIMapping = morphologyAnalysisMSIMapping;
        this.packetType = packetType;
    }


    public MorphologyAnalysisMSIMapping getMorphologyAnalysisMSIMapping() { return morphologyAnalysisMSIMapping; }
    /** Mapping used in case "msi" values is requested, see {@link #addReadTCFTokenField}*/
    public void setMorphologyAnalysisMSIMapping(MorphologyAnalysisMSIMapping morphologyAnalysisMSIMapping) {
        this.morphologyAnalysisMSIMapping = morphologyAnalysisMSIMapping;
    }

    public String getPacketType() { return packetType; }
    /**
     * packetType is read in init to pick layers and in initPackets to pick the split. A change
     * after init can ask for a layer that was never loaded, and then the tokens layer is used
     * instead.
     */
    public void setPacketType(String packetType) { this.packetType = packetType; }

    /**
     * Same field as packetType. Despite the javadoc below, a null or empty value yields all tokens
     * in one packet, not one token per packet.
     */
    @Override
    public String getPacketElement() { return packetType; }
    /** if set to SENTENCE_PACKETTYPE, retrun one sentence per packet
        if null or empty string (or unrecignized any possible element), return all tokens sequentially, one per packet
    */
    @Override
    public void setPacketElement(String packetElement) { this.packetType = packetElement; }
    
    /**
     * Changing this after init still switches marking in nextTokens, but the sentences layer is
     * only loaded if it was set when init ran.
     */
    @Override
    public boolean isReadSentences() { return readSentences; }
    @Override
    public void setReadSentences(boolean readSentence) { this.readSentences = readSentence; }

}
