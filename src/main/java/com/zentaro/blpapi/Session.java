package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.EventDispatcherImpl;
import com.zentaro.blpapi.impl.RequestWrapper;
import com.zentaro.blpapi.impl.SessionImpl;
import com.zentaro.blpapi.impl.SessionParameters;
import com.zentaro.blpapi.impl.SubscriptionIterator;
import com.zentaro.blpapi.impl.UserHandleImpl;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A {@code Session} sends requests and manages subscriptions.
 *
 * An event handler can be provided at session creation time, or
 * per event type through {@code setEventHandler}.
 **/
public class Session extends AbstractSession {

    /**
     * Each int value equals the constant's position in VALUES, which fromInt depends on.
     */
    public static final class SubscriptionStatus {
        /** Integer values */
        public static class Constants {
            /** The subscription is in the process of being subscribed. */
            public static final int SUBSCRIBING                 =   0;
            /** The subscribe() call succeeded, but no data has been received. */
            public static final int WAITING_FOR_MESSAGES        =   1;
            /** Updates are being received for this subscription. */
            public static final int RECEIVING_MESSAGES          =   2;
            /** The subscription has been cancelled. */
            public static final int UNSUBSCRIBED                =   3;
        }
        public static final SubscriptionStatus SUBSCRIBING              = new SubscriptionStatus(Constants.SUBSCRIBING            , "SUBSCRIBING");
        public static final SubscriptionStatus WAITING_FOR_MESSAGES     = new SubscriptionStatus(Constants.WAITING_FOR_MESSAGES   , "WAITING_FOR_MESSAGES");
        public static final SubscriptionStatus RECEIVING_MESSAGES       = new SubscriptionStatus(Constants.RECEIVING_MESSAGES     , "RECEIVING_MESSAGES");
        public static final SubscriptionStatus UNSUBSCRIBED             = new SubscriptionStatus(Constants.UNSUBSCRIBED           , "UNSUBSCRIBED");
        /**
         * Must stay in Constants order: fromInt indexes by value, so VALUES[2] must be
         * RECEIVING_MESSAGES.
         */
        private static SubscriptionStatus[] VALUES =
        { SUBSCRIBING, WAITING_FOR_MESSAGES, RECEIVING_MESSAGES, UNSUBSCRIBED };
        private int value;
        private String label;
        private SubscriptionStatus(int val, String label) {
            this.value = val;
            this.label = label;
        }
        public int intValue() {
            return value;
        }
        @Override
        public String toString() {
            return label;
        }
        /**
         * Out-of-range input returns null. For example, fromInt(3) is UNSUBSCRIBED, while
         * fromInt(4) and fromInt(-1) are null.
         */
        static SubscriptionStatus fromInt(int val) {
            if (val >= 0 && val < VALUES.length)
                return VALUES[val];
            return null;
        }
    };

    /**
     * Assigned only in initSession, through FACTORY.
     */
    private SessionImpl sessionImpl;

    /**
     * The default factory builds a plain SessionImpl with the given parameters, handler and
     * dispatcher.
     */
    private static final class SessionImplFactory implements SessionFactory {
        @Override
        public SessionImpl createSessionImpl(SessionParameters parameters,
                                        SessionImpl.EventHandler eventhandler,
                                        EventDispatcherImpl eventDispatcher) {
            return new SessionImpl(parameters, eventhandler, eventDispatcher);
        }
    }

    /** The default session factory */
    static SessionFactory FACTORY = new SessionImplFactory();

    /** Instantiates a {@code Session} with the default options. */
    public Session() {
        // No handler and no dispatcher, so initialize is told false.
        initialize(null, null, false);
    }

    /**
     * Instantiates a {@code Session} with the specified options.
     *
     * @param sessionOptions options for the session
     */
    public Session(SessionOptions sessionOptions)
    {
        initialize(sessionOptions, null, false);
    }

    /**
     * Instantiates a {@code Session} with the specified
     * {@code sessionOptions}.  Operates similar to the
     * constructor with a {@code SessionOptions} parameter except that the
     * session will invoke the specified {@code eventHandler} when
     * processing the events arising from this session.
     *
     * @param sessionOptions session options for the session
     * @param eventHandler the event handler for the session
     */
    public Session(final SessionOptions sessionOptions, final EventHandler eventHandler) {
        this(sessionOptions, eventHandler, null);
    }

