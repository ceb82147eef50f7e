/*
 * Builds Praat TextGrid tiers from batches of tokens and writes the whole TextGrid to a stream
 * when closed. init creates one empty tier for each configured tier name that has a formatter.
 * Each writeTokens call turns the batch into intervals or points through that name's formatter and
 * appends them to the tier. close sorts each tier, pads interval gaps, numbers the elements and
 * serializes. A textgrid shared by a connected reader can supply the time range and the original
 * tiers. Calls must run init, then writeTokens any number of times, then close.
 */
package fr.lordania.lpl;

import fr.lordania.io.Reader;
import fr.lordania.io.TokensWriter;
import fr.lordania.io.Writer;
import fr.lordania.token.Token;
import fr.lordania.token.TokenFormatters;
import fr.lordania.token.TokenInContextFormatter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lpl.annotation.praat.PraatInterval;
import lpl.annotation.praat.PraatIntervalTier;
import lpl.annotation.praat.PraatItem;
import lpl.annotation.praat.PraatPoint;
import lpl.annotation.praat.PraatTextGrid;
import lpl.annotation.praat.PraatTextTier;
import lpl.io.file.FileWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes tokens as tiers of a Praat TextGrid.
 *
 */
public class PraatTextgridWriter implements TokensWriter, Writer.OutCharset, Writer.Interconnected{
    
    
    static final Logger logger = LoggerFactory.getLogger(PraatTextgridWriter.class);
    
    protected Charset outCharset=Charset.defaultCharset();
    /**
     * Stream in which the textgrid is serialized.
     */
    protected OutputStream outstream;
    protected String format="ooTextFile";
    
    /**
     * When true, close keeps the tiers of the shared textgrid and puts each generated tier in
     * place of the one with the same name; when false, only generated tiers are written.
     */
    protected boolean outputOriginalTiers=true;
    
    /**
     * Array order sets the order of generated tiers; a name with no entry in outputTiersFormatters
     * yields no tier.
     */
    protected String[] outputTiersNames={"S-token","S-punctuation","S-morphosyntax","S-category","S-lemma","S-constituents"};
    /**
     * When true, close widens each tier to the shared textgrid's time range; it never narrows it.
     */
    protected boolean fillTiers=true;
    protected boolean removeEmptyTiers=true;

    /**
     * Only element 0 is used, and it is read at close time, not when the array is stored.
     */
    private PraatTextGrid[] sharedTextgrid=null;
    /**
     * When true, close edits and writes the shared textgrid object itself instead of a new
     * textgrid.
     */
    private boolean sharedReadWrite=false;
    /**
     * Parallel to outputTiersNames; an entry stays null when its name has no formatter.
     */
    private PraatItem[] outputTiers;

    /**
     * Class id given to the default formatters: the punctuation tier keeps only tokens with this
     * id, and every other default tier drops them.
     */
    public static final String INSERTED="inserted";
	
    /**
     * Base formatter that filters tokens by class id and places each one in time, either from its
     * own time chunk or from neighbouring timed tokens.
     */
    public static abstract class Token2PraatItemElementFormatter<T extends PraatItem.PraatItemElement> implements PraatItemElementTokenInContextFormatter<T>, PraatItemElementTokensFormatter<T>{
	protected final TokenInContextFormatter tokenFormatter;
	protected String timeTag="TIME";
	/**
	 * A null filter disables class-id filtering; tokens that are not ClassIdentified always pass.
	 */
	protected Collection<String> classIdFilter=null;
	protected boolean classIdFilterAccept=true;
	
	public Token2PraatItemElementFormatter(TokenInContextFormatter tokenFormatter) {
	    this.tokenFormatter=tokenFormatter;
	}
	
	public Token2PraatItemElementFormatter(TokenInContextFormatter tokenFormatter, Collection<String> classIdFilter, boolean accept) {
	    this.tokenFormatter=tokenFormatter;
	    this.classIdFilter=classIdFilter;
	    this.classIdFilterAccept=accept;
	}

