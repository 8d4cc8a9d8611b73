package com.zentaro.blpapi;

/**
 * An ordered list of Constants, such as the enumerators of an enumeration type.
 */
public interface ConstantsList {

    public int numConstants();

    public Constant constantAt(int index);
}
