/*
 * A two-way choice that is decoded in two steps: selectById picks and allocates a branch, then
 * decodeSelection reads into it. encodeSelection writes whichever branch is set. Only the selected
 * field is non-null, and a selection id of -1 means nothing is selected.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * Answer to an ObjectIdResolveRequest: either an error (id 0) or the results (id 1). Nothing is
 * selected until one is decoded.
 */
public final class ObjectIdResolveResponse implements ChoiceElement {

    /**
     * The array index equals the selection id, and only results names an element prototype.
     */
    public static final AttributeDefinition[] selectionDefinitions = {
        new AttributeDefinition(0, 0, "error", false),
        new AttributeDefinition(1, 0, "results", false, new ObjectIdResolveResult(), Schema.Datatype.SEQUENCE),
    };

    private int selectionId;
    private ErrorInfo error;
    private ArrayList<ObjectIdResolveResult> results;

    public ObjectIdResolveResponse() {
        init();
    }

    @Override
    public void reset() {
        init();
    }

    @Override
    public Object newInstance() {
        return new ObjectIdResolveResponse();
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

    @Override
    public int selectById(int selectionid) {
        // Resetting first clears the other branch, so at most one field is ever set. An unknown id
        // returns -1 and leaves nothing selected, because the reset has already run.
        reset();
        switch (selectionid) {
            case 0:
                error = new ErrorInfo();
                break;
            case 1:
                results = new ArrayList<ObjectIdResolveResult>();
                break;
            default:
                return -1;
        }
        selectionId = selectionid;
        return 0;
    }

    @Override
    public int encodeSelection(AttributeWriter encoder) {
        // With nothing selected this writes nothing and returns -1.
        switch (selectionId) {
            case 0:
                encoder.writeSequence(error, selectionDefinitions[0]);
                break;
            case 1:
                encoder.writeArray(results, selectionDefinitions[1]);
                break;
            default:
                return -1;
        }
        return 0;
    }

    @Override
    public int decodeSelection(AttributeReader2 decoder) {
        // This needs a prior selectById; without one it reads nothing and returns -1.
        switch (selectionId) {
            case 0:
                decoder.readSequence(error, selectionDefinitions[0]);
                break;
            case 1:
                decoder.readArray(results, selectionDefinitions[1]);
                break;
            default:
                return -1;
        }
        return 0;
    }

    /**
     * Both hasError and hasResults are false while nothing is selected, and the matching getter
     * then returns null.
     */
    public boolean hasError() {
        return selectionId == 0;
    }

    public ErrorInfo getError() {
        return error;
    }

    public boolean hasResults() {
        return selectionId == 1;
    }

    public ArrayList<ObjectIdResolveResult> getResults() {
        return results;
    }

    private void init() {
        // -1 matches no case in any of the switches, which marks an empty choice.
        selectionId = -1;
        error = null;
        results = null;
    }
}
