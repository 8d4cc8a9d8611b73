/*
 * Encodable record pairing a field name (attribute 0, a string) with a nested ErrorInfo (attribute
 * 1); readAttribute fills one attribute per call and encode writes both in id order.
 */
package com.zentaro.blpapi.impl;

public class FieldErrorInfo implements Encodable {
    private String field;
    private ErrorInfo errorInfo;

    public static final AttributeDefinition[] attributes = new AttributeDefinition[]{ new AttributeDefinition(0, 4,
        "field", false), new AttributeDefinition(1, 0,
        "errorInfo", false)};

	public final AttributeDefinition getAttributeDefinition(int id) {
        switch (id) {
            case 0:
                return FieldErrorInfo.attributes[0];
            case 1:
                return FieldErrorInfo.attributes[1];
            default:
                return null;
        }
    }

    public FieldErrorInfo() {
        init();
    }

	public Object newInstance() {
        return new FieldErrorInfo();
    }

	public final void reset() {
        init();
    }

	public final int readAttribute(AttributeReader2 attributeReader,
            int attributeId)  {
        switch (attributeId) {
            case 0:
                // readString is given the current value and its result replaces it; for id 1 the
                // result of readEncodable is not stored, so the ErrorInfo created by init is what
                // getErrorInfo returns afterwards.
                this.field = attributeReader.readString(this.field, attributes[0]);
                break;
            case 1:
                attributeReader.readEncodable(this.errorInfo, attributes[1]);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid attributeid: "
                        + attributeId);
        }

        return 0;
    }

    public final int encode(AttributeWriter attributeWriter) {
        attributeWriter.writeString(this.field, attributes[0]);
        attributeWriter.writeEncodable(this.errorInfo, attributes[1]);
        return 0;
    }

    public final String getField() {
        return field;
    }

    public final ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    /**
     * Shared by the constructor and reset: field becomes null while errorInfo gets a fresh object,
     * so getErrorInfo does not return null after init.
     */
    public final void init() {
        this.field = null;
        this.errorInfo = new ErrorInfo();
    }
}
