package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.impl.FailoverManager.FailoverResult;
import com.zentaro.blpapi.impl.PlatformProxy.ResponseStatus;
import com.zentaro.blpapi.impl.Connection2.BufferingMode;
import com.zentaro.blpapi.impl.Connection2.RegisterMode;
import com.zentaro.blpapi.impl.infr.util.LogConfig;
import com.zentaro.blpapi.impl.infr.util.Unsigned;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends requests on the platform channel and tracks them until their
 * responses arrive.
 */
public class RequestProviderImpl extends AbstractRegistrar {

    private Logger log;

    // platform channel
    private final PlatformProxy channel;

    // for timers
    private final TimerEventManager scheduler;

    // requests
    private RequestRegistry requestRegistry;

    // responses
    private final PlatformProxy.ResponseCallback responseHandler;

    // canceling
    private final ResubscribeListener cancelListener;

    // requests
    private Map<CorrelationID, PendingRequest> pendingRequests;

    /**
     * Tracker of a request. Use to track allocated object consumed by the
     * request which need to be manually freed when its lifecycle is over. Each
     * <code>PendingRequest</code> is associated with one or more sent request
     * ids from the channel. There may be multiple request id associated with a
     * single request when it is split.
     */
    private class PendingRequest {
        // the user handle of the request
        private UserHandleImpl owner;

        // Service associated with request
        private ServiceImpl service;

        // Operation associated with the request
        private OperationImpl requestInfo;

        // the correlation bound to the request
        private CorrelationID correlationId;

        // sent request Id
        private HashSet<RequestId> sentRequestIds = new HashSet<RequestId>();

        // timer handle used for request
        private Object timerHandle;

        // indicate if the request is cancelled
        private boolean cancelled;

        // request connection, the default value means none was given
        private Connection3 connection;

        // lock for PendingRequest
        private final Object lock = new Object();

        // extra elements for the request
        private List<PacketHeader> extraElements;

        // response handler for this request
        private MessageHandler responseCallback;

        /**
         * Defaults mark the request as not cancelled and without a timer. The shared
         * Connection3.getDefault() instance means no connection was given, and encodeAndSend tests
         * for it by identity.
         */
        public PendingRequest() {
            cancelled = false;
            timerHandle = null;
            connection = Connection3.getDefault();
            responseCallback = null;
        }

        public PendingRequest(CorrelationID correlationId,
                List<PacketHeader> extraElements, UserHandleImpl owner,
                MessageHandler responseCallback) {
            this();
            this.correlationId = correlationId;
            this.extraElements = extraElements;
            this.owner = owner;
            this.responseCallback = responseCallback;
        }

        public PendingRequest(CorrelationID correlationId,
                ServiceImpl service, List<PacketHeader> extraElements,
                UserHandleImpl owner, OperationImpl requestInfo,
                MessageHandler responseCallback) {
            this();
            this.correlationId = correlationId;
            this.service = service;
            this.extraElements = extraElements;
            this.owner = owner;
            this.requestInfo = requestInfo;
            this.responseCallback = responseCallback;
        }

        public PendingRequest(CorrelationID correlationId,
                ServiceImpl service, List<PacketHeader> extraElements,
                UserHandleImpl owner, OperationImpl requestInfo,
                Connection3 connection, MessageHandler responseCallback) {
            this();
            this.correlationId = correlationId;
            this.service = service;
            this.extraElements = extraElements;
            this.owner = owner;
            this.requestInfo = requestInfo;
            this.connection = connection;
            this.responseCallback = responseCallback;
        }

        public CorrelationID getCorrelationId() {
            return correlationId;
        }

        public List<PacketHeader> getExtraElements() {
            return this.extraElements;
        }

        public UserHandleImpl getOwner() {
            return owner;
        }

        public ServiceImpl getService() {
            return service;
        }

        public OperationImpl getRequestInfo() {
            return requestInfo;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Connection3 getConnection() {
            return this.connection;
        }

        // Takes the sent request ids, marks the request as cancelled and
        // prevents further changes. Returns null if already taken.
        public Collection<RequestId> takeSentRequestIds() {
            HashSet<RequestId> requestIds = null;
            synchronized (lock) {
                requestIds = sentRequestIds;
                sentRequestIds = null;
                cancelled = true;
            }
            return requestIds;
        }

        // add a sent request id, unless the request is cancelled
        public boolean addSentRequestId(RequestId requestId) {
            synchronized (lock) {
                if (cancelled) {
                    return false;
                }
                sentRequestIds.add(requestId);
                return true;
            }
        }

        // remove a request id when a response is received, if element does
        // not exist in set ignore.
        public void removeSentRequestId(RequestId requestId) {
            synchronized (lock) {
                if (cancelled) {
                    return;
                }
                sentRequestIds.remove(requestId);
            }
        }

        // return number of active request ids in this request.
        // If provider is terminated, (in which case request was cancelled,
        // returns 0).
        public int sentRequestCount() {
            synchronized (lock) {
                return sentRequestIds != null ? sentRequestIds.size() : 0;
            }
        }

        /**
         * Replaces any earlier handle without cancelling it, so it is meant to be called once per
         * request.
         */
        public void startTimer(EventManager scheduler, long timer,
                Callable<Void> callable) {
            synchronized (lock) {
                this.timerHandle = scheduler.schedule(timer,
                        callable);
            }
        }

        /**
         * Clearing the handle here makes a timer callback that is already running see
         * expireTimer() return false and back out.
         */
        public void cancelTimer(EventManager scheduler) {
            synchronized (lock) {
                if (timerHandle != null) {
                    scheduler.cancel(timerHandle);
                    timerHandle = null;
                }
            }
        }

        // return true if we actually removed a timer, false if there is no
        // timer
        public boolean expireTimer() {
            // actual timer only here if timer handle set
            synchronized (lock) {
                if (timerHandle != null) {
                    timerHandle = null;
                    return true;
                }
                return false;
            }
        }

    }

