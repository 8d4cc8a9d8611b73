/*
 * Holds logging settings with defaults (disabled, 2 MiB files, 3 backups, a temp-dir path) and
 * updates them from key/value pairs given to applySetting. Keys without the "Logging." prefix and
 * unrecognized names are ignored; each recognized key goes to a setter that parses its string
 * value. Every path produced here ends with the file separator, since SecureLogFile appends the
 * base file name directly to it.
 */
package com.zentaro.blpapi.impl.infr.util;

import java.io.File;

public class LogConfig2 {
    /**
     * AsyncLogger drops its oldest queued record once this many are pending.
     */
    static final int MAX_LOG_QUEUE_SIZE = (1<<18);  // 256K elements.
    static final String fileSeparator = System.getProperty("file.separator");

	private boolean enabled;
    private int logFileSize;
    private int maxNumBackups;
    private String filePath;

    public LogConfig2() {
        this.enabled = false;
        this.logFileSize = 2*1024*1024;
        this.maxNumBackups = 3;
        this.filePath = defaultFilePath();
    }

    public void applySetting(String key, String value) {
        // The "Logging." and "Rotation." prefixes match case-sensitively while the final names
        // ignore case, so "Logging.rotation.logfilesize" is ignored but
        // "Logging.Rotation.logfilesize" is applied.
        if (!key.startsWith("Logging.")) return;

        String suffix = key.substring("Logging.".length());

        if (suffix.compareToIgnoreCase("Enabled") == 0) {
            this.setEnabled(value);
        }
        else if (suffix.compareToIgnoreCase("FilePath") == 0) {
            this.setFilePath(value);
        }
        else if (suffix.startsWith("Rotation.")) {
            suffix = suffix.substring("Rotation.".length());
            if (suffix.compareToIgnoreCase("LogFileSize") == 0) {
                this.setLogFileSize(value);
            }
            else if (suffix.compareToIgnoreCase("MaxNumBackups") == 0) {
                this.setMaxNumBackups(value);
            }
        }
    }

    void setFilePath(String value) {
        // The first keyword keeps the current path (the default unless set earlier); values other
        // than the three keywords are ignored rather than taken as a literal path.
        if (value.compareToIgnoreCase("bloomberg") == 0) {
            return;
        }
        else if (value.compareToIgnoreCase("temp") == 0) {
            this.filePath = tempDirPath();
        }
        else if (value.compareToIgnoreCase("home") == 0) {
            this.filePath = homeDirPath();
        }
    }

    private String defaultFilePath() {
        String tempDir = tempDirPath();

        // Prefers an existing fixed Log subdirectory of the temp dir and falls back to the temp
        // dir itself when it is missing or not a directory.
        String logDir  = tempDirPath() + "Bloomberg" + fileSeparator + "Log";
        File f = new File(logDir);
        if (f.exists() && f.isDirectory()) {
            return logDir + fileSeparator;
        }

        return tempDir;
    }

    private static String tempDirPath() {
        String tempDir = System.getProperty("java.io.tmpdir");
        // The separator is added only when absent, e.g. "/tmp" becomes "/tmp/" while "/tmp/" stays
        // as is.
        if (!tempDir.endsWith(fileSeparator)) {
            tempDir += fileSeparator;
        }
        return tempDir;
    }

    private static String homeDirPath() {
        String homeDir = System.getProperty("user.home");
        if (!homeDir.endsWith(fileSeparator)) {
            homeDir += fileSeparator;
        }
        return homeDir;
    }

    private void setEnabled(String value) {
        // Any value other than "true" in any letter case, misspellings included, disables logging.
        if (value.compareToIgnoreCase("true") == 0) {
            this.enabled = true;
        }
        else {
            this.enabled = false;
        }
    }

    private void setLogFileSize(String str) {
        try{
            String mbStr = "MB";
            // "MB" matches case-sensitively: "5MB" gives 5 * 1048576 = 5242880 bytes, "1000" gives
            // 1000 bytes, and "5mb" or "5 MB" fail to parse and keep the old size.
            if(str.indexOf(mbStr) >= 0) {
                String s = str.substring(0, str.indexOf(mbStr));
                this.logFileSize = Integer.parseInt(s) * 1048576;
            } else {
                this.logFileSize = Integer.parseInt(str);
            }
        } catch (Exception e) {
            // an invalid value keeps the previous size
        }
    }

    private void setMaxNumBackups(String value) {
        // Unlike setLogFileSize, a non-numeric value throws NumberFormatException out through
        // applySetting.
        this.maxNumBackups = Integer.parseInt(value);
    }

    public boolean isEnabled() { return enabled; }
    public int getLogFileSize() { return logFileSize; }
    public int getMaxNumBackups() { return maxNumBackups; }
    public String getFilePath() { return filePath; }
}
