/*
 * Pairs a SequenceRange with a long priority and encodes them as attributes 0 and 1. equals and
 * hashCode use both fields, and the range is compared through its own equals.
 */
package com.zentaro.blpapi.impl;

public class RangePriority implements Encodable
{
    private SequenceRange range;
    private long priority;
    
    public static final AttributeDefinition[] ATTRIBUTE_INFO = {
        new AttributeDefinition(0, 0, "range"),
        new AttributeDefinition(1, 0, "priority")
    };

    public RangePriority()
    {
        init();
    }

    public void reset()
    {
        init();
    }

    private void init()
    {
        priority = 0;
        // A new range object each time, so reset does not alter a range set earlier through
        // setRange.
        range = new SequenceRange();
    }

    public void setPriority(long priority)
    {
        this.priority = priority;
    }

    public void setRange(SequenceRange range)
    {
        this.range = range;
    }

    @Override
    public Object newInstance()
    {
        return new RangePriority();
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
        return null;
    }

    @Override
    public int encode(AttributeWriter writer) 
    {
        writer.write(range, ATTRIBUTE_INFO[0]);
        writer.write(priority, ATTRIBUTE_INFO[1]);
        return 0;
    }
    
    public int readAttribute(AttributeReader2 reader, int attributeId)
    {
        switch (attributeId)
        {
        case 0:
            // The range is read into the existing object in place, whereas priority takes the
            // returned value.
            reader.read(range, ATTRIBUTE_INFO[0]);
            break;
        case 1:
            priority = reader.read(priority, ATTRIBUTE_INFO[1]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: "+attributeId);
        }
        return 0;
    }

    @Override
    public int hashCode()
    {
        // For example, priority 1 and a range hash of 5 give 31*1+5 = 36.
        return 31 * Long.hashCode(priority) + range.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o instanceof RangePriority)
        {
            RangePriority t = (RangePriority)o;
            return (priority == t.priority && range.equals(t.range));
        }
        else
        {
            return false;
        }
    }
}
