/*
 * Maintains one client connection to a server and routes requests and responses over it.
 * processMessage marks the connection as starting and hands a ConnectTask to the executor. On that
 * task, connect resolves the address and opens a channel through the connector, onChannelStatus
 * starts negotiation, and onNegotiation installs the resulting ListeningChannel and reports
 * EVENT_CONNECTED to the listener. Incoming data flows through onRead into onMessage, which offers
 * each message to the out-of-band handlers and then to the callback of the registered request it
 * answers. Registered requests are tracked in pendingRequests, counted in outstandingCount while
 * on the wire, and held in pendingQueue once the outstanding limit is hit; each finished response
 * releases the next queued one. State changes are guarded by stateLock, and the session field by
 * this object's monitor, taken only inside stateLock when both are needed.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener callbacks are always made after stateLock has been released, so a listener may call
 * back into this object without deadlocking on the state lock.
 */
public class PlatformConnection implements Connection2 {

    /**
     * Receives the outcome of a start (connected or failed) and the end of an established session
     * (terminated), each with a PlatformStatus giving the cause.
     */
    public interface PlatformConnectionListener {
        void onEvent(PlatformConnectionEvent event, PlatformProxy.PlatformStatus result);
    }

    /**
     * Each event carries a fixed integer code from 0 to 2 in declaration order.
     */
    public enum PlatformConnectionEvent {
        EVENT_CONNECTED    (0),
        EVENT_FAILED       (1),
        EVENT_TERMINATED   (2);

        private final int code;
        PlatformConnectionEvent(int code) {
            this.code = code;
        }
    }

    /**
     * The lifecycle starts at IDLE; processMessage moves STOPPED, IDLE or FAILED to STARTING,
     * successful negotiation moves it to STARTED, stop2 moves STARTED or STARTING to STOPPING, and
     * any connect callback that finds STOPPING settles it in STOPPED; failures move to FAILED and
     * read errors to STOPPED.
     */
    private enum ConnectionState {
        IDLE,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        FAILED
    }

    private final Logger logger;

    private ExecutorService                                    executor;
    private PlatformConnectionListener                         listener;
    private final SessionNegotiator                            negotiator;
    private final Connector                                    connector;
    /**
     * Guards state, listener and sessionInfo; when the session field must change too, this lock is
     * taken first and the object's own monitor second, which keeps the lock order the same
     * everywhere.
     */
    private final Object                                       stateLock;

    private final SessionOptions.ServerAddress                 serverAddress;
    /**
     * Capacity handed to pendingQueue, so it bounds how many registered requests can wait unsent.
     */
    private int                                                maxPendingRequests;
    /**
     * Upper bound on registered requests that have been sent but not yet finally answered, failed
     * or cancelled; reaching it diverts new ones to pendingQueue.
     */
    private int                                                maxOutstandingRequests;

    /**
     * Every registered request, whether already sent or still waiting in pendingQueue, keyed by
     * request id; accessed only while holding the map's own monitor.
     */
    private final Map<AbstractRegistrar.RequestId, PendingRequestQueue.Entry> pendingRequests;
    /**
     * Registered requests held back because the outstanding limit was reached; drained one at a
     * time by sendNextPending.
     */
    private final PendingRequestQueue                          pendingQueue;
    
    /**
     * Number of registered requests currently on the wire; incremented after a successful send and
     * decremented on a final response, a cancel or a bulk failure.
     */
    private final AtomicInteger                                outstandingCount;
    /**
     * Always consulted first for every incoming message; the constructor asserts it is non-null,
     * so onMessage calls it without a check.
     */
    private final PlatformProxy.OutOfBandMsgCallback           primaryMessageHandler;
    
    private final SessionOptions.ClientMode                    clientMode;
    private final EventManager                                 eventManager;
    
    /**
     * The configured server address, set on each connect attempt; it feeds log lines and the
     * address header of outgoing messages.
     */
    private InetSocketAddress                                  remoteAddress;
    private InetSocketAddress                                  localAddress;
    /**
     * Non-null only while a negotiated session is live; read and swapped under this object's
     * monitor so write sees either the live session or null.
     */
    private ListeningChannel                                   session;
    /**
     * Byte limit passed both to the connector when opening the channel and to every writeMessage
     * call.
     */
    private int                                                maxQueuedBytes;
    private ConnectionState                                    state;
    private Connection3.ConnectionListener                     sessionFactory;
    /**
     * Optional second out-of-band handler, set later through setHandler; it may stay null.
     */
    private PlatformProxy.OutOfBandMsgCallback                 secondaryMessageHandler;
    
