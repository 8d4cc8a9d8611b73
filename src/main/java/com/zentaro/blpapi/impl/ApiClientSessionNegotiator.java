/*
 * Runs the client side of a session handshake over a Connection. start() asks for a first 24-byte
 * read, and each read completion comes back through readCallback into handleRead. handleRead
 * decides from the leading bytes whether the peer uses the v1 format (first byte is a major
 * version of at least 1) or the older 24-byte v0 header format. It then sends either a v1 connect
 * request (a prolog plus a payload block carrying the feature string) or a v0 extended-header
 * connect request, and waits for a CONNECTGRANT. The state and awaitingVersionHeader fields are
 * shared by all handlers and steer how the next read is read. Terminal outcomes set state to
 * COMPLETE and report a NegotiationStatus with the collected ConnectionParameters through the
 * listener.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zentaro.blpapi.impl.Connection.ReadCallback;
import com.zentaro.blpapi.impl.Connection.ReadCallback.ReadState;
import com.zentaro.blpapi.impl.Connection.ReadStatus;
import com.zentaro.blpapi.impl.Connection.WriteStatus;
import com.zentaro.blpapi.impl.infr.util.Unsigned;

public class ApiClientSessionNegotiator {

    /**
     * Named per application from the constructor's appName, so log output from several sessions
     * can be told apart.
     */
    private Logger logger;
    /**
     * Gathers everything learned during negotiation: addresses, authenticator, the peer's protocol
     * version and any headers parsed from the grant's feature string. It is handed to the listener
     * with every result.
     */
    private ConnectionParameters features;
    /**
     * The connection whose reads are driven by readCallback and whose writes carry the connect
     * requests.
     */
    private Connection channel;
    private NegotiationCallback listener;
    /**
     * Progresses INITIAL to ALIVE_WAIT in start(), may pass through CONNECTGRANT_WAIT on the v0
     * path, and ends at COMPLETE. COMPLETE is set before every listener call made here.
     */
    private NegotiationState state;
    /**
     * Only bounds the first read scheduled in start().
     */
    private final long timeout;
    /**
     * Local version, encoded as text into both kinds of connect request. The peer's version goes
     * into features instead.
     */
    private ProtocolVersion version;
    private ReadCallback readCallback;
    /**
     * True until the peer's first bytes show a v1 version. After that, every read goes straight to
     * handleV1Message.
     */
    private boolean awaitingVersionHeader;
    /**
     * Sent verbatim as the ASCII payload of the v1 connect request.
     */
    private String featureString;

    /**
     * Typesafe-constant class: the constructor is private, so the six constants below are the only
     * instances and can be compared with == as handleRead and the senders do.
     */
    public static class NegotiationStatus {
        private String label;

        private NegotiationStatus(String label) {
            this.label = label;
        }

        public String toString() {
            return label;
        }

        public static final NegotiationStatus SUCCESS = new NegotiationStatus(
                "SUCCESS");
        public static final NegotiationStatus IO_ERROR = new NegotiationStatus(
                "IO_ERROR");
        public static final NegotiationStatus CANCELED = new NegotiationStatus(
                "CANCELED");
        public static final NegotiationStatus NEGOTIATION_ERROR = new NegotiationStatus(
                "NEGOTIATION_ERROR");
        public static final NegotiationStatus INTERNAL_ERROR = new NegotiationStatus(
                "INTERNAL_ERROR");
        public static final NegotiationStatus UNSUPPORTED_PEER_PROT_VERSION = new NegotiationStatus(
                "UNSUPPORTED_PEER_PROT_VERSION");
    }

    /**
     * Same constant pattern as NegotiationStatus; the negotiator compares these by identity to
     * decide whether a message is expected.
     */
    public static class NegotiationState {
        private String label;

        private NegotiationState(String label) {
            this.label = label;
        }

        public String toString() {
            return label;
        }

        public static final NegotiationState INITIAL = new NegotiationState(
                "INITIAL");
        public static final NegotiationState ALIVE_WAIT = new NegotiationState(
                "ALIVE_WAIT");
        public static final NegotiationState CONNECTGRANT_WAIT = new NegotiationState(
                "CONNECTGRANT_WAIT");
        public static final NegotiationState COMPLETE = new NegotiationState(
                "COMPLETE");

    }

    public interface NegotiationCallback {
        /**
         * Receives the final outcome; features is the same object the negotiator has been filling
         * in.
         */
        void onNegotiationResult(NegotiationStatus status,
                ApiClientSessionNegotiator negotiator,
                ConnectionParameters features);
    }

    public ApiClientSessionNegotiator(Connection channel,
            NegotiationCallback callback, ProtocolVersion version,
            AuthenticationContext authenticator, String featureString,
            long timeout, String appName) {
        // The logger name ends in appName; a null appName would simply yield a name ending in
        // "null".
        logger = com.zentaro.blpapi.impl.infr.util.LogConfig
                .getLogger("blpapi.Session.ApiClientSessionNegotiator."
                        + appName);
        features = new ConnectionParameters();
        features.setLocalAddress(channel.getLocalAddress());
        features.setRemoteAddress(channel.getRemoteAddress());
        features.setAuthenticator(authenticator);
        this.featureString = featureString;
        this.channel = channel;
        listener = callback;
        state = NegotiationState.INITIAL;
        this.timeout = timeout;
        this.version = version;

        // Adapter so the channel calls back into the private handleRead without exposing it.
        readCallback = new ReadCallback() {
            @Override
            public void onRead(ReadStatus status, ReadState state, ByteBuffer bytes) {
                handleRead(status, state, bytes);
            }
        };
        awaitingVersionHeader = true;
    }

    /**
     * Returns -1 if the channel refuses to schedule the read and 0 otherwise. The negotiation
     * result itself arrives later through the listener, never as this return value.
     */
    public int start() {
        state = NegotiationState.ALIVE_WAIT;
        // 24 bytes covers a full v0 header, which is also enough to hold the first two version
        // bytes of a v1 message.
        ReadStatus rc = channel.readTimeout(24,
                timeout, readCallback);
        if (rc != ReadStatus.SUCCESS) {
            return -1;
        }

        return 0;
    }

    public Connection getChannel() {
        return channel;
    }

    /**
     * Entry point for every completed read. It resolves failures, routes v1 traffic, or sniffs the
     * first bytes to choose between v1 and v0 handling.
     */
    private void handleRead(ReadStatus status, ReadState state,
            ByteBuffer bytes) {
        // Reset the state to 0 -- that way there's no request for read
        state.bytesRequested = 0;
        // Each handler sets these again when it wants the channel to skip bytes or to read more. A
        // path that sets nothing leaves both at zero.
        state.bytesAvailable = 0;

        if (status != ReadStatus.SUCCESS) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Failed to read on channel status: " + status);
            }
            // Guards against reporting a second result once the negotiation has already finished.
            if (this.state != NegotiationState.COMPLETE) {
                this.state = NegotiationState.COMPLETE;
                listener.onNegotiationResult(NegotiationStatus.IO_ERROR, this,
                        features);
            }
            state.bytesRequested = 0;
            state.bytesAvailable = 0;
            return;
        }

        // If we have seen the version header, then this is a full fledged new
        // message -- otherwise, it could either be a new header, or a reply.

        if (!awaitingVersionHeader) {
            handleV1Message(state, bytes);
            return;
        }

        // awaiting version header

        if (bytes.remaining() >= 2) {
            // Each byte is widened unsigned, so a first byte of 0x80 or above reads as 128 to 255
            // rather than as a negative number.
            short major = Unsigned.byteToUnsignedShort(bytes.get());
            short minor = Unsigned.byteToUnsignedShort(bytes.get());

            // rewind
            bytes.rewind();
            // A first byte of zero cannot be a v1 version, so such data falls through to the v0
            // checks below.
            if (major >= 1) {
                // V1 message
                if (this.state != NegotiationState.ALIVE_WAIT) {
                    this.state = NegotiationState.COMPLETE;
                    listener.onNegotiationResult(
                            NegotiationStatus.NEGOTIATION_ERROR, this,
                            features);
                    return;
                }
                // From here on every read skips the sniffing and goes straight to handleV1Message.
                awaitingVersionHeader = false;
                // For example, leading bytes 3 and 1 record the peer's version as 3.1.0.0.
                features.setProtocolVersion(new ProtocolVersion(major, minor,
                        0, 0));
                handleV1Message(state, bytes);
                return;
            }
        }

        // Not sure it's a valid V1 message version
        // Maybe it's a v0 connect request

        if (bytes.remaining() < 24) {
            // Bad message
            logger.warning("Bad message!");
            return;
        }
        // The v0 message type sits in the first four bytes; the rewind after it lets the chosen
        // handler parse the whole header again.
        int maybeMsgType = bytes.getInt();

        bytes.rewind();
        switch (maybeMsgType) {
        case 0x3b8: // CONNECTGRANT
            // A grant that arrives in any other state breaks out of the switch without reporting
            // anything.
            if (this.state == NegotiationState.CONNECTGRANT_WAIT) {
                // good, expected

                ByteBufferReader ins = new ByteBufferReader(bytes);
                ExtendedHeader header = new ExtendedHeader();
                try {
                    header.readFrom(ins);
                } catch (IOException e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }

                this.state = NegotiationState.COMPLETE;
                listener.onNegotiationResult(NegotiationStatus.SUCCESS, this,
                        features);
            }
            break;

        // The peer's v0 header, which handleV0Message answers with a v0 or v1 connect request.
        case 0x3d8: // v0 header
            handleV0Message(state, bytes);
            break;

        case 0x3b7: // CONNECTASK
            // Logged and ignored; the state does not change.
            logger.warning("CONNECTASK");
            break;

        default:
            // Not the kind of message we expected, so the negotiation fails
            this.state = NegotiationState.COMPLETE;
            listener.onNegotiationResult(NegotiationStatus.NEGOTIATION_ERROR,
                    this, features);
            return;
        }

    }

    /**
     * Validates a v0 header and uses any version hint in it to pick a v1 or a v0 connect request.
     * A return of 0 means it succeeded or is waiting for more bytes; each negative code marks a
     * failure already reported to the listener.
     */
    private int handleV0Message(ReadState state, ByteBuffer bytes) {
        if (bytes.remaining() >= 24) {
            // We have a full message, so read it into a header and validate
            long messageType = Unsigned.intToUnsignedLong(bytes.getInt());

            // Read unsigned so that a type with the high bit set does not turn negative before the
            // comparison.
            if (messageType != 0x3d8) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Received invalid packettype : " + messageType);
                }
                this.state = NegotiationState.COMPLETE;
                listener.onNegotiationResult(NegotiationStatus.NEGOTIATION_ERROR,
                        this, features);
                return -1;
            }

            // Check if all of body is given
            int length = bytes.getInt();
            bytes.rewind();

            // The length field counts the header itself, so anything below 24 bytes cannot be a
            // valid v0 packet.
            if (length < 24) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Received bad v0 packet: " + length);
                }
                this.state = NegotiationState.COMPLETE;
                listener.onNegotiationResult(NegotiationStatus.NEGOTIATION_ERROR,
                        this, features);
                return -2;
            }

            // Do we have enough data?
            if (bytes.remaining() >= length) {
                // Yes -- read into a header and check for extended
                // stuff
                ByteBufferReader ins = new ByteBufferReader(bytes);
                MessageHeader2 header = new MessageHeader2();
                try {
                    header.readFrom(ins);
                } catch (IOException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Failed to sream in header", e);
                    }
                    this.state = NegotiationState.COMPLETE;
                    listener.onNegotiationResult(NegotiationStatus.NEGOTIATION_ERROR,
                            this, features);
                    return -3;
                }

                // The payload-length field is reused as a version hint. When its upper 16 bits
                // match the 0xBBBB marker, the lower two bytes hold major and minor: for example
                // 0xBBBB0203 yields major 2 and minor 3.
                long hlen = header.getPayloadLength();
                if (hlen != 0 && (hlen & 0xFFFF0000L) == 0xBBBB0000L) {
                    short major = (short) ((hlen >> 8) & 0xFF);
                    short minor = (short) (hlen & 0xFF);

                    // The v0 message has negotiation stuff in the header -- we
                    // can shortcut -- we need to send a connectrequest if it's
                    // a supported version.
                    if (major >= 1) {
                        awaitingVersionHeader = false;
                        features.setProtocolVersion(new ProtocolVersion(major,
                                minor, 0, 0));
                        // A failing send has already set COMPLETE and informed the listener, so
                        // this method only stops.
                        if (sendConnectRequest() != 0) {
                            // Already dealt
                            return -4;
                        }

                        // Skip header length
                        state.bytesRequested = length;
                        // Waiting for v1 hdr
                        state.bytesAvailable = 20;
                    } else {
                        // The header carries an unsupported version
                        awaitingVersionHeader = true;
                    }
                } // hlen validation

                // True when there was no version hint or the hint's major was 0. The peer is then
                // answered in v0 form and the code waits for a 24-byte v0 CONNECTGRANT, which
                // handleRead's switch handles.
                if (awaitingVersionHeader) {
                    // message type has been checked -- get the payload length
                    state.bytesRequested = (int) (length);
                    state.bytesAvailable = 24;
                    this.state = NegotiationState.CONNECTGRANT_WAIT;
                    if (sendV0ConnectRequest() != 0) {
                        // Upper layer already dealt
                        return -5;
                    }
                } else {
                    // We think we've got a valid version header -- treat the
                    // rest of this as a v1 message
                    handleV1Message(state, bytes);
                }
            } else {
                // Otherwise, we're going to need to read the rest of the
                // payload before we can check it, so ask for it
                state.bytesAvailable = length;
            }
        } else {
            // Otherwise, we're going to need to read the rest of the payload
            // before we can check it, so ask for it
            state.bytesAvailable = 24;
        }
        return 0;
    }

    /**
     * Handles one complete v1 message. A peer header (0x3d8) is answered with a connect request
     * and a CONNECTGRANT (0x3b8) ends the negotiation. Any other type ends it with
     * NEGOTIATION_ERROR.
     */
    private void handleV1Message(ReadState state, ByteBuffer bytes) {
        logger.log(Level.FINE, "ApiClientSessionNegotiator::handleV1Message");
        Message2 msg = readV1Prolog(state, bytes);

        // A null return covers both an error already reported and a request for more prolog bytes,
        // so nothing more is done here.
        if (msg == null) {
            return;
        }

        // If we've read only the prolog, then request the full amount implied
        // by the prolog.
        if (bytes.remaining() < msg.getPayloadLength()) {
            state.bytesAvailable = (int) msg.getTotalLength();
            return;
        }

        switch (msg.getMessageType()) {
        // Unlike the v0 path, the state is left at ALIVE_WAIT; awaitingVersionHeader is already
        // false, so the grant reaches this method directly.
        case 0x3d8: // header negotiation: answer with a connect request
            if (sendConnectRequest() != 0) {
                // Already dealt with
                return;
            }

            // Now, transition and await the CONNECTGRANT
            state.bytesRequested = (int) msg.getTotalLength();
            state.bytesAvailable = 20;
            break;
        case 0x3b8: // CONNECTGRANT
            state.bytesRequested = (int) msg.getTotalLength();
            state.bytesAvailable = 0;
            logger.fine("session negotiation completed successfully");
            this.state = NegotiationState.COMPLETE;

            // The payload view begins at the buffer's current position, which follows the prolog
            // that msg.read consumed. It reads directly from the backing array, so the buffer must
            // be array-backed.
            ByteBuffer payloadBytes = ByteBuffer.wrap(bytes.array(),
                    bytes.position(), (int) msg.getPayloadLength());
            ByteBufferReader payloadReader = new ByteBufferReader(payloadBytes);
            PayloadBlock pb = new PayloadBlock();
            try {
                pb.read(payloadReader, msg);
            } catch (IOException e) {
                logger.severe("Failed to decode the CONNECT GRANT DATA msg");
            }
            // "null" is used only in the log line below when the grant carries no payload.
            String featureStr = "null";
            if (pb.getPayload() != null) {
                // Decoded with the platform default charset, then split into headers on features.
                featureStr = new String(pb.getPayload());
                parseFeatures(features, featureStr);
            }

            logger.finer("Feature string returned from peer: \n" + featureStr);

            listener.onNegotiationResult(NegotiationStatus.SUCCESS, this,
                    features);
            break;

        default:
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Received Unsupported message: "
                        + msg.getMessageType());
            }
            this.state = NegotiationState.COMPLETE;
            listener.onNegotiationResult(NegotiationStatus.NEGOTIATION_ERROR,
                    this, features);
            break;
        }
    }

    /**
     * The text is a series of "key: value" lines separated by CRLF. For example "Name: A\r\nLevel:
     * 2" adds Name=A and Level=2. Malformed entries are logged and skipped, never fatal.
     */
    void parseFeatures(ConnectionParameters conParams,
            String featureString) {
        String[] features = featureString.split("\r\n");
        for (String feature : features) {

            String[] keyValue = feature.split(":");
            // Any value that itself contains a colon yields three or more parts and is skipped. An
            // empty line yields one part and is skipped as well.
            if (keyValue.length != 2) {
                logger.log(Level.WARNING, "Illegal number of separators. Could not parse feature " + feature
                        + "\n in " + featureString);
                continue;
            }

            String key = keyValue[0].trim();
            String value = keyValue[1].trim();

            if (key.equals("") || value.equals("")) {
                logger.log(Level.WARNING, "Empty key or value. Could not parse feature " + feature
                        + "\n in " + featureString);
                continue;
            }

            // Keys and values are stored trimmed, so "  Name :  A " is added as Name=A.
            conParams.addHeader(key, value);
        }
    }

    /**
     * Returns the parsed prolog, or null when more bytes are needed or decoding failed. The two
     * null cases differ only in whether the listener has been called and the state set to
     * COMPLETE.
     */
    private Message2 readV1Prolog(ReadState state, ByteBuffer bytes) {
        Message2 msg = null;

        // 20 bytes is the fixed part needed to read MessageHeader3 and its word count.
        if (bytes.remaining() >= 20) {
            ByteBufferReader ins = new ByteBufferReader(bytes);
            MessageHeader3 hdr = new MessageHeader3();
            try {
                hdr.read(ins);
            } catch (IOException e) {
                logger.log(Level.FINE, "could not stream in v1 header: ", e);
                this.state = NegotiationState.COMPLETE;
                listener.onNegotiationResult(NegotiationStatus.NEGOTIATION_ERROR,
                        this, features);
                return null;
            }
            // Rewinding lets Message2 parse the prolog from its first byte, header included.
            bytes.rewind();
            // If we got the full prolog, parse it into a message. Otherwise,
            // request that we get at least the full prolog
            if (bytes.remaining() >= hdr.getWordCount() * 4) {
                msg = new Message2();
                try {
                    msg.read(ins);
                } catch (IOException e) {
                    logger.log(Level.FINE, "could not stream in prolog", e);
                    this.state = NegotiationState.COMPLETE;
                    listener.onNegotiationResult(NegotiationStatus.NEGOTIATION_ERROR,
                            this, features);
                    return null;
                }
            } else {
                state.bytesAvailable = hdr.getWordCount() * 4;
            }
        } else {
            state.bytesAvailable = 20;
        }
        return msg;
    }

    /**
     * Takes the process id from the runtime MXBean name, which commonly has the form pid@host. For
     * example "1234@host" gives 1234. Anything unparsable gives 0 with a warning.
     */
    private int getProcessId() {
        int pid = 0;
        try {
            // Get the name representing the running JVM -- hopefully in format
            // [jvm pid]@host
            String procName = ManagementFactory.getRuntimeMXBean().getName();
            int i = procName.indexOf('@');
            if (i != -1) {
                String pidStr = procName.substring(0, i);
                try {
                    pid = Integer.parseInt(pidStr);
                } catch (NumberFormatException ex) {
                    // Ignore
                }
            }
            if (pid == 0) {
                logger.warning("Cannot get pid from " + procName);
            }
        } catch (Throwable th) {
            logger.log(Level.WARNING, "Cannot get pid", th);
        }
        return pid;
    }

    /**
     * Builds and writes a v1 connect request: a prolog of type 0x3b7 with the encoded version as
     * an option, followed by a payload block carrying the process id, the authenticator and the
     * feature string. Returns 0 after a successful write. -1, -2 and -3 mean encoding,
     * serialization or write failure, each already reported to the listener.
     */
    private int sendConnectRequest() {
        Message2 msg = new Message2();
        msg.setMessageType(0x3b7);
        msg.setCorrelationId(9);

        byte[] b = null;
        try {
            b = encodeVersion(version);
        } catch (UnsupportedEncodingException e1) {
            assert false;
            logger.log(Level.FINE, "Internal error encoding version", e1);
            state = NegotiationState.COMPLETE;
            listener.onNegotiationResult(NegotiationStatus.INTERNAL_ERROR,
                    this, features);
            return -1;
        }
        // encodeVersion pads to a multiple of 4 bytes, so b.length / 4 is an exact word count: 20
        // bytes give 5 words.
        RawPacket packet = new RawPacket(3, b, b.length / 4);
        msg.addOption(packet);

        // Payload
        PayloadBlock payloadBlock = new PayloadBlock();
        // The process id travels in the timestamp field of the payload block.
        payloadBlock.setTimeStamp(getProcessId());
        payloadBlock.setSourceId(1L);
        payloadBlock.setStatus(features.getAuthenticator());

        try {
            payloadBlock.setPayloadAscii(featureString);
            logger.log(Level.FINER, "Feature String sent to peer:\n%1$s",
                    featureString);
        } catch (UnsupportedEncodingException e) {
            assert false;
            logger.log(Level.FINE, "Internal error encoding feature string", e);
            state = NegotiationState.COMPLETE;
            listener.onNegotiationResult(NegotiationStatus.INTERNAL_ERROR,
                    this, features);
            return -1;
        }

        // The prolog must learn the encoded payload size before it is written, because it goes out
        // ahead of the payload.
        msg.updatePadding(payloadBlock.getEncodedSize());

        DataWriter out = new DataWriter();
        try {
            msg.write(out);
            payloadBlock.write(out);
        } catch (IOException e) {
            logger.log(Level.FINE, "failed to streamout message", e);
            state = NegotiationState.COMPLETE;
            listener.onNegotiationResult(NegotiationStatus.INTERNAL_ERROR,
                    this, features);
            return -2;
        }
        java.nio.ByteBuffer[] bytesToWrite = out.getBuffers();

        // Prolog and payload are sent as one write of the buffers collected in the DataWriter.
        if (channel.write(bytesToWrite, null) != WriteStatus.SUCCESS) {
            logger.fine("Failed to write on channel");
            state = NegotiationState.COMPLETE;
            listener.onNegotiationResult(NegotiationStatus.IO_ERROR, this,
                    features);
            return -3;
        }
        return 0;
    }

    /**
     * Builds and writes the v0 form of the connect request: a MessageHeader2 of type 0x3b7 wrapped
     * in an ExtendedHeader whose body is the encoded version. It uses the same return codes as
     * sendConnectRequest.
     */
    private int sendV0ConnectRequest() {
        MessageHeader2 hdr = new MessageHeader2();
        hdr.setMessageType(0x3b7);
        // Grows the header length by 28 bytes to cover the extended header fields.
        hdr.setHeaderLength(hdr.getHeaderLength() + 28L);
        ExtendedHeader extHdr = new ExtendedHeader(hdr);
        extHdr.setStatus(features.getAuthenticator());
        // The connect timeout from features is sent in the flags field.
        extHdr.setFlags(features.getConnectTimeout());

        byte[] b = null;
        try {
            b = encodeVersion(version);
        } catch (UnsupportedEncodingException e1) {
            logger.log(Level.FINE, "Internal error encoding version", e1);
            state = NegotiationState.COMPLETE;
            listener.onNegotiationResult(NegotiationStatus.INTERNAL_ERROR,
                    this, features);
            return -1;
        }

        extHdr.setBody(b);
        // Set before the write, so a grant that completes quickly is already expected. A failure
        // below overwrites it with COMPLETE.
        state = NegotiationState.CONNECTGRANT_WAIT;
        // As in the v1 request, the process id rides in a header field, here the sequence number.
        extHdr.setSeqNum(getProcessId());
        extHdr.setFragmentId(1);

        DataWriter out = new DataWriter();
        try {
            extHdr.writeTo(out);
        } catch (IOException e) {
            logger.log(Level.FINE, "failed to streamout message", e);
            state = NegotiationState.COMPLETE;
            listener.onNegotiationResult(NegotiationStatus.INTERNAL_ERROR,
                    this, features);
            return -2;
        }
        java.nio.ByteBuffer[] bytesToWrite = out.getBuffers();

        if (channel.write(bytesToWrite, null) != WriteStatus.SUCCESS) {
            logger.fine("Failed to write on channel");
            state = NegotiationState.COMPLETE;
            listener.onNegotiationResult(NegotiationStatus.IO_ERROR, this,
                    features);
            return -3;
        }
        return 0;
    }

    private byte[] encodeVersion(ProtocolVersion version)
            throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        sb.append("Version ");
        sb.append(version.getMajor());
        sb.append(".");
        sb.append(version.getMinor());
        sb.append(".");
        sb.append(version.getPatch());
        sb.append(".");
        sb.append(version.getBuild());
        sb.append('\0'); // Null terminate

        // Pad the length to a multiple of four bytes
        int len = sb.length();
        // len & 3 is the remainder modulo 4; a remainder of 1 means 3 padding bytes, and a
        // remainder of 0 means none.
        if ((len & 0x03) != 0) {
            int pad = (4 - (len & 0x03));
            for (int i = 0; i < pad; ++i) {
                sb.append('\0');
            }
        }
        // The text is plain ASCII, so each character becomes exactly one byte and the padded
        // length carries over to the byte count.
        return sb.toString().getBytes("US-ASCII");
    }

}
