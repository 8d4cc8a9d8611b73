/*
 * Buffers log records in memory and writes them from one background daemon thread, so callers of
 * log or enqueue only hold a short lock and never wait on file I/O. enqueue adds a numbered
 * LogRecord2 to a bounded queue and wakes the drainer; drainQueue takes the whole queue under the
 * same monitor, then formats each record, passes the text through the hasher and Encoder.encode,
 * and hands the bytes to a SecureLogFile. The date format and line separator are static and reset
 * by every constructor, so all instances share them.
 */
package com.zentaro.blpapi.impl.infr.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Random;
import java.util.TimeZone;
import java.util.logging.Level;

class LogRecord2 {
    public LogRecord2(
            Level level,
            String message,
            Exception exception,
            int sequence) {
        this.level = level;
        this.message = message;
        this.exception = exception;
        this.sequence = sequence;
    }

    public String message;
    public Level level;
    public Exception exception;
    public int sequence;
}

public class AsyncLogger {
    private static byte[] scrambleKey = new byte[] {
          (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
          (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
          (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
          (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
    };

    /**
     * Random per instance and printed with every record next to the sequence, so records from
     * different AsyncLogger instances can be told apart.
     */
    int instanceId;
    /**
     * Counts every enqueue call, including records later dropped on overflow, so a gap between
     * printed sequence numbers shows that records were lost.
     */
    int sequence;
    Hasher hasher;
    LinkedList<LogRecord2> queue;
    SecureLogFile sink;

    public static String lineSeparator;
    private static SimpleDateFormat dateFormat;

    public AsyncLogger(
            String name,
            LogConfig2 config) {

        // Set default line separator
        try {
            lineSeparator = System.getProperty("line.separator");
        }
        catch (Throwable t) {
            lineSeparator = "\n";
        }

        // Set default format
        synchronized (AsyncLogger.class) {
            // SimpleDateFormat is not thread-safe, so it is only touched under the class lock,
            // here and in format; timestamps are written in GMT.
            dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        if (scrambleKey[0] == (byte)0x11) {
            for (int i = 0; i < scrambleKey.length - 1; ++i) {
                scrambleKey[i] = Integer.valueOf(scrambleKey[i] ^
                        scrambleKey[i + 1]).byteValue();
            }
        }

        hasher = new Md5Hasher(scrambleKey);

        sink = new SecureLogFile(
                name,
                config.getFilePath(),
                config.getLogFileSize(),
                config.getMaxNumBackups());


        this.sequence = 0;
        queue = new LinkedList<LogRecord2>();

        Random rand = new Random();
        instanceId = rand.nextInt();
        Thread t = new Thread() {
            public void run() {
                drainQueue();
            }
        };
        // As a daemon the drainer never keeps the JVM alive, so records still queued at exit may
        // never be written.
        t.setDaemon(true);
        t.start();
    }

    public void log(Level level, String message) {
        enqueue(level, message, null);
    }

    public void enqueue(Level level, String message, Exception exception) {
        synchronized(this) {
            // overwrite old records if overflowing queue
            if (queue.size() >= LogConfig2.MAX_LOG_QUEUE_SIZE) {
                // At the cap of 262144 pending records the oldest is dropped, keeping memory
                // bounded when writing falls behind.
                queue.removeFirst();
            }
            queue.add(new LogRecord2(level, message, exception, sequence++));
            // A single notify is enough because only this instance's drainer thread waits on the
            // monitor.
            this.notify();
        }
    }

    /**
     * Builds a header line of GMT time, instance id and sequence, then "[LEVEL] message", an
     * optional exception line, and a blank line; e.g. INFO "ready" with no exception gives the
     * header, "[INFO] ready", then an empty line.
     */
    private String format(int instanceId, int sequence,
        Level level, String message, Exception exception)
    {
        StringBuilder sb = new StringBuilder();
        synchronized (AsyncLogger.class) {
            sb.append(dateFormat.format(Calendar.getInstance().getTime()));
        }
        sb.append(" " + instanceId);
        sb.append(" " + sequence);
        sb.append(lineSeparator);
        sb.append("[").append(level.toString()).append("] ");
        sb.append(message);
        sb.append(lineSeparator);
        if (null != exception) {
            sb.append(exception.toString()).append(lineSeparator);
        }
        sb.append(lineSeparator);
        return sb.toString();

    }

    private void drainQueue() {
        LogRecord2[] records = null;
        for (;;) {
            synchronized(this) {
                try {
                    // An interrupt or spurious wakeup falls through to finally, which may then
                    // take an empty array; the loop simply waits again.
                    if (queue.size() == 0) this.wait();
                } catch (InterruptedException e) {

                } finally {
                    // Copying and clearing under the lock, and writing only after releasing it,
                    // lets producers keep enqueuing during file I/O.
                    records = queue.toArray(new LogRecord2[0]);
                    queue.clear();
                }
            }
            for (int i = 0; i < records.length; ++i) {
                writeRecord(records[i]);
            }
            records = null;
        }
    }

    private void writeRecord(LogRecord2 record) {
        String s = format(instanceId, record.sequence, record.level, record.message, record.exception);
        byte[] digest = hasher.hashString(s);
        sink.write(Encoder.encode(digest));
    }
}
