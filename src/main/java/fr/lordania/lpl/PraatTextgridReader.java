/*
 * Reads a Praat TextGrid, takes the tier named by tierName and cuts its elements into utterance
 * strings wherever a pause element lasts longer than endUtteranceThreshold seconds. A pause
 * element is one whose text is a lone '#' or '+' with optional surrounding whitespace. init parses
 * the whole stream up front and fills two parallel queues: the utterance texts, and for each
 * utterance the offset-tagged tier elements the UtteranceBuilder recorded. nextPacket drains both
 * queues in step and keeps the element lists of the packet it returned for getPacketItemElements.
 * The nested tokens reader tokenizes each packet and uses tokenTimes to attach TIME chunks that
 * spread each aligned time span over its tokens.
 */
package fr.lordania.lpl;

import fr.lordania.io.Reader;
import fr.lordania.io.TextReader;
import fr.lordania.io.TokenizeTextReader;
import fr.lordania.io.TokensReader;
import fr.lordania.text.TOEFilter;
import fr.lordania.text.TextFilter;
import fr.lordania.token.AbstractTokensReader;
import fr.lordania.token.Token;
import fr.lordania.token.Token.Chunked;
import fr.lordania.token.Tokenizer;
import fr.lordania.token.Tokens;
import fr.lordania.token.TokensFilter;
import fr.lordania.tools.FixedOffsetObject;
import fr.lordania.tools.ObjectBearer.OffsetObject;
import fr.lordania.tools.Offset;
import fr.lordania.tools.TimeInterval;
import fr.lordania.tools.UtteranceBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

import lpl.annotation.praat.PraatInterval;
import lpl.annotation.praat.PraatItem;
import lpl.annotation.praat.PraatItem.PraatItemElement;
import lpl.annotation.praat.PraatPoint;
import lpl.annotation.praat.PraatTextGrid;
import lpl.io.file.FileReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reader consuming a Praat TextGrid, splitting one of its tiers into
 * utterances at long pauses.
 */
public class PraatTextgridReader implements TextReader, Reader.InCharset, TextReader.SetOneSentencePerPacket {

    
    final static Logger logger = LoggerFactory.getLogger(PraatTextgridReader.class);

    /**
     * Number of utterances per packet; nextPacket treats zero or a negative value as "all
     * remaining utterances".
     */
    protected int packetSize = 1;	    // one utterance per packet
    /**
     * Passed to tokenTimes by the tokens reader: when true, a group's time is shared by character
     * offsets instead of evenly per token.
     */
    protected boolean adaptiveSplit = false;

    //--- Attributes of Reader.InCharset ---
    /**
     * Default charset is Charset.defaultCharset();
     */
    protected Charset inCharset = Charset.defaultCharset();
    
    /**
     * Default Tier name of LPL IPU.
     */
    protected String tierName = "IPU";
    
    //--- Attributes of PraatTextgridReader ---
    
    /**
     * UtteranceBuilder filtering the utterance text with a TOEFilter.
     */
    protected UtteranceBuilder utteranceBuilder = new UtteranceBuilder(new TOEFilter());

    /**
     * Read by the tokens reader, which then runs its token list through the
     * one-sentence-per-packet filter.
     */
    protected boolean oneSentencePerPacket = false;

    /**
     * Seconds; the comparison in endUtterance is strict, so a pause of exactly 1.0 does not end an
     * utterance.
     */
    protected double endUtteranceThreshold = 1;				// if pause PraatInterval is > 1 sec => end utterance
    /**
     * When true, the pause that closes an utterance has its text and element appended to that
     * utterance rather than being dropped.
     */
    protected boolean endUtteranceAppend = true;
    /**
     * Must match the whole text, so empty text or text such as "##" is not a pause.
     */
    private static final Pattern PAUSE = Pattern.compile("\\s*[#+]\\s*"); 
    
    /**
     * Shared TextGrid.
     * This is a array of one TextGrid (to pass a reference)
     */
    private PraatTextGrid[] sharedTextgrid = new PraatTextGrid[1];
    