    // returns the connection context for the given code.
    // This may return null if neither it nor a primary one is known
    private Connection3 findConnection(int id) {
        Connection3 connection = serviceSource.getContextForCode(id);
        // pick primary if not found
        if (connection == null) {
            connection = serviceSource.getPrimaryContext();
        }
        return connection;
    }

    // Service registry
    private ServiceContextRegistry serviceSource;

    // Object to lock on for pending requests
    private final Object lock;

    // whether instance is stopped.
    private boolean stopped;

    /**
     * The identifier only makes the logger name distinct per provider.
     */
    public RequestProviderImpl(PlatformProxy channel, TimerEventManager scheduler,
            ServiceContextRegistry serviceSource, int identifier) {
        log = LogConfig
                .getLogger("blpapi.Session.RequestProvider." + identifier);
        this.channel = channel;
        this.scheduler = scheduler;
        this.requestRegistry = new RequestRegistry();

        // Channel responses arrive here and are routed to onResponse for the request id they
        // carry.
        this.responseHandler = new PlatformProxy.ResponseCallback() {
            @Override
            public boolean onResponse(ResponseStatus responseStatus,
                    Message2 response, ByteBuffer responseBytes,
                    RequestId requestId) {
                return RequestProviderImpl.this.onResponse(responseStatus,
                        response, responseBytes, requestId);
            }
        };
        // Cancels the pending requests for the given correlation ids. The responses argument is
        // not used.
        this.cancelListener = new ResubscribeListener() {
            public void onCancel(java.util.List<CorrelationID> ids,
                    List<PacketHeader> responses) {
                RequestProviderImpl.this.cancelRequests(ids);
            }
        };
        // Only requests with a non-null correlation id are keyed here. stop() and dispatch() reach
        // only those, and cancelRequests finds only those.
        this.pendingRequests = new HashMap<CorrelationID, PendingRequest>();
        this.serviceSource = serviceSource;
        this.lock = new Object();
        this.stopped = false;
    }

    // A pending request that track a sent element.
    // Not thread safe, protect by lock external
    private class RequestEntry {
        // requestId
        public RequestId requestId;

        // The message
        public Message2 message;

        /**
         * Encoded payload. setRetryLimit rewinds these buffers before resending them.
         */
        public ByteBuffer[] buffers;

        // failover for request
        public FailoverResult failoverPolicy;

        // the pending request for the request
        public final PendingRequest pending;

        public RegisterMode sendMode;

        /**
         * Connection context the entry was last sent on, used to address cancels.
         */
        public Connection3 endpoint;

        public RequestEntry(Message2 message, ByteBuffer[] buffers,
                FailoverResult failoverPolicy, PendingRequest pending,
                RegisterMode mode) {
            assert (pending != null);
            this.message = message;
            this.buffers = buffers;
            this.failoverPolicy = failoverPolicy;
            this.pending = pending;
            this.sendMode = mode;
        }
    }

    // Registry of all pending resuts. Not thread safe
    private class RequestRegistry {
        // map of sent request id to request entry
        private Map<RequestId, RequestEntry> bySentId;
        // map of stream id to hashset of opened requests
        private Map<Integer, LinkedHashSet<RequestEntry>> byStreamId;

        public RequestRegistry() {
            this.bySentId = new HashMap<RequestId, RequestEntry>();
            this.byStreamId = new HashMap<Integer, LinkedHashSet<RequestEntry>>();
        }

        // Register a request entry under the given sent request id
        public void register(RequestId requestId, RequestEntry entry) {
            // The entry records its own id so removeByStreamId can clear bySentId. Re-registering
            // an entry under a new id overwrites this field.
            entry.requestId = requestId;
            bySentId.put(requestId, entry);

            LinkedHashSet<RequestEntry> requests;
            int streamId = entry.message.getStreamId();
            requests = byStreamId.get(streamId);
            if (requests == null) {
                requests = new LinkedHashSet<RequestEntry>();
                byStreamId.put(streamId, requests);
            }
            // Insertion order is kept, so getOwnerByStreamId reports the owner of the oldest entry
            // still pending on the stream.
            requests.add(entry);
        }

