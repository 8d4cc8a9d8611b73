/*
 * Runs the client side of session negotiation over a real loopback TCP connection. Setup listens
 * on an ephemeral loopback port and connects a non-blocking SocketChannel to it. It accepts the
 * other end as a blocking Socket, which the test uses to write raw frames and read the client's
 * replies. negotiate starts the exchange, and its two callbacks complete the params and result
 * futures, which the tests wait on for up to 5 s. Each test opens with a different first message
 * and checks the client's request, the granted parameters and the outcome.
 */
package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client handshake (ClientSessionFactory + ApiClientSessionNegotiator) against a loopback peer. */
class HandshakeLoopbackTest {
    /**
     * Enabled in setup and disabled in teardown, around the whole negotiation.
     */
    private TimerEventManager events;
    private ServerSocket server;
    private Socket peer;
    private DataInputStream in;
    private OutputStream out;
    /**
     * Completed only by the factory's session callback with the granted parameters. It stays
     * incomplete when negotiation fails.
     */
    private final CompletableFuture<ConnectionParameters> params = new CompletableFuture<>();
    private final CompletableFuture<SessionNegotiator.NegotiationResult> result = new CompletableFuture<>();

    @BeforeEach
    void connect() throws IOException {
        events = new TimerEventManager();
        events.enable();
        // Port 0 picks a free port, and the backlog of 1 is enough for the single client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        SocketChannel channel = SocketChannel.open(server.getLocalSocketAddress());
        channel.configureBlocking(false);
        peer = server.accept();
        // A 5 s read timeout turns a missing reply into a test failure rather than a hang.
        peer.setSoTimeout(5000);
        in = new DataInputStream(peer.getInputStream());
        out = peer.getOutputStream();
        // The callback records the granted parameters and returns null; these tests never need the
        // resulting session.
        ClientSessionFactory factory = new ClientSessionFactory((conn, p) -> {
            params.complete(p);
            return null;
        }, new ProtocolVersion(3, 8, 8, 2), AuthenticationContext.CONSUMER, "FUNCTION: CONSUME\r\n", "t");
        factory.setConnectTimeout(5000);
        // The test expects 0 from starting the negotiation. The outcome arrives later through the
        // status callback.
        assertEquals(0, factory.negotiate(new SocketChannelConnection(channel, events, 1 << 20),
                (status, session) -> result.complete(status)));
    }

    @AfterEach
    void close() throws IOException {
        peer.close();
        server.close();
        events.disable();
    }

