/*
 * Encodes the non-null scalar children of one element into a padded field list and wraps that list
 * in an E2 message header. populate must run before writeTo, since it creates both the payload and
 * the header that writeTo writes. Each populate call starts a fresh payload. Every child goes
 * through writeField, which picks a wire code from the child's datatype and writes the value into
 * its own buffer. It then appends an ElementHeader and the padded value to the payload.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.impl.infr.util.DateMath;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes one tick in the native format (0): an entry header, then each non-null scalar child of
 * the element as an ElementHeader and its value, padded to 4 bytes. The codes are those
 * SubscriptionDataIterator.setFieldValue reads.
 */
public class ElementEncoder {
    /**
     * These are the wire codes written into ElementHeader. They differ from the Schema.Datatype
     * numbers that writeField switches on: for example, INT32 is 7 there and 4 here.
     */
    private static final byte CHAR = 0;
    private static final byte INT32 = 4;
    private static final byte FLOAT32 = 6;
    private static final byte FLOAT64 = 7;
    private static final byte TIME = 8;
    private static final byte DATE = 9;
    private static final byte STRING = 11;
    private static final byte BOOL = 13;
    private static final byte INT64 = 14;
    private static final byte DATETIME = 16;

    private E2Framing.E2MessageHeader header;
    private DataWriter payload;

    public ElementEncoder() {
    }

    /** eventFlags is carried where the reader takes the client (event) id. */
    public void populate(int sourceId, int publisherId, int groupId, int eventFlags,
            E2Framing.E2ExtendedHeader extendedHeader, ElementImpl element) throws IOException {
        payload = new DataWriter();
        for (int i = 0; i < element.numElements(); ++i) {
            ElementImpl child = element.getChildAt(i);
            // Null children are left out entirely, so no header with the null flag is ever
            // written.
            if (!child.isNull()) {
                writeField(child);
            }
        }
        header = new E2Framing.E2MessageHeader();
        // The size passed here is already a multiple of 4, since writeField pads every value.
        header.populate(sourceId, publisherId, groupId, eventFlags, payload.size(), 0, extendedHeader);
    }

    public void writeTo(DataWriter out) throws IOException {
        header.writeTo(out);
        writePadded(out, payload);
    }

    /** Writes what data holds to out, padded with zeros to 4 bytes. */
    static void writePadded(DataWriter out, DataWriter data) throws IOException {
        ByteBuffer bytes = data.getBuffers()[0];
        out.writeBytes(bytes.array(), 0, bytes.limit());
        // Pads up to the next multiple of 4. A 5-byte value gets 3 zero bytes; an 8-byte or empty
        // one gets none.
        for (int i = bytes.limit(); (i & 3) != 0; ++i) {
            out.writeByte(0);
        }
    }

    private void writeField(ElementImpl child) throws IOException {
        int fieldId = child.getDefinition().getId();
        DataWriter value = new DataWriter();
        byte code;
        switch (child.datatype().intValue()) {
        case 0: // BOOL
            code = BOOL;
            value.writeByte(child.getValueAsBool() ? 1 : 0);
            break;
        case 1: // CHAR
            code = CHAR;
            value.writeByte(child.getValueAsChar());
            break;
        case 5: // FLOAT32
            code = FLOAT32;
            value.writeInt(Float.floatToIntBits(child.getValueAsFloat32()));
            break;
        case 6: // FLOAT64
            code = FLOAT64;
            value.writeLong(Double.doubleToLongBits(child.getValueAsFloat64()));
            break;
        case 7: // INT32
            code = INT32;
            value.writeInt(child.getValueAsInt32());
            break;
        case 8: // INT64
            code = INT64;
            value.writeLong(child.getValueAsInt64());
            break;
        case 9: // STRING
            if (child.isEnumerationType()) {
                // the reader takes an INT32 code on a string enumeration as the constant's index
                code = INT32;
                value.writeInt(child.getTypeImpl().getEnumTypeDefinition()
                        .getConstantIndex((EnumeratorImpl) child.getValueAsEnumeration()));
                break;
            }
            code = STRING;
            // The UTF-8 bytes are followed by one NUL terminator, which counts in the length.
            value.writeBytes(child.getValueAsString().getBytes(StandardCharsets.UTF_8));
            value.writeByte(0);
            break;
        case 2: { // DATE: yyyymmdd
            code = DATE;
            Datetime d = child.getValueAsDatetime();
            // Packs the date as a decimal number of the form yyyymmdd: month 3 and day 7 add 307
            // to year times 10000.
            value.writeInt(d.year() * 10000 + d.month() * 100 + d.dayOfMonth());
            break;
        }
        case 10: { // TIME: seconds since midnight
            code = TIME;
            Datetime t = child.getValueAsDatetime();
            // Any sub-second part is dropped. For example, 01:02:03 gives 3723.
            value.writeInt(t.hour() * 3600 + t.minute() * 60 + t.second());
            break;
        }
        case 3: { // DATETIME: UTC seconds since 1970, milliseconds, offset minutes
            code = DATETIME;
            Datetime dt = child.getValueAsDatetime();
            // Without a timezone part, the value is taken as UTC.
            int offset = dt.hasParts(Datetime.TIMEZONE) ? dt.timezoneOffsetMinutes() : 0;
            long days = DateMath.daysFromCivil(dt.year(), dt.month(), dt.dayOfMonth())
                    - DatetimeOffsets.DAY_OFFSET;
            // Subtracting the offset from local time gives UTC, and dividing picoseconds by 10^9
            // gives milliseconds. For example, one day after the epoch day at 00:00:01.500 with
            // offset +60 gives 86401500 - 3600000 = 82801500 ms.
            long millis = days * 86400000L + dt.hour() * 3600000L + dt.minute() * 60000L
                    + dt.second() * 1000L + dt.picosecond() / 1000000000L - offset * 60000L;
            // floorDiv and floorMod keep the milliseconds in 0..999 before the epoch, so -500 ms
            // becomes second -1 plus 500 ms.
            value.writeInt((int) Math.floorDiv(millis, 1000L));
            value.writeShort((int) Math.floorMod(millis, 1000L));
            value.writeShort(offset);
            break;
        }
        default:
            // Any other datatype code writes nothing for this child.
            return;
        }
        // The length covers the header plus the unpadded value, rounded up to words. For example,
        // the 3 bytes of ab plus its NUL give (8 + 3 + 3) / 4 = 3 words.
        ElementHeader elementHeader = new ElementHeader(fieldId, code, false, value.size());
        elementHeader.writeTo(payload);
        writePadded(payload, value);
    }
}
