/*
 * A per-topic answer: readAttribute fills fields by attribute id, and encode writes the index and
 * topic every time but the error only when one exists. A failed result is recognised by getError
 * returning non-null, not by a flag.
 */
package com.zentaro.blpapi.impl;

/**
 * Result for one topic of an ObjectIdResolveRequest, matched by its request index. It carries
 * either the resolved topic string or an error.
 */
public final class ObjectIdResolveResult implements Encodable {

    /**
     * The array position equals the attribute id used by getAttributeDefinition and readAttribute.
     */
    public static final AttributeDefinition[] ATTRIBUTE_DEFS = {
            new AttributeDefinition(0, 1, "requestIndex", false),
            new AttributeDefinition(1, 4, "topicString", false),
            new AttributeDefinition(2, 0, "error", false)
    };

    private int requestIndex;
    private String topicString;
    private ErrorInfo error;

    public ObjectIdResolveResult() {
        init();
    }

    @Override
    public Object newInstance() {
        return new ObjectIdResolveResult();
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
            requestIndex = reader.readInt32(requestIndex, ATTRIBUTE_DEFS[0]);
            break;
        case 1:
            topicString = reader.readString(topicString, ATTRIBUTE_DEFS[1]);
            break;
        case 2:
            // The error is present only when this attribute is read.
            error = new ErrorInfo();
            reader.readSequence(error, ATTRIBUTE_DEFS[2]);
            break;
        default:
            // Unknown ids throw here, while getAttributeDefinition returns null for them.
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }

    @Override
    public int encode(AttributeWriter writer) {
        writer.writeInt32(requestIndex, ATTRIBUTE_DEFS[0]);
        // The topic is passed even when null. The text formatter then drops it, so a failed result
        // renders with requestIndex and error only.
        writer.writeString(topicString, ATTRIBUTE_DEFS[1]);
        // Omitting a null error means re-encoding a result that has no error leaves attribute 2
        // out entirely.
        if (error != null) {
            writer.writeSequence(error, ATTRIBUTE_DEFS[2]);
        }
        return 0;
    }

    public int getRequestIndex() {
        return requestIndex;
    }

    /**
     * Null unless the result carries an error.
     */
    public ErrorInfo getError() {
        return error;
    }

    public String getTopicString() {
        return topicString;
    }

    /**
     * Clearing the error here means a reused instance does not keep an error from an earlier
     * decode.
     */
    private void init() {
        requestIndex = 0;
        topicString = null;
        error = null;
    }
}
