/*
 * A java.util.logging handler that formats each record that passes its level and filter, trims the
 * final line separator and hands the text to a listener. The listener also gets the thread id,
 * level, timestamp and logger name.
 */
package com.zentaro.blpapi.impl.infr.util;

import com.zentaro.blpapi.Datetime;

import java.util.Calendar;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Logging handler that hands each loggable record, formatted like LogFormatter does, to a
 * listener.
 */
public class CallbackHandler2 extends Handler {

    public interface LogListener {
        void onMessage(long threadId, Level level, Datetime timeStamp, String loggerName,
                String message);
    }

    private static final String LINE_SEPARATOR = System.lineSeparator();

    private final LogListener listener;

    public CallbackHandler2(LogListener listener, Level level) {
        this.listener = listener;
        setLevel(level);
    }

    @Override
    public void publish(LogRecord record) {
        // Handler.isLoggable checks both the level set in the constructor and any filter.
        if (!isLoggable(record)) {
            return;
        }
        try {
            StringBuilder text = new StringBuilder();
            LogFormatter.appendRecord(text, record);
            // Drops one trailing separator, so "msg" plus a newline becomes "msg". The length
            // guard matters: with a two-character separator and a one-character text, lastIndexOf
            // gives -1, which would equal length minus 2 and lead to setLength(-1).
            if (text.length() >= LINE_SEPARATOR.length()
                    && text.lastIndexOf(LINE_SEPARATOR) == text.length() - LINE_SEPARATOR.length()) {
                text.setLength(text.length() - LINE_SEPARATOR.length());
            }
            // The record's time is shown in the default time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(record.getMillis());
            listener.onMessage(record.getLongThreadID(), record.getLevel(), new Datetime(calendar),
                    record.getLoggerName(), text.toString());
        } catch (Exception e) {
            // Failures, including those thrown by the listener, go to the handler's ErrorManager
            // instead of the code that logged.
            reportError(null, e, java.util.logging.ErrorManager.GENERIC_FAILURE);
        }
    }

    /**
     * Records are passed on at once, so there is nothing to flush or release.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