    /**
     * Writes each int as four big-endian bytes, ByteBuffer's default order.
     */
    private void sendInts(int... words) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(words.length * 4);
        b.asIntBuffer().put(words);
        out.write(b.array());
    }

    private SessionNegotiator.NegotiationResult outcome() throws Exception {
        return result.get(5, TimeUnit.SECONDS);
    }

    /** Sent in two pieces, so the client first sees only part of the 32-byte v1 header. */
    private void sendMessage(Message2 m, PayloadBlock payload) throws Exception {
        // Padding is updated before writeTo so the header's total length counts the payload and
        // its padding. Only the writer's first buffer is sent, so the whole message must fit in
        // it. The 100 ms pause between the two writes makes the split visible to the client.
        DataWriter w = new DataWriter();
        m.updatePadding(payload == null ? 0 : payload.getEncodedSize());
        m.writeTo(w);
        if (payload != null) {
            payload.write(w);
        }
        out.write(w.getBuffers()[0].array(), 0, 24);
        Thread.sleep(100);
        out.write(w.getBuffers()[0].array(), 24, w.size() - 24);
    }

    @Test
    void v0AliveWithVersionLeadsToV1ConnectAndGrantedFeatures() throws Exception {
        // Six words with the same type and lengths as the plain v0 test, differing only in the
        // fourth word.
        sendInts(0x3d8, 24, 24, 0xBBBB0101, 0, 0);
        answerConnectAskWithGrant();
    }

    @Test
    void v1HelloLeadsToTheSameConnectAndGrant() throws Exception {
        sendMessage(new Message2(0x3d8, 0), null);
        answerConnectAskWithGrant();
    }

    /**
     * Reads the client's request in two steps: 8 bytes first, because the total length sits at
     * offset 4, then the rest into the 4096-byte buffer. It checks the request type, the version
     * in option 3 and the features payload. peer.getPort() is the remote port of the accepted
     * socket, that is, the client channel's own local port.
     */
    private void answerConnectAskWithGrant() throws Exception {
        byte[] all = new byte[4096];
        in.readFully(all, 0, 8);
        in.readFully(all, 8, ByteBuffer.wrap(all).getInt(4) - 8);
        ByteBufferReader reader = new ByteBufferReader(ByteBuffer.wrap(all));
        Message2 request = new Message2();
        request.readFrom(reader);
        assertEquals(0x3b7, request.getMessageType());
        assertTrue(new String(request.getOption(3).getData(), StandardCharsets.US_ASCII).startsWith("Version 3.8.8.2"));
        PayloadBlock askBlock = new PayloadBlock();
        askBlock.read(reader, request);
        String features = new String(askBlock.getPayload(), StandardCharsets.US_ASCII);
        assertTrue(features.startsWith("FUNCTION: CONSUME\r\nHOSTIPPORT: 127.0.0.1:" + peer.getPort() + "\r\n"), features);

        PayloadBlock grantBlock = new PayloadBlock();
        // The grant includes a line with extra colons, and the test expects that line to be
        // dropped from the granted headers.
        grantBlock.setPayloadAscii("APIPLUS_SUPPORTED:1\r\nALIVE_REQUEST_SUPPORTED:1\r\nbad:line:x\r\n");
        sendMessage(new Message2(0x3b8, 0), grantBlock);

        assertSame(SessionNegotiator.NegotiationResult.SUCCESS, outcome());
        ConnectionParameters granted = params.get(5, TimeUnit.SECONDS);
        assertEquals("1", granted.getHeaderValues("ALIVE_REQUEST_SUPPORTED").next());
        assertNull(granted.getHeaderValues("bad"));
        assertEquals(1, granted.protocolVersion.getMajor());
    }

    @Test
    void plainV0AliveGetsV0ConnectRequestCarryingTheVersion() throws Exception {
        sendInts(0x3d8, 24, 24, 0, 0, 0);

        // The expected reply is 68 bytes: a 52-byte header (offset 4 holds the total length,
        // offset 8 the header length, offset 44 the authentication context), then a 16-byte
        // extension. The 15-character version string fills the extension except its last byte.
        byte[] ask = new byte[52 + 16];
        in.readFully(ask);
        ByteBuffer b = ByteBuffer.wrap(ask);
        assertEquals(0x3b7, b.getInt(0));
        assertEquals(ask.length, b.getInt(4));
        assertEquals(52, b.getInt(8));
        assertEquals(AuthenticationContext.CONSUMER.value(), b.getInt(44));
        assertEquals("Version 3.8.8.2", new String(ask, 52, 15, StandardCharsets.US_ASCII));
        ExtendedHeader readBack = new ExtendedHeader();
        ByteBufferReader reader = new ByteBufferReader(ByteBuffer.wrap(ask));
        readBack.readFrom(reader);
        // Reading the header back consumes all 68 bytes, so the extension counts as part of the
        // header.
        assertEquals(0, reader.available(), "the version is read back with the header");
        assertArrayEquals(Arrays.copyOfRange(ask, 52, ask.length), readBack.body.getExtension());

        // Thirteen words make exactly the 52-byte header that the reply carries in its own length
        // fields.
        sendInts(0x3b8, 52, 52, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertSame(SessionNegotiator.NegotiationResult.SUCCESS, outcome());
    }

    @Test
    void unexpectedOpeningFailsAndClosesTheSocket() throws Exception {
        // An opening of unknown type ends in an error status. A read of -1 shows the client closed
        // its end, and no parameters are ever granted.
        sendInts(0x123, 24, 24, 0, 0, 0);
        assertSame(SessionNegotiator.NegotiationResult.SESSION_NEGOTIATION_ERROR, outcome());
        assertEquals(-1, in.read(), "client closed the connection");
        assertFalse(params.isDone());
    }
}