    /**
     * Instantiates a {@code Session} with the specified {@code sessionOptions},
     * {@code eventHandler}, and {@code eventDispatcher}.
     * 
     * Operates similar to the constructor with a
     * {@code SessionOptions} parameter except that the session will invoke the
     * specified {@code eventHandler} when processing the events arising from
     * this session and deliver events using the specified
     * {@code eventDispatcher}. 
     *
     * @param  sessionOptions   options for the session
     * @param  eventHandler     (optional) the event handler for the session
     * @param  eventDispatcher (optional) the EventDispatcher to handle incoming events
     * 
     */
    public Session(final SessionOptions sessionOptions,
                   final EventHandler eventHandler,
                   EventDispatcher eventDispatcher) {

        // As in ProviderSession, initialize learns only whether a handler exists. The wrapper is
        // attached after it returns.
        this.initialize(sessionOptions,
                        eventDispatcher,
                        eventHandler != null);

        if (eventHandler != null) {
            // The wrapper passes this Session as the second argument to the caller's handler.
            setEventHandler(new SessionImpl.EventHandler() {
                    @Override
                    public void processEvent(Event event) {
                        eventHandler.processEvent(event, Session.this);
                    }
                });
        }
    }

    @Override
    protected void initSession(SessionParameters sessionParameters,
            SessionImpl.EventHandler handler,
            EventDispatcherImpl eventDispatcher)
    {
        // Built through the static FACTORY, so the SessionImpl type depends on what FACTORY holds
        // when the constructor runs.
        this.sessionImpl = Session.FACTORY.createSessionImpl(
                sessionParameters,
                handler,
                eventDispatcher);
    }

    /**
     * Begin subscription activity for each entry in {@code subscriptionList}.
     * @throws IOException on error
     */
    public void subscribe(SubscriptionList subscriptionList) throws IOException {
        this.getSession().subscribe(subscriptionList,
                (UserHandleImpl)null,
                (String) null);

    }

    /**
     * Begin subscription activity for each entry in {@code subscriptionList}
     * with the label {@code requestLabel}.
     * @throws IOException on error
     */
    public void subscribe(SubscriptionList subscriptionList, String requestLabel) throws IOException {
        this.getSession().subscribe(subscriptionList,
                (UserHandleImpl)null,
                requestLabel);
    }

    /**
     * Begin subscription activity for each entry in {@code subscriptionList}.
     * @throws IOException on error
     */
    public void subscribe(SubscriptionList subscriptionList, Identity identity)
                                              throws IOException {
        this.getSession().subscribe(subscriptionList,
                                        (UserHandleImpl)identity,
                                        null);
    }

    /** See full documentation above */
    public void subscribe(SubscriptionList subscriptionList, UserHandle userHandle)
                                              throws IOException {
        // The UserHandle must also be an Identity, or this cast throws ClassCastException.
        this.subscribe(subscriptionList, (Identity)userHandle);
    }

    /**
     * Begin subscription activity for each entry in {@code subscriptionList}
     * with the label {@code requestLabel}.
     * @throws IOException on error
     */
    public void subscribe(SubscriptionList subscriptionList, Identity identity, String requestLabel)
                                                            throws IOException {
        this.getSession().subscribe(subscriptionList,
                                    (UserHandleImpl)identity,
                                    requestLabel);
    }

    /** See full documentation above */
    public void subscribe(SubscriptionList subscriptionList,
                          UserHandle userHandle,
                          String requestLabel)
                          throws IOException {
          this.subscribe(subscriptionList, (Identity) userHandle, requestLabel);
    }


    /**
     * Same as {@link #resubscribe(SubscriptionList, String)} without a
     * requestLabel.
     */
    public void resubscribe(SubscriptionList subscriptionList) throws IOException {
        // A null Integer means no resubscription id was given. The int overloads box their value
        // with Integer.valueOf.
        this.getSession().updateSubscriptions(subscriptionList,
                                          (Integer)null,
                                          (String) null);
    }

    /**
     * Same as {@link #resubscribe(SubscriptionList, int, String)} without a
     * requestLabel.
     */
    public void resubscribe(SubscriptionList subscriptionList, int resubscriptionId) throws IOException {
        this.getSession().updateSubscriptions(subscriptionList,
                                          Integer.valueOf(resubscriptionId),
                                          (String)null);
    }

    /**
     * Update the fields associated with one or more subscriptions in
     * subscriptionList.
     * @throws IOException on error
     */
    public void resubscribe(SubscriptionList subscriptionList, String requestLabel)
            throws IOException
    {
        this.getSession().updateSubscriptions(subscriptionList,
                                          (Integer)null,
                                          requestLabel);
    }

