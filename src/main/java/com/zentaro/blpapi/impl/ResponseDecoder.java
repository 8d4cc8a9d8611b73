/*
 * Decodes a single tagged BER value from the reader into an existing object. It reads the tag
 * class and number first, then passes the value to the sequence decoder for an Encodable or to the
 * choice decoder for a ChoiceElement. An UncheckedIOException thrown inside is unwrapped, so
 * callers see only IOException.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Decodes one top-level BER value into a sequence or choice, without resetting the target first.
 */
public final class ResponseDecoder {

    private ResponseDecoder() {
    }

    public static void decode(ByteBufferReader in, Request2 target) throws IOException {
        try {
            BerCodec.BerCursor cursor = new BerCodec.BerCursor();
            int tagType = BerCodec.readTagType(in);
            BerCodec.readTagNumber(in, cursor);
            if (target instanceof Encodable) {
                // A nonzero result from the sequence decoder becomes an IOException; the choice
                // decoder's result is not checked.
                if (BerDecoder.decodeSequenceValue(in, (Encodable) target, tagType, 0, cursor) != 0) {
                    throw new IOException("Failed to decode " + target.getClass().getSimpleName());
                }
            } else if (target instanceof ChoiceElement) {
                BerDecoder.decodeChoiceValue(in, (ChoiceElement) target, tagType, 0, cursor);
            } else {
                throw new IOException("not a complex type: " + target);
            }
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}