    /**
     * Rebuilt from sessionFactory on every start, so each attempt logs and reports under a fresh
     * label.
     */
    private Connection3                                        sessionInfo;

    /**
     * Delegates with no channel factory, negotiator or connector provider, so the full constructor
     * builds the default keep-alive factory, ClientSessionFactory negotiator and socket connector.
     */
    public PlatformConnection(Connection2.ConnectionOptions options,
                              Connection3.ConnectionListener sessionFactory,
                              EventManager              eventManager,
                              AuthenticationContext     authenticator,
                              String                    requestHeaders,
                              SessionOptions.ClientMode clientMode,
                              int                       maxPendingRequests,
                              int                       maxOutstandingRequests,
                              PlatformProxy.OutOfBandMsgCallback outOfBandCallback,
                              ExecutorService           executor,
                              int                       sessionId) {
        this(options,
             sessionFactory,
             eventManager,
             authenticator,
             requestHeaders,
             clientMode,
             maxPendingRequests,
             maxOutstandingRequests,
             outOfBandCallback,
             executor,
             null,
             null,
             null,
             sessionId);
    }

    /**
     * Builds the collaborators but opens nothing; the object starts in IDLE and connects only when
     * processMessage is called. Any of the three trailing collaborators may be null and is then
     * replaced by a default built from options.
     */
    public PlatformConnection(Connection2.ConnectionOptions options,
                              Connection3.ConnectionListener sessionFactory,
                              EventManager              eventManager,
                              AuthenticationContext     authenticator,
                              String                    requestHeaders,
                              SessionOptions.ClientMode clientMode,
                              int                       maxPendingRequests,
                              int                       maxOutstandingRequests,
                              PlatformProxy.OutOfBandMsgCallback outOfBandCallback,
                              ExecutorService           executor,
                              ChannelFactory            sessionFactoryFactory,
                              SessionNegotiator         negotiator,
                              ConnectorProvider         connectorProvider,
                              int                       sessionId) {
        // These checks run only when assertions are enabled; without them a null here surfaces
        // later as a NullPointerException on first use.
        assert eventManager != null;
        assert outOfBandCallback != null;
        
        // For example, sessionId 3 gives "3.Platform." followed by sessionFactory's string
        // form, and the logger is "blpapi.PlatformConnection." plus that name.
        String name = "" + sessionId + ".Platform." + sessionFactory;
        this.logger = com.zentaro.blpapi.impl.infr.util.LogConfig.getLogger("blpapi.PlatformConnection." + name);
        this.eventManager = eventManager;
        this.clientMode = clientMode;
        this.maxPendingRequests = maxPendingRequests;
        this.maxOutstandingRequests = maxOutstandingRequests;
        this.maxQueuedBytes = options.getMaxQueuedBytes();

        // The default channel factory takes every keep-alive setting from options, for example the
        // send and receive intervals and the number of inactivity retries.
        if (sessionFactoryFactory == null) {
            KeepAliveSessionFactory.KeepAliveConfig keepAliveConfig = new KeepAliveSessionFactory.KeepAliveConfig();
            keepAliveConfig.enabled = options.isKeepAliveEnabled();
            keepAliveConfig.sendInterval = options.getKeepAliveSendInterval();
            keepAliveConfig.recvInterval = options.getKeepAliveRecvInterval();
            keepAliveConfig.inactivityInterval = options.getKeepAliveRequestInterval();
            keepAliveConfig.aliveResponseTimeout = options.getKeepAliveResponseTimeout();
            keepAliveConfig.inactivityRetries = options.getInactivityRetries();
            sessionFactoryFactory = new KeepAliveSessionFactory(
                    this.eventManager, keepAliveConfig);
        }

        // The default negotiator wraps the channel factory above together with the library
        // version, authenticator and request headers, and is named after this connection for its
        // logs.
        if (negotiator == null) {
            negotiator =
                new ClientSessionFactory(sessionFactoryFactory,
                       VersionInfo.getVersion(),
                       authenticator, requestHeaders, name);
        }
        this.negotiator = negotiator;
        
        this.localAddress = null;
        this.session = null;

        // The default provider creates a CallbackSocketConnector named after this connection.
        if (connectorProvider == null) {
            connectorProvider = new ConnectorProvider() {
                public Connector getConnector() {
                    return new CallbackSocketConnector(null, null, name);
                }
            };
        }
        // The provider is asked only once, so the same connector serves every later start of this
        // connection.
        this.connector = connectorProvider.getConnector();
        this.state = ConnectionState.IDLE;
        this.stateLock = new Object();
        this.executor = executor;
        this.serverAddress = options.getServerAddress();
        this.sessionFactory = sessionFactory;

        this.outstandingCount = new AtomicInteger(0);
        this.pendingRequests = new HashMap<AbstractRegistrar.RequestId, PendingRequestQueue.Entry>();
        // The queue is sized once from maxPendingRequests.
        this.pendingQueue = new PendingRequestQueue(this.maxPendingRequests);

        this.primaryMessageHandler = outOfBandCallback;
        this.secondaryMessageHandler = null;

        this.sessionInfo = null;
        this.listener = null;
    }

