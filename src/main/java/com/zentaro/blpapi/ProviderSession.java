package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.EventDispatcherImpl;
import com.zentaro.blpapi.impl.InternalEvent;
import com.zentaro.blpapi.impl.MessageImpl;
import com.zentaro.blpapi.impl.ProviderSessionImpl;
import com.zentaro.blpapi.impl.SessionImpl;
import com.zentaro.blpapi.impl.SessionParameters;
import com.zentaro.blpapi.impl.TopicList2;
import com.zentaro.blpapi.impl.UserHandleImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code ProviderSession} registers services, creates and resolves topics,
 * publishes events and sends responses.
 */
public final class ProviderSession extends AbstractSession {

    /**
     * Assigned only in initSession. Every public method reaches it through getSessionImpl, so it
     * stays null until initSession has run.
     */
    private ProviderSessionImpl sessionImpl;

    /**
     * Creates a new {@code ProviderSession}.
     */
    public ProviderSession() {
        // All constructors end in the three-argument one, so a null options object, handler or
        // dispatcher is passed on unchanged.
        this(null, null, null);
    }

    /**
     * Creates a new {@code ProviderSession} with the specified {@code sessionOptions}.
     *
     * @param sessionOptions Optional session options; may be {@code null}.
     */
    public ProviderSession(SessionOptions sessionOptions) {
        this(sessionOptions, null, null);
    }

    /**
     * Creates a new {@code ProviderSession} with the specified {@code sessionOptions}
     * and an optional {@code ProviderEventHandler}.
     *
     * @param sessionOptions Optional session options; may be {@code null}.
     * @param providerEventHandler Optional callback to handle events.
     */
    public ProviderSession(SessionOptions sessionOptions, final ProviderEventHandler providerEventHandler) {
        this(sessionOptions, providerEventHandler, null);
    }

    /**
     * Creates a new {@code ProviderSession} with the specified {@code sessionOptions},
     * a {@code ProviderEventHandler}, and an {@code EventDispatcher}.
     *
     * @param sessionOptions Optional session options; may be {@code null}.
     * @param providerEventHandler Optional callback to handle events.
     * @param eventDispatcher Optional {@code EventDispatcher} that delivers callback
     *                        events from this {@code ProviderSession}
     */
    public ProviderSession(SessionOptions sessionOptions,
                           final ProviderEventHandler providerEventHandler,
                           EventDispatcher eventDispatcher) {

        // initialize is told only whether a handler exists. The wrapper itself is attached after
        // initialize returns.
        initialize(sessionOptions,
                   eventDispatcher,
                   providerEventHandler != null);

        if (providerEventHandler != null) {
            // Wraps the provider handler so each event reaches it with this ProviderSession as the
            // second argument. Without a handler, nothing is set here.
            setEventHandler(new SessionImpl.EventHandler() {
                    @Override
                    public void processEvent(Event event) {
                        providerEventHandler.processEvent(event, ProviderSession.this);
                    }
                });
        }
    }

    @Override
    protected void initSession(SessionParameters sessionParameters,
            SessionImpl.EventHandler handler,
            EventDispatcherImpl dispatcher)
    {
        // This is the only assignment of sessionImpl.
        sessionImpl = new ProviderSessionImpl(sessionParameters,
                                              handler,
                                              dispatcher);
    }

    /**
     * Controls whether services are registered automatically when topics
     * are created or resolved.
     *
     * DONT_REGISTER_SERVICES assumes that all services are already
     * registered explicitly; AUTO_REGISTER_SERVICES registers them
     * automatically.
     */
    public static final class ResolveMode {
        /**
         * The constructor is private, so these two constants are the only ResolveMode instances
         * and reference comparison between them is reliable.
         */
        public static final ResolveMode DONT_REGISTER_SERVICES =
                new ResolveMode(ProviderSessionImpl.ServiceRegistrationMode.DONT_REGISTER_SERVICES);
        public static final ResolveMode AUTO_REGISTER_SERVICES =
                new ResolveMode(ProviderSessionImpl.ServiceRegistrationMode.AUTO_REGISTER_SERVICES);

        // Private constructor
        private ResolveMode(ProviderSessionImpl.ServiceRegistrationMode mode) {
            d_mode = mode;
        }

        /**
         * Package-private so callers never see the internal registration mode; value() exposes
         * only its int.
         */
        ProviderSessionImpl.ServiceRegistrationMode getMode() {
            return d_mode;
        }

        public int value() {
            return d_mode.value();
        }

        private final ProviderSessionImpl.ServiceRegistrationMode d_mode;
    }

    /**
     * Deregisters the service whose name is given by serviceName.
     */
    public boolean deregisterService(String serviceName) {
        return getSessionImpl().deregisterService(serviceName);
    }

