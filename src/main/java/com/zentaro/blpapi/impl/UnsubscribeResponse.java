/*
 * Encodable response wrapping one list of UnsubscriptionResult records as attribute 0, filled
 * through readList and written back with writeList.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class UnsubscribeResponse implements Encodable {
    private ArrayList<UnsubscriptionResult> unsubscriptionResults;
    /**
     * The UnsubscriptionResult here is the element prototype for the SEQUENCE and is built when
     * this class initializes.
     */
    public static final AttributeDefinition[] attributes = new AttributeDefinition[]{ new AttributeDefinition(0, 0,
        "unsubscriptionResult", false,
        new UnsubscriptionResult(), Schema.Datatype.SEQUENCE)};

	public final AttributeDefinition getAttributeDefinition(int id) {
        switch (id) {
            case 0:
                return UnsubscribeResponse.attributes[0];
            default:
                return null;
        }
    }

    public UnsubscribeResponse() {
        init();
    }

	public Object newInstance() {
        return new UnsubscribeResponse();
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
                attributeReader.readList(unsubscriptionResults, attributes[0]);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid attributeid: "
                        + attributeId);
        }

        return 0;
    }

    public  int encode(AttributeWriter attributeWriter) {
        attributeWriter.writeList(unsubscriptionResults, attributes[0]);
        return 0;
    }

    public final ArrayList<UnsubscriptionResult> getUnsubscriptionResults() {
        return unsubscriptionResults;
    }

	/**
	 * Replaces the list with a new empty one, so a list already returned by
	 * getUnsubscriptionResults no longer belongs to this object.
	 */
	public final void init() {
        this.unsubscriptionResults = new ArrayList<UnsubscriptionResult>();
    }
}
