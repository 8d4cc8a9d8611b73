package com.zentaro.blpapi.impl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Turns a request label into the option packets that go with a request.
 */
public final class FeatureUsageBuilder {

    /**
     * Option type of the packet that carries a label.
     */
    private static final int LABEL_TYPE = 24;

    private FeatureUsageBuilder() {
    }

    /**
     * Returns a fresh, mutable list: empty for a null or empty label, otherwise one packet holding
     * the label as UTF-8 bytes, zero-padded to whole words.
     */
    public static ArrayList<PacketHeader> parseFeatures(String label) {
        ArrayList<PacketHeader> features = new ArrayList<PacketHeader>();
        if (label == null || label.isEmpty()) {
            return features;
        }
        byte[] text = label.getBytes(StandardCharsets.UTF_8);
        int words = (text.length + 3) / 4;
        byte[] data = new byte[words * 4];
        System.arraycopy(text, 0, data, 0, text.length);
        features.add(new RawPacket(LABEL_TYPE, data, words));
        return features;
    }
}
