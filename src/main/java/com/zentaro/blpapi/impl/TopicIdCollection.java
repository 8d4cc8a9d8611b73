/*
 * Encodable list of TopicId entries held as attribute 0; the TopicId in the definition is the
 * element prototype for the SEQUENCE, and reading fills the list through readList.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class TopicIdCollection implements Encodable {

    private ArrayList<TopicId> list;
    public static final AttributeDefinition[] attributes =
        new AttributeDefinition[]{new AttributeDefinition(0, 0,
        "list", false,
        new TopicId(), Schema.Datatype.SEQUENCE)};

    public TopicIdCollection() {
        init();
    }

    public void reset() {
        init();
    }

    /**
     * Used by the constructor and reset; reset discards the list previously returned by getList.
     */
    private void init() {
        this.list = new ArrayList<TopicId>();
    }

    public ArrayList<TopicId> getList() {
        return list;
    }

    public Object newInstance() {
        return new TopicIdCollection();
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
     * The list is filled through readList without being reassigned; ids other than 0 throw
     * IllegalArgumentException, while getAttributeDefinition returns null.
     */
    public int readAttribute(AttributeReader2 attributeReader, int id) {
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