    /**
     * Update the fields associated with one or more subscriptions in
     * subscriptionList.
     * @throws IOException on error
     */
    public void resubscribe(SubscriptionList subscriptionList,
            int resubscriptionId,
            String requestLabel) throws IOException
    {
        this.getSession().updateSubscriptions(subscriptionList,
                                          Integer.valueOf(resubscriptionId),
                                          requestLabel);
    }

    /**
     * Cancel the subscription with the specified subscriptionId.
     * @throws IOException on error
     */
    public void unsubscribe(CorrelationID subscriptionId) throws IOException {
        // Cancels a single subscription by id, with no request label.
        this.cancel(subscriptionId);
    }

    /**
     * Cancel each subscription in {@code subscriptionList}.
     * @throws IOException on error
     */
    public void unsubscribe(SubscriptionList subscriptionList) throws IOException {
        this.unsubscribe(subscriptionList, null);
    }

    /**
     * Cancel each subscription in subscriptionList with the label
     * {@code requestLabel}.
     * @throws IOException on error
     */
    public void unsubscribe(SubscriptionList subscriptionList, String requestLabel)
            throws IOException
    {
        // Presized to the list. Ids are collected in iteration order and cancelled in one call; an
        // empty list gives an empty cancel.
        final ArrayList<CorrelationID> correlationList = new ArrayList<CorrelationID>(
                subscriptionList.size());
        for (Subscription subscription : subscriptionList) {
            correlationList.add(subscription.correlationID());
        }
        this.cancel(correlationList,requestLabel);
    }

    /** Returns the subscription status for the subscription associated with the
     * specified {@code subscriptionId}, as one of the
     * {@code SubscriptionStatus.Constants} values.
     **/
    public int subscriptionStatus(CorrelationID subscriptionId) {
        // Returns the raw int; compare it with SubscriptionStatus.Constants or convert it with
        // SubscriptionStatus.fromInt.
        return this.getSession().subscriptionStatus(subscriptionId);
    }

    /**
     * Returns the subscription string for the subscription associated with the
     * specified {@code subscriptionId}.
     **/
    public String subscriptionString(CorrelationID subscriptionId) {
        return this.getSession().subscriptionString(subscriptionId);
    }

    /**
     * Sends the specified {@code request}. The application may optionally pass
     * in a correlation id in {@code correlationId}.
     * If no correlation id is passed a new one will be created and returned.
     * @throws IOException on error
     */
    public CorrelationID sendRequest(final Request request, CorrelationID correlationId) throws IOException {
        return this.sendRequest(request,
                                (Identity)null,
                                (EventQueue)null,
                                correlationId,
                                (String) null);
    }

    /**
     * Sends the specified {@code request} with the label
     * {@code requestLabel}. The application may optionally pass
     * in a correlation id in {@code correlationId}.
     * If no correlation id is passed a new one will be created and returned.
     * @throws IOException on error
     */
    public CorrelationID sendRequest(final Request request, CorrelationID correlationId, String requestLabel)
                                                                     throws IOException {
        return this.sendRequest(request,
                                (Identity)null,
                                (EventQueue)null,
                                correlationId,
                                requestLabel);
    }

    /**
     * Sends the specified {@code request} with the specified {@code identity}.
     * The application may optionally pass in a correlation id in
     * {@code correlationId}.
     * If no correlation id is passed a new one will be created and returned.
     * @throws IOException on error
     */
    public CorrelationID sendRequest(final Request request,
                                     Identity identity,
                                     CorrelationID correlationId)
                                     throws IOException {
        return this.sendRequest(request,
                                identity,
                                (EventQueue)null,
                                correlationId,
                                (String) null);
    }

    /** See full documentation above */
    public CorrelationID sendRequest(final Request   request,
                                     UserHandle      userHandle,
                                     CorrelationID   correlationId)
                                     throws IOException {
        // All UserHandle overloads cast to Identity and forward; a handle that is not an Identity
        // throws ClassCastException.
        return this.sendRequest(request, (Identity)userHandle, correlationId);
    }

    /** See full documentation above */
    public CorrelationID sendRequest(final Request   request,
                                     Identity     identity,
                                     CorrelationID   correlationId,
                                     String requestLabel)
                                     throws IOException {
        return this.sendRequest(request,
                                identity,
                                (EventQueue)null,
                                correlationId,
                                requestLabel);
    }

