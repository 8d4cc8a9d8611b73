/*
 * Holds two lists, ranges with priorities and plain sequence ranges, and passes them to the
 * attribute writer and reader by fixed attribute id. ATTRIBUTE_INFO maps id 0 to the good list and
 * id 1 to the bad list. getAttributeDefinition, encode and readAttribute all index it the same
 * way. Reading an attribute replaces the matching list with a new one, so earlier contents are
 * dropped.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;
import java.util.Arrays;

public class RangeLists implements Encodable
{
    private ArrayList<RangePriority> goodRanges;
    private ArrayList<SequenceRange> badRanges;
    
    /**
     * Each definition carries a prototype instance of the list's element type together with the
     * SEQUENCE datatype.
     */
    public static final AttributeDefinition[] ATTRIBUTE_INFO = {
        new AttributeDefinition(0, 0, "goodRanges", false, new RangePriority(), Schema.Datatype.SEQUENCE),
        new AttributeDefinition(1, 0, "badRanges", false, new SequenceRange(), Schema.Datatype.SEQUENCE)
    };

    public RangeLists()
    {
        init();
    }

    public void reset()
    {
        // Replaces both lists with new empty ones instead of clearing them, so a list passed in
        // through setGoodRanges is left as it was.
        init();
    }

    private void init()
    {
        goodRanges = new ArrayList<RangePriority>();
        badRanges = new ArrayList<SequenceRange>();
    }

    public void setGoodRanges(ArrayList<RangePriority> goodRanges)
    {
        // Stores the caller's list itself, so later changes the caller makes show up here.
        this.goodRanges = goodRanges;
    }

    @Override
    public Object newInstance()
    {
        return new RangeLists();
    }

    @Override
    public AttributeDefinition getAttributeDefinition(int attributeId)
    {
        switch(attributeId)
        {
            case 0:
                return ATTRIBUTE_INFO[0];
            case 1:
                return ATTRIBUTE_INFO[1];
        }
        // Unknown ids give null rather than an exception, unlike readAttribute.
        return null;
    }

    @Override
    public int encode(AttributeWriter writer) 
    {
        // The double cast only changes the static type; the same list object is passed.
        writer.writeList((ArrayList<Encodable>)(ArrayList<?>)goodRanges, ATTRIBUTE_INFO[0]);
        writer.writeList((ArrayList<Encodable>)(ArrayList<?>)badRanges, ATTRIBUTE_INFO[1]);
        return 0;
    }

    @Override
    public int readAttribute(AttributeReader2 reader, int attributeId)
    {
        switch (attributeId)
        {
        case 0:
            goodRanges = new ArrayList<RangePriority>();
            reader.readList((ArrayList<Encodable>)(ArrayList<?>)goodRanges, ATTRIBUTE_INFO[0]);
            break;
        case 1:
            badRanges = new ArrayList<SequenceRange>();
            reader.readList((ArrayList<Encodable>)(ArrayList<?>)badRanges, ATTRIBUTE_INFO[1]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: "+attributeId);
        }
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o instanceof RangeLists)
        {
            RangeLists u = (RangeLists)o;
            // Two instances are equal when both lists hold equal elements in the same order.
            return (Arrays.deepEquals(goodRanges.toArray(), u.goodRanges.toArray()) && Arrays.deepEquals(badRanges.toArray(), u.badRanges.toArray()));
        }
        else
        {
            return false;
        }
    }
}
