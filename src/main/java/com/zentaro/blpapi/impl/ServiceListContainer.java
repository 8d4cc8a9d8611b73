/*
 * Wraps one list of ServiceRanges as attribute 0 for encoding and decoding. getList returns the
 * live list, so callers fill it directly before calling encode.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ServiceListContainer implements Encodable
{
    private ArrayList<ServiceRanges> list;
    
    public static final AttributeDefinition[] ATTRIBUTE_INFO = {
        new AttributeDefinition(0, 0, "list", false, new ServiceRanges(), Schema.Datatype.SEQUENCE)
    };

    public ServiceListContainer()
    {
        init();
    }

    public void reset()
    {
        init();
    }

    private void init()
    {
        // reset swaps in a new list, so a list obtained earlier from getList is no longer linked
        // to this object and is not encoded.
        list = new ArrayList<ServiceRanges>();
    }

    public ArrayList<ServiceRanges> getList()
    {
        return list;
    }

    @Override
    public Object newInstance()
    {
        return new ServiceListContainer();
    }

    @Override
    public AttributeDefinition getAttributeDefinition(int attributeId)
    {
        switch(attributeId)
        {
            case 0:
                return ATTRIBUTE_INFO[0];
        }
        return null;
    }

    @Override
    public int encode(AttributeWriter writer) 
    {
        writer.writeList((ArrayList<Encodable>)(ArrayList<?>)list, ATTRIBUTE_INFO[0]);
        return 0;
    }

    @Override
    public int readAttribute(AttributeReader2 reader, int attributeId)
    {
        switch (attributeId)
        {
        case 0:
            // Unlike the range classes, this reads into the existing list rather than a new one,
            // so call reset first when reusing a container.
            reader.readList((ArrayList<Encodable>)(ArrayList<?>)list, ATTRIBUTE_INFO[0]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: "+attributeId);
        }
        return 0;
    }
}
