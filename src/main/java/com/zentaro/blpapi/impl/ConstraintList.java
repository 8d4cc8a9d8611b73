package com.zentaro.blpapi.impl;

/**
 * The constraints declared on a type, in document order; TypeDefinition.setConstraints keeps it.
 */
public final class ConstraintList {
    private final Constraint[] constraints;

    public ConstraintList(Constraint[] constraints) {
        this.constraints = constraints;
    }
}
