/*
 * Inclusive span of sequence numbers with public mutable bounds, which RangeSet trims in place; it
 * converts to a SequenceRange with the same start and end.
 */
package com.zentaro.blpapi.impl;

public class SeqRange
{
    public int start;
    public int end;
    
    public SeqRange(int startNum, int endNum)
    {
        this.start = startNum;
        this.end = endNum;
    }
    
    public SeqRange(SeqRange range)
    {
        this.start = range.start;
        this.end = range.end;
    }
    
    public SequenceRange toSequenceRange()
    {
        SequenceRange cs = new SequenceRange();
        cs.setStart(this.start);
        cs.setEnd(this.end);
        return cs;
    }
}
