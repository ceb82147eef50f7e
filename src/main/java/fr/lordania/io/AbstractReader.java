/*
 * Base reader that decodes an InputStream through a configurable charset into a BufferedReader
 * kept for subclasses. The charset must be set before init, because init builds the buffer from
 * the current charset, and later charset changes only apply at the next init. close releases the
 * buffer, then the stream, and reports failures only after both were tried.
 */
package fr.lordania.io;

import fr.lordania.tools.ExceptionsList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Input data handling.
 */
public abstract class AbstractReader
implements Reader, Reader.InCharset {

	public static String UTF8 = "UTF-8";
	public static Charset CHARSET_UTF8 = Charset.forName(UTF8);
	public static Charset	DEFAULT_ENCODING = CHARSET_UTF8;
	/**
	 * Read only inside init, so setting it afterwards leaves the current buffer decoding with the
	 * old charset.
	 */
	private Charset inCharset = DEFAULT_ENCODING;

	@Override
	public Charset getInCharset() {
		return inCharset;
	}
	@Override
	public void setInCharset(Charset encoding) {
		this.inCharset = encoding;
	}
	@Override
	public void setInCharset(String encoding)
	throws IllegalCharsetNameException,
		   IllegalArgumentException,
		   UnsupportedCharsetException
	{
		// Charset.forName throws on an illegal or unsupported name, and the field then keeps its
		// previous value.
		inCharset = Charset.forName(encoding);
	}

	/**
	 * data input.
	 */
	private InputStream instream;

	/**
	 * data input buffer.
	 */
	protected BufferedReader inbuffer;

	/**
	 * When the same stream is passed again it is not closed, but the old buffer is dropped and a
	 * fresh one wraps the stream, so any characters already buffered but not yet read are lost.
	 */
	@Override
	public void init(InputStream instream) {
		/* Close previous stream if different. */
		if (this.instream != instream)
			try {	this.close();	} catch (IOException e) {	}
		this.instream = instream;
		/* New input buffer associated with this stream if same or different. */
		this.inbuffer = new BufferedReader(new InputStreamReader(this.instream, this.inCharset));
	}
	@Override
	public void close()
	throws IOException {
		// Collecting the exceptions lets a failure closing the buffer still be followed by an
		// attempt to close the stream.
		ExceptionsList<IOException> exs = new ExceptionsList<IOException>();
		if (inbuffer != null) {
			try {
				inbuffer.close();	} catch (IOException e) {	exs.add(e);	}
				// Nulled even when close threw, so a second close call does nothing for this
				// buffer.
				inbuffer = null;
		}
		if (instream != null) {
			try {
				instream.close();	} catch (IOException e) {	exs.add(e);	}
				instream = null;
		}
		exs.throwExceptions();
	}

}
