package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.EventDispatcherImpl;
import com.zentaro.blpapi.impl.RequestWrapper;
import com.zentaro.blpapi.impl.SessionImpl;
import com.zentaro.blpapi.impl.SessionParameters;
import com.zentaro.blpapi.impl.UserHandleImpl;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The jobs Session and ProviderSession share: start and stop, reading events, opening services,
 * identities, tokens, authorization and cancelling. A session created with a handler receives
 * each event through the handler set for its type, else through the default handler; a session
 * created without one is read with nextEvent.
 */
public abstract class AbstractSession {

    private static final Logger LOGGER = LogConfig.getLogger("blpapi.AbstractSession");

    private volatile SessionImpl.EventHandler defaultHandler;
    private final Map<Event.EventType, SessionImpl.EventHandler> handlersByType =
            new ConcurrentHashMap<Event.EventType, SessionImpl.EventHandler>();
    private boolean hasHandler;

    /**
     * Creates the session implementation.
     */
    protected abstract void initSession(SessionParameters sessionParameters,
            SessionImpl.EventHandler handler,
            EventDispatcherImpl eventDispatcher);

    protected abstract SessionImpl getSession();

    /**
     * With hasHandler, the session gets a handler that routes each event by its type; without,
     * it gets none and keeps its events for nextEvent.
     */
    final void initialize(SessionOptions sessionOptions,
                          EventDispatcher eventDispatcher,
                          boolean hasHandler) {
        if (sessionOptions == null) {
            sessionOptions = new SessionOptions();
        }
        this.hasHandler = hasHandler;
        SessionImpl.EventHandler router = null;
        if (hasHandler) {
            router = new SessionImpl.EventHandler() {
                @Override
                public void processEvent(Event event) {
                    route(event);
                }
            };
        }
        initSession(sessionOptions.getParameters(),
                router,
                eventDispatcher == null ? null : eventDispatcher.getImpl());
    }

    private void route(Event event) {
        SessionImpl.EventHandler handler = handlersByType.get(event.eventType());
        if (handler == null) {
            handler = defaultHandler;
        }
        if (handler == null) {
            LOGGER.log(Level.FINE, "No handler for event of type %1$s, event dropped",
                    event.eventType());
            return;
        }
        handler.processEvent(event);
    }

    /**
     * Sets the handler of every event type that has no handler of its own.
     */
    void setEventHandler(SessionImpl.EventHandler handler) {
        defaultHandler = handler;
    }

    /**
     * Sets the handler of one event type.
     * @throws IllegalStateException if the session was created without a handler
     */
    void setEventHandler(SessionImpl.EventHandler handler, Event.EventType eventType) {
        if (!hasHandler) {
            throw new IllegalStateException(
                    "Session was created without an event handler");
        }
        handlersByType.put(eventType, handler);
    }

    /**
     * Starts the session and waits until it has started or failed.
     * @return true if the session started
     */
    public boolean start() throws InterruptedException {
        return getSession().start();
    }

    /**
     * Starts the session without waiting; the outcome arrives as a SESSION_STATUS event.
     * @throws IllegalStateException if the session cannot start
     */
    public boolean startAsync() {
        getSession().startAsync();
        return true;
    }

    /**
     * Stops the session and waits until the handler calls in progress have returned.
     */
    public void stop() throws InterruptedException {
        getSession().stop(SessionImpl.StopOption.SYNC);
    }

    /**
     * Stops the session without waiting.
     */
    public void stopAsync() {
        try {
            getSession().stop(SessionImpl.StopOption.ASYNC);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits for the next event of a session created without a handler.
     */
    public Event nextEvent() throws InterruptedException {
        return getSession().nextEvent();
    }

    /**
     * @return the next event if one is ready, else null
     */
    public Event tryNextEvent() {
        return getSession().tryNextEvent();
    }

    /**
     * Waits up to timeoutMillis for the next event of a session created without a handler.
     */
    public Event nextEvent(long timeoutMillis) throws InterruptedException {
        return getSession().nextEvent(timeoutMillis);
    }

    /**
     * Opens a service and waits for the outcome.
     * @return true if the service was opened
     */
    public boolean openService(String serviceName) throws InterruptedException {
        return getSession().openService(serviceName, new CorrelationID()) != null;
    }

    /**
     * Starts opening a service; the outcome arrives as a SERVICE_STATUS event.
     * @return the id of that event
     */
    public CorrelationID openServiceAsync(String serviceName) {
        return openServiceAsync(serviceName, new CorrelationID());
    }

    public CorrelationID openServiceAsync(String serviceName, CorrelationID correlationId) {
        getSession().openServiceAsync(serviceName, correlationId);
        return correlationId;
    }

    /**
     * @return the service opened earlier with that name, or null
     */
    public Service getService(String serviceName) {
        return getSession().getService(serviceName);
    }

    /**
     * Creates an identity that has no authorization yet.
     */
    public Identity createIdentity() {
        return getSession().getSubscriptionInfo();
    }

    /**
     * Requests a token; the outcome arrives as a TOKEN_STATUS event.
     */
    public CorrelationID generateToken(CorrelationID correlationId) throws InterruptedException {
        return generateToken(correlationId, null);
    }

    public CorrelationID generateToken(CorrelationID correlationId, EventQueue eventQueue)
            throws InterruptedException {
        if (correlationId == null) {
            correlationId = new CorrelationID();
        }
        return getSession().generateToken(correlationId,
                eventQueue != null ? eventQueue.getImpl() : null);
    }

    public CorrelationID sendAuthorizationRequest(Request authorizationRequest,
                                                  Identity identity,
                                                  CorrelationID correlationId)
                                                  throws IOException {
        return sendAuthorizationRequest(authorizationRequest, identity, null, correlationId, null);
    }

    /**
     * Sends an authorization request; on success the identity holds the granted entitlements.
     * A null id is replaced by a new one, and the id used is returned.
     */
    public CorrelationID sendAuthorizationRequest(Request authorizationRequest,
                                                  Identity identity,
                                                  EventQueue eventQueue,
                                                  CorrelationID correlationId,
                                                  String requestLabel)
                                                  throws IOException {
        if (correlationId == null) {
            correlationId = new CorrelationID();
        }
        getSession().sendAuthorizationRequest((RequestWrapper) authorizationRequest,
                (UserHandleImpl) identity,
                eventQueue != null ? eventQueue.getImpl() : null,
                correlationId,
                requestLabel);
        return correlationId;
    }

    /**
     * Cancels the request or subscription with that id.
     */
    public void cancel(CorrelationID correlationId) {
        getSession().cancel(correlationId, null);
    }

    public void cancel(List<CorrelationID> correlationIds, String requestLabel) {
        getSession().cancel(correlationIds, requestLabel);
    }
}
