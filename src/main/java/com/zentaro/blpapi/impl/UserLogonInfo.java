/*
 * Holds a user name (id 0) and a domain name (id 1), and serves as the logon branch of
 * LogonRequest. Setters fill the fields for encode, which writes both in id order, and
 * readAttribute stores decoded values one id at a time. Both fields start as empty strings after
 * construction or reset, so encode never receives null unless a setter passes one.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public final class UserLogonInfo implements Encodable {

    public static final AttributeDefinition[] attributeDefinitions = {
        new AttributeDefinition(0, 4, "userName", false, new String(), Schema.Datatype.STRING),
        new AttributeDefinition(1, 4, "domainName", false),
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

    public UserLogonInfo() {
        init();
    }

    @Override
    public Object newInstance() {
        return new UserLogonInfo();
    }

    @Override
    public final void reset() {
        init();
    }

    /**
     * Each case replaces the field with the decoder's result for the matching definition. For
     * example, id 1 sets domainName.
     */
    @Override
    public final int readAttribute(AttributeReader2 decoder, int attributeid) {
        switch (attributeid) {
            case 0:
                userName = decoder.read(userName, attributeDefinitions[0]);
                break;
            case 1:
                domainName = decoder.read(domainName, attributeDefinitions[1]);
                break;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        return 0;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    public final void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * Writes userName and then domainName, in id order, and always returns 0.
     */
    @Override
    public final int encode(AttributeWriter encoder) {
        encoder.write(userName, attributeDefinitions[0]);
        encoder.write(domainName, attributeDefinitions[1]);
        return 0;
    }

    private void init() {
        userName = "";
        domainName = "";
    }

    private String userName;
    private String domainName;
}
