package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zentaro.blpapi.CorrelationID;

import java.io.IOException;
import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

/**
 * Correlation id bookkeeping of a session, and the status record of responses as a Result.
 */
class RequestStatusTest {

    @Test
    void duplicateCorrelationIdsAreRefused() {
        CorrelationRegistry registry = new CorrelationRegistry();
        Object first = new Object();
        assertEquals(0, registry.add(new CorrelationID("req"), first));
        assertEquals(-1, registry.add(new CorrelationID("req"), new Object()));
        assertSame(first, registry.remove(new CorrelationID("req")).userData());
        assertNull(registry.remove(new CorrelationID("req")));
        assertEquals(0, registry.register(new CorrelationID("req"), first));
    }

    /** Sends the status inside a ResultCodeResponse and decodes it on the other side. */
    private static Result roundTrip(ResultCodeResponse sent) throws IOException {
        DataWriter writer = new DataWriter();
        MessageEncoder.encode(writer, sent);
        ByteBuffer payload = ByteBuffer.allocate(writer.size());
        for (ByteBuffer b : writer.getBuffers()) {
            payload.put(b.duplicate());
        }
        ResultCodeResponse received = new ResultCodeResponse();
        ResponseDecoder.decode(new ByteBufferReader(payload.flip()), received);
        return new Result(received.getResultCode());
    }

    @Test
    void statusSurvivesTheWireAndBecomesAResult() throws IOException {
        ResultCodeResponse sent = new ResultCodeResponse();
        ResponseStatus status = sent.getResultCode();
        status.setCode(ResponseCode.TIMEOUT);
        status.setSource("svc");
        status.setSubcategory("slow");
        status.setDescription("timed out");
        Result result = roundTrip(sent);
        assertEquals(ResponseCode.TIMEOUT.toInt(), result.getResultCode());
        assertEquals("svc", result.getSource());
        assertEquals("slow", result.getDetail());
        assertEquals("timed out", result.getDescription());

        status.setCode(ResponseCode.SUCCESS);
        assertFalse(roundTrip(sent).isError());
        assertEquals(ResponseCode.UNCLASSIFIED, ResponseCode.fromInt(99));
    }
}
