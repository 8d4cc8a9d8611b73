/*
 * Holds one topic of a resolve request. The setters fill it, encode writes topic, caching scheme
 * and index in that order, and readAttribute reads each field back by attribute id.
 */
package com.zentaro.blpapi.impl;

/**
 * One topic of an ObjectIdResolveRequest: the topic string, the caching scheme of its service and
 * its position in the request.
 */
public final class ObjectIdTopicEntry implements Encodable {

    public static final AttributeDefinition[] ATTRIBUTE_DEFS = {
            new AttributeDefinition(0, 4, "topic", false),
            new AttributeDefinition(1, 4, "cachingScheme", false),
            new AttributeDefinition(2, 1, "index", false)
    };

    private String topic;
    private String cachingScheme;
    private int index;

    public ObjectIdTopicEntry() {
        init();
    }

    @Override
    public Object newInstance() {
        return new ObjectIdTopicEntry();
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
        case 1:
            return ATTRIBUTE_DEFS[1];
        case 2:
            return ATTRIBUTE_DEFS[2];
        default:
            return null;
        }
    }

    @Override
    public int readAttribute(AttributeReader2 reader, int id) {
        switch (id) {
        case 0:
            // Unknown ids fall to the default branch and throw, whereas getAttributeDefinition
            // answers null for them.
            topic = reader.readString(topic, ATTRIBUTE_DEFS[0]);
            break;
        case 1:
            cachingScheme = reader.readString(cachingScheme, ATTRIBUTE_DEFS[1]);
            break;
        case 2:
            index = reader.readInt32(index, ATTRIBUTE_DEFS[2]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }

    @Override
    public int encode(AttributeWriter writer) {
        writer.writeString(topic, ATTRIBUTE_DEFS[0]);
        // All three fields are passed on every encode. cachingScheme starts null, and the text
        // formatter drops null strings, so it shows in logs only once it has been set.
        writer.writeString(cachingScheme, ATTRIBUTE_DEFS[1]);
        writer.writeInt32(index, ATTRIBUTE_DEFS[2]);
        return 0;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setCachingScheme(String cachingScheme) {
        this.cachingScheme = cachingScheme;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        // A fresh entry prints as [topic=, cachingScheme=null, index=0].
        return "[topic=" + topic + ", cachingScheme=" + cachingScheme + ", index=" + index + "]";
    }

    private void init() {
        // Topic starts as an empty string rather than null, so encode always gives the writer a
        // string for it; cachingScheme is the only field that can be null.
        topic = "";
        cachingScheme = null;
        index = 0;
    }
}
