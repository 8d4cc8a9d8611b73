/*
 * Holds the outer choice for token responses. Selection 0 wraps a TokenErrorResponse for the
 * generate case and selection 1 a TokenResponse for the clone case, with -1 meaning none. Each
 * branch is itself a choice, so state nests two levels. selectById here allocates an empty inner
 * choice, decodeSelection passes it to the reader to fill, and the inner object keeps its own
 * selectionId. Encoding mirrors this, writing only the active inner choice.
 */
package com.zentaro.blpapi.impl;

public class TokenResponseSelection implements ChoiceElement {

    public static final AttributeDefinition[] selectionDefinitions = {
        new AttributeDefinition(0, 0, "generateTokenResponse"),
        new AttributeDefinition(1, 0, "cloneTokenResponse"),
    };

    public TokenResponseSelection() 
    {
        init();
    }

    @Override
    public Object newInstance() 
    {
        return new TokenResponseSelection();
    }

    @Override
    public final void reset() 
    {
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
     * Returns 0 after selecting id 0 or 1. Any other id returns -1 and leaves the current branch
     * in place.
     */
    @Override
    public final int selectById(int i) 
    {
        switch (i) {
            case 0:
                selectGenerateTokenResponse();
                break;
            case 1:
                selectCloneTokenResponse();
                break;
            default:
                return -1;
        }
        return 0;
    }

    /**
     * The new inner choice starts with its own selectionId at -1, so it holds no branch until it
     * is decoded or one of its select methods is called.
     */
    public final void selectGenerateTokenResponse() 
    {
        reset();
        generateTokenResponse = new TokenErrorResponse();
        selectionId = 0;
    }

    public final void selectCloneTokenResponse() 
    {
        reset();
        cloneTokenResponse = new TokenResponse();
        selectionId = 1;
    }

    /**
     * The inner choice is passed to the reader without reassigning the field, so selectById must
     * run first. With no selection, -1 is returned.
     */
    @Override
    public final int decodeSelection(AttributeReader2 decoder) {
        switch (selectionId) {
            case 0:
                decoder.read(generateTokenResponse, selectionDefinitions[0]);
                break;
            case 1:
                decoder.read(cloneTokenResponse, selectionDefinitions[1]);
                break;
            default:
                return -1;
        }
        return 0;
    }

    @Override
    public final int getSelectionId() 
    {
        return selectionId;
    }

    @Override
    public final int encodeSelection(AttributeWriter encoder) {
        switch (selectionId) 
        {
            case 0:
                encoder.write(generateTokenResponse, selectionDefinitions[0]);
                break;
            case 1:
                encoder.write(cloneTokenResponse, selectionDefinitions[1]);
                break;
            default:
                return -1;
        }
        return 0;
    }

    /**
     * Both getters return null unless their own branch is active. For example, after
     * selectCloneTokenResponse this one returns null.
     */
    public final TokenErrorResponse getGenerateTokenResponse() 
    {
        if (0 == selectionId) 
        {
            return generateTokenResponse;
        }
        return null;
    }

    public final TokenResponse getCloneTokenResponse() 
    {
        if (1 == selectionId) 
        {
            return cloneTokenResponse;
        }
        return null;
    }

    /**
     * The method is public and has the same effect as reset: it drops both inner choices and
     * leaves no branch selected.
     */
    public void init() {
        selectionId = -1;
        generateTokenResponse = null;
        cloneTokenResponse = null;
    }

    private int selectionId;
    private TokenErrorResponse generateTokenResponse;
    private TokenResponse cloneTokenResponse;
}
