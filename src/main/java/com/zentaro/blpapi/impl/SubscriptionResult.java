/*
 * Encodable result for one subscription: a topic string, a nested ResponseStatus, a stream id, a
 * handle and a list of alternate stream ids, as attributes 0 to 4. readAttribute replaces the
 * scalars with the reader's results and hands the status and list objects created by init to the
 * reader; encode writes all five in id order.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public final class SubscriptionResult implements Encodable {
    private String topicString;
    private ResponseStatus resultCode;
    private long subscriptionStreamId;
    private long subscriptionHandle;
    private ArrayList<Long> alternateSubscriptionStreamIds;
    /**
     * Only attribute 4 carries an element prototype and datatype, for its INT64 list.
     */
    public static final AttributeDefinition[] attributes = new AttributeDefinition[]{ new AttributeDefinition(0, 4,
        "topicString", false), new AttributeDefinition(1, 0,
        "resultCode", false), new AttributeDefinition(2, 1,
        "subscriptionStreamId", false), new AttributeDefinition(3, 1,
        "subscriptionHandle", false), new AttributeDefinition(4, 1,
        "alternateSubscriptionStreamIds", false, new Long(0L), Schema.Datatype.INT64)};

	/**
	 * Returns null for an id outside 0 to 4.
	 */
	public final AttributeDefinition getAttributeDefinition(int id) {
        switch (id) {
            case 0:
                return SubscriptionResult.attributes[0];
            case 1:
                return SubscriptionResult.attributes[1];
            case 2:
                return SubscriptionResult.attributes[2];
            case 3:
                return SubscriptionResult.attributes[3];
            case 4:
                return SubscriptionResult.attributes[4];
            default:
                return null;
        }
    }

    public SubscriptionResult() {
        init();
    }

	public Object newInstance() {
        return new SubscriptionResult();
    }

	public final void reset() {
        init();
    }

	/**
	 * Each call handles one attribute and returns 0; an unknown id throws
	 * IllegalArgumentException.
	 */
	public final int readAttribute(AttributeReader2 attributeReader,
            int attributeId) {
        switch (attributeId) {
            case 0:
                this.topicString = attributeReader.readString(topicString,
                        attributes[0]);
                break;
            case 1:
                // The result of readEncodable is not stored, so the ResponseStatus created by init
                // is the object getResultCode returns after reading.
                attributeReader.readEncodable(resultCode,
                        attributes[1]);
                break;
            case 2:
                this.subscriptionStreamId = attributeReader.readLong(subscriptionStreamId,
                        attributes[2]);
                break;
            case 3:
                this.subscriptionHandle = attributeReader.readLong(subscriptionHandle,
                        attributes[3]);
                break;
            case 4:
                attributeReader.readList(alternateSubscriptionStreamIds, attributes[4]);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid attributeid: "
                        + attributeId);
        }

        return 0;
    }

    /**
     * Setters cover only the scalar fields; resultCode and the alternate id list are reached
     * through their getters.
     */
    public final void setTopicString(String topicString) {
        this.topicString = topicString;
    }

    public final void setSubscriptionStreamId(long subscriptionStreamId) {
        this.subscriptionStreamId = subscriptionStreamId;
    }

    public final void setSubscriptionHandle(long subscriptionHandle) {
        this.subscriptionHandle = subscriptionHandle;
    }

	/**
	 * Order follows the ids 0 to 4, the same order as the attributes array.
	 */
	public final int encode(AttributeWriter attributeWriter) {
        attributeWriter.writeString(topicString, attributes[0]);
        attributeWriter.writeEncodable(resultCode, attributes[1]);
        attributeWriter.writeLong(subscriptionStreamId, attributes[2]);
        attributeWriter.writeLong(subscriptionHandle, attributes[3]);
        attributeWriter.writeList(alternateSubscriptionStreamIds,
                attributes[4]);
        return 0;
    }

    public final String getTopicString() {
        return topicString;
    }

    public final ResponseStatus getResultCode() {
        return resultCode;
    }

    public final long getSubscriptionStreamId() {
        return subscriptionStreamId;
    }

    public final long getSubscriptionHandle() {
        return subscriptionHandle;
    }

    public final ArrayList<Long> getAlternateSubscriptionStreamIds() {
        return alternateSubscriptionStreamIds;
    }

	/**
	 * A fresh or reset instance holds an empty topic string rather than null, a new ResponseStatus
	 * and an empty list, with both ids 0.
	 */
	public final void init() {
        this.topicString = new String();
        this.resultCode = new ResponseStatus();
        this.subscriptionStreamId = 0;
        this.subscriptionHandle = 0;
        this.alternateSubscriptionStreamIds = new ArrayList<Long>();
    }
}
