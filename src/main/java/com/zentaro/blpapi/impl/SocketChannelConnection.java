package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Connection over a connected non-blocking SocketChannel, driven by an EventManager. Received
 * bytes are buffered and handed to the armed reader on the event loop; the unconsumed bytes always
 * start at index 0 of the array handed out, and an array once handed out is never written over.
 * Writes may come from any thread; what cannot be written at once is queued in call order and
 * flushed when the socket is writable.
 */
public class SocketChannelConnection implements Connection {

    private static final int OP_READ = 1;
    private static final int OP_WRITE = 4;
    private static final int MIN_READ = 8192;

    private final SocketChannel channel;
    private final EventManager eventManager;
    private final Object handle;
    /**
     * Most bytes that may wait in the write queue for a plain write.
     */
    private final int writeLimit;
    private final InetSocketAddress localAddress;
    private final InetSocketAddress remoteAddress;

    /**
     * Guards every field below. No callback is invoked while it is held.
     */
    private final Object lock = new Object();
    private byte[] data = new byte[MIN_READ];
    private int count;
    /**
     * The armed read: id is the number of bytes needed before its next callback, attachment its
     * timeout timer.
     */
    private PendingEntry pending;
    private final ArrayDeque<WriteRequest> writeQueue = new ArrayDeque<WriteRequest>();
    private long queuedBytes;
    private boolean closed;

    private final Callable<Void> deliverTask = new Callable<Void>() {
        @Override
        public Void call() {
            deliver();
            return null;
        }
    };

    public SocketChannelConnection(SocketChannel channel, EventManager eventManager, int options)
            throws IOException {
        this.channel = channel;
        this.eventManager = eventManager;
        this.writeLimit = options;
        this.localAddress = (InetSocketAddress) channel.getLocalAddress();
        this.remoteAddress = (InetSocketAddress) channel.getRemoteAddress();
        this.handle = eventManager.register(channel, new ReadyHandler() {
            @Override
            public void onReady(int readyOps) {
                if ((readyOps & OP_WRITE) != 0) {
                    onWritable();
                }
                if ((readyOps & OP_READ) != 0) {
                    onReadable();
                }
            }
        });
        eventManager.addInterest(handle, OP_READ);
    }

    @Override
    public ReadStatus read(int minBytes, ReadCallback callback) {
        return startRead(minBytes, callback, -1);
    }

    @Override
    public ReadStatus readTimeout(int minBytes, long timeoutMillis, ReadCallback callback) {
        return startRead(minBytes, callback, timeoutMillis);
    }

    /**
     * Arms a new reader in place of any previous one. Bytes already buffered go to it from the
     * event loop.
     */
    private ReadStatus startRead(int minBytes, ReadCallback callback, long timeoutMillis) {
        final PendingEntry entry = new PendingEntry(minBytes, callback);
        Object oldTimer = null;
        synchronized (lock) {
            if (closed) {
                return ReadStatus.CLOSED;
            }
            if (pending != null) {
                oldTimer = pending.attachment;
            }
            pending = entry;
            if (timeoutMillis >= 0) {
                entry.attachment = eventManager.schedule(System.currentTimeMillis() + timeoutMillis,
                        new Callable<Void>() {
                            @Override
                            public Void call() {
                                onReadTimeout(entry);
                                return null;
                            }
                        });
            }
            if (count > 0 && count >= minBytes) {
                eventManager.schedule(System.currentTimeMillis(), deliverTask);
            }
        }
        if (oldTimer != null) {
            eventManager.cancel(oldTimer);
        }
        return ReadStatus.SUCCESS;
    }

    private void onReadTimeout(PendingEntry entry) {
        synchronized (lock) {
            if (pending != entry) {
                return;
            }
            pending = null;
        }
        entry.callback.onRead(ReadStatus.TIMEOUT, new ReadCallback.ReadState(), null);
    }

    private void onReadable() {
        int n;
        synchronized (lock) {
            if (closed) {
                return;
            }
            int needed = Math.max(count + MIN_READ / 2, pending != null ? pending.id : 0);
            if (data.length < needed) {
                byte[] larger = new byte[Math.max(needed, count + MIN_READ)];
                System.arraycopy(data, 0, larger, 0, count);
                data = larger;
            }
            try {
                n = channel.read(ByteBuffer.wrap(data, count, data.length - count));
            } catch (IOException e) {
                n = -1;
            }
            if (n > 0) {
                count += n;
            }
        }
        if (n < 0) {
            PendingEntry entry = shutdown();
            if (entry != null) {
                entry.callback.onRead(ReadStatus.CLOSED, new ReadCallback.ReadState(), null);
            }
            return;
        }
        deliver();
    }

