package com.zentaro.blpapi;

/**
 * The definition of a schema type.
 */
public interface SchemaTypeDefinition {

    public Name name();

    public Schema.Datatype datatype();

    /**
     * @return true if this type defines a child element with the given name
     */
    public boolean hasElementDefinition(Name name);
}
