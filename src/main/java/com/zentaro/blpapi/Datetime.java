/*
 * Stores each part in its own field and records in the bitmask parts which parts have been set.
 * Each single-part setter writes its field and sets that part's bit, and the compound setters and
 * constructors only call those setters. Nothing clears a bit or a field, so a part that was never
 * set stays 0. isValid checks only the parts whose bits are set, and toString picks a format from
 * the bit groups that are present. equals and hashCode cover the bitmask and every field, so the
 * set of parts counts toward equality.
 */
package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.infr.util.DatetimeFormatter;

import java.util.Calendar;

/**
 * A date, a time of day, or both, with an optional timezone offset. Each part is present only
 * once it has been set; hasParts tells which are. The fraction of the second is kept in
 * picoseconds.
 */
public class Datetime {

    /** Part bits, tested by hasParts. */
    public static final int TIMEZONE    = 0x1;
    /**
     * Each part has one bit, and DATE and TIME combine three bits each, so hasParts(DATE) holds
     * only when year, month and day are all set; for example parts 0x6 (YEAR|MONTH) gives 0x6 &
     * 0xE = 0x6, which is not 0xE, so the result is false.
     */
    public static final int YEAR        = 0x2;
    public static final int MONTH       = 0x4;
    public static final int DAY         = 0x8;
    public static final int HOURS       = 0x10;
    public static final int MINUTES     = 0x20;
    public static final int SECONDS     = 0x40;
    public static final int FRACSECONDS = 0x80;
    public static final int DATE        = YEAR | MONTH | DAY;
    public static final int TIME        = HOURS | MINUTES | SECONDS;

    /**
     * A millisecond is 10^9 picoseconds, so 250 ms is stored as 250000000000; PICOS_PER_SECOND
     * (10^12) is the exclusive upper bound that isValid applies to the fraction.
     */
    private static final long PICOS_PER_MILLI = 1000000000L;
    private static final long PICOS_PER_SECOND = 1000000000000L;

    /**
     * Bitmask of the part constants above; a bit is set only by the matching setter.
     */
    private int parts;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private long picosecond;
    /**
     * Offset in minutes, kept as a short; setTimezoneOffsetMinutes casts its int argument down to
     * this type.
     */
    private short offset;

    /**
     * Creates a Datetime with no parts.
     */
    public Datetime() {
    }

    /**
     * Takes the date, the time to the millisecond and the timezone offset from the calendar's
     * fields.
     */
    public Datetime(Calendar calendar) {
        // Calendar.MONTH counts from 0, hence the +1. ZONE_OFFSET plus DST_OFFSET is in
        // milliseconds and dividing by 60000 gives minutes, so 3600000 + 3600000 becomes 120. This
        // sets every part bit, FRACSECONDS and TIMEZONE included.
        setDatetimeTz(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND),
                (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000);
    }

    /**
     * Creates a date.
     */
    public Datetime(int year, int month, int dayOfMonth) {
        setYear(year);
        setMonth(month);
        setDayOfMonth(dayOfMonth);
    }

    /**
     * Creates a time of day.
     */
    public Datetime(int hour, int minute, int second, int millisecond) {
        setHour(hour);
        setMinute(minute);
        setSecond(second);
        // PICOS_PER_MILLI is a long, so the product is computed in long and cannot overflow int:
        // 999 ms gives 999000000000, which is below 10^12.
        setPicosecond(millisecond * PICOS_PER_MILLI);
    }

    public int year() {
        return year;
    }

    public int month() {
        return month;
    }

    public int dayOfMonth() {
        return day;
    }

    public int hour() {
        return hour;
    }

    public int minute() {
        return minute;
    }

    public int second() {
        return second;
    }

    /**
     * @return the fraction of the second in picoseconds, from 0 to 10^12 - 1
     */
    public long picosecond() {
        return picosecond;
    }

    public short timezoneOffsetMinutes() {
        return offset;
    }

    /**
     * @return true if every part bit of mask is set
     */
    public boolean hasParts(int mask) {
        // All bits of mask must be set, not just one; hasParts(0) is always true.
        return (parts & mask) == mask;
    }

    public void setYear(int year) {
        this.year = year;
        parts |= YEAR;
    }

    public void setMonth(int month) {
        this.month = month;
        parts |= MONTH;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.day = dayOfMonth;
        parts |= DAY;
    }

    public void setHour(int hour) {
        this.hour = hour;
        parts |= HOURS;
    }

    public void setMinute(int minute) {
        this.minute = minute;
        parts |= MINUTES;
    }

    public void setSecond(int second) {
        this.second = second;
        parts |= SECONDS;
    }

    public void setPicosecond(long picosecond) {
        this.picosecond = picosecond;
        parts |= FRACSECONDS;
    }

