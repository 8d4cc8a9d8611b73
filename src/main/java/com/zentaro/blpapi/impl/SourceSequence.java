/*
 * A source id and sequence number pair, encoded as attributes 0 and 1. encode writes both in id
 * order, and readAttribute sets one field per call, chosen by id. equals and hashCode both use the
 * two fields, so they agree with each other.
 */
package com.zentaro.blpapi.impl;

public class SourceSequence implements Encodable
{
    private int sourceId;

    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    private int sequenceNumber;

    /**
     * The array index is the attribute id (0 = sourceId, 1 = sequenceNumber), and
     * getAttributeDefinition, encode and readAttribute all depend on that order.
     */
    public static final AttributeDefinition[] ATTRIBUTE_INFO = {
        new AttributeDefinition(0, 1, "sourceId"),
        new AttributeDefinition(1, 1, "sequenceNumber")
    };

    public SourceSequence()
    {
        init();
    }

    public void reset()
    {
        init();
    }

    private void init()
    {
        // Both fields start at 0, and reset brings an instance back to that state.
        sourceId = 0;
        sequenceNumber = 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o instanceof SourceSequence)
        {
            SourceSequence r = (SourceSequence)o;
            return (sequenceNumber == r.sequenceNumber && sourceId == r.sourceId);
        }
        else
        {
            return false;
        }
    }
    
    @Override
    public int hashCode()
    {
        // Example: sourceId 2 and sequenceNumber 5 hash to 31*2+5 = 67.
        return 31 * sourceId + sequenceNumber;
    }

    @Override
    public Object newInstance()
    {
        return new SourceSequence();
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
        // Ids other than 0 and 1 give null, whereas readAttribute throws IllegalArgumentException
        // for them.
        return null;
    }

    @Override
    public int encode(AttributeWriter writer) 
    {
        writer.write(sourceId, ATTRIBUTE_INFO[0]);
        writer.write(sequenceNumber, ATTRIBUTE_INFO[1]);
        return 0;
    }
    
    public int readAttribute(AttributeReader2 reader, int attributeId)
    {
        switch (attributeId)
        {
        case 0:
            sourceId = reader.read(sourceId, ATTRIBUTE_INFO[0]);
            break;
        case 1:
            sequenceNumber = reader.read(sequenceNumber, ATTRIBUTE_INFO[1]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: "+attributeId);
        }
        return 0;
    }

}
