package com.zentaro.blpapi.impl;

/**
 * A BER CHOICE: exactly one alternative, selected by its wire id, is present.
 */
public interface ChoiceElement extends Request2 {
    /** The descriptor of the alternative with this id, or null if it is unknown. */
    public AttributeDefinition getSelectionDefinition(int id);

    /** Clears the choice and selects the alternative with this id; -1 if it is unknown. */
    public int selectById(int id);

    /** The id of the selected alternative, or -1. */
    public int getSelectionId();

    /** Reads the selected alternative; -1 if none is selected. */
    public int decodeSelection(AttributeReader2 reader);

    /** Writes the selected alternative; -1 if none is selected. */
    public int encodeSelection(AttributeWriter writer);
}
