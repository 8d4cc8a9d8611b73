package com.zentaro.blpapi.impl.infr.util;

import java.util.Arrays;
import java.util.Base64;

/**
 * Turns a binary record into one text line: Base64 followed by a newline.
 */
final class Encoder {

    private Encoder() {
    }

    static byte[] encode(byte[] data) {
        byte[] text = Base64.getEncoder().encode(data);
        byte[] line = Arrays.copyOf(text, text.length + 1);
        line[text.length] = '\n';
        return line;
    }
}
