/*
 * Collects tokens into an in-memory MARS XML tree and writes the tree to a stream only when the
 * writer is closed. `init` stores the output stream, and each `writeTokens` call appends to the
 * same tree. Within a call, tokens are wrapped in an optional root element, then in `utterance`
 * and nested `phrase` elements taken from their chunks, and each becomes a `token` element with
 * `solution` and `proposition` children. Every element opened with `addChildElementAndDown` is
 * matched by an `up`, so each call leaves the tree cursor where it found it. `close` needs `init`
 * to have been called first, because it writes to the stored stream.
 */
package fr.lordania.lpl;

import fr.lordania.io.TokensWriter;
import fr.lordania.io.Writer;
import fr.lordania.token.Token;
import fr.lordania.token.Token.Chunk;
import fr.lordania.token.Token.Chunked;
import fr.lordania.token.Token.ClassIdentified;
import fr.lordania.token.Token.Morphosyntaxed;
import fr.lordania.tools.WeightedObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.List;

import lpl.xml.XmlData;
import lpl.xml.XmlElement;

public class MARSTokensWriter implements TokensWriter,Writer.OutCharset {
		
	XmlData xml_data;
	
	OutputStream outstream;
	
	Charset encoding;
	
    /**
     * Name of the element that wraps the output of each `writeTokens` call; null or empty puts
     * tokens directly under the current element.
     */
    private String writeRootElement = "sample";


	@Override
	public void writeTokens(List<Token> tokens) throws IOException {
		
		// Creates the document element and its format attribute on the first call only; later
		// calls keep adding to the same tree.
		getXmlData();
		
		if (writeRootElement != null && !writeRootElement.isEmpty()) {
			xml_data.addChildElementAndDown(writeRootElement);
		}

		// Utterance element currently open, or null when none is open; it is compared by identity
		// with each token's utterance chunk.
		Chunk utteranceChunk = null;
		// Phrase chunks whose `phrase` elements are open, in opening order; each entry stands for
		// exactly one `up` still owed.
		Collection<Chunk> phraseChunks = new LinkedHashSet<Chunk>();
		
		for(Token token : tokens) {

			if (token instanceof Chunked) {
				Chunk tokenUtterance = UtteranceChunks.getUtteranceChunk(token);
				// When the utterance changes, every open phrase is closed first because phrases
				// sit inside the utterance element; then the old utterance is closed and the new
				// one is opened.
				if (tokenUtterance != utteranceChunk) {
					if (!phraseChunks.isEmpty()) {
				        for (int i = 0; i < phraseChunks.size(); i++) {
						    xml_data.up();
						}
						phraseChunks.clear();
					}
					if (utteranceChunk != null) xml_data.up();
					if (tokenUtterance != null) xml_data.addChildElementAndDown("utterance");
					utteranceChunk = tokenUtterance;
				}
				
				Iterable<Chunk> tokenChunks = ((Chunked)token).getChunks();
				
				// Closes the first phrase (in opening order) this token no longer belongs to, and every
				// phrase opened after it; those still containing the token are reopened below. Removing
				// through the iterator keeps the set in step with the XML depth.
				if (!phraseChunks.isEmpty()) {
				    // Example: phrases A, B and C are open and the token's chunks are A and C. B
				    // is the first one missing, so B and C are closed with two `up` calls and
				    // removed, A stays open, and the loop below reopens C.
				    Iterator<Chunk> itPhraseChunks = phraseChunks.iterator();
				    boolean ended = false;
				    while (itPhraseChunks.hasNext()) {
				    	Chunk phraseChunk = itPhraseChunks.next();
				    	if (!ended) {
				    		ended = true;
				    		for (Chunk tokenChunk : tokenChunks) {
				    			if (tokenChunk == phraseChunk) {ended = false; break;}
				    		}
				    	}
					    if (ended) {
						    xml_data.up();
				    	    itPhraseChunks.remove();
					    }
				    }
				}

				for (Chunk tokenChunk : tokenChunks) {
			    	// Utterance chunks and time chunks never become `phrase` elements; new phrases
			    	// nest in the order the token lists its chunks.
			    	if (!UtteranceChunks.isUtteranceChunk(tokenChunk) && !(tokenChunk instanceof PraatTextgridReader.TimeChunk) && !phraseChunks.contains(tokenChunk)) {
			    		xml_data.addChildElementAndDown("phrase");
						xml_data.addAttribute("type", tokenChunk.getTag());
					    phraseChunks.add(tokenChunk);
			    	}
				}
				
			}

			// Tokens that are not `Chunked` get a `token` element wherever the cursor stands,
			// inside any phrase left open by earlier tokens.
			xml_data.addChildElementAndDown("token");
			xml_data.addAttribute("form", token.string());
			
			if (token instanceof ClassIdentified && ((ClassIdentified)token).hasClassId()) {
				String classId = ((ClassIdentified)token).getClassId();
				xml_data.addAttribute("regex_type", classId);
			}

			if (token instanceof Token.POSTagged) {
				String POSTag = ((Token.POSTagged)token).getPOSTag();
				// A non-null POS tag gives a `features` attribute and a single `solution` child
				// that holds `getMorphosyntax()` under a fixed type label.
				if (POSTag != null) {
				  xml_data.addAttribute("features", POSTag);
				  String bestMSC = ((Token.POSTagged)token).getMorphosyntax();
				  xml_data.addChildElementAndDown("solution");
				  xml_data.addAttribute("msc", bestMSC);
				  xml_data.addAttribute("type", "lpl_StP1_2010");
				  xml_data.up();
				}
			}

			if (token instanceof Morphosyntaxed && ((Morphosyntaxed)token).hasMorphosyntax()) {
				List<WeightedObject<String>> MSCs = ((Morphosyntaxed)token).getMorphosyntaxWeights();
				// One `proposition` child per weighted candidate, in list order, with the weight
				// rendered through its `toString`.
				for (WeightedObject<String> msc : MSCs) {
				    xml_data.addChildElementAndDown("proposition");
					xml_data.addAttribute("msc", msc.object());
					xml_data.addAttribute("frequency", msc.weight().toString());
					xml_data.up();
				}
			}

			xml_data.up();
		}

		// Closes, innermost first, whatever the loop left open: phrases, then the utterance, then
		// the root, so a later call starts from the same cursor position.
		if (!phraseChunks.isEmpty()) {
	        for (int i = 0; i < phraseChunks.size(); i++) {
			    xml_data.up();
			}
			phraseChunks.clear();
		}
		if (utteranceChunk != null) xml_data.up();
		
		if (writeRootElement != null && !writeRootElement.isEmpty()) xml_data.up();
		
	}
	
	
	/**
	 * Lazily builds the default tree, with a `document` element that carries `format="MARS_1.0"`.
	 * A tree given through `setXmlData` is used as it is and gets none of this setup.
	 */
	protected XmlData getXmlData() {
		if (xml_data == null) {
			xml_data = new XmlData();
			xml_data.addChildElement("document");
			xml_data.initializeTreeTraversal ();
			XmlElement xml_element = xml_data.getCurrentElement();
			xml_data.addAttribute (xml_element, "format", "MARS_1.0");
		}
		return xml_data;
	}
	
