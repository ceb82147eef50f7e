/*
 * Base for writers that turn token lists into text on an output stream. init wraps the stream in a
 * buffered writer using the current output charset and then writes the header. writeTokens either
 * hands each list straight to the subclass's write or, when a buffer list exists, collects tokens
 * until close writes them in one call before the footer. The nested writers delegate formatting to
 * a TokensFormatter, and the TokenInContext variants wrap a per-token formatter with token and end
 * separators.
 */
package fr.lordania.token;

import fr.lordania.io.TokensWriter;
import fr.lordania.io.Writer;
import fr.lordania.tools.ExceptionsList;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTokensWriter implements TokensWriter, Writer.OutCharset {

	public static String UTF8 = "UTF-8";
	public static Charset CHARSET_UTF8 = Charset.forName(UTF8);
	public static Charset DEFAULT_ENCODING=CHARSET_UTF8;
	
	public AbstractTokensWriter() {
	}

	public AbstractTokensWriter(boolean buffered) {
		if(buffered) tokensBuffer=new ArrayList<>();
	}

	public AbstractTokensWriter(List<Token> tokensBuffer) {
		this.tokensBuffer=tokensBuffer;
		}
	
	protected List<Token> tokensBuffer=null;
	
	/**
	 * Only init reads this, so setOutCharset must be called before init to affect the encoding of
	 * the output.
	 */
	private Charset outCharset=DEFAULT_ENCODING;

	private OutputStream outstream;

	protected BufferedWriter outbuffer;

	@Override
	public Charset getOutCharset() {
		return outCharset;		}

	@Override
	public void setOutCharset(Charset encoding) {
		outCharset=encoding;		}

	@Override
	public void setOutCharset(String encoding) throws IllegalCharsetNameException, IllegalArgumentException, UnsupportedCharsetException {
		outCharset=Charset.forName(encoding);		}

	@Override
	public void init(OutputStream outstream) throws IOException {
		// Switching to a different stream first runs close on the current one, flushing buffered
		// tokens and the footer and closing it. Close errors are ignored so the new stream can
		// still be set up. Passing the same stream skips this step.
		if (this.outstream != outstream) {
			try {
				close();
			} catch (IOException e) {
				// Ignore error while closing
			}
		}
		this.outstream = outstream;
		outbuffer=new BufferedWriter(new OutputStreamWriter(this.outstream,outCharset));
		header();
	}
	
	
	
	@Override
	public void writeTokens(List<Token> tokens) throws IOException {
		// Buffered mode keeps only the tokens, not the boundaries between calls: lists from
		// several calls are merged and later written as one list.
		if(tokensBuffer!=null) tokensBuffer.addAll(tokens);
		else write(tokens);
		
	}

	protected void header() throws IOException {		}
	protected abstract void write(List<Token> tokens) throws IOException;
	protected void footer() throws IOException {		}

	/**
	 * Buffered tokens are written and the footer emitted before the streams close. The finally
	 * block closes both the writer and the stream even if writing fails, and collects their close
	 * errors to throw them after cleanup. Both fields are nulled, so a repeated close skips
	 * closing the streams.
	 */
	@Override
	public void close() throws IOException {
		ExceptionsList<IOException> exs = new ExceptionsList<>();
		try {
			if(tokensBuffer!=null && (! tokensBuffer.isEmpty())) {
				write(tokensBuffer);
				// Clearing keeps a later close from writing the same tokens a second time.
				tokensBuffer.clear();
			}
			footer();
		} finally {
			if(outbuffer!=null) {
				try {
					outbuffer.close();
				} catch (IOException e) {
					exs.add(e);// Take care of it later
				}
				outbuffer=null;
			}
			if(outstream!=null) {
				try {
					outstream.close();
				} catch (IOException e) {
					exs.add(e);// Take care of it later
				}
				outstream=null;
			}
		}
		
		exs.throwExceptions();
	}

	/**
	 * Writes each list as the single string returned by its formatter; with no formatter set,
	 * nothing is written.
	 */
	public static class TokensFormatWriter extends AbstractTokensWriter {
		public TokensFormatWriter() {
		}
		
		public TokensFormatWriter(TokensFormatter formatter) {
			this.formatter=formatter;
		}

		protected TokensFormatter formatter;
		
		@Override
		protected void write(List<Token> tokens) throws IOException {
			if(formatter!=null) {
				String toksString= formatter.format(tokens);
				outbuffer.write(toksString);
			}
		}

		@Override
		protected void header() throws IOException {}
		@Override
		protected void footer() throws IOException {		}

		public TokensFormatter getFormatter() {
			return formatter;		}

		public void setFormatter(TokensFormatter formatter) {
			this.formatter = formatter;		}
	}
	
	/**
	 * The getters and the separator setters cast formatter to TokenInContext2TokensFormatter, so
	 * they require that such a wrapper is installed. The no-argument constructor leaves formatter
	 * null, and the inherited setFormatter(TokensFormatter) accepts any type.
	 */
	public static class TokenInContextFormatWriter extends TokensFormatWriter {
		public static final String DEFAULT_TOKENSSEPARATORS = "\n";
		public static final String DEFAULT_ENDSEPARATOR = "\n";
		public TokenInContextFormatWriter() {}
		public TokenInContextFormatWriter(TokenInContextFormatter formatter) {
			super(new TokenFormatters.TokenInContext2TokensFormatter(formatter,DEFAULT_TOKENSSEPARATORS,DEFAULT_ENDSEPARATOR));
		}
		public TokenInContextFormatWriter(TokenInContextFormatter formatter,String separator,boolean separatorAtEnd) {
			super(new TokenFormatters.TokenInContext2TokensFormatter(formatter,separator,separatorAtEnd));
		}
		public TokenInContextFormatWriter(TokenInContextFormatter formatter, String tokenSeparator, String endSeparator) {
			super(new TokenFormatters.TokenInContext2TokensFormatter(formatter,tokenSeparator,endSeparator));
		}
		protected TokenFormatters.TokenInContext2TokensFormatter getTokensFormatter() {
			return (TokenFormatters.TokenInContext2TokensFormatter) formatter;		}
		public TokenInContextFormatter getTokenFormatter() {
			return ((TokenFormatters.TokenInContext2TokensFormatter) formatter).getTokenFormatter();		}
		
		
		/**
		 * Keeps the current token and end separators and swaps only the per-token formatter, so a
		 * wrapper must already be installed.
		 */
		public  void setFormatter(TokenInContextFormatter formatter) {
			String tokenSeparator=getTokensFormatter().getTokensSeparators();
			String endSeparator=getTokensFormatter().getEndSeparator();
			setFormatter(formatter,tokenSeparator,endSeparator);		}
		public void setFormatter(TokenInContextFormatter formatter,String separator,boolean separatorAtEnd) {
			super.setFormatter(new TokenFormatters.TokenInContext2TokensFormatter(formatter,separator,separatorAtEnd));
		}
		public void setFormatter(TokenInContextFormatter formatter, String tokenSeparator, String endSeparator) {
			super.setFormatter(new TokenFormatters.TokenInContext2TokensFormatter(formatter,tokenSeparator,endSeparator));		}
		public void setTokensSeparators(String tokSep) {
			 getTokensFormatter().setTokensSeparators(tokSep);		}

		public void setEndSeparator(String endSep) {
			 getTokensFormatter().setEndSeparator(endSep);		}
	}
	
	/**
	 * Accepts a context-free TokenFormatter, which fits the parent constructors because
	 * TokenFormatter extends TokenInContextFormatter.
	 */
	public static class TokenFormatWriter extends TokenInContextFormatWriter {
		public TokenFormatWriter() {}
		public TokenFormatWriter(TokenFormatter formatter) {
			super(formatter);
		}
		public TokenFormatWriter(TokenFormatter formatter,String separator,boolean separatorAtEnd) {
			super(formatter,separator,separatorAtEnd);
		}
		public TokenFormatWriter(TokenFormatter formatter, String tokenSeparator, String endSeparator) {
			super(formatter,tokenSeparator,endSeparator);
		}
	}
	
	}
