/*
 * Encodable response wrapping one list of SubscriptionResult records as attribute 0; readAttribute
 * hands that list to readList and encode writes it back in one call.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public final class SubscribeResponse implements Encodable {
    private ArrayList<SubscriptionResult> subscriptionResults;
    /**
     * The SubscriptionResult here is the element prototype for the SEQUENCE attribute and is built
     * when this class initializes.
     */
    public static final AttributeDefinition[] attributes = new AttributeDefinition[]{ new AttributeDefinition(0, 0,
        "subscriptionResult", false,
        new SubscriptionResult(), Schema.Datatype.SEQUENCE)};

	public final AttributeDefinition getAttributeDefinition(int id) {
        switch (id) {
            case 0:
                return SubscribeResponse.attributes[0];
            default:
                return null;
        }
    }

    public SubscribeResponse() {
        init();
    }

	public Object newInstance() {
        return new SubscribeResponse();
    }

	public final void reset() {
        init();
    }

	/**
	 * Ids other than 0 throw IllegalArgumentException; getAttributeDefinition returns null for
	 * them instead.
	 */
	public int readAttribute(AttributeReader2 attributeReader,
            int attributeId) {
        switch (attributeId) {
            case 0:
                attributeReader.readList(subscriptionResults, attributes[0]);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid attributeid: "
                        + attributeId);
        }

        return 0;
    }

    public  int encode(AttributeWriter attributeWriter) {
        attributeWriter.writeList(subscriptionResults, attributes[0]);
        return 0;
    }

    public final ArrayList<SubscriptionResult> getSubscriptionResults() {
        return subscriptionResults;
    }

	/**
	 * Replaces the list with a new empty one, so a list already handed out by
	 * getSubscriptionResults no longer belongs to this object.
	 */
	public final void init() {
        this.subscriptionResults = new ArrayList<SubscriptionResult>();
    }
}
