/*
 * Carries a list of ServiceEntry records as one sequence attribute numbered 0, written by encode
 * and read by passing the existing list to the reader. The constructor and reset replace items
 * with a new empty list, so a reference taken earlier from getItems no longer tracks the object.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ServiceList implements Encodable{
    private ArrayList<ServiceEntry> items;

    /**
     * The definition pairs a ServiceEntry instance with the SEQUENCE datatype for the list's
     * elements.
     */
    public static final AttributeDefinition ATTRIBUTE_INFO[] = {
        new AttributeDefinition(0,
                                0,
                                "list",
                                false,
                                new ServiceEntry(),
                                Schema.Datatype.SEQUENCE),
    };

    public ServiceList() {
        init();
    }

    @Override
    public void reset() {
        init();
    }

    private void init() {
        items = new ArrayList<ServiceEntry>();
    }

    public ArrayList<ServiceEntry> getItems() {
        return items;
    }

    @Override
    public Object newInstance() {
        return new ServiceList();
    }

    @Override
    public AttributeDefinition getAttributeDefinition(int attnum) {
        switch(attnum) {
            case 0: return ATTRIBUTE_INFO[0];     // list
            default: return null;
        }
    }

    @Override
    public int encode(AttributeWriter aw){
        aw.writeList(items,ATTRIBUTE_INFO[0]);
        return 0;
    }

    @Override
    public int readAttribute(AttributeReader2 ar, int attnum){
        switch(attnum) {
            // The existing items list is handed to the reader; attribute numbers other than 0
            // throw IllegalArgumentException.
            case 0: ar.readList(items,ATTRIBUTE_INFO[0]); break;    // list
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attnum);
        }
        return 0;
    }
}
