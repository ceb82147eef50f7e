/*
 * Marks tokens as belonging to an utterance by attaching one chunk object shared by all of that
 * utterance's tokens, and reads those marks back. A chunk counts as an utterance chunk if it is an
 * UtteranceChunk or merely carries the utterance tag. setUtteranceChunk and UTTERANCE_MARKER
 * attach chunks, while getUtteranceChunk and getUtteranceChunks find them, detecting boundaries by
 * chunk identity.
 */
package fr.lordania.lpl;

import fr.lordania.token.Token;
import fr.lordania.token.Token.Chunk;
import fr.lordania.token.Token.Chunked;
import fr.lordania.token.Tokens;
import fr.lordania.token.TokensFilter;
import fr.lordania.tools.FixedOffsetObject;

import java.util.ArrayList;
import java.util.List;

public class UtteranceChunks {

	public static final String UTTERANCE_CHUNK_TAG = "utterance";
	/**
	 * Generic chunk for utterances / segmentation
	 */
	public static class UtteranceChunk extends Tokens.ChunkImpl implements Chunk {
		public UtteranceChunk() {
			super(UTTERANCE_CHUNK_TAG);
		}
	}
	public static Chunk newUtteranceChunk() {
		return new UtteranceChunk();
	}
	
	public static boolean isUtteranceChunk(Chunk c) {
		return (c instanceof UtteranceChunk)
				||UTTERANCE_CHUNK_TAG.equals(c.getTag());
	}
	/**
	 * Returns the first utterance chunk in list order, or null for tokens that are not chunked or
	 * carry none.
	 */
	public static Chunk getUtteranceChunk(Token token) {
		if (token instanceof Chunked) {
			Chunked ctoken = (Chunked)token;
			List<Chunk> chunks = ctoken.getChunks();
			if (chunks != null) {
				for (Chunk c : chunks) {
					if (isUtteranceChunk(c))
						return c;
				}
			}
		}
		return null;
	}
	/**
	 * Keeps one utterance chunk at the position of the first utterance chunk or of uttChunk
	 * itself, replacing it and removing later ones; e.g. chunks [U0, NP, U2] with new U become [U,
	 * NP]. The token may be converted, so callers must use the returned token.
	 */
	public static Token setUtteranceChunk(Token token, Chunk uttChunk) {
		Chunked ctoken = Tokens.toChunked(token);
		List<Chunk> chunks = ctoken.getChunks();
		if ((chunks == null) || chunks.isEmpty())
			ctoken.addChunk(uttChunk);
		else {
			int firstUttChk = -1;
			for (int i=0; i<chunks.size(); i++) {
				Chunk c = chunks.get(i);
				if (isUtteranceChunk(c)) {
					if (firstUttChk<0) {
						firstUttChk = i;
						if (c != uttChunk)
							chunks.set(i,uttChunk);
					}
					else {
						chunks.remove(i);
						// Steps back after a removal so the element shifted into this index is not
						// skipped.
						i--;
					}
				} else if (c == uttChunk) {
					if (firstUttChk<0) {
						firstUttChk = i;
					}
					else {
						chunks.remove(i);
						i--;
					}
				}
			}
			if (firstUttChk<0)
				ctoken.addChunk(uttChunk);
		}
		return (Token) ctoken;
	}
	public static boolean hasUtteranceChunk(Token token) {
		return getUtteranceChunk(token) != null;
	}

	/**
	 * One new chunk per call marks the whole list as a single utterance; converted tokens replace
	 * the originals, so the list must be mutable. Unlike setUtteranceChunk, existing utterance
	 * chunks are kept.
	 */
	public static final TokensFilter UTTERANCE_MARKER = new TokensFilter() {
		@Override
		public void init() {	}
		@Override
		public void close() {	}
		@Override
		public List<Token> filterTokens(List<Token> tokens) {
			if ((tokens == null) || tokens.isEmpty())
				return tokens;
			Chunk chunk = newUtteranceChunk();
			for (int i=0; i<tokens.size(); i++) {
				Token token = tokens.get(i);
				Chunked maptoken = Tokens.toChunked(token);
				maptoken.addChunk(chunk);
				if (maptoken != token)
					tokens.set(i, (Token) maptoken);
			}
			return tokens;
		}
	};

	/**
	 * Utterance chunks of the tokens with their token offsets.
	 * 
	 * @param tokens
	 * @param endInclusive whether the end offset is the last token of the utterance
	 * @return utterance chunks with start and end token offsets
	 */
	public static List<FixedOffsetObject<Chunk>> getUtteranceChunks(List<Token> tokens
																, boolean endInclusive) {
		// Example with chunks U1, U1, U2, none, U1 and endInclusive true: entries (U1,0,1),
		// (U2,2,2), (U1,4,4); with false: (U1,0,2), (U2,2,3), (U1,4,5). Tokens without an
		// utterance yield no entry, and an empty list yields an empty result.
		List<FixedOffsetObject<Chunk>> res = new ArrayList<FixedOffsetObject<Chunk>>();
		Chunk lastUtteranceChunk = null;
		int iLastUtteranceStart=-1;
		int iToken=-1;
		for (Token token : tokens) {
			iToken++;
			
			Chunk utteranceChunk = getUtteranceChunk(token);
			if (utteranceChunk!=lastUtteranceChunk) {
				if (lastUtteranceChunk != null)
					res.add(new FixedOffsetObject<Chunk>(lastUtteranceChunk, iLastUtteranceStart
							,iToken-(endInclusive?1:0) ) );
				iLastUtteranceStart=iToken;
			}
			lastUtteranceChunk=utteranceChunk;
		}
		if (lastUtteranceChunk!=null)
			res.add(new FixedOffsetObject<Chunk>(lastUtteranceChunk, iLastUtteranceStart
					,iToken+(endInclusive?0:1) ) ); // exclusive for next one, be careful !
		return res;
	}
	
	
	
	
}
