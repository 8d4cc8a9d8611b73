/*
 * A pair of long values, start and end, encoded as attributes 0 and 1 and compared field by field.
 * A new or reset instance has both set to 0.
 */
package com.zentaro.blpapi.impl;

public class SequenceRange implements Encodable
{

    private long start;
    private long end;
    
    public static final AttributeDefinition[] ATTRIBUTE_INFO = {
        new AttributeDefinition(0, 0, "start"),
        new AttributeDefinition(1, 0, "end")
    };

    public SequenceRange()
    {
        init();
    }

    public void reset()
    {
        init();
    }

    private void init()
    {
        start = 0;
        end = 0;
    }

    public void setStart(long start)
    {
        this.start = start;
    }

    public void setEnd(long end)
    {
        this.end = end;
    }

    @Override
    public Object newInstance()
    {
        return new SequenceRange();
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
        // Gives null for any id other than 0 and 1.
        return null;
    }

    @Override
    public int encode(AttributeWriter writer) 
    {
        writer.write(start, ATTRIBUTE_INFO[0]);
        writer.write(end, ATTRIBUTE_INFO[1]);
        return 0;
    }
    
    public int readAttribute(AttributeReader2 reader, int attributeId)
    {
        switch (attributeId)
        {
        case 0:
            // Each read is given the current value and returns the new one, which replaces the
            // field.
            start = reader.read(start, ATTRIBUTE_INFO[0]);
            break;
        case 1:
            end = reader.read(end, ATTRIBUTE_INFO[1]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: "+attributeId);
        }
        return 0;
    }

    @Override
    public int hashCode()
    {
        // Example: start 2 and end 3 give 31*2+3 = 65.
        return 31 * Long.hashCode(start) + Long.hashCode(end);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o instanceof SequenceRange)
        {
            SequenceRange s = (SequenceRange)o;
            // Equal only when both bounds match exactly.
            return (start == s.start && end == s.end);
        }
        else
        {
            return false;
        }
    }
}