    /**
     * Register the specified serviceName as representable by the
     * specified identity.
     */
    public boolean registerService(String serviceName, Identity identity)
        throws InterruptedException
    {
        // Blocks until registration completes and may throw InterruptedException. The correlation
        // id is created here and not returned, so the caller cannot match events to this request
        // by id.
        return getSessionImpl().sendServiceRequestAndWait(serviceName,
                (UserHandleImpl) identity,
                new CorrelationID(),
                null);
    }

    public boolean registerService(String serviceName, Identity identity, ServiceRegistrationOptions options)
        throws InterruptedException
    {
        // Null options become null settings, which is the same as calling the two-argument
        // overload.
        return getSessionImpl().sendServiceRequestAndWait(serviceName,
                (UserHandleImpl) identity,
                new CorrelationID(),
                options == null ? null : options.getSettings());
    }

    /**
     * Register the specified serviceName as representable by the
     * specified identity without waiting for the result.
     */
    public CorrelationID registerServiceAsync(String serviceName,
                                              Identity    identity)
    {
        // The cast selects the CorrelationID overload. A bare null would be ambiguous against the
        // ServiceRegistrationOptions overload with the same arity.
        return registerServiceAsync(serviceName, identity, (CorrelationID)null);
    }

    public CorrelationID registerServiceAsync(String serviceName, Identity identity, ServiceRegistrationOptions options)
    {
        return registerServiceAsync(serviceName, identity, (CorrelationID)null, options);
    }

    /**
     * Register the specified serviceName as representable by the
     * specified identity using the specified correlationId. If correlationId
     * is {@code null} then a newly created CorrelationID will be used.
     */
    public CorrelationID registerServiceAsync(String       serviceName,
                                              Identity     identity,
                                              CorrelationID correlationId) {

        // The cast is needed for the same reason: both four-argument forms would otherwise accept
        // null.
        return registerServiceAsync(serviceName, identity, correlationId, (ServiceRegistrationOptions)null);
    }

    public CorrelationID registerServiceAsync(String        serviceName,
                                              Identity      identity,
                                              CorrelationID correlationId,
                                              ServiceRegistrationOptions options) {

        // A null id is replaced with a fresh one. Either way, the id used is returned so the
        // caller can match the registration result.
        if (correlationId == null) {
            correlationId = new CorrelationID();
        }

        getSessionImpl().sendServiceRequest(serviceName,
                (UserHandleImpl) identity,
                correlationId,
                options == null ? null : options.getSettings());

        return correlationId;
    }

    /**
     * The begin, end and priority values are passed on unchecked; no begin-not-after-end rule is
     * enforced here.
     */
    public void activateSubServiceCodeRange(String serviceName, int subServiceCodeBegin, int subServiceCodeEnd, int priority) {
        getSessionImpl().activateSubServiceCodeRange(serviceName, subServiceCodeBegin, subServiceCodeEnd, priority);
    }

    public void deactivateSubServiceCodeRange(String serviceName, int subServiceCodeBegin, int subServiceCodeEnd) {
        getSessionImpl().deactivateSubServiceCodeRange(serviceName, subServiceCodeBegin, subServiceCodeEnd);
    }

    /**
     * Publish the specified eventToPublish.
     */
    public void publish(Event eventToPublish) {
        // The event must be an InternalEvent, or the cast throws ClassCastException. The same
        // applies to the MessageImpl and UserHandleImpl casts below; a null identity casts to null
        // without error.
        getSessionImpl().publish((InternalEvent) eventToPublish);
    }

    /**
     * Create a Topic for the specified message.
     */
    public Topic createTopic(Message topicUri) {
        return getSessionImpl().createTopic((MessageImpl) topicUri);
    }

    /**
     * Resolve all topics specified in the resolutionList and wait for the result.
     */
    public void resolve(ResolutionList resolutionList)
        throws InterruptedException
    {
        // Default mode is DONT_REGISTER_SERVICES, so every service used by the topics must already
        // be registered; the caller identity is null.
        resolve(resolutionList, ResolveMode.DONT_REGISTER_SERVICES, null);
    }

    public void resolve(ResolutionList resolutionList, ResolveMode resolveMode)
        throws InterruptedException
    {
        resolve(resolutionList, resolveMode, null);
    }

    public void resolve(ResolutionList resolutionList, ResolveMode resolveMode, Identity callerIdentity)
        throws InterruptedException
    {
        // resolve uses the plain createTopicsAndWait, while createTopics uses the recap variant. A
        // null resolveMode throws NullPointerException at getMode().
        getSessionImpl().createTopicsAndWait(new TopicList2(resolutionList.getEntries()),
                resolveMode.getMode(),
                (UserHandleImpl) callerIdentity);
    }

    /**
     * Create all topics specified in the topicList and wait for the result.
     */
    public void createTopics(TopicList topicList)
            throws InterruptedException {
        createTopics(topicList, ResolveMode.DONT_REGISTER_SERVICES, null);
    }