	public Token2PraatItemElementFormatter(TokenInContextFormatter tokenFormatter, String classIdFilter, boolean accept) {
	    this.tokenFormatter=tokenFormatter;
	    this.classIdFilter=Arrays.asList(classIdFilter);
	    this.classIdFilterAccept=accept;
	}
	
	/**
	 * Reads start and end from the chunk tagged timeTag; returns null when the token is not
	 * chunked or has no such chunk. The tagged chunk is cast to TimeChunk.
	 */
	public double[] tokenTime(Token t) {
	    if (t instanceof Token.Chunked){
		PraatTextgridReader.TimeChunk tc=(PraatTextgridReader.TimeChunk)((Token.Chunked)t).containsTag(timeTag);
		if (tc!=null){
		    return new double[]{tc.start, tc.end};
		}		
	    }
	    return null;
	}
	
	@Override
	public T format(List<? extends Token> tokens, int index, double xmin, double xmax) {
	    String text=tokenFormatter.format(tokens, index);
	    // The token formatter returns null for tokens it rejects, and no element is created for
	    // them.
	    if (text==null){
		// token doesn't fit filters
		return null;
	    }	    
	    double[] tokenTime=tokenTime(tokens.get(index));
	    if (tokenTime!=null){
		xmin=tokenTime[0];
		xmax=tokenTime[1];
	    }
	    if (xmin<0){
		xmin=0; // TODO 0 or UNDEFINED for first/last
	    }
	    if (xmax<0){
		xmax=xmin; //TODO 0 or UNDEFINED for first/last
	    }

	    return newPraatItemElement(text, xmin, xmax);
	}

	protected abstract T newPraatItemElement(String text, double xmin, double xmax);
		
	
	@Override
	public List<T> format(List<Token> tokens, double xmin, double xmax) {
	    List<T> pis=new ArrayList<T>();
	    double[] lastTime=null; // pointer on last token's time (if time chunked) 
	    double[] nextTime=null; // pointer on next token's time (if time chunked) 
	    int iNext=-1;
	    int nTokens=tokens.size();
	    for (int i=0; i<nTokens; i++){
		Token token=tokens.get(i);
		// Tokens before iNext were already found untimed during the lookahead, and the token at
		// iNext reuses the cached time, so tokenTime runs once per token.
		double[] tokenTime=(i==iNext)?nextTime: (i<iNext)?null:tokenTime(tokens.get(i));

		// lookup next token with defined time 
		if (iNext<=i){
		    iNext=i;
		    nextTime=null;
		    do{
			iNext++;
			if (iNext>=nTokens) break;
			nextTime=tokenTime(tokens.get(iNext));
		    } while (nextTime==null);
		}

		// filter by classId
		if (classIdFilter!=null && token instanceof Token.ClassIdentified){
		    String tokenClassId=((Token.ClassIdentified)token).getClassId();		    
		    if (classIdFilterAccept){
			// token not in classIdFilter -> ignore
			if (!classIdFilter.contains(tokenClassId)){
			    // Filtered tokens still move lastTime forward, so the untimed tokens that follow
			    // start after them.
			    if (tokenTime!=null) lastTime=tokenTime;
			    continue;
			}
		    } else {
			// token in classIdFilter -> ignore
			if (classIdFilter.contains(tokenClassId)){
			    if (tokenTime!=null) lastTime=tokenTime;
			    continue;
			}
		    }
		}

		double txmin= (tokenTime!=null)?tokenTime[0]:((lastTime!=null)?lastTime[1]:xmin);
		double txmax= (tokenTime!=null)?tokenTime[1]:((nextTime!=null)?nextTime[0]:xmax);
		T pi=format(tokens, i, txmin, txmax);

		if (pi!=null) pis.add(pi);
		if (tokenTime!=null){
		    lastTime=tokenTime;
		}
	    }	    
	    return pis;
	}

    }

