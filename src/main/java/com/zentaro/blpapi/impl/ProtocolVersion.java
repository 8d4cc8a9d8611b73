/*
 * Four-part version number (major, minor, patch, build), each kept as a short with no setters; the
 * int constructor narrows each part through Unsigned.intToUnsignedShort, and the no-argument one
 * sets all four to 0.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.Unsigned;

public final class ProtocolVersion {

    private short major;
    private short minor;
    private short patch;
    private short build;

    public ProtocolVersion() {
        this.major = this.minor = this.patch = this.build = 0;
    }

    public ProtocolVersion(int major, int minor, int patch, int build) {
        this.major = Unsigned.intToUnsignedShort(major);
        this.minor = Unsigned.intToUnsignedShort(minor);
        this.patch = Unsigned.intToUnsignedShort(patch);
        this.build = Unsigned.intToUnsignedShort(build);
    }

    public short getMajor() {
        return this.major;
    }

    public short getMinor() {
        return this.minor;
    }

    public short getPatch() {
        return this.patch;
    }

    public short getBuild() {
        return this.build;
    }
}