    /**
     * Parallel to utterancesItemElements: the n-th string and the n-th list describe the same
     * utterance, and nextPacket removes from both together.
     */
    private Queue<String> utterances = new LinkedList<String>();
    private Queue<List<OffsetObject<PraatItemElement>>> utterancesItemElements = new LinkedList<List<OffsetObject<PraatItemElement>>>();
    /**
     * Element lists of the packet last returned by nextPacket, one per string in the same order;
     * set back to null once the queues are exhausted.
     */
    protected List<OffsetObject<PraatItemElement>>[] packetItemElements=null;

    public static String[] EMPTY_PACKET = Tokens.EMPTY_STRING_ARRAY;
    public static final List<FixedOffsetObject<PraatItemElement>>[] EMPTY_PACKET_ITEMELEMENTS = new List[0];
    
    @Override
    public void init(InputStream instream) {
	PraatTextGrid textgrid = new PraatTextGrid();
	// Stored in the one-element array so that callers holding getSharedTextgrid() see the grid of
	// the latest init.
	sharedTextgrid[0] = textgrid;
	FileReader lplreader = LPL.openFileReader(instream, inCharset);
	textgrid.read(lplreader);
	lplreader.close();
	PraatItem tier = textgrid.searchItem(tierName);
	// Cleared before the tier lookup, so a missing tier leaves both queues empty and nextPacket
	// returns null.
	utterances.clear();
	utterancesItemElements.clear();
	if (tier == null) {
	    logger.warn("Any tier with name '{}' in this Praat TextGrid", tierName);
	    return;
	}
	StringBuffer sb = new StringBuffer();
        List<OffsetObject<PraatItem.PraatItemElement>> itemElements = new ArrayList<OffsetObject<PraatItem.PraatItemElement>>();
	Iterator<? extends PraatItemElement> tierIt = tier.elements();
	while (tierIt.hasNext()) {
	    PraatItemElement next = tierIt.next();
	    if (endUtterance(next)) {
		// A long pause with nothing before it is skipped; this covers a tier that starts with a
		// pause and consecutive long pauses, neither of which produces an empty utterance.
		if (sb.length() == 0) {
		    logger.trace("Ignore end utterance element at start of utterance (id:{} text:'{}', duration:{})", next.getId(), next.getText(), next.getDuration());
		    continue;
		}
		if (this.endUtteranceAppend){
		    utteranceBuilder.appendToUtterance(sb, next.getText(), itemElements, next);
		}
		utterances.add(sb.toString());
		utterancesItemElements.add(itemElements);
		// New buffer and list are needed because the previous ones now belong to the queues.
		sb = new StringBuffer();
		itemElements = new ArrayList<OffsetObject<PraatItem.PraatItemElement>>();
	    } else {
		utteranceBuilder.appendToUtterance(sb, next.getText(), itemElements, next);
	    }
	}
	// The last utterance has no closing pause, so it is flushed here. Example with threshold 1:
	// "a", "#" lasting 1.5, "b", "#" lasting 0.3, "c" give two utterances, one built from "a" and
	// one from "b", the short pause and "c".
	if (sb.length() > 0) {
	    utterances.add(sb.toString());
	    utterancesItemElements.add(itemElements);
	}
    } // end init
    
    /**
     * Builds a one-line description for logs, adding the time span [xmin,xmax] for intervals or
     * the time x for points.
     */
    public static String debugPraatItemElement(PraatItemElement pie){
	StringBuffer sb = new StringBuffer();
	PraatInterval pi = (pie instanceof PraatInterval) ? (PraatInterval)pie : null;
	PraatPoint pp = (pie instanceof PraatPoint) ? (PraatPoint)pie : null;
	sb.append( (pi != null) ? "PraatInterval" : (pp != null) ? "PraatPoint": pie.getClass().toString());
	sb.append("{");
	sb.append("id=").append(pie.getId());
	sb.append("; ");
	sb.append("text=\"").append(pie.getText()).append("\"");
	sb.append("; ");
	sb.append("duration=").append(pie.getDuration());
	if (pi!=null){
	    sb.append("; ").append("time=").append("[").append(pi.xmin).append(",").append(pi.xmax).append("]");
	} else if (pp!=null) {
	    sb.append("; ").append("time=").append(pp.x);
	}
	sb.append("}");
	return sb.toString();
    }
    
