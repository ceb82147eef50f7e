/*
 * Defines the output side: a writer is initialised on an output stream and later closed. Optional
 * nested capabilities let a writer be linked to a reader, or have its output character set chosen
 * either by Charset or by name.
 */
package fr.lordania.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

public interface Writer {

	public void init(OutputStream outstream) throws IOException;

	public void close() throws IOException;

	public static interface Interconnected {

		public boolean interconnect(Reader reader);

		public boolean isConnectableReader(Class<? extends Reader> readerClass);

	}

	public static interface OutCharset {

		public Charset getOutCharset();

		public void setOutCharset(Charset outCharset);

		public void setOutCharset(String charsetName)
				throws IllegalCharsetNameException,
				UnsupportedCharsetException,
				IllegalArgumentException;

	}
}
