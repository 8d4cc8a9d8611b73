package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;

import java.util.HashMap;

/**
 * The type dictionary of a parsed schema. The parser adds every type, then calls resolve once;
 * after that the context is only read, and may be shared between sessions and threads.
 */
public class SessionContext {
    private static final Schema.Datatype[] SIMPLE_DATATYPES = {
        Schema.Datatype.BOOL, Schema.Datatype.CHAR, Schema.Datatype.INT32, Schema.Datatype.INT64,
        Schema.Datatype.FLOAT32, Schema.Datatype.FLOAT64, Schema.Datatype.STRING,
        Schema.Datatype.BYTEARRAY, Schema.Datatype.DATE, Schema.Datatype.TIME,
        Schema.Datatype.DATETIME
    };

    private final HashMap<Name, TypeDefinition> types = new HashMap<Name, TypeDefinition>();

    public SessionContext() {
    }

    /**
     * Throws NotFoundException when no type has that name.
     */
    public TypeDefinition getTypeDefinition(Name name) {
        TypeDefinition type = types.get(name);
        if (type == null) {
            throw new NotFoundException("Type not found: " + name);
        }
        return type;
    }

    public void addTypeDefinition(TypeDefinition type) {
        types.put(type.name(), type);
    }

    /**
     * Binds the type name of each element of each type to a type of this context or, failing
     * that, to the built-in simple type of that name. Forward and recursive references work
     * because every type is added first. An unknown name throws IllegalStateException.
     */
    public void resolve() {
        for (TypeDefinition type : types.values()) {
            int count = type.numElementDefinitions();
            for (int i = 0; i < count; ++i) {
                ElementDefinition element = type.getElementDefinition(i);
                String typeName = element.getTypeName();
                if (typeName != null) {
                    element.setTypeDefinition(lookup(typeName));
                }
            }
        }
    }

    private TypeDefinition lookup(String typeName) {
        TypeDefinition type = types.get(Name.getName(typeName));
        if (type != null) {
            return type;
        }
        for (Schema.Datatype datatype : SIMPLE_DATATYPES) {
            TypeDefinition simple = TypeDefinition.getSimpleType(datatype);
            if (typeName.equalsIgnoreCase(datatype.toString())
                    || typeName.equalsIgnoreCase(simple.name().toString())) {
                return simple;
            }
        }
        throw new IllegalStateException("Unknown type: " + typeName);
    }
}
