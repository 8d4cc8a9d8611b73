/*
 * Pairs a mutable sequence range with an optional Integer tag, orders such entries, joins adjacent
 * ones that share a tag, and converts an entry to a RangePriority message.
 */
package com.zentaro.blpapi.impl;

import java.util.Comparator;

public class SequencedEntry {

    /**
     * Orders by range start ascending, then by end descending so the wider range comes first, then
     * by tag descending; a null tag on either side counts as equal. Example: [1,5] sorts before
     * [1,3] because compareRanges gives 3 - 5 = -2.
     */
    public static final class SequencedEntryComparator implements Comparator {
        public int compareEntries(final SequencedEntry left,
                                  final SequencedEntry right) {
            // Compare sequence ranges first
            int c = compareRanges(left.range, right.range);
            if (0 == c) {
                if (left.tag == null || right.tag == null) {
                    return 0;
                }

                // Sort higher tag values earlier
                return right.tag.intValue() - left.tag.intValue();
            }
            return c;
        }

        private int compareRanges(final SeqRange left,
                                  final SeqRange right) {
            if (left.start == right.start) {
                // Same start, sort wider ranges first.
                return right.end - left.end;
            }
            return left.start - right.start;
        }

        public int compare(Object left, Object right) {
            return compareEntries((SequencedEntry) left, (SequencedEntry) right);
        }
    }

    public SequencedEntry(int start, int end, Integer priority) {
        range = new SeqRange(start, end);
        tag = priority;
    }

    /**
     * Keeps the caller's SeqRange object itself, so extendWith on this entry changes that range
     * too.
     */
    public SequencedEntry(final SeqRange range) {
        this.range = range;
        this.tag = null;
    }

    public SequencedEntry(final SequencedEntry other) {
        this.range = new SeqRange(other.range);
        this.tag = other.tag;
    }

    /**
     * Requires a non-null tag, since intValue() is called on it.
     */
    RangePriority toProto() {
        SequenceRange r = new SequenceRange();
        r.setStart(this.range.start);
        r.setEnd(this.range.end);
        RangePriority rp = new RangePriority();
        rp.setPriority(this.tag.intValue());
        rp.setRange(r);
        return rp;
    }

    /**
     * True when the tags match, two nulls counting as a match, and other starts right after this
     * one ends, e.g. [1,5] followed by [6,9] with the same tag.
     */
    public boolean isContiguousWith(final SequencedEntry other) {
        return (other.tag == null ? this.tag == null : other.tag.equals(this.tag))
                && this.range.end + 1 == other.range.start;
    }

    /**
     * Grows this range in place to other's end, so [1,5] extended with [6,9] becomes [1,9]; other
     * is left as it was.
     */
    public void extendWith(final SequencedEntry other) {
        assert this.isContiguousWith(other);
        this.range.end = other.range.end;
    }

    public SeqRange range;
    public Integer tag;
}
