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
 * One connection to a single server address, driven by a state machine: IDLE, STOPPED or FAILED
 * may start, STARTING leads to STARTED or FAILED, and a stop moves to STOPPING, which the next
 * connect, channel, negotiation or failure callback turns into STOPPED without reporting an event.
 * stateLock guards state; the object's own monitor guards session, and where both are held
 * stateLock is always taken first.
 */
public class PlatformConnection implements ew {

    public interface PlatformConnectionListener {
        void onEvent(PlatformConnectionEvent event, O.b result);
    }

    public enum PlatformConnectionEvent {
        EVENT_CONNECTED    (0),
        EVENT_FAILED       (1),
        EVENT_TERMINATED   (2);

        private final int code;
        PlatformConnectionEvent(int code) {
            this.code = code;
        }
    }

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
    private final ep                                           negotiator;
    private final ef                                           connector;
    private final Object                                       stateLock;

    private final SessionOptions.ServerAddress                 serverAddress;
    private int                                                maxPendingRequests;
    private int                                                maxOutstandingRequests;

    private final Map<aa.a, L.a>                               pendingRequests;
    private final L                                            pendingQueue;
    
    private final AtomicInteger                                outstandingCount;
    private final O.c                                          primaryMessageHandler;
    
    private final SessionOptions.ClientMode                    clientMode;
    private final ei                                           eventManager;
    
    private InetSocketAddress                                  remoteAddress;
    private InetSocketAddress                                  localAddress;
    private ej                                                 session;
    private int                                                protocolVersion;
    private ConnectionState                                    state;
    private i.a                                                sessionFactory;
    private O.c                                                secondaryMessageHandler;
    
    private i                                                  sessionInfo;

    public PlatformConnection(ew.a                      options,
                              i.a                       sessionFactory,
                              ei                        eventManager,
                              cs                        authenticator,
                              String                    sessionName,
                              SessionOptions.ClientMode clientMode,
                              int                       maxPendingRequests,
                              int                       maxOutstandingRequests,
                              O.c                       outOfBandCallback,
                              ExecutorService           executor,
                              int                       countSessions) {
        this(options,
             sessionFactory,
             eventManager,
             authenticator,
             sessionName,
             clientMode,
             maxPendingRequests,
             maxOutstandingRequests,
             outOfBandCallback,
             executor,
             null,
             null,
             null,
             countSessions);
    }

    public PlatformConnection(ew.a                      options,
                              i.a                       sessionFactory,
                              ei                        eventManager,
                              cs                        authenticator,
                              String                    sessionName,
                              SessionOptions.ClientMode clientMode,
                              int                       maxPendingRequests,
                              int                       maxOutstandingRequests,
                              O.c                       outOfBandCallback,
                              ExecutorService           executor,
                              R                         sessionFactoryFactory,
                              ep                        negotiator,
                              eg                        connectorProvider,
                              int                       countSessions) {
        assert eventManager != null;
        assert outOfBandCallback != null;
        
        // For example, countSessions 3 gives "3.Platform." followed by sessionFactory's string
        // form, and the logger is "blpapi.PlatformConnection." plus that name.
        String name = "" + countSessions + ".Platform." + sessionFactory;
        this.logger = com.zentaro.blpapi.impl.infr.util.b.av("blpapi.PlatformConnection." + name);
        this.eventManager = eventManager;
        this.clientMode = clientMode;
        this.maxPendingRequests = maxPendingRequests;
        this.maxOutstandingRequests = maxOutstandingRequests;
        this.protocolVersion = options.kg();

        // A null sessionFactoryFactory, negotiator or connector provider is replaced by the
        // default built here.
        if (sessionFactoryFactory == null) {
            Q.a keepAliveConfig = new Q.a();
            keepAliveConfig.gR = options.ep();
            keepAliveConfig.gS = options.ke();
            keepAliveConfig.gT = options.kf();
            keepAliveConfig.gU = options.kc();
            keepAliveConfig.gV = options.kd();
            keepAliveConfig.gW = options.kb();
            sessionFactoryFactory = new Q(
                    this.eventManager, keepAliveConfig);
        }

        if (negotiator == null) {
            negotiator =
                new ek(sessionFactoryFactory,
                       bm.fA(),
                       authenticator, sessionName, name);
        }
        this.negotiator = negotiator;
        
        this.localAddress = null;
        this.session = null;

        if (connectorProvider == null) {
            connectorProvider = new eg() {
                public ef bc() {
                    return new dZ(null, null, name);
                }
            };
        }
        this.connector = connectorProvider.bc();
        this.state = ConnectionState.IDLE;
        this.stateLock = new Object();
        this.executor = executor;
        this.serverAddress = options.aY();
        this.sessionFactory = sessionFactory;

        this.outstandingCount = new AtomicInteger(0);
        this.pendingRequests = new HashMap<aa.a, L.a>();
        // The queue holds at most maxPendingRequests entries beyond the outstanding limit.
        this.pendingQueue = new L(this.maxPendingRequests);

        this.primaryMessageHandler = outOfBandCallback;
        this.secondaryMessageHandler = null;

        this.sessionInfo = null;
        this.listener = null;
    }

