package fr.lordania.io;

/**
 * Interface for <em>simple text extraction readers</em>.
 */
public interface TextReader extends Reader {

	/** Returns the next packet of text as a String array. */
	String[] nextPacket();

	/**
	 * The (optional) one sentence per packet parameter.
	 */
	boolean isOneSentencePerPacket();

	/**
	 * The (optional) one sentence per line parameter.
	 */
	boolean isOneSentencePerLine();

	/**
	 * Optional property for tokenization.
	 */
	public interface SetOneSentencePerLine {

		/**
		 * Lets callers choose whether each line of input is read as one sentence.
		 */
		void setOneSentencePerLine(boolean oneSentencePerLine);

		boolean isOneSentencePerLine();
	}

	/**
	 * Optional property for tokenization.
	 */
	public interface SetOneSentencePerPacket {

		/**
		 * Lets callers choose whether each packet returned by nextPacket is one sentence.
		 */
		void setOneSentencePerPacket(boolean oneSentencePerPacket);

		boolean isOneSentencePerPacket();
	}
}
