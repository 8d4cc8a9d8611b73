/*
 * Describes one schema element and turns it into what the codec and the printer need. The static
 * factories all go through create, which sets only name, id, type and occurrence bounds; the
 * setters fill in the rest. getAttributeDefinition builds the BER descriptor once, with a kind
 * code, tag flags and, for arrays, an item prototype made through getItemDefinition. Both the
 * descriptor and the item definition are cached on first use, so setter calls made after that do
 * not reach them. writeTo prints the element tree, with one set of printed definitions shared
 * across the whole walk.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.Schema;
import com.zentaro.blpapi.SchemaElementDefinition;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * An element of a schema: its name, id, type and occurrence bounds. The id is the wire tag or
 * field id; the index is the element's position in its parent type. An element is nullable when it
 * is optional (minOccurs 0) or nillable; only the nillable flag reaches the wire.
 */
public class ElementDefinition implements SchemaElementDefinition {
    /** Occurrence bounds of the static factories; the factories without one mean Required. */
    public enum ElementOccurrence {
        /**
         * A maxOccurs of -1 marks an unbounded array; isArray treats any maximum other than 1 as
         * an array.
         */
        Optional(0, 1),
        OptionalArray(0, -1),
        RequiredArray(1, -1);

        final int minOccurs;
        final int maxOccurs;

        ElementOccurrence(int minOccurs, int maxOccurs) {
            this.minOccurs = minOccurs;
            this.maxOccurs = maxOccurs;
        }
    }

    /** Types with more elements than this keep their children in a map keyed by id. */
    private static final int ID_MAP_THRESHOLD = 64;

    /**
     * Left null by the no-argument constructor. isEnumerationType, hasIdMap, getEnumTypeDefinition
     * and getAttributeDefinition all dereference it, so it must be set before any of them runs.
     */
    TypeDefinition type;
    private Name name;
    /**
     * When set, this replaces the name taken from type in getTypeName.
     */
    private String typeName;
    private int id = 0;
    /**
     * Position in the parent type. It is set only through the package-private setIndex and is
     * copied into the item definition.
     */
    private int index = 0;
    /**
     * Defaults of 1 and 1 make a bare element required and single.
     */
    private int minOccurs = 1;
    private int maxOccurs = 1;
    private boolean nillable = false;
    private Name[] alternateNames;
    private int[] alternateIds;
    private Schema.Status status = Schema.Status.ACTIVE;
    private String description;
    /**
     * Created on the first addProperty, so it stays null for an element without properties.
     */
    private HashMap<Name, String> properties;
    /**
     * Built by getAttributeDefinition on its first call and reused afterwards.
     */
    private AttributeDefinition attributeDefinition;
    /**
     * Built by getItemDefinition on its first call for an array element.
     */
    private ElementDefinition itemDefinition;

    public ElementDefinition() {
    }

    /** A message root of the given type. */
    public ElementDefinition(TypeDefinition type) {
        // A root takes its type's name as its own. Its id, index and bounds keep their defaults of
        // 0, 0 and 1..1.
        this.type = type;
        this.name = type.name();
    }

    // static factories

    public static ElementDefinition createComplexElement(String name, int id, TypeDefinition type) {
        return create(name, id, type, 1, 1);
    }

    public static ElementDefinition createComplexElement(String name, int id, TypeDefinition type,
            ElementOccurrence occurrence) {
        // The occurrence supplies both bounds. For example, OptionalArray gives 0 and -1, an
        // optional unbounded array.
        return create(name, id, type, occurrence.minOccurs, occurrence.maxOccurs);
    }

    public static ElementDefinition createRequiredStringElement(String name, int id) {
        return create(name, id, TypeDefinition.getSimpleType(Schema.Datatype.STRING), 1, 1);
    }

    public static ElementDefinition createStringElement(String name, int id, ElementOccurrence occurrence) {
        return createSimple(name, id, Schema.Datatype.STRING, occurrence);
    }

    public static ElementDefinition createRequiredBooleanElement(String name, int id) {
        return create(name, id, TypeDefinition.getSimpleType(Schema.Datatype.BOOL), 1, 1);
    }

    public static ElementDefinition createBooleanElement(String name, int id, ElementOccurrence occurrence) {
        return createSimple(name, id, Schema.Datatype.BOOL, occurrence);
    }

    public static ElementDefinition createCharElement(String name, int id, ElementOccurrence occurrence) {
        return createSimple(name, id, Schema.Datatype.CHAR, occurrence);
    }

    public static ElementDefinition createInt32Element(String name, int id, ElementOccurrence occurrence) {
        return createSimple(name, id, Schema.Datatype.INT32, occurrence);
    }