    /**
     * Produces interval tiers: each token becomes an interval spanning its computed xmin..xmax.
     */
    public static class Token2PraatIntervalFormatter extends Token2PraatItemElementFormatter<PraatInterval> implements PraatItemElementTokenInContextFormatter<PraatInterval>, PraatItemElementTokensFormatter<PraatInterval>{

	public Token2PraatIntervalFormatter(TokenInContextFormatter intervalFormatter) {
	    super(intervalFormatter);
	}

	public Token2PraatIntervalFormatter(TokenInContextFormatter intervalFormatter, Collection<String> classIdFilter, boolean accept) {
	    super(intervalFormatter, classIdFilter, accept);
	}

	public Token2PraatIntervalFormatter(TokenInContextFormatter intervalFormatter, String classIdFilter, boolean accept) {
	    super(intervalFormatter, classIdFilter, accept);
	}

	@Override
	protected PraatInterval newPraatItemElement(String text, double xmin, double xmax) {
	    return new PraatInterval(xmin, xmax, text);
	}

	@Override
	public PraatItem newPraatItem(String name, double xmin, double xmax) {
	    PraatIntervalTier res=new PraatIntervalTier(name);
	    // A negative bound is left unset on the tier, as the -1.0 values passed by init show.
	    if (xmin>=0) res.xmin=xmin; // TODO 0 or VOID
	    if (xmax>=0) res.xmax=xmax; // TODO 0 or VOID
	    return res;
	}
	
    }

    /**
     * Produces text (point) tiers: each token becomes a single time point.
     */
    public static class Token2PraatPointFormatter extends Token2PraatItemElementFormatter<PraatPoint> implements PraatItemElementTokenInContextFormatter<PraatPoint>, PraatItemElementTokensFormatter<PraatPoint>{

	public Token2PraatPointFormatter(TokenInContextFormatter pointFormatter) {
	    super(pointFormatter);
	}

	public Token2PraatPointFormatter(TokenInContextFormatter pointFormatter, Collection<String> classIdFilter, boolean accept) {
	    super(pointFormatter, classIdFilter, accept);
	}

	public Token2PraatPointFormatter(TokenInContextFormatter pointFormatter, String classIdFilter, boolean accept) {
	    super(pointFormatter, classIdFilter, accept);
	}

	@Override
	protected PraatPoint newPraatItemElement(String text, double xmin, double xmax) {
	    // The point goes at xmin if it is positive, otherwise at xmax if positive, otherwise at 0.
	    return new PraatPoint((xmin>0)?xmin:((xmax>0)?xmax:0), text);
	}

	@Override
	public PraatItem newPraatItem(String name, double xmin, double xmax) {
	    PraatTextTier res=new PraatTextTier(name);
	    if (xmin>=0) res.xmin=xmin; // TODO 0 or VOID
	    if (xmax>=0) res.xmax=xmax; // TODO 0 or VOID
	    return res;
	}

    }

    /**
     * Registers the default formatter for each default tier name, reading the named token columns
     * or the parse. The map field is already initialized when this body runs.
     */
    public PraatTextgridWriter(){
	outputTiersFormatters.put("S-token", new Token2PraatIntervalFormatter(new TokenFormatters.ColumnsTokenFormatter(new String[]{"form"}), INSERTED, false));
	outputTiersFormatters.put("S-punctuation", new Token2PraatPointFormatter(new TokenFormatters.ColumnsTokenFormatter(new String[]{"pos"}), INSERTED, true));
	outputTiersFormatters.put("S-morphosyntax", new Token2PraatIntervalFormatter(new TokenFormatters.ColumnsTokenFormatter(new String[]{"best-msi"}), INSERTED, false));
	outputTiersFormatters.put("S-category", new Token2PraatIntervalFormatter(new TokenFormatters.ColumnsTokenFormatter(new String[]{"sub-cat"}), INSERTED, false));
	outputTiersFormatters.put("S-lemma", new Token2PraatIntervalFormatter(new TokenFormatters.ColumnsTokenFormatter(new String[]{"lemma"}), INSERTED, false));
	outputTiersFormatters.put("S-constituents", new Token2PraatIntervalFormatter(new TokenFormatters.ParseFormatter(), INSERTED, false));
    }



