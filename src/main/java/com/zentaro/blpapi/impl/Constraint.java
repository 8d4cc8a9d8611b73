package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Name;

/**
 * One constraint of a type: its kind, e.g. "enumeration", and the constants it allows.
 */
public final class Constraint {
    private final Name type;
    private final EnumTypeDefinitionImpl values;

    public Constraint(Name type, EnumTypeDefinitionImpl values) {
        this.type = type;
        this.values = values;
    }
}