    public static ElementDefinition createInt64Element(String name, int id, ElementOccurrence occurrence) {
        return createSimple(name, id, Schema.Datatype.INT64, occurrence);
    }

    public static ElementDefinition createFloat32Element(String name, int id, ElementOccurrence occurrence) {
        return createSimple(name, id, Schema.Datatype.FLOAT32, occurrence);
    }

    public static ElementDefinition createFloat64Element(String name, int id, ElementOccurrence occurrence) {
        return createSimple(name, id, Schema.Datatype.FLOAT64, occurrence);
    }

    public static ElementDefinition createDateElement(String name, int id, ElementOccurrence occurrence) {
        return createSimple(name, id, Schema.Datatype.DATE, occurrence);
    }

    public static ElementDefinition createDatetimeElement(String name, int id, ElementOccurrence occurrence) {
        return createSimple(name, id, Schema.Datatype.DATETIME, occurrence);
    }

    public static ElementDefinition createTimeElement(String name, int id, ElementOccurrence occurrence) {
        return createSimple(name, id, Schema.Datatype.TIME, occurrence);
    }

    /** A required element holding a Schema.Datatype code, read with getValueAsInt32(). */
    public static ElementDefinition createTypeElement(String name, int id) {
        // The datatype code is stored as a plain INT32, not as an enumeration.
        return create(name, id, TypeDefinition.getSimpleType(Schema.Datatype.INT32), 1, 1);
    }

    private static ElementDefinition createSimple(String name, int id, Schema.Datatype datatype,
            ElementOccurrence occurrence) {
        return create(name, id, TypeDefinition.getSimpleType(datatype),
                occurrence.minOccurs, occurrence.maxOccurs);
    }

    private static ElementDefinition create(String name, int id, TypeDefinition type,
            int minOccurs, int maxOccurs) {
        // Only name, id, type and bounds are set here, so a factory element starts with nillable
        // false, index 0 and no alternates.
        ElementDefinition e = new ElementDefinition();
        e.name = Name.getName(name);
        e.id = id;
        e.type = type;
        e.minOccurs = minOccurs;
        e.maxOccurs = maxOccurs;
        return e;
    }

    // name and identity

    @Override
    public Name name() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    /** May be null. */
    public Name[] getAlternateNames() {
        return alternateNames;
    }

    public void setAlternateNames(Name[] alternateNames) {
        this.alternateNames = alternateNames;
    }

    /** May be null. */
    public int[] getAlternateIds() {
        return alternateIds;
    }

    public void setAlternateIds(int[] alternateIds) {
        this.alternateIds = alternateIds;
    }

    public int getId() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    /**
     * Boxes the id for use as a map key.
     */
    public Integer getIdKey() {
        return Integer.valueOf(id);
    }

    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    // type

    @Override
    public TypeDefinition typeDefinition() {
        // typeDefinition, getTypeDefinition and getType all return the same field.
        return type;
    }

    public TypeDefinition getTypeDefinition() {
        return type;
    }

    public TypeDefinition getType() {
        return type;
    }

    public void setTypeDefinition(TypeDefinition type) {
        this.type = type;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        // An explicit typeName wins; otherwise the type's name is used. With neither set the
        // result is null, which writeTo prints as the text null.
        if (typeName == null && type != null) {
            return type.name().toString();
        }
        return typeName;
    }

    public EnumTypeDefinitionImpl getEnumTypeDefinition() {
        return type.getEnumTypeDefinition();
    }

    public boolean isEnumerationType() {
        return type.isEnumerationType();
    }

    // occurrence

    public boolean isArray() {
        // Any maxOccurs other than 1 counts: -1 (unbounded), 0, or a bound such as 5 all make an
        // array.
        return maxOccurs != 1;
    }

    public boolean isNullable() {
        // Either condition is enough, so an optional element with nillable false is still
        // nullable. Only the nillable flag feeds the descriptor's NILLABLE bit.
        return minOccurs == 0 || nillable;
    }

    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    public boolean hasIdMap() {
        // The test is strictly greater: a type with 64 children has no map, while one with 65 has.
        return type.numElementDefinitions() > ID_MAP_THRESHOLD;
    }

    // codec