    /**
     * Only pause elements can end an utterance, and only when they last strictly longer than
     * endUtteranceThreshold.
     */
    protected boolean endUtterance(PraatItemElement next) {
	if (isPause(next)) {
	    double duration = next.getDuration();
	    return duration > endUtteranceThreshold;
	}
	return false;
    }

    protected boolean isPause(PraatItemElement praatItemElement) {
	String text = praatItemElement.getText();
	return PAUSE.matcher(text).matches();
    }

    @Override
    public void close() throws IOException {
	// Drops any unread utterances, so later nextPacket calls return null until init runs again.
	utterances.clear();
	utterancesItemElements.clear();
    }
    
    @Override
    public Charset getInCharset() {
	return inCharset;
    }

    @Override
    public void setInCharset(Charset encoding) {
	this.inCharset = encoding;
    }

    @Override
    public void setInCharset(String encoding) throws IllegalCharsetNameException, UnsupportedCharsetException,
	    IllegalArgumentException {
	// Charset.forName throws on an invalid or unsupported name, and inCharset is left unchanged in
	// that case.
	this.inCharset =  Charset.forName(encoding);
    }
    
    public int getPacketSize() {
	return packetSize;
    }

    public void setPacketSize(int packetSize) {
	this.packetSize = packetSize;
    }

    @Override
    public String[] nextPacket() {
    	// Returns null when init has never been called.
    	if (sharedTextgrid[0] == null)
    		return null;
	if (utterances.isEmpty()) {
		packetItemElements = null;
	    return null;
	}
	int nextPacketSize = packetSize;
	// The size is clamped to what is left. For example, packetSize 3 with 2 utterances queued
	// gives a packet of 2, and packetSize 0 takes all queued utterances.
	if (nextPacketSize <= 0 || nextPacketSize > utterances.size()) {
	    nextPacketSize = utterances.size();
	}
	String[] res = new String[nextPacketSize];
	packetItemElements = new List[nextPacketSize];
	for (int i = 0; i < nextPacketSize; i++) {
	    res[i] = utterances.remove();
	    packetItemElements[i] = utterancesItemElements.remove();
	}
	return res;
    }

    @Override
    public boolean isOneSentencePerPacket() {
        return oneSentencePerPacket;
    }

    @Override
    public void setOneSentencePerPacket(boolean oneSentencePerPacket) {
        this.oneSentencePerPacket = oneSentencePerPacket;
    }

    @Override
    public boolean isOneSentencePerLine() {
	return false;
    }

    public String getTierName() {
        return tierName;
    }

    public void setTierName(String tierName) {
        this.tierName = tierName;
    }
    
    public TextFilter getTextFilter() {
	return utteranceBuilder.getTextFilter();
    }

    public void setTextFilter(TextFilter textFilter) {
	utteranceBuilder.setTextFilter(textFilter);
    }

    public double getEndUtteranceThreshold() {
        return endUtteranceThreshold;
    }

    public void setEndUtteranceThreshold(double endUtteranceThreshold) {
        this.endUtteranceThreshold = endUtteranceThreshold;
    }
    
    public List<OffsetObject<PraatItemElement>>[] getPacketItemElements() {
	return packetItemElements;
    }

    public PraatTextGrid[] getSharedTextgrid() {
	return sharedTextgrid;
    }
    
