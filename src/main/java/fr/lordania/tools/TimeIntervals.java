package fr.lordania.tools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers for overlap tests, int/double adapters and orderings of TimeInterval values.
 */
public class TimeIntervals {

    /**
     * Keeps, in iteration order, the elements overlapping interval; a null collection or interval
     * gives an empty list, never null.
     */
    public static final <T extends TimeInterval> List<T> overlaps(
    		final Iterable<T> collection, final TimeInterval interval,
    		final boolean endInclusive) {
        final ArrayList<T> res = new ArrayList<T>();
    	if ((collection == null) || (interval == null))
    		return res;
    	for (T elem: collection) {
            if (TimeIntervals.overlap(elem, interval, endInclusive))
            	res.add(elem);
        }
        return res;
    }
    
    /**
     * Like overlaps, but accepts any element type; elements that are not TimeInterval are skipped.
     */
    public static final <T> List<T> overlapsTimeInterval(
    		final Iterable<T> collection, final TimeInterval interval,
    		final boolean endInclusive) {
        final ArrayList<T> res = new ArrayList<T>();
    	if ((collection == null) || (interval == null))
    		return res;
    	for (T elem: collection)
    		if ((elem instanceof TimeInterval) && TimeIntervals.overlap((TimeInterval)elem, interval, endInclusive))
            	res.add(elem);
    	return res;
    }

    /**
     * Test if two TimeInterval overlap (are not disjoint) - end points of
     * TimeInterval are exclusive: [e1.getStart(), e1.getEnd()[ and
     * [e2.getStart(), e2.getEnd()[ do not overlap ifand only if
     * <code>e1.getEnd() <= e2.getStart() || e2.getEnd() <= e1.getStart()</code>
     */
    public static final boolean overlap(final TimeInterval e1, final TimeInterval e2) {
        return overlap(e1, e2, false);
    }

    /**
     * Test if two TimeInterval overlap (are not disjoint) - end points of
     * TimeInterval are exclusive or inclusive: different variants,
     * <ul>
     * <li>
     * [e1.getStart(), e1.getEnd()[ and
     * [e2.getStart(), e2.getEnd()[ do not overlap ifand only if
     * <code>e1.getEnd() <= e2.getStart() || e2.getEnd() <= e1.getStart()</code>
     * (inclusive == false)
     * </li>
     * <li>
     * [e1.getStart(), e1.getEnd()] and
     * [e2.getStart(), e2.getEnd()] do not overlap ifand only if
     * <code>e1.getEnd() < e2.getStart() || e2.getEnd() < e1.getStart()</code>
     * (inclusive == true)
     * </li>
     * </ul>
     */
    public static final boolean overlap(final TimeInterval e1, final TimeInterval e2, final boolean endInclusive) {
        // A null on either side counts as no overlap.
        if ((e1 != null) && (e2 != null)) {
            double e1start = e1.getStart();
            double e2end = e2.getEnd();
            // The end values are read only when the first half passes. With e1=[2,4[ and e2=[0,2[,
            // 2<2 fails, so they overlap only when endInclusive.
            if ((e1start < e2end) || (endInclusive && (e1start <= e2end))) {
                double e1end = e1.getEnd();
                double e2start = e2.getStart();
                return (e1end > e2start) || (endInclusive && (e1end >= e2start));
            }
        }
        return false;
    }

    /**
     * Presents an int Offset as a TimeInterval; start and end are the int offsets widened to
     * double.
     */
    public static final class I2dOffset<T extends Offset> implements TimeInterval, Offset {

        final public T offset;

        public I2dOffset(T offset) {
            this.offset = offset;
        }

        @Override
        public double getStart() {
            return offset.getStartOffset();
        }

        @Override
        public double getEnd() {
            return offset.getEndOffset();
        }

        @Override
        public double getDuration() {
            // The cast applies to the end before subtracting, so the difference is computed in
            // double and cannot overflow int.
            return (double) offset.getEndOffset() - offset.getStartOffset();
        }

        @Override
        public int getStartOffset() {
            return offset.getStartOffset();
        }

        @Override
        public int getEndOffset() {
            return offset.getEndOffset();
        }
    }