        // Remove a request by sent request id. If request id is not known,
        // return null
        public RequestEntry remove(RequestId requestId) {
            RequestEntry entry = bySentId.remove(requestId);
            if (entry == null) {
                return null;
            }

            int streamId = entry.message.getStreamId();
            LinkedHashSet<RequestEntry> requests = byStreamId.get(streamId);
            requests.remove(entry);
            // Empty sets are dropped, so contains() is true only while a request is actually
            // pending on the stream.
            if (requests.size() == 0) {
                byStreamId.remove(streamId);
            }
            return entry;
        }

        // Remove all pending requests for given streamId
        public Set<RequestEntry> removeByStreamId(int streamId) {
            Set<RequestEntry> requests = byStreamId.remove(streamId);
            if (requests != null) {
                for (RequestEntry r : requests) {
                    bySentId.remove(r.requestId);
                }
            }
            return requests;
        }

        // find a request by sent request id without removing it
        public RequestEntry find(RequestId requestId) {
            return bySentId.get(requestId);
        }

        // return whether a request is pending for a specific stream id
        public boolean contains(int streamId) {
            return byStreamId.containsKey(streamId);
        }

        // return original request owner for given stream id,
        // or null if there is none
        public UserHandleImpl getOwnerByStreamId(int streamId) {
            LinkedHashSet<RequestEntry> requests = byStreamId.get(streamId);
            if (null != requests && requests.size() != 0) {
                return requests.iterator().next().pending.owner;
            }
            return null;
        }
    }

    // Register a request, the callback will be called with the responses
    // as they are received.
    public void handleConnectionLost(MessageHandler callback, UserHandleImpl owner,
            Request2 request, CorrelationID correlationId, short msgType,
            int streamId, EntryListPacket subscriptions,
            EntryListPacket streamingSubscriptions,
            List<PacketHeader> extraElements, RegisterMode mode,
            FailoverResult failBehavior, long timeout) {
        try {
            PendingRequest pending = new PendingRequest(correlationId,
                    extraElements, owner, callback);
            dispatchRequest(pending, request, msgType, streamId, subscriptions,
                    streamingSubscriptions, mode, BufferingMode.FORCE_BUFFERING,
                    failBehavior, timeout);

        } catch (RequestException e) {
            assert (false) : "sendRequest with FORCE_BUFFERING set should not throw "
                    + e.toString();
        }
    }

    // Register a request for a service operation, the callback will be
    // called with the responses as they are received.
    public void handleFailover(MessageHandler callback, UserHandleImpl owner,
            Request2 request, CorrelationID correlationId,
            ServiceImpl service, OperationImpl requestInfo, short msgType,
            int streamId, EntryListPacket subscriptions,
            EntryListPacket streamingSubscriptions,
            List<PacketHeader> extraElements, RegisterMode mode,
            FailoverResult failBehavior, long timeout) {
        try {
            PendingRequest pending = new PendingRequest(correlationId,
                    service, extraElements, owner, requestInfo, callback);
            dispatchRequest(pending, request, msgType, streamId, subscriptions,
                    streamingSubscriptions, mode, BufferingMode.FORCE_BUFFERING,
                    failBehavior, timeout);
        } catch (RequestException e) {
            assert (false) : "sendRequest with FORCE_BUFFERING set should not throw "
                    + e.toString();
        }
    }

    // Register a request for a service operation on the given connection
    // without failover or timeout. The callback will be called
    // with the responses as they are received.
    public void recordFailover(MessageHandler callback, UserHandleImpl owner,
            Request2 request, CorrelationID correlationId,
            ServiceImpl service, OperationImpl requestInfo, short msgType,
            int streamId, List<PacketHeader> extraElements,
            Connection3 connection) {
        try {
            PendingRequest pending = new PendingRequest(correlationId,
                    service, extraElements, owner, requestInfo, connection,
                    callback);
            dispatchRequest(pending, request, msgType, streamId, null, null,
                    RegisterMode.REGISTER_REQUEST,
                    BufferingMode.FORCE_BUFFERING,
                    FailoverResult.NO_FAILOVER_NEEDED,
                    0);
        } catch (RequestException e) {
            assert (false) : "sendRequest with FORCE_BUFFERING set should not throw "
                    + e.toString();
        }
    }