    /**
     * Adds time chunks to the tokens: each group of tokens gets the time span of its
     * aligned intervals, shared evenly between its tokens, or by character offsets when adaptive.
     */
    public static final List<Token> tokenTimes(List<Token> tokens, List<OffsetObject<PraatItemElement>> times, String tag, boolean adaptive){
	// Empty or missing tokens or times leave the list unchanged and return it as is.
	if (tokens == null || tokens.isEmpty()) return tokens;
	if (times == null || times.isEmpty()) return tokens;
	// Each group pairs a range of token indices (its own offsets) with a range of indices into
	// times (its object's offsets).
	List<FixedOffsetObject<Offset>> tokensGroupsOffset = UtteranceBuilder.tokensGroupsOffsets(tokens, times, logger);
	for (FixedOffsetObject<Offset> group:tokensGroupsOffset){
	    int sToken = group.getStartOffset(); 
	    int eToken = group.getEndOffset();
	    int sTime = group.object.getStartOffset();
	    int eTime = group.object.getEndOffset();
	    OffsetObject<PraatItemElement> startTime = times.get(sTime);
	    OffsetObject<PraatItemElement> endTime = times.get(eTime);
	    int m = eToken - sToken + 1;
	    // A single token gets the whole span, from xmin of the first interval to xmax of the last.
	    // The casts require interval elements.
	    if (m == 1) {
		double start = ((PraatInterval)startTime.getObject()).xmin;
		double end = ((PraatInterval)endTime.getObject()).xmax;
		TimeChunk timeChunk = new TimeChunk(start, end, tag);
		Token startToken = tokens.get(sToken);
		if (startToken instanceof Chunked) {
		    ((Chunked)startToken).addChunk(timeChunk);
		} else {
		    // The converted token replaces the original in the list, so the chunk is visible to
		    // callers of the returned list.
		    startToken = (Token)Tokens.toChunked(startToken);
		    ((Chunked)startToken).addChunk(timeChunk);
		    tokens.set(sToken, startToken);
		}
	    } else if (m > 0){
		Token startToken = tokens.get(sToken);
		Token endToken = tokens.get(eToken);
		int startTokenGroupOffset = ((Offset)startToken).getStartOffset();
		int endTokenGroupOffset = ((Offset)endToken).getEndOffset();
		double start = ((PraatInterval)startTime.getObject()).xmin;
		double end = ((PraatInterval)endTime.getObject()).xmax;
		double delta = end - start;
		int lengthGroup = (endTokenGroupOffset - startTokenGroupOffset);
		// The time step is per token, or per character when adaptive. Even split example: start
		// 2.0, end 3.0 and 4 tokens give 0.25 each: [2,2.25], [2.25,2.5], [2.5,2.75], [2.75,3].
		double increm = delta / (adaptive?lengthGroup:m);
		double lastStart = start;
		int lastStartOffset = startTokenGroupOffset;
		for (int i = sToken; i<= eToken; i++){
		    // The last token always closes at end, so rounding never leaves a gap at the group's
		    // end. Adaptive example: offsets 0 to 10 with tokens starting at 0, 4 and 7 give a
		    // step of 0.1 and chunks [2.0,2.4], [2.4,2.7], [2.7,3.0].
		    int nextStartOffset = (i==eToken)?0:(((Offset)tokens.get(i+1)).getStartOffset());
		    double nextStart = (i==eToken)?end:((adaptive)? lastStart + (nextStartOffset-lastStartOffset)*increm : lastStart + increm);
		    Token token= tokens.get(i);
		    TimeChunk timeChunk = new TimeChunk(lastStart, nextStart, tag);
		    lastStart = nextStart;
		    lastStartOffset = nextStartOffset;
		    if (token instanceof Chunked) {
			((Chunked)token).addChunk(timeChunk);
		    } else {
			token = (Token)Tokens.toChunked(token);
			((Chunked)token).addChunk(timeChunk);
			tokens.set(i, token);
		    }
		}
	    }
	}
	return tokens;
    }
    
    /**
     * Time span in seconds carried as a token chunk together with a tag.
     */
    public static class TimeChunk implements Token.Chunk, TimeInterval {
	
	final double start;
	final double end;
	String tag;
	public TimeChunk(double start, double end, String tag){
	    this.start = start;
	    this.end = end;
	    this.tag = tag;
	}
	
	@Override
	public double getStart() {
	    return start;
	}
	
	@Override
	public double getEnd() {
	    return end;
	}
	
	@Override
	public double getDuration() {
	    return end - start;
	}
	
	@Override
	public String getTag() {
	    return this.tag;
	}
	
	@Override
	public void setTag(String tag) {
	    this.tag = tag;
	}
	
    }
    
    /**
     * Turns each packet from the parent reader into a token list, with time chunks when element
     * lists are available.
     */
    public static class PraatTextgridTokensReader extends PraatTextgridReader implements TokensReader, TokensReader.TokenizableReader {
	
