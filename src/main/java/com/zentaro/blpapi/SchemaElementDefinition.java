package com.zentaro.blpapi;

/**
 * The definition of one element of a schema: its name and its type.
 */
public interface SchemaElementDefinition {

    public Name name();

    public SchemaTypeDefinition typeDefinition();
}