    /**
     * Unlike register, this uses NO_FORCE_BUFFERING and lets RequestException reach the caller. By
     * then the pending request has already been released.
     */
    public void requestFailover(MessageHandler callback, UserHandleImpl owner,
            Request2 request, CorrelationID correlationId,
            ServiceImpl service, OperationImpl requestInfo, short msgType,
            int streamId, EntryListPacket subscriptions,
            EntryListPacket streamingSubscriptions,
            List<PacketHeader> extraElements, RegisterMode mode,
            FailoverResult failBehavior, long timeout) throws RequestException {
        PendingRequest pending = new PendingRequest(correlationId, service,
                extraElements, owner, requestInfo, callback);
        dispatchRequest(pending, request, msgType, streamId, subscriptions,
                streamingSubscriptions, mode, BufferingMode.NO_FORCE_BUFFERING,
                failBehavior, timeout);
    }

    // Tracks the pending request and sends it, split into parts if its
    // operation asks for it, then starts its timer if a timeout is given.
    // Nothing is sent once the provider is stopped.
    private void dispatchRequest(PendingRequest pending,
            Request2 request, short msgType, int streamId,
            EntryListPacket subscriptions,
            EntryListPacket streamingSubscriptions, RegisterMode mode,
            BufferingMode bufferMode, FailoverResult failBehavior,
            long timeout)
            throws RequestException {
        assert (pending != null);
        log.log(Level.FINE, " <-- Request handle %1$s", pending.hashCode());

        synchronized (lock) {
            if (stopped) {
                log.log(Level.FINE,
                        "Send failed due to stopped requestProvider");
                return;
            }
            // Registered before sending, so a failed send can release it by correlation id.
            if (pending.getCorrelationId() != null) {
                pendingRequests.put(pending.getCorrelationId(), pending);
            }

            // for element requests check whether the request should be split
            // on its pivot array; all parts share the same pending request.
            if (request instanceof ElementImpl
                    && null != pending.getRequestInfo()) {

                boolean splitRequest = false;
                int sliceSize = -1;
                int sliceCount = 0;
                ArrayElement slicePivot = null;
                ElementImpl requestElement = (ElementImpl) request;
                // Get info for splitting request
                OperationImpl operation = pending.getRequestInfo();
                String slicePivotName = operation.getAlias();

                if (slicePivotName != null) {
                    try {
                        if (requestElement instanceof ChoiceElement2) {
                            slicePivot = (ArrayElement) ((ElementNode) ((ChoiceElement2) requestElement)
                                    .getElement(operation.name()))
                                    .getElement(slicePivotName);
                        } else {
                            slicePivot = (ArrayElement) requestElement
                                    .getElement(slicePivotName);
                        }

                        // Slice size comes from the operation's getVersion(). A value of zero or
                        // less disables splitting.
                        sliceSize = operation.getVersion();
                        sliceCount = slicePivot.numValues();
                        // Splitting happens only when the pivot holds more values than one slice.
                        // Lookup failures below leave splitting off, and the request is sent
                        // whole.
                        if (sliceSize > 0 && sliceCount > sliceSize) {
                            splitRequest = true;
                        }
                    } catch (NotFoundException e) {
                        log.log(Level.WARNING,
                                "Bad schema failed to lookup pivot element: "
                                        + slicePivotName + " for: "
                                        + operation.name());
                    } catch (ClassCastException e) {
                        log.log(Level.WARNING,
                                "Bad schema pivot element: " + slicePivotName
                                        + " is  not an array for: "
                                        + operation.name());
                    }
                }

                // Log correlation for the full request before splitting.
                SubscriptionEventHandler.logCorrelation(pending.getService()
                        .getEntitlementChecker(), pending.getCorrelationId() != null ? pending
                        .getCorrelationId() : new CorrelationID(), request.toString());

                if (splitRequest) {
                    // rearrange requestElement for chunking
                    int splitCounter = 0;
                    // With sliceSize 100 and 250 values, the parts cover ranges 0-100, 100-200 and
                    // 200-250. They carry split counters 0, 1 and 2, each with its start index and
                    // the total of 250.
                    for (int i = 0; i < sliceCount;) {
                        int endSlice = i + sliceSize;
                        if (endSlice > sliceCount) {
                            endSlice = sliceCount;
                        }
                        // The pivot range is narrowed on the request object itself, so each part
                        // must be encoded before the range changes again.
                        slicePivot.setRange(i, endSlice);
                        // envelope with client split request.
                        RecoveryPacket clientSplitPacket = new RecoveryPacket(
                                RecoveryPacket.Mode.ClientSplit,
                                splitCounter,
                                i,
                                sliceCount);
                        // If one part fails, encodeAndSend releases the whole pending request,
                        // including parts already sent, and the exception ends the loop.
                        encodeAndSend(pending,
                                request,
                                msgType,
                                streamId,
                                subscriptions,
                                streamingSubscriptions,
                                clientSplitPacket,
                                mode, bufferMode, failBehavior);

                        splitCounter++;
                        i += sliceSize;
                    }

                } else {
                    encodeAndSend(pending,
                            request,
                            msgType,
                            streamId,
                            subscriptions,
                            streamingSubscriptions,
                            null,
                            mode, bufferMode, failBehavior);
                }
            } else {
                encodeAndSend(pending,
                        request,
                        msgType,
                        streamId,
                        subscriptions,
                        streamingSubscriptions,
                        null,
                        mode, bufferMode, failBehavior);
            }

            // A timeout of zero or less means no timer.
            if (timeout > 0) {

                // The request's timer is set only after the request has
                // been sent.
                Callable<Void> cb = new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Timer callback.
                        // remove the pending request and all requestIds from
                        // registry. if request is canceled, do not proceed
                        // to call timeout callback, the register request is
                        // already cancelled
                        if (!pending.expireTimer()) {
                            log.log(Level.INFO,
                                    "TimerCb for request that has already been cancelled");
                            return null;
                        }

                        log.log(Level.WARNING,
                                "Request timed out for request handle %1$s",
                                pending.hashCode());
                        boolean cancelled = false;
                        synchronized (lock) {
                            // False when the request was already completed or cancelled by another
                            // path. In that case the user callback must not be called again.
                            cancelled = cancelRequest(pending);
                        }
                        // the request is released here, so the callback
                        // can be called without the lock
                        if (cancelled && pending.responseCallback != null) {
                            log.log(Level.WARNING,
                                    "Cancelled request handle %1$s and Calling response handler",
                                    pending.hashCode());

                            assert (!Thread.holdsLock(lock));
                            pending.responseCallback
                                    .handle(ResponseStatus.TIMEOUT, null, null);
                        } else {
                            log.log(Level.WARNING,
                                    "Timeout request %1$s already got response",
                                    pending.hashCode());
                        }
                        return null;
                    }

                };

                // The scheduler receives an absolute deadline in milliseconds. For example, a time
                // of 1,000,000 and a timeout of 5,000 give 1,005,000.
                long currentTime = System.currentTimeMillis();

                long startTime = currentTime + timeout;

                log.log(Level.FINE,
                        "Set request timer %1$d milliseconds for request handle %2$s",
                        new Object[] { timeout, pending.hashCode() });

                pending.startTimer(scheduler, startTime, cb);
            }
        }
    }

    private void encodeAndSend(PendingRequest pending, Request2 request,
            short msgType, int streamId, EntryListPacket subscriptions,
            EntryListPacket streamingSubscriptions,
            RecoveryPacket recoveryPacket, RegisterMode mode,
            BufferingMode bufferMode, FailoverResult failoverPolicy)
            throws RequestException {
        // Callers hold the lock so registration and send are not interleaved with response
        // handling.
        assert (Thread.holdsLock(lock));
        DataWriter encoder = new DataWriter();
        try {
            MessageEncoder.encode(encoder, request);
        } catch (Exception e) {
            // Releasing here also unregisters any earlier parts of a split request that were
            // already sent.
            releaseRequest(pending);
            String msg = String
                    .format("Error encoding request %1$s [correlation: %2$s msgType: %3$d serviceCode: %4$d]",
                            request,
                            pending.getCorrelationId(),
                            msgType,
                            Unsigned.intToUnsignedLong(streamId));
            log.log(Level.SEVERE, msg, e);
            EncodingException be = new EncodingException(msg, e);
            throw be;
        }
        int messageSize = encoder.size();
        ByteBuffer[] buffers = encoder.getBuffers();

        // wrap the request in an envelope first
        Message2 message = new Message2(Message2.REQUEST_TYPE,
                Message2.REQUEST_SUBTYPE,
                msgType,
                streamId);
        message.setPayloadSize(messageSize);

        message.setEncoding(PayloadEncoding.BER);

        // add subscriptions
        if (subscriptions != null) {
            message.addPacket(subscriptions);
            message.setHasSubscriptions(true);
        }

        if (streamingSubscriptions != null) {
            message.addPacket(streamingSubscriptions);
            message.setHasStreamingSubscriptions(true);
        }

        if (recoveryPacket != null) {
            message.addPacket(recoveryPacket);
        }

        if (pending.getExtraElements() != null) {
            for (PacketHeader header : pending.getExtraElements()) {
                if (header != null) {
                    message.addPacket(header);
                }
            }
        }

        // For a split request, generate new requestIds for each
        // RequestEntry so that they map to the same pending request.
        RequestEntry entry = new RequestEntry(message,
                buffers,
                failoverPolicy, pending,
                mode);
        // Each part gets its own fresh channel id, while all of them map to the same pending
        // request.
        RequestId requestId = channel.createCorrelationId();
        // The entry is registered before the send. onResponse can run only after this lock is
        // released, and it always finds the entry then.
        requestRegistry.register(requestId, entry);

        pending.addSentRequestId(requestId);

        Connection3 connection;
        // use the request's own connection unless it has the default one
        if (pending.getConnection() != Connection3.getDefault()) {
            connection = pending.getConnection();
        } else {
            connection = findConnection(streamId);
        }
        entry.endpoint = connection;
        try {
            // When no connection context is known, the entry stays registered, but nothing is
            // sent.
            if (connection != null) {
                channel.sendRequest(requestId,
                        message,
                        buffers,
                        pending.getOwner(),
                        responseHandler,
                        mode,
                        bufferMode,
                        connection);
            }
        } catch (RequestException e) {
            // remove registration requestId by id
            requestRegistry.remove(requestId);
            releaseRequest(pending);
            throw e;
        }
    }

    // Release a pending request and all its sent request ids from being
    // tracked.
    private void releaseRequest(PendingRequest pending) {
        assert (Thread.holdsLock(lock));

        if (pending.getCorrelationId() != null) {
            pendingRequests.remove(pending.getCorrelationId());
        }
        Collection<RequestId> requestIds = pending.takeSentRequestIds();
        if (requestIds == null) {
            // already been released
            return;
        }

        for (RequestId id : requestIds) {
            requestRegistry.remove(id);
        }
    }

    // Perform callback on response
    private boolean onResponse(ResponseStatus responseStatus, Message2 response,
            ByteBuffer responseBytes,
            RequestId requestId) {

        RequestEntry entry = null;
        // entry need to be protected
        synchronized (lock) {
            switch (responseStatus) {
            case IO_ERROR:
                // this is an non-ordered, free floating error
                return true;
            case PARTIAL_RESPONSE:
                // A partial response keeps the entry, because more responses follow under the same
                // id.
                entry = requestRegistry.find(requestId);
                break;
            default:
                entry = requestRegistry.remove(requestId);
                break;
            }

            // This covers ids already removed by a cancel, timeout or earlier final response,
            // whose late responses are dropped here.
            if (entry == null) {
                log.log(Level.FINER, "Unknown request id: %1$s", requestId);
                return true;
            }

            // final responses should be removed from the pending
            // request's list of request id.
            // partial responses are not removed.
            if (responseStatus != ResponseStatus.PARTIAL_RESPONSE) {
                // The id is removed under the lock before the count is read below. The last part
                // to finish sees zero and is delivered as the final response.
                entry.pending.removeSentRequestId(requestId);
            }
        }

        // message type of a request the server asks to resubmit
        boolean shouldResubmit = response != null
                && response.getType() == 1225;

        if (!shouldResubmit) {
            // If the request has been split and it is
            // not the final response we switch it into a PARTIAL_RESPONSE,
            // This is because the user expects one final response per request
            if (entry.pending.sentRequestCount() > 0
                    && responseStatus == ResponseStatus.FINAL_RESPONSE) {
                responseStatus = ResponseStatus.PARTIAL_RESPONSE;
            }

            assert (entry.pending != null);
            // a partial response leaves the request tracked
            if (responseStatus == ResponseStatus.PARTIAL_RESPONSE) {
                // do nothing
            } else {
                synchronized (lock) {
                    if (entry.pending.getCorrelationId() != null) {
                        pendingRequests.remove(entry.pending.getCorrelationId());
                    }
                    // This request is complete and can be released
                    entry.pending.cancelTimer(scheduler);
                    // An error status on any part ends the whole request, so the remaining parts are
                    // cancelled on their connections.
                    if (responseStatus != ResponseStatus.FINAL_RESPONSE) {
                        // The responseCallback is invoked with an error status
                        // and nothing more is expected to be delivered for this
                        // request. Send a cancel for all the request ids that
                        // might be still pending.
                        Collection<RequestId> requestIds = entry.pending
                                .takeSentRequestIds();
                        if (requestIds != null) {
                            log.info("One of split requests failed. Cancelling others.");
                            for (RequestId id : requestIds) {
                                RequestEntry e1 = requestRegistry.remove(id);
                                if (e1 != null) {
                                    try {
                                        channel.sendOnConnection(id, e1.endpoint);
                                    } catch (IOException e) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // True is returned when the request was cancelled meanwhile and nothing was resent. False
        // is returned after a resend.
        if (shouldResubmit) {
            if (resubmitRequest(entry, requestId, response, responseBytes)) {
                return true;
            } else {
                return false;
            }
        } else {
            // the user callback is called without the lock
            log.log(Level.FINE,
                    " --> Response for requestId: %1$s, result: %2$s, request handle: %3$s",
                    new Object[] { requestId, responseStatus, entry.pending.hashCode() });

            // The callback may be null, and then the response is only logged.
            if (entry.pending.responseCallback != null) {
                assert (!Thread.holdsLock(lock));
                entry.pending.responseCallback.handle(responseStatus, response,
                        responseBytes);
            }
            return true;
        }

    }

    // cancel requests for correlation ids
    private void cancelRequests(java.util.List<CorrelationID> ids) {
        for (CorrelationID e : ids) {
            if (e == null) {
                continue;
            }
            synchronized (lock) {
                PendingRequest request = pendingRequests.get(e);
                if (request != null) {
                    cancelRequest(request);
                }
            }
        }
    }

    // cancel request and remove from set, requires lock
    private boolean cancelRequest(PendingRequest pending) {

        if (pending.getService() != null && pending.getCorrelationId() != null) {
            SubscriptionEventHandler.logCorrelation(pending.getService()
                    .getEntitlementChecker(),
                    pending.getCorrelationId(),
                    "Cancel request ");
        }

        if (pending.getCorrelationId() != null) {
            PendingRequest pending2 = pendingRequests.remove(pending
                    .getCorrelationId());
            // If another path already removed the correlation id, that path owns the completion.
            if (pending2 == null) {
                return false;
            }
        }

        Collection<RequestId> requestIds = pending.takeSentRequestIds();
        // An empty set also returns false, so a request with no parts outstanding gets no
        // callback.
        if (requestIds != null && !requestIds.isEmpty()) {
            // cancel the timer
            pending.cancelTimer(scheduler);
            for (RequestId id : requestIds) {
                // Multiple requests could be owned by the same pending request.
                RequestEntry ee = requestRegistry.remove(id);
                if (ee != null) {
                    try {
                        // The cancel goes to the connection the part was last sent on. Send
                        // failures are only logged.
                        channel.sendOnConnection(id, ee.endpoint);
                    } catch (IOException e) {
                        log.fine("Sending cancellation request failed with IOException");
                    }
                }
            }
            return true;
        }
        return false;
    }

    // cancel request and remove from set
    private boolean cancelRequestLocked(PendingRequest pending) {
        synchronized (lock) {
            return cancelRequest(pending);
        }
    }

    public ResubscribeListener getFailoverState() {
        return cancelListener;
    }

    // Cancel all requests owned by the given user handle and complete them
    // with AUTH_FAILURE.
    @Override
    public void dispatch(UserHandleImpl handle) {
        // list of pending messages handlers that need to be cancelled.
        ArrayList<MessageHandler> cancelled = new ArrayList<MessageHandler>();
        synchronized (lock) {
            Iterator<Map.Entry<CorrelationID, PendingRequest>> iter = pendingRequests
                    .entrySet().iterator();
            while (iter.hasNext()) {
                PendingRequest request = iter.next().getValue();
                if (request.owner != handle) {
                    continue;
                }
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE,
                            "Cancel request %1$s",
                            request.getCorrelationId());
                }

                if (request.getService() != null
                        && request.getCorrelationId() != null) {
                    SubscriptionEventHandler.logCorrelation(request
                            .getService().getEntitlementChecker(),
                            request.getCorrelationId(),
                            "Cancel request ");
                }

                // always remove
                iter.remove();
                Collection<RequestId> requestIds = request
                        .takeSentRequestIds();

                if (requestIds != null && !requestIds.isEmpty()) {
                    // The callback is collected here and called after the lock is released. It may
                    // be null.
                    cancelled.add(request.responseCallback);
                    // cancel the timer
                    request.cancelTimer(scheduler);
                    for (RequestId id : requestIds) {
                        // Multiple requests could be owned by the same pending
                        // request.
                        RequestEntry e = requestRegistry.remove(id);
                        if (e != null) {
                            try {
                                channel.sendOnConnection(id, e.endpoint);
                            } catch (IOException e1) {
                                log.log(Level.FINE,
                                        "Sending cancellation request failed with IOException",
                                        e1);
                            }
                        }
                    }
                }
            }
        }
        for (MessageHandler e : cancelled) {
            e.handle(ResponseStatus.AUTH_FAILURE, null, null);
        }
    }

    // Resubmits a request because of a RESUBMIT response.
    // Sets a new RecoveryPacket with RESUBMIT type.
    // Call without lock held.
    // Side effect: removes oldRequestId from pendingRequest's request ids.
    private boolean resubmitRequest(RequestEntry entry,
            RequestId oldRequestId, Message2 response, ByteBuffer requestBytes) {

        assert (!Thread.holdsLock(lock));
        RegisterMode sendMode = RegisterMode.REGISTER_REQUEST;
        ByteBuffer[] buffers = new ByteBuffer[1];
        buffers[0] = requestBytes;
        int messageSize = requestBytes.remaining();
        Message2 message = new Message2(entry.message.getType(),
                response.getStreamId());
        message.setPayloadSize(messageSize);
        message.setEncoding(PayloadEncoding.BER);
        // non repeating packets
        RawPacket replyHeader = response
                .getPacket(2);
        if (replyHeader != null) {
            message.addPacket(replyHeader);
        }
        // set the recovery packet with resubmit flag
        RecoveryPacket packet = new RecoveryPacket(
                RecoveryPacket.Mode.ServerResubmit);
        message.addPacket(packet);

        RequestId newRequestId;
        Connection3 req = null;
        synchronized (lock) {
            // A request cancelled since the response arrived is not resent.
            if (entry.pending.isCancelled()) {
                return true;
            }
            // add extra elements from pending request
            if (entry.pending.getExtraElements() != null) {
                for (PacketHeader header : entry.pending.getExtraElements()) {
                    if (header != null) {
                        message.addPacket(header);
                    }
                }
            }

            newRequestId = channel.createCorrelationId();
            // The same entry is re-registered under the new id, so further responses still reach
            // the same pending request.
            requestRegistry.register(newRequestId, entry);
            entry.pending.removeSentRequestId(oldRequestId);
            // Adding the new id keeps the sent count above zero, so the request is not treated as
            // complete.
            entry.pending.addSentRequestId(newRequestId);
            req = findConnection(response.getStreamId());
            entry.endpoint = req;
        }
        // The send happens after the lock is released, with the context found for the response's
        // stream id.
        channel.sendRequestForceBuffered(newRequestId,
                message,
                buffers,
                entry.pending.getOwner(),
                responseHandler,
                sendMode,
                req);

        return false;
    }

    // A request entry to be resent under a new request id
    private static class RetryEntry {
        RequestId requestId;
        RequestEntry entry;

        RetryEntry(RequestId id, RequestEntry entry) {
            this.requestId = id;
            this.entry = entry;
        }

    }

    // Resends the pending requests of the given stream on its current
    // connection, unless they need no failover.
    public void setRetryLimit(int streamId) {
        List<RetryEntry> reqs = new ArrayList<RetryEntry>();
        Connection3 connection = findConnection(streamId);
        // If no connection context is known, the stream's entries stay registered as they are.
        if (connection == null) {
            return;
        }
        synchronized (lock) {
            Set<RequestEntry> entries = requestRegistry
                    .removeByStreamId(streamId);

            if (entries == null)
            {
                return;
            }
            for (RequestEntry entry : entries) {
                if (FailoverResult.NO_FAILOVER_NEEDED == entry.failoverPolicy) {
                    continue;
                }

                // cancel the request before resending on another stream
                if (channel.isConnected(entry.endpoint)) {
                    // The request is cancelled on the old connection before it is resent, as long
                    // as that connection is still up.
                    for (RequestId id : entry.pending.sentRequestIds) {
                        try {
                            channel.sendOnConnection(id, entry.endpoint);
                        } catch (IOException e) {
                            log.log(Level.FINE,
                                    "Failed to cancel request: %1$s on %2$s during Failover",
                                    new Object[] { id, entry.endpoint });
                            log.log(Level.FINEST,
                                    "Exception on Request Cancellation",
                                    e);
                        }
                    }
                }
                for (ByteBuffer b : entry.buffers) {
                    // The buffers were consumed by the earlier send. Rewinding lets the resend
                    // write them from the start.
                    b.rewind();
                }

                // remove old request id from pending request as
                // the response id will be lost during failover
                entry.pending.removeSentRequestId(entry.requestId);

                // resend on the new stream
                RequestId newId = channel.createCorrelationId();
                // Each entry gets a new id because the old one cannot receive a response after
                // failover.
                requestRegistry.register(newId, entry);
                entry.pending.addSentRequestId(newId);
                entry.endpoint = connection;
                reqs.add(new RetryEntry(newId, entry));
            }
        }
        // The resends are made after the lock is released, from the list collected above.
        for (RetryEntry r : reqs) {
            channel.sendRequestForceBuffered(r.requestId,
                    r.entry.message,
                    r.entry.buffers,
                    r.entry.pending.getOwner(),
                    responseHandler,
                    r.entry.sendMode,
                    connection);
        }
    }

    /**
     * Only the first call acts. After it, dispatchRequest sends nothing, and each request
     * cancelled here gets one IO_ERROR callback.
     */
    public void stop() {
        log.log(Level.FINER, "Stopping RequestProviderImpl");
        ArrayList<PendingRequest> reqs;

        synchronized (lock) {
            if (stopped) {
                log.log(Level.FINER, "RequestProviderImpl already stopped");
                return;
            }
            stopped = true;

            // Copy the pending requests in order to release
            // the lock before cancelling all requests.
            reqs = new ArrayList<PendingRequest>(pendingRequests.values());
        }

        for (PendingRequest request : reqs) {
            boolean cancelled = cancelRequestLocked(request);
            if (cancelled && request.responseCallback != null) {
                assert (!Thread.holdsLock(lock));
                request.responseCallback.handle(ResponseStatus.IO_ERROR, null,
                        null);
            }
        }
    }

    // return whether the registar has a request with the given stream id.
    @Override
    public boolean isPending(int streamId) {
        boolean pending;
        synchronized (lock) {
            pending = requestRegistry.contains(streamId);
        }
        return pending;
    }

    // get the owner of the first pending request for the stream id
    // return null if streamId cannot be found
    @Override
    public UserHandleImpl getRequest(int streamId) {
        synchronized (lock) {
            return requestRegistry.getOwnerByStreamId(streamId);
        }
    }
}