	protected Tokenizer tokenizer = null;
	protected boolean keepSeparators = false;
	protected TokensFilter utteranceFilter = null;
	
	public static final String TIMECHUNK_TAG = "TIME";
	
	//---
	public static Class<? extends Tokenizer> DEFAULT_TOKENIZER = LPLTokenizer.LPLOralTokenizer.class;
	
	@Override
	public void init(InputStream instream) {
	    // The filter is initialised after the TextGrid has been parsed and the queues filled.
	    super.init(instream);
	    if (utteranceFilter != null) {
		utteranceFilter.init();
	    }
	}

	@Override
	public void close() throws IOException {
	    super.close();
	    if (utteranceFilter != null) {
		utteranceFilter.close();
	    }
	}

	public TokensFilter getUtteranceFilter() {
	    return utteranceFilter;
	}

	public void setUtteranceFilter(TokensFilter utteranceFilter) {
	    this.utteranceFilter = utteranceFilter;
	}

	@Override
	public List<Token> nextTokens() {
	    String[] packet = nextPacket();
	    List<OffsetObject<PraatItemElement>>[] times = this.getPacketItemElements();
	    List<Token> nextTokens = null;
	    // times is null when nextPacket found no utterance or no TextGrid; the packet is then
	    // tokenized as a whole and no times are attached.
	    if (times == null){
		nextTokens = TokenizeTextReader.nextTokens(packet, getTokenizer(), keepSeparators, utteranceFilter, null, 0,0);
	    } else {
		logger.trace("nextToken(): {} strings in the packet", packet.length);
		nextTokens = new ArrayList<Token>();
		String [] oneString = new String[1];
		// Tokenizes one utterance at a time so that each token list pairs with its own element
		// list times[i] in tokenTimes.
		for (int i=0;i<packet.length; i++){
		    oneString[0] = packet[i];
		    List<Token> sentTokens = TokenizeTextReader.nextTokens(oneString, getTokenizer(), keepSeparators, utteranceFilter, null, 0,0);
		    logger.trace("tokenTimes()[{}] '{}' => {} tokens, {} times", i, packet[i], sentTokens.size(), times[i].size());
		    sentTokens = tokenTimes(sentTokens, times[i], TIMECHUNK_TAG, adaptiveSplit);
		    nextTokens.addAll(sentTokens);
		}
	    }

	    return oneSentencePerPacket?AbstractTokensReader.ONESENTENCEPERPACKETFILTER.filterTokens(nextTokens):nextTokens;	
	}
	
	@Override
	public String[] nextTokensStrings(){
	    // Unlike nextTokens, no time chunks are attached here.
	    String[] packet = nextPacket();
	    List<Token> nextTokens = TokenizeTextReader.nextTokens(packet, getTokenizer(), keepSeparators, utteranceFilter, null, 0,0);
	    return Tokens.toStrings(nextTokens);
	}
	
	@Override
	public void setTokenizer(Tokenizer tokenizer) {
	    logger.trace("Set tokenizer '{}'", tokenizer.getClass());
	    this.tokenizer = tokenizer;
	}

	public boolean isKeepSeparators() {
	    return keepSeparators;
	}

	public void setKeepSeparators(boolean keepSeparators) {
	    this.keepSeparators = keepSeparators;
	}
	
	/**
	 * Created lazily from DEFAULT_TOKENIZER; if instantiation fails, the error is logged and null
	 * is returned.
	 */
	protected Tokenizer getTokenizer() {
	    if (this.tokenizer == null) {
		try {
		    logger.trace("Create default tokenizer '{}'", DEFAULT_TOKENIZER);
		    tokenizer = DEFAULT_TOKENIZER.newInstance();
		} catch (InstantiationException e) {
		    logger.error("Cant't create tokenizer '{}' : {}", DEFAULT_TOKENIZER, e.getLocalizedMessage());
		    logger.debug("...", e);
		} catch (IllegalAccessException e) {
		    logger.error("Cant't create tokenizer '{}' : {}", DEFAULT_TOKENIZER, e.getLocalizedMessage());
		    logger.debug("...", e);
		}
	    }
	    return this.tokenizer;
	}
	
    }
}
