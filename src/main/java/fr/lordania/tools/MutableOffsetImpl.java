package fr.lordania.tools;

public class MutableOffsetImpl implements Offset.MutableOffset {

	protected int start;
	protected int end;

	public MutableOffsetImpl(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * A copy of offset.
	 */
	public MutableOffsetImpl(Offset offset) {
		this(offset.getStartOffset(), offset.getEndOffset());
	}

	/**
	 * A new mutable copy of offset moved by slide; offset itself is left unchanged (it may be
	 * immutable).
	 */
	public static MutableOffsetImpl slideOffset(Offset offset, int slide) {
		return new MutableOffsetImpl(offset.getStartOffset() + slide, offset.getEndOffset() + slide);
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
	public void setStartOffset(int start) {
		this.start = start;
	}

	@Override
	public void setEndOffset(int end) {
		this.end = end;
	}

	@Override
	public void slide(int offset) {
		start += offset;
		end += offset;
	}

	@Override
	public String toString() {
		return "[" + start + "," + end + "[";
	}
}
