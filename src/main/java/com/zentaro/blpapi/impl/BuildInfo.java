/*
 * Holds a build identifier in a private static field and returns it from id().
 */
package com.zentaro.blpapi.impl;

final public class BuildInfo {

    private static String buildId="";

    public static String id() {
        return buildId;
    }
}
