/*
 * Tracks requests that arrive from peer connections, hands each one to the application as a
 * REQUEST event with a fresh correlation id, and later turns the application's answer into a BER
 * message sent back to the originating connection. Resolve (permission) requests enter through
 * sendRequestWithArgs and processResolveRequest; service requests enter through
 * sendRequestForService. Each pending request sits in two maps, one keyed by correlation id for
 * matching responses in flush and one keyed by connection plus context id for cancellation, and
 * every change to them happens under a single lock. A request leaves both maps when its final
 * response is sent or it is cancelled, and cancellation notifies the application with a
 * RequestFailure status event.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

// The ResponseManager is responsible to handle the requests from the peer
// and provide the responses.

public class ResponseManager implements RequestDispatcher {

    // This class contains information about a pending request from peer
    private abstract static class PendingRequest {
        /**
         * Correlation id generated here; it keys pendingById and is carried on the event given to
         * the application.
         */
        private CorrelationID correlationId;
        /**
         * Request id chosen by the peer; it is echoed back as the request id of every response
         * message and is part of the RequestKey.
         */
        private long contextId;
        /**
         * Connection the request came in on, and the one its responses are sent to.
         */
        private Connection3 owner;
        /**
         * Service the request was made against; closeService cancels requests by comparing this
         * reference.
         */
        private ServiceImpl service;

        public PendingRequest(CorrelationID correlationId, long contextId, Connection3 owner, ServiceImpl service) {
            this.correlationId = correlationId;
            this.contextId = contextId;
            this.owner = owner;
            this.service = service;
        }
        public CorrelationID getCorrelationId() {
            return correlationId;
        }
        public Connection3 getOwner() {
            return owner;
        }
        public long getContextId() {
            return contextId;
        }
        public ServiceImpl getService() {
            return service;
        }
    }

    // This class contains information about a pending permission request
    private static class PermissionRequest extends PendingRequest {
        /**
         * Outstanding answers per topic string, so a topic listed twice needs two answers.
         * handleResolveResponse decrements entries and drops them at zero, so an empty table means
         * the request is fully answered.
         */
        private Hashtable<String, Integer> topicCounts;

        public PermissionRequest(CorrelationID correlationId, long contextId, Connection3 owner, List<TopicString.FullTopic> topics, ServiceImpl service) {
            super(correlationId, contextId, owner, service);
            topicCounts = new Hashtable<String, Integer>();
            // put returns the previous count, so a repeated topic is bumped instead of reset; for
            // topics A, A, B the table ends as A=2, B=1.
            for (TopicString.FullTopic topic : topics) {
                String tp = topic.toString();
                Integer value = topicCounts.put(tp, 1);
                if (value != null) {
                    topicCounts.put(tp, new Integer(value.intValue()+1));
                }
            }
        }
        public Hashtable<String, Integer> getTopicCounts() {
            return topicCounts;
        }
    }

    // This class contains information about a pending service request
    private static class ServiceRequest extends  PendingRequest {
        /**
         * Operation the request targeted; sendServiceResponse accepts only a response whose
         * operation is this same object.
         */
        private OperationImpl operation;

        public ServiceRequest(CorrelationID correlationId, long contextId, Connection3 owner, OperationImpl operation, ServiceImpl service) {
            super(correlationId, contextId, owner, service);
            this.operation = operation;
        }
        public OperationImpl getOperation() {
            return operation;
        }
    }

    // The key for looking the tree of pending requests
    private static class RequestKey {
        public Connection3 owner;
        public long contextId;

        public RequestKey(Connection3 owner, long contextId) {
            super();
            this.owner = owner;
            this.contextId = contextId;
        }
        /**
         * Mixes the owner's hash with both halves of the 64-bit context id, covering the same
         * fields that equals compares.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((owner == null) ? 0 : owner.hashCode());
            result = prime * result + (int)(contextId ^ (contextId >>> 32));
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RequestKey other = (RequestKey) obj;
            if (owner == null) {
                if (other.owner != null)
                    return false;
            } else if (!owner.equals(other.owner))
                return false;
            if (contextId != other.contextId)
                return false;
            return true;
        }
    }

    // Element and message names
    private static final Name permissionResponseName = Name.getName("PermissionResponse");
    private static final Name resolvedTopicName = Name.getName("resolvedTopic");
    private static final Name topicName = Name.getName("topic");
    private static final Name topicsName = Name.getName("topics");
    private static final Name reasonName =  Name.getName("reason");
    private static final Name sourceName =  Name.getName("source");
    private static final Name categoryName =  Name.getName("category");
    private static final Name subcategoryName =  Name.getName("subcategory");
    private static final Name descriptionName =  Name.getName("description");
    private static final Name resultName =  Name.getName("result");
    private static final Name topicPermissionsName =  Name.getName("topicPermissions");
    private static final Name permissionsName = Name.getName("permissions");
    private static final Name permissionServiceName = Name.getName("permissionService");
    private static final Name eidsName = Name.getName("eids");
    private static final Name subServiceCodeName = Name.getName("subServiceCode");
    private static final Name requestFailureName = Name.getName("RequestFailure");

    private Logger logger;

    // Lookup pending requests via correlation id
    private Hashtable<CorrelationID, PendingRequest> pendingById;

    // Lookup pending requests via connection and context id
    private TreeMap<RequestKey, PendingRequest> pendingByKey;

    private ServiceManager serviceRegistry;
    private EventHandler eventSink;
    private SessionContext sessionContext;
    private PlatformProxy messageSender;
    /**
     * Guards pendingById and pendingByKey so that both always hold the same set of requests.
     */
    private Object lock;
    /**
     * Queue used to run resolve requests per service name and connection.
     */
    private Job taskQueue;

    public ResponseManager(ServiceManager serviceRegistry, EventHandler eventSink, SessionContext sessionContext, Job taskQueue, PlatformProxy messageSender, int queueId) {
        // The logger name ends with the queue id, so each queue's manager logs under its own name.
        logger = LogConfig.getLogger("blpapi.Session.ResponseManager." + queueId);
        lock = new Object();
        pendingById = new Hashtable<CorrelationID, PendingRequest>();
        // Orders keys by channel id, then connection id, then context id, so all keys of one
        // connection are contiguous; cancelRequestsFor depends on that to select them with subMap.
        // The raw Comparator forwards to compareKeys through casts.
        pendingByKey = new TreeMap<RequestKey, PendingRequest>(new Comparator() {
            public int compareKeys(RequestKey k1, RequestKey k2) {
                if (k1.owner.getChannel().id() != k2.owner.getChannel().id()) {
                    return k1.owner.getChannel().id() < k2.owner.getChannel().id() ? -1 : 1;
                }
                if (k1.owner.getConnectionId() != k2.owner.getConnectionId()) {
                    return k1.owner.getConnectionId() < k2.owner.getConnectionId() ? -1 : 1;
                }
                if (k1.contextId != k2.contextId)
                    return k1.contextId < k2.contextId ? -1 : 1;
                return 0;
            }
            public int compare(Object o1, Object o2) {
                return compareKeys((RequestKey)o1, (RequestKey)o2);
              }
        });
        this.serviceRegistry = serviceRegistry;
        this.eventSink = eventSink;
        this.sessionContext = sessionContext;
        this.taskQueue = taskQueue;
        this.messageSender = messageSender;
    }

    // The incoming resolution request from peer is handled here.
    public void sendRequestWithArgs(
            final ArrayList<String> topics,
            final Integer uuid,
            final Integer applicationId,
            final Integer seatType,
            final String userName,
            final String appName,
            final String authInfo,
            final String deviceAddress,
            final long contextId,
            final int serviceIndex,
            final Connection3 owner)
    {
        // When the index has a service name, the work goes through the task queue under that name
        // and connection; if the index maps to no name, the request is processed at once on the
        // calling thread.
        CaseInsensitiveName serviceName = serviceRegistry.findServiceName(serviceIndex, owner);
        if (serviceName != null) {
            taskQueue.sendOrDefer(
                new Job.Task() {
                    public void execute() {
                        processResolveRequest(topics, uuid, applicationId, seatType,
                                userName, appName, authInfo, deviceAddress,
                                contextId, serviceIndex, owner);
                    }
                    public String toString() {
                        return "Reslove Request";
                    }
                },
                serviceName, owner
            );
        }
        else {
            // No service name found for the index, handle the request directly
            processResolveRequest(topics, uuid, applicationId, seatType,
                    userName, appName, authInfo, deviceAddress,
                    contextId, serviceIndex, owner);
        }
    }

    private void processResolveRequest(
            final ArrayList<String> topics,
            final Integer uuid,
            final Integer applicationId,
            final Integer seatType,
            final String userName,
            final String appName,
            final String authInfo,
            final String deviceAddress,
            final long contextId,
            final int serviceIndex,
            final Connection3 owner)
    {
        // The log string is built only when FINE is enabled.
        if (logger.isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder();
            sb.append(owner.toString()).append(" --> Resolve request ");
            sb.append("topics=[");
            for (int i = 0; i < topics.size(); ++i) {
                sb.append(topics.get(i)).append(" ");
            }
            sb.append("]");
            sb.append(" uuid=").append(uuid);
            sb.append(" appliationId=").append(applicationId);
            sb.append(" seatType=").append(seatType);
            sb.append(" userName=").append(userName);
            sb.append(" appName=").append(appName);
            sb.append(" deviceAddress=").append(deviceAddress);
            sb.append(" contextId=").append(contextId);
            logger.fine(sb.toString());
        }
        List<TopicString.FullTopic> fullTopics = new ArrayList<TopicString.FullTopic>();
        // Topics without a path are dropped with a warning; a request whose topics are all dropped
        // ends here, with no event raised and no reply sent to the peer.
        for (String topic : topics) {
            if (!TopicString.TopicStrings.hasPath(topic)) {
                logger.log(Level.WARNING, "Ignoring invalid resolve(permission) request because of bad topic: %1$s", topic);
                continue;
            }
            TopicString.FullTopic fullTopic = new TopicString.FullTopic(topic);
            fullTopics.add(fullTopic);
        }
        if (fullTopics.isEmpty()) {
            return;
        }
        synchronized (this.lock) {
            ServiceImpl service = null;
            try {
                // An IllegalArgumentException from the registry is treated like a null result,
                // meaning a service that is no longer registered, and the request is dropped.
                service = serviceRegistry.getServiceAt(serviceIndex);
            } catch (IllegalArgumentException e) {
                // The service has been unregistered
            }
            if (service == null) {
                logger.info("Ignore resolve request on deregistered service");
                return;
            }
            // A new correlation id ties the REQUEST event to the PermissionResponse that later
            // arrives in flush.
            CorrelationID correlationId = new CorrelationID();
            MessageImpl evt = AdminEventsUtil.createPermissionRequestEvent(
                    this.sessionContext, fullTopics, uuid, applicationId, seatType, userName, appName, authInfo,
                    deviceAddress, correlationId);
            ElementImpl topics_elt = (ElementImpl)evt.getElement(topicsName);
            assert(topics_elt != null);
            // The request is stored in both maps before the event is dispatched, so a response or
            // a cancel that arrives for it can already find it.
            PermissionRequest permReq = new PermissionRequest(correlationId, contextId, owner, fullTopics, service);
            this.pendingById.put(correlationId, permReq);
            this.pendingByKey.put(new RequestKey(owner, contextId), permReq);
            eventSink.onEvent(EventFactory.createSingleMessageEvent(Event.EventType.REQUEST, evt));
        }
    }

    // Handle a service request from the peer.
    public void sendRequestForService(
            final ElementImpl request,
            final ServiceImpl service,
            final OperationImpl operation,
            final long contextId,
            final Connection3 owner)
    {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "%1$s  --> Service request (service=%2$s operation=%3$s contextId=%4$d) %5$s",
                    new Object[]{owner, service.name(), operation.name(), Long.valueOf(contextId), request});
        }
        synchronized (lock) {
            // A service no longer found by name in the registry gets no event and no reply.
            if (serviceRegistry.findService(service.name()) == null) {
                logger.fine("Ignore request on deregistered service");
                return;
            }
            CorrelationID correlationId = new CorrelationID();
            ServiceRequest serviceRequest = new ServiceRequest(correlationId, contextId, owner, operation, service);
            this.pendingById.put(correlationId, serviceRequest);
            this.pendingByKey.put(new RequestKey(owner, contextId), serviceRequest);
            // The peer's request element is wrapped in a message carrying the new correlation id,
            // so the application's response can be matched in sendServiceResponse.
            MessageImpl message = new MessageImpl(request, correlationId, null, service, 0L);
            this.eventSink.onEvent(EventFactory.createSingleMessageEvent(Event.EventType.REQUEST, message));
        }
    }

    // flush the response to the peer.
    public void flush(InternalEvent event, boolean isPartialResponse) throws IOException {
        // Only a PermissionResponseEvent is accepted; any other event, or an invalid one, is
        // rejected with IllegalArgumentException before any lookup.
        if (!(event instanceof PermissionResponseEvent)) {
            String errorString = "Attempted to use sendResponse() for invalid event type";
            logger.severe(errorString);
            throw new IllegalArgumentException(errorString);
        }
        PermissionResponseEvent permissionEvent = (PermissionResponseEvent)event;
        if (!permissionEvent.isValid()) {
            throw new IllegalArgumentException("Attempted to send empty response");
        }
        // The root element's name picks the path: PermissionResponse goes to resolve handling, and
        // everything else is treated as a service response.
        if (((ElementImpl)permissionEvent.getResponse().asElement()).name().equals(permissionResponseName)) {
            handleResolveResponse(permissionEvent.getResponse(), isPartialResponse);
        }
        else {
            sendServiceResponse(permissionEvent, isPartialResponse);
        }
    }

    // Send the event to the peer
    private void sendServiceResponse(PermissionResponseEvent event, boolean isPartialResponse) throws IOException {
        synchronized (lock) {
            // A correlation id that is unknown, or that belongs to a permission request, gives
            // IllegalArgumentException.
            PendingRequest request = this.pendingById.get(event.getResponse().correlationID());
            if (!(request instanceof ServiceRequest)) {
                String errorString = "No matching service requests for response ";
                logger.severe(errorString + event.getResponse().correlationID());
                throw new IllegalArgumentException(errorString);
            }
            ServiceRequest serviceRequest = (ServiceRequest)request;
            // Operations are compared by reference, so the response must come from the very
            // operation object stored with the request.
            if (serviceRequest.getOperation() == event.getRequestOperation()) {
                DataWriter writer = new DataWriter();
                try {
                    // Any encoding failure is rethrown as a new IOException that carries only a
                    // message, and the request stays pending.
                    MessageEncoder.encode(writer, (Request2)event.getResponse().getElementRoot());
                }
                catch (IOException e) {
                    String errorString = "Error encoding SubscriptionResponse";
                    logger.severe(errorString);
                    throw new IOException(errorString);
                }
                int length = writer.size();
                ByteBuffer payload[] = writer.getBuffers();
                Message2 rc = new Message2();
                rc.setMessageType(1215);
                rc.setEncoding(PayloadEncoding.BER);
                rc.setBodyLength(length);
                rc.setRequestId(serviceRequest.getContextId());
                // Flag 1 marks a partial response; without it the peer receives a final response.
                if (isPartialResponse) {
                    rc.setFlags((short)1);
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(serviceRequest.getOwner().toString() + " <-- Service response (isPartial="
                            + isPartialResponse + " contextId=" + serviceRequest.getContextId() + ") "
                            + event.getResponse().getElementRoot().toString());
                }
                messageSender.sendMessage(rc, payload, serviceRequest.getOwner());
                // Only a final response retires the request from both maps; partial responses
                // leave it pending for more.
                if (!isPartialResponse) {
                    this.pendingById.remove(event.getResponse().correlationID());
                    this.pendingByKey.remove(new RequestKey(serviceRequest.getOwner(), serviceRequest.getContextId()));
                }
            }
            else {
                // Not match
                String errorString = "Invalid response event for service request";
                logger.severe(errorString+event.getResponse().correlationID());
                throw new IllegalArgumentException(errorString);
            }
        }
    }

    // Rollback the removes of resolved topics if error occurs
    private void rollbackTopicCounts(ResolveResponse response, Hashtable<String, Integer> topicCounts) {
        // Adds one back for every topic already placed in the response, undoing the decrements
        // made in handleResolveResponse. As in PermissionRequest, a topic that was removed at zero
        // comes back with count 1.
        for (ResolveResult result : response.getResolveResults()) {
            String topic = result.getTopicString();
            if (logger.isLoggable(Level.FINEST))
                logger.finest("Rolling back for topic = " + topic);
            Integer value = topicCounts.put(topic, 1);
            if (value != null) {
                topicCounts.put(topic, value.intValue()+1);
            }
        }
    }

	// The outgoing resolve(permission) response to the peer.
    private void handleResolveResponse(MessageImpl response, boolean isPartialResponse)
            throws IOException {
        // Each entry of topicPermissions answers one occurrence of an original topic.
        ElementImpl topicPermsElements = (ElementImpl) response.getElementRoot().getElement(topicPermissionsName);
        ResolveResponse resolveResponse = new ResolveResponse();
        synchronized (this.lock) {
            PendingRequest request = this.pendingById.get(response.correlationID());
            if (!(request instanceof PermissionRequest)) {
                String errorString = "No matching permission requests for response ";
                logger.severe(errorString+response.correlationID().toString());
                throw new IllegalArgumentException(errorString);
            }
            PermissionRequest permissionRequest = (PermissionRequest) request;
            Hashtable<String, Integer> topicCounts = permissionRequest.getTopicCounts();
            for (int i = 0; i < topicPermsElements.numValues(); ++i) {
                ElementImpl permsElement = topicPermsElements.getElementAtOrThrow(i);
                String origTopic = permsElement.getElementAsString(topicName);
                // A topic that was never requested, or whose answers are all used up, is rejected;
                // counts taken by earlier entries in this response are restored first.
                Integer tCount = topicCounts.get(origTopic);
                if (tCount == null) {
                    rollbackTopicCounts(resolveResponse, topicCounts);
                    throw new IllegalArgumentException("Invalid original topic specified" + origTopic);
                }
                // Example: with A=2, the first answer for A leaves A=1 and the second removes A.
                if (tCount.intValue() == 1) {
                    topicCounts.remove(origTopic);
                } else {
                    topicCounts.put(origTopic, tCount.intValue() - 1);
                }
                ResolveResult resolveResult = new ResolveResult();
                resolveResult.setTopicString(origTopic);
                // A result of 0 means success; any other value takes the error branch.
                boolean success = permsElement.getElementAsInt32(resultName) == 0 ? true : false;
                if (success) {
                    resolveResult.getResponseCode().setCode(ResponseCode.SUCCESS);
                    // Without a resolvedTopic, the original topic string serves as the unique
                    // topic.
                    if (permsElement.hasElement(resolvedTopicName)) {
                        resolveResult.setUniqueTopicString(permsElement.getElementAsString(resolvedTopicName));
                    } else {
                        resolveResult.setUniqueTopicString(origTopic);
                    }
                    if (permsElement.hasElement(subServiceCodeName)) {
                        int subServiceCode = permsElement.getElementAsInt32(subServiceCodeName);
                        if (subServiceCode < 0) {
                            // The current topic's count is restored by hand because its result has
                            // not yet been added to the response, so rollbackTopicCounts would
                            // miss it.
                            topicCounts.put(origTopic, tCount);
                            rollbackTopicCounts(resolveResponse, topicCounts);
                            throw new IllegalArgumentException(String.format("Invalid subservice code %1$d specified for topic %2$s", subServiceCode, origTopic));
                        }
                        StringBuilder resolvedTopicBuilder = new StringBuilder(resolveResult.getUniqueTopicString());
                        // The code is added as a query parameter: //svc/T with code 5 becomes
                        // //svc/T?API::SSC=5, while //svc/T?x=1 becomes //svc/T?x=1&API::SSC=5.
                        if (resolveResult.getUniqueTopicString().contains("?")) {
                            resolvedTopicBuilder.append("&API::SSC=");
                        }
                        else {
                            resolvedTopicBuilder.append("?API::SSC=");
                        }
                        resolvedTopicBuilder.append(Integer.toString(subServiceCode));
                        resolveResult.setUniqueTopicString(resolvedTopicBuilder.toString());
                    }

                    // permissions
                    ArrayList<PermissionService> permissions = resolveResult.getPermissions();;
                    if (permsElement.hasElement(permissionsName)) {
                        ElementImpl permissionsElement =  permsElement.getChildByName(permissionsName);
                        // Each permissions entry becomes one PermissionService holding its name
                        // and the int values of its eids array.
                        for (int j = 0; j < permissionsElement.numValues(); ++j) {
                            PermissionService service = new PermissionService();
                            ElementImpl permissionElement = permissionsElement.getElementAtOrThrow(j);
                            service.setPermissionService(permissionElement.getElementAsString(permissionServiceName));
                            ElementImpl eidsElement = permissionElement.getChildByName(eidsName);
                            ArrayList<Integer> eIds = service.getEids();
                            for (int k = 0; k < eidsElement.numValues(); ++k) {
                                eIds.add(eidsElement.getValueAsInt32(k));
                            }
                            permissions.add(service);
                        }
                    }
                } else {
                    // Error
                    String category = "UNCLASSIFIED";
                    ResponseCode code = ResponseCode.UNCLASSIFIED;
                    if (permsElement.hasElement(reasonName)) {
                        Element reasonElement =  permsElement.getElement(reasonName);
                        if (reasonElement.hasElement(categoryName)) {
                            category = reasonElement.getElementAsString(categoryName);
                        }
                        if ("BAD_TOPIC".compareToIgnoreCase(category) == 0) {
                            code = ResponseCode.BAD_TOPIC;
                        } else if ("NOT_AUTHORIZED".compareToIgnoreCase(category) == 0) {
                            code = ResponseCode.NOT_AUTHORIZED;
                        }
                        if (reasonElement.hasElement(sourceName)) {
                            resolveResult.getResponseCode().setSource(reasonElement.getElementAsString(sourceName));
                        }
                        if (reasonElement.hasElement(subcategoryName)) {
                            resolveResult.getResponseCode().setSubcategory(reasonElement.getElementAsString(subcategoryName));
                        }
                        if (reasonElement.hasElement(descriptionName)) {
                            resolveResult.getResponseCode().setDescription(reasonElement.getElementAsString(descriptionName));
                        }
                    }
                    resolveResult.getResponseCode().setCode(code);
                    resolveResult.getResponseCode().setCategory(category);
                }
                resolveResponse.getResolveResults().add(resolveResult);
            }
            // A response is sent as partial only when the caller asked for it and some topic is
            // still unanswered; once every count is used up, the response goes out as final even
            // if flagged partial.
            boolean isPartial = isPartialResponse & (topicCounts.size() != 0);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(permissionRequest.getOwner().toString() + " <-- ResolveResponse = "
                        + resolveResponse.toString() + ", isPartial = " + isPartial);
            }
            try {
                // If sending fails, the decrements are undone so the same answers can be sent
                // again, and the IOException is passed on.
                sendResolveResponse(resolveResponse, permissionRequest.getContextId(), permissionRequest.getOwner(), isPartial);
            } catch (IOException e) {
                rollbackTopicCounts(resolveResponse, topicCounts);
                throw e;
            }
            // A final response removes the request from both maps.
            if (!isPartial) {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Removing completed request with cid = " + response.correlationID()
                            + " from pendingPermissionRequests map.");
                this.pendingByKey.remove(new RequestKey(permissionRequest.getOwner(), permissionRequest.getContextId()));
                this.pendingById.remove(permissionRequest.getCorrelationId());
            }
        }
    }

    // Send a resolution response event to peer.
    private void sendResolveResponse(ResolveResponse resolveResponse, long requestId, Connection3 src, boolean isPartialResponse)
            throws IOException {
        // The response is BER-encoded into buffers whose total size becomes the body length.
        DataWriter writer = new DataWriter();
        try {
            MessageEncoder.encode(writer, resolveResponse);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error encoding SubscriptionResponse");
            throw e;
        }
        int length = writer.size();
        ByteBuffer[] payload = writer.getBuffers();
        Message2 rc = new Message2();

        // Resolve responses use message type 1207 and service responses use 1215; the request id
        // is the peer's context id.
        rc.setMessageType(1207);
        rc.setEncoding(PayloadEncoding.BER);
        rc.setBodyLength(length);
        rc.setRequestId(requestId);
        if (isPartialResponse) {
            rc.setFlags((short)1);
        }
        try {
            this.messageSender.sendMessage(rc, payload, src);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Exception in sending resolve response: ", e);
            throw e;
        }
    }

    // Send a notify to application that incoming resolve request has been canceled
    private void sendCancelEvent(CorrelationID correlationId, String detail) {
        // The status event has category CANCELED and carries the given detail and the correlation
        // id of the REQUEST event the application received.
        InternalEvent cancelEvent = AdminEventsUtil.createRequestStatusEvent(this.sessionContext,
                requestFailureName, "", 0, "CANCELED", detail, "", correlationId, null);
        assert(cancelEvent != null);
        eventSink.onEvent(cancelEvent);
    }

    // Cancel an incoming resolve request with request id.
    public void cancelRequestById(long id, Connection3 connection) {
        PendingRequest request = null;
        synchronized (lock) {
            // The peer identifies the request by its own context id, so lookup goes by connection
            // and context id; an unknown pair is only logged.
            request = pendingByKey.remove(new RequestKey(connection, id));
            if (request == null) {
                if (logger.isLoggable(Level.FINE))
                    logger.fine(connection.toString() + "Request cancelled does not exist contextId=" + id);
                return;
            }
            if (logger.isLoggable(Level.FINE))
                logger.fine(connection.toString() + " --> Incoming request cancelled contextId=" + id);
            pendingById.remove(request.getCorrelationId());
        }
        // The cancel event is sent after the lock is released.
        sendCancelEvent(request.getCorrelationId(), "Request is cancelled");
    }

    // Cancel all the incoming requests from the connection.
    public void cancelRequestsFor(Connection3 connection) {
        ArrayList<Map.Entry<RequestKey, PendingRequest>> cancelledList = new ArrayList<Map.Entry<RequestKey, PendingRequest>>();
        synchronized (lock) {
            // Because keys sort by channel, then connection id, then context id, this range
            // selects the keys of this connection.
            SortedMap<RequestKey, PendingRequest> best = pendingByKey.subMap(
                    new RequestKey(connection, Long.MIN_VALUE),
                    new RequestKey(connection, Long.MAX_VALUE));
            if (best.size() == 0) return;
            // Entries are copied first because removing from pendingByKey while iterating its
            // subMap view would break the iteration. The copies also let the cancel events be sent
            // after the lock is released.
            for (Map.Entry<RequestKey, PendingRequest> entry : best.entrySet()) {
                cancelledList.add(new java.util.AbstractMap.SimpleImmutableEntry<RequestKey, PendingRequest>(entry));
            }
            for (Map.Entry<RequestKey, PendingRequest> entry : cancelledList) {
                pendingByKey.remove(entry.getKey());
                pendingById.remove(entry.getValue().getCorrelationId());
                if (logger.isLoggable(Level.FINE))
                    logger.fine(connection.toString() + " Incoming request cancelled contextId="
                            + entry.getKey().contextId
                            + " due to lost conneciton");
            }
        }
        for (Map.Entry<RequestKey, PendingRequest> entry : cancelledList) {
            sendCancelEvent(entry.getValue().getCorrelationId(), "Request is canceled due to service deregistered");
        }
    }

    // Cancel all incoming requests on the service
    public void closeService(ServiceImpl service) {
        synchronized (lock) {
            logger.finer("Remove all requests on service " + service.name());
            // Every request is scanned, since keys are ordered by connection and not by service;
            // removing through the iterator keeps the walk valid. Here the cancel events are sent
            // while the lock is still held.
            Iterator<Map.Entry<RequestKey, PendingRequest>> it = pendingByKey.entrySet().iterator();
            while (it.hasNext()) {
                PendingRequest request = it.next().getValue();
                if (request.getService() == service) {
                    pendingById.remove(request.getCorrelationId());
                    it.remove();
                    sendCancelEvent(request.getCorrelationId(), "Request is canceled due to service deregistered");
                }
            }
        }
    }
}
