/*
 * Holds the fields of a message prolog and turns them into wire bytes and back. writeTo emits the
 * 32 fixed header bytes, any header extension, then each option packet in the order it was added.
 * readFrom parses the same layout, checks the word counts, and rebuilds the options as RawPackets.
 * Lengths are computed when asked for, not stored: updatePadding must get the payload size before
 * writeTo, or the written total length will be wrong. Many accessors are aliases over the same
 * fields, such as serviceId, encoding, options and payloadLength.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The v1 message prolog that precedes every payload: a 32-byte header (version, class, type,
 * total length, prolog words, padding, header words, service id, encoding, flags, request id,
 * sequence number) followed by option packets. The first 20 bytes have MessageHeader3's layout.
 * The payload is not part of it; it follows, then getPaddingSize() zero bytes.
 */
public class Message2 implements Encodable2 {

    public static final int DEFAULT_VERSION = 1;
    public static final int REQUEST_TYPE = DEFAULT_VERSION;
    /**
     * Message class of a request.
     */
    public static final int DEFAULT_TYPE = 1;
    public static final int REQUEST_SUBTYPE = DEFAULT_TYPE;

    /**
     * Eight words make 32 bytes of fixed header. readFrom rejects any prolog that declares fewer.
     */
    private static final int HEADER_WORDS = 8;

    /**
     * Bits within the 16-bit flags field. Only the partial bit is read back here; the others are
     * only set or cleared through setFlag.
     */
    private static final short FLAG_PARTIAL = 0x1;
    private static final short FLAG_SESSION_CACHE_A = 0x20;
    private static final short FLAG_SESSION_CACHE_B = 0x40;
    private static final short FLAG_SUBSCRIPTIONS = 0x80;
    private static final short FLAG_STREAMING_SUBSCRIPTIONS = 0x100;

    private int version;
    private int messageClass;
    private int messageType;
    private int headerWords = HEADER_WORDS;
    /**
     * Header bytes beyond the fixed 32. This is non-empty only after readFrom sees more than 8
     * header words, and writeTo writes it back unchanged, so a decoded prolog keeps its header
     * size.
     */
    private byte[] headerExtension = new byte[0];
    private int serviceId;
    private PayloadEncoding encoding = PayloadEncoding.STRUCT;
    private CompressionType compression = CompressionType.NONE;
    private int reserved;
    private short flags;
    private long requestId;
    private int sequenceNumber;
    private long payloadLength;
    private int padding;
    private final List<PacketHeader> options = new ArrayList<PacketHeader>();

    public Message2() {
        this(DEFAULT_VERSION, 0, 0, 0);
    }

    public Message2(int messageType, int serviceId) {
        this(DEFAULT_VERSION, 0, messageType, serviceId);
    }

