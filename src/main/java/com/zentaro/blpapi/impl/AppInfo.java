/*
 * Holds a two-way choice: either an AppName record (selection 0) or a digital-signature string
 * (selection 1). selectionId says which field is live and is -1 when nothing is chosen. A decoder
 * first calls selectById to pick and allocate a branch, then decodeSelection to fill it, and
 * encodeSelection writes only the live branch. Every select method runs reset first, so at most
 * one branch field is ever non-null.
 */
package com.zentaro.blpapi.impl;

public class AppInfo implements ChoiceElement {

    public static final AttributeDefinition[] selectionDefinitions = {
        new AttributeDefinition(0, 0, "appNameAndKey"),
        new AttributeDefinition(1, 0, "digitalSignature"),
    };

    public AppInfo() {
        init();
    }

    @Override
    public Object newInstance() {
        return new AppInfo();
    }

    @Override
    public final void reset() {
        init();
    }

    @Override
    public final AttributeDefinition getSelectionDefinition(int selectionid) {
        switch (selectionid) {
            case 0:
                return selectionDefinitions[0];
            case 1:
                return selectionDefinitions[1];
            default:
                return null;
        }
    }

    /**
     * Returns 0 after selecting id 0 or 1. Any other id returns -1 and leaves the current
     * selection as it was.
     */
    @Override
    public final int selectById(int i) {
        switch (i) {
            case 0:
                selectAppNameAndKey();
                break;
            case 1:
                selectDigitalSignature(new String());
                break;
            default:
                return -1;
        }
        return 0;
    }

    public final void selectAppNameAndKey() {
        reset();
        appNameAndKey = new AppName();
        selectionId = 0;
    }

    public final void selectDigitalSignature(String value) {
        reset();
        digitalSignature = value;
        selectionId = 1;
    }

    @Override
    public final int decodeSelection(AttributeReader2 decoder) {
        // With no selection (-1), nothing is read and -1 is returned. Branch 0 is filled in place
        // through the existing AppName, while branch 1 replaces the string with whatever the
        // decoder returns.
        switch (selectionId) {
            case 0:
                decoder.read(appNameAndKey, selectionDefinitions[0]);
                break;
            case 1:
                digitalSignature = decoder.read(digitalSignature, selectionDefinitions[1]);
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
                encoder.write(appNameAndKey, selectionDefinitions[0]);
                break;
            case 1:
                encoder.write(digitalSignature, selectionDefinitions[1]);
                break;
            default:
                return -1;
        }
        return 0;
    }

    /**
     * Returns null unless the AppName branch is the current selection, so callers can test the
     * result instead of checking getSelectionId.
     */
    public final AppName getAppNameAndKey() {
        if (selectionId == 0) {
            return appNameAndKey;
        }
        return null;
    }

    /**
     * The constructor and reset both call this. Afterwards getSelectionId is -1, and both
     * encodeSelection and decodeSelection return -1 until a branch is selected.
     */
    public void init() {
        selectionId = -1;
        appNameAndKey = null;
        digitalSignature = null;
    }

    private int selectionId;
    private AppName appNameAndKey;
    private String digitalSignature;
}
