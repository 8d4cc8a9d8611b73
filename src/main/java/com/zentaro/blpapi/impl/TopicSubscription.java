/*
 * Pairs a topic string with a long subscription handle as attributes 0 and 1 for the generic
 * encoder and decoder, and gives the pair value semantics through equals and hashCode. reset()
 * restores an empty string and handle 0. Both fields change through setters and readAttribute, and
 * either change alters the hash of an instance held in a hash-based collection.
 */
package com.zentaro.blpapi.impl;

public final class TopicSubscription implements Encodable {
    private String topicString;
    private long   subscriptionHandle;

    public static final AttributeDefinition[] ATTRIBUTE_DEFS = {
            new AttributeDefinition(0, 4,
                    "topicString",
                    false),
            new AttributeDefinition(1, 1,
                    "subscriptionHandle",
                    false) };

    public AttributeDefinition getAttributeDefinition(int idx) {
        switch (idx) {
        case 0:
            return ATTRIBUTE_DEFS[0];
        case 1:
            return ATTRIBUTE_DEFS[1];
        default:
            return null;
        }
    }

    public TopicSubscription() {
        init();
    }

    public Object newInstance() {
        return new TopicSubscription();
    }

    public final void reset() {
        init();
    }

    public final int readAttribute(AttributeReader2 reader, int id) {
        switch (id) {
        case 0:
            topicString = reader.readString(topicString, ATTRIBUTE_DEFS[0]);
            break;
        case 1:
            subscriptionHandle = reader.readLong(subscriptionHandle, ATTRIBUTE_DEFS[1]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }

    public final void setTopicString(String topicString) {
        this.topicString = topicString;
    }

    public final void setSubscriptionHandle(long subscriptionHandle) {
        this.subscriptionHandle = subscriptionHandle;
    }

    public final int encode(AttributeWriter writer) {
        writer.writeString(topicString, ATTRIBUTE_DEFS[0]);
        writer.writeLong(subscriptionHandle, ATTRIBUTE_DEFS[1]);
        return 0;
    }

    /**
     * @return the topicString
     */
    public String getTopicString() {
        return topicString;
    }

    /**
     * @return the subscriptionHandle
     */
    public long getSubscriptionHandle() {
        return subscriptionHandle;
    }

    private final void init() {
        topicString = "";
        subscriptionHandle = 0;
    }

    /**
     * Two instances are equal when both the topic string and the handle match; any object that is
     * not a TopicSubscription, including null, gives false.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof TopicSubscription) {
            TopicSubscription temp = (TopicSubscription)obj;
            return (topicString.equals(temp.topicString) &&
                    subscriptionHandle == temp.subscriptionHandle);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // The result is the topic hash times 31, plus the handle folded by XOR-ing its high 32
        // bits into its low 32 bits before the int cast. For example, handle 0x100000001 folds to
        // 0, so only the topic hash remains.
        int result = (topicString == null) ? 0 : topicString.hashCode();
        return 31 * result + (int)(subscriptionHandle ^ (subscriptionHandle >>> 32));
    }
}