    /**
     * Starts a connection attempt asynchronously and returns at once: 0 when the attempt was
     * queued, or 1002 when the current state does not allow a start. The real outcome arrives
     * later through the listener as EVENT_CONNECTED or EVENT_FAILED. The timeout is used both for
     * the socket connect and for negotiation.
     */
    public int processMessage (final PlatformConnectionListener listener, int timeout) {

        synchronized(stateLock) {
            
            // Only a connection that is idle, stopped or failed may be started; STARTING, STARTED
            // and STOPPING are refused.
            if (!(state == ConnectionState.STOPPED ||
                  state == ConnectionState.IDLE ||
                  state == ConnectionState.FAILED)) {
                logger.warning("Starting Connection from an invalid state.");
                return 1002;
            }
            // Set after the state check, so a refused start leaves the running attempt's listener.
            this.listener = listener;
            state = ConnectionState.STARTING;
            
            // Each start gets a fresh Connection3 built from sessionFactory, used as the session label in
            // logs and handed to message handlers.
            this.sessionInfo = new Connection3(this.sessionFactory);
            logger.log(Level.FINE, "Starting %1$s on %2$s",
                                  new Object[]{serverAddress, sessionInfo});
            // Submitted while still holding stateLock, and ConnectTask's first step takes the same
            // lock, so the task cannot run ahead of this state change and will see STARTING, or
            // STOPPING if stop2 got in first.
            this.executor.submit(new ConnectTask(serverAddress, timeout));
        }
        return 0;
    }

    /**
     * Stops the connection according to the current state and returns 0, or 1002 when already
     * stopping or stopped. Only an established session produces a TERMINATED event; stopping an
     * attempt still in progress is reported by nobody, as the connect path quietly settles in
     * STOPPED.
     */
    public int stop2() {

        boolean stoppingStarted = false;

        synchronized(stateLock) {

            if (state == ConnectionState.IDLE ||
                    state == ConnectionState.FAILED) {

                // nothing was started, so there is nothing to tear down.
                state = ConnectionState.STOPPED;
                return 0;
            }
            else if (state == ConnectionState.STARTED) {

                // stop the established session; the listener is
                // notified once the state lock is released.

                synchronized (PlatformConnection.this) {

                    // the session is non-null in this state.
                    assert session != null;

                    // Clearing the field under the monitor makes any concurrent write find no
                    // session and throw IOException instead of writing to a stopped channel.
                    session.stop();
                    session = null;
                    stoppingStarted = true;
                }
            }
            else if (state == ConnectionState.STARTING) {

                // the pending connect will see the stopping state
                // and abort the connection on its own.

                synchronized (PlatformConnection.this) {
                connector.setEventManager(eventManager);
                }
            }
            else {

                // STOPPING and STOPPED land here, so a repeated stop is refused.
                logger.warning("Stopping from an invalid state.");
                return 1002;
            }

            // Reached from STARTED and STARTING; for STARTING, whichever connect callback runs
            // next sees STOPPING and moves the state to STOPPED.
            state = ConnectionState.STOPPING;
        }

        // TERMINATED is only reported when an established session was stopped.
        if (stoppingStarted) {
            // Requests of the stopped session can no longer be answered.
            failAllPending();
            // Runs outside stateLock, after pending requests have already received their IO_ERROR
            // callbacks.
            listener.onEvent(PlatformConnectionEvent.EVENT_TERMINATED,
                             PlatformProxy.PlatformStatus.SESSION_TERMINATED);
        }

        return 0;
    }

    /**
     * Carries the address and timeout captured at start time, so the executor thread connects with
     * the values given to processMessage.
     */
    private class ConnectTask implements Runnable {

        private SessionOptions.ServerAddress serverAddress;
        private int                          connectTimeout;

