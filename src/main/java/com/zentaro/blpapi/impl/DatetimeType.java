package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

/**
 * Which parts a BER datetime value carries.
 */
enum DatetimeType {
    DATETIME, DATE, TIME;

    /** DATE and TIME map to themselves; anything else, or null, is a full DATETIME. */
    static DatetimeType of(Schema.Datatype datatype) {
        if (datatype == Schema.Datatype.DATE) {
            return DATE;
        }
        if (datatype == Schema.Datatype.TIME) {
            return TIME;
        }
        return DATETIME;
    }
}
