/*
 * Parses ISO 8601 style date, time and date-time text into a Datetime, and formats a Datetime back
 * into that text. Parsing walks a StringCharacterIterator through parseDatePart, parseTimePart and
 * parseZone. Each reads digit runs with parseUnsignedInt and checks the expected separator, and
 * the first mismatch returns false, possibly after dest was partly updated. Formatting appends to
 * a caller's StringBuilder: the append methods can be chained, and the format methods wrap them in
 * a fresh builder.
 */
package com.zentaro.blpapi.impl.infr.util;

import com.zentaro.blpapi.Datetime;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class DatetimeFormatter {
    /**
     * Splits at the first 'T': the date iterator covers only the text before it and the time
     * iterator starts just after it. Text without 'T' fails before dest is touched, while a
     * failing time part leaves the already parsed date in dest.
     */
    public static boolean parseDateTime(String iso, Datetime dest)
    {
        // Find the index of the 'T' separator.
        int p = iso.indexOf('T');
        if (p < 0)
            return false;

        // Parse the date portion.
        StringCharacterIterator date = new StringCharacterIterator(iso, 0, p, 0);
        if (!parseDatePart(date, dest))
            return false;

        // Parse the time portion.
        StringCharacterIterator time = new StringCharacterIterator(iso, p + 1, iso.length(), p + 1);
        if (!parseTimeWithZone(time, dest))
            return false;

        return true;
    }

    /**
     * Accepts a date followed directly by an optional zone, as YYYY-MM-DD+hh:mm or YYYY-MM-DDZ;
     * with nothing after the day only the date is set.
     */
    public static boolean parseDate(String iso, Datetime dest)
    {
        StringCharacterIterator date = new StringCharacterIterator(iso);
        if (!parseDateWithZone(date, dest))
            return false;
        return true;
    }

    /**
     * Accepts hh:mm:ss with an optional fraction and zone, the same form as the time half of
     * parseDateTime.
     */
    public static boolean parseTime(String iso, Datetime dest)
    {
        StringCharacterIterator time = new StringCharacterIterator(iso);
        if (!parseTimeWithZone(time, dest))
            return false;
        return true;
    }

    public static String formatDateTime(Datetime dt)
    {
        StringBuilder sb = new StringBuilder(19 + 12 + 4 + 4);
        appendDateTime(sb, dt);
        return sb.toString();
    }

    public static void appendDateTime(StringBuilder on, Datetime dt)
    {
        appendDateTimeNoZone(on, dt);
        appendZone(on, dt);
    }

    public static void appendDateTimeNoZone(StringBuilder on, Datetime dt)
    {
        appendZeroPadded(on, dt.year(), 4);
        on.append('-');
        appendZeroPadded(on, dt.month(), 2);
        on.append('-');
        appendZeroPadded(on, dt.dayOfMonth(), 2);
        on.append('T');
        appendTime(on, dt);
    }

    public static String formatDateWithZone(Datetime dt)
    {
        StringBuilder sb = new StringBuilder(10 + 4 + 2);/* YYYY-MM-DD */
                                                           /* +HH:MM */
        appendDateWithZone(sb, dt);
        return sb.toString();
    }

    public static void appendDateWithZone(StringBuilder on, Datetime dt)
    {
        appendDate(on, dt);
        appendZone(on, dt);
    }

    public static String formatDate(Datetime dt)
    {
        StringBuilder sb = new StringBuilder(10);
        appendDate(sb, dt);
        return sb.toString();
    }

    public static void appendDate(StringBuilder on, Datetime dt)
    {
        appendZeroPadded(on, dt.year(), 4);
        on.append('-');
        appendZeroPadded(on, dt.month(), 2);
        on.append('-');
        appendZeroPadded(on, dt.dayOfMonth(), 2);
    }

    public static String formatTimeWithZone(Datetime dt)
    {
        StringBuilder sb = new StringBuilder(19);
        appendTimeWithZone(sb, dt);
        return sb.toString();
    }

    public static void appendTimeWithZone(StringBuilder on, Datetime dt)
    {
        appendTime(on, dt);
        appendZone(on, dt);
    }

    public static String formatTime(Datetime dt)
    {
        StringBuilder sb = new StringBuilder(19);
        appendTime(sb, dt);
        return sb.toString();
    }

    /**
     * The fraction is picoseconds with whole groups of three trailing zeros removed. 123000000000
     * divides down to 123 with precision 3, giving .123, while 1500000 stops at 1500 with
     * precision 9, giving .000001500.
     */
    public static void appendTime(StringBuilder on, Datetime dt)
    {
        appendZeroPadded(on, dt.hour(), 2);
        on.append(':');
        appendZeroPadded(on, dt.minute(), 2);
        on.append(':');
        appendZeroPadded(on, dt.second(), 2);
        on.append('.');
        long picosecs = dt.picosecond();
        int precision = 12;
        // Drop trailing groups of three zero digits.
        while (picosecs != 0 && picosecs % 1000 == 0) {
            picosecs /= 1000;
            precision -= 3;
        }
        // A zero fraction never enters the loop, so it is written as .000.
        if (picosecs == 0)
            precision = 3; // Minimum fraction precision is milliseconds.
        appendZeroPadded(on, picosecs, precision);
    }

    /**
     * Writes the zone only when dt.hasParts(1) is true, as a sign and then hh:mm of the absolute
     * offset: -330 minutes becomes -05:30 and 0 becomes +00:00.
     */
    public static void appendZone(StringBuilder on, Datetime dt)
    {
        if (dt.hasParts(1)) {
            short tzmins = dt.timezoneOffsetMinutes();
            if (tzmins < 0) {
                tzmins = (short)-tzmins;
                on.append('-');
            }
            else
                on.append('+');
            appendZeroPadded(on, tzmins / 60, 2);
            on.append(':');
            appendZeroPadded(on, tzmins % 60, 2);
        }
    }

    /**
     * After the day, any remaining character must start a zone; anything other than Z, z, + or -
     * makes the parse fail.
     */
    private static boolean parseDateWithZone(StringCharacterIterator instr,
            Datetime dest)
    {
        if (!parseDatePart(instr, dest)) {
            return false;
        }

        // Check if time zone is present.
        if (instr.current() != CharacterIterator.DONE) {
            if (!parseZone(instr, dest))
                return false;
        }
        return true;

    }

    /**
     * Reads year, month and day as digit runs separated by '-', each cast to short, and an empty
     * run reads as 0. When all three equal 1, the setters are skipped and dest's date fields stay
     * as they were.
     */
    private static boolean parseDatePart(StringCharacterIterator instr,
            Datetime dest)
    {
        short y = (short)parseUnsignedInt(instr, Integer.MAX_VALUE);
        if (instr.current() != '-')
            return false;
        instr.next();

        short M = (short)parseUnsignedInt(instr, Integer.MAX_VALUE);
        if (instr.current() != '-')
            return false;
        instr.next();

        short d = (short)parseUnsignedInt(instr, Integer.MAX_VALUE);
        if (y != 1 || M != 1 || d != 1) {
            dest.setYear(y);
            dest.setMonth(M);
            dest.setDayOfMonth(d);
        }

        return true;
    }

    private static boolean parseTimeWithZone(
            StringCharacterIterator instr, Datetime dest)
    {
        if (!parseTimePart(instr, dest))
            return false;
        // Check if time zone is present.
        if (instr.current() != CharacterIterator.DONE) {
            if (!parseZone(instr, dest))
                return false;
        }

        return true;
    }

    /**
     * Parses hh:mm:ss and an optional '.' fraction that parseFraction scales to picoseconds. When
     * the result is hour 24 with zero minute, second and fraction, dest's time fields are left
     * unchanged.
     */
    private static boolean parseTimePart(StringCharacterIterator instr,
            Datetime dest)
    {
        short h = (short)parseUnsignedInt(instr, Integer.MAX_VALUE);
        if (instr.current() != ':')
            return false;
        instr.next();

        short m = (short)parseUnsignedInt(instr, Integer.MAX_VALUE);
        if (instr.current() != ':')
            return false;
        instr.next();

        short s = (short)parseUnsignedInt(instr, Integer.MAX_VALUE);
        long fraction = 0;
        if (instr.current() == '.') {
            instr.next();
            // Normalize fraction.
            fraction = parseFraction(instr, 12);
            // Ignore additional digits in fraction.
            char ch = instr.current();
            // Digits past the twelfth are consumed and dropped, so the zone check that follows
            // starts at the next non-digit.
            while (ch != CharacterIterator.DONE && Character.isDigit(ch))
                ch = instr.next();
        }
        if (h != 24 || m != 0 || s != 0 || fraction != 0) {
            dest.setHour(h);
            dest.setMinute(m);
            dest.setSecond(s);
            dest.setPicosecond(fraction);
        }
        return true;
    }

    /**
     * Z or z sets offset 0 without reading further; otherwise a sign, hours, ':' and minutes are
     * required, so +05:30 stores 330 and -05:30 stores -330.
     */
    private static boolean parseZone(StringCharacterIterator instr,
            Datetime dest)
    {
        // Parse time zone.
        int sign = 1;
        if (instr.current() == 'Z' || instr.current() == 'z') {
            dest.setTimezoneOffsetMinutes((short)0);
            return true;
        }
        else if (instr.current() == '+') {
            sign = 1;
        }
        else if (instr.current() == '-') {
            sign = -1;
        }
        else
            return false;
        instr.next();
        short tzh = (short)parseUnsignedInt(instr, Integer.MAX_VALUE);
        if (instr.current() != ':')
            return false;
        instr.next();
        short tzm = (short)parseUnsignedInt(instr, Integer.MAX_VALUE);
        dest.setTimezoneOffsetMinutes((short)(sign * (tzh * 60 + tzm)));
        return true;
    }

    /**
     * Reads at most precision digits, then multiplies by ten for each digit short of precision.
     * With precision 12, the input 5 gives 500000000000 and 123 gives 123000000000; no digits
     * gives 0.
     */
    private static long parseFraction(StringCharacterIterator s, int precision)
    {
        // Parse up to 'precision' decimal places.
        long i = 0;
        int digits = 0;
        char ch = s.current();
        while (ch != CharacterIterator.DONE && digits < precision) {
            int digit = Character.digit(ch, 10);
            if (digit < 0)
                break;
            i = i * 10 + digit;
            ch = s.next();
            ++digits;
        }

        // Normalize the fraction.
        for (; digits < precision; ++digits)
            i *= 10;

        return i;
    }

    /**
     * Accumulates consecutive decimal digits up to maxDigits and leaves the iterator on the first
     * non-digit; with no digits it returns 0, so only the separator check after it can fail.
     */
    private static int parseUnsignedInt(StringCharacterIterator s, int maxDigits)
    {
        int i = 0;
        int digits = 0;
        char ch = s.current();
        while (ch != CharacterIterator.DONE && digits < maxDigits) {
            int digit = Character.digit(ch, 10);
            if (digit < 0)
                break;
            i = i * 10 + digit;
            ch = s.next();
            ++digits;
        }
        return i;
    }

    /**
     * Appends width zeros, then overwrites them from the right with value's digits, so 7 at width
     * 2 gives 07. Digits above width are dropped, as 12345 at width 4 gives 2345. A negative value
     * leaves the zeros and returns false, which callers here ignore.
     */
    private static boolean appendZeroPadded(StringBuilder on, long value,
            int width)
    {
        for (int i = 0; i < width; ++i) {
            on.append('0');
        }
        if(value < 0)
            return false;
        
        for (int i = on.length() - 1; i >= 0 && width > 0; --width, value /=
                10, --i) {
            on.setCharAt(i, Character.forDigit((int)(value % 10), 10));
        }
        return true;
    }

};
