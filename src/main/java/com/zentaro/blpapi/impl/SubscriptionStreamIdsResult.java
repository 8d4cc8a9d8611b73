/*
 * Encodable holding two lists, 64-bit stream ids as attribute 0 and ResponseStatus records as
 * attribute 1; each is passed to readList when read and written with writeList when encoded.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class SubscriptionStreamIdsResult implements Encodable {
    private ArrayList<Long> subscriptionStreamIds;
    private ArrayList<ResponseStatus> results;

    /**
     * Each entry supplies the element prototype and datatype the reader uses for its list: a Long
     * for INT64 and a ResponseStatus for SEQUENCE.
     */
    public static final AttributeDefinition[] attributes = new AttributeDefinition[]{ new AttributeDefinition(0, 1,
        "subscriptionStreamId", false, new Long(0L), Schema.Datatype.INT64), new AttributeDefinition(1, 0,
        "result", false,
        new ResponseStatus(), Schema.Datatype.SEQUENCE)};

	@Override
    public final AttributeDefinition getAttributeDefinition(int id) {
        switch (id) {
            case 0:
                return SubscriptionStreamIdsResult.attributes[0];
            case 1:
                return SubscriptionStreamIdsResult.attributes[1];
            default:
                return null;
        }
    }

    public SubscriptionStreamIdsResult() {
        init();
    }

	@Override
    public Object newInstance() {
        return new SubscriptionStreamIdsResult();
    }

	@Override
    public final void reset() {
        init();
    }

	/**
	 * The lists from init are filled through readList without being reassigned; an unknown id
	 * throws IllegalArgumentException and otherwise 0 is returned.
	 */
	@Override
    public int readAttribute(AttributeReader2 attributeReader,
            int attributeId) {
        switch (attributeId) {
            case 0:
                attributeReader.readList(subscriptionStreamIds, attributes[0]);
                break;
            case 1:
                attributeReader.readList(results, attributes[1]);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid attributeid: "
                        + attributeId);
        }

        return 0;
    }

    /**
     * Writes attribute 0 then attribute 1 and returns 0.
     */
    public int encode(AttributeWriter attributeWriter) {
        attributeWriter.writeList(subscriptionStreamIds, attributes[0]);
        attributeWriter.writeList(results, attributes[1]);
        return 0;
    }

    public final ArrayList<Long> getSubscriptionStreamIds() {
        return subscriptionStreamIds;
    }

    public final ArrayList<ResponseStatus> getResults() {
        return results;
    }

	/**
	 * reset replaces both lists, so lists obtained earlier from the getters stop belonging to this
	 * object.
	 */
	private void init() {
        this.subscriptionStreamIds = new ArrayList<Long>();
        this.results = new ArrayList<ResponseStatus>();
    }
}
