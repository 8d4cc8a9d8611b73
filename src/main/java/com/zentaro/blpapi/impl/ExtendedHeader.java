/*
 * Wraps a MessageHeader2 and adds seven 32-bit fields after it. readFrom and writeTo handle the
 * fields in the same order, so a written header reads back to the same values. setBody stores
 * payload bytes as the body's extension, which writeTo emits last and readFrom sizes from the
 * body's lengths.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

/**
 * Wire layout: the MessageHeader2 body, seven 32-bit ints with checksum last, then the body's
 * extension bytes (the version).
 */
public class ExtendedHeader implements Encodable2 {
    /**
     * The wrapped header; its getTotalLength and getHeaderLength decide how many extension bytes
     * readFrom expects.
     */
    MessageHeader2 body;

    /**
     * Only readFrom assigns messageType, so a newly built header writes 0.
     */
    int messageType;
    int seqNum;
    int fragmentId;
    int reserved;
    int flags;
    int status;
    int checksum;

    public ExtendedHeader() {
        this(new MessageHeader2());
    }

    public ExtendedHeader(MessageHeader2 body) {
        this.body = body;
    }

    public void setSeqNum(int seqNum) {
        this.seqNum = seqNum;
    }
    
    public void setFragmentId(int fragmentId) {
        this.fragmentId = fragmentId;
    }
    
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Stores the context's numeric value as the status field.
     */
    public void setStatus(AuthenticationContext status) {
        this.status = status.value();
    }

    public void setBody(byte[] body) {
        this.body.setExtension(body);
    }

    public void readFrom(ByteBufferReader reader) throws IOException {
        body.readFrom(reader);
        messageType = reader.readInt();
        seqNum = reader.readInt();
        fragmentId = reader.readInt();
        reserved = reader.readInt();
        flags = reader.readInt();
        status = reader.readInt();
        // The checksum may be missing: when fewer than 4 bytes remain, it reads as 0, and no check
        // against it is made here.
        if(reader.available() >= 4) {
            checksum = reader.readInt();
        } else {
            checksum = 0;
        }
        // The body's lengths tell how many extension bytes follow, as writeTo emits them.
        long extensionLength = body.getTotalLength() - body.getHeaderLength();
        if (extensionLength > 0) {
            // For a total length of 40 and a header length of 32, eight extension bytes are read
            // and stored on the body.
            byte[] extension = new byte[(int) extensionLength];
            reader.read(extension);
            body.setExtension(extension);
        }
    }

    /**
     * Always writes the checksum word, even when the read side found none, then the extension when
     * one is set.
     */
    public void writeTo(DataWriter writer) throws IOException {
        body.writeTo(writer);
        writer.writeInt(messageType);
        writer.writeInt(seqNum);
        writer.writeInt(fragmentId);
        writer.writeInt(reserved);
        writer.writeInt(flags);
        writer.writeInt(status);
        writer.writeInt(checksum);
        if (body.getExtension() != null) {
            writer.writeBytes(body.getExtension());
        }
    }
}
