/*
 * Holds a two-way choice: an ErrorInfo3 record (selection 0) or a token string (selection 1).
 * selectionId is -1 until a branch is picked. selectById resets and allocates the branch,
 * decodeSelection fills it, and encodeSelection writes only that branch. isErrorInfo and isToken
 * report which branch is active. TokenResponseSelection holds one of these as its generate branch.
 */
package com.zentaro.blpapi.impl;

public class TokenErrorResponse implements ChoiceElement {

    public static final AttributeDefinition[] selectionDefinitions = {
        new AttributeDefinition(0, 0, "errorInfo"),
        new AttributeDefinition(1, 4, "token"),
    };

    public TokenErrorResponse() {
        init();
    }

    @Override
    public Object newInstance() {
        return new TokenErrorResponse();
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
     * Returns 0 after selecting id 0 or 1. Any other id returns -1 and leaves the current choice
     * in place.
     */
    @Override
    public final int selectById(int selectionid) {
        switch (selectionid) {
            case 0:
                selectErrorInfo();
                break;
            case 1:
                selectToken();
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

    public final void selectToken() {
        reset();
        token = "";
        selectionId = 1;
    }

    /**
     * The error record is decoded in place through the object selectErrorInfo made, while the
     * token field is replaced by the value the reader returns.
     */
    @Override
    public final int decodeSelection(AttributeReader2 decoder) {
        switch (selectionId) {
            case 0:
                decoder.read(errorInfo, selectionDefinitions[0]);
                break;
            case 1:
                token = decoder.read(token, selectionDefinitions[1]);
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
                encoder.write(errorInfo, selectionDefinitions[0]);
                break;
            case 1:
                encoder.write(token, selectionDefinitions[1]);
                break;
            default:
                return -1;
        }
        return 0;
    }

    /**
     * Returns null unless selection 0 is active.
     */
    public final ErrorInfo3 getErrorInfo() {
        if (0 == selectionId) {
            return errorInfo;
        }
        return null;
    }

    /**
     * Returns null when the error branch or no branch is active, even though the token field
     * itself holds an empty string then.
     */
    public final String getToken() {
        if (1 == selectionId) {
            return token;
        }
        return null;
    }

    /**
     * Unlike the other choices here, token is reset to an empty string rather than null, so the
     * field is never null after init. getToken still hides it unless selection 1 is active.
     */
    public void init() {
        selectionId = -1;
        errorInfo = null;
        token = "";
    }

    public boolean isErrorInfo() {
        return 0 == selectionId;
    }

    public boolean isToken() {
        return 1 == selectionId;
    }

    private int selectionId;
    private ErrorInfo3 errorInfo;
    private String token;
}
