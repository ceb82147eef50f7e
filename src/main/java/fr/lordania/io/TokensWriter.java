package fr.lordania.io;

import fr.lordania.token.Token;
import fr.lordania.token.TokensFilter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Destination of tokens.
 */
public interface TokensWriter extends Writer {

	public void writeTokens(List<Token> tokens) throws IOException;

	/**
	 * Filter writing the tokens passing through it; write errors are ignored.
	 */
	public static class TokensWriterFilter implements TokensFilter {

		/**
		 * Every token list passing through is written by this writer.
		 */
		protected final TokensWriter writer;

		protected OutputStream outstream;

		public TokensWriterFilter(TokensWriter writer) {
			this.writer = writer;
		}

		public TokensWriterFilter(TokensWriter writer, OutputStream outstream) {
			this.writer = writer;
			this.outstream = outstream;
		}

		public OutputStream getOutstream() {
			return outstream;
		}

		public void setOutstream(OutputStream outstream) {
			this.outstream = outstream;
		}

		public Writer getWriter() {
			return writer;
		}

		/**
		 * Writes to System.out when no stream was given. An init failure is rethrown as an
		 * IllegalStateException.
		 */
		public void init() {
			if (outstream == null) {
				outstream = System.out;
			}
			try {
				writer.init(outstream);
			} catch (IOException e) {
				throw new IllegalStateException("writer initialisation failed", e);
			}
		}

		public void close() {
			try {
				writer.close();
			} catch (IOException e) {
			}
		}

		/**
		 * Tokens are returned unchanged so the filter can sit inside a pipe. A failed write is
		 * dropped silently.
		 */
		public List<Token> filterTokens(List<Token> tokens) {
			try {
				writer.writeTokens(tokens);
			} catch (IOException e) {
			}
			return tokens;
		}

	}

}
