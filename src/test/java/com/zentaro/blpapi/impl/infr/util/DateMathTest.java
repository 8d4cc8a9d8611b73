package com.zentaro.blpapi.impl.infr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import org.junit.jupiter.api.Test;

/** The calendar rule that datetime values on the wire rest on, checked against java.time. */
class DateMathTest {

    private static final int EPOCH = DateMath.daysFromCivil(1970, 1, 1);

    @Test
    void daysAndCivilDatesAgreeWithTheGregorianCalendar() {
        // Two whole 400-year cycles, so every century and leap-day branch is crossed.
        for (long epochDay = -200_000; epochDay < 100_000; epochDay += 1) {
            LocalDate d = LocalDate.ofEpochDay(epochDay);
            int days = DateMath.daysFromCivil(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
            assertEquals(epochDay, days - EPOCH, d.toString());
            DateMath.DateParts p = DateMath.civilFromDays(days);
            assertEquals(d, LocalDate.of(p.year, p.month, p.day));
        }
    }
}
