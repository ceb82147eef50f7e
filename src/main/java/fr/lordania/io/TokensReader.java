package fr.lordania.io;

import fr.lordania.token.Token;
import fr.lordania.token.Tokenizer;

import java.util.List;

/**
 * Source :
 * <ul>
 * <li>any text : {@link TokenizeTextReader}</li>
 * </ul>
 */
public interface TokensReader extends Reader {

	public String[] nextTokensStrings();

	/**
	 * In TokenizeTextReader, null marks the end of the input.
	 */
	public List<Token> nextTokens();

	/**
	 * For class supposed to only extract the stream and not process it,
	 * {@link #setTokenizer(Tokenizer)} is to be defined.
	 * 
	 * @see TokenizeTextReader
	 */
	public static interface TokenizableReader {

		/**
		 * Lets callers choose how the extracted text is split into tokens.
		 */
		public void setTokenizer(
				Tokenizer tokenizer);

	}
}