    /**
     * Create all topics specified in the topicList with a resolution mode
     * and wait for the result.
     */
    public void createTopics(TopicList topicList, ResolveMode resolveMode)
            throws InterruptedException {
        createTopics(topicList, resolveMode, null);
    }

    /**
     * Create all topics specified in the topicList with a resolution mode
     * on behalf of the specified identity and wait for the result.
     */
    public void createTopics(TopicList topicList, ResolveMode resolveMode, Identity callerIdentity)
            throws InterruptedException {
        // This differs from resolve only in calling the WithRecap variant; the mode and identity
        // are handled the same way.
        getSessionImpl().createTopicsWithRecapAndWait(new TopicList2(topicList.getEntries()),
                resolveMode.getMode(),
                (UserHandleImpl) callerIdentity);

    }

    /**
     * Asynchronous version of the resolve method.
     *
     * @see ProviderSession#resolve
     */
    public void resolveAsync(ResolutionList resolutionList) {
        resolveAsync(resolutionList, ResolveMode.DONT_REGISTER_SERVICES, null);
    }

    public void resolveAsync(ResolutionList resolutionList, ResolveMode resolveMode) {
        resolveAsync(resolutionList, resolveMode, null);
    }

    public void resolveAsync(ResolutionList resolutionList, ResolveMode resolveMode, Identity callerIdentity) {
        // Returns without waiting for the topics to be created.
        getSessionImpl().createTopicsAsync2(new TopicList2(resolutionList.getEntries()),
                resolveMode.getMode(),
                false,
                (UserHandleImpl) callerIdentity);
    }

    /**
     * Asynchronous version of the {@code createTopics} method.
     *
     * @see ProviderSession#createTopics
     */
    public void createTopicsAsync(TopicList topicList) {
        createTopicsAsync(topicList, ResolveMode.DONT_REGISTER_SERVICES, null);
    }

    public void createTopicsAsync(TopicList topicList, ResolveMode resolveMode) {
        createTopicsAsync(topicList, resolveMode, null);
    }

    public void createTopicsAsync(TopicList topicList, ResolveMode resolveMode, Identity callerIdentity) {
        // The non-blocking counterpart of createTopics, also on the recap path.
        getSessionImpl().createTopicsWithRecap(new TopicList2(topicList.getEntries()),
                resolveMode.getMode(),
                (UserHandleImpl) callerIdentity);
    }

    /**
     * Return the {@code Topic} for the specified message.
     */
    public Topic getTopic(Message topicUri) {
        return getSessionImpl().getTopic((MessageImpl) topicUri);
    }

    /**
     * Delete the specified {@code topic}.
     */
    public void deleteTopic(Topic topic) {
        // A single topic goes through deleteTopics so both share one deletion path; capacity 1
        // fits the one element.
        ArrayList<Topic> topicList = new ArrayList<Topic>(1);
        topicList.add(topic);
        deleteTopics(topicList);
    }

    /**
     * Delete all topics in the specified {@code topics}.
     */
    public void deleteTopics(List<Topic> topics) {
        getSessionImpl().deleteTopics(topics);
    }

    /**
     * A synonym for  {@code sendResponse(event, false)}.
     * @see ProviderSession#sendResponse(Event,boolean)
     */
    public void sendResponse(Event     response) {
        // isFinal is false, so more responses may follow.
        sendResponse(response, false);
    }

    /**
     * Send the specified {@code response}. The {@code isFinal} parameter
     * tells whether this is the final response.
     */
    public void sendResponse(Event     response,
                             boolean   isFinal) {
        // sendEvent takes the partial-response flag, the inverse of isFinal. The event must be an
        // InternalEvent.
        getSessionImpl().sendEvent((InternalEvent) response, !isFinal);
    }

    /**
     * Set the given handler for the specified event type.
     * @throws IllegalArgumentException if {@code eventHandler} is
     *     {@code null}
     *
     * @see Session
     */
    public void setEventHandler(final ProviderEventHandler eventHandler, Event.EventType eventType) {
        // Null is rejected here. Otherwise the wrapper would be installed and only fail with
        // NullPointerException when the first event of this type arrives.
        if (eventHandler == null) {
            throw new IllegalArgumentException("Event handler can't be null");
        }
        SessionImpl.EventHandler handler = new SessionImpl.EventHandler() {
            @Override
            public void processEvent(Event e) {
                eventHandler.processEvent(e, ProviderSession.this);
            }
        };
        setEventHandler(handler, eventType);
    }


    private ProviderSessionImpl getSessionImpl() {
        return sessionImpl;
    }

    @Override
    protected SessionImpl getSession() {
        // Hands the same impl to AbstractSession, typed as its SessionImpl base.
        return getSessionImpl();
    }
}