    /**
     * Maps a tier name to the formatter that builds its elements and its empty tier; names missing
     * here produce nothing.
     */
    protected Map<String, PraatItemElementTokensFormatter<? extends PraatItem.PraatItemElement>> outputTiersFormatters = new HashMap<String, PraatItemElementTokensFormatter<? extends PraatItem.PraatItemElement>>();	


    /**
     * Formats the single token at index within its context into one element, or null when the
     * token is rejected.
     */
    public interface PraatItemElementTokenInContextFormatter<T extends PraatItem.PraatItemElement>{
	
	T format(List<? extends Token> tokens, int index, double xmin, double xmax);

	PraatItem newPraatItem(String name, double xmin, double xmax);

    }

    /**
     * Formats a whole batch of tokens into the elements of one tier.
     */
    public interface PraatItemElementTokensFormatter<T extends PraatItem.PraatItemElement>{
		
	List<T> format(List<Token> tokens, double xmin, double xmax);

	PraatItem newPraatItem(String name, double xmin, double xmax);

    }

    
    @Override    
    public void init(OutputStream out) throws IOException {
	// Moving to a different stream first writes the pending textgrid to the old stream; an
	// IOException from that close is ignored.
	if (outstream!=null && outstream!=out){
	    try{
		close();
	    } catch (IOException e){ }
	}

        this.outstream=out;

	// Fresh tiers on every init, so output never carries over from an earlier stream.
	outputTiers=new PraatItem[outputTiersNames.length];
	for (int iOutputTier=0; iOutputTier<outputTiersNames.length; iOutputTier++){
	    String class_name=outputTiersNames[iOutputTier];
	    PraatItemElementTokensFormatter<? extends PraatItem.PraatItemElement> formatter=outputTiersFormatters.get(class_name);
	    if (formatter!=null){
		outputTiers[iOutputTier]= formatter.newPraatItem(class_name, -1.0, -1.0); 			
	    }
	}	
    }
    
    @Override
    public void writeTokens(List<Token> tokens) throws IOException {
	for (int iOutputTier=0; iOutputTier<outputTiersNames.length; iOutputTier++){
	    String class_name=outputTiersNames[iOutputTier];
	    PraatItemElementTokensFormatter<? extends PraatItem.PraatItemElement> formatter=outputTiersFormatters.get(class_name);
	    if (formatter!=null){
		List<? extends PraatItem.PraatItemElement> praatItemElements= formatter.format(tokens, outputTiers[iOutputTier].xmin, outputTiers[iOutputTier].xmax);
		// The casts hold because the tier and its elements come from the same formatter.
		if (outputTiers[iOutputTier] instanceof PraatIntervalTier){
		    for (PraatItem.PraatItemElement praatItemElement : praatItemElements){
			((PraatIntervalTier)outputTiers[iOutputTier]).addInterval((PraatInterval)praatItemElement);
		    }
		} else if (outputTiers[iOutputTier] instanceof PraatTextTier){
		    for (PraatItem.PraatItemElement praatItemElement : praatItemElements){
			((PraatTextTier)outputTiers[iOutputTier]).addPoint((PraatPoint)praatItemElement);
		    }
		}
	    }
	}		
    }
    
