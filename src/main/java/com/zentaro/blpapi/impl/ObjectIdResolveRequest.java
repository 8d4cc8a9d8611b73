/*
 * Callers fill the topic list through getEntries; encode writes it as attribute 0, and
 * readAttribute hands the same list to the reader.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * Asks a description service to resolve topics; its only attribute is the topic list.
 */
public final class ObjectIdResolveRequest implements Encodable {

    public static final AttributeDefinition[] ATTRIBUTE_DEFS = {
            new AttributeDefinition(0, 0, "topics",
                    false,
                    new ObjectIdTopicEntry(),
                    Schema.Datatype.SEQUENCE)
    };

    /**
     * reset replaces this list rather than clearing it, so a list taken from getEntries before a
     * reset is no longer the one that gets encoded.
     */
    private ArrayList<ObjectIdTopicEntry> entries;

    public ObjectIdResolveRequest() {
        init();
    }

    @Override
    public Object newInstance() {
        return new ObjectIdResolveRequest();
    }

    @Override
    public void reset() {
        init();
    }

    @Override
    public AttributeDefinition getAttributeDefinition(int id) {
        switch (id) {
        case 0:
            return ATTRIBUTE_DEFS[0];
        default:
            return null;
        }
    }

    @Override
    public int readAttribute(AttributeReader2 reader, int id) {
        switch (id) {
        case 0:
            // An unknown id throws here, whereas getAttributeDefinition answers null for it.
            reader.readArray(entries, ATTRIBUTE_DEFS[0]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }

    @Override
    public int encode(AttributeWriter writer) {
        // The list is written even when it is empty.
        writer.writeArray(entries, ATTRIBUTE_DEFS[0]);
        return 0;
    }

    /**
     * The live list.
     */
    public ArrayList<ObjectIdTopicEntry> getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        return entries.toString();
    }

    private void init() {
        entries = new ArrayList<ObjectIdTopicEntry>();
    }
}
