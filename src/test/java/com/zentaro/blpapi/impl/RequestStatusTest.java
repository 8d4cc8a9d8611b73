/*
 * Sends a ResponseStatus on the wire and reads it back as a Result, checking that code, source,
 * subcategory and description survive. It reuses the encode and decode helpers of
 * ProviderSubscriptionTest. It also checks that SUCCESS does not count as an error and that an
 * unknown integer code maps to UNCLASSIFIED.
 */
package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import org.junit.jupiter.api.Test;

/**
 * The status record of responses as a Result.
 */
class RequestStatusTest {

    /** Sends the status inside a ResultCodeResponse and decodes it on the other side. */
    private static Result roundTrip(ResultCodeResponse sent) throws IOException {
        // Encodes the whole response, decodes it into a fresh ResultCodeResponse and wraps only
        // its status record in a Result.
        return new Result(ProviderSubscriptionTest.decode(ProviderSubscriptionTest.encode(sent),
                new ResultCodeResponse()).getResultCode());
    }

    @Test
    void statusSurvivesTheWireAndBecomesAResult() throws IOException {
        ResultCodeResponse sent = new ResultCodeResponse();
        // The status object lives inside sent, so the changes below, and the later setCode, change
        // the message that is encoded.
        ResponseStatus status = sent.getResultCode();
        status.setCode(ResponseCode.TIMEOUT);
        status.setSource("svc");
        status.setSubcategory("slow");
        status.setDescription("timed out");
        Result result = roundTrip(sent);
        // Result holds the code as an int, so the enum is compared through toInt.
        assertEquals(ResponseCode.TIMEOUT.toInt(), result.getResultCode());
        assertEquals("svc", result.getSource());
        // The subcategory is read back through getDetail.
        assertEquals("slow", result.getDetail());
        assertEquals("timed out", result.getDescription());

        status.setCode(ResponseCode.SUCCESS);
        // The same message, now carrying SUCCESS, decodes to a Result that is not an error.
        assertFalse(roundTrip(sent).isError());
        // 99 is not a known code, so fromInt returns UNCLASSIFIED.
        assertEquals(ResponseCode.UNCLASSIFIED, ResponseCode.fromInt(99));
    }
}
