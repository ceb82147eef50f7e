package fr.lordania.tools;

/**
 * Immutable offset. Equality stays the identity: tokens and chunks built on it are map keys.
 */
public class FixedOffset implements Offset {

	protected final int start;
	protected final int end;

	public FixedOffset(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public FixedOffset(Offset offset) {
		this(offset.getStartOffset(), offset.getEndOffset());
	}

	@Override
	public int getStartOffset() {
		return start;
	}

	@Override
	public int getEndOffset() {
		return end;
	}

	@Override
	public String toString() {
		return "[" + start + "," + end + "[";
	}
}
