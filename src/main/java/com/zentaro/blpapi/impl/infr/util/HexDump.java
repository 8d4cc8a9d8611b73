/*
 * Formats part of a byte array as hex dump lines for log text.
 */
package com.zentaro.blpapi.impl.infr.util;

/**
 * Hex dump text for log messages: lines of 16 bytes with offset, hex pairs and ASCII.
 */
public final class HexDump {
    public static final String NEWLINE = System.lineSeparator();
    public static final String PREFIX = "hex dump:" + NEWLINE;

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexDump() {
    }

    /** Appends data[from..to), clamped to the array. */
    public static void appendHex(StringBuilder sb, byte[] data, int from, int to) {
        from = Math.max(0, from);
        to = Math.min(data.length, to);
        // Sixteen bytes per line; if from is not below to after clamping, nothing is appended.
        for (int line = from; line < to; line += 16) {
            int end = Math.min(line + 16, to);
            // The offset is relative to from, zero-padded to eight hex digits, so from=5 gives
            // offsets 00000000, 00000010 and so on.
            String offset = Integer.toHexString(line - from);
            for (int i = offset.length(); i < 8; ++i) {
                sb.append('0');
            }
            sb.append(offset).append("  ");
            // Missing bytes on the last line become three spaces each, so the ASCII column lines
            // up.
            for (int i = line; i < line + 16; ++i) {
                if (i < end) {
                    // The masks keep negative bytes correct, so -1 prints "ff".
                    sb.append(DIGITS[(data[i] >> 4) & 0xF]).append(DIGITS[data[i] & 0xF]).append(' ');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ');
            for (int i = line; i < end; ++i) {
                // Only printable ASCII 0x20..0x7E is shown as itself; every other byte becomes
                // '.'.
                char c = (char) (data[i] & 0xFF);
                sb.append(c >= 0x20 && c < 0x7F ? c : '.');
            }
            sb.append(NEWLINE);
        }
    }
}
