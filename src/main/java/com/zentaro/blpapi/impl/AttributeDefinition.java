package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

/**
 * Descriptor of one codec field (attribute): its wire id, its encoding kind, its name and, for
 * lists, the prototype from which items are made. Instances are immutable.
 */
public class AttributeDefinition {
    /** Set in tagProperties when the field is nillable. */
    public static final int NILLABLE = 0x80000;
    /** Set in tagProperties when a choice is written without its wrapping tag. */
    public static final int UNTAGGED_CHOICE = 0x10000;

    private final int id;
    private final int kind;
    private final String name;
    private final boolean baseProto;
    private final Object prototype;
    private final Schema.Datatype valueDatatype;
    private final int tagProperties;

    public AttributeDefinition(int id, int kind, String name) {
        this(id, kind, name, false, null, null, 0);
    }

    public AttributeDefinition(int id, int kind, String name, boolean baseProto) {
        this(id, kind, name, baseProto, null, null, 0);
    }

    public AttributeDefinition(int id, int kind, String name, Object prototype,
            Schema.Datatype valueDatatype) {
        this(id, kind, name, false, prototype, valueDatatype, 0);
    }

    public AttributeDefinition(int id, int kind, String name, boolean baseProto,
            Object prototype, Schema.Datatype valueDatatype) {
        this(id, kind, name, baseProto, prototype, valueDatatype, 0);
    }

    public AttributeDefinition(int id, int kind, String name, boolean baseProto,
            Object prototype, Schema.Datatype valueDatatype, int tagProperties) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.baseProto = baseProto;
        this.prototype = prototype;
        this.valueDatatype = valueDatatype;
        this.tagProperties = tagProperties;
    }

    public int getId() {
        return id;
    }

    public String name() {
        return name;
    }

    /** The item template of a list, or null for a single value. */
    public Object getPrototype() {
        return prototype;
    }

    /** The encoding kind given as the second constructor argument. */
    public int getDatatype() {
        return kind;
    }

    public boolean isBaseProto() {
        return baseProto;
    }

    public Schema.Datatype getValueDatatype() {
        return valueDatatype;
    }

    public int getTagProperties() {
        return tagProperties;
    }
}
