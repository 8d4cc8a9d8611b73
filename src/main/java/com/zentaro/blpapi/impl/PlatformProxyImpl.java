/*
 * Builds one Connection2 for each ConnectionOptions entry and tags each with a ConnectionListener
 * that carries its list index; every call is routed by that index. A Connection3 is mapped back
 * through its listener index, and the null connection stands for defaultConnection, which
 * setPrimaryConnection assigns. All connections share one daemon executor, which stop shuts down
 * after stopping each connection. The protocol version is only stored here, and the controller
 * sets it.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;
import com.zentaro.blpapi.impl.Connection2.BufferingMode;
import com.zentaro.blpapi.impl.Connection2.ConnectionOptions;
import com.zentaro.blpapi.impl.Connection2.RegisterMode;
import com.zentaro.blpapi.impl.Connection3.ConnectionListener;
import com.zentaro.blpapi.impl.PlatformConnection.PlatformConnectionListener;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class PlatformProxyImpl implements PlatformProxy {

    private AtomicBoolean started;
    private List<Connection2> connections;
    /**
     * Null until setPrimaryConnection runs, and the asserts in findConnection and getConnection
     * expect it to be set before default sends.
     */
    Connection2 defaultConnection;
    private final ExecutorService executor;
    private ProtocolVersion protocolVersion;
    private Logger logger;

    public PlatformProxyImpl(PlatformOptions options,
            List<ConnectionOptions> connectionOptions,
            EventManager pEventManager,
            PlatformProxy.OutOfBandMsgCallback pCallback,
            int id
            )
    {
        this(options, connectionOptions, pEventManager, pCallback, null, id);
    }

    public PlatformProxyImpl(PlatformOptions options,
            List<ConnectionOptions> connectionOptions,
            EventManager pEventManager,
            PlatformProxy.OutOfBandMsgCallback pCallback,
            SessionFactory factory,
            int id)
    {
        assert (pEventManager!=null): "EventManager not provided";
        assert (pCallback!=null): "OutOfBandMsgCallback not provided";

        started = new AtomicBoolean();
        // One executor is shared by every connection this proxy creates.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        });

        // Without a factory, each connection is a PlatformConnection.
        if (factory == null) {
            factory = new SessionFactory() {
                @Override
                public Connection2 createSession(ConnectionOptions options,
                        ConnectionListener listener,
                        EventManager pEventManager,
                        AuthenticationContext authContext,
                        String headers, SessionOptions.ClientMode pClientMode,
                        int pMaxPendingRequests,
                        int pMaxOutstandingRequests,
                        OutOfBandMsgCallback pCallback,
                        ExecutorService pExecutor,
                        int id)
                {
                    return new PlatformConnection(options, listener, pEventManager, 
                                authContext, headers, pClientMode, pMaxPendingRequests, pMaxOutstandingRequests,
                                pCallback, pExecutor, id
                            );
                }
            };
        }

        connections = new ArrayList<>(connectionOptions.size());

        String headers = options.getRequestHeaders();
        // Every connection sends this header after the configured request headers.
        headers += "ALIVE_REQUEST_SUPPORTED:1\r\n";

        for (int i = 0; i < connectionOptions.size(); ++i) {
            // Index i becomes the listener index, so the lookups can go straight to
            // connections.get(index).
            connections.add(factory.createSession(
                    connectionOptions.get(i),
                    new ConnectionListener(i),
                    pEventManager,
                    options.getConnectionParams(),
                    headers,
                    options.getClientMode(),
                    options.getMaxPendingRequests(), options
                            .getMaxOutstandingRequests(), pCallback, executor, id));
        }
        defaultConnection = null;
        protocolVersion = PlatformProxy.ProtocolVersion.PROTOCOL_NOT_SELECTED;
        logger = LogConfig.getLogger("blpapi.PlatformProxyImpl." + id);
    }

    @Override
    public void setOutOfBandCallback(OutOfBandMsgCallback callback) {
        // Replaces the out-of-band handler on every connection.
        for (Connection2 conn : connections) {
            conn.setHandler(callback);
        }
    }


    @Override
    public int start() {
        // A second start without a stop in between returns 1002.
        if (!started.compareAndSet(false, true)) {
            return 1002;
        }
        return 0;
    }

    @Override
    public int stop() {
        // Only a started proxy stops. The shared executor is shut down after every connection is
        // stopped.
        if (!started.compareAndSet(true, false)) {
            return 1002;
        }

        for (Connection2 conn : connections) {
            conn.stop2();
        }

        executor.shutdown();
        return 0;
    }

    @Override
    public void sendRequestForceBuffered(final AbstractRegistrar.RequestId id,
                                         final Message2 request,
                                         final ByteBuffer[] encodedBuffers,
                                         final UserHandleImpl userHandle,
                                         final ResponseCallback callback,
                                         final RegisterMode regMode,
                                         final Connection3 connection)
    {
        // Forced buffering is used, so an overflow is not expected. If one happens it is caught
        // and only the assertion reports it.
        try {
            sendRequest(id, request, encodedBuffers, userHandle, 
                    callback, regMode, BufferingMode.FORCE_BUFFERING, connection);
        } catch (QueueOverflowException e) {
            assert (false): "QueueOverflowException";
        }
    }

    @Override
    public void sendRequest(AbstractRegistrar.RequestId id,
                            Message2 request,
                            ByteBuffer[] encodedBuffers,
                            UserHandleImpl userHandle,
                            ResponseCallback callback,
                            RegisterMode regMode,
                            BufferingMode bufMode,
                            Connection3 connection) throws QueueOverflowException
    {
        // A stale or unknown connection is logged and the request is dropped without an exception.
        Connection2 connection2 = findConnection(connection);
        if (connection2==null) {
            logger.info("sendRquest failed: Bad ConnectionContext");
            return;
        }


        // The user handle is written into the request before it is sent, using the target
        // connection.
        if (userHandle != null) {
            userHandle.writeHandle(request, connection);
        }

        connection2.sendRequest(request, encodedBuffers, callback, id, regMode, bufMode);
    }


    @Override
    public AbstractRegistrar.RequestId createCorrelationId() {
        return AbstractRegistrar.RequestId.next();
    }


    @Override
    public void sendOnDefaultConnection(AbstractRegistrar.RequestId id) throws IOException {
        sendOnConnection(id, Connection3.nullConnection());
    }

    @Override
    public void sendOnConnection(AbstractRegistrar.RequestId id,
                                 Connection3 connection) throws IOException
    {
        // Unlike sendRequest, an unresolved connection is ignored silently.
        Connection2 connection2 = findConnection(connection);
        if (connection2 != null) {
            connection2.connect(id);
        }
    }


    @Override
    public void sendMessage(Message2 msg,
                            ByteBuffer[] encodedBuffers,
                            Connection3 connection) throws IOException
    {
        Connection2 connection2 = findConnection(connection);
        if (connection2 == null) {
            logger.info("SendMessage failed: Bad ConnectionContext");
            return;
        }


        connection2.write(msg, encodedBuffers);
    }

    @Override
    public List<ConnectionListener> getPlatformIds() {
        List<ConnectionListener> result = new ArrayList<>();
        for (Connection2 conn : connections) {
            // Each id is taken from its connection's getChannelState, in list order.
            result.add(conn.getChannelState());
        }
        return result;
    }

    @Override
    public void setPrimaryConnection(Connection3 connection) {
        assert (connection != Connection3.nullConnection());
        // Resolves the primary by its listener index. Passing the null connection trips the
        // assertion.
        defaultConnection = getConnection(connection.getListener());
    }

    @Override
    public int connectPlatform(ConnectionListener id,
                               PlatformConnectionListener handler,
                               int timeout)
    {
        // The index must fall within the list built in the constructor.
        assert id.index >= 0;
        assert id.index < connections.size() ;
        assert connections.get(id.index) != null;
        return connections.get(id.index).processMessage(handler, timeout);
    }

    @Override
    public Connection3 getCurrentConnection(ConnectionListener id) {
        // Returns the connection's current transport, which findConnection later checks by
        // identity.
        return connections.get(id.index).getTransport();
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public ConnectionParameters getConnectionDetails(Connection3 connection) {
        return getConnection(connection.getListener()).getConnectionParameters();
    }

    @Override
    public void setProtocolVersion(ProtocolVersion version) {
        protocolVersion = version;
    }

    @Override
    public SessionOptions.ServerAddress getServerAddress(Connection3 connection) {
        return getConnection(connection.getListener()).getServerAddress();
    }

    @Override
    public InetSocketAddress getRemoteAddress(Connection3 connection) {
        return getConnection(connection.getListener()).getRemoteAddress();
    }

    @Override
    public InetSocketAddress getLocalAddress2(Connection3 connection) {
        return getConnection(connection.getListener()).getLocalAddress();
    }

    /**
     * The null connection resolves to defaultConnection. Any other connection is looked up by
     * index and gives null when it is not the same object as that Connection2's current transport,
     * so a Connection3 that is no longer current is rejected.
     */
    private Connection2 findConnection(Connection3 c) {
        if (c == Connection3.nullConnection()) {
            assert (defaultConnection != null);
            return defaultConnection;
        }
        Connection2 connection = connections.get(c.getListener().index);
        if (connection.getTransport() != c)
            return null;
        return connection;
    }

    private Connection2 getConnection(ConnectionListener channelState) {
        // Matches the null connection by index alone and skips the identity check that
        // findConnection does.
        if (channelState.index == Connection3.nullConnection().getListener().index) {
            assert (defaultConnection != null);
            return defaultConnection;
        }
        return connections.get(channelState.index);
    }

    @Override
    public int getPlatformCount() {
        return connections.size();
    }

    @Override
    public boolean isConnected(Connection3 connection) {
        // False both for an unresolved connection and for a resolved one that reports it is down.
        Connection2 connection2 = findConnection(connection);
        return (connection2 != null) && connection2.isConnected();
    }

    @Override
    public void stopPlatform(ConnectionListener id) {
        // Stops only the connection at that index. The controller sees the result through that
        // platform's events.
        connections.get(id.index).stop2();
    }
}
