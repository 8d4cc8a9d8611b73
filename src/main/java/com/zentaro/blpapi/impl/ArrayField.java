package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An array element the BER codec fills item by item and writes from its encode window.
 */
public interface ArrayField {
    /** The live item list. */
    public ArrayList<?> getValues();

    /** Decodes one item from the codec and appends it; non-zero on failure. */
    public int addElement(ArrayElementCodec codec) throws IOException;

    /** The items to encode: ElementImpl items, or boxed values for simple item types. */
    public List<?> getEncodeValues();
}
