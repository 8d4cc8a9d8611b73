/*
 * Builds, once at class initialization, a user-agent string naming the library, its version, the
 * operating system and the JVM, and returns that same string afterwards.
 */
package com.zentaro.blpapi.impl;

public class UserAgent {
    public static String libraryName = "Library:Java";

    private static String userAgent;

    static {
        StringBuilder sb = new StringBuilder();
        sb.append("UserAgent=").append(libraryName).append(';');
        sb.append("Version:").append(VersionInfo.versionString()).append(';');
        sb.append('&');
        sb.append("OS=");
        sb.append("Name:");
        appendEncodedProperty(sb, "os.name");
        sb.append(';');
        sb.append("Version:");
        appendEncodedProperty(sb, "os.version");
        sb.append(';');
        sb.append("VMVersion:");
        appendEncodedProperty(sb, "java.version");
        sb.append(';');
        sb.append("VMVendor:");
        appendEncodedProperty(sb, "java.vendor");
        sb.append(';');
        userAgent = sb.toString();
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * Escapes the delimiter characters as '?' plus two hex digits, so "a:b" becomes "a?3Ab". The
     * '?' itself is escaped too, which keeps the encoding reversible. A missing property appends
     * nothing and leaves the label with an empty value. Any Throwable stops the appending
     * silently.
     */
    private static void appendEncodedProperty(StringBuilder sb, String key) {
        try {
            String value = System.getProperty(key);
            if (null == value) return;
            for (int i = 0; i < value.length(); ++i) {
                char c = value.charAt(i);
                switch (c) {
                case '?': sb.append("?3F"); break;
                case ':': sb.append("?3A"); break;
                case '=': sb.append("?3D"); break;
                case ';': sb.append("?3B"); break;
                case '&': sb.append("?26"); break;
                case '%': sb.append("?25"); break;
                default:  sb.append(c);
                }
            }
        }
        catch (Throwable t) { /* skip */ }
    }
}
