/*
 * Describes one schema type: a built-in simple datatype, an enumeration over a value datatype, or
 * a SEQUENCE or CHOICE of element definitions. The eleven simple types are built once when the
 * class loads and handed out as shared instances, so a setter called on one changes it for every
 * caller of getSimpleType. Complex types are made through createComplexType, which installs
 * elements with setElementDefinitions. That call fills the position, name and id lookups that
 * every find, index and has method reads. Setters and lookups are unsynchronized, so a type is
 * meant to be fully built before it is read.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;
import com.zentaro.blpapi.SchemaTypeDefinition;

import java.util.HashMap;

/**
 * A schema type: a simple datatype, an enumeration over a value datatype, or a SEQUENCE/CHOICE of
 * element definitions. For complex types the elements are looked up by position, by name (alternate
 * names too) and by id (alternate ids too).
 */
public class TypeDefinition implements SchemaTypeDefinition {
    /**
     * Written only by the static block, so it holds exactly one instance per simple datatype;
     * complex and enumeration datatypes have no entry.
     */
    private static final HashMap<Schema.Datatype, TypeDefinition> SIMPLE_TYPES =
            new HashMap<Schema.Datatype, TypeDefinition>();

    static {
        addSimpleType(Schema.Datatype.BOOL, "Bool");
        addSimpleType(Schema.Datatype.CHAR, "Char");
        addSimpleType(Schema.Datatype.INT32, "Int32");
        addSimpleType(Schema.Datatype.INT64, "Int64");
        addSimpleType(Schema.Datatype.FLOAT32, "Float32");
        addSimpleType(Schema.Datatype.FLOAT64, "Float64");
        addSimpleType(Schema.Datatype.STRING, "String");
        addSimpleType(Schema.Datatype.BYTEARRAY, "ByteArray");
        addSimpleType(Schema.Datatype.DATE, "Date");
        addSimpleType(Schema.Datatype.TIME, "Time");
        addSimpleType(Schema.Datatype.DATETIME, "Datetime");
    }

    /**
     * Uses the no-argument constructor, so the type has no enumeration, no elements and ACTIVE
     * status.
     */
    private static void addSimpleType(Schema.Datatype datatype, String name) {
        TypeDefinition t = new TypeDefinition();
        t.setName(Name.getName(name));
        t.setDatatype(datatype);
        SIMPLE_TYPES.put(datatype, t);
    }

    private Name name;
    private Schema.Datatype datatype;
    /**
     * Stays ACTIVE until setStatus is called.
     */
    private Schema.Status status = Schema.Status.ACTIVE;
    private String description;
    /**
     * Stays null until setConstraints; properties is likewise null until the first setProperty
     * creates it.
     */
    private ConstraintList constraints;
    private HashMap<String, String> properties;
    /**
     * Non-null exactly for enumeration types, which is what isEnumerationType tests.
     */
    private final EnumTypeDefinitionImpl enumeration;

    /**
     * These start as empty arrays rather than null, so numElementDefinitions and numAttributes
     * give 0 on a fresh type. Nothing in this class fills attributeDefinitions or attributeIds.
     */
    ElementDefinition[] elementDefinitions = new ElementDefinition[0];
    ElementDefinition[] attributeDefinitions = new ElementDefinition[0];
    int[] attributeIds = new int[0];
    /**
     * Maps primary and alternate names to an element's position; idToIndexMap does the same for
     * ids. setElementDefinitions rebuilds both.
     */
    private final HashMap<Name, Integer> nameToIndex = new HashMap<Name, Integer>();
    private final HashMap<Integer, Integer> idToIndexMap = new HashMap<Integer, Integer>();

    public TypeDefinition() {
        this.enumeration = null;
    }

    /** An enumeration type over the list's value datatype. */
    public TypeDefinition(EnumTypeDefinitionImpl enumeration) {
        // Name and datatype come from the enumeration, so the datatype is the value datatype and
        // isComplexType is false unless a setter later changes it.
        this.enumeration = enumeration;
        this.name = enumeration.name();
        this.datatype = enumeration.datatype();
    }

    /** The shared built-in type of a simple datatype, or null for complex ones. */
    public static TypeDefinition getSimpleType(Schema.Datatype datatype) {
        return SIMPLE_TYPES.get(datatype);
    }

    public static TypeDefinition createSequenceType(String name, ElementDefinition... elements) {
        return createComplexType(name, Schema.Datatype.SEQUENCE, elements);
    }

    public static TypeDefinition createChoiceType(String name, ElementDefinition... elements) {
        return createComplexType(name, Schema.Datatype.CHOICE, elements);
    }

