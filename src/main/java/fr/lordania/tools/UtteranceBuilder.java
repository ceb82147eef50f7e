/*
 * Builds a text utterance piece by piece while recording where each appended piece lands, and
 * aligns two position-ordered lists of spans into matching groups. Each append runs the text
 * through the optional filter and adds a space only when contextSeparator says the junction needs
 * one. It then notes the piece's [start, end) span in the caller's list. tokensGroupsOffsets walks
 * tokens and offsets in step and pairs runs of consecutive tokens with runs of consecutive offsets
 * that cover the same stretch of text.
 */
package fr.lordania.tools;

import fr.lordania.text.TextFilter;
import fr.lordania.token.Token;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class UtteranceBuilder {

	/**
	 * May be null, in which case text is appended unchanged.
	 */
	private TextFilter textFilter;

	public UtteranceBuilder(TextFilter textFilter) {
		this.textFilter = textFilter;
	}

	public TextFilter getTextFilter() {
		return textFilter;
	}

	public void setTextFilter(TextFilter textFilter) {
		this.textFilter = textFilter;
	}

	/**
	 * A piece that is empty after filtering appends nothing and records no span. Otherwise the
	 * span covers only the text, not the separator: appending "chat" to "le" gives "le chat" and
	 * records [3,7).
	 */
	public void appendToUtterance(StringBuffer utterance, String text, List<Offset> utteranceItemElements) {
		final TextFilter tf = getTextFilter();
		if (tf != null)
			text = tf.filter(text);
		if (!text.isEmpty()) {
			utterance.append(contextSeparator(utterance.toString(), text));
			if (utteranceItemElements != null) {
				// Read after the separator has been appended, so the span starts at the text
				// itself.
				int start = utterance.length();
				int end = start + text.length();
				Offset offset = new FixedOffset(start, end);
				utteranceItemElements.add(offset);
			}
			utterance.append(text);
		}
	}
	
	/**
	 * Same steps as the other overload, but each recorded span also carries item.
	 */
	public <T> void appendToUtterance(StringBuffer utterance, String text, List<ObjectBearer.OffsetObject<T>> utteranceItemElements, T item) {
		final TextFilter tf = getTextFilter();
		if (tf != null)
			text = tf.filter(text);
		if (!text.isEmpty()) {
			utterance.append(contextSeparator(utterance.toString(), text));
			if (utteranceItemElements != null) {
				int start = utterance.length();
				int end = start + text.length();
				ObjectBearer.OffsetObject<T> offset = new FixedOffsetObject<T>(item, start, end);
				utteranceItemElements.add(offset);
			}
			utterance.append(text);
		}
	}

    /**
     * Returns null, not an empty list, when either list is null or empty. Each group holds the
     * inclusive offsets index range as its object and the inclusive tokens index range as its
     * extent. Tokens and offsets outside any group are only logged. Tokens are cast to Offset, so
     * every element must implement it. Example: tokens [0,3)[4,7)[8,10) and offsets [0,7)[8,10)
     * give tokens 0-1 with offset 0, then token 2 with offset 1.
     */
    public static final List<FixedOffsetObject<Offset>> tokensGroupsOffsets(final List<? extends Token> tokens, 
    		final List<? extends Offset> offsets, final Logger logger) {
    	
    	final List<FixedOffsetObject<Offset>> groupsOffsets = new ArrayList<FixedOffsetObject<Offset>>();
    	
    	if ((tokens == null) || tokens.isEmpty())
    		return null;
    	if ((offsets == null) || offsets.isEmpty())
    		return null;

    	final int nTokens = tokens.size();
    	final int nOffsets = offsets.size();
    	int sToken = 0;
		int eToken = sToken;
		int sOffset = 0;
		int eOffset = sOffset;
    	
    	// sToken and sOffset are the first unmatched token and offset; each round either forms a
    	// group starting from them or skips one of them.
    	tokensLoop:
    	while (true) {
    		
    		// iterate on tokens
			Offset startToken = (Offset) tokens.get(sToken);
			int startTokenGroupOffset = startToken.getStartOffset();
    		// Offsets that end before the current token are skipped, and so is a token that ends
    		// before the current offset. When offsets run out, the rest of the tokens are left over.
    		while (sOffset < nOffsets) {
        		// iterate on offsets
	    		Offset startOffset = offsets.get(sOffset);
	    		// On overlap the group starts from this token and this offset, then grows until
	    		// both sides end at the same position or can grow no further.
	    		if (Offsets.overlap(startOffset, startToken)) {
	    			
	    			if (logger != null)
	    				logger.trace("token[{}] ([{},{}[) overlaps offsets[{}] ([{},{}[)", sToken,
	    					startTokenGroupOffset, startToken.getEndOffset(),
	    					sOffset, startOffset.getStartOffset(), startOffset.getEndOffset());
	    			
	    			int startOffsetGroupOffset = startOffset.getStartOffset();
	    			final boolean sameStart = (startTokenGroupOffset == startOffsetGroupOffset);
	    			
	    			eToken = sToken;
					Offset endToken = startToken;
					int endTokenGroupOffset = endToken.getEndOffset();
		    		eOffset = sOffset;
					Offset endOffset = startOffset;
					int endOffsetGroupOffset = endOffset.getEndOffset();
					
					boolean sameEnd;
					// Each step extends whichever side ends first by its next element, but only if
					// that element starts before the other side's end. sameEnd stays false when
					// the loop stops for any other reason.
					while (!(sameEnd = (endTokenGroupOffset == endOffsetGroupOffset))) {
						if (endTokenGroupOffset < endOffsetGroupOffset) {
							// Tokens exhausted: step back to the last token and close a partial
							// group.
							if (++eToken >= nTokens) {
								eToken--;
								if (logger != null)
									logger.debug("No more token - TokensGroup:[{},{}] ([{},{}[), OffsetsGroup:[{},{}] ([{},{}[)", 
										sToken, eToken, startTokenGroupOffset, endTokenGroupOffset, sOffset, eOffset, 
										startOffsetGroupOffset, endOffsetGroupOffset);
								break;
							}
							endToken = (Offset) tokens.get(eToken);
							int nextTokenStart = endToken.getStartOffset();
							if (nextTokenStart < endOffsetGroupOffset) 
								endTokenGroupOffset = endToken.getEndOffset();
							else {
								if (logger != null)
									logger.trace("token[{}] starts after offsets ends ({}) => stop groups - "
										+ "TokensGroup:[{},{}] ([{},{}[), OffsetsGroup:[{},{}] ([{},{}[)", 
										eToken, nextTokenStart, sToken, eToken - 1, 
										startTokenGroupOffset, endTokenGroupOffset,
										sOffset, eOffset, startOffsetGroupOffset, endOffsetGroupOffset);
								// The next token starts at or after the offset group's end, so it
								// is left for the next round and eToken steps back to the last
								// token kept.
								endToken = (Offset) tokens.get(--eToken);
								break;
							}
						} else { // if (endTokenGroupOffset >= endOffsetGroupOffset)
							// Offsets exhausted: step back to the last offset and close a partial
							// group.
							if (++eOffset >= nOffsets) {
								if (logger != null)
									logger.debug("No more offset - TokensGroup:[{},{}] ([{},{}[), OffsetsGroup:[{},{}] ([{},{}[)", 
										sToken, eToken, startTokenGroupOffset, endTokenGroupOffset, sOffset, eOffset, 
										startOffsetGroupOffset, endOffsetGroupOffset);
								eOffset--;
								break;
							}
							endOffset = offsets.get(eOffset);
							int nextOffsetStart = endOffset.getStartOffset();
							if (nextOffsetStart < endTokenGroupOffset) 
								endOffsetGroupOffset = endOffset.getEndOffset();
							else {
								// eToken pointed token doesn't overlap eOffset pointed offset - eOffset known to start before eToken END - 
								// next offset starts after eToken END - (we) stop groups - next round will be at higher token level
								if (logger != null)
									logger.trace("offset[{}] starts after tokens ends ({}) => stop groups - "
										+ "TokensGroup:[{},{}] ([{},{}[), OffsetsGroup:[{},{}] ([{},{}[)", 
										eOffset, nextOffsetStart, sToken, eToken, 
										startTokenGroupOffset, endTokenGroupOffset,
										sOffset, eOffset - 1, startOffsetGroupOffset, endOffsetGroupOffset);
								endOffset = offsets.get(--eOffset);
								break;
							}
						}
					}
					// Group sizes, used only in the trace messages.
					final int m = eToken - sToken + 1;
					final int n = eOffset - sOffset + 1;
					// sameStart and sameEnd only choose which trace message is logged; they do not
					// change the recorded group.
					if ((logger != null) && logger.isTraceEnabled()) {
						if (sameEnd) 
							if (sameStart) {
								if (logger != null)
	    							logger.trace("perfect match {}-{} TokensGroup:[{},{}] ([{},{}[), OffsetsGroup:[{},{}] ([{},{}[)", 
											m, n, sToken, eToken, startTokenGroupOffset, endTokenGroupOffset,
											sOffset, eOffset, startOffsetGroupOffset, endOffsetGroupOffset);
							} else {
								if (logger != null)
	    							logger.trace("quasi-perfect match {}-{} TokensGroup:[{},{}] ([{},{}[), OffsetsGroup:[{},{}] ([{},{}[)", 
										m, n, sToken, eToken, startTokenGroupOffset, endTokenGroupOffset,
										sOffset, eOffset, startOffsetGroupOffset, endOffsetGroupOffset);
							}								
						else {
							if (logger != null)
								logger.trace("partial match {}-{} TokensGroup:[{},{}] ([{},{}[), OffsetsGroup:[{},{}] ([{},{}[)", 
	    							m, n, sToken, eToken, startTokenGroupOffset, endTokenGroupOffset,
	    							sOffset, eOffset, startOffsetGroupOffset, endOffsetGroupOffset);
						}
					}

					// record the group: the offsets index range as object, the tokens index range as extent
					groupsOffsets.add(new FixedOffsetObject<Offset>(new FixedOffset(sOffset, eOffset), sToken, eToken));
					
					// Both cursors jump past the group, so no token or offset ever belongs to two
					// groups. If offsets run out while tokens remain, the inner loop is skipped on
					// the next round and the walk ends.
					sToken = eToken + 1;
					sOffset = eOffset + 1;
					if (sToken >= nTokens)
						break tokensLoop;
					// next round starts with the token and the offset following the group
					continue tokensLoop;
	    		} else if (logger != null)
    				logger.trace("token[{}] ([{},{}[) doesn't overlap offsets[{}] ([{},{}[)", sToken, 
    					startTokenGroupOffset, startToken.getEndOffset(), sOffset, startOffset.getStartOffset(), startOffset.getEndOffset());
	    		
	    		// No overlap: a token that ends at or before the offset's start is skipped, and
	    		// the same offset is tried against the next token; otherwise the offset is the one
	    		// skipped.
	    		if (startToken.getEndOffset() <= startOffset.getStartOffset()) {
	    			if (++sToken >= nTokens)
	    				break tokensLoop;
	    			continue tokensLoop;
	    		}
	    		sOffset++;
    		}
			if (logger != null)
				logger.debug("No more offset - token:[{}] ([{},{}[), offsets[{}]", 
					sToken, startTokenGroupOffset, startToken.getEndOffset(), sOffset);
			// Reached only when offsets run out before a group is found for the current token.
			break;
    	}

		// Whatever is left after the walk is reported as index and position ranges with exclusive
		// ends.
		if (logger != null) {
			if (sToken < nTokens) {
				int stOffset = ((Offset) tokens.get(sToken)).getStartOffset();
				int etOffset = ((Offset) tokens.get(nTokens - 1)).getEndOffset();
				logger.trace("EXTRA tokens[{},{}[ ([{},{}[)", sToken, nTokens, stOffset, etOffset);
			}
			if (sOffset < nOffsets) {
				int soOffset = offsets.get(sOffset).getStartOffset();
				int eoOffset = offsets.get(nOffsets - 1).getEndOffset();
				logger.trace("EXTRA offsets[{},{}[ ([{},{}[)", sOffset, nOffsets, soOffset, eoOffset);
			}
		}
    	
    	return groupsOffsets;
    }

	/**
	 * Added text that begins with any of these is glued to the previous text.
	 */
	public final static String[] ADDED_NOSPACE_STARTS = {"-"};
	/**
	 * Previous text that ends with any of these is glued to the added text.
	 */
	public final static String[] BEGINNING_NOSPACE_ENDS = {"\'"};

	public final static String SPACE = " ";
	public final static String NOTHING = "";

	/**
	 * Returns a single space or nothing for the junction between beginning and added. There is no
	 * space when either side is empty, when a space is already at the junction, after an
	 * apostrophe or before a hyphen. So "l'" then "homme" gives "l'homme", and "rendez" then
	 * "-vous" gives "rendez-vous".
	 */
	protected String contextSeparator(final String beginning, final String added) {
		if (beginning.isEmpty() || added.isEmpty())
			return NOTHING;
		if (beginning.endsWith(SPACE) || added.startsWith(SPACE))
			return NOTHING;
		for (String nospace_start: ADDED_NOSPACE_STARTS)
			if (added.startsWith(nospace_start))
				return NOTHING;
		for (String nospace_end: BEGINNING_NOSPACE_ENDS)
			if (beginning.endsWith(nospace_end))
				return NOTHING;
		return SPACE;
	}
}
