/*
 * Sets up java.util.logging for the 'blpapi' logger hierarchy when the class is first initialized,
 * and hands out child loggers that feed into it. The static block reads the level, folder, file
 * size limit and file count from system properties or the logging configuration. Problems are
 * gathered in one buffer and written to the handler once it exists. registerCallback and
 * deregisterCallback swap one extra handler on the same logger under a lock.
 */
package com.zentaro.blpapi.impl.infr.util;

import java.io.File;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogConfig {

    private static CallbackHandler2 callbackHandler = null;
    private static final Level DEFAULT_LEVEL = Level.INFO;
    private static final Object lock = new Object();

    static {
        // Problems are collected here rather than logged, because the handler they would go to is
        // not built yet.
        StringBuilder allMsgs = new StringBuilder();
        Level level = parseLogLevel(allMsgs);
        String logFolder = getLogFolder(allMsgs);
        int logFileLimit = getLogFileLimit(allMsgs);
        int logFileCount = getLogFileCount(allMsgs);
        Handler fileHandler=null;
        try {
            // FileHandler expands %h to the user's home directory, %u to a number that keeps
            // concurrent files apart and %g to the rotation generation; the final true appends to
            // existing files.
            String logFilePatternStr = logFolder + "/blpjavaapi%u.log.%g";
            fileHandler = new FileHandler(logFilePatternStr,
                    logFileLimit, logFileCount, true);
        } catch (Throwable e) {
            // Ignore, as we will default to using Console.
            fileHandler = new ConsoleHandler();
        }

        fileHandler.setFormatter(new LogFormatter());
        fileHandler.setLevel(level);

        // These records are published straight to the handler, so no logger's level filters them.
        fileHandler.publish(new LogRecord(Level.INFO, "**********************************************************"));
        if (allMsgs.length() != 0) {
            fileHandler.publish(new LogRecord(Level.INFO, allMsgs.toString()));

        }
        Logger topLogger = Logger.getLogger("blpapi");
        topLogger.setLevel(level);
        // With parent handlers off, blpapi records go only to this handler and any callback
        // handler, not to the root logger's handlers.
        topLogger.setUseParentHandlers(false);
        topLogger.addHandler(fileHandler);

    }

    /**
     * System properties win over the logging configuration; a failure to read them, such as a
     * security exception, is noted in allMsgs and yields null.
     */
    private static String getProperty2(String key, StringBuilder allMsgs)
    {
        String property=null;
        try {
            property = System.getProperty(key);
            if (property == null)
                property = LogManager.getLogManager().getProperty(key);
        }
        catch (Throwable e) {
            allMsgs.append("WARNING: fail to extract Property: ").append(key);
        }
        return property;
    }

    /**
     * Loads &amp; Parses LogLevel property from java property OR
     * logging.properties file.
     *
     * If no property is defined using either mechanism, we default
     * to using INFO level logging.
     * @return Log Level as configured by the Properties, INFO level by default.
     */
    static Level parseLogLevel(StringBuilder allMsgs) {
        String logLevelStr;
        Level result=DEFAULT_LEVEL;

        logLevelStr = getProperty2("com.zentaro.blpapi.logLevel",
                allMsgs);
        if (logLevelStr != null) {
            try {
                result = Level.parse(logLevelStr);
            }
            catch (IllegalArgumentException e) {
                allMsgs.append("WARNING: Failed to parse ")
                .append(logLevelStr).append("as logLevel\n");
            }
        }
        return result;
    }

    /**
     * Both spellings of the folder key are accepted, the camel-case one first; a value that is not
     * a writable directory is reported and the default %h is kept.
     */
    static String getLogFolder(StringBuilder allMsgs) {
        String logFolder = "%h";

        String propertyLogFolder =
            getProperty2("com.zentaro.blpapi.logFolder",
                    allMsgs);
        if (propertyLogFolder == null) {
            propertyLogFolder =
                getProperty2("com.zentaro.blpapi.logfolder",
                        allMsgs);
        }
        if (propertyLogFolder != null) {
            File f = new File(propertyLogFolder);
            if (f.isDirectory() && f.canWrite())
                logFolder = propertyLogFolder;
            else
                allMsgs.append("WARNING: Cannot use Java system property \"")
                .append("com.zentaro.blpapi.logFolder").append("=")
                .append(propertyLogFolder)
                .append("\" to contain blpapi log file; using user's home")
                .append("directory instead.\n");
        }
        return logFolder;
    }

    static int getLogFileLimit(StringBuilder allMsgs) {
        // Default limit is 10 MiB, 10485760 bytes per file.
        int result=10*1024 * 1024;

        String propertyLogFileSize =
            getProperty2("com.zentaro.blpapi.logFileLimit",
                    allMsgs);
        if (propertyLogFileSize != null) {
            try {
                result = Integer.parseInt(propertyLogFileSize);
            }
            catch (NumberFormatException e) {
                allMsgs.append("WARNING: Failed to parse the log file size: ")
                .append(propertyLogFileSize).append(". Using ")
                .append(result)
                .append(" as default.\n");
            }
        }
        return result;
    }

    static int getLogFileCount(StringBuilder allMsgs) {
        int result = 10;

        String propertyLogFileCount =
            getProperty2("com.zentaro.blpapi.logFileCount",
                    allMsgs);
        if (propertyLogFileCount != null) {
            try {
                result = Integer.parseInt(propertyLogFileCount);
            }
            catch (NumberFormatException e) {
                allMsgs.append("WARNING: Failed to parse the log file Count: ")
                .append(propertyLogFileCount).append(". Using ")
                .append(result)
                .append(" as default.\n");
            }
        }
        return result;
    }


    /**
     * Names get a 'blpapi.' prefix unless they already have it, so DisplayIP becomes
     * blpapi.DisplayIP. A null level and parent handlers on make the child inherit the 'blpapi'
     * level and use its handlers.
     */
    public static Logger getLogger(String name) {

        if (name.equals("blpapi")) {
            return Logger.getLogger("blpapi");
        }
        else {
            String newName;
            if (name.startsWith("blpapi.")) {
                newName = name;
            }
            else {
                newName = "blpapi." + name;
            }
            Logger result = Logger.getLogger(newName);
            result.setUseParentHandlers(true);
            result.setLevel(null);
            return result;
        }
    }

    /**
     * Replaces any earlier callback handler, and a null listener just removes it. If the logger
     * would drop records at the requested level, its level is lowered to that level: a logger at
     * INFO with level FINE becomes FINE, so FINE records reach the callback.
     */
    public static void registerCallback(CallbackHandler2.LogListener listener, Level level) {
        Logger rootLogger = Logger.getLogger("blpapi");
        
        synchronized (lock) {
            if (callbackHandler!=null) {
                rootLogger.removeHandler(callbackHandler);
                callbackHandler=null;
            }
            // Passing in null as listener allows the previous one to be removed
            if (listener==null) {
                return;
            }
            callbackHandler = new CallbackHandler2(listener, level);
            rootLogger.addHandler(callbackHandler);
            if (!rootLogger.isLoggable(level)) {
                rootLogger.setLevel(level);
            }
        }
    }

    /**
     * Removes the callback handler under the same lock; any level change made by registerCallback
     * stays in place.
     */
    public static void deregisterCallback() {
        Logger rootLogger = Logger.getLogger("blpapi");
        synchronized (lock) {
            if (callbackHandler==null) {
                return;
            }
            rootLogger.removeHandler(callbackHandler);
            callbackHandler=null;
        }
    }
}