    @Override 
    public void close() throws IOException{
	// Tiers are finished first, then merged with the original tiers and written.
	PraatTextGrid shared=sharedTextgrid();

	for (PraatItem outputTier : outputTiers){
	    // Empty tiers are skipped here when removeEmptyTiers is set, and they are also left out of
	    // the written textgrid below.
	    if (outputTier==null || (removeEmptyTiers && outputTier.size()<1)) continue;

	    if (outputTier instanceof PraatIntervalTier){
		// Gap filling below relies on intervals ordered by start, then by end.
		Collections.sort(((PraatIntervalTier)outputTier).intervals, PRAAT_INTERVAL_COMPARATOR);
	    } else if (outputTier instanceof PraatTextTier){
		Collections.sort(((PraatTextTier)outputTier).points, PRAAT_POINT_COMPARATOR);
	    }
	    
	    outputTier.boundariesCalculation();
	    
	    if (fillTiers && shared!=null){
		// Each bound only moves outward to cover the shared textgrid's range.
		if (outputTier.xmin>shared.items_list.xmin) outputTier.xmin=shared.items_list.xmin;
		if (outputTier.xmax<shared.items_list.xmax) outputTier.xmax=shared.items_list.xmax;
	    }
	    
	    // fill gaps between intervals with empty intervals
	    if ((outputTier instanceof PraatIntervalTier)){
		PraatIntervalTier intervalTier=(PraatIntervalTier)outputTier;
		// Example: tier 0..3 holding [0.5,1] and [1.2,2] gains [0,0.5] and [1,1.2] as empty
		// intervals, then [2,3] is appended. The i++ inside the insert call steps past the
		// inserted interval.
		double lastXmax=intervalTier.xmin;
		for (int i=0; i<intervalTier.intervals.size(); i++){
		    PraatInterval interval=intervalTier.intervals.elementAt(i);
		    if (interval.xmin>lastXmax){
			intervalTier.intervals.insertElementAt(new PraatInterval(lastXmax, interval.xmin, ""), i++);			
		    }
		    lastXmax=interval.xmax;
		}
		if (lastXmax<intervalTier.xmax){
		    intervalTier.intervals.add(new PraatInterval(lastXmax, intervalTier.xmax, ""));
		}
	    }

	    // Element ids are 1-based and follow the sorted order.
	    int id=0;
	    Iterator<? extends PraatItem.PraatItemElement> elements=outputTier.elements();
	    while (elements.hasNext())
		elements.next().setId(++id);
	}
	
	FileWriter fw=new FileWriter(outstream);
	fw.open(outCharset.name());
	
	// Either the shared textgrid itself, a copy of its range and tier list, or an empty textgrid;
	// see textgrid().
	PraatTextGrid textgrid=textgrid();
	if (outputOriginalTiers){
	    for (int iOutputTier=0; iOutputTier<outputTiersNames.length; iOutputTier++){
		// replace the original tier with the same name, if any
		String class_name=outputTiersNames[iOutputTier];
		int iInsert;
		// Searches for the first original tier with the same name and removes it. When none
		// matches, iInsert ends at the list size, so the new tier is appended.
		for (iInsert=0; iInsert<textgrid.items_list.items.size(); iInsert++){
		    if (textgrid.items_list.items.get(iInsert).getClassName().equals(class_name)){
			textgrid.items_list.items.remove(iInsert);
			break;
		    }
		}
		if (outputTiers[iOutputTier]!=null 
		    && (outputTiers[iOutputTier].size()>0 || !removeEmptyTiers)){
			// The id is the tier's 1-based position in the list.
			outputTiers[iOutputTier].id=iInsert+1;
			textgrid.items_list.items.add(iInsert, outputTiers[iOutputTier]);
		    }			
	    }
	} else {
	    // In shared read-write mode this also drops the shared textgrid's own tiers.
	    textgrid.items_list.items.clear();
	    for (int iOutputTier=0; iOutputTier<outputTiersNames.length; iOutputTier++){
		if (outputTiers[iOutputTier]!=null 
		    && (outputTiers[iOutputTier].size()>0 || !removeEmptyTiers)){
			outputTiers[iOutputTier].id=textgrid.items_list.items.size()+1;
			textgrid.items_list.items.add(outputTiers[iOutputTier]);
		    }			
	    }
	}
	
	textgrid.items_list.writeInBuffer(fw, format);
 	fw.close();
	// A later init with another stream will not try to close this one again.
	outstream=null;
	textgrid=null;
    }
    