    /**
     * The name string is turned into a Name with Name.getName before it is stored.
     */
    private static TypeDefinition createComplexType(String name, Schema.Datatype datatype,
            ElementDefinition[] elements) {
        TypeDefinition t = new TypeDefinition();
        t.setName(Name.getName(name));
        t.setDatatype(datatype);
        t.setElementDefinitions(elements);
        return t;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(Schema.Status status) {
        this.status = status;
    }

    public void setDatatype(Schema.Datatype datatype) {
        this.datatype = datatype;
    }

    public void setConstraints(ConstraintList constraints) {
        this.constraints = constraints;
    }

    public void setProperty(String key, String value) {
        if (properties == null) {
            properties = new HashMap<String, String>();
        }
        properties.put(key, value);
    }

    /** Installs the elements: gives each its position and builds the name and id lookups. */
    public void setElementDefinitions(ElementDefinition[] elements) {
        // The array is stored as given, not copied, so later writes to it show up in indexed
        // access but do not update the name and id maps.
        elementDefinitions = elements;
        // Cleared so that names and ids left over from an earlier element set cannot point at the
        // wrong positions.
        nameToIndex.clear();
        idToIndexMap.clear();
        for (int i = 0; i < elements.length; i++) {
            ElementDefinition e = elements[i];
            // Each element records its position in this type, which matches its slot in
            // elementDefinitions.
            e.setIndex(i);
            Integer index = Integer.valueOf(i);
            // Primary names and ids are put unconditionally, so they win over any earlier entry.
            // For example, if element 0 has alternate "px" and element 1 is named "px", "px" finds
            // element 1. If the order is reversed, it finds element 0.
            nameToIndex.put(e.name(), index);
            idToIndexMap.put(e.getIdKey(), index);
            Name[] alternateNames = e.getAlternateNames();
            if (alternateNames != null) {
                for (Name n : alternateNames) {
                    // An alternate name only takes a key that is still free.
                    if (!nameToIndex.containsKey(n)) {
                        nameToIndex.put(n, index);
                    }
                }
            }
            int[] alternateIds = e.getAlternateIds();
            if (alternateIds != null) {
                for (int id : alternateIds) {
                    // An alternate id only takes a free key, the same rule that applies to
                    // alternate names.
                    if (!idToIndexMap.containsKey(id)) {
                        idToIndexMap.put(id, index);
                    }
                }
            }
        }
    }

    @Override
    public Name name() {
        return name;
    }

    @Override
    public Schema.Datatype datatype() {
        return datatype;
    }

    public boolean isEnumerationType() {
        return enumeration != null;
    }

    /**
     * Only SEQUENCE and CHOICE count as complex; enumeration and simple types do not.
     */
    public boolean isComplexType() {
        return datatype == Schema.Datatype.SEQUENCE || datatype == Schema.Datatype.CHOICE;
    }

    /** Null unless this is an enumeration type. */
    public EnumTypeDefinitionImpl getEnumTypeDefinition() {
        return enumeration;
    }

    public int numElementDefinitions() {
        return elementDefinitions.length;
    }

    public ElementDefinition getElementDefinition(int index) {
        // Plain array access, so an index outside 0..numElementDefinitions()-1 throws
        // ArrayIndexOutOfBoundsException.
        return elementDefinitions[index];
    }

    /**
     * Throwing counterpart of findElementDefinition; the message names the missing element and
     * this type.
     */
    public ElementDefinition getElementDefinition(Name elementName) {
        ElementDefinition e = findElementDefinition(elementName);
        if (e == null) {
            throw new NotFoundException(elementName + " not found in: " + name);
        }
        return e;
    }

    /** Null when no element has that name. */
    public ElementDefinition findElementDefinition(Name elementName) {
        Integer index = nameToIndex.get(elementName);
        // Alternate names resolve to the same element as the primary name.
        return index == null ? null : elementDefinitions[index.intValue()];
    }

    /** Null when no element has that name. */
    public ElementDefinition findElement(String elementName) {
        return findElementDefinition(Name.getName(elementName));
    }

    @Override
    public boolean hasElementDefinition(Name elementName) {
        // True for alternate names as well.
        return nameToIndex.containsKey(elementName);
    }

    /**
     * Throws NotFoundException where findElementIndex would return null.
     */
    public int indexOf(Name elementName) {
        Integer index = nameToIndex.get(elementName);
        if (index == null) {
            throw new NotFoundException(elementName + " not found in: " + name);
        }
        return index.intValue();
    }

    /** Null when no element has that name. */
    public Integer findElementIndex(Name elementName) {
        return nameToIndex.get(elementName);
    }

    /** Null when no element has that id. */
    public Integer idToIndex(Integer id) {
        // Alternate ids resolve too.
        return idToIndexMap.get(id);
    }

    public int numAttributes() {
        return attributeDefinitions.length;
    }

    /**
     * True for a sequence that the native field list can carry: every element is single, simple
     * and of a datatype with a wire code.
     */
    public boolean isNativeEncodable() {
        // Choices, simple types and enumeration types are never native-encodable.
        if (datatype != Schema.Datatype.SEQUENCE) {
            return false;
        }
        for (ElementDefinition e : elementDefinitions) {
            // Any array element rules out the whole sequence.
            if (e.isArray()) {
                return false;
            }
            // The listed datatypes pass; BYTEARRAY and nested SEQUENCE or CHOICE elements fall to
            // the default branch and return false.
            switch (e.getType().datatype().intValue()) {
            case Schema.Datatype.Constants.BOOL:
            case Schema.Datatype.Constants.CHAR:
            case Schema.Datatype.Constants.INT32:
            case Schema.Datatype.Constants.INT64:
            case Schema.Datatype.Constants.FLOAT32:
            case Schema.Datatype.Constants.FLOAT64:
            case Schema.Datatype.Constants.STRING:
            case Schema.Datatype.Constants.DATE:
            case Schema.Datatype.Constants.TIME:
            case Schema.Datatype.Constants.DATETIME:
                break;
            default:
                return false;
            }
        }
        // Also reached for a sequence with no elements, since the loop never runs.
        return true;
    }
}
