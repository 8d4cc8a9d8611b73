/*
 * Formats each log record as a line of local timestamp, logger name, source method and bracketed
 * level, followed by the message and any stack trace. format fills the instance's Calendar from
 * the record's milliseconds, writes that prefix and passes the message text to appendRecord.
 */
package com.zentaro.blpapi.impl.infr.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.IllegalFormatException;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

final class LogFormatter extends Formatter {
    /**
     * Falls back to "\n" when the system property cannot be read.
     */
    private static String lineSeparator;
    static {
        try {
            lineSeparator = System.getProperty("line.separator");
        }
        catch (Throwable e) {
            lineSeparator = "\n";
        }
    }
    private Calendar calendar = Calendar.getInstance();
    public LogFormatter() {
    }

    /**
     * With parameters present, the message is treated as a String.format pattern, not a
     * MessageFormat one. A pattern that does not fit its arguments is replaced by the raw message
     * and the format exception's stack trace.
     */
    static void appendRecord(StringBuilder builder, LogRecord record) {
        if (record.getParameters() != null && record.getParameters().length > 0) {
            try {
                builder.append(String.format(record.getMessage(), record.getParameters()));
            }
            catch (IllegalFormatException e) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter writer = new PrintWriter(sw);
                    e.printStackTrace(writer);
                    writer.close();
                    builder.append("When Processing message ")
                    .append(record.getMessage())
                    .append(" Caught Exception ").append(sw.toString());
                }
                catch (Exception f) {
                    // Nothing more can be done here; silently swallow.
                }
            }
        }
        else {
            builder.append(record.getMessage());
        }
        builder.append(lineSeparator);
        

        // A thrown exception's stack trace follows the message line.
        if (record.getThrown() != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();
                builder.append(sw.toString());
            }
            catch (Exception e2) {
                // Nothing more can be done here; silently swallow.
            }
        }
    }

    @Override
    public String format(LogRecord record) {
        calendar.setTimeInMillis(record.getMillis());
        StringBuilder working = new StringBuilder();
        appendTimestamp(working, calendar);
        if (record.getLoggerName()!=null)
        {
            working.append(record.getLoggerName());
            working.append(" ");
        }


        // A present method name gets its own leading space, giving two spaces between the logger
        // name and the method.
        if (record.getSourceMethodName()!=null)  {
            working.append(" ");
            working.append(record.getSourceMethodName());
            working.append(" ");
        }

        working.append("[");
        working.append(record.getLevel().getName());
        working.append("] ");

        appendRecord(working, record);
        return working.toString();
    }

    /**
     * Produces yyyy/MM/dd HH:mm:ss.SSS plus a trailing space in the Calendar's default time zone;
     * Calendar.MONTH counts from 0, hence the +1.
     */
    private static void appendTimestamp(StringBuilder on, Calendar calendar)
    {
        appendPadded(on, calendar.get(Calendar.YEAR), 4);
        on.append('/');
        appendPadded(on, calendar.get(Calendar.MONTH)+1, 2);
        on.append('/');
        appendPadded(on, calendar.get(Calendar.DAY_OF_MONTH), 2);
        on.append(" ");
        appendPadded(on, calendar.get(Calendar.HOUR_OF_DAY), 2);
        on.append(':');
        appendPadded(on, calendar.get(Calendar.MINUTE), 2);
        on.append(':');
        appendPadded(on, calendar.get(Calendar.SECOND), 2);
        on.append('.');
        appendPadded(on, calendar.get(Calendar.MILLISECOND), 3);
        on.append(' ');
    }

    /**
     * Appends width zeros and overwrites them from the right with value's digits, so 7 at width 3
     * gives 007; digits beyond width are dropped.
     */
    private static void appendPadded(StringBuilder on, int value, int width)
    {
        for (int i = 0; i < width; ++i) {
            on.append('0');
        }
        for (int i = on.length() - 1; i >= 0 && width > 0; --width, value /= 10, --i)
        {
            on.setCharAt(i, Character.forDigit(value % 10, 10));
        }
    }
}
