/*
 * Holds the library's version numbers and derives, once at class initialization, a dotted version
 * text, a ProtocolVersion object and a build identifier for the accessors to return.
 */
package com.zentaro.blpapi.impl;

public class VersionInfo {
    
    private static int major = 3;
    private static int minor = 8;
    private static int patch = 8;
    private static int build = 2;
    private static String versionText;
    private static ProtocolVersion versionObject;
    private static String buildIdentifier = "5196353";
    
    static {
        versionText = major + "." + minor + "." + patch + "." + build;
        versionObject = new ProtocolVersion(major, minor, patch, build);
        
        // Get build ID from BuildInfo
        if (!BuildInfo.id().equals("")) {
            buildIdentifier = BuildInfo.id();
        }
        else if (buildIdentifier.charAt(0) == '$') {
            buildIdentifier = "Unknown";
        }
    }
    
    public static int majorVersion() { return major; }
    public static int minorVersion() { return minor; }
    public static int patchVersion() { return patch; }
    public static int buildVersion() { return build; }
    public static String versionString() { return versionText; }
    public static ProtocolVersion getVersion() { return versionObject; }
    public static String versionIdentifier() {
        return versionText + "-" + buildIdentifier;
    }

}
