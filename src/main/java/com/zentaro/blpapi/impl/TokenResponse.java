/*
 * Holds a choice between an ErrorInfo3 record (selection 0) and a list of token strings (selection
 * 1), with selectionId -1 until one is picked. selectById resets and allocates the branch,
 * decodeSelection fills it in place (the list through readArray), and encodeSelection writes it
 * (the list through writeArray). isErrorInfo and isTokens report the active branch.
 * TokenResponseSelection holds one as its clone branch.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public final class TokenResponse implements ChoiceElement {

    /**
     * The token definition is declared with a String object and the STRING datatype, matching the
     * list of strings handled through readArray and writeArray.
     */
    public static final AttributeDefinition[] selectionDefinitions = {
        new AttributeDefinition(0, 0, "errorInfo", false),
        new AttributeDefinition(1, 0, "token", new String(), Schema.Datatype.STRING),
    };

    @Override
    public void reset() {
        init();
    }

    @Override
    public Object newInstance() {
        return new TokenResponse();
    }

    public TokenResponse() {
        init();
    }

    @Override
    public AttributeDefinition getSelectionDefinition(int selectionid) {
        switch (selectionid) {
            case 0:
                return selectionDefinitions[0];
            case 1:
                return selectionDefinitions[1];
            default:
                return null;
        }
    }

    @Override
    public int getSelectionId() {
        return selectionId;
    }

    /**
     * Id 1 maps to selectTokens. Any id other than 0 or 1 returns -1 and keeps the current state.
     */
    @Override
    public int selectById(int selectionid) {
        switch (selectionid) {
            case 0:
                selectErrorInfo();
                break;
            case 1:
                selectTokens();
                break;
            default:
                return -1;
        }
        return 0;
    }

    public final void selectErrorInfo() {
        reset();
        errorInfo = new ErrorInfo3();
        selectionId = 0;
    }

    /**
     * A fresh empty list is made on each call, so tokens from an earlier selection are dropped
     * along with the error record.
     */
    public final void selectTokens() {
        reset();
        tokens = new ArrayList<String>();
        selectionId = 1;
    }

    @Override
    public int encodeSelection(AttributeWriter encoder) {
        switch (selectionId) {
            case 0:
                encoder.write(errorInfo, selectionDefinitions[0]);
                break;
            case 1:
                encoder.writeArray(tokens, selectionDefinitions[1]);
                break;
            default:
                return -1;
        }
        return 0;
    }

    /**
     * Both branches fill the objects the select methods created, without reassigning the fields.
     * With no selection, -1 is returned and nothing is read.
     */
    @Override
    public int decodeSelection(AttributeReader2 decoder) {
        switch (selectionId) {
            case 0:
                decoder.read(errorInfo, selectionDefinitions[0]);
                break;
            case 1:
                decoder.readArray(tokens, selectionDefinitions[1]);
                break;
            default:
                return -1;
        }
        return 0;
    }

    public final ErrorInfo3 getErrorInfo() {
        if (selectionId == 0) {
            return errorInfo;
        }
        return null;
    }

    /**
     * Returns the list held by this object, so changes the caller makes to it alter what
     * encodeSelection writes. Returns null unless selection 1 is active.
     */
    public final ArrayList<String> getTokens() {
        if (selectionId == 1) {
            return tokens;
        }
        return null;
    }

    /**
     * Unlike the other choices here, init is private, so reset is the only outside way to clear
     * the choice.
     */
    private void init() {
        selectionId = -1;
        errorInfo = null;
        tokens = null;
    }

    public boolean isErrorInfo() {
        return 0 == selectionId;
    }

    public boolean isTokens() {
        return 1 == selectionId;
    }

    private int selectionId;
    private ErrorInfo3 errorInfo;
    private ArrayList<String> tokens;
}