    /**
     * Returns 1002 if the state does not allow a start, otherwise 0. The outcome arrives later
     * through the listener from the executor thread.
     */
    public int start (final PlatformConnectionListener listener, int timeout) {

        // Set before the state check, so a refused start still replaces the listener used by
        // callbacks of any running attempt.
        this.listener = listener;

        synchronized(stateLock) {
            
            if (!(state == ConnectionState.STOPPED ||
                  state == ConnectionState.IDLE ||
                  state == ConnectionState.FAILED)) {
                logger.warning("Starting Connection from an invalid state.");
                return 1002;
            }
            state = ConnectionState.STARTING;
            
            // Each start gets a fresh i built from sessionFactory, used as the session label in
            // logs and handed to message handlers.
            this.sessionInfo = new i(this.sessionFactory);
            logger.log(Level.FINE, "Starting %1$s on %2$s",
                                  new Object[]{serverAddress, sessionInfo});
            this.executor.submit(new ConnectTask(serverAddress, timeout));
        }
        return 0;
    }

    /**
     * Returns 0 on success and 1002 when already STOPPING or STOPPED. IDLE and FAILED go straight
     * to STOPPED with no event.
     */
    public int aU() {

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

                    // Clearing session makes a later failed read return early instead of reporting
                    // a second TERMINATED.
                    session.aU();
                    session = null;
                    stoppingStarted = true;
                }
            }
            else if (state == ConnectionState.STARTING) {

                // the pending connect will see the stopping state
                // and abort the connection on its own.

                synchronized (PlatformConnection.this) {
                connector.b(eventManager);
                }
            }
            else {

                logger.warning("Stopping from an invalid state.");
                return 1002;
            }

            state = ConnectionState.STOPPING;
        }

        // TERMINATED is only reported when an established session was stopped.
        if (stoppingStarted) {
            // TERMINATED with SESSION_TERMINATED is reported only for a stop; a read failure
            // reports SESSION_IO_ERROR instead.
            listener.onEvent(PlatformConnectionEvent.EVENT_TERMINATED,
                             O.b.SESSION_TERMINATED);
        }

        return 0;
    }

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

    private void connect(SessionOptions.ServerAddress serverAddress,
                         int                          connectTimeout) {
        try {
            synchronized (stateLock) {

                assert (state == ConnectionState.STARTING ||
                        state == ConnectionState.STOPPING);

                // A stop arrived before this task ran. The exception reaches onFailure, which sees
                // STOPPING, sets STOPPED and reports nothing.
                if (state == ConnectionState.STOPPING) {
                    throw new IllegalStateException("Session is stopping!");
                }

                this.remoteAddress = new InetSocketAddress(
                        serverAddress.host(), serverAddress.port());

                // The InetSocketAddress constructor tries to resolve the host and leaves the
                // address unresolved if that fails.
                if (remoteAddress.isUnresolved()) {
                    logger.log(Level.WARNING,
                               "Unable to resolve host: %1$s", serverAddress.host());
                    throw new IllegalArgumentException("Hostname resolution failure.");
                }

                // remoteAddress keeps the address as resolved here; it is what the address header
                // and logs use.
                InetSocketAddress resolvedAddress = DapiSupAdapter.a(
                    clientMode, remoteAddress);

                negotiator.bo(connectTimeout);
                connector.a (resolvedAddress,
                             eventManager,
                             protocolVersion,
                             new ef.a() {
                        public void a(ef.b status,
                                      ee   connection) {
                            onChannelStatus(connection, status);
                        }
                    },
                    connectTimeout);
            }
        }
        catch (IOException e) {
            onFailure(O.b.CONNECTION_FAILURE);
        }
        catch (Exception e) {
            // Unresolved hosts and a stop before connecting also land here as STARTING_FAILURE.
            onFailure(O.b.STARTING_FAILURE);
        }
    }

    private void onChannelStatus(ee    connection,
                                 ef.b  status) {

        // CI is reported as a timeout and every status other than CG as a connection failure; only
        // CG goes on to negotiation.
        if (status == ef.b.CI) {
            onFailure(O.b.CONNECTION_TIMEOUT);
        }
        else if (status != ef.b.CG) {
            onFailure(O.b.CONNECTION_FAILURE);
        }
        else {

            boolean isStopping = false;
            
            synchronized(stateLock) {
                
                // A stop during connecting ends here: the fresh channel is closed and no event is
                // reported.
                if (state == ConnectionState.STOPPING) {
                    isStopping = true;
                    state = ConnectionState.STOPPED;
                }
            }

            if (isStopping) {
                logger.info("channel connection callback after stop() called");
                connection.close();
                return;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "connected to: %1$s", 
                                     remoteAddress);
            }

            // don't hold the state lock while negotiating.
            int status2 = negotiator.a(connection,
                                     new ep.a() {
                @Override
                public void b (ep.b     result,
                               final eo session) {
                    onNegotiation(result, session);
                }
            });

            // A nonzero result means negotiation could not even be started.
            if (status2 != 0) {
                onFailure(O.b.START_NEGOTIATION_FAILURE);
            }
        }
    }

    private void onNegotiation(ep.b      result,
                               final eo  newSession) {

        if (result != ep.b.DN)  {
            onFailure(O.b.NEGOTIATION_FAILURE);
        }
        else {
            boolean isStopping = false;
            
            synchronized(stateLock) {
                
                // A stop during negotiation leaves STOPPED; the new session is stopped after the
                // lock is released.
                if (state == ConnectionState.STOPPING) {
                    isStopping = true;
                    state = ConnectionState.STOPPED;
                }
                else {
                   
                    synchronized (PlatformConnection.this) {

                        session = (ej)newSession;

                        // The read callback is attached before start(), so reads from the started
                        // session reach onRead.
                        session.a(
                                new ej.a() {
                            public void c(ee.d       status,
                                          cl         message,
                                          ByteBuffer payload) {
                                onRead(status, message, payload);
                            }
                        });

                        session.start();

                        // the local endpoint goes into the address header
                        // of outgoing messages
                        localAddress
                                = session.jl().iV();
                    }

                    logger.log(Level.INFO,
                                   "Session established with: %1$s",
                                   remoteAddress);

                    // STARTED is set only after session and localAddress are assigned, so a caller
                    // that sees isConnected() true can build address headers.
                    state = ConnectionState.STARTED;

                    stateLock.notifyAll();
                }
            }

            if (isStopping) {
                logger.info("sessionCreationCb called after stop() called");

                newSession.aU();
            }
            else {
                listener.onEvent(PlatformConnectionEvent.EVENT_CONNECTED,
                                 O.b.SUCCESS);
            }
        }
    }

    private void onRead (ee.d status,
                         final cl message,
                         ByteBuffer  payload) {

        if (status != ee.d.Cx) {

            logger.log(Level.WARNING, "Read failed, ReadStatus: %1$s", status);

            ej workSession;
            
            synchronized (stateLock) {
                
                // A failed read always leaves STOPPED, whatever state was current.
                state = ConnectionState.STOPPED;
                
                synchronized (PlatformConnection.this) {
                    // Taking the session under both locks lets exactly one of stop and a failed
                    // read own its teardown.
                    workSession = session;
                    session = null;
                }
            }

            // the session has already been released elsewhere.
            if (workSession == null) {
                return;
            }

            workSession.aU();
            failAllPending();

            listener.onEvent(PlatformConnectionEvent.EVENT_TERMINATED,
                             O.b.SESSION_IO_ERROR);
        }
        else {

            if (logger.isLoggable(Level.FINEST)) {

                logger.log(Level.FINEST,
                                      "Received message of type %1$s",
                                      cm.toString(message.gg()));
            }
            onMessage(status, message, payload);
        }
    }

    public void a(O.c callback) {
        secondaryMessageHandler = callback;
    }

    private void sendCancelRequest(aa.a requestId)
            throws IOException {

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE,
                                  "Sending cancelRequest for requestId %1$s",
                                  requestId);
        }

        cl cancelRequestMessage = new
                cl(1226, 0);

        cancelRequestMessage.w(0L);
        cancelRequestMessage.g(requestId.get());
        sendMessage(cancelRequestMessage, null);
    }

    private void sendMessage (cl message,
                              ByteBuffer[] payload)
            throws IOException {

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "%1$s <-- request %2$d, type: %3$s",
                                  new Object[]{sessionInfo,
                                  Long.valueOf(message.gr()),
                                  cm.toString (message.gg())});
        }

        setMessageFlag (message);
        addAddressHeader (message);
        b(message, payload);
    }

    /**
     * The session is read under the monitor but used outside it. A null session means no
     * established connection and gives an IOException.
     */
    public void b (cl message,
                   ByteBuffer[] payload)
            throws IOException {

        ej workSession;
        
        synchronized (this) {
            workSession = session;
        }

        if (workSession == null) {
            throw new IOException("Invalid session.");
        }

        workSession.a(message, payload, protocolVersion);
    }

    /**
     * Only valid once a session is established; before that localAddress is null.
     */
    private void addAddressHeader (cl msg) {

        msg.a(new dI(
            localAddress.getAddress().getAddress(),
            remoteAddress.getAddress().getAddress(),
            localAddress.getPort(),
            remoteAddress.getPort()));
    }

    private void setMessageFlag (cl msg) {

        msg.bc (1);
    }

    private void onFailure(O.b cause) {
        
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

    public i.a aV() {
        return this.sessionFactory;
    }

    /**
     * Only valid while STARTED; session is null otherwise and is read here without a lock.
     */
    public eq aW() {
        return session.jx();
    }

    public i aX() {
        return this.sessionInfo;
    }

    public SessionOptions.ServerAddress aY() {
        return this.serverAddress;
    }

    public InetSocketAddress aZ() {
        return this.remoteAddress;
    }

    /**
     * Reads state without stateLock, so the answer may be stale.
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
    public void a (cl message,
                   ByteBuffer[] payload,
                   O.f responseCallback,
                   aa.a requestId,
                   ew.c registrationOption,
                   ew.b bufferingOption) 
            throws bS {

        // The request id is stamped into the message so responses and failures can be matched back
        // through aa.a.d.
        message.g(requestId.get());

        if (registrationOption == ew.c.REGISTER_REQUEST) {

            L.a registered = new L.a (requestId,
                                      responseCallback,
                                      message,
                                      payload);

            synchronized(pendingRequests) {
                pendingRequests.put(requestId, registered);
            }

            // The count check and the later increment are separate steps, so the request is either
            // queued here or counted only after a successful send. Requests that are not
            // registered bypass the limit and are never counted.
            if (outstandingCount.get() >= maxOutstandingRequests) {

                // A nonzero result means the queue refused the entry. The request is then dropped
                // from the registry so no callback ever fires for it, and bS is thrown.
                if (pendingQueue.a(
                        registered,
                        bufferingOption == ew.b.FORCE_BUFFERING) != 0) {

                    // Forced buffering is expected never to be refused by the queue.
                    assert ew.b.FORCE_BUFFERING != bufferingOption;

                    this.logger.warning("Reach the max of pending requests");

                    synchronized(pendingRequests) {
                        pendingRequests.remove(requestId);
                    }
                    throw new bS(
                        "MaxOutstandingRequests reached: "
                        + maxOutstandingRequests
                        + " and MaxPendingRequests reached: "
                        + maxPendingRequests);
                }

                // A queued request is sent later by sendNextPending once a slot frees up.
                return;
            }
        }

        try {
            sendMessage(message, payload);

            if (registrationOption == ew.c.REGISTER_REQUEST) {
                outstandingCount.incrementAndGet();
            }
        }
        catch (IOException e) {

            logger.log(Level.WARNING,
                "IO_ERROR sending Request for [correlation:  "
                + "msgType: %1$s serviceCode: %2$s] -- %3$s",
                new Object[]{Integer.valueOf(message.gg()),
                Long.valueOf(com.zentaro.blpapi.impl.infr.util.r.bs(message.gh())),
                e});

            // The id is read back from the message stamped above. An unregistered request finds no
            // entry, so the failure is only logged.
            failRequest(aa.a.d(message));
        }
    }

    /**
     * Unknown ids, whether finished, failed or never registered, are ignored.
     */
    public void c(aa.a requestId)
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

        // A request still queued is dropped from the queue without touching the outstanding count.
        if (pendingQueue.a(requestId)) {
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

        // The slot is released and refilled even if the cancel failed to send.
        outstandingCount.decrementAndGet();

        // the next queued message is sent even if the cancel could not be sent.
        sendNextPending();
    }

    private void sendNextPending() {

        L.a msg = pendingQueue.aT();

        if (msg != null) {

            cl message = msg.bF;
            ByteBuffer[] payload = msg.bG;

            // The id is stamped again before the queued message goes out.
            message.g(msg.fa.get());

            try {
                sendMessage(message, payload);
                // The slot is counted only after a successful send. On failure only that request
                // fails and no further queued request is tried here.
                outstandingCount.incrementAndGet();
            }
            catch (IOException e) {

                logger.log(Level.WARNING,
                    "IO_ERROR sending Request for [correlation:  "
                    + "msgType: %1$s serviceCode: %2$s] -- %3$s",
                    new Object[]{Integer.valueOf(message.gg()),
                    Long.valueOf(com.zentaro.blpapi.impl.infr.util.r.bs(message.gh())),
                    e});

                failRequest(aa.a.d(message));
            }
        }
    }

    private void failRequest(aa.a requestId) {

        L.a registered;
        
        synchronized(pendingRequests) {
            registered = pendingRequests.remove(requestId);
        }

        if (registered == null) {
            return;
        }

        // Unregistered requests may have no callback; the callback gets IO_ERROR with no message
        // or payload.
        if (registered.fb != null) {
            registered.fb.a(O.e.IO_ERROR,
                            null, null, requestId);
        }
    }

    private void failAllPending() {

        Map<aa.a, L.a> workMap;
        synchronized(pendingRequests) {
            // The registry is copied and cleared under its lock, so the IO_ERROR callbacks below
            // run without holding it.
            workMap =
                    new HashMap<aa.a, L.a>(pendingRequests);
            pendingRequests.clear();
        }

        for (Map.Entry<aa.a, L.a> entry :
            workMap.entrySet()) {

            aa.a requestId = entry.getKey();

            // An entry still in the queue was never sent, so removing it from the queue is enough.
            // An entry not in the queue was outstanding and gives back its slot.
            if (!pendingQueue.a(requestId)) {
                outstandingCount.decrementAndGet();
            }

            L.a officialRegistration = entry.getValue();

            if (officialRegistration.fb != null) {
                officialRegistration.fb.a(
                        O.e.IO_ERROR,
                        null, null, requestId);
            }
        }
    }

    private void onMessage(final ee.d readStatus,
                           cl         message,
                           ByteBuffer payload) {
        
        logger.log(Level.FINEST, "Read Status received: %1$s", new Object[]{readStatus});

        // The out-of-band handler sees every message first; returning true consumes it. The
        // secondary handler, set through a(O.c), is consulted only after that.
        if (primaryMessageHandler.b(message, payload,
                                    sessionInfo)) {
            return;
        }

        if (secondaryMessageHandler != null &&
            secondaryMessageHandler.b(message, payload,
                                      sessionInfo)) {
            return;
        }

        aa.a requestId = aa.a.d(message);

        // partial responses keep the request registered
        boolean partial =
            (message.gp()) ||
            (message.gg() == 1058);

        L.a registered;
        
        synchronized(pendingRequests) {
            registered = (partial
                    ? pendingRequests.get(requestId)
                    : pendingRequests.remove(requestId));
        }

        if (registered == null) {
            logger.log(Level.FINE, "Received message for unknown contextid:"
                    + " %1$s msgType: %2$s",
                                   new Object[]{requestId, Integer.valueOf(message.gg())});
            // Responses for cancelled or already failed requests end here.
            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "%1$s --> response for request %2$s, type: %3$s",
                    new Object[]{sessionInfo,
                    registered.fa,
                    cm.toString(message.gg())});
        }

        if (!partial) {
            // Only a final response gives back the outstanding slot.
            outstandingCount.decrementAndGet();
        }

        O.f f = registered.fb;

        assert f != null;

        O.e controlStatus = partial
                ? O.e.PARTIAL_RESPONSE
                : O.e.FINAL_RESPONSE;

        // Message type 956 overrides the partial or final status with ERROR_COMM.
        if (message.gg() == 956)
        {
            controlStatus = O.e.ERROR_COMM;
        }

        // The callback's return value decides whether the next queued request goes out. A slot
        // freed by a final response is refilled only when the callback returns true, and a partial
        // response that returns true also sends one.
        if (f.a(controlStatus,
                message,
                payload,
                requestId)) {

            sendNextPending();
        }
    }
    
}