    /**
     * Calls the armed reader while enough bytes are buffered. After each call the reader's
     * bytesRequested are dropped from the front and its bytesAvailable become the bytes needed for
     * the next call; 0 ends the read, unless the callback armed a new one.
     */
    private void deliver() {
        while (true) {
            PendingEntry entry;
            ByteBuffer view;
            ReadCallback.ReadState state = new ReadCallback.ReadState();
            synchronized (lock) {
                entry = pending;
                if (closed || entry == null || entry.id <= 0 || count < entry.id) {
                    return;
                }
                view = ByteBuffer.wrap(data, 0, count);
                state.bytesAvailable = entry.id;
            }
            entry.callback.onRead(ReadStatus.SUCCESS, state, view);
            Object timer = null;
            synchronized (lock) {
                if (closed) {
                    return;
                }
                int consumed = Math.min(Math.max(state.bytesRequested, 0), count);
                if (consumed > 0) {
                    byte[] rest = new byte[Math.max(count - consumed, MIN_READ)];
                    System.arraycopy(data, consumed, rest, 0, count - consumed);
                    data = rest;
                    count -= consumed;
                }
                if (pending == entry) {
                    entry.id = state.bytesAvailable;
                    if (entry.id <= 0) {
                        pending = null;
                        timer = entry.attachment;
                    }
                }
            }
            if (timer != null) {
                eventManager.cancel(timer);
            }
        }
    }

    @Override
    public WriteStatus write(ByteBuffer[] buffers, WriteCallback callback) {
        return writeWithQueueLimit(buffers, callback, writeLimit);
    }

    /**
     * maxQueuedBytes bounds the write queue: a write that would take it past that is refused with
     * WRITE_BUFFER_FULL and nothing of it is sent.
     */
    @Override
    public WriteStatus writeWithQueueLimit(ByteBuffer[] buffers, WriteCallback callback, int maxQueuedBytes) {
        ByteBuffer[] copies = new ByteBuffer[buffers.length];
        long total = 0;
        for (int i = 0; i < buffers.length; ++i) {
            copies[i] = buffers[i].duplicate();
            total += copies[i].remaining();
        }
        boolean written = false;
        boolean failed = false;
        synchronized (lock) {
            if (closed) {
                return WriteStatus.CLOSED;
            }
            if (queuedBytes + total > maxQueuedBytes) {
                return WriteStatus.WRITE_BUFFER_FULL;
            }
            if (writeQueue.isEmpty()) {
                try {
                    total -= channel.write(copies);
                    written = total == 0;
                } catch (IOException e) {
                    failed = true;
                }
            }
            if (!failed && !written) {
                writeQueue.add(new WriteRequest(copies, callback));
                queuedBytes += total;
                if (writeQueue.size() == 1) {
                    eventManager.addInterest(handle, OP_WRITE);
                }
            }
        }
        if (failed) {
            close(ReadStatus.CLOSED);
            return WriteStatus.CLOSED;
        }
        if (written && callback != null) {
            callback.onWriteComplete(WriteStatus.SUCCESS);
        }
        return WriteStatus.SUCCESS;
    }

    private void onWritable() {
        List<WriteRequest> done = new ArrayList<WriteRequest>();
        boolean failed = false;
        synchronized (lock) {
            if (closed) {
                return;
            }
            try {
                while (!writeQueue.isEmpty()) {
                    WriteRequest request = writeQueue.peek();
                    queuedBytes -= channel.write(request.buffers);
                    if (hasRemaining(request.buffers)) {
                        break;
                    }
                    writeQueue.poll();
                    request.done = true;
                    done.add(request);
                }
                if (writeQueue.isEmpty()) {
                    eventManager.removeInterest(handle, OP_WRITE);
                }
            } catch (IOException e) {
                failed = true;
            }
        }
        // Requests written whole before a failure still complete.
        for (WriteRequest request : done) {
            if (request.callback != null) {
                request.callback.onWriteComplete(WriteStatus.SUCCESS);
            }
        }
        if (failed) {
            PendingEntry entry = shutdown();
            if (entry != null) {
                entry.callback.onRead(ReadStatus.CLOSED, new ReadCallback.ReadState(), null);
            }
        }
    }

    private static boolean hasRemaining(ByteBuffer[] buffers) {
        for (ByteBuffer buffer : buffers) {
            if (buffer.hasRemaining()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Idempotent. A read still armed gets CANCELLED once, later, from the event loop.
     */
    @Override
    public void close() {
        close(ReadStatus.CANCELLED);
    }

    private void close(final ReadStatus status) {
        final PendingEntry entry = shutdown();
        if (entry != null) {
            eventManager.schedule(System.currentTimeMillis(), new Callable<Void>() {
                @Override
                public Void call() {
                    entry.callback.onRead(status, new ReadCallback.ReadState(), null);
                    return null;
                }
            });
        }
    }

    /**
     * Closes the socket once, fails the queued writes and returns the read that was armed, if
     * any.
     */
    private PendingEntry shutdown() {
        PendingEntry entry;
        List<WriteRequest> unsent;
        synchronized (lock) {
            if (closed) {
                return null;
            }
            closed = true;
            entry = pending;
            pending = null;
            unsent = new ArrayList<WriteRequest>(writeQueue);
            writeQueue.clear();
            queuedBytes = 0;
        }
        if (entry != null && entry.attachment != null) {
            eventManager.cancel(entry.attachment);
        }
        eventManager.unregister(handle);
        try {
            channel.close();
        } catch (IOException e) {
            // The socket is gone either way.
        }
        for (WriteRequest request : unsent) {
            if (request.callback != null) {
                request.callback.onWriteComplete(WriteStatus.CLOSED);
            }
        }
        return entry;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return localAddress;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }
}
