package com.zentaro.blpapi.impl;

/**
 * Epoch of the binary BER date forms.
 */
final class DatetimeOffsets {
    /** DateMath.daysFromCivil(1970, 1, 1): wire day 0 is 1970-01-01. */
    static final int DAY_OFFSET = 719468;

    private DatetimeOffsets() {
    }
}
