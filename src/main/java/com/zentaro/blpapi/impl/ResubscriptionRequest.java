/*
 * Holds the body of a resubscription request: a list of TopicSubscription entries and a
 * resolveRequired flag. encode writes the list and then the flag. readAttribute fills one of them
 * per call, selected by id. The list has no setter, so callers add entries through
 * getTopicSubscriptions, and the flag can be set but not read back.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * The resubscription request (message type 1216): the subscriptions to change, each a topic
 * string with the handle it was subscribed under, and whether a topic response is required.
 * Attribute ids 0 and 1 are used as array indexes.
 */
public final class ResubscriptionRequest implements Encodable {
    private ArrayList<TopicSubscription> topicSubscriptions;
    private boolean resolveRequired;

    /**
     * The TopicSubscription prototype and SEQUENCE datatype describe each list element to the
     * reader.
     */
    public static final AttributeDefinition[] attributes = new AttributeDefinition[]{
        new AttributeDefinition(0, 0,
            "topicSubscriptions", false,
            new TopicSubscription(), Schema.Datatype.SEQUENCE),
        new AttributeDefinition(1, 1,
            "resolveRequired", false)};

    public AttributeDefinition getAttributeDefinition(int id) {
        switch (id) {
            case 0:
                return ResubscriptionRequest.attributes[0];
            case 1:
                return ResubscriptionRequest.attributes[1];
            default:
                return null;
        }
    }

    public ResubscriptionRequest() {
        init();
    }

    public Object newInstance() {
        return new ResubscriptionRequest();
    }

    public final void reset() {
        init();
    }

    public final int readAttribute(AttributeReader2 attributeReader, int attributeId) {
        switch (attributeId) {
            case 0:
                attributeReader.readList(topicSubscriptions, attributes[0]);
                break;
            case 1:
                // The flag's current value is passed to the reader as the default.
                resolveRequired = attributeReader.readBoolean(resolveRequired, attributes[1]);
                break;
            default:
                // Ids other than 0 and 1 throw here, while getAttributeDefinition returns null for
                // them.
                throw new IllegalArgumentException(
                        "Invalid attributeid: "
                        + attributeId);
        }

        return 0;
    }

    public final int encode(AttributeWriter attributeWriter) {
        attributeWriter.writeList(topicSubscriptions, attributes[0]);
        attributeWriter.writeBoolean(resolveRequired, attributes[1]);
        return 0;
    }

    public final ArrayList<TopicSubscription> getTopicSubscriptions() {
        return topicSubscriptions;
    }

    public final void setResolveRequired(boolean resolveRequired) {
        this.resolveRequired = resolveRequired;
    }

    /**
     * Runs from the constructor and reset. The new list replaces the old one, so a list returned
     * earlier no longer takes part in encoding, and the flag goes back to false.
     */
    private void init() {
        this.topicSubscriptions = new ArrayList<TopicSubscription>();
        this.resolveRequired = false;
    }
}
