// The platform's stand-in (a replacement for a server this project cannot have): one client connection.
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.impl.ByteBufferReader;
import com.zentaro.blpapi.impl.DataWriter;
import com.zentaro.blpapi.impl.Message2;
import com.zentaro.blpapi.impl.MessageEncoder;
import com.zentaro.blpapi.impl.PayloadBlock;
import com.zentaro.blpapi.impl.PayloadEncoding;
import com.zentaro.blpapi.impl.Request2;
import com.zentaro.blpapi.impl.ResponseDecoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One accepted socket: the handshake (v0 ALIVE carrying version 1.1, the client's v1 CONNECTASK,
 * the v1 CONNECTGRANT), then a loop that reads framed packets, answers keep-alives and hands every
 * other message to the router. Writes are synchronized per connection.
 */
final class Conn implements Runnable {
    static final Logger LOG = Logger.getLogger("standin");
    private static final String FEATURES = "APIPLUS_SUPPORTED:1\r\nALIVE_REQUEST_SUPPORTED:1\r\n";
    private static final byte[] PAD = new byte[3];

    private final Socket socket;
    private final Router router;
    private final OutputStream out;
    private long nextId = 1;
    /** Priority of the last service this connection registered (1274); its request codes share it. */
    int priority;

    Conn(Socket socket, Router router) throws IOException {
        this.socket = socket;
        this.router = router;
        this.out = socket.getOutputStream();
    }

    synchronized long nextId() {
        return nextId++;
    }

    @Override
    public void run() {
        router.open(this);
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataWriter alive = new DataWriter();
            for (int word : new int[] { 0x3d8, 24, 24, 0xBBBB0101, 0, 0 }) {
                alive.writeInt(word);
            }
            write(alive, null);
            while (true) {
                byte[] packet = readPacket(in);
                if (packet[0] != 1) {
                    continue;
                }
                ByteBufferReader reader = new ByteBufferReader(ByteBuffer.wrap(packet));
                Message2 m = new Message2();
                m.decode(reader);
                byte[] payload = new byte[(int) m.getPayloadLength()];
                System.arraycopy(packet, reader.position(), payload, 0, payload.length);
                dispatch(m, payload);
            }
        } catch (EOFException e) {
            LOG.fine("connection closed: " + this);
        } catch (IOException | RuntimeException e) {
            if (!socket.isClosed()) {
                LOG.log(Level.INFO, "connection failed: " + this, e);
            }
        } finally {
            close();
            router.drop(this);
        }
    }

    private void dispatch(Message2 m, byte[] payload) throws IOException {
        switch (m.getMessageType()) {
        case 0x3b7: { // CONNECTASK: grant with the features providers need
            PayloadBlock grant = new PayloadBlock();
            grant.setPayloadAscii(FEATURES);
            Message2 g = new Message2(0x3b8, 0);
            g.updatePadding(grant.getEncodedSize());
            DataWriter w = new DataWriter();
            g.write(w);
            grant.write(w);
            write(w, null);
            LOG.fine("connected: " + this);
            break;
        }
        case 1280: // keep-alive request: echo prolog and options as the response
            m.setMessageType(1281);
            send(m, null);
            break;
        case 1281:
        case 984:
            break;
        default:
            router.handle(this, m, payload);
        }
    }

    private static byte[] readPacket(DataInputStream in) throws IOException {
        byte[] head = new byte[8];
        in.readFully(head);
        int size = ByteBuffer.wrap(head).getInt(4);
        if (size < 8) {
            throw new IOException("bad packet length " + size);
        }
        byte[] packet = new byte[size];
        System.arraycopy(head, 0, packet, 0, 8);
        in.readFully(packet, 8, size - 8);
        return packet;
    }

    /** Sends a prolog and its payload; the payload size and padding are set here. */
    void send(Message2 m, byte[] payload) {
        m.setPayloadSize(payload == null ? 0 : payload.length);
        try {
            DataWriter w = new DataWriter();
            m.encode(w);
            write(w, payload);
        } catch (IOException e) {
            LOG.log(Level.FINE, "write failed: " + this, e);
            close();
        }
    }

    /** A message of that type carrying a BER payload. */
    void send(int type, int serviceId, long requestId, boolean partial, Request2 body) {
        Message2 m = new Message2(type, serviceId);
        m.setRequestId(requestId);
        m.setEncoding(PayloadEncoding.BER);
        if (partial) {
            m.setFlags((short) 1);
        }
        send(m, body == null ? null : ber(body));
    }

    private synchronized void write(DataWriter w, byte[] payload) throws IOException {
        for (ByteBuffer b : w.getBuffers()) {
            out.write(b.array(), b.arrayOffset() + b.position(), b.remaining());
        }
        if (payload != null) {
            out.write(payload);
            out.write(PAD, 0, (4 - (payload.length & 3)) & 3);
        }
        out.flush();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public String toString() {
        return "client@" + socket.getRemoteSocketAddress();
    }

    // ---- helpers over the library's codec ----

    static byte[] ber(Request2 value) {
        try {
            DataWriter w = new DataWriter();
            MessageEncoder.encode(w, value);
            return bytes(w);
        } catch (IOException e) {
            throw new IllegalStateException("cannot encode " + value, e);
        }
    }

    static byte[] bytes(DataWriter w) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (ByteBuffer b : w.getBuffers()) {
            all.write(b.array(), b.arrayOffset() + b.position(), b.remaining());
        }
        return all.toByteArray();
    }

    static <T extends Request2> T decode(T target, byte[] payload) throws IOException {
        ResponseDecoder.decode(new ByteBufferReader(ByteBuffer.wrap(payload)), target);
        return target;
    }

    /** Reads a field of a library message class that has no getter for it. */
    static Object get(Object o, String field) {
        try {
            Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a field of a library message class that has no setter for it. */
    static void set(Object o, String field, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
