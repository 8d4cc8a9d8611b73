/*
 * Maintains a sorted collection of tagged sequence-number ranges. It merges contiguous neighbours
 * on insert and trims or splits entries when a span is subtracted. add first subtracts the new
 * entry's span, then inserts the entry and merges it with the adjacent entries below and above.
 * remove is the shared subtraction routine, and addAllRanges and difference also use it. Entries
 * are changed in place while they sit in the sorted set: their range bounds are edited, or an
 * absorbed neighbour is dropped.
 */
package com.zentaro.blpapi.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class RangeSet implements Cloneable,
                                 Iterable<SequencedEntry>
    
{
    /**
     * Ordered by the SequencedEntry comparator; headSet and tailSet below rely on this order to
     * find the entries just below and at or above a given entry.
     */
    SortedSet<SequencedEntry> ranges = new TreeSet<SequencedEntry>(
            new SequencedEntry.SequencedEntryComparator());
    
    public RangeSet()
    {
        
    }

    public RangeSet(RangeSet set)
    {
        Iterator<SequencedEntry> iterator = set.ranges.iterator();
        while (iterator.hasNext()) {
            ranges.add(new SequencedEntry(iterator.next()));
        }      
    }
    
    /**
     * Merges by extending an existing entry. If the nearest lower entry is contiguous, it absorbs
     * the new one and nothing is added. If the resulting entry is contiguous with the nearest
     * upper entry, that entry is absorbed and removed from the set.
     */
    private void insertAndMerge(SequencedEntry seqEntry)
    {
        boolean add = true;

        SequencedEntry mergedEntry = seqEntry;
        SortedSet<SequencedEntry> lower =
                ranges.headSet(seqEntry);
        if (lower != null && !lower.isEmpty()) {
            SequencedEntry candidate = lower.last();

            if (candidate.isContiguousWith(seqEntry)) {
                mergedEntry = candidate;
                mergedEntry.extendWith(seqEntry);
                add = false;
            }
        }

        SortedSet<SequencedEntry> upper =
                ranges.tailSet(seqEntry);
        if (upper != null && !upper.isEmpty()) {
            SequencedEntry candidate = upper.first();

            if (mergedEntry.isContiguousWith(candidate))
            {
                mergedEntry.extendWith(candidate);
                Iterator<SequencedEntry> it = upper.iterator();
                // The first element of the tail view is the upper neighbour just absorbed, so
                // removing it through the view's iterator drops it from the backing set.
                it.next();
                it.remove();

            }
        }

        if (add) {
            ranges.add(mergedEntry);
        }
    }
    
    public void add(SequencedEntry entry)
    {
        // Built from the range alone, so this subtraction clears the span the incoming entry will
        // cover before insertAndMerge places it.
        SequencedEntry sequencedEntry = new SequencedEntry(entry.range);
        remove(sequencedEntry);
        insertAndMerge(entry);
    }
    
    public boolean isEmpty()
    {
        return ranges.isEmpty();
    }
    
    public Iterator<SequencedEntry> iterator()
    {
        return ranges.iterator();
    }

    public void addAll(Collection<SequencedEntry> set)
    {
        if (set == null) {
            return;
        }
        
        for (SequencedEntry i: set) {
            add(i);              
        }
    }
    
    /**
     * Each range is subtracted from the set rather than added, and a null collection does nothing.
     */
    public void addAllRanges(Collection<SeqRange> set)
    {
        if (set == null) {
            return;
        }

        for (SeqRange seqRange : set) {
            SequencedEntry candidate = new SequencedEntry(seqRange);
            remove(candidate);
        }
    }
    
    /**
     * Tags are compatible when either is null or both refer to the same object; two equal but
     * distinct tag objects count as incompatible.
     */
    private boolean canMerge(SequencedEntry e1, SequencedEntry e2)
    {
        return (e1.tag == null) || (e2.tag == null) || (e1.tag == e2.tag);
    }
    
    /**
     * Subtracts the inclusive span of seqEntry from every compatible entry it overlaps, first the
     * nearest entry ordered below it and then the entries from it upward. Example: removing [4,6]
     * when the lower entry is [1,10] leaves [1,3] plus a new [7,10] carrying the lower entry's
     * tag.
     */
    private void remove(SequencedEntry seqEntry)
    {
        // Try to remove from a lesser range
        SortedSet<SequencedEntry> lessers =
            ranges.headSet(seqEntry);
      
        if (lessers != null && !lessers.isEmpty()) {
            boolean canMerge = (seqEntry.range.start <= lessers.last().range.end) && canMerge(seqEntry, lessers.last());
            
            if (canMerge) {
                SequencedEntry replacement = lessers.last();
    
                int highEnd = -1;
    
                // If there was an extra range on the top
                if (replacement.range.end > seqEntry.range.end) {
                    highEnd = replacement.range.end;
                }
    
                // Change the end of the extant range
                int newEnd = seqEntry.range.start - 1;
    
                if (newEnd < replacement.range.start) {
                    // This range has been completely eclipsed
                    ranges.remove(replacement);
                }
                else {
                    replacement.range.end = newEnd;
                }
    
                // If there was an extra range on the top
                if (highEnd != -1) {
                    // Add the extra range
                    ranges.add(new SequencedEntry(
                            seqEntry.range.end + 1,
                            highEnd,
                            replacement.tag));
                    // The span ended inside the lower entry, so the upward scan is skipped.
                    return;
                }
            }            
        }

        SortedSet<SequencedEntry> greaters =
                ranges.tailSet(seqEntry);
        
        // nothing to remove
        if (greaters == null) {
            return;
        }

        // Fully covered entries are collected and removed after the loop, because removing from
        // the TreeSet while iterating its tail view would break the iteration.
        List<SequencedEntry> eclipsed = new ArrayList<SequencedEntry>();

        for (SequencedEntry seqRange : greaters)
        {
            //discontiguous range - stop removal
            if (seqRange.range.start > seqEntry.range.end) {
                break;
            }
            
            if (!canMerge(seqEntry, seqRange)) {
                continue;
            }
            
            // An entry running past the span keeps its upper part by moving its start up. Example:
            // removing [5,12] from [10,15] leaves [13,15], and the scan stops there.
            if (seqRange.range.end > seqEntry.range.end) {
                seqRange.range.start = seqEntry.range.end + 1;
                break;
            }
            else {
                eclipsed.add(seqRange);
            }
        }

        for (SequencedEntry seqRange : eclipsed) {
            ranges.remove(seqRange);
        }
    }
    
    /**
     * Returns as added the entries of other not covered by this set, and as removed the ranges of
     * this set not covered by other. Each part is computed by subtracting one set's entries from a
     * new RangeSet built from the other set's entries.
     */
    public RangeDifference difference(RangeSet other)
    {
        RangeSet addedRanges = new RangeSet(other);
        
        Iterator<SequencedEntry> iterator = ranges.iterator();
        while (iterator.hasNext()) {
            addedRanges.remove(iterator.next());
        }
        
        Collection<SequencedEntry> collection = addedRanges.ranges;        
        RangeSet removedRanges = new RangeSet(this);
        
        iterator = other.ranges.iterator();
        while (iterator.hasNext()) {
            removedRanges.remove(iterator.next());
        }

        List<SeqRange> removedList = new ArrayList<SeqRange>();
        
        iterator = removedRanges.ranges.iterator();
        while (iterator.hasNext()) {
            removedList.add(iterator.next().range);
        }
        
        return new RangeDifference(collection, removedList);
    }

    /**
     * Derived only from the entry set, consistent with equals.
     */
    @Override
    public int hashCode()
    {
        int hash = 5;
        hash = 37 * hash
                + (ranges != null ? ranges.hashCode()
                        : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
     
        if (this == obj) {
            return true;
        }
        
        if (!(obj instanceof RangeSet)) {
            return false;
        }
        
        RangeSet that = (RangeSet) obj;
        
        return ranges.equals(that.ranges);
    }
}
