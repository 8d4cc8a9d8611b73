/*
 * Manages one slot per platform that the proxy reports. It drives each slot through connecting,
 * failing and terminating, and picks a primary connection among the platforms that are up. open
 * starts the proxy and tries every platform. Each connect attempt registers a listener whose
 * events arrive in onPlatformEvent, which moves the slot state, updates the connected list and the
 * primary, and forwards up, down, primary-changed and terminated events to the registered
 * ConnectionListener. Failed platforms are restarted through the EventManager after reconnectDelay
 * until the retry limits are reached. When no platform can retry, or after stop3 once every slot
 * is idle, the session is reported as terminated. The one-shot status handler is called on the
 * executor, and slot state and flags are guarded by this object's monitor.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;
import com.zentaro.blpapi.impl.PlatformConnection.PlatformConnectionEvent;
import com.zentaro.blpapi.impl.PlatformProxy.PlatformStatus;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlatformController implements ChannelManager{

    /**
     * IDLE means not started or down, STARTED means connectPlatform accepted the attempt, and
     * CONNECTED means EVENT_CONNECTED arrived. INVALID_PROTOCOL_MODE marks a server rejected for
     * speaking v2 while disableV2Servers is set. startPlatform refuses any slot that is not IDLE,
     * so a rejected slot is not restarted by it.
     */
    private enum PlatformState {
        IDLE,
        STARTED,
        CONNECTED,
        INVALID_PROTOCOL_MODE
    }

    // platformid-details in every index
    private List<PlatformSlot> platforms;
    /**
     * Holds the slots that are currently CONNECTED, in the order they connected. When the primary
     * goes down, the first entry becomes the new primary.
     */
    private List<PlatformSlot> connectedPlatforms;
    /**
     * The slot whose connection was last passed to setPrimaryConnection. It is null while no
     * connected slot has been chosen.
     */
    private PlatformSlot primaryPlatform;

    private final EventManager eventManager;
    /**
     * Becomes true once the status handler accepts a SUCCESS by returning 0. After that, a failure
     * counts against maxRetries only when no platform is connected, and a termination leads to a
     * reconnect rather than to onPlatformFailed.
     */
    private AtomicBoolean everConnected;
    private boolean stopped;
    /**
     * Set when every platform has used up its retries, so that later EVENT_TERMINATED events do
     * not try to reconnect.
     */
    private boolean reconnectGaveUp;
    private final int connectTimeout;
    private final long reconnectDelay;
    /**
     * Integer.MAX_VALUE means unlimited attempts: onPlatformFailed then never increments the count
     * or gives up.
     */
    private final Integer maxRetries;
    private final boolean reconnectEnabled;
    private PlatformProxy platformProxy;
    /**
     * Runs status notifications away from the caller's thread. stop3 drains it before returning.
     */
    private final ExecutorService executor;
    /**
     * One-shot handler: it is cleared after a final notification, which is any non-SUCCESS status
     * or a SUCCESS the handler accepted.
     */
    private ChannelManager.MessageHandler statusHandler;
    private ChannelManager.ConnectionListener eventHandler;
    private boolean disableV2Servers;
    private Logger logger;

    private static class PlatformSlot {
        private Connection3.ConnectionListener platformId;
        private PlatformState state;
        private Connection3 connection;
        /**
         * Handle returned by EventManager.schedule. While it is non-null a delayed start is
         * pending, and stop3 cancels it.
         */
        private Object scheduledStart;
        /**
         * Counts failures since the last reset. onPlatformFailed and allRetriesExhausted compare
         * it with maxRetries.
         */
        private AtomicInteger failureCount = new AtomicInteger();

        public PlatformSlot(Connection3.ConnectionListener platformId) {
            this.platformId = platformId;
        }
    }

    /**
     * Passes a null executor, so the other constructor creates its own single-thread daemon
     * executor.
     */
    public PlatformController(boolean disableV2Servers,
                              PlatformProxy pPlatformProxy,
                              EventManager pEventManager,
                              int pConnectTimeout,
                              long pReconnectDelay,
                              boolean pReconnectEnabled,
                              int pMaxRetries,
                              int pId)
    {
        this(disableV2Servers, pPlatformProxy, pEventManager, null, pConnectTimeout, pReconnectDelay, pReconnectEnabled, pMaxRetries, pId);
    }

     public PlatformController(boolean disableV2Servers,
                              PlatformProxy pPlatformProxy,
                              EventManager pEventManager,
                              ExecutorService pExecutor,
                              int pConnectTimeout,
                              long pReconnectDelay,
                              boolean pReconnectEnabled,
                              int pMaxRetries,
                              int pId)
    {
        this.logger = LogConfig.getLogger("blpapi.Session.PlatformController." + pId);
        this.disableV2Servers = disableV2Servers;

        platformProxy = pPlatformProxy;

        eventManager = pEventManager;

        connectTimeout = pConnectTimeout;
        reconnectDelay = pReconnectDelay;
        maxRetries = pMaxRetries;
        reconnectEnabled = pReconnectEnabled;

        everConnected = new AtomicBoolean(false);
        stopped = false;
        reconnectGaveUp = false;

        connectedPlatforms = new ArrayList<>();

        if (pExecutor == null) {
            // Daemon threads, so pending notifications do not keep the JVM alive.
            pExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        executor = pExecutor;

        // Slots are created in the order the proxy returns the ids, and every slot starts IDLE
        // with no connection and no failures.
        List<Connection3.ConnectionListener> platformIds = platformProxy.getPlatformIds();

        platforms = new ArrayList<>();
        for (int i = 0; i < platformIds.size(); ++i) {
            PlatformSlot platform = new PlatformSlot(platformIds.get(i));
            platform.state = PlatformState.IDLE;
            platform.connection = null;
            platform.scheduledStart = null;
            platform.failureCount.set(0);
            platforms.add(platform);
        }
        primaryPlatform = null;
    }

    @Override
    public int open(ChannelManager.MessageHandler pStatusHandler,
                    ConnectionListener pEventHandler)
    {
        // The event handler is stored before the proxy starts. If start fails, its non-zero code
        // is returned, no status handler is kept and no platform is tried.
        synchronized(this) {
            eventHandler = pEventHandler;
            int rc = platformProxy.start();
            if (rc != 0) {
                return rc;
            }
            statusHandler = pStatusHandler;
        }

        // Called after the monitor is released, so connect attempts and any synchronous failure
        // handling run without the lock held.
        startAll();
        return 0;
    }


    @Override
    public int stop3()
    {
        synchronized(this) {
            // A second call returns 0 at once, so the teardown runs only once.
            if (stopped) {
                return 0;
            }
            stopped = true;
        }

        // Pending delayed starts are cancelled first. Any that still fire are refused by the
        // stopped check in startPlatform.
        for (PlatformSlot i: platforms) {
            if (i.scheduledStart != null) {
                eventManager.cancel(i.scheduledStart);
            }
        }

        int rc = platformProxy.stop();

        // The marker task must be submitted before shutdown, which rejects new tasks. On a
        // single-thread executor it runs after every notification queued earlier, so acquiring the
        // gate waits for them.
        final Semaphore gate = new Semaphore(0);
        executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                gate.release();
                return null;
            }
        });
        executor.shutdown();
        try {
            gate.acquire();
        } catch (InterruptedException e) {
            logger.log(Level.FINE, "EventDispacther semaphore waiting for last job" +
                    " interrupted. EVENT_TERMINATED callback might not be invoked.", e);
        }

        return rc;
    }

    /**
     * Reads the handler under the lock but calls it outside, so listener code never runs while
     * holding this monitor.
     */
    private void onConnectionUp(Connection3 connection) {

        ConnectionListener handler;
        synchronized(this) {
            handler = eventHandler;
        }

        if (handler != null) {
            handler.onConnectionEvent(connection, ConnectionEventType.CONNECTION_UP);
        }
    }

    private void onConnectionDown(Connection3 connection) {
        ConnectionListener handler;
        synchronized(this) {
            handler = eventHandler;
        }
        if (handler != null) {
            handler.onConnectionEvent(connection, ConnectionEventType.CONNECTION_DOWN);
        }
    }


    private void onPrimaryChanged(Connection3 connection) {
        // The proxy is told first, so sends on the default connection reach the new primary before
        // any listener hears of the change.
        platformProxy.setPrimaryConnection(connection);

        ConnectionListener handler;
        synchronized(this) {
            handler = eventHandler;
        }

        if (handler != null) {
            handler.onConnectionEvent(connection, ConnectionEventType.CONNECTION_PRIMARY_CHANGED);
        }
        // Until a SUCCESS has been accepted, each primary change offers SUCCESS to the status
        // handler on the executor thread.
        if (!everConnected.get()) {
            executor.submit(new Callable<Void>() {
                public Void call() {
                    notifyStatus(PlatformStatus.SUCCESS, connection);
                    return null;
                }
            });
        }

    }

    /**
     * Reports termination with the null connection and clears the event handler, so a later call
     * delivers no event. Platforms left in INVALID_PROTOCOL_MODE are stopped here. If no
     * connection was ever accepted, the given status goes to the status handler as its final
     * result.
     */
    private void onTerminated(PlatformStatus status) {

        final Connection3 connection = Connection3.nullConnection();
        final PlatformStatus s = status;

        ConnectionListener handler;

        synchronized(this) {
            handler = eventHandler;
            eventHandler = null;

            for (PlatformSlot platformSlot : platforms) {
                if (platformSlot.state == PlatformState.INVALID_PROTOCOL_MODE) {
                    platformProxy.stopPlatform(platformSlot.platformId);
                }
            }
        }
        if (handler != null) {
            handler.onConnectionEvent(connection, ConnectionEventType.CONNECTION_TERMINATED);
        }

        if (!everConnected.get()) {
            executor.submit(new Callable<Void>() {
                public Void call() {
                    notifyStatus(s, connection);
                    return null;
                }
            });
        }
    }

    /**
     * Compares connections by equals against the connected list. The list is not locked here, and
     * the callers in this class hold the monitor.
     */
    boolean isConnected(Connection3 connection) {
        for (PlatformSlot iter : connectedPlatforms) {
            if (iter.connection.equals(connection)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A SUCCESS is dropped when success is already recorded or when the connection is no longer
     * up. The handler runs outside the lock, and a thrown exception counts as rc -1.
     */
    private void notifyStatus(PlatformStatus status, Connection3 connection) {
        ChannelManager.MessageHandler pStatusHandler;
        synchronized(this) {
            if (status == PlatformStatus.SUCCESS && 
                (everConnected.get() || !isConnected(connection))) {
                return;
            }
            pStatusHandler = statusHandler;
        }

        int rc = 0;
        if (pStatusHandler != null) {
            try {
                rc = pStatusHandler.handle(status, connection);
            }
            catch (Exception e) {
                logger.log(Level.FINE, "Exception Caught", e);
                rc = -1;
            }
        }


        // Outcomes: a failure status clears the handler and returns. SUCCESS with rc 0 clears the
        // handler, records everConnected, resets the counts and starts every platform. SUCCESS
        // with rc -1 keeps the handler and stops the first connected platform, so a later
        // connection can offer SUCCESS again.
        boolean needToStartPlatforms = false;
        synchronized(this) {
            if (status != PlatformStatus.SUCCESS || rc == 0) {
                // Final, erase the handler
                statusHandler = null;
            }
            if (status != PlatformStatus.SUCCESS) {
                return;
            }

            if (rc == 0) {
                everConnected.compareAndSet(false, true);
            }

            // we have to check again whether the connection initiating the call
            // and the connection is the same.
            if (!stopped && isConnected(connection)) {
                if (rc != 0) {
                    platformProxy.stopPlatform(connectedPlatforms.get(0).platformId);
                } else {
                    resetFailureCounts();
                    needToStartPlatforms = true;
                }
            }
        }
        if (needToStartPlatforms) {
            startAll();
        }
    }

    /**
     * Returns -1 when the slot is not IDLE, when a direct start meets a pending scheduled one, or
     * after stop. Otherwise it returns connectPlatform's code. The pending marker is cleared
     * before the stop check, so a scheduled start that fires after stop still clears it.
     */
    private int startPlatform(final PlatformSlot platform, boolean fromSchedule)
    {
        int rc = 0;
        synchronized(this) {
            // A direct start is refused while a scheduled start is pending;
            // a scheduled start clears its own pending marker.
            if (platform.state != PlatformState.IDLE ||
                (!fromSchedule && platform.scheduledStart != null))
            {
                return -1;
            }
            if (fromSchedule) {
                assert(platform.scheduledStart != null);
                platform.scheduledStart = null;
            }

            logger.log(Level.FINER, "Starting Platform %s", platform.platformId);
            if (stopped) {
                // Tried to start a platform after the channel manager stopped
                logger.finer("Calling startPlatform after stop() ... rejecting");
                return -1;
            }
            // The listener captures this slot, so every event for this connect attempt is routed
            // to onPlatformEvent with it.
            PlatformConnection.PlatformConnectionListener handler =
                new PlatformConnection.PlatformConnectionListener()
            {
                @Override
                public void onEvent(PlatformConnectionEvent event, PlatformStatus status) {
                    onPlatformEvent(event, status, platform);
                }
            };
            rc = platformProxy.connectPlatform(platform.platformId, handler, connectTimeout);
            if (rc == 0) {
                platform.state = PlatformState.STARTED;
                // The connection is captured under the same lock as the state change, so event
                // handlers that assert a non-null connection see it.
                platform.connection = platformProxy.getCurrentConnection(platform.platformId);
            }
        }
        // handle synchronously
        if (rc != 0) {
            logger.log(Level.FINER, "Failed to start platform id: %1$s Error Code: %2$s",
                    new Object[]{platform.platformId, rc});
            onPlatformFailed(platform, PlatformStatus.SESSION_IO_ERROR);
        }
        return rc;
    }

    private void scheduleStart(final PlatformSlot platform, long delay)
    {
        // A delay of 0 starts right away on the caller's thread as a direct start, so it is
        // refused while another start is pending.
        if (delay == 0) {
            startPlatform(platform, false);
            return;
        }
        logger.log(Level.FINER, "Delay Start: %1$s Platform %2$s", new Object[]{delay, platform.platformId});

        Callable<Void> platformStarter = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                startPlatform(platform, true);
                return null;
            }
        };
        // The schedule takes an absolute time: with delay 500 the task fires 500 ms after now and
        // calls startPlatform with fromSchedule true.
        long fireTime = System.currentTimeMillis() + delay;

        synchronized(this) {
            // After stop no handle is recorded, because the starter is never scheduled.
            if (!stopped) {
                platform.scheduledStart = eventManager.schedule(fireTime, platformStarter);
            }
        }
    }

    /**
     * Slots that are busy or have a pending start return -1 and are skipped, so this only wakes
     * idle platforms.
     */
    private void startAll() {
        for (PlatformSlot platform : platforms) {
            startPlatform(platform, false);
        }
    }

    private PlatformProxy.ProtocolVersion getProtocol(Connection3 connection) {
        final ConnectionParameters params = platformProxy.getConnectionDetails(connection);
        // A connection counts as v3 when its parameters carry the APIPLUS_SUPPORTED header, and as
        // v2 otherwise.
        if (params.getHeaderValues("APIPLUS_SUPPORTED") != null) {
            return PlatformProxy.ProtocolVersion.PROTOCOL_V3;
        }

        return PlatformProxy.ProtocolVersion.PROTOCOL_V2;
    }

    /**
     * Rejected v2 slots are ignored. The result is false if any other slot has no failures yet, or
     * still has attempts left while reconnect is enabled. With maxRetries 3, counts {3, 2} give
     * false and counts {3, 3} give true. An empty list, or one where every slot is rejected, gives
     * true.
     */
    private boolean allRetriesExhausted() {
        synchronized(this) {
            for (PlatformSlot platform : platforms) {
                if (platform.state == PlatformState.INVALID_PROTOCOL_MODE) {
                    continue;
                }
                int failureCount = platform.failureCount.get();
                if (failureCount == 0) {
                    // this platform has not failed yet
                    return false;
                }
                if (reconnectEnabled && failureCount < maxRetries) {
                    // There is a chance to reconnect for this connection
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Treats rejected v2 slots as idle, so a stop can complete without them terminating.
     */
    private boolean allPlatformsIdle() {
        synchronized(this) {
            for (PlatformSlot platform: platforms) {
                PlatformState pstate = platform.state;
                if (pstate != PlatformState.IDLE &&
                        pstate != PlatformState.INVALID_PROTOCOL_MODE)
                {
                    return false;
                }
            }
            return true;
        }
    }

    // CALLED WITH LOCK
    private void resetFailureCounts() {
        for (PlatformSlot platform : platforms) {
            platform.failureCount.set(0);
        }
    }

    private void onPlatformFailed(PlatformSlot platform, PlatformStatus status) {
        boolean isStopped;
        synchronized(this) {
            // The slot returns to IDLE before any decision, so a later startPlatform call can
            // accept it.
            platform.state = PlatformState.IDLE;
            platform.connection = null;
            isStopped = stopped;
        }

        if (isStopped) {
            // If this channel manager has been stopped, don't reconnect, and wait for
            // All platforms to go down.
            if (allPlatformsIdle()) {
                onTerminated(PlatformStatus.SESSION_TERMINATED);
            }
            return;
        }

        boolean needReconnect;
        synchronized(this) {
            // The increment runs only when the limit is finite and either no platform is connected
            // or success was never recorded. With maxRetries 3 and no success yet, failures 1 and
            // 2 reschedule and failure 3 gives up. When reconnect is disabled the result is always
            // false.
            needReconnect =
                !((maxRetries != Integer.MAX_VALUE // infinite reconnect attempts
                    && (connectedPlatforms.isEmpty() || !everConnected.get())
                    && platform.failureCount.incrementAndGet() >= maxRetries)
                || !reconnectEnabled);
        }

        assert(platform != primaryPlatform);
        if (needReconnect) {
            scheduleStart(platform, reconnectDelay);
        } else {
            logger.log(Level.WARNING, "Platform: %1$s failed %2$s consecutive failed attempts, stopped trying to reconnect",
                          new Object[]{platform.platformId, platform.failureCount});

            // Termination is reported only when no other platform can still retry, and it carries
            // this failure's status.
            if (allRetriesExhausted()) {
                reconnectGaveUp = true;
                onTerminated(status);
            }
        }
    }

    private void onPlatformEvent(PlatformConnectionEvent event,
                                 PlatformStatus status,
                                 PlatformSlot platform)
    {
        Connection3 connection = null;
        synchronized(this) {
            // Events come only after startPlatform stored the connection, so it is read under the
            // lock and used outside it.
            assert(platform.connection != null);
            connection = platform.connection;
        }

        logger.log(Level.FINER, "Connection: %1$s received event: %2$s with reason %3$s",
                new Object[]{connection, event, status});

        final Connection3 c = connection;
        switch (event) {
        case EVENT_CONNECTED:
            // A rejected v2 server is never added to the connected list or made primary.
            // Termination is reported if no other platform can still retry.
            if (disableV2Servers && getProtocol(c) == PlatformProxy.ProtocolVersion.PROTOCOL_V2) {
                synchronized(this) {
                    platform.state = PlatformState.INVALID_PROTOCOL_MODE;
                }
                SessionOptions.ServerAddress server = platformProxy.getServerAddress(c);
                logger.log(Level.FINER, "Server %1$s is set to run in protocol mode v2 for ProviderSession, disabling server", server);
                if (allRetriesExhausted()) {
                    onTerminated(PlatformStatus.SESSION_TERMINATED);
                }

                return;
            }
            // The first accepted connection fixes the proxy's protocol version, and later
            // connections leave it unchanged.
            if (platformProxy.getProtocolVersion() == PlatformProxy.ProtocolVersion.PROTOCOL_NOT_SELECTED) {
                platformProxy.setProtocolVersion(getProtocol(c));
            }

            if (!everConnected.get()) {
                logger.log(Level.FINER, "First successful connection");
            }

            synchronized(this) {
                platform.state = PlatformState.CONNECTED;
                connectedPlatforms.add(platform);
            }

            onConnectionUp(c);

            boolean changedPrimary = false;
            // A new connection becomes primary only when there is no primary yet.
            synchronized(this) {
                if (primaryPlatform == null) {
                    primaryPlatform = platform;
                    changedPrimary = true;
                }
            }
            if (changedPrimary) {
                logger.log(Level.FINER, "Connection: %1$s is primary", c);

                onPrimaryChanged(c);
            }

            // Once success is recorded, every new connection clears the failure counts and
            // restarts all idle platforms, so down platforms are tried again.
            if (everConnected.get()) {
                synchronized(this) {
                    resetFailureCounts();
                }
                startAll();
            }
            break;
        case EVENT_FAILED:
            onPlatformFailed(platform, status);
            break;
        case EVENT_TERMINATED:
            boolean isConnected = false;
            boolean isStopped;
            synchronized(this) {
                if (platform == primaryPlatform) {
                    primaryPlatform = null;
                }

                connectedPlatforms.remove(platform);
                // CONNECTION_DOWN is reported only for connections that had reached CONNECTED. A
                // STARTED slot that terminates is silent here.
                if (platform.state == PlatformState.CONNECTED) {
                    isConnected = true;
                }
                platform.state = PlatformState.IDLE;
                platform.connection = null;
                isStopped = stopped;
            }

            if (isConnected) {
                onConnectionDown(c);
            }

            if (!isStopped) {
                Connection3 future_primary = null;
                synchronized(this) {
                    // The earliest remaining connected slot is promoted, but not while stopping.
                    if (primaryPlatform == null && connectedPlatforms.size() > 0) {
                        primaryPlatform = connectedPlatforms.get(0);
                        future_primary = primaryPlatform.connection;
                    }
                }
                if (future_primary != null) {
                    logger.log(Level.FINER, "Connection: %1$s is primary", future_primary);
                    onPrimaryChanged(future_primary);
                }
            }

            // Before success is recorded, a termination counts as a failure and goes through retry
            // counting and scheduling.
            if (!everConnected.get()) {
                onPlatformFailed(platform, PlatformStatus.SESSION_TERMINATED);
                return;
            }

            if (isStopped || !reconnectEnabled || reconnectGaveUp) {
                // With reconnect disabled, the lost slot's count becomes non-zero, so
                // allRetriesExhausted stops treating it as not yet failed.
                if (!reconnectEnabled) {
                    platform.failureCount.incrementAndGet();
                }
                boolean isTerminated = (isStopped && allPlatformsIdle()) || allRetriesExhausted();

                if (isTerminated) {
                    onTerminated(PlatformStatus.SESSION_TERMINATED);
                }
                return;
            }
            // Otherwise the platform reconnects at once, with no reconnectDelay.
            startPlatform(platform, false);
            break;
        default:
            assert(false);
            break;
        }
    }
}
