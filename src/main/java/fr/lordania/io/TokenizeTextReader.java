/*
 * Turns text packets from a TextReader into token lists. nextTokens pulls one packet and tokenizes
 * it with the configured or default tokenizer. It shifts token offsets by a running startOffset so
 * they stay relative to the whole stream, then advances startOffset by the packet's length plus
 * separators. The static overloads do the work in one of two ways: join the packet's strings with
 * a separator and tokenize once, or tokenize each string separately with optional per-string
 * filtering. SENTENCEFILTER is applied per line or over the whole packet, depending on the
 * reader's sentence flags.
 */
package fr.lordania.io;

import fr.lordania.lpl.UtteranceChunks;
import fr.lordania.token.SpaceTokenizer;
import fr.lordania.token.Token;
import fr.lordania.token.Tokenizer;
import fr.lordania.token.Tokens;
import fr.lordania.token.TokensFilter;
import fr.lordania.token.TokensFiltersPipe;
import fr.lordania.tools.MutableOffsetImpl;
import fr.lordania.tools.Offset;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unpack textual resources (textReader) into linguistic tokens
 */
public class TokenizeTextReader implements TokensReader,
		TokensReader.TokenizableReader {

	static final Logger logger = LoggerFactory
			.getLogger(TokenizeTextReader.class);

	public static final TokensFilter SENTENCEFILTER = UtteranceChunks.UTTERANCE_MARKER;

	/**
	 * Instantiated by reflection in getTokenizer, so the class needs an accessible no-argument
	 * constructor.
	 */
	public static Class<? extends Tokenizer> DEFAULT_TOKENIZER = SpaceTokenizer.class;

	protected final TextReader textReader;

	protected Tokenizer tokenizer = null;
	protected boolean keepSeparators = false;

	/**
	 * Only used when strings are tokenized one by one; the joined path ignores it.
	 */
	protected TokensFilter individualStringFilter = null;
	/**
	 * Non-null selects the joined path, where the strings are concatenated with this separator and
	 * tokenized once.
	 */
	protected String joinStringSeparator = null;

	/**
	 * Stream-wide character position where the next packet starts. Only nextTokens advances it;
	 * init does not reset it, so offsets keep counting across streams.
	 */
	protected int startOffset = 0;
	/**
	 * Characters assumed between consecutive strings when no join separator is used; zero or
	 * negative counts as none.
	 */
	protected int joinOffset = 1;

	public TokenizeTextReader(TextReader textReader) {
		this.textReader = textReader;
	}

	public TokenizeTextReader(TextReader textReader, Tokenizer tokenizer) {
		this.textReader = textReader;
		this.tokenizer = tokenizer;
	}

	public boolean isKeepSeparators() {
		return keepSeparators;
	}

	public void setKeepSeparators(boolean keepSeparators) {
		this.keepSeparators = keepSeparators;
	}

	public TokensFilter getIndividualStringFilter() {
		return individualStringFilter;
	}

	public void setIndividualStringFilter(TokensFilter tokensFilter) {
		this.individualStringFilter = tokensFilter;
	}

	public String getJoinStringSeparator() {
		return joinStringSeparator;
	}

	public void setJoinStringSeparator(String joinStringSeparator) {
		this.joinStringSeparator = joinStringSeparator;
	}

	public int getJoinOffset() {
		return joinOffset;
	}

	public void setJoinOffset(int joinOffset) {
		this.joinOffset = joinOffset;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setTokenizer(Tokenizer tokenizer) {
		this.tokenizer = tokenizer;
	}

	/**
	 * On reflection failure the error is logged and null is returned; the next call tries again.
	 */
	protected Tokenizer getTokenizer() {
		if (tokenizer == null) {
			try {
				tokenizer = DEFAULT_TOKENIZER.newInstance();
			} catch (InstantiationException e) {
				logger.error("Cant't create tokenizer '{}' : {}",
						DEFAULT_TOKENIZER, e.getLocalizedMessage());
				logger.debug("...", e);
			} catch (IllegalAccessException e) {
				logger.error("Cant't create tokenizer '{}' : {}",
						DEFAULT_TOKENIZER, e.getLocalizedMessage());
				logger.debug("...", e);
			}
		}
		return tokenizer;
	}

	public String[] nextTokensStrings() {
		List<Token> nextTokens = nextTokens();
		return Tokens.toStrings(nextTokens);
	}

	public List<Token> nextTokens() {
		String[] packet = textReader.nextPacket();
		if (packet == null) {
			return null;
		}
		// Each line is tokenized and filtered on its own, so every line gets its own pass of the
		// sentence filter.
		if (textReader.isOneSentencePerLine()) {
			TokensFilter lineFilter = individualStringFilter == null ? SENTENCEFILTER
					: new TokensFiltersPipe(SENTENCEFILTER,
							individualStringFilter);
			// A null separator forces the per-string path so lineFilter runs on each line.
			List<Token> next = nextTokens(packet, getTokenizer(), keepSeparators,
					lineFilter, null, startOffset, joinOffset);
			for (String s : packet) {
				// Example: packet ["ab", "cde"] with joinOffset 1 moves startOffset by 2+1+3+1 =
				// 7.
				startOffset += (s == null ? 0 : s.length())
						+ (joinOffset > 0 ? joinOffset : 0);
			}
			return next;
		}
		List<Token> next = nextTokens(packet, getTokenizer(), keepSeparators,
				individualStringFilter, joinStringSeparator, startOffset,
				joinOffset);
		for (String s : packet) {
			// The separator, or else joinOffset, is counted after every string, the last one
			// included, matching what the per-string path adds.
			startOffset += (s == null ? 0 : s.length())
					+ (joinStringSeparator != null ? joinStringSeparator
							.length()
							: (joinOffset > 0 ? joinOffset : 0));
		}
		if (textReader.isOneSentencePerPacket()) {
			// Here the whole packet's tokens go through the sentence filter together, not line by
			// line.
			next = SENTENCEFILTER.filterTokens(next);
		}
		return next;
	}

	/**
	 * A zero start offset becomes null, which means no shifting at all.
	 */
	public static List<Token> nextTokens(String[] packet, Tokenizer tokenizer,
			boolean keepSeparators, TokensFilter individualStringFilter,
			String joinStringSep, int startOffset, int joinOffset) {
		return nextTokens(packet, tokenizer, keepSeparators,
				individualStringFilter, joinStringSep,
				startOffset == 0 ? null : new int[] { startOffset }, joinOffset);
	}

	/**
	 * A null packet gives null and an empty packet gives the shared empty list. A non-null
	 * separator selects the joined path; otherwise strings are tokenized one by one. The joined
	 * path uses only startOffsets[0]. The per-string path takes startOffsets[i] for string i when
	 * present, and otherwise continues from the running offset.
	 */
	public static List<Token> nextTokens(String[] packet, Tokenizer tokenizer,
			boolean keepSeparators, TokensFilter individualStringFilter,
			String joinStringSep, int[] startOffsets, int joinOffset) {
		List<Token> nextTokens;
		if (packet == null) {
			nextTokens = null;
		} else if (packet.length == 0) {
			nextTokens = Tokens.EMPTY_TOKENS_LIST;
		} else if (joinStringSep != null) {
			StringBuffer packetString = new StringBuffer();
			boolean first = true;
			for (String string : packet) {
				if (first) {
					first = false;
				} else {
					packetString.append(joinStringSep);
				}
				// Null strings add nothing but still get their separator: ["a", null, "b"] joined
				// with "," gives "a,,b".
				if (string != null) {
					packetString.append(string);
				}
			}
			nextTokens = tokenizer.tokenize(packetString.toString(),
					keepSeparators);

			if (startOffsets != null && startOffsets.length > 0
					&& startOffsets[0] != 0) {
				int nonOffset = 0;
				int changed = 0;
				for (int i = 0; i < nextTokens.size(); i++) {
					Token t = nextTokens.get(i);
					// Mutable tokens are shifted in place. Other offset tokens are replaced in the
					// list by shifted copies, so the tokenizer's list must support set.
					if (t instanceof Offset.MutableOffset) {
						((Offset.MutableOffset) t).slide(startOffsets[0]);
					} else if (t instanceof Offset) {
						// immutable offset token: replaced by a slid copy
						if (t instanceof Tokens.OffsetMapToken) {
							t = ((Tokens.OffsetMapToken) t)
									.slideOffsetMapToken(startOffsets[0]);
						} else {
							t = new Tokens.MutableOffsetMapToken<Token>(t,
									MutableOffsetImpl.slideOffset((Offset) t,
											startOffsets[0]));
						}
						nextTokens.set(i, t);
						changed++;
					} else {
						// token without offset, just ignoring
						nonOffset++;
					}
				}
				// Logging only: the first warning covers the case where no token carried an
				// offset, the second the case where some did not.
				if (nonOffset > 0 && nonOffset == nextTokens.size()) {
					logger.warn(
							"Can't apply translation (of {}) to the {} tokens, any are Offset",
							startOffsets[0], nextTokens.size());
				} else if (nonOffset > 0) {
					logger.warn(
							"Some tokens aren't offset ({} of {}), can't apply translation (of {}) on them (translated:{},changed{})",
							nonOffset, nextTokens.size(), startOffsets[0],
							nextTokens.size() - nonOffset - changed, changed);
				} else {
					logger.debug(
							"Apply translation (of {}) on {} offset tokens (translated:{},changed{})",
							startOffsets[0], nextTokens.size(),
							nextTokens.size() - changed, changed);
				}
			}
		} else {
			nextTokens = new ArrayList<Token>();
			int iPacket = -1;
			// Example: startOffsets null, joinOffset 1, packet ["ab", "  ", "cd"]. "ab" is
			// tokenized at offset 0, then the offset becomes 3. The blank string is skipped but
			// counted, bringing it to 6. "cd" tokens are shifted by 6.
			int startOffset = startOffsets == null || startOffsets.length < 1 ? 0
					: startOffsets[0];
			Tokens.SlideOffset slideOffset = null;
			for (String string : packet) {
				iPacket++;
				if (startOffsets != null && iPacket < startOffsets.length) {
					startOffset = startOffsets[iPacket];
				}
				// A null string advances the offset only by joinOffset.
				if (string == null) {
					if (joinOffset > 0) {
						startOffset += joinOffset;
					}
				} else if (string.trim().length() == 0) {
					startOffset += string.length();
					if (joinOffset > 0) {
						startOffset += joinOffset;
					}
				} else {
					List<Token> stringTokens = tokenizer.tokenize(string,
							keepSeparators);
					// Offset 0 needs no shift. One SlideOffset is reused for all strings of the
					// packet.
					if (startOffset != 0 && !stringTokens.isEmpty()) {
						if (slideOffset == null) {
							slideOffset = new Tokens.SlideOffset();
						}
						slideOffset.setSlideOffset(startOffset);
						stringTokens = slideOffset.filterTokens(stringTokens);
					}
					// The filter runs after shifting, so it sees stream-relative offsets.
					if (individualStringFilter != null) {
						stringTokens = individualStringFilter
								.filterTokens(stringTokens);
					}
					nextTokens.addAll(stringTokens);
					startOffset += string.length();
					if (joinOffset > 0) {
						startOffset += joinOffset;
					}
				}
			}

		}
		return nextTokens;
	}

	public void init(InputStream instream) {
		textReader.init(instream);
	}

	public void close() throws IOException {

		textReader.close();
	}

	public TextReader getTextReader() {
		return textReader;
	}

}
