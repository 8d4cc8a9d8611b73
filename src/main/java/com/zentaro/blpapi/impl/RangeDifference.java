/*
 * Holds the two results of RangeSet.difference: entries present only in the other set, and bare
 * ranges present only in the receiving set.
 */
package com.zentaro.blpapi.impl;

import java.util.Collection;

public class RangeDifference
{
    private Collection<SequencedEntry> added;
    private Collection<SeqRange> removed;
    
    public RangeDifference(Collection<SequencedEntry> added,
            Collection<SeqRange> removed)
    {
        this.added = added;
        this.removed = removed;
    }

    public Collection<SequencedEntry> getAdded()
    {
        return added;
    }

    public Collection<SeqRange> getRemoved()
    {
        return removed;
    }
    
}
