/*
 * Reads BER-style tag, length and contents encodings from a ByteBufferReader into primitives,
 * datetimes, sequences, choices and arrays, and fills targets supplied by the caller. Each method
 * receives a tag type and property flags taken from the element's tag, plus a BerCursor whose
 * bytesRead count tracks consumed bytes, so an enclosing container can tell when its contents are
 * used up. Nillable elements (flag 0x80000) sit inside an extra wrapper: decodeNillableTag returns
 * the inner tag type, or -1 for an empty wrapper, and the nullable methods then read the wrapper's
 * end marker. Sequences and choices walk context-specific attribute tags, pass each known
 * attribute to its target through an AttrReader, and skip unknown ones whole with skipElement.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.impl.infr.util.DateMath;
import com.zentaro.blpapi.impl.infr.util.ByteUtil;
import com.zentaro.blpapi.impl.infr.util.DatetimeFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class BerDecoder {

    /**
     * Returns null only on the nillable path when the wrapper is empty; otherwise the decoded int
     * is boxed. Inside a wrapper the value is decoded with the inner tag type that
     * decodeNillableTag found. The wrapper's end marker is read whether or not a value was
     * present, which leaves the reader after the whole element.
     */
    public static Integer decodeNullableInteger(ByteBufferReader input, Integer defaultValue, int tagType,
            int tagProperties, boolean isBaseProto, BerCodec.BerCursor cursor)
            throws IOException {
        Integer result = null;
        int tag;
        int defaultItem = 0;

        // 0x80000: the element is nillable
        if ((tagProperties & 0x80000) != 0) {
            tag = decodeNillableTag(input, tagType, cursor);

            if (tag >= 0) {
                result = new Integer(decodeInt(input, defaultItem, tag,
                        tagProperties, isBaseProto, cursor));
            }

            BerCodec.readEndOfContents(input, cursor);
        } else {
            result = new Integer(decodeInt(input, defaultItem, tagType,
                    tagProperties, isBaseProto, cursor));
        }
        return (result);
    }

    /**
     * Same wrapper handling as decodeNullableInteger, for a long value.
     */
    public static Long decodeNullableLong(ByteBufferReader input, Long defaultValue, int tagType,
            int tagProperties, boolean isBaseProto, BerCodec.BerCursor cursor)
            throws IOException {
        Long result = null;
        int tag;
        long defaultValue_ = 0;

        if ((tagProperties & 0x80000) != 0) {
            tag = decodeNillableTag(input, tagType, cursor);

            if (tag >= 0) {
                result = new Long(decodeLong(input, defaultValue_, tag,
                        tagProperties, isBaseProto, cursor));
            }

            BerCodec.readEndOfContents(input, cursor);
        } else {
            result = new Long(decodeLong(input, defaultValue_, tagType,
                    tagProperties, isBaseProto, cursor));
        }
        return (result);
    }

    public static String decodeNullableString(ByteBufferReader input, String defaultValue, int tagType,
            int tagProperties, BerCodec.BerCursor cursor)
            throws IOException {
        String result;
        int tag;

        // Both nillable branches read the wrapper's end marker before returning, so a null string
        // and a present one leave the reader at the same point after the element.
        if ((tagProperties & 0x80000) != 0) {
            tag = decodeNillableTag(input, tagType, cursor);

            if (tag >= 0) {
                result = decodeStringValue(input, defaultValue, tag,
                        tagProperties, cursor);
                BerCodec.readEndOfContents(input, cursor);
                return (result);
            } else {
                BerCodec.readEndOfContents(input, cursor);
                return (null);
            }
        } else {
            return (decodeStringValue(input, defaultValue, tagType, tagProperties,
                    cursor));
        }
    }

    /**
     * Decodes into def in place; an empty nillable wrapper skips decoding, so def keeps whatever
     * values it held.
     */
    public static void decodeNullableElement(ByteBufferReader iterator,
            Encodable def, int tagType,
            int tagProperties, BerCodec.BerCursor cursor) throws IOException {
        int tag;

        if ((tagProperties & 0x80000) != 0) {
            tag = BerDecoder.decodeNillableTag(iterator, tagType, cursor);

            if (tag >= 0) {
                decodeSequenceValue(iterator, def, tag, tagProperties, cursor);
            }

            BerCodec.readEndOfContents(iterator, cursor);
        } else {
            BerDecoder.decodeSequenceValue(iterator, def, tagType, tagProperties,
                    cursor);
        }
    }

    /**
     * An empty nillable wrapper makes no call on def, so this element selects no alternative.
     */
    public static void decodeNullableChoice(ByteBufferReader iterator,
            ChoiceElement def, int tagType, int tagProperties, BerCodec.BerCursor cursor)
            throws IOException {
        int tag;

        if ((tagProperties & 0x80000) != 0) {
            tag = decodeNillableTag(iterator, tagType, cursor);

            if (tag >= 0) {
                decodeChoiceValue(iterator, def, tag, tagProperties, cursor);
            }

            BerCodec.readEndOfContents(iterator, cursor);
        } else {
            decodeChoiceValue(iterator, def, tagType, tagProperties, cursor);
        }
    }

    public static boolean decodeBoolean(ByteBufferReader input, boolean defaultValue, int tagType,
            int tagProperties, BerCodec.BerCursor cursor)
            throws IOException {
        // Each primitive decoder checks the tag type before reading anything, so a mismatch throws
        // without consuming input.
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }
        return BerCodec.readBoolean(input, cursor);
    }

    /** byte[] **/
    public static byte[] decodeBytes(ByteBufferReader input, byte[] defaultValue, int tagType,
            int tagProperties, boolean isBaseProto, BerCodec.BerCursor cursor)
            throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        // Negative lengths, which include -1 for an indefinite length, and lengths that do not fit
        // an int are rejected before anything is allocated.
        long encodedLength = BerCodec.readLength(input, cursor);
        if (encodedLength < 0 || encodedLength > Integer.MAX_VALUE) {
            throw new IOException("Bad length for primitive element");
        }
        int length = (int) encodedLength;

        // Read in chunks so that the buffer grows only with the data actually present
        int chunkSize = Math.min(length, 8192);
        // A zero length gives chunkSize 0, skips the loop and returns an empty array. Otherwise at
        // most 8192 bytes are buffered up front; for 20000 bytes the loop copies 8192, 8192 and
        // 3616.
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int count = Math.min(remaining, chunk.length);
            input.read(chunk, 0, count);
            out.write(chunk, 0, count);
            remaining -= count;
        }
        byte[] result = out.toByteArray();
        // The content length is added once after the copy, so the enclosing container's byte count
        // includes this element's contents.
        cursor.bytesRead += length;
        return (result);
    }

    public static byte decodeByte(ByteBufferReader input, byte defaultValue, int tagType,
            int tagProperties, boolean isBaseProto, BerCodec.BerCursor cursor)
            throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return (BerCodec.readByte(input, cursor, isBaseProto));
    }

    public static short decodeShort(ByteBufferReader input, short defaultValue, int tagType,
            int tagProperties, boolean isBaseProto, BerCodec.BerCursor cursor)
            throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return BerCodec.readShort(input, cursor, isBaseProto);
    }

    public static int decodeInt(ByteBufferReader input, int defaultValue, int tagType,
            int tagProperties, boolean isBaseProto, BerCodec.BerCursor cursor)
            throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return BerCodec.readInt(input, cursor, isBaseProto);
    }

    public static long decodeLong(ByteBufferReader input, long defaultValue, int tagType,
            int tagProperties, boolean isBaseProto, BerCodec.BerCursor cursor)
            throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return BerCodec.readLong(input, cursor, isBaseProto);
    }

    public static float decodeFloat(ByteBufferReader input, float defaultValue, int tagType,
            int tagProperties, BerCodec.BerCursor cursor)
            throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return (BerCodec.readFloat(input, cursor));
    }

    public static double decodeDouble(ByteBufferReader input, double defaultValue, int tagType,
            int tagProperties, BerCodec.BerCursor cursor)
            throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return (BerCodec.readDouble(input, cursor));
    }

    public static String decodeStringValue(ByteBufferReader input, String defaultValue, int tagType,
            int tagProperties, BerCodec.BerCursor cursor)
            throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return BerCodec.readString(input, cursor);
    }

    /**
     * Writes the decoded value into the caller's Datetime and returns 0 whenever it does not
     * throw. For each type, a payload at least as long as its text threshold (10 bytes for
     * DATETIME, 6 for DATE, 7 for TIME) is parsed as UTF-8 text. Shorter payloads use a compact
     * binary form.
     */
    public static int decodeDatetime(ByteBufferReader input, Datetime defaultValue, int tagType,
            int tagProperties, DatetimeType datetimeType, BerCodec.BerCursor cursor) throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        // The payload is consumed before the type check, so a null type still moves the reader
        // past the element.
        byte[] datetimeBytes = BerCodec.readBytes(input, cursor);
        if(datetimeType == null) {
            throw new IOException("Invalid datetime type");
        }
        if (DatetimeType.DATETIME == datetimeType) {
            if (datetimeBytes.length >= 10) {
                String newString;

                newString = new String(datetimeBytes, "UTF-8");
                if(!DatetimeFormatter.parseDateTime(newString, defaultValue)) {
                    throw new IOException("Failed to decode datetime");
                }
            } else {
                // Compact datetime: payloads of 7 to 9 bytes start with a 2-byte timezone offset.
                // The remaining bytes hold a millisecond count that splits into whole days and a
                // time of day, and the day count is shifted by DatetimeOffsets.DAY_OFFSET before
                // it is converted to a calendar date.
                int offset = 0;
                int millisPerDay =  24 * 60 * 60 * 1000;
                int millisPerHour = 60 * 60 * 1000;
                int millisPerMinute = 60 * 1000;
                int millisPerSecond = 1000;
                int tzOffset = 0;
                if (datetimeBytes.length >= 7) {
                    tzOffset = (int) ByteUtil.toLong(datetimeBytes, 0, 2);
                    offset = 2;
                }
                long totalMillis = ByteUtil.toLong(datetimeBytes, offset, datetimeBytes.length);
                int totalDays = (int) (totalMillis / millisPerDay);
                int time =  (int)(totalMillis % millisPerDay);
                // Java's % keeps the sign of the dividend, so a negative count needs a borrowed
                // day. For example, -1000 ms gives 0 days and -1000, which is corrected to day -1
                // at 86,399,000 ms, that is 23:59:59.000.
                if(time < 0) {
                    totalDays--;
                    time += millisPerDay;
                }
                DateMath.DateParts dateParts = DateMath.civilFromDays(totalDays + DatetimeOffsets.DAY_OFFSET);
                // The time of day splits by unit; for example, 45,296,789 ms is 12 h, 34 min, 56 s
                // and 789 ms.
                defaultValue.setDatetimeTz(dateParts.year, dateParts.month, dateParts.day,
                        time / millisPerHour,
                        (time % millisPerHour) / millisPerMinute,
                        (time % millisPerMinute) / millisPerSecond,
                        time % millisPerSecond,
                        tzOffset);
            }
        } else if(DatetimeType.DATE == datetimeType) {
            if(datetimeBytes.length >= 6) {
                String newString;

                newString = new String(datetimeBytes, "UTF-8");

                if(!DatetimeFormatter.parseDate(newString, defaultValue)) {
                    throw new IOException("Failed to decode date");
                }
            } else {
                // Compact date: 4- or 5-byte payloads start with a 2-byte timezone offset. Shorter
                // ones carry only the day count, which is shifted by DAY_OFFSET as for datetimes.
                int offset = 0;
                int tzOffset = 0;

                if(datetimeBytes.length >= 4) {
                    tzOffset = (int)ByteUtil.toLong(datetimeBytes, 0, 2);
                    offset = 2;
                }

                long totalDays = ByteUtil.toLong(datetimeBytes, offset, datetimeBytes.length);
                DateMath.DateParts civilParts = DateMath.civilFromDays((int) totalDays + DatetimeOffsets.DAY_OFFSET);
                defaultValue.setDateTz(civilParts.year, civilParts.month, civilParts.day, tzOffset);
            }
        } else if(DatetimeType.TIME == datetimeType) {
            if(datetimeBytes.length >= 7) {
                String newString;

                newString = new String(datetimeBytes, "UTF-8");
                if(!DatetimeFormatter.parseTime(newString, defaultValue)) {
                    throw new IOException("Failed to decode time");
                }
            } else {
                // Compact time: 5- or 6-byte payloads start with a 2-byte timezone offset,
                // followed by a millisecond time of day split into hours, minutes, seconds and
                // milliseconds. There is no day part, so nothing is borrowed.
                int offset = 0;
                int tzOffset = 0;

                if (datetimeBytes.length >= 5) {
                    tzOffset = (int) ByteUtil.toLong(datetimeBytes, 0, 2);
                    offset = 2;
                }
                int mSecPerHour = 60 * 60 * 1000;
                int time = (int) ByteUtil.toLong(datetimeBytes, offset, datetimeBytes.length);
                defaultValue.setTimeTz(
                        time / mSecPerHour,
                        (time % mSecPerHour) / (60 * 1000),
                        (time % (60 * 1000)) / 1000,
                        time % 1000,
                        tzOffset);
            }
        } else {
            throw new IOException("Unsupported datetime type");
        }
        return 0;
    }

    /**
     * Opens the container, then reads attribute tags until hasMore reports the contents used up.
     * The contents are counted on a new contentsCursor that starts at 0 and is handed to close()
     * at the end. Returns 0; every error throws.
     */
    public static int decodeSequenceValue(ByteBufferReader iterator,
            Encodable def, int tagType,
            int tagProperties, BerCodec.BerCursor cursor)
            throws IOException {
        ContainerReader container = new ContainerReader(iterator, cursor);

        if (container.open(tagType) != 0) {
            throw new IOException("Bad tagtype for sequence");
        }

        BerCodec.BerCursor contentsCursor = new BerCodec.BerCursor();

        AttrReader reader = new AttrReader(iterator);
        while (container.hasMore(contentsCursor.bytesRead)) {
            int elementType = BerCodec.readTagClass(iterator);
            if (elementType != 128) {
                // not a context-specific attribute tag
                throw new IOException("Bad tagclass for sequence");
            }

            // Tag type comes first, then the tag number, and that number is the attribute id
            // looked up on def.
            int attTagType = BerCodec.readTagType(iterator);
            int attId = BerCodec.readTagNumber(iterator, contentsCursor);
            AttributeDefinition attr = def.getAttributeDefinition(attId);
            // Ids that def does not define are skipped whole, so data carrying attributes this
            // target lacks still decodes.
            if (attr != null) {
                reader.setTagType(attTagType);

                // The shared AttrReader gets this attribute's tag type before def reads through
                // it; a nonzero result aborts the sequence with the attribute's name.
                if (def.readAttribute(reader, attId) != 0) {
                    throw new IOException("Error manipulating attribute: "
                            + attr.name());
                }
                // Adding the reader's count keeps hasMore in step with the bytes the attribute
                // consumed.
                contentsCursor.bytesRead += reader.getBytesRead();
            } else {
                skipElement(iterator, attTagType, contentsCursor);
            }

        }
        container.close(contentsCursor.bytesRead);

        return 0;
    }

    /**
     * Opens the choice container and decodes at most one alternative. Unless the untagged flag is
     * set, the alternative sits inside a context-specific wrapper. That wrapper must have tag
     * number 0 and is opened as its own container with its own cursor. An empty container or
     * wrapper leaves def without a selection.
     */
    public static void decodeChoiceValue(ByteBufferReader input, ChoiceElement containerField,
            int containerTagType, int containerTagProperties,
            BerCodec.BerCursor cursor)
            throws IOException {
        ContainerReader container = new ContainerReader(input, cursor);

        if (container.open(containerTagType) != 0) {
            throw new IOException("Bad tagtype for choice");
        }

        BerCodec.BerCursor contentsCursor = new BerCodec.BerCursor();

        // 0x10000: the choice is encoded without a wrapping tag
        boolean isUntaggedChosen = (containerTagProperties & 0x10000) != 0;

        if (!isUntaggedChosen) {
            int decodingTagType = BerCodec.readTagType(input);
            if (BerCodec.readTagClass(input) != 128) {
                throw new IOException("Bad tagclass for tagged choice");
            }
            int tagId = BerCodec.readTagNumber(input, contentsCursor);
            if (tagId != 0) {
                throw new IOException("Bad tagnumber for tagged choice");
            }

            ContainerReader taggedContainer =
                    new ContainerReader(input, contentsCursor);

            if (taggedContainer.open(decodingTagType) != 0) {
                throw new IOException("Bad tagtype for tagged choice");
            }
            BerCodec.BerCursor decodingCursor = new BerCodec.BerCursor();

            if (taggedContainer.hasMore(decodingCursor.bytesRead)) {
                decodeChoiceElement(input, containerField, decodingCursor);
            }
            taggedContainer.close(decodingCursor.bytesRead);
        } else if (container.hasMore(contentsCursor.bytesRead)) {
            decodeChoiceElement(input, containerField, contentsCursor);
        }

        container.close(contentsCursor.bytesRead);
    }

    public static void decodeArray(ByteBufferReader input, ArrayList<?> collection,
            int tagType,
            AttributeDefinition constituent,
            BerCodec.BerCursor cursor)
            throws IOException {
        // Items are added to collection without clearing it first. A Byte prototype sends the
        // whole array to decodeByteArray; any other prototype is decoded item by item through
        // ArrayElementCodec, which receives the prototype for each item.
        Object convertToNull = constituent.getPrototype();

        if (collection == null) {
            throw new IllegalArgumentException("Decoding null array");
        }
        if (convertToNull == null) {
            throw new IllegalArgumentException("Null array constituent");
        }
        if (convertToNull instanceof Byte) {
            decodeByteArray(input, (ArrayList<Byte>)collection, tagType,
                         constituent.getDatatype(), constituent.isBaseProto(),
                         cursor);
            return;
        }

        ContainerReader container = new ContainerReader(input, cursor);

        if (container.open(tagType) != 0) {
            throw new IOException("Bad tagtype for array");
        }

        ArrayElementCodec decoder = new ArrayElementCodec(input, true, constituent);
        // hasMore gets the codec's running byte count, which grows as each item is decoded.
        while (container.hasMore(decoder.getBytesRead())) {
            ((ArrayList<Object>)collection).add(decoder.decodeElement(convertToNull));
        }

        container.close(decoder.getBytesRead());
    }

    public static void decodeArrayField(ByteBufferReader iterator,
            ArrayField field,
            int tagType, AttributeDefinition constituent,
            BerCodec.BerCursor cursor) throws IOException {
        // A Byte prototype with datatype 0, 2, 3 or 4 is read as a flat byte run. Other byte
        // datatypes and every other prototype go through the container path, where
        // ArrayField.addElement decodes each item and any nonzero result throws.
        Object convertToNull = constituent.getPrototype();

        if (field == null) {
            throw new IllegalArgumentException("Decoding null array");
        } else if (convertToNull instanceof Byte) {
            switch (constituent.getDatatype()) {
                case 0:

                // Fall through
                case 2:

                // Fall through
                case 3:

                // Fall through
                case 4:
                    decodeByteArray(iterator, (ArrayList<Byte>)field.getValues(), tagType,
                                 constituent.getDatatype(), constituent.isBaseProto(), cursor);
                    return;

                default:
            }
        }

        ContainerReader container = new ContainerReader(iterator, cursor);

        if (container.open(tagType) != 0) {
            throw new IOException("Bad tagtype for array");
        }

        ArrayElementCodec arrayElementCodec = new ArrayElementCodec(iterator, true, constituent);

        while (container.hasMore(arrayElementCodec.getBytesRead())) {
            int result = field.addElement(arrayElementCodec);
            if (result != 0) {
                throw new IOException("Failed to decode array element: " + constituent.name());
            }
        }

        container.close(arrayElementCodec.getBytesRead());
    }

    /**
     * Returns the tag type inside a nillable wrapper, or -1 when the wrapper is empty. A wrapper
     * is empty when it has a definite length of 0, or an indefinite length (-1) whose next byte is
     * 0, the start of the terminator. A non-empty wrapper must hold a context-specific tag with
     * number 0. Callers test for tag >= 0 and read the end marker themselves.
     */
    public static int decodeNillableTag(ByteBufferReader iterator, int tagType,
            BerCodec.BerCursor cursor) throws IOException {
        if (tagType != 32) {
            throw new IOException("Unexpected tagtype");
        }

        long containerLength = BerCodec.readLength(iterator, cursor);

        if (containerLength > 0
                || (containerLength == -1 && iterator.peekByte() != 0)) {
            if (BerCodec.readTagClass(iterator) != 128) {
                throw new IOException("Unexpected tagclass");
            }

            int tagNumber = BerCodec.readTagType(iterator);

            if (BerCodec.readTagNumber(iterator, cursor) != 0) {
                throw new IOException("Nonzero tag number for nillable");
            }

            return (tagNumber);
        }

        return ((int) -1);
    }

    /**
     * Consumes one element whose tag has already been read and adds the bytes it skips to the
     * given cursor. A definite length is skipped in one step; an indefinite length is accepted
     * only for tag type 32.
     */
    public static void skipElement(ByteBufferReader decoder, int typeTag, BerCodec.BerCursor parentIndefContainer) throws IOException {
        int typeLength = (int) BerCodec.readLength(decoder, parentIndefContainer);
        // -1: indefinite length
        if(typeLength != -1) {
            decoder.skip(typeLength);
            parentIndefContainer.bytesRead += typeLength;
            return;
        }

        if(typeTag != 32) {
            throw new IOException("Bad tag type for skip");
        }

        boolean hasMoreElements = (decoder.peekByte() != 0);
        // Each nested element's tag is read here and its body skipped by recursion, so nesting
        // depth sets recursion depth. The loop stops at the 0 byte that begins the terminator.
        while(hasMoreElements) {
            int tagType = BerCodec.readTagType(decoder);
            BerCodec.readTagNumber(decoder, parentIndefContainer);
            skipElement(decoder, tagType, parentIndefContainer);
            hasMoreElements = (decoder.peekByte() != 0);
        }

        // We've reached the null terminator
        BerCodec.readEndOfContents(decoder, parentIndefContainer);
    }

    /**
     * Takes the length as the byte count and boxes each byte into possCopy, appending to what is
     * already there; a length of 0, or -1 for indefinite, adds nothing. Unlike the other array
     * path, no container is opened.
     */
    private static void decodeByteArray(ByteBufferReader iterator,
            ArrayList<Byte> possCopy,
            int tagType, int tagProperties,
            boolean isBase,
            BerCodec.BerCursor cursor)
            throws IOException {
        byte result;

        if (tagType != 0) {
            throw new IOException("Bad tag for byte array");
        }

        long numElements = BerCodec.readLength(iterator, cursor);
        for (long i = 0; i < numElements; ++i) {
            result = BerCodec.readByte(iterator, cursor, isBase);
            possCopy.add(Byte.valueOf(result));
        }
    }

    /**
     * Reads one context-specific tag whose number picks the alternative from definition; an
     * unknown number is skipped and no selection is made.
     */
    private static void decodeChoiceElement(ByteBufferReader input, ChoiceElement definition,
            BerCodec.BerCursor contentsCursor) throws IOException {
        if (BerCodec.readTagClass(input) != 128) {
            throw new IOException("Bad tagclass for choice");
        }

        int decodingTagType = BerCodec.readTagType(input);
        int tagId = BerCodec.readTagNumber(input, contentsCursor);
        AttributeDefinition option = definition.getSelectionDefinition(tagId);

        if (option != null) {
            AttrReader reader = new AttrReader(input);
            reader.setTagType(decodingTagType);

            // The selection must be made before decodeSelection so the value is read into the chosen
            // option.
            if (definition.selectById(tagId) != 0) {
                throw new IOException("Could not make selection for choice");
            }

            if (definition.decodeSelection(reader) != 0) {
                throw new IOException("Error manipulating choice");
            }

            // The alternative's bytes go to the caller's cursor so its container sees them in
            // hasMore.
            contentsCursor.bytesRead += reader.getBytesRead();
        } else {
            skipElement(input, decodingTagType, contentsCursor);
        }
    }
}