    /**
     * Only the Offset getters are scaled by factor; start, end and duration pass through
     * unchanged.
     */
    public static final class D2iOffset<T extends TimeInterval> implements Offset, TimeInterval {

        final public T timeInterval;
        final public int factor;

        public D2iOffset(T timeInterval) {
            this.timeInterval = timeInterval;
            factor = 1;
        }

        public D2iOffset(T timeInterval, int factor) {
            this.timeInterval = timeInterval;
            this.factor = factor;
        }

        @Override
        public double getStart() {
            return timeInterval.getStart();
        }

        @Override
        public double getEnd() {
            return timeInterval.getEnd();
        }

        @Override
        public double getDuration() {
            return timeInterval.getDuration();
        }

        @Override
        public int getStartOffset() {
            // The product is truncated toward zero: start 0.57 with factor 10 gives 5. Values
            // beyond the int range clamp to the int limits.
            return (int)(factor * timeInterval.getStart());
        }

        @Override
        public int getEndOffset() {
            return (int)(factor * timeInterval.getEnd());
        }
    }

    /**
     * A default portion value comparator - given START values comparison apply
     * first, END values comparison are used as tier-breaker - in case of an
     * equal START the portion with the GREATEST END is the GREATEST According
     * to {@link #STARTSHORTEST} a given portion is never the GREATEST: for any
     * compared portion, at most START is greater but, in any case, END of the
     * given portion is the GREATEST ({@link #STARTLONGEST} reverse this
     * preference) {@link #SHORTESTSTART} is like STARTSHORTEST with SHORTEST and
     * START reversed ({@link #LONGESTSTART} reverse START and LONGEST choice)
     */
    public static final Comparator<TimeInterval> STARTSHORTEST = new Comparator<TimeInterval>() {
        @Override
        public int compare(final TimeInterval o1, final TimeInterval o2) {
            double o1s = o1.getStart(),
                    o2s = o2.getStart();
            if (o1s < o2s)
                return -1;
            else if (o1s > o2s)
                return 1;
            else {
                double o1e = o1.getEnd(),
                        o2e = o2.getEnd();
                // On equal starts the shorter interval sorts first: [1,3[ before [1,5[. Null
                // elements are not accepted.
                return (o1e < o2e) ? -1 : (o1e == o2e ? 0 : 1);
            }
        }
    };

    public static final Comparator<TimeInterval> STARTLONGEST = new Comparator<TimeInterval>() {
        @Override
        public int compare(final TimeInterval o1, final TimeInterval o2) {
            double o1s = o1.getStart(),
                    o2s = o2.getStart();
            if (o1s < o2s)
                return -1;
            else if (o1s > o2s)
                return 1;
            else {
                double o1e = o1.getEnd(),
                        o2e = o2.getEnd();
                // On equal starts the longer interval sorts first: [1,5[ before [1,3[.
                return (o1e > o2e) ? -1 : (o1e == o2e ? 0 : 1);
            }
        }
    };

    public static final Comparator<TimeInterval> SHORTESTSTART = new Comparator<TimeInterval>() {
        @Override
        public int compare(final TimeInterval o1, final TimeInterval o2) {
            // Duration is compared before start, so [5,6[ sorts before [0,4[.
            double o1l = o1.getDuration(),
                    o2l = o2.getDuration();
            if (o1l < o2l)
                return -1;
            else if (o1l > o2l)
                return 1;
            else {
                double o1s = o1.getStart(),
                        o2s = o2.getStart();
                return (o1s < o2s) ? -1 : (o1s == o2s ? 0 : 1);
            }
        }
    };

    public static final Comparator<TimeInterval> LONGESTSTART = new Comparator<TimeInterval>() {
        @Override
        public int compare(final TimeInterval o1, final TimeInterval o2) {
            double o1l = o1.getDuration(),
                    o2l = o2.getDuration();
            // Longest first; equal durations fall back to ascending start.
            if (o1l > o2l)
                return -1;
            else if (o1l < o2l)
                return 1;
            else {
                double o1s = o1.getStart(),
                        o2s = o2.getStart();
                return (o1s < o2s) ? -1 : (o1s == o2s ? 0 : 1);
            }
        }
    };

}
