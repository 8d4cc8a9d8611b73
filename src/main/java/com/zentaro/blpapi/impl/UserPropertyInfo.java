/*
 * Holds a user id (id 0) and a property name (id 1), and serves as the directory branch of
 * LogonRequest. Setters fill the fields for encode, which writes both in id order, and
 * readAttribute stores decoded values one id at a time. Both fields start as empty strings after
 * construction or reset, so encode never receives null unless a setter passes one.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public final class UserPropertyInfo implements Encodable {

    public static final AttributeDefinition[] attributeDefinitions = {
        new AttributeDefinition(0, 4, "userId", false, new String(), Schema.Datatype.STRING),
        new AttributeDefinition(1, 4, "propertyName", false),
    };

    /**
     * Returns null for ids other than 0 and 1, while readAttribute throws IllegalArgumentException
     * for them.
     */
    @Override
    public AttributeDefinition getAttributeDefinition(int attributeid) {
        switch (attributeid) {
            case 0:
                return attributeDefinitions[0];
            case 1:
                return attributeDefinitions[1];
            default:
                return null;
        }
    }

    public UserPropertyInfo() {
        init();
    }

    @Override
    public Object newInstance() {
        return new UserPropertyInfo();
    }

    @Override
    public final void reset() {
        init();
    }

    /**
     * Each case replaces the field with the decoder's result for the matching definition. For
     * example, id 0 sets userId.
     */
    @Override
    public final int readAttribute(AttributeReader2 decoder, int attributeid) {
        switch (attributeid) {
            case 0:
                userId = decoder.read(userId, attributeDefinitions[0]);
                break;
            case 1:
                propertyName = decoder.read(propertyName, attributeDefinitions[1]);
                break;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        return 0;
    }

    public final void setUserId(String v) {
        userId = v;
    }

    public final void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * Writes userId and then propertyName, in id order, and always returns 0.
     */
    @Override
    public final int encode(AttributeWriter encoder) {
        encoder.write(userId, attributeDefinitions[0]);
        encoder.write(propertyName, attributeDefinitions[1]);
        return 0;
    }

    private void init() {
        userId = "";
        propertyName = "";
    }

    private String userId;
    private String propertyName;
}
