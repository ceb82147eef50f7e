/*
 * Checks Offsets.matchOffsets, which pairs source spans with target spans and files the other
 * targets into included, multimatch and overlap maps. Also checks uncoveredParts, coverAll and
 * Misc.splitDobleSep.
 */
package fr.lordania.tools;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ToolsOffsetsTest {

	/** LPLTreeSequences removes every "included" tree: the exact match must not be one of them. */
	@Test
	public void matchOffsetsKeepsExactMatchOutOfIncluded() {
		FixedOffset s1 = new FixedOffset(0, 3), s2 = new FixedOffset(3, 6);
		FixedOffset t1 = new FixedOffset(0, 3), t2 = new FixedOffset(3, 6), t3 = new FixedOffset(3, 4),
				t4 = new FixedOffset(3, 6);
		Offsets.MatchOffsetsValues<FixedOffset, FixedOffset> mov = new Offsets.MatchOffsetsValues<>(true);
		// s2, [3,6[, has two exact targets, t2 and t4, and contains t3, [3,4[.
		Map<FixedOffset, FixedOffset> m = Offsets.matchOffsets(Arrays.asList(s1, s2), Arrays.asList(t1, t2, t3, t4), false, mov);
		// assertSame: the first exact target in list order is the one mapped.
		assertSame(t1, m.get(s1));
		assertSame(t2, m.get(s2));
		// Only t3 counts as included for s2; its exact match t2 does not.
		assertEquals(Collections.singletonList(t3), mov.included.get(s2));
		assertFalse(mov.included.containsKey(s1));
		// Both equal spans are listed under multimatch, in list order.
		assertEquals(Arrays.asList(t2, t4), mov.multimatch.get(s2));
		assertTrue(mov.overlap.isEmpty());
	}

	@Test
	public void uncoveredPartsAndCoverAll() {
		// The input spans are unsorted, yet the gaps come out in order.
		List<Offset> parts = Offsets.uncoveredParts(Arrays.asList(new FixedOffset(5, 6), new FixedOffset(2, 4)), 0, 8, false);
		// Uses half-open notation: gaps around [2,4[ and [5,6[ within 0..8 are [0,2[, [4,5[ and
		// [6,8[.
		assertEquals("[[0,2[, [4,5[, [6,8[]", parts.toString());
		// inclusive ends: [2,3] within 0..8 leaves [0,1] and [4,7]
		parts = Offsets.uncoveredParts(Arrays.asList(new FixedOffset(2, 3)), 0, 8, true);
		assertEquals(2, parts.size());
		assertEquals(1, parts.get(0).getEndOffset());
		assertEquals(4, parts.get(1).getStartOffset());
		assertEquals(7, parts.get(1).getEndOffset());
		// With inclusive ends, [0,2] and [3,4] touch with no gap between them.
		assertTrue(Offsets.coverAll(Arrays.asList(new FixedOffset(0, 2), new FixedOffset(3, 4)), 5, true));
		// A null list does not throw and covers nothing.
		assertFalse(Offsets.coverAll(null, 5, false));
	}

	@Test
	public void splitDobleSep() {
		// A doubled separator stands for a literal one: ";;" becomes ";" inside "p:a;b".
		assertArrayEquals(new String[] {"IPU", "p:a;b", "c"}, Misc.splitDobleSep(";", "IPU;p:a;;b;c"));
		// Leading and trailing separators give no empty parts.
		assertArrayEquals(new String[] {"IPU"}, Misc.splitDobleSep(";", ";IPU;"));
	}
}
