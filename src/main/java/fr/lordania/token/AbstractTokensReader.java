/*
 * Base for readers that deliver tokens in packets. Subclasses implement nextTokens, while init and
 * close reset the per-stream state held in tokens and lastReadLine. nextTokensStrings converts
 * each packet to plain strings. Subclasses can call applyOneSentencePerPacket to pass a packet
 * through the utterance-marker filter when the one-sentence option is on.
 */
package fr.lordania.token;

import fr.lordania.io.AbstractReader;
import fr.lordania.io.TextReader;
import fr.lordania.io.TokensReader;
import fr.lordania.lpl.UtteranceChunks;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class AbstractTokensReader extends AbstractReader implements TokensReader, TextReader.SetOneSentencePerPacket {
	
	public static String[] EMPTY_PACKET = Tokens.EMPTY_STRING_ARRAY;
	
	public static String INIT_LINE = "";

	public AbstractTokensReader() {
		super();
	}

	protected boolean oneSentencePerPacket = false;
	
	@Override
	public void init(InputStream instream) {
		super.init(instream);
		// Each new stream starts from INIT_LINE with no pending tokens, so state left by a
		// previous stream does not carry into the next one.
		lastReadLine = INIT_LINE;
		tokens=null;
	}
	
	@Override
	public abstract List<Token> nextTokens();
	
	protected List<Token> tokens =null;
	
	protected String lastReadLine =null;
	
	public String[] nextTokensStrings() {
		List<Token> nextTokens = nextTokens();
		return Tokens.toStrings(nextTokens);
	}

	@Override
	public void close() throws IOException {
		tokens =null;
		lastReadLine =null;
		super.close();
	}

	public boolean isOneSentencePerPacket() {
		return oneSentencePerPacket;
	}

	public void setOneSentencePerPacket(boolean oneSentencePerPacket) {
		this.oneSentencePerPacket = oneSentencePerPacket;
	}

	public static final TokensFilter ONESENTENCEPERPACKETFILTER = UtteranceChunks.UTTERANCE_MARKER;

	/**
	 * Subclasses call this on each packet; with the option off, the same list object is returned
	 * unchanged.
	 */
	protected List<Token> applyOneSentencePerPacket(List<Token> packet) {
		return oneSentencePerPacket?ONESENTENCEPERPACKETFILTER.filterTokens(packet):packet;
	}
}
