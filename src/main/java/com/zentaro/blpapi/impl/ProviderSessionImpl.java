/*
 * Provider-side session that publishes to the platform. On top of SessionImpl it wires a tick
 * buffer, topic registry, task queue, subscription handler, topic manager and request dispatcher,
 * and routes out-of-band platform messages to them through dispatchMessage. Application calls
 * create, activate and delete topics, register and deregister services, and publish or send
 * events. Most entry points require SESSION_ESTABLISHED and register correlation IDs in the shared
 * correlations table; completion callbacks unregister those IDs. The blocking variants wait on a
 * Semaphore that those callbacks release.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.DuplicateCorrelationIDException;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.Topic;
import com.zentaro.blpapi.impl.infr.util.Unsigned;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class ProviderSessionImpl extends SessionImpl {
    /**
     * This enum reflects whether provider should register the service it tries
     * to publish information to.
     */
    public enum ServiceRegistrationMode {
        /** Provider will not register the service. */
        DONT_REGISTER_SERVICES(1),

        /** Services are registered automatically when topics are created. */
        AUTO_REGISTER_SERVICES(2);

        /**
         * Numeric code returned by value(); within this class only AUTO_REGISTER_SERVICES is
         * checked, by comparison in createTopicsInternal.
         */
        private final int value;

        ServiceRegistrationMode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Supplies the RequestDispatcher that receives the resolve and service requests forwarded by
     * dispatchMessage, request cancellations, flushed response events and service closures. The
     * constructor calls it once, after the task queue exists.
     */
    public interface RegistrationManagerFactory {
        public RequestDispatcher create(ServiceManager serviceManager, com.zentaro.blpapi.impl.EventHandler eventHandler, SessionContext context, Job queue,
                PlatformProxy channel, int id);
    }

    /**
     * Message-type names that getTopic and createTopic compare by reference (==) against
     * MessageImpl.messageType().
     */
    private static final Name          RESOLUTION_SUCCESS_NAME = Name.getName("ResolutionSuccess");
    private static final Name          TOPIC_RECAP_NAME        = Name.getName("TopicRecap");
    private static final Name          TOPIC_SUBSCRIBED_NAME   = Name.getName("TopicSubscribed");
    private static final Name          TOPIC_UNSUBSCRIBED_NAME = Name.getName("TopicUnsubscribed");
    private static final Name          TOPIC_CREATED_NAME      = Name.getName("TopicCreated");
    private static final Name          TOPIC_ACTIVATED_NAME    = Name.getName("TopicActivated");
    private static final Name          TOPIC_DEACTIVATED_NAME  = Name.getName("TopicDeactivated");

    private ConcurrentHashMap<CorrelationID, TopicImpl> topicsByCorrelationId;
    private TopicManager               topicManager;

    private RequestDispatcher          registrationManager;

    private final TickBufferCache      tickBuffer;

    private final TopicRegistry        topicRegistry;

    /**
     * Either the queue passed to the constructor or a DeferredRequestManager; serviceManager
     * notifies it of service registrations.
     */
    private final Job                  taskQueue;

    /**
     * Receives subscribe, unsubscribe and resubscribe requests, publishes ticks, and follows
     * connection up and down.
     */
    private final SubscriptionManager  publishHandler;

    /**
     * Builds the connection options for a publishing session. The request header is a series of
     * CRLF-terminated lines: a DisableKeepAlive line is added when keep-alive is off, and every
     * call appends a freshly generated ID line. The keep-alive send interval is fixed at 30 and
     * the receive interval follows SessionUtil.deadPeerTimeout, whatever the keep-alive flag says.
     * The pending and outstanding request limits come from params.
     */
    static PlatformProxy.PlatformOptions createPublishOptions(SessionParameters params) {
        PlatformProxy.PlatformOptions options = new PlatformProxy.PlatformOptions();
        options.setConnectionParams(AuthenticationContext.DEFAULT);
        options.setClientMode(params.getClientMode());
        String header;
        if (params.isKeepAliveEnabled()) {
            header = "FUNCTION: PUBLISH\r\nAPIPLUS_SUPPORTED:1\r\n";
        }
        else {
            header = "FUNCTION: PUBLISH\r\nAPIPLUS_SUPPORTED: 1\r\nDisableKeepAlive: 1\r\n";
        }

        header += "ID: " + ServiceRegistrationOptions.UuidGenerator.randomId() + "\r\n";
        options.setRequestHeaders(header);
        final int deadPeerTimeout = SessionUtil.deadPeerTimeout;
        options.setKeepAliveSendInterval(30);
        options.setKeepAliveRecvInterval(deadPeerTimeout);
        options.setMaxOutstandingRequests(params.getMaxOutstandingRequests());
        options.setMaxPendingRequests(params.getMaxPendingRequests());
        return options;
    }

    /**
     * Default wiring: each channel is a PlatformProxyImpl built from the arguments the factory
     * receives.
     */
    public ProviderSessionImpl(final SessionParameters params, EventHandler handler, EventDispatcherImpl dispatcher) {
        this(params, handler, dispatcher, new ChannelFactory() {
            @Override
            public PlatformProxy createChannel(PlatformProxy.PlatformOptions options, List<Connection2.ConnectionOptions> serverAddresses,
                    EventManager transport, PlatformProxy.OutOfBandMsgCallback callback, int sessionId) {
                return new PlatformProxyImpl(options, serverAddresses, transport, callback, sessionId);
            }

        });
    }

    /**
     * Fills in the remaining defaults. There is no task queue, so a DeferredRequestManager is
     * created; options come from createPublishOptions; a ServiceManagerImpl is the service manager
     * and a ResponseManager is the request dispatcher.
     */
    public ProviderSessionImpl(final SessionParameters params, EventHandler handler, EventDispatcherImpl dispatcher,
            ChannelFactory channelFactory) {
        this(params, handler, dispatcher, null, createPublishOptions(params), channelFactory, new SessionImpl.SubscriptionManagerFactory() {
            @Override
            public ServiceManager createSubscriptionManager(PlatformProxy channel, AbstractRegistrar messageSender,
                    ServiceManager.ServiceDeregisteredListener serviceOpenedCb, com.zentaro.blpapi.impl.EventHandler eventHandler, int sessionId) {
                return new ServiceManagerImpl(channel, messageSender, serviceOpenedCb, eventHandler, sessionId);
            }
        }, new RegistrationManagerFactory() {

            @Override
            public RequestDispatcher create(ServiceManager serviceManager, com.zentaro.blpapi.impl.EventHandler eventHandler, SessionContext context,
                    Job queue, PlatformProxy channel, int id) {
                return new ResponseManager(serviceManager, eventHandler, context, queue, channel, id);
            }

        });
    }

    /**
     * Full constructor. The base class receives a connection-manager factory that creates
     * PlatformController instances with their first argument set to true. Construction order
     * matters because each component takes the ones built before it: topicRegistry, taskQueue,
     * publishHandler, topicManager and then registrationManager.
     */
    public ProviderSessionImpl(final SessionParameters params, EventHandler handler, EventDispatcherImpl dispatcher, Job queue,
            PlatformProxy.PlatformOptions options, ChannelFactory channelFactory, SubscriptionManagerFactory subscriptionManagerFactory,
            final RegistrationManagerFactory registrationManagerFactory) {
        super(params, handler, dispatcher, options, channelFactory,
                subscriptionManagerFactory, new ConnectionManagerFactory() {
                    @Override
                    public ChannelManager createConnectionManager(PlatformProxy channel, EventManager source,
                            int maxCnxAttempts, long connectionTimeoutInMilliSeconds, boolean autoRestart, int cnxResetPause,
                            int keepAliveFailureCount) {
                        return new PlatformController(true, channel, source, maxCnxAttempts, connectionTimeoutInMilliSeconds,
                                autoRestart, cnxResetPause, keepAliveFailureCount);
                    }

                });

        // The memory the JVM can still use is max - total + free; the buffer gets 20% of that,
        // capped at 16 MiB. Example: max 1024 MiB, total 256 MiB and free 56 MiB give 824 MiB; 20%
        // is about 165 MiB, so the 16 MiB cap applies. The double-to-int cast saturates at
        // Integer.MAX_VALUE before the cap is applied.
        int bufferSize = (int) ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime()
                .freeMemory()) * 0.2);
        if (bufferSize > 16 * 1024 * 1024) {
            bufferSize = 16 * 1024 * 1024;
        }

        getLogger().log(
                Level.INFO,
                "Tick buffer size = %1$d, Max memory size = %2$d, Total Memory size = %3$d, Free Memory size = %4$d",
                new Object[] { bufferSize, Runtime.getRuntime().maxMemory(), Runtime.getRuntime().totalMemory(),
                        Runtime.getRuntime().freeMemory() });

        tickBuffer = new TickBufferCache(5000, bufferSize, null, sessionId);

        topicRegistry = new TopicRegistry(serviceManager, sessionId);

        // A null queue selects the default DeferredRequestManager.
        if (queue == null) {
            taskQueue = new DeferredRequestManager(serviceManager, sessionId);
        }
        else {
            taskQueue = queue;
        }

        // Lets the task queue react whenever serviceManager reports a service registration.
        serviceManager.addMessageListener(taskQueue::onServiceRegistered);

        publishHandler = new SubscriptionManager(channel, adminMessageSink, topicRegistry, taskQueue, tickBuffer, sessionId);

        topicManager = new TopicManager(serviceManager, eventQueue, adminMessageSink, publishHandler, topicRegistry, sessionId);

        registrationManager = registrationManagerFactory.create(serviceManager, adminMessageSink, getContext(), taskQueue,
                channel, sessionId);

        topicsByCorrelationId = new ConcurrentHashMap<>();

        // Installed only after every handler field is assigned, because dispatchMessage uses
        // publishHandler and registrationManager. The callback returns whether the message was
        // handled here.
        channel.setOutOfBandCallback(new PlatformProxy.OutOfBandMsgCallback() {
            @Override
            public boolean onOutOfBandMessage(Message2 message2, ByteBuffer response, Connection3 connection) {
                return dispatchMessage(message2, response, connection);
            }
        });
    }

    @Override
    protected final void onConnectionUp(Connection3 connection) {
        super.onConnectionUp(connection);
        publishHandler.onConnectionUp(connection);
    }

    @Override
    protected final void onConnectionDown(Connection3 connection) {
        // After the base class handles the loss, publishHandler is told and registrationManager
        // cancels its requests for that connection.
        super.onConnectionDown(connection);
        publishHandler.onConnectionDown(connection);
        registrationManager.cancelRequestsFor(connection);
    }

    /**
     * Routes an out-of-band message by its type code and returns true when it was consumed. Types
     * in the assert-false groups count as handled and do nothing when assertions are disabled.
     * Type 956 and any unlisted type return false. For type 1055, only codes 2 and 3 cancel the
     * request named by getRequestId(); other codes are consumed without action.
     */
    private boolean dispatchMessage(Message2 message2, ByteBuffer response, Connection3 connection) {
        boolean handled = true;
        final int id = message2.getMessageType();
        // platform message type codes
        switch (id) {
            case 984:
            case 1212:
            case 1213:
            case 1235:
            case 1253: {
                assert false;
                break;
            }
            case 1055: {
                switch (message2.getCode()) {
                    case 3:
                    case 2: {
                        registrationManager.cancelRequestById(message2.getRequestId(), connection);
                        break;
                    }
                }
                break;
            }
            case 1254:
            case 1255:
            case 1260:
            case 1267:
            case 1268:
            case 1269:
            case 1270: {
                getLogger().log(Level.SEVERE, "Unsupported message type = %1$s", id);
                assert false;
                break;
            }
            case 1206: {
                handleResolveRequest(message2, response, connection);
                break;
            }
            case 956: {
                return false;
            }
            case 1226: {
                registrationManager.cancelRequestById(message2.getRequestId(), connection);
                break;
            }
            case 1214: {
                handleServiceRequest(message2, response, connection);
                break;
            }
            case 1208: {
                publishHandler.onSubscriptionRequest(message2, response, connection);
                break;
            }
            case 1210: {
                publishHandler.onUnsubscribeRequest(message2, response, connection);
                break;
            }
            case 1216: {
                publishHandler.onResubscribeRequest(message2, response, connection);
                break;
            }
            default: {
                handled = false;
            }
        }

        return handled;
    }

    /**
     * Collects the requester's identity, decodes the requested topic strings from the response
     * body, and forwards everything to registrationManager with the request id and message code.
     * Identity comes from tail option 13 when it is present, otherwise from tail option 1045; any
     * field not found stays null and is passed on as null.
     */
    private void handleResolveRequest(Message2 message2, ByteBuffer response, Connection3 connection) {
        final long requestId = message2.getRequestId();
        Integer uuid = null;
        Integer applicationId = null;
        Integer seatType = null;
        String userName = null;
        String ip = null;
        String domain = null;
        String computer = null;
        RawPacket authUserInfo = message2.getTailOption(13);
        if (authUserInfo != null) {
            getLogger().finest("Received ResolveRequest with PROTOCOL_OPTION_AUTH_USER_INFO.");
            Bpuid finder = Bpuid.parse(authUserInfo);
            // When Bpuid.parse returns null, the raw bytes are logged and every identity field
            // stays null.
            if (finder != null) {
                uuid = finder.getUuid();
                applicationId = finder.getGuid();
                seatType = finder.getSeatTypeCode();
                userName = finder.getUserName();
                ip = finder.getAppName();
                computer = finder.serviceName();
                domain = finder.getDomainAddress();
            } else {
                getLogger().log(Level.INFO, "Invalid PROTOCOL_OPTION_AUTH_USER_INFO received: %1$s", new String(authUserInfo.getData()));
            }
        } else {
            RawPacket identOption = message2.getTailOption(1045);
            if (identOption != null) {
                getLogger().finest("Received ResolveRequest with TAIL_OPTION_API_IDENT.");
                ByteBuffer bb = ByteBuffer.wrap(identOption.getData());
                ByteBufferReader reader = new ByteBufferReader(bb);
                StatisticsPacket statistics = new StatisticsPacket();
                // A read failure is logged, and whatever values the packet then holds are still
                // used.
                try {
                    statistics.readFrom(reader);
                } catch (IOException e) {
                    getLogger().log(Level.SEVERE, e.getMessage(), e);
                }
                // This option fills only uuid and applicationId, from the packet's pending and
                // total counts; seatType and the string fields stay null.
                uuid = new Integer(statistics.getPendingCount());
                applicationId = new Integer(statistics.getTotalCount());
            } else {
                getLogger().warning("Cant extract uuid, applicationId and seatType from ResolveRequest");
            }
        }

        ByteBufferReader reader = new ByteBufferReader(response);
        TopicStringListResponse topicListResponse = new TopicStringListResponse();
        // A decoding failure is only logged; the request is still forwarded with whatever topic
        // strings were decoded.
        try {
            ResponseDecoder.decode(reader, topicListResponse);
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Failed BER decoding: ", e);
        }

        registrationManager.sendRequestWithArgs(topicListResponse.getTopicStrings(), uuid, applicationId, seatType, userName, ip,
                computer, domain, requestId, message2.getCode(), connection);
    }

    /**
     * Turns a service request into a decoded request element and hands it to registrationManager
     * with the matching operation. Both the service and the operation are looked up by
     * message2.getCode(). An unknown service, an operation that cannot be found or a decoding
     * failure logs a warning and returns without sending anything.
     */
    void handleServiceRequest(Message2 message2, ByteBuffer response, Connection3 connection) {
        final long requestId = message2.getRequestId();
        ServiceImpl service = serviceManager.getServiceAt(message2.getCode());
        if (service == null) {
            getLogger().log(Level.WARNING, "Publisher received unknown service request with serviceCode = %1$s",
                    Unsigned.intToUnsignedLong(message2.getCode()));
            return;
        }
        int opId = 0;
        // The first pass finds the first operation with a matching id, only to learn which request
        // element type to decode into; opId keeps that index for the second pass.
        for (opId = 0; opId < service.numOperations(); opId++) {
            OperationImpl operation = service.getOperationAt(opId);
            if (operation.getOperationId() == message2.getCode()) {
                break;
            }
        }
        if (opId == service.numOperations()) {
            getLogger().log(Level.WARNING, "Failed to find operations for request with serviceCode = %1$s in service %2$s",
                    new Object[] { Unsigned.intToUnsignedLong(message2.getCode()), service.name() });
            return;
        }
        ElementImpl request = ElementFactory.create(service.getOperationAt(opId).getRequestElement(), true);

        ByteBufferReader reader = new ByteBufferReader(response);
        try {
            ResponseDecoder.decode(reader, (Request2) request);
        }
        catch (IOException e) {
            getLogger().log(Level.WARNING, "Service request for publisher decoding failed", e);
            return;
        }

        // The second pass resumes at that index and picks the first matching operation that either
        // has no request override or whose override name is an element of the decoded choice
        // request. Example: operations A and B share the id, A overrides X and B overrides Y; a
        // request carrying Y skips A and stops at B.
        while (opId < service.numOperations()) {
            OperationImpl operation = service.getOperationAt(opId);
            if (operation.getOperationId() == message2.getCode()) {
                if (operation.getRequestOverride() == null) {
                    break;
                }
                else {
                    Name name = operation.getRequestOverride().name();
                    if (request.isChoiceType() && request.hasElement(name)) {
                        break;
                    }
                }
            }
            opId++;
        }

        if (opId == service.numOperations()) {
            getLogger().log(Level.WARNING, "Failed to find operation for request for publisher: %1$s", request);
            return;
        }
        OperationImpl operation = service.getOperationAt(opId);

        // When the operation has an override, the payload sent is the choice's first child element
        // rather than the wrapper.
        registrationManager.sendRequestForService(operation.getRequestOverride() == null ? request : (ElementImpl) request.getElement(0),
                service, operation, requestId, connection);
    }

    /**
     * Looks up an already created topic by the message's sequence number. A missing number is
     * allowed only for TopicSubscribed and TopicUnsubscribed messages, which return null; any
     * other type throws. Unknown topics and topics not yet created also return null.
     */
    public Topic getTopic(MessageImpl message) {
        Name type = message.messageType();
        Long topicId = message.getSequenceNumber();
        if (null == topicId) {
            if (type == TOPIC_UNSUBSCRIBED_NAME || type == TOPIC_SUBSCRIBED_NAME) {
                return null;
            }
            throw new IllegalArgumentException("Invalid message type " + type);
        }

        TopicImpl topic = topicManager.getTopicById(topicId);
        if (null != topic && topic.isCreated()) {
            return topic;
        }
        return null;
    }

    /**
     * Completes topic creation for a resolution, recap or subscription message that carries a
     * sequence number. Every call increments the topic's reference count. The first call, which
     * brings the count to 1, emits one TOPIC_STATUS event holding TopicCreated followed by
     * TopicActivated or TopicDeactivated according to isActive(). Later calls only log a warning
     * but still return the topic.
     */
    public Topic createTopic(MessageImpl message) {
        Name type = message.messageType();
        if (type != RESOLUTION_SUCCESS_NAME && type != TOPIC_RECAP_NAME && type != TOPIC_UNSUBSCRIBED_NAME && type != TOPIC_SUBSCRIBED_NAME) {
            throw new IllegalArgumentException("Invalid message type " + type);
        }

        Long topicId = message.getSequenceNumber();
        if (null == topicId) {
            throw new IllegalArgumentException(
                    "Create topic request could not complete locally, please use blpapi_ProviderSession_createTopicsAsync() or ProviderSession::createTopicsAsync()");
        }

        // The sequence number must name a topic that topicManager already knows.
        TopicImpl topic = topicManager.getTopicById(topicId);
        assert topic != null;

        if (topic.incrementRefCount() == 1) {
            ArrayList<MessageImpl> events = new ArrayList<>(2);
            events.add(AdminEventsUtil.createTopicStatusEvent(getContext(), TOPIC_CREATED_NAME, new CorrelationID(), topicId, topic
                    .getFullTopic()));

            events.add(AdminEventsUtil.createTopicStatusEvent(getContext(), topic.isActive() ? TOPIC_ACTIVATED_NAME
                    : TOPIC_DEACTIVATED_NAME, new CorrelationID(), topicId, topic.getFullTopic()));

            adminMessageSink.onEvent(EventFactory.createMessageEvent(Event.EventType.TOPIC_STATUS, events));
        }
        else {
            getLogger().log(Level.WARNING, "Duplicate createTopic request for topic: %1$s", topic.getFullTopic().toString());
        }

        return topic;
    }

    /**
     * Registers a service and blocks until the response arrives, returning true unless the result
     * is an error. The correlation ID must not already be in use, otherwise
     * DuplicateCorrelationIDException is thrown. The listener unregisters the ID before it
     * releases the zero-permit semaphore, so the ID is free again by the time this method returns.
     */
    public boolean sendServiceRequestAndWait(
            final String serviceName,
            final UserHandleImpl userHandle,
            final CorrelationID correlationId,
            final ServiceRegistrationOptions registrationOptions) throws InterruptedException {
                
        if (getStatus() != SessionStatus.SESSION_ESTABLISHED)
            throw new IllegalStateException("Session Not Started");

        if (0 != correlations.register(correlationId, serviceManager.getDispatcher())) {
            throw new DuplicateCorrelationIDException("Non unique correlation Id: " + correlationId);
        }

        final AtomicBoolean success = new AtomicBoolean(false);
        final Semaphore latch = new Semaphore(0);

        ServiceManager.ResponseListener onResponse = new ServiceManager.ResponseListener() {
            @Override
            public void onResponse(Result result, ServiceImpl service) {
                correlations.unregister(correlationId);
                success.set(!result.isError());
                latch.release();
            }
        };

        serviceManager.registerService(serviceName, userHandle, correlationId, registrationOptions, onResponse);
        latch.acquire();
        return success.get();
    }

    /**
     * Performs the same checks and registration as sendServiceRequestAndWait but returns at once;
     * the response only frees the correlation ID.
     */
    public void sendServiceRequest(
            final String serviceName,
            final UserHandleImpl userHandle,
            final CorrelationID correlationId,
            final ServiceRegistrationOptions registrationOptions) {
                
        if (getStatus() != SessionStatus.SESSION_ESTABLISHED)
            throw new IllegalStateException("Session Not Started");

        if (0 != correlations.register(correlationId, serviceManager.getDispatcher())) {
            throw new DuplicateCorrelationIDException("Non unique correlation Id: " + correlationId);
        }

        ServiceManager.ResponseListener onResponse = new ServiceManager.ResponseListener() {
            @Override
            public void onResponse(Result result, ServiceImpl service) {
                correlations.unregister(correlationId);
            }
        };

        serviceManager.registerService(serviceName, userHandle, correlationId, registrationOptions, onResponse);
    }

    // Adds the specified "[subBegin .. subEnd]" range to the
    // set of subservice codes available for topic activation. The
    // "priority" is the priority of the topics activated on the
    // subService with this priority code.
    public void activateSubServiceCodeRange(String serviceName, int subBegin, int subEnd, int priority) {
        // Codes must lie in 0..0xFFFFFF (24 bits) with subEnd >= subBegin, so 10..5 and
        // 0..0x1000000 are both rejected; equal bounds give a one-code range.
        if (subBegin < 0 || subEnd > 0xFFFFFF || subEnd < subBegin) {
            throw new IllegalArgumentException("Invalid sub-service code range specified");
        }

        if (priority < 0) {
            throw new IllegalArgumentException("Invalid sub-service code priority specified");
        }

        // The single range is sent as an activation-only difference; the deactivation side is
        // null.
        List<SequencedEntry> activate = new ArrayList<>();
        activate.add(new SequencedEntry(subBegin, subEnd, priority));
        RangeDifference difference = new RangeDifference(activate, null);
        CaseInsensitiveName name = new CaseInsensitiveName(serviceName);
        serviceManager.dispatchMessages(name, difference);
    }

    /**
     * Mirrors activateSubServiceCodeRange with the same range checks but no priority; the
     * difference carries only the removal.
     */
    public void deactivateSubServiceCodeRange(String serviceName, int subBegin, int subEnd) {
        if (subBegin < 0 || subEnd > 0xFFFFFF || subEnd < subBegin) {
            throw new IllegalArgumentException("Invalid sub-service code range specified");
        }

        List<SeqRange> deactivate = new ArrayList<>();
        deactivate.add(new SeqRange(subBegin, subEnd));
        RangeDifference difference = new RangeDifference(null, deactivate);
        CaseInsensitiveName name = new CaseInsensitiveName(serviceName);
        serviceManager.dispatchMessages(name, difference);
    }

    /**
     * Returns the result of serviceManager.registerListener. Cleanup runs later, when the listener
     * is called with the service, and a null service is ignored.
     */
    public boolean deregisterService(String serviceName) {
        return serviceManager.registerListener(serviceName, new ServiceManager.ServiceRegisteredListener() {
            @Override
            public void onServiceRegistered(ServiceImpl service) {
                cleanupService(service);
            }
        });
    }

    private void cleanupService(ServiceImpl service) {
        if (service == null) {
            return;
        }
        // Subscriptions are removed first, then the dispatcher closes the service, then the topic
        // manager is told of the removal.
        publishHandler.removeServiceSubscriptions(service);
        registrationManager.closeService(service);
        topicManager.onServiceRemoved(service);
    }

    /**
     * Accepts only AppendEvent instances; anything else throws. The status check runs under the
     * session's monitor. A request/response event is sent as a request through its service's
     * registration, with a new EventQueue and CorrelationID, and nothing is sent when it carries
     * no request. Every other append event is published as ticks by publishHandler.
     */
    public void publish(InternalEvent internalEvent) {
        if (internalEvent instanceof AppendEvent) {
            AppendEvent appendEvent = (AppendEvent) internalEvent;
            synchronized (this) {
                if (getStatus() != SessionStatus.SESSION_ESTABLISHED)
                    throw new IllegalStateException("Session Not Started");
            }

            if (appendEvent.isRequestResponse()) {
                RequestWrapper wrapper = appendEvent.getRequest();
                if (wrapper != null) {
                    sendRequest(wrapper, ((ServiceImpl) wrapper.service()).getRegistration(), new EventQueue(), new CorrelationID(), null);
                }
            }
            else {
                publishHandler.publishTicks(appendEvent);
            }
        }
        else {
            getLogger().log(Level.WARNING, "Attempted to publish non-publishable event");
            throw new IllegalArgumentException("event must be a PublishEvent");
        }
    }

    /**
     * Hands a response event to registrationManager; an IOException from the flush is rethrown as
     * UncheckedIOException.
     */
    public void sendEvent(InternalEvent event, boolean isPartialResponse) {
        if (getStatus() != SessionStatus.SESSION_ESTABLISHED)
            throw new IllegalStateException("Session Not Started");

        try {
            registrationManager.flush(event, isPartialResponse);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void createTopicsAndWait(TopicList2 topics, ServiceRegistrationMode autoRegisterService, UserHandleImpl userHandle) throws InterruptedException {
        createTopicsAndWait(topics, autoRegisterService, false, userHandle);
    }

    /**
     * Blocks until the status callback has fired once per entry: the semaphore starts at zero and
     * acquire(topics.size()) needs that many releases, so an empty list returns at once. Each
     * callback also frees that entry's correlation ID.
     */
    public void createTopicsAndWait(final TopicList2 topics, ServiceRegistrationMode autoRegisterService, boolean retrieveResolved, final UserHandleImpl userHandle) throws InterruptedException {
        final Semaphore latch = new Semaphore(0);
        TopicManager.StatusCallback onStatus = new TopicManager.StatusCallback() {
            @Override
            public void onStatus(int i) {
                correlations.unregister(topics.getCorrelationId(i));
                latch.release();
            }
        };

        createTopicsInternal(topics, autoRegisterService, retrieveResolved, userHandle, onStatus);
        latch.acquire(topics.size());
    }

    public void createTopicsWithRecapAndWait(TopicList2 topics, ServiceRegistrationMode autoRegisterService, UserHandleImpl userHandle) throws InterruptedException {
        createTopicsAndWait(topics, autoRegisterService, true, userHandle);
    }

    public void createTopicsWithRecap(TopicList2 topics, ServiceRegistrationMode autoRegisterService, UserHandleImpl userHandle) {
        createTopicsAsync2(topics, autoRegisterService, true, userHandle);
    }

    /**
     * Non-blocking form; its callback only unregisters each entry's correlation ID as that entry's
     * status arrives.
     */
    public void createTopicsAsync2(
            final TopicList2 topics, 
            ServiceRegistrationMode autoRegisterService, 
            boolean retrieveResolved,
            final UserHandleImpl userHandle) {
        TopicManager.StatusCallback onStatus = new TopicManager.StatusCallback() {
            @Override
            public void onStatus(int i) {
                correlations.unregister(topics.getCorrelationId(i));
            }
        };

        createTopicsInternal(topics, autoRegisterService, retrieveResolved, userHandle, onStatus);
    }

    /**
     * Requires an established session, then registers every entry's correlation ID against its
     * topic before anything is resolved; a duplicate ID throws DuplicateCorrelationIDException.
     * The mode enum reduces to a boolean that is true only for AUTO_REGISTER_SERVICES, and the
     * session's compatibility flag is passed along.
     */
    public void createTopicsInternal(TopicList2 topics, 
            ServiceRegistrationMode autoRegisterService, 
            boolean retrieveResolved, 
            UserHandleImpl userHandle, 
            TopicManager.StatusCallback onStatus) {
        if (getStatus() != SessionStatus.SESSION_ESTABLISHED)
            throw new IllegalStateException("Session Not Started");

        Iterator<TopicList2.TopicListEntry> itr = topics.getEntries().iterator();
        while (itr.hasNext()) {
            TopicList2.TopicListEntry entry = itr.next();
            CorrelationID corrId = entry.getCorrelationId();
            if (0 != correlations.register(corrId, entry.getTopic())) {
                throw new DuplicateCorrelationIDException("Non unique correlation Id: " + corrId);
            }
        }
        topicManager.resolve(topics, autoRegisterService == ServiceRegistrationMode.AUTO_REGISTER_SERVICES, retrieveResolved,
                sessionOptions.isCompat33x(), userHandle, onStatus);
    }

    /**
     * Every element must be a TopicImpl; otherwise the cast throws ClassCastException before
     * topicManager is called.
     */
    public void deleteTopics(List<Topic> topics) {
        List<TopicImpl> topicImpls = new ArrayList<TopicImpl>();
        Iterator<Topic> itr = topics.iterator();

        while (itr.hasNext()) {
            Topic topic = (Topic) itr.next();
            topicImpls.add((TopicImpl) topic);
        }
        topicManager.deleteTopics(topicImpls);
    }
}
