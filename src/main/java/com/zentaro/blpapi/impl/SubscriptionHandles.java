/*
 * Encodable wrapper for a list of 64-bit subscription handles held as attribute 0, whose
 * definition names it subscriptionResult with an INT64 element type.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class SubscriptionHandles implements Encodable {
    private ArrayList<Long> subscriptionHandles;
    /**
     * new Long(0L) only supplies the element prototype for readList; its value is not read here.
     */
    public static final AttributeDefinition[] attributes = new AttributeDefinition[]{ new AttributeDefinition(0, 0,
        "subscriptionResult", false, new Long(0L), Schema.Datatype.INT64)};


	public final AttributeDefinition getAttributeDefinition(int id) {
        switch (id) {
            case 0:
                return SubscriptionHandles.attributes[0];
            default:
                return null;
        }
    }

    public SubscriptionHandles() {
        init();
    }

	public Object newInstance() {
        return new SubscriptionHandles();
    }

	public final void reset() {
        init();
    }

	/**
	 * The list from init is passed to readList and never reassigned; ids other than 0 throw
	 * IllegalArgumentException, while getAttributeDefinition returns null for them.
	 */
	public int readAttribute(AttributeReader2 attributeReader,
            int attributeId) {
        switch (attributeId) {
            case 0:
                attributeReader.readList(subscriptionHandles, attributes[0]);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid attributeid: "
                        + attributeId);
        }

        return 0;
    }

    public  int encode(AttributeWriter attributeWriter) {
        attributeWriter.writeList(subscriptionHandles, attributes[0]);
        return 0;
    }

    public final ArrayList<Long> getSubscriptionHandles() {
        return subscriptionHandles;
    }

    /**
     * Instances are equal when their handle lists hold equal Long values in the same order.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof SubscriptionHandles) {
            SubscriptionHandles other = (SubscriptionHandles) obj;
            return subscriptionHandles.equals(other.subscriptionHandles);
        } else {
            return false;
        }
    }

	/**
	 * Called by the constructor and reset; a reset discards the list previously returned by
	 * getSubscriptionHandles.
	 */
	private final void init() {
        this.subscriptionHandles = new ArrayList<Long>();
    }
}
