/*
 * Looks up the address of a remote display through JNI methods and returns null when none is found
 * or the native side cannot be used. getDisplayIP loads the library on first use through
 * loadNativeLibrary, which tries this only on Windows. It picks a library named after the JVM's
 * data model, and checkNativeVersion accepts it only when its version string matches. Success is
 * remembered in nativeLoaded, while a failed load leaves it false, so the next call tries again.
 */
package com.zentaro.blpapi.impl.infr.util;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Utility class to get the IP address of the remote display.
 *  The actual work is done by a native library which is loaded on
 *  Windows only.
 *
 *  Returns null if no remote display is detected or the native library
 *  is not available.
 */
public final class DisplayIP {

    private static boolean nativeLoaded = false;
    private static final Logger logger = LogConfig.getLogger("blpapi." +
            DisplayIP.class.getSimpleName());

    private native static byte[] getDisplayIPNative(int addressType);

    private native static String getNativeLibraryVersion();

    /**
     * Must run after the library is loaded, since it calls into native code; on a mismatch it logs
     * the expected and found strings and rejects the library.
     */
    private static boolean checkNativeVersion(String libraryName) {

        if (!"3.8.0.0".equals(getNativeLibraryVersion())) {
            logger.warning("Native library '" + libraryName + "' found "
                    + "but has the wrong version.");
            logger.warning("Expected version: '"
                    + "3.8.0.0" + "' but found "
                    +"version: '" + getNativeLibraryVersion() + "'.");
            return false;
        }
        else {
            return true;
        }
    }

    private static boolean loadNativeLibrary() {

        boolean ok = false;
        String os;
        try {
            os = System.getProperty("os.name");
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Unable to determine current OS.", e);
            return false;
        }

        if (os.startsWith("Windows")) {
            String libraryName = null;
            try {
                // System.mapLibraryName adds the platform's library prefix and suffix, such as
                // .dll on Windows.
                String libraryNameBase = "blpapi_jni_"
                        + System.getProperty("sun.arch.data.model");
                libraryName = System.mapLibraryName(libraryNameBase);
            } catch (SecurityException e) {
                logger.log(Level.WARNING, "Could not determine 32/64 bit nature.", e);
            }   

            // Catching Throwable also covers link errors from the load or from the native version
            // call; each ends as a logged warning and a false result.
            try {
                if (libraryName != null) {
                    NativeLibraryLoader.load(libraryName, "/binlib");
                    ok = checkNativeVersion(libraryName);

                    if (ok) {
                        logger.fine("Loaded native library " + libraryName);
                    }
                    else {
                        logger.info("Native library not loaded.");
                    }
                }
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Fail to load " + libraryName, e);
            }
        }

        return ok;
    }

    public static InetAddress getDisplayIP(AddressType addressTypeToReturn) {

        if (!nativeLoaded) {
            nativeLoaded = loadNativeLibrary();
        }

        if (nativeLoaded) {
            try {
                // The native side returns null when it finds no remote display.
                // InetAddress.getByAddress accepts only 4- or 16-byte arrays and throws otherwise,
                // and the catch turns that into null.
                byte[] add = getDisplayIPNative(addressTypeToReturn.value());
                if (add == null) {
                    logger.fine("getDisplayIP did not detect a remote display");
                    return null;
                }
                
                InetAddress addr = InetAddress.getByAddress(add);
                logger.fine("getDisplayIP detected remote display of type " 
                        + addressTypeToReturn + " at: " + addr);
                return addr;
            } catch (Throwable t) {
                logger.log(Level.INFO, "Error while trying to get display IP.", t);
                return null;
            }
        }

        return null;
    }

    /**
     * Codes are passed unchanged to the native lookup through value().
     */
    public enum AddressType {
        
        ADDR_UNKNOWN(0), ADDR_LOCAL(1), ADDR_WTS_QUERYSESSIONINFORMATION(2),
        ADDR_WF_QUERYSESSIONINFORMATION(3);

        private int code;

        AddressType(int code) {
            this.code = code;
        }

        public int value() {
            return code;
        }

    }

}
