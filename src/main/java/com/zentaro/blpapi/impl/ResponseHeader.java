/*
 * Parses the fixed front of a response buffer: one-byte type and flag fields, a two-byte total
 * length, a byte split into major and minor version nibbles, and a length-prefixed ASCII root
 * name. Only the root name is exposed; AdhocResponseIterator uses it to look up the body's type.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.Unsigned;

import java.io.IOException;

public class ResponseHeader {
    private short       headerType;
    private short       headerFlags;
    private int         totalLength;
    private byte        versionMajor;
    private byte        versionMinor;
    private short       rootNameLength;
    private String      rootName;
    
    public void readHeader(ByteBufferReader reader) throws IOException {
        headerType = Unsigned.byteToUnsignedShort(reader.readByte());
        headerFlags = Unsigned.byteToUnsignedShort(reader.readByte());
        totalLength = Unsigned.shortToUnsignedInt(reader.readShort());
        byte versionAndMinor = reader.readByte();
        // For example, a version byte of 0x23 gives major 2 and minor 3.
        versionMajor = (byte)((versionAndMinor & 0xF0) >>> 4);
        versionMinor = (byte)(versionAndMinor & 0x0F);
        rootNameLength = Unsigned.byteToUnsignedShort(reader.readByte());
        // The length byte is read unsigned, so a name can be 0 to 255 bytes long.
        byte[] rootNameBuf = new byte[rootNameLength];
        reader.read(rootNameBuf);
        rootName = new String(rootNameBuf, "US-ASCII");
    }
    
    public String getRootName() {
        return rootName;
    }
}