	public void setXmlData(XmlData xml_data) {
		this.xml_data = xml_data;
	}
	

	@Override
	public void init(OutputStream outstream) throws IOException {
		this.outstream = outstream;
	}
	

	@Override
	public void close() throws IOException {
		// Writes nothing when no tree exists, that is, when neither `writeTokens` nor `setXmlData`
		// was called. Passes a null encoding name when no charset was set.
		if (xml_data != null) {
			xml_data.setStylesheetInformation("text/xsl", "mars.xsl");
			xml_data.writeXmlFile(outstream, (encoding==null)?null:encoding.name(), true, true);
		}
	}

	public String getEncoding() {
		// Reports the platform default charset when none is set, although `close` passes null in
		// that case.
		return (encoding==null)?Charset.defaultCharset().name():encoding.name();
	}

	/**
	 * `Charset.forName` throws for a malformed or unsupported name, and `IllegalArgumentException`
	 * for null.
	 */
	public void  setEncoding(String encoding) throws IllegalCharsetNameException, UnsupportedCharsetException, IllegalArgumentException {
		this.encoding = Charset.forName(encoding);
	}


	@Override
	public Charset getOutCharset() {
		return encoding;
	}

	@Override
	public void setOutCharset(Charset encoding) {
		this.encoding = encoding;
	}

	@Override
	public void setOutCharset(String encoding) throws IllegalCharsetNameException, UnsupportedCharsetException, IllegalArgumentException {
		this.encoding = Charset.forName(encoding);
	}

	
}
