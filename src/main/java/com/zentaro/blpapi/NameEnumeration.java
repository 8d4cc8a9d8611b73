package com.zentaro.blpapi;

/**
 * Deprecated.
 *
 * This is a marker interface for use only in constructing NameEnumerationTables.
 * Classes which implement this interface can be turned into NameEnumerations
 * by using the NameEnumerationTable Constructor
 * 
 */
@Deprecated
public interface NameEnumeration {

}