    /**
     * Orders intervals by start time, then by end time; equal spans compare as 0.
     */
    public static final Comparator<PraatInterval> PRAAT_INTERVAL_COMPARATOR=new Comparator<PraatInterval>() {
	@Override
	public int compare(PraatInterval o1, PraatInterval o2) {
	    return o1.xmin<o2.xmin?-1:((o1.xmin>o2.xmin)?1
		:(o1.xmax<o2.xmax?-1:(o1.xmax>o2.xmax?1:0)));
	}};

    /**
     * Orders points by time only.
     */
    protected static final Comparator<PraatPoint> PRAAT_POINT_COMPARATOR=new Comparator<PraatPoint>() {
	@Override
	public int compare(PraatPoint o1, PraatPoint o2) {
	    return o1.x<o2.x?-1:((o1.x>o2.x)?1:0);
	}};


    @Override
    public Charset getOutCharset() {
	return outCharset;
    }

    @Override
    public void setOutCharset(Charset encoding) {
	this.outCharset=encoding;
    }

    @Override    
    public void setOutCharset(String encoding)
	throws IllegalCharsetNameException, UnsupportedCharsetException, IllegalArgumentException{
	// Charset.forName throws for illegal, unsupported or null names, and the current charset then
	// stays unchanged.
	this.outCharset=Charset.forName(encoding);
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public boolean isOutputOriginalTiers() {
        return outputOriginalTiers;
    }

    public void setOutputOriginalTiers(boolean outputOriginalTiers) {
        this.outputOriginalTiers = outputOriginalTiers;
    }

    protected String[] getOutputTiersNames() {
        return outputTiersNames;
    }

    protected void setOutputTiersNames(String[] outputTiersNames) {
        this.outputTiersNames = outputTiersNames;
    }

    /**
     * A new textgrid copies the shared range and tier list, holding the same tier objects, only
     * when outputOriginalTiers is set; otherwise it starts empty.
     */
    protected PraatTextGrid textgrid(){
	PraatTextGrid shared=sharedTextgrid();
	if (shared!=null && sharedReadWrite){
	    return shared;
	}
	PraatTextGrid res=new PraatTextGrid();
	if (shared!=null && outputOriginalTiers){
	    res.items_list.xmin=shared.items_list.xmin;
	    res.items_list.xmax=shared.items_list.xmax;
	    res.items_list.items.addAll(shared.items_list.items);
	}
	return res;
    }

    protected PraatTextGrid sharedTextgrid(){
	// Null when no array was set or the array is empty.
	return sharedTextgrid!=null && sharedTextgrid.length>0?sharedTextgrid[0]:null;
    }

    public void setSharedTextgrid(PraatTextGrid[] textGrid) {
        this.sharedTextgrid = textGrid;
    }

    public boolean isSharedReadWrite() {
        return sharedReadWrite;
    }

    public void setSharedReadWrite(boolean sharedReadWrite) {
        this.sharedReadWrite = sharedReadWrite;
    }



    @Override
    public boolean interconnect(Reader connectedReader) {
	// Only a Praat textgrid tokens reader is accepted; its shared textgrid array is stored, so
	// later changes to element 0 are seen by close.
	if (connectedReader instanceof PraatTextgridReader.PraatTextgridTokensReader){
	    logger.debug("connect Praat Textgrid Reader/Writer");
	    setSharedTextgrid(((PraatTextgridReader)connectedReader).getSharedTextgrid());
	    return true;
	}
	return false;
    }
    
    @Override
    public boolean isConnectableReader(Class<? extends Reader> readerClass) {
	// Accepts the tokens reader class and any subclass of it.
	return PraatTextgridReader.PraatTextgridTokensReader.class.isAssignableFrom(readerClass);
    }

}
