/*
 * Declares a reader option: a flag saying whether sentences are read.
 */
package fr.lordania.io.opts;

public interface LayersIO {

	public static interface SentencesReader {
		void setReadSentences(boolean readSentences);
		boolean isReadSentences();
	}
}
