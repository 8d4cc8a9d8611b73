/*
 * Loads a native library into the JVM, first from directories listed in a system property and
 * otherwise by copying it out of a classpath resource into a fresh temp directory and loading that
 * copy. The temp directory is created once per class load with a random UUID name, cached, and
 * marked for deletion at exit; before it is created, directories with the same prefix last
 * modified over a minute ago are removed so copies left by earlier runs don't pile up. Two more
 * system properties turn off extraction and move the temp root.
 */
package com.zentaro.blpapi.impl.infr.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.MissingResourceException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeLibraryLoader {

    private static Logger log =
        LogConfig.getLogger("blpapi.NativeLibraryLoader");

    /**
     * Holds directories separated by File.pathSeparator, e.g. ':' on Unix-like systems.
     */
    private static String loadPathProperty =
        "com.zentaro.blpapi.native.loadpath";

    /**
     * Boolean.getBoolean is true only when the property equals "true" ignoring case; an absent
     * property leaves extraction on.
     */
    private static boolean disableJarExtract =
        Boolean.getBoolean("com.zentaro.blpapi.native.nojar");

    private static String tmpDirProperty =
        "com.zentaro.blpapi.native.tmpdir";

    /**
     * Read once at class initialization, so later changes to either property have no effect.
     */
    private static String tmpDir = System.getProperty(
        tmpDirProperty, System.getProperty("java.io.tmpdir"));

    private static String tmpPrefix = "BLPAPI_";

    /**
     * Randomized per class load so processes sharing the temp root get separate directories.
     */
    private static String tmpDirName =
        tmpPrefix + UUID.randomUUID().toString();

    private static File cachedTempDir = null;

    /**
     * Selects prefixed directories last modified more than 60000 ms ago; one touched 90 s ago
     * (90000 > 60000) is stale, one touched 30 s ago is kept.
     */
    static class StaleTempDirFilter implements FileFilter {
        public boolean accept(File f) {
            final long AGE=(1000*60); // one minute
            long now = System.currentTimeMillis();

            return f.isDirectory() &&
                   f.getName().startsWith(tmpPrefix) &&
                   (now - f.lastModified()) > AGE;
        }
    }

    /**
     * Synchronized so concurrent loads create at most one directory; later calls return the cached
     * one without cleaning again.
     */
    private static synchronized File getTempDir() throws IOException {
        if (cachedTempDir != null) {
            return cachedTempDir;
        }

        cleanupStaleDirs();

        File dir = new File(tmpDir, tmpDirName);
        // Registered before the library file, and deleteOnExit works in reverse registration
        // order, so the file is removed first and the then-empty directory can go.
        dir.deleteOnExit();
        if (!dir.mkdir()) {
            throw new IOException(
                "Could not create temporary directory: " + dir.getAbsolutePath());
        }

        log.fine("Created temp location: " + dir.getAbsolutePath());
        cachedTempDir = dir;
        return cachedTempDir;
    }

    private static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        // Copies 1024-byte chunks until read returns -1 at end of stream; closing the streams is
        // left to load.
        byte[] buf = new byte[1024];
        int read = in.read(buf);
        while (read != -1) {
            out.write(buf, 0, read);
            read = in.read(buf);
        }
    }

    private static void cleanupStaleDirs() {
        File blpDir = new File(tmpDir);
        File[] files = blpDir.listFiles(new StaleTempDirFilter());

        for (File dir: files) {
            boolean failed = false;

            log.fine("Need to clean up dir: " + dir.getAbsolutePath());

            // Only direct entries are deleted; the first undeletable entry stops the loop and
            // leaves the directory for a later run.
            File[] entries = dir.listFiles();
            for (File e: entries) {
                log.fine("\tClean up file: " + e.getAbsolutePath());
                if (!e.delete()) {
                    log.fine("\tFailed to clean: " + e.getAbsolutePath());
                    failed = true;
                    break;
                }
            }

            if (!failed) {
                dir.delete();
                log.info("Cleaned up dir: " + dir.getAbsolutePath());
            }
        }
    }

    // try and load library firstly from load path, if that fails then
    // load from the temp location, if that fails, throw exception.
    public static void load(String libName, String resourcePath) throws IOException {
        boolean loaded = false;
        String cp = System.getProperty(loadPathProperty);
        if (cp != null) {
            String[] cpList = cp.split(File.pathSeparator);
            // Every readable regular file found in the listed directories is loaded; the loop does
            // not stop at the first match.
            for (String dir: cpList) {
                File libFile = new File(dir, libName);
                if (libFile.canRead() && libFile.isFile()) {
                    System.load(libFile.getCanonicalPath());
                    log.fine("Loaded lib from: " + libFile.getCanonicalPath());
                    loaded = true;
                }
            }
            if (log.isLoggable(Level.FINE) && !loaded) {
                log.fine("Library '" + libName +
                    "' not found on specified load path '" + cp + "'");
            }
        }

        if (!loaded && !disableJarExtract && resourcePath != null) {
            // if it's already loaded from the specified location then don't copy it to a temp location
            log.fine("Unpacking native library '" + libName + "' from BLPAPI JAR.");
            // A resourcePath without a leading '/' is resolved relative to this class's package.
            InputStream in = NativeLibraryLoader.class.getResourceAsStream(
                resourcePath + "/" + libName);

            if (in == null) {
                throw new IOException(
                    "Unable to find resource in JAR at " + resourcePath + "/" + libName);
            }

            File libFile;
            try {
                File dir = getTempDir();
                libFile = new File(dir, libName);

                // Marked as soon as it is named, so the copy is removed at exit even if the write
                // below fails.
                libFile.deleteOnExit();

                FileOutputStream out = new FileOutputStream(libFile);
                try {
                    copyStream(in, out);
                } finally {
                    out.close();
                }
            } finally {
                // The nested finally blocks close the output before the input, and close the input
                // even when the temp directory could not be created.
                in.close();
            }

            System.load(libFile.getCanonicalPath());
            log.fine("Loaded lib from: " + libFile.getCanonicalPath());
            loaded = true;
        }

        // Reached when the load path gave nothing and extraction was disabled or no resource path
        // was passed.
        if (!loaded) {
            throw new MissingResourceException("Could not find native library",
                NativeLibraryLoader.class.getName(), libName);
        }
    }
}
