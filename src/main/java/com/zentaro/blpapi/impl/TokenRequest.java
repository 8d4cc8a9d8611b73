/*
 * Holds a choice describing a token request, keyed by selectionId. Selection 0 holds an
 * IpAddressInfo for the generate request, selection 2 holds a NumCopiesInfo for the clone request,
 * and -1 means none. selectById resets and allocates the chosen record, decodeSelection fills it
 * in place, and encodeSelection writes it. The definition table has three entries, but the
 * switches here act only on ids 0 and 2, so id 1 gets null or -1 everywhere.
 */
package com.zentaro.blpapi.impl;

public class TokenRequest implements ChoiceElement {

    public static final AttributeDefinition[] selectionDefinitions = {
        new AttributeDefinition(0, 0, "generateTokenRequest"),
        new AttributeDefinition(1, 0, "generateBbcommTokenRequest"),
        new AttributeDefinition(2, 0, "cloneTokenRequest"),
    };

    public TokenRequest() {
        init();
    }

    @Override
    public Object newInstance() {
        return new TokenRequest();
    }

    @Override
    public final void reset() {
        init();
    }

    /**
     * Matches on the selection id, not the table position. Id 1 returns null even though the table
     * has an entry at index 1.
     */
    @Override
    public final AttributeDefinition getSelectionDefinition(int selectionid) {
        switch (selectionid) {
            case 0:
                return selectionDefinitions[0];
            case 2:
                return selectionDefinitions[2];
            default:
                return null;
        }
    }

    /**
     * Returns -1 for any id other than 0 and 2, leaving the current selection untouched.
     */
    @Override
    public final int selectById(int i) {
        switch (i) {
            case 0:
                selectGenerateTokenRequest();
                break;
            case 2:
                selectCloneTokenRequest();
                break;
            default:
                return -1;
        }
        return 0;
    }

    public final void selectGenerateTokenRequest() {
        reset();
        generateTokenRequest = new IpAddressInfo();
        selectionId = 0;
    }

    /**
     * For example, this sets selectionId to 2, so getCloneTokenRequest returns the new record and
     * getGenerateTokenRequest returns null. The new NumCopiesInfo starts with original null, since
     * that class only runs init on reset.
     */
    public final void selectCloneTokenRequest() {
        reset();
        cloneTokenRequest = new NumCopiesInfo();
        selectionId = 2;
    }

    /**
     * The selected record is decoded in place, so selectById must run first. With selectionId -1,
     * nothing is read and -1 is returned.
     */
    @Override
    public final int decodeSelection(AttributeReader2 decoder) {
        switch (selectionId) {
            case 0:
                decoder.read(generateTokenRequest, selectionDefinitions[0]);
                break;
            case 2:
                decoder.read(cloneTokenRequest, selectionDefinitions[2]);
                break;
            default:
                return -1;
        }
        return 0;
    }

    @Override
    public final int getSelectionId() {
        return selectionId;
    }

    @Override
    public final int encodeSelection(AttributeWriter encoder) {
        switch (selectionId) {
            case 0:
                encoder.write(generateTokenRequest, selectionDefinitions[0]);
                break;
            case 2:
                encoder.write(cloneTokenRequest, selectionDefinitions[2]);
                break;
            default:
                return -1;
        }
        return 0;
    }

    public final IpAddressInfo getGenerateTokenRequest() {
        if (selectionId == 0) {
            return generateTokenRequest;
        }
        return null;
    }

    public final NumCopiesInfo getCloneTokenRequest() {
        if (selectionId == 2) {
            return cloneTokenRequest;
        }
        return null;
    }

    /**
     * The method is public and equivalent to reset: after it, both getters return null and
     * encoding or decoding returns -1 until a branch is chosen.
     */
    public void init() {
        selectionId = -1;
        generateTokenRequest = null;
        cloneTokenRequest = null;
    }

    private int selectionId;
    private IpAddressInfo generateTokenRequest;
    private NumCopiesInfo cloneTokenRequest;
}
