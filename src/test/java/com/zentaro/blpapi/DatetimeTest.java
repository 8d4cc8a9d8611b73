/*
 * Checks Datetime validity rules and the ISO text that toString builds from the parts that are
 * set, and builds a Datetime from a Calendar. It also checks equality and hash codes over set
 * parts.
 */
package com.zentaro.blpapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import org.junit.jupiter.api.Test;

/** Datetime parts, their validity and their ISO text. */
class DatetimeTest {

    @Test
    void validityFollowsTheCalendarAndTheSetParts() {
        // Leap-year rule: 2024 is divisible by 4; 1900 is a century not divisible by 400, so it
        // fails; 2000 passes.
        assertTrue(new Datetime(2024, 2, 29).isValid());
        assertFalse(new Datetime(2023, 2, 29).isValid());
        assertFalse(new Datetime(1900, 2, 29).isValid());
        assertTrue(new Datetime(2000, 2, 29).isValid());
        assertFalse(new Datetime(2024, 4, 31).isValid());
        assertFalse(new Datetime(2024, 13, 1).isValid());
        // 24:00:00.000 is accepted as the end of the day, but any later time with hour 24 is not.
        assertTrue(new Datetime(24, 0, 0, 0).isValid());
        assertFalse(new Datetime(24, 0, 1, 0).isValid());
        assertFalse(new Datetime(0, 0, 0, 1000).isValid());
        Datetime dayOnly = new Datetime();
        dayOnly.setDayOfMonth(31);
        assertTrue(dayOnly.isValid(), "without a month any day up to 31 passes");
        Datetime tz = new Datetime(12, 0, 0, 0);
        // Offsets must stay within one day in either direction: -1439 passes and 1440 fails.
        tz.setTimezoneOffsetMinutes(-1439);
        assertTrue(tz.isValid());
        tz.setTimezoneOffsetMinutes(1440);
        assertFalse(tz.isValid());
    }

    @Test
    void partsDecideTheTextForm() {
        Datetime date = new Datetime(2024, 3, 5);
        assertEquals("2024-03-05", date.toString());
        date.setTimezoneOffsetMinutes(-90);
        // -90 minutes is written as -01:30.
        assertEquals("2024-03-05-01:30", date.toString());

        Datetime time = new Datetime(9, 5, 7, 250);
        assertEquals("09:05:07.250", time.toString());
        // Setting picoseconds replaces the 250 milliseconds. 1,500,000 ps is 1.5 microseconds, so
        // nine fraction digits are shown; 7 ps needs all twelve.
        time.setPicosecond(1_500_000L);
        assertEquals("09:05:07.000001500", time.toString());
        time.setPicosecond(7L);
        assertEquals("09:05:07.000000000007", time.toString());

        Datetime full = new Datetime();
        // 330 minutes is written as +05:30.
        full.setDatetimeTz(2024, 12, 31, 23, 59, 58, 0, 330);
        assertEquals("2024-12-31T23:59:58.000+05:30", full.toString());
    }

    @Test
    void calendarFieldsAndEqualityByParts() {
        Calendar cal = new GregorianCalendar(new SimpleTimeZone(-5 * 3600_000, "X"));
        // Clearing first keeps unset fields from taking the current time; the zone's -5 hours is
        // shown as -05:00.
        cal.clear();
        cal.set(2021, Calendar.JULY, 4, 18, 30, 15);
        cal.set(Calendar.MILLISECOND, 9);
        assertEquals("2021-07-04T18:30:15.009-05:00", new Datetime(cal).toString());

        Datetime a = new Datetime(2024, 1, 2);
        Datetime b = new Datetime(2024, 1, 2);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        b.setTimezoneOffsetMinutes(0);
        assertNotEquals(a, b, "a zone of +00:00 is a part, unlike no zone");
    }
}
