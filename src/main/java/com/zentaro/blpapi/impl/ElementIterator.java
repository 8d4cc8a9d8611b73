/*
 * Steps through consecutive element headers inside a bounded region of a buffer and offers typed
 * reads of the current element's payload. open records the start offset, the region end and the
 * largest allowed payload, then reads the first header. next seeks past the current element and
 * reads the next one, stopping at the end offset or at a header whose payload cannot fit. The read
 * methods take bytes from the shared buffer at its current position, so they must follow the
 * payload's layout before moving on. readDatetime creates a Date and a Calendar on first use and
 * reuses them.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ElementIterator {
    public ElementIterator(ByteBufferReader buffer, int maxElementLength,
            int endOffset) {
        open(buffer, maxElementLength, endOffset);
    }

    public boolean isValid() {
        return valid;
    }

    public ElementHeader getElement() {
        return valid ? element : null;
    }

    public boolean next() {
        if (valid) {
            valid = advance();
            return valid;
        }
        else {
            return false;
        }
    }

    public void open(ByteBufferReader buffer, int maxElementLength,
            int endOffset) {
        this.buffer = buffer;
        this.maxElementLength = maxElementLength;
        this.endOffset = endOffset;
        elementOffset = buffer.position();
        // Clears any header left from an earlier region, so the first advance seeks with a fresh
        // header's length instead of a stale one.
        element.reset();
        valid = advance();
    }

    private boolean advance() {
        try {
            buffer.seek(elementOffset, element.length());

            // Reaching or passing endOffset ends the region; this is what keeps a nested iterator
            // inside its parent entry.
            if (buffer.position() >= endOffset)
                return false;

            elementOffset = buffer.position();
            element.reset();
            element.readFrom(buffer);
            int payloadLength = element.getPayloadLength();
            // A payload larger than the bytes left, or larger than maxElementLength, makes the
            // element and the iteration invalid.
            if (payloadLength > buffer.available()
                    || payloadLength > maxElementLength) {
                return false;
            }
        }
        catch (IOException e) {
            return false;
        }

        return true;
    }

    public char readChar() throws IOException {
        byte[] bytes = new byte[1];
        bytes[0] = buffer.readByte();
        // Decodes a single byte, so any byte above 0x7f is malformed UTF-8 and becomes the
        // replacement character.
        return (new String(bytes, "UTF-8")).charAt(0);
    }

    public short readShort() throws IOException {
        return buffer.readShort();
    }

    public int readInt() throws IOException {
        return buffer.readInt();
    }

    public long readLong() throws IOException {
        return buffer.readLong();
    }

    public float readFloat() throws IOException {
        return buffer.readFloat();
    }

    public double readDouble() throws IOException {
        return buffer.readDouble();
    }

    public String readString() throws IOException {
        // Reads the whole payload but keeps only the bytes before the first zero; a payload of
        // 'A','B',0,0 yields "AB", and one with no zero keeps every byte.
        if (element.getPayloadLength() > 0) {
            byte[] bytes = new byte[element.getPayloadLength()];
            buffer.read(bytes);
            int index;
            for (index = 0; index < bytes.length; ++index) {
                if (bytes[index] == 0) {
                    break;
                }
            }
            return (new String(bytes, 0, index, "UTF-8"));
        }
        else {
            return new String("");
        }
    }

    public Datetime readDate() throws IOException {
        Datetime d = decodeDate(buffer.readInt());
        return d;
    }

    public Datetime readTime() throws IOException {
        Datetime d = decodeTime(buffer.readInt());
        return d;
    }

    public boolean readBoolean() throws IOException {
        return (buffer.readByte() != 0);
    }

    public Datetime readDatetime() throws IOException {
        // Seconds are widened to long before multiplying by 1000, so large values do not overflow
        // int; the short that follows adds milliseconds.
        long time = (long) buffer.readInt() * 1000 + buffer.readShort();

        if (null == date) {
            date = new Date();
            calendar = Calendar
                    .getInstance(TimeZone.getTimeZone("UTC"));
        }

        date.setTime(time);
        calendar.setTime(date);

        short minutesOffset = buffer.readShort();
        // The calendar starts in UTC and is shifted by the offset, so its fields show local wall
        // time while the offset itself is stored on the result.
        calendar.add(Calendar.MINUTE, minutesOffset);
        Datetime dt = new Datetime(calendar);
        dt.setTimezoneOffsetMinutes(minutesOffset);
        return dt;
    }

    static public Datetime decodeDate(int encoded) {
        // The int packs year*10000 + month*100 + day; 1230405 yields year 123, month 4, day 5.
        int y = (int) (encoded / 10000);
        int m = (int) (encoded / 100) % 100;
        int d = (int) encoded % 100;
        return new Datetime(y, m, d);
    }

    static public Datetime decodeTime(int encoded) {
        // The int counts seconds; 3725 gives 1 hour, 2 minutes and 5 seconds. Hours are not
        // wrapped at 24.
        short hour = (short) (encoded / (60 * 60));
        int minutes = encoded % (60 * 60);
        short min = (short) (minutes / 60);
        short sec = (short) (minutes % 60);

        return new Datetime(hour, min, sec, 0);
    }

    /**
     * Seconds since the epoch as a UTC date and time with offset 0.
     */
    static public Datetime toDatetime(int epochSeconds) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Multiplying by 1000L makes the product a long, so any int value of seconds converts
        // without overflow.
        utc.setTimeInMillis(epochSeconds * 1000L);
        Datetime dt = new Datetime(utc);
        dt.setTimezoneOffsetMinutes(0);
        return dt;
    }

    private boolean valid;
    private ByteBufferReader buffer;
    /**
     * Allocated once and refilled by readFrom for each element.
     */
    private ElementHeader element = new ElementHeader();
    private int maxElementLength;
    private int endOffset;
    private int elementOffset;
    private Calendar calendar;
    private Date date;
}