        public ConnectTask(SessionOptions.ServerAddress serverAddress,
                           int                          connectTimeout) {
            this.serverAddress = serverAddress;
            this.connectTimeout = connectTimeout;
        }

        public void run() {
            connect(serverAddress, connectTimeout);
        }
    }

    /**
     * Runs on the executor thread. An IOException is reported as CONNECTION_FAILURE, and any other
     * exception as STARTING_FAILURE, including the two thrown below for a stop in progress or an
     * unresolved host. onFailure turns the stopping case into a silent STOPPED, so only the
     * unresolved host, for example, produces an EVENT_FAILED.
     */
    private void connect(SessionOptions.ServerAddress serverAddress,
                         int                          connectTimeout) {
        try {
            synchronized (stateLock) {

                assert (state == ConnectionState.STARTING ||
                        state == ConnectionState.STOPPING);

                // stop2 ran between processMessage and this task, so the attempt is abandoned
                // before any socket work.
                if (state == ConnectionState.STOPPING) {
                    throw new IllegalStateException("Session is stopping!");
                }

                this.remoteAddress = new InetSocketAddress(
                        serverAddress.host(), serverAddress.port());

                // An unresolved address ends the attempt through the generic exception handler,
                // giving STARTING_FAILURE rather than CONNECTION_FAILURE.
                if (remoteAddress.isUnresolved()) {
                    logger.log(Level.WARNING,
                               "Unable to resolve host: %1$s", serverAddress.host());
                    throw new IllegalArgumentException("Hostname resolution failure.");
                }

                // The address actually dialled comes from DapiSupAdapter for the client mode,
                // while remoteAddress keeps the configured address used in logs and the outgoing
                // address header.
                InetSocketAddress resolvedAddress = DapiSupAdapter.resolveBbcommAddress(
                    clientMode, remoteAddress);

                negotiator.setConnectTimeout(connectTimeout);
                // The connect result comes back through the callback into onChannelStatus, which
                // handles both failure and success.
                connector.connect2 (resolvedAddress,
                             eventManager,
                             maxQueuedBytes,
                             new Connector.ConnectCallback() {
                        public void onConnectResult(Connector.ConnectStatus status,
                                      Connection   connection) {
                            onChannelStatus(connection, status);
                        }
                    },
                    connectTimeout);
            }
        }
        catch (IOException e) {
            onFailure(PlatformProxy.PlatformStatus.CONNECTION_FAILURE);
        }
        catch (Exception e) {
            onFailure(PlatformProxy.PlatformStatus.STARTING_FAILURE);
        }
    }

