/*
 * Models a two-way choice between a revoked value (ResolutionFailure) and a permission-changed
 * value (ResolutionUpdate), with selection holding 0, 1, or -1 for none. A decoder first calls
 * selectById with the id it read, which creates an empty value for that branch, then calls
 * decodeSelection to fill it; encodeSelection writes whichever branch is selected. Each select
 * method resets first, so at most one of the two value fields is non-null at a time.
 */
package com.zentaro.blpapi.impl;

public class AuthorizationUpdate implements ChoiceElement {

    private ResolutionFailure revokedValue;
    private ResolutionUpdate permissionChangedValue;

    private int selection;

    public static final AttributeDefinition[] selectionDefinitions = {
            new AttributeDefinition(0, 0, "revokedValue"),
            new AttributeDefinition(1, 0, "permissionChangedValue") };

    public AuthorizationUpdate() {
        init();
    }

    @Override
    public Object newInstance() {
        return new AuthorizationUpdate();
    }

    @Override
    public final void reset() {
        init();
    }

    @Override
    public final AttributeDefinition getSelectionDefinition(int id) {
        switch (id) {
        case 0:
            return selectionDefinitions[0];
        case 1:
            return selectionDefinitions[1];
        }
        return null;
    }

    /**
     * Unknown ids return -1 and leave the current selection untouched; ids 0 and 1 discard any
     * previous value before creating the new one.
     */
    @Override
    public final int selectById(int id) {
        switch (id) {
        case 0:
            selectRevoked();
            break;
        case 1:
            selectPermissionChanged();
            break;
        default:
            return -1;
        }
        return 0;
    }

    public final void selectRevoked() {
        reset();
        revokedValue = new ResolutionFailure();
        selection = 0;
    }

    public final void selectPermissionChanged() {
        reset();
        permissionChangedValue = new ResolutionUpdate();
        selection = 1;
    }

    /**
     * Fills the object made by the last select call; with selection -1, as after construction or
     * reset, it reads nothing and returns -1.
     */
    @Override
    public final int decodeSelection(AttributeReader2 decoder) {
        switch (selection) {
        case 0:
            decoder.readEncodable(revokedValue, selectionDefinitions[0]);
            break;
        case 1:
            decoder.readEncodable(permissionChangedValue, selectionDefinitions[1]);
            break;
        default:
            return -1;
        }
        return 0;
    }

    @Override
    public final int getSelectionId() {
        return selection;
    }

    @Override
    public final int encodeSelection(AttributeWriter encoder) {
        // Returns -1 when nothing is selected, the same as decodeSelection.
        switch (selection) {
        case 0: {
            encoder.writeEncodable(revokedValue, selectionDefinitions[0]);
            break;
        }
        case 1: {
            encoder.writeEncodable(permissionChangedValue, selectionDefinitions[1]);
            break;
        }
        default:
            return -1;
        }
        return 0;
    }

    /**
     * Each getter returns null unless its branch is the current selection, e.g. getRevokedValue
     * after selectPermissionChanged gives null.
     */
    public final ResolutionFailure getRevokedValue() {
        if (selection == 0) {
            return revokedValue;
        }
        return null;
    }

    public final ResolutionUpdate getPermissionChangedValue() {
        if (selection == 1) {
            return permissionChangedValue;
        }
        return null;
    }

    /**
     * Public, so callers can clear the choice directly; reset and both select methods run it.
     */
    public void init() {
        selection = -1;
        this.revokedValue = null;
        this.permissionChangedValue = null;
    }

}
