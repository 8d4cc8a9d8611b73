/*
 * Encodable wrapper around one string, the topic id, which is attribute 0 and is read and written
 * as a string.
 */
package com.zentaro.blpapi.impl;

public class TopicId implements Encodable {
    private String topicId;

    public static final AttributeDefinition[] attributes = 
        new AttributeDefinition[]{ new AttributeDefinition(0, 4,
        "topicId")};

    public TopicId() {
        init();
    }

    public void reset() {
        init();
    }

    /**
     * Starts as the empty string, so encode on a fresh or reset instance writes an empty topic
     * rather than null.
     */
    private void init() {
        this.topicId = "";
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public Object newInstance() {
        return new TopicId();
    }

    public AttributeDefinition getAttributeDefinition(int id) {
        switch (id) {
            case 0:
                return attributes[0];
            default:
                return null;
        }
    }

    public  int encode(AttributeWriter attributeWriter) {
        attributeWriter.writeString(this.topicId, attributes[0]);
        return 0;
    }

    /**
     * readString is given the current value and its result replaces it; ids other than 0 throw
     * IllegalArgumentException.
     */
    public int readAttribute(AttributeReader2 attributeReader,
            int id) {
        switch (id) {
            case 0:
                this.topicId = attributeReader.readString(topicId,
                        attributes[0]);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid attributeid: "
                        + id);
        }

        return 0;
    }
}
