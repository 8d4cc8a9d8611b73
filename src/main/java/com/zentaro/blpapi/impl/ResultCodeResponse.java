/*
 * Wraps a single ResponseStatus as attribute 0, named ResultCode, for the generic encoder and
 * decoder. The status is written as a sequence and read back into the existing object, and reset()
 * replaces it with a new one.
 */
package com.zentaro.blpapi.impl;

public class ResultCodeResponse implements Encodable
{
    /**
     * Package-visible, so classes in this package can read or replace it without the getter.
     */
    ResponseStatus resultCode;

    public static final AttributeDefinition [] ATTRIBUTE_DEFS = {
        new AttributeDefinition(0, 0, "ResultCode") };

    public ResultCodeResponse() {
        init();
    }

    public void reset() {
        init();
    }

    private void init() {
        resultCode = new ResponseStatus();
    }

    public ResponseStatus getResultCode() {
        return resultCode;
    }

    public Object newInstance() {
        return new ResultCodeResponse();
    }

    public AttributeDefinition getAttributeDefinition(int idx) {
        switch(idx) {
        case 0:
            return ATTRIBUTE_DEFS[0];
        default:
            return null;
        }
    }

    public int encode(AttributeWriter writer) {
        writer.writeSequence(resultCode, ATTRIBUTE_DEFS[0]);
        return 0;
    }

    /**
     * Ids other than 0 throw IllegalArgumentException.
     */
    public int readAttribute(AttributeReader2 reader, int id) {
        switch(id) {
        case 0:
            reader.readSequence(resultCode, ATTRIBUTE_DEFS[0]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }
}
