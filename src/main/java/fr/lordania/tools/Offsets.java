package fr.lordania.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers on Offset values (the int twins of {@link TimeIntervals}). Offsets are half-open
 * [start,end[ unless endInclusive says the end is the last index.
 */
public final class Offsets {

	private Offsets() {
	}

	/**
	 * Test if two offsets overlap, end points exclusive: [a.s,a.e[ and [b.s,b.e[ overlap if and
	 * only if a.s &lt; b.e and b.s &lt; a.e. A null on either side counts as no overlap.
	 */
	public static final boolean overlap(final Offset a, final Offset b) {
		return overlap(a, b, false);
	}

	/**
	 * Test if two offsets overlap; with endInclusive the ends are the last indexes ([a.s,a.e] and
	 * [b.s,b.e] overlap if and only if a.s &lt;= b.e and b.s &lt;= a.e).
	 */
	public static final boolean overlap(final Offset a, final Offset b, final boolean endInclusive) {
		if ((a == null) || (b == null))
			return false;
		if (endInclusive)
			return (a.getStartOffset() <= b.getEndOffset()) && (b.getStartOffset() <= a.getEndOffset());
		return (a.getStartOffset() < b.getEndOffset()) && (b.getStartOffset() < a.getEndOffset());
	}

	/**
	 * The part of s covered by offset ([start,end[).
	 */
	public static final String substring(final String s, final Offset offset) {
		return s.substring(offset.getStartOffset(), offset.getEndOffset());
	}

	/**
	 * Start ascending; on equal starts the longer offset (greatest end) first: [1,5[ before [1,3[.
	 */
	public static final Comparator<Offset> STARTLONGEST = new Comparator<Offset>() {
		@Override
		public int compare(final Offset o1, final Offset o2) {
			int o1s = o1.getStartOffset(), o2s = o2.getStartOffset();
			if (o1s != o2s)
				return (o1s < o2s) ? -1 : 1;
			int o1e = o1.getEndOffset(), o2e = o2.getEndOffset();
			return (o1e > o2e) ? -1 : (o1e == o2e ? 0 : 1);
		}
	};

	/**
	 * Whether the offsets cover every index of [0,size[. A null list covers nothing (false).
	 */
	public static final boolean coverAll(final List<? extends Offset> offsets, final int size, final boolean endInclusive) {
		if (offsets == null)
			return false;
		return uncoveredParts(offsets, 0, size, endInclusive).isEmpty();
	}

	/**
	 * The maximal parts of [start,end[ that no offset covers, sorted. The offsets may be unsorted
	 * or empty; the parts follow the same end convention as the offsets (with endInclusive a part
	 * is [s,e-1]). E.g. {[2,4[} within 0..8 gives [0,2[ and [4,8[.
	 */
	public static final List<Offset> uncoveredParts(final List<? extends Offset> offsets, final int start, final int end,
			final boolean endInclusive) {
		final List<Offset> res = new ArrayList<Offset>();
		final List<Offset> sorted = new ArrayList<Offset>();
		if (offsets != null)
			for (Offset o : offsets)
				if (o != null)
					sorted.add(o);
		Collections.sort(sorted, STARTLONGEST);
		// first index not yet covered
		int next = start;
		for (Offset o : sorted) {
			if (next >= end)
				break;
			int os = o.getStartOffset();
			int oe = endInclusive ? o.getEndOffset() + 1 : o.getEndOffset();
			if (os > next)
				res.add(new FixedOffset(next, endInclusive ? Math.min(os, end) - 1 : Math.min(os, end)));
			if (oe > next)
				next = oe;
		}
		if (next < end)
			res.add(new FixedOffset(next, endInclusive ? end - 1 : end));
		return res;
	}

	/**
	 * What {@link Offsets#matchOffsets} finds besides the exact matches, by A:
	 * <ul>
	 * <li>multimatch: all the B with the same start and end, when there are 2 or more</li>
	 * <li>included: the B strictly inside (not exact)</li>
	 * <li>overlap: any other B that overlaps</li>
	 * </ul>
	 * A key is present only with a non-empty list.
	 */
	public static class MatchOffsetsValues<A extends Offset, B extends Offset> {

		public Map<A, List<B>> included;
		public Map<A, List<B>> overlap;
		public Map<A, List<B>> multimatch;

		/**
		 * @param complete if true the three maps are allocated
		 */
		public MatchOffsetsValues(boolean complete) {
			if (complete)
				complete();
		}

		/**
		 * Allocates every map that is null.
		 */
		public void complete() {
			if (included == null)
				included = new LinkedHashMap<A, List<B>>();
			if (overlap == null)
				overlap = new LinkedHashMap<A, List<B>>();
			if (multimatch == null)
				multimatch = new LinkedHashMap<A, List<B>>();
		}

		protected static <K, V> void put(Map<K, List<V>> map, K key, V value) {
			if (map == null)
				return;
			List<V> values = map.get(key);
			if (values == null) {
				values = new ArrayList<V>();
				map.put(key, values);
			}
			values.add(value);
		}
	}

	/**
	 * Maps each A to the first B (in bs order) with the same start and the same end. The other
	 * relations between A and B are recorded in mov (may be null).
	 */
	public static final <A extends Offset, B extends Offset> Map<A, B> matchOffsets(final List<A> as, final List<B> bs,
			final boolean endInclusive, final MatchOffsetsValues<A, B> mov) {
		final Map<A, B> res = new LinkedHashMap<A, B>();
		if (as == null || bs == null)
			return res;
		for (A a : as) {
			final int as_ = a.getStartOffset(), ae = a.getEndOffset();
			List<B> exacts = new ArrayList<B>();
			for (B b : bs) {
				final int bs_ = b.getStartOffset(), be = b.getEndOffset();
				if (bs_ == as_ && be == ae)
					exacts.add(b);
				else if (mov != null) {
					if (bs_ >= as_ && be <= ae)
						MatchOffsetsValues.put(mov.included, a, b);
					else if (overlap(a, b, endInclusive))
						MatchOffsetsValues.put(mov.overlap, a, b);
				}
			}
			if (!exacts.isEmpty()) {
				res.put(a, exacts.get(0));
				if (exacts.size() > 1 && mov != null && mov.multimatch != null)
					mov.multimatch.put(a, exacts);
			}
		}
		return res;
	}
}