    /** The BER descriptor of this element, built on first use. */
    public AttributeDefinition getAttributeDefinition() {
        // Built once, so later changes to id, nillable, bounds or type leave the cached descriptor
        // as it was.
        if (attributeDefinition == null) {
            Schema.Datatype datatype = type.datatype();
            int kind;
            // Kind codes are 0 for complex types, 1 for enumerations and plain scalars, 4 for
            // strings and 2 for byte arrays. Enumeration is checked before the datatype, so a
            // string enumeration gets 1, not 4.
            if (type.isComplexType()) {
                kind = 0;
            } else if (type.isEnumerationType()) {
                kind = 1;
            } else if (datatype == Schema.Datatype.STRING) {
                kind = 4;
            } else if (datatype == Schema.Datatype.BYTEARRAY) {
                kind = 2;
            } else {
                kind = 1;
            }
            int tagProperties = 0;
            // Only the nillable flag sets NILLABLE; minOccurs 0 alone does not.
            if (nillable) {
                tagProperties |= AttributeDefinition.NILLABLE;
            }
            // A CHOICE type is marked as an untagged choice, on top of any NILLABLE bit.
            if (datatype == Schema.Datatype.CHOICE) {
                tagProperties |= AttributeDefinition.UNTAGGED_CHOICE;
            }
            // Single elements carry no prototype; arrays get one item template.
            Object prototype = isArray() ? createPrototype() : null;
            attributeDefinition = new AttributeDefinition(id, kind, name.toString(), false,
                    prototype, datatype, tagProperties);
        }
        return attributeDefinition;
    }

    /** A list item template: an element for complex items, else a boxed default value. */
    private Object createPrototype() {
        // Complex items are built from the item definition, so the template is one item rather
        // than the whole array.
        if (type.isComplexType()) {
            return ElementFactory.create(getItemDefinition(), false);
        }
        switch (type.datatype().intValue()) {
        case Schema.Datatype.Constants.BOOL:
            return Boolean.FALSE;
        case Schema.Datatype.Constants.CHAR:
            return Character.valueOf('\0');
        case Schema.Datatype.Constants.INT32:
            return Integer.valueOf(0);
        case Schema.Datatype.Constants.INT64:
            return Long.valueOf(0L);
        case Schema.Datatype.Constants.FLOAT32:
            return Float.valueOf(0.0f);
        case Schema.Datatype.Constants.FLOAT64:
            return Double.valueOf(0.0d);
        case Schema.Datatype.Constants.STRING:
            return "";
        case Schema.Datatype.Constants.BYTEARRAY:
            return new byte[0];
        // DATE, TIME, DATETIME and any datatype not listed above all land here and get an empty
        // Datetime.
        default:
            return new Datetime();
        }
    }

    /** The definition of one item of this array: the same element, exactly once. */
    ElementDefinition getItemDefinition() {
        // A single element is its own item.
        if (!isArray()) {
            return this;
        }
        if (itemDefinition == null) {
            // The copy shares name, id, index, type and alternate names but keeps the default
            // bounds of 1..1. So it is not an array, and its own getItemDefinition returns itself.
            // Nillable, alternate ids, properties and status are not copied. The index is taken
            // once, so a later setIndex on the array does not reach the item.
            ElementDefinition item = new ElementDefinition();
            item.name = name;
            item.id = id;
            item.index = index;
            item.type = type;
            item.alternateNames = alternateNames;
            itemDefinition = item;
        }
        return itemDefinition;
    }

    // properties and description

    /** Null when absent. */
    public String getProperty(Name key) {
        // A missing key and a missing property map both give null.
        return properties == null ? null : properties.get(key);
    }

    public void addProperty(Name key, String value) {
        if (properties == null) {
            properties = new HashMap<Name, String>();
        }
        // A second value for the same key replaces the first.
        properties.put(key, value);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(Schema.Status status) {
        this.status = status;
    }

    /**
     * Prints "name = type", followed for a complex type by its elements in braces. A definition
     * already in printed is not expanded again, which stops recursive types.
     */
    public void writeTo(IndentingWriter w, HashSet<ElementDefinition> printed) throws IOException {
        w.indent();
        w.write(name.toString());
        // Arrays show as name[] = type.
        if (isArray()) {
            w.write("[]");
        }
        w.write(" = ");
        w.write(String.valueOf(getTypeName()));
        // printed.add returns false for a definition seen before, so only its first appearance
        // opens braces. Suppose type T has one child y, also of type T. Printing x then gives x =
        // T { y = T { y = T } }, because by the inner y the definition is already in the set.
        if (type != null && type.isComplexType() && printed.add(this)) {
            w.write(" {");
            w.increaseIndent();
            for (ElementDefinition child : type.elementDefinitions) {
                child.writeTo(w, printed);
            }
            w.decreaseIndent();
            // The closing brace goes on its own line at the element's indent level.
            w.indent();
            w.write("}");
        }
        w.newLine();
    }
}
