/*
 * Holds two string attributes, appName (id 0) and key (id 1). readAttribute fills them one id at a
 * time, and encode writes both in id order. The ids index the static definition table, and no
 * other ids are accepted.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public class AppName implements Encodable {

    public static final AttributeDefinition[] attributeDefinitions = {
        new AttributeDefinition(0, 4, "appName", false, new String(), Schema.Datatype.STRING),
        new AttributeDefinition(1, 4, "key", false, new String(), Schema.Datatype.STRING),
    };

    /**
     * Returns null for any id other than 0 or 1, whereas readAttribute throws
     * IllegalArgumentException for the same ids.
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

    public AppName() {
        init();
    }

    @Override
    public Object newInstance() {
        return new AppName();
    }

    @Override
    public final void reset() {
        init();
    }

    /**
     * Each case replaces the field with the value the decoder returns for that definition. For
     * example, id 1 sets key.
     */
    @Override
    public final int readAttribute(AttributeReader2 decoder, int attributeid) {
        switch (attributeid) {
            case 0:
                appName = decoder.read(appName, attributeDefinitions[0]);
                break;
            case 1:
                key = decoder.read(key, attributeDefinitions[1]);
                break;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        return 0;
    }

    public final void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Writes appName and then key, in definition order, and always returns 0.
     */
    @Override
    public final int encode(AttributeWriter encoder) {
        encoder.write(appName, attributeDefinitions[0]);
        encoder.write(key, attributeDefinitions[1]);
        return 0;
    }

    /**
     * appName starts as an empty string but key starts as null, and encode passes both to the
     * writer exactly as they stand.
     */
    private void init() {
        appName = "";
        key = null;
    }

    private String appName;
    private String key;
}