    /** See full documentation above */
    public CorrelationID sendRequest(final Request   request,
                                     UserHandle      userHandle,
                                     CorrelationID   correlationId,
                                     String          requestLabel)
                                     throws IOException {
        return this.sendRequest(request,
                                (Identity)userHandle,
                                correlationId,
                                requestLabel);
    }

    /**
     * Sends the specified {@code request}, delivering its events on the
     * specified {@code eventQueue}. The application may optionally pass
     * in a correlation id in {@code correlationId}.
     * If no correlation id is passed a new one will be created and returned.
     * @throws IOException on error
     */
    public CorrelationID sendRequest(final Request request,
                                     EventQueue     eventQueue,
                                     CorrelationID  correlationId)
                                     throws IOException {
        return this.sendRequest(request, (Identity)null, eventQueue, correlationId, (String)null);
    }

    /** See full documentation above */
    public CorrelationID sendRequest(final Request request,
                                     EventQueue     eventQueue,
                                     CorrelationID  correlationId,
                                     String         requestLabel)
                                     throws IOException {
        return this.sendRequest(request,
                                (Identity)null,
                                eventQueue,
                                correlationId,
                                requestLabel);
    }

    /**
     * Sends the specified {@code request} with the specified
     * {@code identity}.
     * The application may optionally pass
     * in a correlation id in {@code correlationId}. If no correlation id is
     * passed a new one will be created and returned.
     * The application may also specify an {@code eventQueue} upon which the
     * events related to the sent request will be delivered.
     * @throws IOException on error
     */
    public CorrelationID sendRequest(final Request request,
                                     Identity     identity,
                                     EventQueue     eventQueue,
                                     CorrelationID  correlationId)
                                     throws IOException {
        return this.sendRequest(request, identity, eventQueue, correlationId, (String)null);
    }

    /** See full documentation above */
    public CorrelationID sendRequest(final Request   request,
                                     UserHandle      userHandle,
                                     EventQueue      eventQueue,
                                     CorrelationID   correlationId)
                                     throws IOException {
        return this.sendRequest(request, (Identity)userHandle, eventQueue, correlationId);
    }

    /** See full documentation above */
    public CorrelationID sendRequest(final Request   request,
                                     Identity     identity,
                                     EventQueue      eventQueue,
                                     CorrelationID   correlationId,
                                     String          requestLabel)
                                     throws IOException {
        // A null id is replaced and the id actually used is returned, so every sendRequest
        // overload yields a usable id.
        if (null == correlationId)
        {
            correlationId = new CorrelationID();
        }

        // A null eventQueue passes a null impl instead of calling getImpl. The request must be a
        // RequestWrapper, or the cast throws.
        this.getSession().sendRequest((RequestWrapper)request,
                                          (UserHandleImpl)identity,
                                          eventQueue != null ? eventQueue.getImpl() : null,
                                          correlationId,
                                          requestLabel);
        return correlationId;
    }

    /** See full documentation above */
    public CorrelationID sendRequest(final Request   request,
                                     UserHandle      userHandle,
                                     EventQueue      eventQueue,
                                     CorrelationID   correlationId,
                                     String          requestLabel)
                                     throws IOException {
        return this.sendRequest(request, (Identity)userHandle, eventQueue, correlationId, requestLabel);
    }

    /**
     * Sets the given handler for the specified event type.
     *
     * @throws IllegalArgumentException if {@code eventHandler} is {@code null}
     *
     * @see Session
     */
    public void setEventHandler(final EventHandler eventHandler,
                                Event.EventType eventType) {
        // Null is rejected here rather than failing later with NullPointerException inside the
        // wrapper when an event arrives.
        if (eventHandler == null) {
            throw new IllegalArgumentException("Event handler can't be null");
        }
        SessionImpl.EventHandler eh = new SessionImpl.EventHandler() {
            @Override
            public void processEvent(Event e) {
                eventHandler.processEvent(e, Session.this);
            }
        };
        setEventHandler(eh, eventType);
    }

    /** Returns an iterator over active subscriptions created on {@code this}
     *  session.
     *
     * @return an iterator over active subscriptions
     */
    public SubscriptionIterator subscriptionIterator() {
        // Each call returns a new iterator over the same session.
        return new SubscriptionIterator(getSession());
    }

    @Override
    protected SessionImpl getSession() {
        return sessionImpl;
    }

    /**
     * Package-private so FACTORY can be replaced only from within this package; constructors call
     * it from initSession.
     */
    interface SessionFactory {
        SessionImpl createSessionImpl(SessionParameters sp,
                                      SessionImpl.EventHandler handler,
                                      EventDispatcherImpl eventDispatcher);
    }
}
