/*
 * Holds a two-way choice: a UserLogonInfo record (selection 0) or a UserPropertyInfo record
 * (selection 1). selectionId tracks the choice and is -1 when nothing is chosen. Decoding calls
 * selectById to allocate a fresh record for the branch, then decodeSelection to fill it in place,
 * and encodeSelection writes only the live branch. Each select method runs reset first, so
 * switching branches drops the previous record. IpAddressInfo holds one of these as its userInfo.
 */
package com.zentaro.blpapi.impl;

public class LogonRequest implements ChoiceElement {

    public static final AttributeDefinition[] selectionDefinitions = {
        new AttributeDefinition(0, 0, "logonInfo"),
        new AttributeDefinition(1, 0, "directoryServiceInfo"),
    };

    public LogonRequest() {
        init();
    }

    @Override
    public Object newInstance() {
        return new LogonRequest();
    }

    @Override
    public final void reset() {
        init();
    }

    @Override
    public final com.zentaro.blpapi.impl.AttributeDefinition getSelectionDefinition(int selectionid) {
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
     * Returns 0 after selecting id 0 or 1. Any other id returns -1 and keeps the current state.
     */
    @Override
    public final int selectById(int selectionid) {
        switch (selectionid) {
            case 0:
                selectLogonInfo();
                break;
            case 1:
                selectDirectoryServiceInfo();
                break;
            default:
                return -1;
        }
        return 0;
    }

    /**
     * reset clears both records before the new one is made, so an earlier directoryServiceInfo is
     * discarded.
     */
    public final void selectLogonInfo() {
        reset();
        logonInfo = new UserLogonInfo();
        selectionId = 0;
    }

    public final void selectDirectoryServiceInfo() {
        reset();
        directoryServiceInfo = new UserPropertyInfo();
        selectionId = 1;
    }

    /**
     * The branch record is passed to the reader without reassigning the field, so it must already
     * exist, which the select methods ensure. With no selection, nothing is read and -1 is
     * returned.
     */
    @Override
    public final int decodeSelection(AttributeReader2 decoder) {
        switch (selectionId) {
            case 0:
                decoder.read(logonInfo, selectionDefinitions[0]);
                break;
            case 1:
                decoder.read(directoryServiceInfo, selectionDefinitions[1]);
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
                encoder.write(logonInfo, selectionDefinitions[0]);
                break;
            case 1:
                encoder.write(directoryServiceInfo, selectionDefinitions[1]);
                break;
            default:
                return -1;
        }
        return 0;
    }

    /**
     * Both getters return null unless their own branch is selected. A caller can test the result
     * instead of checking getSelectionId.
     */
    public final UserLogonInfo getLogonInfo() {
        if (0 == selectionId) {
            return logonInfo;
        }
        return null;
    }

    public final UserPropertyInfo getDirectoryServiceInfo() {
        if (1 == selectionId) {
            return directoryServiceInfo;
        }
        return null;
    }

    /**
     * This method is public, so calling it directly has the same effect as reset: no branch is
     * selected and both records are dropped.
     */
    public void init() {
        selectionId = -1;
        logonInfo = null;
        directoryServiceInfo = null;
    }

    private int selectionId;
    private UserLogonInfo logonInfo;
    private UserPropertyInfo directoryServiceInfo;
}