    public void setTimezoneOffsetMinutes(int minutes) {
        // Only the low 16 bits of minutes are kept, and isValid later checks the stored short.
        this.offset = (short) minutes;
        parts |= TIMEZONE;
    }

    public void setDatetimeTz(int year, int month, int dayOfMonth, int hour, int minute,
            int second, int millisecond, int timezoneOffsetMinutes) {
        setDateTz(year, month, dayOfMonth, timezoneOffsetMinutes);
        setTimeTz(hour, minute, second, millisecond, timezoneOffsetMinutes);
    }

    public void setDateTz(int year, int month, int dayOfMonth, int timezoneOffsetMinutes) {
        setYear(year);
        setMonth(month);
        setDayOfMonth(dayOfMonth);
        setTimezoneOffsetMinutes(timezoneOffsetMinutes);
    }

    public void setTimeTz(int hour, int minute, int second, int millisecond,
            int timezoneOffsetMinutes) {
        setHour(hour);
        setMinute(minute);
        setSecond(second);
        setPicosecond(millisecond * PICOS_PER_MILLI);
        setTimezoneOffsetMinutes(timezoneOffsetMinutes);
    }

    /**
     * @return true if every part that is set is in range; hour 24 is allowed only as 24:00:00.0
     */
    public boolean isValid() {
        // A part whose bit is not set is skipped, so an empty Datetime is valid.
        if (hasParts(MONTH) && (month < 1 || month > 12)) {
            return false;
        }
        if (hasParts(DAY)) {
            int maxDay = 31;
            if (hasParts(MONTH)) {
                // A day with a month but no year is checked against year 2000, a leap year, so
                // February 29 passes.
                maxDay = daysInMonth(month, hasParts(YEAR) ? year : 2000);
            }
            if (day < 1 || day > maxDay) {
                return false;
            }
        }
        if (hasParts(HOURS)) {
            if (hour < 0 || hour > 24) {
                return false;
            }
            // Reads minute, second and picosecond even when their bits are not set; unset fields
            // are 0, so a lone hour of 24 passes.
            if (hour == 24 && (minute != 0 || second != 0 || picosecond != 0)) {
                return false;
            }
        }
        if (hasParts(MINUTES) && (minute < 0 || minute > 59)) {
            return false;
        }
        if (hasParts(SECONDS) && (second < 0 || second > 59)) {
            return false;
        }
        if (hasParts(FRACSECONDS) && (picosecond < 0 || picosecond >= PICOS_PER_SECOND)) {
            return false;
        }
        // 1439 is one minute short of a full day (24 * 60 = 1440).
        if (hasParts(TIMEZONE) && (offset < -1439 || offset > 1439)) {
            return false;
        }
        return true;
    }

    private static int daysInMonth(int month, int year) {
        switch (month) {
        case 2:
            // Gregorian rule: 1900 is not a leap year, while 2000 and 2024 are.
            boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
            return leap ? 29 : 28;
        case 4:
        case 6:
        case 9:
        case 11:
            return 30;
        default:
            return 31;
        }
    }

    /**
     * ISO 8601 text of the parts present: date and time, date only or time only, each followed
     * by the offset when it is set.
     */
    @Override
    public String toString() {
        // Any single bit of a group counts here, unlike hasParts. With only YEAR set the date form
        // is used, and with only FRACSECONDS set the time form. With neither group set, for
        // example only TIMEZONE, the full date-time form is used.
        boolean hasDate = (parts & DATE) != 0;
        boolean hasTime = (parts & (TIME | FRACSECONDS)) != 0;
        if (hasDate && !hasTime) {
            return DatetimeFormatter.formatDateWithZone(this);
        }
        if (hasTime && !hasDate) {
            return DatetimeFormatter.formatTimeWithZone(this);
        }
        return DatetimeFormatter.formatDateTime(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Datetime)) {
            return false;
        }
        Datetime other = (Datetime) o;
        // Parts are compared as well as values, so a date with TIMEZONE set to offset 0 differs
        // from the same date with no TIMEZONE bit.
        return parts == other.parts
                && year == other.year
                && month == other.month
                && day == other.day
                && hour == other.hour
                && minute == other.minute
                && second == other.second
                && picosecond == other.picosecond
                && offset == other.offset;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, using the usual multiply-by-31 combination, so
        // equal values get equal hashes.
        int h = parts;
        h = 31 * h + year;
        h = 31 * h + month;
        h = 31 * h + day;
        h = 31 * h + hour;
        h = 31 * h + minute;
        h = 31 * h + second;
        h = 31 * h + Long.hashCode(picosecond);
        h = 31 * h + offset;
        return h;
    }
}
