/*
 * Holds process-wide static values: two packet cache slots, feature-usage headers parsed once, and
 * a dead-peer timeout read from a JVM system property when the class initializes.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.util.ArrayList;
import java.util.logging.Logger;

public class SessionUtil {

    private static final Logger logger = LogConfig.getLogger("blpapi.SessionUtil");

    public static EntryListPacket sessionCacheA = null;
    public static EntryListPacket sessionCacheB = null;
    public static ArrayList<PacketHeader> featureUsageHeaders = FeatureUsageBuilder.parseFeatures(null);
    /**
     * Fixed at class initialization, so later changes to the property have no effect.
     */
    public static final int deadPeerTimeout = readDeadPeerTimeout();

    /**
     * Returns 0 when the property is absent, not an int, or negative; 0 itself is kept and
     * positive values pass through, e.g. "30" gives 30 and "-5" gives 0.
     */
    private static int readDeadPeerTimeout() {
        String timeout = System.getProperty("BLPAPI_DEAD_PEER_TIMEOUT");
        int ret = 0;
        try {
            if (timeout != null) {
                logger.info("Environment variable BLPAPI_DEAD_PEER_TIMEOUT = " + timeout);
                ret = Integer.parseInt(timeout);
                if (ret <= 0) {
                    if (ret < 0) {
                        throw new NumberFormatException();
                    }
                }
            }
        }
        catch (NumberFormatException ex) {
            logger.info("Property BLPAPI_DEAD_PEER_TIMEOUT cannot be parsed into positive integer.");
            ret = 0;
        }
        return ret;
    }
}
