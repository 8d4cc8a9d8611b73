/*
 * Encodable result for one unsubscribe: a nested ResponseStatus at attribute 0 and a 64-bit
 * subscription handle at attribute 1, read one attribute per call and written in id order.
 */
package com.zentaro.blpapi.impl;

public class UnsubscriptionResult implements Encodable {
    private ResponseStatus resultCode;
    private long subscriptionHandle;
    public static final AttributeDefinition[] attributes = new AttributeDefinition[]{ new AttributeDefinition(0, 0,
        "resultCode", false), new AttributeDefinition(1, 1,
        "subscriptionHandle", false)};

	public final AttributeDefinition getAttributeDefinition(int id) {
        switch (id) {
            case 0:
                return UnsubscriptionResult.attributes[0];
            case 1:
                return UnsubscriptionResult.attributes[1];
            default:
                return null;
        }
    }

    public UnsubscriptionResult() {
        init();
    }

	public Object newInstance() {
        return new UnsubscriptionResult();
    }

	public final void reset() {
        init();
    }

	/**
	 * For id 0 the result of readEncodable is not stored, so the ResponseStatus from init is what
	 * getResultCode returns; for id 1 readLong is given the current handle and its result replaces
	 * it.
	 */
	public final int readAttribute(AttributeReader2 attributeReader,
            int attributeId) {
        switch (attributeId) {
            case 0:
                attributeReader.readEncodable(resultCode,
                        attributes[0]);
                break;
            case 1:
                this.subscriptionHandle = attributeReader.readLong(
                        this.subscriptionHandle,
                        attributes[1]);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid attributeid: " + attributeId);
        }

        return 0;
    }

    public final void setSubscriptionHandle(long subscriptionHandle) {
        this.subscriptionHandle = subscriptionHandle;
    }

	/**
	 * Writes the status then the handle, matching ids 0 and 1, and returns 0.
	 */
	public final int encode(AttributeWriter attributeWriter) {
        attributeWriter.writeEncodable(resultCode, attributes[0]);
        attributeWriter.writeLong(subscriptionHandle, attributes[1]);
        return 0;
    }

    public final ResponseStatus getResultCode() {
        return resultCode;
    }

	/**
	 * A fresh or reset instance has handle 0 and a new ResponseStatus, so getResultCode does not
	 * return null after init.
	 */
	public final void init() {
        this.subscriptionHandle = 0;
        this.resultCode = new ResponseStatus();
    }
}
