package com.zentaro.blpapi.impl.infr.util;

public class DateMath {

    public static class DateParts {
        public final int year;
        public final int month;
        public final int day;
        public DateParts(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }
    
    // Month lengths for a year starting on March 1.
    private static final int[] DAYS_IN_MONTH = new int[] {
            31,
            30,
            31,
            30,
            31,
            31,
            30,
            31,
            30,
            31,
            31,
            29
    };
    private static final int[] CUMULATIVE_DAYS = new int[12];
    static {
        CUMULATIVE_DAYS[0] = 0;
        for (int i = 0; i < 11; ++i) {
            CUMULATIVE_DAYS[i+1] = CUMULATIVE_DAYS[i] + DAYS_IN_MONTH[i];
        }
    }
    private static final int[] MONTH_OF_DAY = new int[366];
    static {
        int n=0;
        for (int i = 0; i < 12; ++i) {
            for(int j = 0; j < DAYS_IN_MONTH[i]; ++j) {
                MONTH_OF_DAY[n++] = i;
            }
        }
    }

    /*
     * Counts days, with years taken to start on March 1 so that the
     * leap day falls at the end of the year.
     */
    public static int daysFromCivil(int year, int month, int day)
    {
        if (month < 3) {
            --year;
            month += 12;
        }
        month -= 3;
        return (year/400) * 146097
                + (year%400/100) * 36524
                + (year%100/4)   * 1461
                + (year%4)       * 365
                + CUMULATIVE_DAYS[month] + day - 1;
    }

    public static DateParts civilFromDays(int days)
    {
        // Whole 400-year cycles of 146097 days each.
        int year = 400 * (days / 146097);
        int dayOfEra = days % 146097;
        int dayOfYear;

        if (dayOfEra == 146096) {
            // Last day of a 400-year cycle: the leap day of its final year.
            year += 399;
            dayOfYear = 365;
        }
        else {
            year += 100 * (dayOfEra / 36524);
            dayOfEra %= 36524;
            year += 4 * (dayOfEra / 1461);
            dayOfEra %= 1461;

            if (dayOfEra == 1460) {
                // Last day of a 4-year cycle: the leap day of its final year.
                year += 3;
                dayOfYear = 365;
            }
            else {
                year += dayOfEra / 365;
                dayOfYear = dayOfEra % 365;
            }
        }
        // Month counted from March as 0, then shifted to calendar months,
        // moving January and February into the following year.
        int month = MONTH_OF_DAY[dayOfYear];
        int dayOfMonth = dayOfYear - CUMULATIVE_DAYS[month];
        dayOfMonth += 1;
        month += 3;
        if (month > 12) {
            year += 1;
            month -= 12;
        }
        return new DateParts(year, month, dayOfMonth);
    }

}