    public Message2(int version, int messageClass, int messageType, int serviceId) {
        this.version = version;
        this.messageClass = messageClass;
        this.messageType = messageType;
        this.serviceId = serviceId;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getType() {
        return messageType;
    }

    public int getResponseType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageClass() {
        return messageClass;
    }

    public void setMessageClass(int messageClass) {
        this.messageClass = messageClass;
    }

    public int getServiceId() {
        return serviceId;
    }

    public int getServiceCode() {
        return serviceId;
    }

    public int getStreamId() {
        return serviceId;
    }

    public int getCode() {
        return serviceId;
    }

    public void setServiceCode(int serviceCode) {
        this.serviceId = serviceCode;
    }

    public void setCorrelationId(int correlationId) {
        this.serviceId = correlationId;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public void setSequenceNumber(long sequenceNumber) {
        // Only the low 32 bits of the number are kept.
        this.sequenceNumber = (int) sequenceNumber;
    }

    /**
     * Sets the payload length and the padding that brings it to whole words, e.g. 6 bytes give
     * padding 2.
     */
    public void updatePadding(long payloadLength) {
        this.payloadLength = payloadLength;
        // Worked examples: 9 bytes gives 4 - 1 = 3 and padding 3, while 8 bytes gives 4 - 0 = 4,
        // masked to padding 0.
        this.padding = (int) ((4 - (payloadLength & 3)) & 3);
    }

    public void setPayloadSize(int payloadSize) {
        updatePadding(payloadSize);
    }

    public void setPayloadLength(int payloadLength) {
        updatePadding(payloadLength);
    }

    public void setBodyLength(int bodyLength) {
        updatePadding(bodyLength);
    }

    public long getPayloadLength() {
        return payloadLength;
    }

    public long getPayloadNumBytes() {
        return payloadLength;
    }

    public int getPaddingSize() {
        return padding;
    }

    /**
     * Prolog, payload and padding in bytes.
     */
    public long getLength() {
        // For example, 8 header words plus a 3-word option give 44 bytes. With a 9-byte payload
        // and padding 3, the length is 56.
        return getPrologNumWords() * 4L + payloadLength + padding;
    }

    public long getTotalLength() {
        return getLength();
    }

    /**
     * Header words plus the words of every option; options may grow after they are added.
     */
    public int getPrologNumWords() {
        int words = headerWords;
        for (PacketHeader option : options) {
            // The sum is computed on each call, so an option that grows after being added changes
            // the prolog size and the total length.
            words += option.getRawLength();
        }
        return words;
    }

    public int getHeaderNumWords() {
        return headerWords;
    }

    public PayloadEncoding getEncoding() {
        return encoding;
    }

    public PayloadEncoding getPayloadType() {
        return encoding;
    }

    public void setEncoding(PayloadEncoding encoding) {
        this.encoding = encoding;
    }

    public void setPayloadType(PayloadEncoding encoding) {
        this.encoding = encoding;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    public void setFlagBits(short flags) {
        this.flags = flags;
    }

    public boolean isPartial() {
        return (flags & FLAG_PARTIAL) != 0;
    }

    public void setHasSessionCacheA(boolean value) {
        setFlag(FLAG_SESSION_CACHE_A, value);
    }

    public void setHasSessionCacheB(boolean value) {
        setFlag(FLAG_SESSION_CACHE_B, value);
    }

    public void setHasSubscriptions(boolean value) {
        setFlag(FLAG_SUBSCRIPTIONS, value);
    }

    public void setHasStreamingSubscriptions(boolean value) {
        setFlag(FLAG_STREAMING_SUBSCRIPTIONS, value);
    }

    private void setFlag(short bit, boolean value) {
        // Sets or clears one bit and leaves the rest untouched. The cast is needed because the bit
        // operations produce an int.
        flags = (short) (value ? flags | bit : flags & ~bit);
    }

    public void addPacket(PacketHeader packet) {
        options.add(packet);
    }

    public void addOption(PacketHeader packet) {
        options.add(packet);
    }

    public void addHeader(PacketHeader packet) {
        options.add(packet);
    }

    public void addEntryList(EntryListPacket packet) {
        options.add(packet);
    }

    /**
     * Tail packets go at the end of the option list. A tag only names the kind of packet that may
     * follow; it is not written, as each packet carries its own type.
     */
    public void appendTag(int tag) {
    }

    public void appendPacket(RawPacket packet) {
        options.add(packet);
    }

    public void appendDataPacket(DataPacket packet) {
        options.add(packet);
    }

    /**
     * The first decoded option of that type, or null.
     */
    public RawPacket getOption(int type) {
        for (PacketHeader option : options) {
            // Options with no data are skipped. Options of other packet types are never returned,
            // even when the type matches.
            if (option instanceof RawPacket && option.type() == type
                    && ((RawPacket) option).getData() != null) {
                return (RawPacket) option;
            }
        }
        return null;
    }

    public RawPacket getPacket(int type) {
        return getOption(type);
    }

    public RawPacket getTailOption(int type) {
        return getOption(type);
    }

    public Iterator<RawPacket> getOptions() {
        // Returns a snapshot of the RawPacket options only, so changes to the option list
        // afterwards don't affect this iterator.
        List<RawPacket> raw = new ArrayList<RawPacket>();
        for (PacketHeader option : options) {
            if (option instanceof RawPacket) {
                raw.add((RawPacket) option);
            }
        }
        return raw.iterator();
    }

    @Override
    public void writeTo(DataWriter writer) throws IOException {
        // The prolog size is computed once, so the word count and the length field written next
        // agree.
        int prologWords = getPrologNumWords();
        writer.writeByte(version);
        writer.writeByte(messageClass);
        writer.writeShort(messageType);
        // The total length is written as 32 bits and read back as unsigned.
        writer.writeInt((int) getLength());
        writer.writeShort(prologWords);
        // Top two bits: payload padding; the low six bits hold 1, which MessageHeader3 requires.
        writer.writeByte((padding << 6) | 1);
        writer.writeByte(headerWords);
        writer.writeInt(serviceId);
        // The encoding goes in the low nibble and the compression in the high nibble, so each code
        // is kept to 0 through 15.
        writer.writeByte((encoding.getCode() & 0xf) | ((compression.getCode() << 4) & 0xf0));
        writer.writeByte(reserved);
        writer.writeShort(flags);
        writer.writeLong(requestId);
        writer.writeInt(sequenceNumber);
        // The extension comes after the fixed header and before the options, as headerWords says.
        writer.writeBytes(headerExtension);
        for (PacketHeader option : options) {
            option.writeTo(writer);
        }
    }

    public void encode(DataWriter writer) throws IOException {
        writeTo(writer);
    }

    public void write(DataWriter writer) throws IOException {
        writeTo(writer);
    }

    /**
     * Reads exactly the prolog (prolog words times 4 bytes) and leaves the reader at the payload.
     * Options are read as RawPackets.
     */
    @Override
    public void readFrom(ByteBufferReader reader) throws IOException {
        version = reader.readByte() & 0xff;
        messageClass = reader.readByte() & 0xff;
        // Each field is masked to read as unsigned, so a byte 0xFF gives 255, not -1.
        messageType = reader.readShort() & 0xffff;
        long totalLength = reader.readInt() & 0xffffffffL;
        int prologWords = reader.readShort() & 0xffff;
        int paddingBits = reader.readByte() & 0xff;
        headerWords = reader.readByte() & 0xff;
        // These checks run before any further read, so the extension size and the option loop
        // below never go negative. For example, headerWords 8, prologWords 11 and totalLength 56
        // pass, but totalLength 40 fails because it is less than 44.
        if (headerWords < HEADER_WORDS || prologWords < headerWords
                || totalLength < prologWords * 4L) {
            throw new IOException("Invalid message prolog: headerWords " + headerWords
                    + " prologWords " + prologWords + " totalLength " + totalLength);
        }
        serviceId = reader.readInt();
        int codes = reader.readByte() & 0xff;
        encoding = PayloadEncoding.fromCode(codes & 0xf);
        compression = CompressionType.fromInt((codes & 0xf0) >>> 4);
        reserved = reader.readByte() & 0xff;
        // The flags stay a signed short, and isPartial tests the bit with a mask.
        flags = reader.readShort();
        requestId = reader.readLong();
        sequenceNumber = reader.readInt();
        // The extension holds the words beyond the fixed eight. For example, headerWords 10 gives
        // 8 extension bytes.
        headerExtension = new byte[(headerWords - HEADER_WORDS) * 4];
        reader.read(headerExtension);

        // Options from an earlier read are dropped, so a reused instance holds only this message's
        // options.
        options.clear();
        int words = headerWords;
        while (words < prologWords) {
            int type = reader.readShort() & 0xffff;
            int rawLength = reader.readShort() & 0xffff;
            // rawLength includes the word holding the type and length, so it must be at least 1
            // and must end within the prolog. For example, rawLength 3 means 8 data bytes.
            if (rawLength < 1 || words + rawLength > prologWords) {
                throw new IOException("Invalid option length " + rawLength + " in message prolog");
            }
            byte[] data = new byte[(rawLength - 1) * 4];
            reader.read(data);
            words += rawLength;
            options.add(new RawPacket(type, data, rawLength - 1));
        }

        // Only the top two bits hold the padding; the low six bits are ignored on read.
        padding = paddingBits >>> 6;
        // For example, totalLength 56, prologWords 11 and a padding byte of 0xC1 give padding 3
        // and a payload of 56 - 44 - 3 = 9.
        payloadLength = totalLength - prologWords * 4L - padding;
        if (payloadLength < 0) {
            throw new IOException("Invalid message length " + totalLength);
        }
    }

    public void decode(ByteBufferReader reader) throws IOException {
        readFrom(reader);
    }

    public void read(ByteBufferReader reader) throws IOException {
        readFrom(reader);
    }
}
