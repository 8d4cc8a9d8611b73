/*
 * Runs one framed message session over a Connection. start schedules keep-alive timers and asks
 * the channel for an 8-byte header. onReadData then waits until a whole packet is buffered and
 * passes it to dispatchPacket, which answers or consumes keep-alive traffic itself and hands other
 * decoded Message2 objects and read failures to the subclass's handleMessage. writeMessage sends
 * the encoded prolog, then the caller's buffers, then zero padding. Two keep-alive schemes share
 * the readActivity and writeActivity flags that I/O sets and timer tasks clear: fixed send/receive
 * intervals guarded by this, or a KeepAliveConfig inactivity check with request, timeout and
 * retries guarded by timerLock.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.Connection.ReadCallback;
import com.zentaro.blpapi.impl.Connection.ReadCallback.ReadState;
import com.zentaro.blpapi.impl.Connection.ReadStatus;
import com.zentaro.blpapi.impl.Connection.WriteStatus;
import com.zentaro.blpapi.impl.infr.util.HexDump;
import com.zentaro.blpapi.impl.infr.util.LogConfig;
import com.zentaro.blpapi.impl.infr.util.Unsigned;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractSession implements Stoppable {

    /**
     * Selects the fixed-interval scheme: NONE schedules nothing, SEND only the send timer, RECV
     * only the receive timer, SENDRECV both.
     */
    public static enum KeepAliveMode {
        KEEPALIVE_NONE, KEEPALIVE_SEND, KEEPALIVE_RECV, KEEPALIVE_SENDRECV
    }

    // Connection the session reads from and writes to
    private Connection channel;

    // Scheduler to send heartbeats and check required number of heartbeats
    // are received.
    private final EventManager scheduler;

    /**
     * Guards inactivityTimer, responseTimer, retryCount and keepAliveRequestId; the send and
     * receive timer handles are guarded by the session's own monitor instead.
     */
    private final Object timerLock = new Object();
    /**
     * Set by each successful read callback and cleared by checkInactivity or checkReceiveTimer, so
     * each check sees whether anything arrived since the previous one; volatile because I/O
     * threads and scheduler tasks touch it without a common lock.
     */
    private volatile boolean readActivity = false;
    /**
     * Set by writeMessage after each write attempt, whatever its status, and cleared by
     * checkSendTimer; keep-alive writes do not set it.
     */
    private volatile boolean writeActivity = false;

    private final KeepAliveMode keepAliveMode;
    private final int recvIntervalSeconds;
    private final int sendIntervalSeconds;
    /**
     * Handles returned by scheduler.schedule; null means that timer is not running, and stop sets
     * them null so the self-rescheduling tasks end.
     */
    private Object sendTimer;
    private Object recvTimer;
    private Object inactivityTimer;
    private Object responseTimer;

    /**
     * Id of the latest keep-alive request; only a response carrying this id cancels the response
     * timer.
     */
    private long keepAliveRequestId;
    /**
     * Requests resent since the last fresh request; checkInactivity resets it to 0 before sending
     * a new one.
     */
    private int retryCount;
    private KeepAliveConfig keepAliveConfig;
    /**
     * Makes scheduleTimers use the KeepAliveConfig scheme instead of KeepAliveMode; only the
     * KeepAliveConfig constructor sets it true.
     */
    boolean hasKeepAliveConfig;
    private ConnectionParameters connectionParameters;

    /**
     * Scheduler clock time of the last successful read; stays 0 without a scheduler, and
     * checkInactivity uses it to place its next run.
     */
    private long lastReadTime;

    /**
     * Each timer task is a single instance so a check can reschedule the same object; each one
     * only forwards to its check method.
     */
    final private Callable<Void> sendTimerTask = new Callable<Void>() {
        @Override
        public Void call() {
            checkSendTimer();
            return null;
        }
    };

    final private Callable<Void> recvTimerTask = new Callable<Void>() {
        @Override
        public Void call() {
            checkReceiveTimer();
            return null;
        }
    };

    final private Callable<Void> inactivityTask = new Callable<Void>() {
        @Override
        public Void call() {
            checkInactivity();
            return null;
        }
    };

    final private Callable<Void> responseTask = new Callable<Void>() {
        @Override
        public Void call() {
            onResponseTimeout();
            return null;
        }
    };

    /**
     * Source of the zero bytes appended after a prolog; ByteBuffer.wrap throws
     * IndexOutOfBoundsException if a padding size above 8 is requested.
     */
    private static byte[] zeroPadding = { 0, 0, 0, 0, 0, 0, 0, 0 };
    private static Logger LOGGER = LogConfig.getLogger("blpapi.infr.ApiSession");

    /**
     * No scheduler and KEEPALIVE_NONE, so no timers are ever scheduled and lastReadTime stays 0.
     */
    public AbstractSession(Connection channel, ConnectionParameters connectionParameters) {
        this.channel = channel;
        this.scheduler = null;
        this.keepAliveMode = KeepAliveMode.KEEPALIVE_NONE;
        this.recvIntervalSeconds = 0;
        this.sendIntervalSeconds = 0;
        this.connectionParameters = connectionParameters;
        this.hasKeepAliveConfig = false;
    }

    /**
     * Fixed-interval scheme with intervals in seconds; scheduleTimers asserts that each interval
     * its mode uses is positive.
     */
    public AbstractSession(Connection channel, EventManager scheduler, KeepAliveMode keepAliveMode, int sendIntervalSeconds,
            int recvIntervalSeconds, ConnectionParameters connectionParameters) {

        this.channel = channel;
        this.scheduler = scheduler;
        this.keepAliveMode = keepAliveMode;
        this.recvIntervalSeconds = recvIntervalSeconds;
        this.sendIntervalSeconds = sendIntervalSeconds;
        this.connectionParameters = connectionParameters;
        this.hasKeepAliveConfig = false;
    }

    /**
     * Inactivity scheme; the mode fields are left at NONE and 0 and go unused. keepAlive must not
     * be null, because scheduleTimers reads its fields during start.
     */
    public AbstractSession(Connection channel, EventManager scheduler, KeepAliveConfig keepAlive,
            ConnectionParameters connectionParameters) {

        this.channel = channel;
        this.scheduler = scheduler;
        this.keepAliveMode = KeepAliveMode.KEEPALIVE_NONE;
        this.recvIntervalSeconds = 0;
        this.sendIntervalSeconds = 0;
        this.keepAliveConfig = keepAlive;
        this.connectionParameters = connectionParameters;
        this.hasKeepAliveConfig = true;
        this.retryCount = 0;
        this.keepAliveRequestId = 0;
    }

    public Connection getChannel() {
        return this.channel;
    }

    /**
     * Timers are scheduled before the first read is posted, and that read asks for 8 bytes, the
     * frame header holding the packet length. Returns -1 only if posting the read fails.
     */
    public int start() {
        scheduleTimers();
        ReadStatus status = channel.read(8, new ReadCallback() {
            @Override
            public void onRead(ReadStatus status, ReadState state, ByteBuffer buffer) {
                onReadData(status, state, buffer);
            }
        });
        if (status != ReadStatus.SUCCESS)
            return -1;
        return 0;
    }

    @Override
    public int stop() {
        // Each pair is cancelled under the lock its task takes when rescheduling, so once a handle
        // is null a running task does not schedule itself again.
        synchronized (this) {
            if (recvTimer != null) {
                scheduler.cancel(recvTimer);
                recvTimer = null;
            }

            if (sendTimer != null) {
                scheduler.cancel(sendTimer);
                sendTimer = null;
            }
        }

        synchronized (timerLock) {
            if (responseTimer != null) {
                scheduler.cancel(responseTimer);
                responseTimer = null;
            }

            if (inactivityTimer != null) {
                scheduler.cancel(inactivityTimer);
                inactivityTimer = null;
            }
        }

        getChannel().close();

        return 0;
    }

    // methods that does writing
    public void writeMessage(Message2 prolog, ByteBuffer[] payload, int maxQueuedBytes) throws IOException {
        // Frame layout: the encoded prolog buffers, then the caller's payload buffers as given,
        // then zero padding.
        ByteBuffer[] toSend = buildBuffers(prolog, payload);

        // maxQueuedBytes goes straight to the channel's queue-limited write; a non-SUCCESS status
        // is logged with a prolog dump and turned into an IOException.
        WriteStatus writeStatus = channel.writeWithQueueLimit(toSend, null, maxQueuedBytes);
        writeActivity = true;

        if (writeStatus != WriteStatus.SUCCESS) {
            logSendFailure(prolog, writeStatus);
            throw new IOException("Write failed, status = " + writeStatus);
        } else {
            if (LOGGER.isLoggable(Level.FINEST)) {
                logSentMessage(prolog, payload);
            }
        }
    }

    /**
     * Encodes a whole object, here always a keep-alive message, into buffers; an IOException is
     * logged and asserted, so with assertions off the buffers written so far are returned.
     */
    private ByteBuffer[] toBuffers(Encodable2 Encodable2) {
        DataWriter writer = new DataWriter();
        try {
            Encodable2.writeTo(writer);
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "IOException in streaming out object", e);
            assert false;
        }
        return writer.getBuffers();
    }

    private ByteBuffer[] buildBuffers(Message2 prolog, ByteBuffer[] userData) throws IOException {
        DataWriter writer = new DataWriter();
        // write the prolog
        try {
            prolog.encode(writer);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "IOException in streaming out prolog", e);
            assert false;
        }
        ByteBuffer buffers[] = writer.getBuffers();

        // Example: a prolog encoding to 2 buffers, 3 payload buffers and padding 4 give nBuffers =
        // 6, with the padding slice in slot 5; null userData counts as zero buffers.
        int nBuffers = buffers.length + (userData != null ? userData.length : 0) + (prolog.getPaddingSize() != 0 ? 1 : 0);
        ByteBuffer allBuffers[] = new ByteBuffer[nBuffers];
        System.arraycopy(buffers, 0, allBuffers, 0, buffers.length);

        if (userData != null) {
            System.arraycopy(userData, 0, allBuffers, buffers.length, userData.length);
        }
        // write padding
        if (prolog.getPaddingSize() > 0) {
            allBuffers[nBuffers - 1] = ByteBuffer.wrap(zeroPadding, 0, prolog.getPaddingSize());
        }
        return allBuffers;
    }

    /**
     * Receives each decoded message other than a keep-alive with its buffer, plus failures with a
     * null message: a failed read passes that read's status, and a dead peer passes DEADPEER.
     */
    abstract protected void handleMessage(ReadStatus status, Message2 message, ByteBuffer data);

    // methods that does reading
    private void onReadData(ReadStatus status, ReadState state, ByteBuffer data) {

        // A failed read is reported to the subclass and ends this callback without setting the
        // read state.
        if (status != ReadStatus.SUCCESS) {
            handleMessage(status, null, null);
            return;
        }

        readActivity = true;
        if (this.scheduler != null) {
            lastReadTime = this.scheduler.currentTimeMillis2();
        }

        // we want to do 2 reads - first 8 bytes(to get the size)
        // and then the rest
        // first we will do reads of 8 and build Event from it
        // after that - just read what the message header says
        state.bytesRequested = 0;
        // Defaults for this pass, as this method and dispatchPacket use the fields: bytesRequested
        // is how much of the buffer the pass is done with, bytesAvailable how much to wait for
        // next; 0 and 8 mean consume nothing and wait for a header.
        state.bytesAvailable = 8;
        // Fewer than 8 bytes keeps the defaults, so the next callback waits for a full header.
        if (data.remaining() >= 8) {
            int pos = data.position();
            byte protocolVersion = data.get();
            @SuppressWarnings("unused")
            byte messageFramingType = data.get();
            @SuppressWarnings("unused")
            short reserved = data.getShort();
            // sz counts the whole packet including these 8 header bytes, since it is compared with
            // the bytes remaining from the header start.
            int sz = data.getInt();
            // Rewinds so that decoding or skipping starts at the header again.
            data.position(pos);
            if (data.remaining() >= sz) // wait for entire message to read before parsing
            {
                if (protocolVersion != 0x01) {
                    if (LOGGER.isLoggable(Level.FINEST)) {
                        StringBuilder logMessage = new StringBuilder();
                        logMessage.append("Ignore non-V1 packet").append(HexDump.NEWLINE);
                        HexDump.appendHex(logMessage, data.array(), 0, sz);
                        LOGGER.finest(logMessage.toString());
                    }
                    // A packet with another protocol version is skipped whole: sz = 40 drops 40
                    // bytes, and the next pass reads the header that follows.
                    state.bytesRequested = sz;
                } else {
                    dispatchPacket(status, state, data);
                }
            } else {
                // Example: the header says 120 bytes but only 64 are buffered, so the next
                // callback waits for 120 and the packet is parsed then.
                state.bytesAvailable = sz;
            }
        }
    }

    /**
     * Decodes one complete V1 packet, routes it, then marks just its length as consumed so a
     * following packet in the same buffer is handled on the next callback.
     */
    private void dispatchPacket(ReadStatus status, ReadState state, ByteBuffer data) {

        ByteBufferReader reader = new ByteBufferReader(data);
        Message2 eventMsg = new Message2();
        try {
            eventMsg.decode(reader);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Cannot stream in data", e);
            // Drop the undecodable packet by the length its header gives.
            state.bytesRequested = data.getInt(4);
            state.bytesAvailable = 8;
            return;
        }

        if (LOGGER.isLoggable(Level.FINEST)) {
            // The dump starts prologNumWords × 4 bytes before the current position; for example, 3
            // prolog words step back 12 bytes.
            logReceivedMessage(eventMsg, data.array(), data.position() - eventMsg.getPrologNumWords() * 4, (int) eventMsg.getLength());
        }

        // Handle the message internally if its a KeepAlive
        switch (eventMsg.getMessageType()) {
        // Keep-alive requests never reach handleMessage; they are answered only when
        // isKeepAliveSupported returns true.
        case 1280: // keep-alive request
            if (isKeepAliveSupported()) {
                sendKeepAliveResponse(eventMsg);
            }
            break;
        // Keep-alive responses are always consumed here, whichever scheme is active.
        case 1281: // keep-alive response
            handleKeepAliveResponse(eventMsg);
            break;
        default:
            handleMessage(status, eventMsg, data);
        }

        // we want to read up the packet, but if it come with additional stuff - lets do it next cycle
        state.bytesRequested = (int) eventMsg.getLength();
        state.bytesAvailable = 8;
    }

    /**
     * Returns true here; since it is public and non-final, a subclass can override it to stop
     * answering keep-alive requests and sending send-timer keep-alives.
     */
    public boolean isKeepAliveSupported() {
        return true;
    }

    /**
     * Reports the loss through handleMessage with DEADPEER and null message and data; this method
     * does not close the channel itself.
     */
    private void onDeadPeer() {
        LOGGER.log(Level.WARNING, "Dead peer detected. Closing connection from peer: %1$s", getChannel().getRemoteAddress().toString());
        ReadStatus status = ReadStatus.DEADPEER;
        Message2 eventMsg = null;
        handleMessage(status, eventMsg, null);
    }

    private void handleKeepAliveResponse(Message2 message) {
        LOGGER.log(Level.FINER, "Received Alive response from %1$s", channel.getRemoteAddress());

        // Extract the sent timestamp
        TimestampPacket sentWorker = null;
        // The timestamp option may be absent; when it is missing or unreadable, only the
        // round-trip log is skipped.
        RawPacket rawTimestamp = message.getOption(22);
        try {
            if (rawTimestamp != null) {
                sentWorker = new TimestampPacket(rawTimestamp);
            }
        } catch (IOException ex) {
            LOGGER.log(Level.FINE, "Can not stream in KeepAlive Response option  %1$s .. Ignoring", ex);
            sentWorker = null;
        }

        if (sentWorker != null) {

            // Round trip in milliseconds from the echoed nanoTime; 2,500,000 ns elapsed logs 2.500
            // ms. sendKeepAliveResponse echoes a request with only its type changed, so a peer
            // answering the same way returns this side's own timestamp.
            LOGGER.log(Level.FINER, "KeepAlive Request RTT = %1$.3f ms", (System.nanoTime() - sentWorker.getTimestamp()) / 1e6);
        }

        // match message id of msg to the saved id
        synchronized (timerLock) {
            // A response to an earlier request that has already been retried carries an older id
            // and leaves the current response timer running.
            if (message.getRequestId() == keepAliveRequestId) {
                if (responseTimer != null) {
                    scheduler.cancel(responseTimer);
                    responseTimer = null;
                }
            }
        }
    }

    /**
     * The response is the received message itself with only its type changed, so it keeps the
     * request id the requester matches on; the write status is only logged.
     */
    private void sendKeepAliveResponse(Message2 message) {

        message.setMessageType(1281);

        LOGGER.log(Level.FINER, "Sending KeepAlive Response to %1$s", channel.getRemoteAddress());

        WriteStatus writeStatus = channel.write(toBuffers(message), null);

        LOGGER.log(Level.FINEST, "KeepAlive Response write status: %1$s", writeStatus.toString());
    }

    /**
     * Runs when a keep-alive response is overdue. Any read since the last inactivity check, or a
     * timer already cleared, counts as alive. Otherwise it resends until maxRetries timeouts have
     * passed: with 3, the first and second timeouts resend and the third declares the peer dead;
     * with the default 1, the first timeout does.
     */
    private void onResponseTimeout() {
        synchronized (timerLock) {
            if (readActivity || responseTimer == null) {
                // We have received some activity in meantime. This is enough
                // to treat the channel as healthy.
                LOGGER.log(Level.FINER, "Receive activity from %1$s, treating the channel alive.", channel.getRemoteAddress());

                responseTimer = null;
                return;
            }

            if (++retryCount < keepAliveConfig.maxRetries) {
                LOGGER.warning("Resending KeepAlive Request #" + retryCount + " to " + channel.getRemoteAddress());
                sendKeepAliveRequest();

                return;
            }
        }

        // Called after leaving timerLock, so handleMessage runs without that lock held.
        onDeadPeer();
    }

    /**
     * Both callers hold timerLock, which guards the id counter and responseTimer set here. Each
     * call, retries included, gets a new id.
     */
    private void sendKeepAliveRequest() {

        this.keepAliveRequestId++;

        // Taken with nanoTime; it is used only for the round-trip log when the response brings it
        // back.
        TimestampPacket tp = new TimestampPacket(System.nanoTime());

        // Make KeepAliveMessage
        Message2 keepAliveMsg = new Message2();
        keepAliveMsg.setRequestId(keepAliveRequestId);
        keepAliveMsg.setMessageType(1280);
        keepAliveMsg.addOption(tp);

        // A failed write is only logged and the response timer still starts, so a lost request
        // ends as a timeout and a retry.
        WriteStatus writeStatus = channel.write(toBuffers(keepAliveMsg), null);

        LOGGER.log(Level.FINEST, "KeepAlive Request write status: %1$s", writeStatus);

        // set response timeout
        long timeout = System.currentTimeMillis() + keepAliveConfig.responseTimeoutMillis;
        // Replaces responseTimer; on the retry path the previous timer has just fired.
        this.responseTimer = this.scheduler.schedule(timeout, responseTask);

        LOGGER.log(Level.FINEST, "Waiting for KeepAlive response from %1$s for %2$s ms", new Object[] {channel.getRemoteAddress(), timeout});
    }

    /**
     * Reads in the last interval clear the flag and drop any pending wait. No reads and no pending
     * wait sends a request with the retry count reset. Otherwise it keeps waiting. The task
     * reschedules itself until stop clears inactivityTimer.
     */
    private void checkInactivity() {
        synchronized (timerLock) {
            // stop clears inactivityTimer under this same lock, so a run already queued after stop
            // does nothing and does not reschedule.
            if (this.inactivityTimer == null) {
                return;
            }
            if (readActivity) {
                // stop any outstanding response timer
                if (responseTimer != null) {
                    scheduler.cancel(responseTimer);
                    responseTimer = null;

                    LOGGER.finest("Recent Read Activity in the last interval. Cancel wait for KeepAlive Response.");
                } else {
                    LOGGER.finest("Recent Read Activity in the last interval. No need to send KeepAlive Request.");
                }

                // reset the flag
                readActivity = false;

            } else if (responseTimer == null) { // readActivity is false

                // we may have came off a timeout, Then reset the retry count
                this.retryCount = 0;

                LOGGER.log(Level.FINER, "Sending KeepAlive request to %1$s", channel.getRemoteAddress());
                // No message in a while...
                sendKeepAliveRequest();

            } else {
                // we are still waiting for response
                LOGGER.finest("Awaiting KeepAlive Response... Not sending another KeepAlive request");
            }

            long now = System.currentTimeMillis();
            long nextRun;
            // Example with a 15000 ms interval: a last read 4000 ms ago gives a next run in 11000
            // ms, and a last read 20000 ms ago gives one in 15000 ms.
            if (now - lastReadTime > keepAliveConfig.inactivityIntervalMillis) {
                // nothing was read for longer than an interval
                nextRun = now + keepAliveConfig.inactivityIntervalMillis;
            } else {
                // let's keep the same distance from the last read
                nextRun = this.lastReadTime + keepAliveConfig.inactivityIntervalMillis;
            }
            LOGGER.log(Level.FINER, "Rescheduling for %1$s ms", (nextRun - now));
            this.inactivityTimer = this.scheduler.schedule(nextRun, inactivityTask);
        }
    }

    /**
     * Fixed receive check: if nothing was read since the previous check, it reports a dead peer,
     * yet it still reschedules unless stop has cleared recvTimer.
     */
    private void checkReceiveTimer() {
        if (!readActivity) {
            onDeadPeer();
        } else {
            readActivity = false;
        }

        long timeout = System.currentTimeMillis() + this.recvIntervalSeconds * 1000;
        synchronized (this) {
            if (this.recvTimer != null) {
                this.recvTimer = this.scheduler.schedule(timeout, recvTimerTask);
            }
        }
    }

    /**
     * Sends a KeepAliveMessage only when writeMessage wrote nothing since the previous tick;
     * keep-alive writes do not set writeActivity, so one goes out on every tick of silence.
     */
    private void checkSendTimer() {
        if (writeActivity) {
            writeActivity = false;
        } else {
            if (isKeepAliveSupported()) {
                // send keep-alive
                KeepAliveMessage keepAlive = new KeepAliveMessage();
                WriteStatus writeStatus = channel.write(toBuffers(keepAlive), null);
                LOGGER.log(Level.FINE, "keep-alive write status: %1$s", writeStatus.toString());
            }
        }

        // Later ticks are a full interval apart, while the first comes after about half an
        // interval.
        long timeout = System.currentTimeMillis() + this.sendIntervalSeconds * 1000;
        synchronized (this) {
            if (this.sendTimer != null) {
                this.sendTimer = this.scheduler.schedule(timeout, sendTimerTask);
            }
        }
    }

    /**
     * Called once by start. The config path needs a scheduler and all three config values above
     * zero; otherwise no timer is scheduled.
     */
    private void scheduleTimers() {
        if (this.hasKeepAliveConfig) {
            if (this.scheduler == null
                    || (keepAliveConfig.inactivityIntervalMillis <= 0 || keepAliveConfig.responseTimeoutMillis <= 0 || keepAliveConfig.maxRetries <= 0)) {
                return;
            }

            LOGGER.log(Level.FINE, "Scheduling inactivity clock every %1$s milliseconds", keepAliveConfig.inactivityIntervalMillis);

            long timeout = System.currentTimeMillis() + keepAliveConfig.inactivityIntervalMillis;
            this.inactivityTimer = this.scheduler.schedule(timeout, inactivityTask);
        } else {
            if (this.scheduler == null || this.keepAliveMode == KeepAliveMode.KEEPALIVE_NONE) {
                return;
            }

            if (this.keepAliveMode == KeepAliveMode.KEEPALIVE_SEND || this.keepAliveMode == KeepAliveMode.KEEPALIVE_SENDRECV) {

                assert this.sendIntervalSeconds > 0;

                // The first send tick comes after (s + 1) × 1000 / 2 ms: s = 10 gives 5500 ms and
                // s = 3 gives 2000 ms.
                long timeout = System.currentTimeMillis() + (this.sendIntervalSeconds + 1) * 1000 / 2;
                synchronized (this) {
                    this.sendTimer = this.scheduler.schedule(timeout, sendTimerTask);
                }
            }

            if (this.keepAliveMode == KeepAliveMode.KEEPALIVE_RECV || this.keepAliveMode == KeepAliveMode.KEEPALIVE_SENDRECV) {

                assert this.recvIntervalSeconds > 0;

                long timeout = System.currentTimeMillis() + this.recvIntervalSeconds * 1000;
                synchronized (this) {
                    this.recvTimer = this.scheduler.schedule(timeout, recvTimerTask);
                }
            }
        }
    }

    /**
     * Re-encodes the prolog to dump it; each prolog buffer is dumped from its position to its
     * limit, and each payload buffer from index 0 to its limit.
     */
    private void logSentMessage(Message2 message, ByteBuffer[] userData) {
        DataWriter pw = new DataWriter();
        try {
            message.encode(pw);
        } catch (IOException e) {
            LOGGER.warning("Failure in streaming out prolog.");
        }
        ByteBuffer[] buffers = pw.getBuffers();

        StringBuilder logMsg = new StringBuilder();
        for (int i = 0; i < buffers.length; i++) {
            logMsg.append(HexDump.NEWLINE);
            HexDump.appendHex(logMsg, buffers[i].array(), buffers[i].position(), buffers[i].limit());
        }
        LOGGER.finest(new StringBuilder().append("Sent message of MsgType: ").append(MessageTypes.toString(message.getMessageType())).append("(")
                .append(message.getMessageType()).append(")").append(" SVC: ").append(Unsigned.intToUnsignedLong(message.getServiceId())).append(" REQID: ")
                .append(message.getRequestId()).append(" TO: ").append(channel.getRemoteAddress()).append(" LEN: ").append(message.getLength())
                .append(" PrologNumWords: ").append(message.getPrologNumWords()).append(" PayloadNumBytes: ").append(message.getPayloadNumBytes()).append(" HeaderNumWords: ")
                .append(message.getHeaderNumWords()).append(" Prolog:").append(logMsg.toString()).toString());

        if (userData != null) {
            logMsg = new StringBuilder();
            for (int i = 0; i < userData.length; i++) {
                logMsg.append(HexDump.NEWLINE);
                HexDump.appendHex(logMsg, userData[i].array(), 0, userData[i].limit());
            }
            LOGGER.finest(new StringBuilder().append("Payload:").append(logMsg.toString()).toString());
        }
    }

    private void logReceivedMessage(Message2 message, byte[] data, int offset, int length) {
        // Clamps the dump to the array: a 100-byte array with offset 10 and length 120 gives
        // length 90.
        if (offset + length > data.length) {
            length = data.length - offset;
        }

        int prologLength;
        // The prolog part is capped at length when offset plus the prolog bytes exceeds it; any
        // remaining bytes are dumped as payload.
        if (offset + message.getPrologNumWords() * 4 > length) {
            prologLength = length;
        } else {
            prologLength = message.getPrologNumWords() * 4;
        }

        StringBuilder logMsg = new StringBuilder();
        logMsg.append(HexDump.NEWLINE);
        HexDump.appendHex(logMsg, data, offset, offset + prologLength);
        LOGGER.finest(new StringBuilder().append("Received message of MsgType: ").append(MessageTypes.toString(message.getMessageType())).append("(")
                .append(message.getMessageType()).append(")").append(" SVC: ").append(Unsigned.intToUnsignedLong(message.getServiceId())).append(" REQID: ")
                .append(message.getRequestId()).append(" FROM: ").append(channel.getRemoteAddress()).append(" LEN: ").append(message.getLength())
                .append(" PrologNumWords: ").append(message.getPrologNumWords()).append(" PayloadNumBytes: ").append(message.getPayloadNumBytes()).append(" HeaderNumWords: ")
                .append(message.getHeaderNumWords()).append(" Prolog: ").append(logMsg.toString()).toString());

        int payloadLength = length - prologLength;
        if (payloadLength > 0) {
            logMsg = new StringBuilder();
            logMsg.append(HexDump.NEWLINE);
            HexDump.appendHex(logMsg, data, offset + prologLength, offset + prologLength + payloadLength);
            LOGGER.finest(new StringBuilder().append("Payload:").append(logMsg.toString()).toString());
        }
    }

    /**
     * Warning-level record of a failed write with the message's header fields and the write
     * status.
     */
    private void logSendFailure(Message2 message, WriteStatus errorCode) {
        DataWriter pw = new DataWriter();
        try {
            message.encode(pw);
        } catch (IOException e) {
            LOGGER.warning("Failure in streaming out prolog.");
        }
        ByteBuffer[] buffers = pw.getBuffers();

        StringBuilder logMsg = new StringBuilder();
        for (int i = 0; i < buffers.length; i++) {
            logMsg.append(HexDump.NEWLINE);
            HexDump.appendHex(logMsg, buffers[i].array(), buffers[i].position(), buffers[i].limit());
        }
        LOGGER.warning(new StringBuilder().append("Failed to send message of MsgType: ").append(MessageTypes.toString(message.getMessageType())).append("(")
                .append(message.getMessageType()).append(")").append(" SVC: ").append(Unsigned.intToUnsignedLong(message.getServiceId())).append(" REQID: ")
                .append(message.getRequestId()).append(" TO: ").append(channel.getRemoteAddress()).append(" LEN: ").append(message.getLength())
                .append(" PrologNumWords: ").append(message.getPrologNumWords()).append(" PayloadNumBytes: ").append(message.getPayloadNumBytes()).append(" HeaderNumWords: ")
                .append(message.getHeaderNumWords()).append(" ErrorCode: ").append(errorCode).toString());
    }

    public ConnectionParameters getConnectionParameters() {
        return connectionParameters;
    }

    /**
     * Settings of the inactivity scheme, in milliseconds; any value of 0 or below disables the
     * scheme in scheduleTimers. With the defaults, a peer silent for about 15 s gets one request
     * and is declared dead if 5 s pass with no read or matching response.
     */
    public static class KeepAliveConfig {
        public int inactivityIntervalMillis = 15000;
        public int responseTimeoutMillis = 5000;
        public int maxRetries = 1;
    }
}
