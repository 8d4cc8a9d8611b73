package com.zentaro.blpapi.impl;

/**
 * A BER SEQUENCE: a set of attributes addressed by their wire ids.
 */
public interface Encodable extends Request2 {
    /** The descriptor of the attribute with this wire id, or null if it is unknown. */
    public AttributeDefinition getAttributeDefinition(int id);

    /** Reads the attribute with this id through the reader; 0 on success. */
    public int readAttribute(AttributeReader2 reader, int id);

    /** Writes every attribute in order; 0 on success. */
    public int encode(AttributeWriter writer);
}
