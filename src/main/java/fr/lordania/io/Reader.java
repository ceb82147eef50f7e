package fr.lordania.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Lecteur d'objet java
 *
 */
public interface Reader
{
	/**
	 * initialise le lecteur sur un flux en lecture (sub-{@link InputStream})</p>
	 * 
	 * @param instream flux à lire
	 */
	public void init(InputStream instream);

	/**
	 * @throws IOException 
	 * @see #init(java.io.InputStream)
	 * @see Reader.InCharset
	 */
	public void close()
			throws IOException;

	public interface InCharset {
		/**
		 * @return charset en lecture
		 */
		public Charset getInCharset();
		public void setInCharset(Charset charset);
		/**
		 * Same as the Charset form, but throws when the name is malformed or the charset is not
		 * supported.
		 */
		public void setInCharset(String charsetName)
				throws IllegalCharsetNameException, UnsupportedCharsetException, IllegalArgumentException;
	}

} // interface Reader
