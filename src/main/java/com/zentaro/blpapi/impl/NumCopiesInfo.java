/*
 * Holds a string attribute, original (id 0), and an integer copy count, numCopies (id 1).
 * TokenRequest uses it as its clone branch. Setters fill the fields for encode, which writes both
 * in id order, and readAttribute stores decoded values one id at a time.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public final class NumCopiesInfo implements Encodable {

    public static final AttributeDefinition[] attributeDefinitions = {
        new AttributeDefinition(0, 4, "original", false, new String(), Schema.Datatype.STRING),
        new AttributeDefinition(1, 1, "numCopies", false),
    };

    @Override
    public void reset() {
        init();
    }

    @Override
    public Object newInstance() {
        return new NumCopiesInfo();
    }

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

    @Override
    public int encode(AttributeWriter encoder) {
        encoder.write(original, attributeDefinitions[0]);
        encoder.write(numCopies, attributeDefinitions[1]);
        return 0;
    }

    /**
     * Each case replaces the field with the decoder's result. For example, id 1 sets numCopies
     * from the integer definition.
     */
    @Override
    public int readAttribute(AttributeReader2 decoder, int attributeid) {
        switch (attributeid) {
            case 0:
                original = decoder.read(original, attributeDefinitions[0]);
                break;
            case 1:
                numCopies = decoder.read(numCopies, attributeDefinitions[1]);
                break;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        return 0;
    }

    public final void setOriginal(String original) {
        this.original = original;
    }

    public final void setNumCopies(int numCopies) {
        this.numCopies = numCopies;
    }

    /**
     * The class declares no constructor, so init runs only through reset. A newly built instance
     * has original null and numCopies 0 from the Java defaults, not an empty string.
     */
    private void init() {
        original = "";
        numCopies = 0;
    }

    private String original;
    private int numCopies;
}
