/*
 * Groups an int service code with its good ranges, each carrying a priority, and its bad ranges,
 * encoded as attributes 0, 1 and 2 in that order. The getters return the live lists, so callers
 * fill them in place. Reading attribute 1 or 2 instead replaces that list with a new one. equals
 * and hashCode both cover the code and both lists, so they stay consistent.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;
import java.util.Arrays;

public class ServiceRanges implements Encodable
{
    /**
     * Package-private, so other classes in this package can read and write it directly.
     */
    int serviceCode;
    private ArrayList<RangePriority> goodRanges;
    private ArrayList<SequenceRange> badRanges;
    
    public static final AttributeDefinition[] ATTRIBUTE_INFO = {
        new AttributeDefinition(0, 1, "serviceCode"),
        new AttributeDefinition(1, 0, "goodRanges", false, new RangePriority(), Schema.Datatype.SEQUENCE),
        new AttributeDefinition(2, 0, "badRanges", false, new SequenceRange(), Schema.Datatype.SEQUENCE)
    };

    public ServiceRanges()
    {
        init();
    }

    public void reset()
    {
        init();
    }

    private void init()
    {
        serviceCode = 0;
        // New lists, so lists fetched from the getters before a reset keep their contents and are
        // no longer linked to this object.
        goodRanges = new ArrayList<RangePriority>();
        badRanges = new ArrayList<SequenceRange>();
    }

    public ArrayList<RangePriority> getGoodRanges()
    {
        return goodRanges;
    }

    public ArrayList<SequenceRange> getBadRanges()
    {
        return badRanges;
    }

    public void setServiceCode(int serviceCode)
    {
        this.serviceCode = serviceCode;
    }

    @Override
    public Object newInstance()
    {
        return new ServiceRanges();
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
            case 2:
                return ATTRIBUTE_INFO[2];
        }
        return null;
    }

    @Override
    public int encode(AttributeWriter writer) 
    {
        writer.write(serviceCode, ATTRIBUTE_INFO[0]);
        writer.writeList((ArrayList<Encodable>)(ArrayList<?>)goodRanges, ATTRIBUTE_INFO[1]);
        writer.writeList((ArrayList<Encodable>)(ArrayList<?>)badRanges, ATTRIBUTE_INFO[2]);
        return 0;
    }

    @Override
    public int readAttribute(AttributeReader2 reader, int attributeId)
    {
        switch (attributeId)
        {
        case 0:
            serviceCode = reader.read(serviceCode, ATTRIBUTE_INFO[0]);
            break;
        case 1:
            // Replacing the list means a reference fetched earlier from getGoodRanges does not see
            // the decoded data.
            goodRanges = new ArrayList<RangePriority>();
            reader.readList((ArrayList<Encodable>)(ArrayList<?>)goodRanges, ATTRIBUTE_INFO[1]);
            break;
        case 2:
            badRanges = new ArrayList<SequenceRange>();
            reader.readList((ArrayList<Encodable>)(ArrayList<?>)badRanges, ATTRIBUTE_INFO[2]);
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
        if (o instanceof ServiceRanges)
        {
            ServiceRanges w = (ServiceRanges)o;
            // Lists are compared element by element in order, using each element's equals.
            return (Arrays.deepEquals(goodRanges.toArray(), w.goodRanges.toArray()) && 
                Arrays.deepEquals(badRanges.toArray(), w.badRanges.toArray()) &&
                serviceCode == w.serviceCode);
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Example: code 1 with two empty lists gives 31*(31*1+1)+1 = 993, since an empty array
        // hashes to 1.
        int result = serviceCode;
        result = 31 * result + Arrays.deepHashCode(goodRanges.toArray());
        result = 31 * result + Arrays.deepHashCode(badRanges.toArray());
        return result;
    }

}
