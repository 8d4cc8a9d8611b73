package com.zentaro.blpapi.impl;

/**
 * The constraints declared on a type, in document order; TypeDefinition.setConstraints keeps it.
 */
public final class ConstraintList {
    private final l[] constraints;

    public ConstraintList(l[] constraints) {
        this.constraints = constraints;
    }
}
