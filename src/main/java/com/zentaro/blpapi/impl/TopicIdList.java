/*
 * Encodable list of TopicId entries stored as attribute 0, laid out the same way as
 * TopicIdCollection, with a TopicId as the element prototype of its SEQUENCE.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class TopicIdList implements Encodable {
    private ArrayList<TopicId> list;
    public static final AttributeDefinition[] attributes = 
        new AttributeDefinition[]{ 
        new AttributeDefinition(0, 0,
            "list", false,
            new TopicId(), Schema.Datatype.SEQUENCE)};
    
    public TopicIdList() {
        init();
    }

    public void reset() {
        init();
    }

    /**
     * Called by the constructor and reset; after reset, a list obtained earlier from getList is no
     * longer this object's list.
     */
    private void init() {
        this.list = new ArrayList<TopicId>();
    }
    public ArrayList<TopicId> getList() {
        return list;
    }

    public Object newInstance() {
        return new TopicIdList();
    }

    public AttributeDefinition getAttributeDefinition(int id) {
        switch (id) {
            case 0:
                return attributes[0];
            default:
                return null;
        }
    }

    public int encode(AttributeWriter attributeWriter) {
        attributeWriter.writeList(list, attributes[0]);
        return 0;
    }

    /**
     * Only id 0 is handled, by passing the existing list to readList; any other id throws
     * IllegalArgumentException.
     */
    public int readAttribute(AttributeReader2 attributeReader,
            int id) {

        switch (id) {
            case 0:
                attributeReader.readList(list, attributes[0]);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid attributeid: "
                        + id);
        }

        return 0;
    }
}
