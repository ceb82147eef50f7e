package fr.lordania.tools;

/**
 * A start/end pair: character offsets, or token indexes. Half-open [start,end[ unless the caller
 * says the end is inclusive.
 */
public interface Offset {

	int getStartOffset();

	int getEndOffset();

	/**
	 * An offset whose start and end can be changed in place.
	 */
	public interface MutableOffset extends Offset {

		void setStartOffset(int start);

		void setEndOffset(int end);

		/**
		 * Moves start and end by offset.
		 */
		void slide(int offset);
	}
}