    /**
     * Classifies the connect result and, on success, starts negotiation unless a stop arrived
     * while the socket was connecting.
     */
    private void onChannelStatus(Connection    connection,
                                 Connector.ConnectStatus  status) {

        // TIMEOUT is reported as a timeout and every status other than SUCCESS as a connection
        // failure; only SUCCESS goes on to negotiation.
        if (status == Connector.ConnectStatus.TIMEOUT) {
            onFailure(PlatformProxy.PlatformStatus.CONNECTION_TIMEOUT);
        }
        else if (status != Connector.ConnectStatus.SUCCESS) {
            onFailure(PlatformProxy.PlatformStatus.CONNECTION_FAILURE);
        }
        else {

            // Only SUCCESS reaches this point; the stop check is repeated here because stop2 can
            // run at any time between connect and this callback.
            boolean isStopping = false;
            
            synchronized(stateLock) {
                
                if (state == ConnectionState.STOPPING) {
                    isStopping = true;
                    state = ConnectionState.STOPPED;
                }
            }

            if (isStopping) {
                logger.info("channel connection callback after stop() called");
                // A stop arrived while connecting, so the fresh channel is closed and no event is
                // reported.
                connection.close();
                return;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "connected to: %1$s", 
                                     remoteAddress);
            }

            // don't hold the state lock while negotiating.
            int status2 = negotiator.negotiate(connection,
                                     new SessionNegotiator.NegotiationListener() {
                @Override
                public void onNegotiated (SessionNegotiator.NegotiationResult result,
                               final Stoppable session) {
                    onNegotiation(result, session);
                }
            });

            if (status2 != 0) {
                onFailure(PlatformProxy.PlatformStatus.START_NEGOTIATION_FAILURE);
            }
        }
    }

    /**
     * Completes a start: on success it installs and starts the negotiated session and reports
     * EVENT_CONNECTED, unless stop2 ran during negotiation, in which case the new session is
     * stopped and nothing is reported.
     */
    private void onNegotiation(SessionNegotiator.NegotiationResult result,
                               final Stoppable newSession) {

        if (result != SessionNegotiator.NegotiationResult.SUCCESS)  {
            onFailure(PlatformProxy.PlatformStatus.NEGOTIATION_FAILURE);
        }
        else {
            boolean isStopping = false;
            
            synchronized(stateLock) {
                
                if (state == ConnectionState.STOPPING) {
                    isStopping = true;
                    state = ConnectionState.STOPPED;
                }
                else {
                   
                    synchronized (PlatformConnection.this) {

                        // The negotiator must hand back a ListeningChannel; any other Stoppable
                        // fails here with a ClassCastException.
                        session = (ListeningChannel)newSession;

                        // The data listener is attached before start so that messages delivered
                        // once the session runs reach onRead.
                        session.setListener(
                                new ListeningChannel.DataListener() {
                            public void onMessage(Connection.ReadStatus status,
                                          Message2   message,
                                          ByteBuffer payload) {
                                onRead(status, message, payload);
                            }
                        });

                        session.start();

                        // the local endpoint goes into the address header
                        // of outgoing messages
                        localAddress
                                = session.getChannel().getLocalAddress();
                    }

                    logger.log(Level.INFO,
                                   "Session established with: %1$s",
                                   remoteAddress);

                    // STARTED is set only after session and localAddress are in place, so anything
                    // that observes STARTED can send.
                    state = ConnectionState.STARTED;

                    // Wakes any thread waiting on stateLock for the state to change.
                    stateLock.notifyAll();
                }
            }

            if (isStopping) {
                logger.info("sessionCreationCb called after stop() called");

                // The negotiated session was never stored, so it is stopped here, outside the
                // lock.
                newSession.stop();
            }
            else {
                listener.onEvent(PlatformConnectionEvent.EVENT_CONNECTED,
                                 PlatformProxy.PlatformStatus.SUCCESS);
            }
        }
    }

    /**
     * A failed read tears the session down: the state goes to STOPPED, the session is swapped out,
     * every pending request fails, and EVENT_TERMINATED is reported with SESSION_IO_ERROR. A
     * successful read is passed on to onMessage.
     */
    private void onRead (Connection.ReadStatus status,
                         final Message2 message,
                         ByteBuffer  payload) {

        if (status != Connection.ReadStatus.SUCCESS) {

            logger.log(Level.WARNING, "Read failed, ReadStatus: %1$s", status);

            ListeningChannel workSession;
            
            synchronized (stateLock) {
                
                // Set unconditionally, so a read error during a stop also leaves the connection in
                // STOPPED and restartable.
                state = ConnectionState.STOPPED;
                
                synchronized (PlatformConnection.this) {
                    workSession = session;
                    session = null;
                }
            }

            // the session has already been released elsewhere.
            if (workSession == null) {
                return;
            }

            // Teardown runs outside both locks, so a slow stop or a callback that re-enters this
            // object cannot block other threads on the locks.
            workSession.stop();
            failAllPending();

            listener.onEvent(PlatformConnectionEvent.EVENT_TERMINATED,
                             PlatformProxy.PlatformStatus.SESSION_IO_ERROR);
        }
        else {

            if (logger.isLoggable(Level.FINEST)) {

                logger.log(Level.FINEST,
                                      "Received message of type %1$s",
                                      MessageTypes.toString(message.getMessageType()));
            }
            onMessage(status, message, payload);
        }
    }

    /**
     * Sets or replaces the secondary out-of-band handler without taking any lock; null turns it
     * off.
     */
    public void setHandler(PlatformProxy.OutOfBandMsgCallback callback) {
        secondaryMessageHandler = callback;
    }

    /**
     * Builds a cancel message of a fixed type with sequence number 0 and the request id of the
     * request being cancelled, and sends it with no payload. It goes through sendMessage, so it
     * carries the same class flag and address header as a request.
     */
    private void sendCancelRequest(AbstractRegistrar.RequestId requestId)
            throws IOException {

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE,
                                  "Sending cancelRequest for requestId %1$s",
                                  requestId);
        }

        Message2 cancelRequestMessage = new
                Message2(1226, 0);

        cancelRequestMessage.setSequenceNumber(0L);
        cancelRequestMessage.setRequestId(requestId.get());
        sendMessage(cancelRequestMessage, null);
    }

    /**
     * Every outgoing message is logged, marked with its class, given the address header, then
     * written, in that order. The address header needs localAddress, so this works only after a
     * session has been negotiated.
     */
    private void sendMessage (Message2 message,
                              ByteBuffer[] payload)
            throws IOException {

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "%1$s <-- request %2$d, type: %3$s",
                                  new Object[]{sessionInfo,
                                  Long.valueOf(message.getRequestId()),
                                  MessageTypes.toString (message.getMessageType())});
        }

        setMessageFlag (message);
        addAddressHeader (message);
        write(message, payload);
    }

    /**
     * Takes a snapshot of the session under the monitor and writes outside it, so a slow write
     * does not hold up stop2 or onRead while they swap the session. A missing session throws
     * IOException("Invalid session.").
     */
    public void write (Message2 message,
                   ByteBuffer[] payload)
            throws IOException {

        ListeningChannel workSession;
        
        synchronized (this) {
            workSession = session;
        }

        if (workSession == null) {
            throw new IOException("Invalid session.");
        }

        workSession.writeMessage(message, payload, maxQueuedBytes);
    }

    /**
     * Adds a KeyExchangePacket with the raw IP bytes of both endpoints (4 bytes each for IPv4, 16
     * for IPv6) and their ports.
     */
    private void addAddressHeader (Message2 msg) {

        msg.addPacket(new KeyExchangePacket(
            localAddress.getAddress().getAddress(),
            remoteAddress.getAddress().getAddress(),
            localAddress.getPort(),
            remoteAddress.getPort()));
    }

    private void setMessageFlag (Message2 msg) {

        msg.setMessageClass (1);
    }

    /**
     * Ends a start attempt that failed: if a stop was requested in the meantime the state settles
     * in STOPPED and nothing is reported; otherwise the state becomes FAILED, waiters on stateLock
     * are woken, and EVENT_FAILED is sent with the given cause.
     */
    private void onFailure(PlatformProxy.PlatformStatus cause) {
        
        synchronized (stateLock) {
            
            if (state == ConnectionState.STOPPING) {
                
                // a stop was requested; no failure is reported.
                state = ConnectionState.STOPPED;
                return;
            }
            
            state = ConnectionState.FAILED;
            stateLock.notifyAll();
        }

        listener.onEvent(PlatformConnectionEvent.EVENT_FAILED, cause);
    }

    /**
     * Returns the Connection3.ConnectionListener given to the constructor.
     */
    public Connection3.ConnectionListener getChannelState() {
        return this.sessionFactory;
    }

    /**
     * Dereferences session directly, so it may be called only while a session is established.
     */
    public ConnectionParameters getConnectionParameters() {
        return session.getConnectionParameters();
    }

    /**
     * Returns the Connection3 built by the most recent start, or null before the first start.
     */
    public Connection3 getTransport() {
        return this.sessionInfo;
    }

    public SessionOptions.ServerAddress getServerAddress() {
        return this.serverAddress;
    }

    public InetSocketAddress getRemoteAddress() {
        return this.remoteAddress;
    }

    /**
     * True only from successful negotiation until the next stop, failure or read error.
     */
    public boolean isConnected() {
        return state == ConnectionState.STARTED;
    }

    public InetSocketAddress  getLocalAddress() {

        // null until a session has been established
        return this.localAddress;
    }

    // Sends a request; registered requests beyond the outstanding limit
    // are queued instead of being sent.
    public void sendRequest (Message2 message,
                   ByteBuffer[] payload,
                   PlatformProxy.ResponseCallback responseCallback,
                   AbstractRegistrar.RequestId requestId,
                   Connection2.RegisterMode registrationOption,
                   Connection2.BufferingMode bufferingOption) 
            throws QueueOverflowException {

        // The request id is stamped into the message so responses and failures can be matched back
        // through RequestId.fromMessage.
        message.setRequestId(requestId.get());

        // Registration happens before the limit check, so a queued request is already in the
        // registry and can be cancelled or failed while it waits.
        if (registrationOption == Connection2.RegisterMode.REGISTER_REQUEST) {

            PendingRequestQueue.Entry registered = new PendingRequestQueue.Entry (requestId,
                                      responseCallback,
                                      message,
                                      payload);

            synchronized(pendingRequests) {
                pendingRequests.put(requestId, registered);
            }

            // With maxOutstandingRequests 2 and two requests on the wire, a third registered
            // request goes to pendingQueue instead of being sent, and is sent later by
            // sendNextPending.
            if (outstandingCount.get() >= maxOutstandingRequests) {

                // A nonzero result means the queue refused the entry. The request is then dropped
                // from the registry so no callback ever fires for it, and QueueOverflowException is thrown.
                if (pendingQueue.add(
                        registered,
                        bufferingOption == Connection2.BufferingMode.FORCE_BUFFERING) != 0) {

                    // Forced buffering is expected never to be refused by the queue, so an
                    // overflow can only come from a non-forced request.
                    assert Connection2.BufferingMode.FORCE_BUFFERING != bufferingOption;

                    this.logger.warning("Reach the max of pending requests");

                    synchronized(pendingRequests) {
                        pendingRequests.remove(requestId);
                    }
                    throw new QueueOverflowException(
                        "MaxOutstandingRequests reached: "
                        + maxOutstandingRequests
                        + " and MaxPendingRequests reached: "
                        + maxPendingRequests);
                }

                // A queued request is not counted in outstandingCount until sendNextPending
                // actually sends it.
                return;
            }
        }

        // Unregistered requests skip the limit and the queue entirely: they are sent at once and
        // never counted.
        try {
            sendMessage(message, payload);

            if (registrationOption == Connection2.RegisterMode.REGISTER_REQUEST) {
                // Counted only after the write succeeded, so a failed send never holds an
                // outstanding slot.
                outstandingCount.incrementAndGet();
            }
        }
        catch (IOException e) {

            logger.log(Level.WARNING,
                "IO_ERROR sending Request for [correlation:  "
                + "msgType: %1$s serviceCode: %2$s] -- %3$s",
                new Object[]{Integer.valueOf(message.getMessageType()),
                Long.valueOf(com.zentaro.blpapi.impl.infr.util.Unsigned.intToUnsignedLong(message.getServiceId())),
                e});

            // For a registered request this removes it and delivers IO_ERROR to its callback; for
            // an unregistered one failRequest finds no entry and does nothing.
            failRequest(AbstractRegistrar.RequestId.fromMessage(message));
        }
    }

    /**
     * Withdraws a registered request by id. An unknown id is ignored; a request still waiting in
     * pendingQueue is just dropped, because nothing was sent; a request already on the wire gets a
     * cancel message, gives back its outstanding slot and lets the next queued request go. Its
     * callback is not called in any of these cases.
     */
    public void connect(AbstractRegistrar.RequestId requestId)
            throws IOException {

        boolean found;

        synchronized(pendingRequests) {
            found = (pendingRequests.remove(requestId) != null);
        }

        if (!found) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE,
                        "RequestId %1$s not found in request registry."
                                , requestId);
            }
            return;
        }

        if (pendingQueue.remove(requestId)) {
            // nothing has been sent on the wire so no cancel is needed.
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE,
                        "RequestId %1$s found in pendingQueue and is removed.",
                                       requestId);
            }
            return;
        }

        try {
            sendCancelRequest(requestId);
        } catch (IOException e) {
            logger.log(Level.INFO,
                       "IO_ERROR cancelling Request for requestId: %1$s; %2$s",
                       new Object[]{requestId, e});
        }

        // The slot is freed even when the cancel failed to send, because the request has already
        // been removed from the registry.
        outstandingCount.decrementAndGet();

        // the next queued message is sent even if the cancel could not be sent.
        sendNextPending();
    }

    /**
     * Sends at most one queued request, the head of pendingQueue. If that send fails, its
     * registration is removed and its callback gets IO_ERROR, and no further queued entry is tried
     * in this call.
     */
    private void sendNextPending() {

        PendingRequestQueue.Entry msg = pendingQueue.poll();

        if (msg != null) {

            Message2 message = msg.message;
            ByteBuffer[] payload = msg.payload;

            // The request id is stamped again from the queue entry before sending.
            message.setRequestId(msg.requestId.get());

            try {
                sendMessage(message, payload);
                outstandingCount.incrementAndGet();
            }
            catch (IOException e) {

                logger.log(Level.WARNING,
                    "IO_ERROR sending Request for [correlation:  "
                    + "msgType: %1$s serviceCode: %2$s] -- %3$s",
                    new Object[]{Integer.valueOf(message.getMessageType()),
                    Long.valueOf(com.zentaro.blpapi.impl.infr.util.Unsigned.intToUnsignedLong(message.getServiceId())),
                    e});

                failRequest(AbstractRegistrar.RequestId.fromMessage(message));
            }
        }
    }

    /**
     * Removes one registration and reports IO_ERROR to its callback if it has one; an id that is
     * no longer registered is ignored. outstandingCount is left unchanged.
     */
    private void failRequest(AbstractRegistrar.RequestId requestId) {

        PendingRequestQueue.Entry registered;
        
        synchronized(pendingRequests) {
            registered = pendingRequests.remove(requestId);
        }

        if (registered == null) {
            return;
        }

        if (registered.callback != null) {
            registered.callback.onResponse(PlatformProxy.ResponseStatus.IO_ERROR,
                            null, null, requestId);
        }
    }

    /**
     * Fails every registered request after the session ends. The registry is copied and cleared
     * under its monitor, and the callbacks run on the copy outside the lock, so a callback that
     * sends or cancels cannot deadlock on pendingRequests.
     */
    private void failAllPending() {

        Map<AbstractRegistrar.RequestId, PendingRequestQueue.Entry> workMap;
        synchronized(pendingRequests) {
            workMap =
                    new HashMap<AbstractRegistrar.RequestId, PendingRequestQueue.Entry>(pendingRequests);
            pendingRequests.clear();
        }

        for (Map.Entry<AbstractRegistrar.RequestId, PendingRequestQueue.Entry> entry :
            workMap.entrySet()) {

            AbstractRegistrar.RequestId requestId = entry.getKey();

            // An entry found in pendingQueue was never sent and holds no outstanding slot; any
            // other entry had been sent, so its slot is given back.
            if (!pendingQueue.remove(requestId)) {
                outstandingCount.decrementAndGet();
            }

            PendingRequestQueue.Entry officialRegistration = entry.getValue();

            if (officialRegistration.callback != null) {
                officialRegistration.callback.onResponse(
                        PlatformProxy.ResponseStatus.IO_ERROR,
                        null, null, requestId);
            }
        }
    }

    /**
     * Dispatches a received message: the out-of-band handlers get it first, otherwise it is
     * matched by request id to a registered request and handed to that request's callback with a
     * partial, final or error status.
     */
    private void onMessage(final Connection.ReadStatus readStatus,
                           Message2   message,
                           ByteBuffer payload) {
        
        logger.log(Level.FINEST, "Read Status received: %1$s", new Object[]{readStatus});

        // The out-of-band handler sees every message first; returning true consumes it. The
        // secondary handler, set through setHandler, is consulted only after that.
        if (primaryMessageHandler.onOutOfBandMessage(message, payload,
                                    sessionInfo)) {
            return;
        }

        if (secondaryMessageHandler != null &&
            secondaryMessageHandler.onOutOfBandMessage(message, payload,
                                      sessionInfo)) {
            return;
        }

        AbstractRegistrar.RequestId requestId = AbstractRegistrar.RequestId.fromMessage(message);

        // partial responses keep the request registered
        boolean partial =
            (message.isPartial()) ||
            (message.getMessageType() == 1058);

        PendingRequestQueue.Entry registered;
        
        synchronized(pendingRequests) {
            // A partial message only looks the request up, while a final one removes it, so later
            // messages for that id count as unknown.
            registered = (partial
                    ? pendingRequests.get(requestId)
                    : pendingRequests.remove(requestId));
        }

        // Messages for requests that were cancelled, failed or never registered are dropped here
        // with only a log line.
        if (registered == null) {
            logger.log(Level.FINE, "Received message for unknown contextid:"
                    + " %1$s msgType: %2$s",
                                   new Object[]{requestId, Integer.valueOf(message.getMessageType())});
            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "%1$s --> response for request %2$s, type: %3$s",
                    new Object[]{sessionInfo,
                    registered.requestId,
                    MessageTypes.toString(message.getMessageType())});
        }

        if (!partial) {
            // Only the final message gives back the outstanding slot, so a request answered in
            // several parts holds one slot until its last part arrives.
            outstandingCount.decrementAndGet();
        }

        PlatformProxy.ResponseCallback f = registered.callback;

        assert f != null;

        PlatformProxy.ResponseStatus controlStatus = partial
                ? PlatformProxy.ResponseStatus.PARTIAL_RESPONSE
                : PlatformProxy.ResponseStatus.FINAL_RESPONSE;

        // Type 956 overrides the status with ERROR_COMM, whether or not the message is partial.
        if (message.getMessageType() == 956)
        {
            controlStatus = PlatformProxy.ResponseStatus.ERROR_COMM;
        }

        // The callback decides whether a queued request may now be sent: true sends one from
        // pendingQueue, false leaves the queue untouched until a later response or cancel.
        if (f.onResponse(controlStatus,
                message,
                payload,
                requestId)) {

            sendNextPending();
        }
    }
    
}
