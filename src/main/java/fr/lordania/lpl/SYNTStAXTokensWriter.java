/*
 * Turns lists of tokens into StAX XML events: each token becomes an empty category element
 * carrying label, features, form and lemma attributes, enclosed in category elements for its
 * phrase chunks and, when enabled, in utterance elements. The constructor hands this instance to
 * the base writer as its event producer and sets the stylesheet reference. startDocument and
 * endDocument open and close a document root with a format attribute around a single sample
 * element, between which the per-packet events go. Within one call of tokensToXmlEvents, a set of
 * open phrase chunks drives which elements are opened and closed as token chunk membership
 * changes.
 */
package fr.lordania.lpl;

import fr.lordania.io.Reader;
import fr.lordania.io.StAXTokensWriter;
import fr.lordania.io.TokensWriter;
import fr.lordania.io.Writer;
import fr.lordania.token.Token;
import fr.lordania.token.Token.Chunked;
import fr.lordania.token.Token.Morphosyntaxed;
import fr.lordania.token.Token.POSTagged;
import fr.lordania.token.Tokens;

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
 * Format tokens into SYNT format.
 * 
 * Note that time chunks are not serialized.
 * 
 */
public class SYNTStAXTokensWriter extends StAXTokensWriter
								  implements StAXTokensWriter.TokensXMLEventer, TokensWriter, Writer.OutCharset {

	/**
	 * Default for drawing utterance chunks.
	 */
	public static final boolean UTTERANCE_CHUNK = false;
	public static final String UTTERANCE_ELEMENT = "utterance";
	public static final String PHRASE_ELEMENT = "category";
	public static final String PHRASE_TYPE_ATTRIB = "label";
	public static final String STYLESHEET_HREF = "synt_format.xsl";

	protected boolean withUtteranceChunk = UTTERANCE_CHUNK;
	/**
	 * When false no phrase set is ever filled, so tokens are written without any enclosing phrase
	 * elements.
	 */
	protected boolean withChunks = true;

	@Override
	public List<XMLEvent> tokensToXmlEvents(List<Token> tokens) {
		// The single-argument form uses the instance settings and always appends a newline event
		// after the packet.
		return tokensToXmlEvents(tokens, withUtteranceChunk, withChunks, true/*newline*/);
	}
	
	public List<XMLEvent> tokensToXmlEvents(List<Token> tokens, boolean withUtteranceChunk
											, boolean withChunks, boolean newlineAtEnd) {
		List<XMLEvent> res = new ArrayList<XMLEvent>();
		// Utterance of the previous chunked token, compared by identity to detect an utterance
		// boundary.
		Token.Chunk utteranceChunk = null;
		
		// Insertion order is opening order, so later entries are nested deeper; the closing loop
		// below relies on this.
		Collection<Token.Chunk> phraseChunks = new LinkedHashSet<Token.Chunk>();
		for (Token token : tokens) {
			if (token instanceof Chunked) {
				Token.Chunk tokenUtterance = UtteranceChunks.getUtteranceChunk(token);
				// On an utterance change every open phrase is closed first so the utterance end
				// element stays correctly nested; e.g. tokens A and B in utterance U1 inside one
				// phrase, then C in U2, give one category end, one utterance end and one utterance
				// start before C.
				if (tokenUtterance != utteranceChunk) {
					if (!phraseChunks.isEmpty()) {
						for (int i=0; i<phraseChunks.size(); i++)
							addEndElement(res, PHRASE_ELEMENT);
						phraseChunks.clear();
					}
					if (withUtteranceChunk ) {
						if (utteranceChunk != null)
							addEndElement(res, UTTERANCE_ELEMENT);
						if (tokenUtterance != null)
							addStartElement(res, UTTERANCE_ELEMENT, null);
					}
					utteranceChunk = tokenUtterance;
				}
				Iterable<Token.Chunk> tokenChunks = ((Token.Chunked)token).getChunks();
				// The first phrase chunk (in opening order) that the current token no longer
				// carries is closed before the token is written, with every phrase opened after it;
				// those the token still carries are reopened below. Membership is tested by identity.
				if (!phraseChunks.isEmpty()) {
					Iterator<Token.Chunk> itPhraseChunks = phraseChunks.iterator();
					boolean ended = false;
					while (itPhraseChunks.hasNext()) {
						Token.Chunk phraseChunk = itPhraseChunks.next();
						// Example: open phrases NP, PP, VP and a token carrying NP and VP: NP is
						// kept, PP is missing so ended turns true and stays true, closing PP and
						// VP; VP is then reopened below as it is no longer in the set.
						if (!ended) {
							ended = true;
							for (Token.Chunk tokenChunk : tokenChunks ) {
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
				if (withChunks ) {
					// Only chunks not already open are started, in the token's chunk order;
					// utterance chunks are skipped because they are drawn as utterance elements.
					for (Token.Chunk tokenChunk : tokenChunks) {
						if (UtteranceChunks.isUtteranceChunk(tokenChunk)
							|| (tokenChunk instanceof PraatTextgridReader.TimeChunk)
							|| phraseChunks.contains(tokenChunk))
							continue;
						Map<String,String> phraseAttrs = new HashMap<String,String>();
						phraseAttrs.put(PHRASE_TYPE_ATTRIB, tokenChunk.getTag());
						addStartElement(res, PHRASE_ELEMENT, phraseAttrs);
						phraseChunks.add(tokenChunk);
					}
				}
			} // tokens Chunked loop
			// Tokens that are not chunked skip the chunk handling and are written inside whatever
			// phrase and utterance elements are still open.
			tokenToXmlEvents(res, token, null);
		}// tokens loop
		// Everything is closed at the end of each call, so each packet is balanced; a chunk
		// spanning two calls is opened again as a new element in the next call.
		if (!phraseChunks.isEmpty()) {
			for (int i=0; i<phraseChunks.size(); i++)
				addEndElement(res, PHRASE_ELEMENT);
			phraseChunks.clear();
		}
		if (withUtteranceChunk && (utteranceChunk != null))
			addEndElement(res, UTTERANCE_ELEMENT);
		if (newlineAtEnd)
			res.add(newline());
		return res;
	}
	
	/**
	 * Fills the given attribute map in place, in the order label, features, form, lemma,
	 * overwriting same-named keys; a null list is replaced by a new one and the list is returned
	 * so events can be appended in sequence.
	 */
	public List<XMLEvent> tokenToXmlEvents(List<XMLEvent> res, Token token, Map<String, String> attrs) {
		if (res == null)
			res = new ArrayList<XMLEvent>();
		if (attrs == null)
			attrs = new LinkedHashMap<String,String>(); // keep attributes order

		// The POS tag is written only when the token reports one and the getter returns a non-null
		// value; features follow the same rule.
		if ((token instanceof POSTagged) && ((POSTagged)token).hasPOSTag()) {
			String POSTag = ((POSTagged)token).getPOSTag();
			if (POSTag!=null)
				attrs.put(PHRASE_TYPE_ATTRIB, POSTag);
		}
		if ((token instanceof Morphosyntaxed) && ((Morphosyntaxed)token).hasMorphosyntax()) {
			String bestMSC = ((Morphosyntaxed)token).getMorphosyntax();
			if (bestMSC != null)
				attrs.put("features", bestMSC);
		}
		attrs.put("form", token.string());
		String lemma = Tokens.getLemma(token);
		if (lemma != null)
			attrs.put("lemma", lemma);
		
		boolean emptyToken = true;
		if (emptyToken)
			addEmptyElement(res, PHRASE_ELEMENT, attrs);
		else {
			addEndElement(res, PHRASE_ELEMENT);
		}
		return res;
	}

	@Override
	public List<XMLEvent> startDocument(String encoding) {
		List<XMLEvent> res = null;
		// Each add helper's return value is reassigned to res, so the events are built up in that
		// list.
		res = addStartDocument(res);
		Map<String, String> rootAttribs = null;
		rootAttribs = new HashMap<String, String>();
		rootAttribs.put("format", "SYNT_1.0");
		res = addStartElement(res, "document", rootAttribs);
		// sample matches the default packet element of SYNTStAXReader, so the tokens written
		// between startDocument and endDocument read back as one packet.
		res = addStartElement(res, "sample", null);
		return res;
	}
	@Override
	public List<XMLEvent> endDocument() {
		List<XMLEvent> res = null;
		res = addEndElement(res, "sample");
		// Closed in the reverse order of startDocument so the root encloses the sample element.
		res = addEndElement(res, "document");
		res = addEndDocument(res);
		return res;
	}
	
	
	public SYNTStAXTokensWriter() {
		super.setStylesheetHRef(STYLESHEET_HREF);
		super.setXmlEventer(this);
	}
	
	/**
	 * Produces the same output as its parent; only interconnection with readers is refused.
	 */
	public static class UnconnectedSYNTStAXTokensWriter extends SYNTStAXTokensWriter {
		@Override
		public boolean interconnect(Reader r) {
			// never connects to a reader
			return false;
		}
		@Override
		public boolean isConnectableReader(Class<? extends Reader> readerClass) {
			// no reader is connectable
			return false;
		}
	}
	
}
