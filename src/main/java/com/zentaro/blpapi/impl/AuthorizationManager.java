/*
 * Coordinates authorization requests for user identities across the platform connections of one
 * session. A caller's request is queued per identity in IdentityStateMap, and only the first
 * queued request for an identity that has no request in progress is sent. Before sending, the
 * token may be cloned once per platform, or the client id and IP address copied into extra
 * requests; each copy is wrapped in an AuthRequest under a CompositeCorrelationId and given a V2
 * or VC handler. AuthQueue places at most one handler per identity on each connection, holds the
 * rest until onConnectionUp, and puts them back on connectionDown. Responses, permission replies
 * and later authorization updates set the identity's entitlements, cache the response for later
 * callers and send events to every queued request. One ReentrantLock guards the shared maps and is
 * released around event dispatch, callbacks and listener flushes.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Event.EventType;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.impl.PlatformProxy.ResponseCallback;
import com.zentaro.blpapi.impl.PlatformProxy.ResponseStatus;
import com.zentaro.blpapi.impl.AbstractRegistrar.MessageHandler;
import com.zentaro.blpapi.impl.AbstractRegistrar.RequestId;
import com.zentaro.blpapi.impl.Connection2.RegisterMode;
import com.zentaro.blpapi.impl.TokenGenerator.TokenCallback;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry points include sendAuthorizationRequest, cancelRequest, onConnectionUp, connectionDown and
 * onAuthorizationUpdate. The inner handler classes call back into the private helpers, either
 * holding the shared lock or releasing it briefly.
 */
public class AuthorizationManager {
    /**
     * Message name of the RequestFailure status events built by failHandler and by
     * TokenCloneCallback.onFailure.
     */
    private static final Name requestFailureName = Name.getName("RequestFailure");

    private final PlatformProxy transport;
    private final FailoverManager requestSender;
    private final EventHandler eventSink;
    private final UserHandleRegistry identityManager;    
    /**
     * Keyed by the caller's original correlation id while token cloning is outstanding. Whichever
     * of onSuccess, onFailure or cancelAuthRequest removes the entry first goes ahead; the others
     * find null and stop, so one clone result is acted on once at most.
     */
    private final Map<CorrelationID, PendingClone> pendingClones;
    /**
     * Read only by VcAuthHandler when it picks the event type for a response of message type 1058:
     * true delivers it as RESPONSE, false as PARTIAL_RESPONSE.
     */
    private final boolean partialResponsesEnabled;
    /**
     * Caller-level bookkeeping: which caller requests wait on each identity and which one is in
     * progress.
     */
    private final IdentityStateMap identityStates;
    
    /**
     * Connection-level bookkeeping: which handler copy of an in-progress request sits on which
     * connection.
     */
    private final AuthQueue authQueue;

    private final Logger logger;
    /**
     * Guards pendingClones, identityStates, authQueue and the mutable AuthRequest fields. It is
     * reentrant, so sendToConnections and cancelHandler can lock again when they are called from
     * code that already holds it.
     */
    private final ReentrantLock lock;
 
    private final TokenGenerator tokenCloner;
	/**
	 * Request element names read by sendAuthorizationRequest. A token element starts token
	 * cloning. An ipAddress element, together with emrsId or uuid, starts request replication.
	 */
	private static final Name tokenName = Name.getName("token");
	private static final Name emrsIdName = Name.getName("emrsId");
	private static final Name ipAddressName = Name.getName("ipAddress");
	private static final Name uuidName = Name.getName("uuid");

    public AuthorizationManager(PlatformProxy transport,
                                UserHandleRegistry identityManager,
                                FailoverManager requestSender,
                                TokenGenerator tokenCloner,
                                EventHandler eventHandler,
                                boolean partialResponsesEnabled,
                                int sessionId) {
        // The session id suffix keeps log output from several managers apart.
        logger = LogConfig.getLogger("blpapi.Session.AuthorizationManager." + sessionId);

        this.transport = transport;
        this.requestSender = requestSender;
        this.tokenCloner = tokenCloner;
        this.eventSink = eventHandler;
        this.identityManager = identityManager;
        this.authQueue = new AuthQueue();
        this.partialResponsesEnabled = partialResponsesEnabled;
        lock = new ReentrantLock();
        pendingClones = new HashMap<CorrelationID, PendingClone>();
        identityStates = new IdentityStateMap();
    }
    /**
     * Handler ids are CorrelationIDs wrapping a CompositeCorrelationId; this returns the caller's
     * id stored inside. Any other id comes back unchanged, so the method can be applied to either
     * form. For example, an id wrapping CompositeCorrelationId(cid7, 2) yields cid7.
     */
    static public CorrelationID unwrapCorrelationId( CorrelationID cid ) {
        return cid.isObject() ? (cid.object() instanceof CompositeCorrelationId ?
                ((CompositeCorrelationId)cid.object()).correlationId : cid) : cid;
    }


    /**
     * Posts an event to the given queue, or hands it to the session's
     * {@link EventHandler} when no queue is given.
     *
     * @param event the event.
     * @param queue the event queue, may be null.
     */
    private void dispatchEvent(InternalEvent event, EventQueue2 queue) {
        if (null != queue) {
            queue.post(event);
        }
        else {
            eventSink.onEvent(event);
        }
    }

    /**
     * A caller's request as kept in IdentityState. It holds everything needed to resend the
     * request later through sendPending, or to deliver events to its correlation id and queue.
     * Other code matches entries by reference equality of correlationId.
     */
    private class PendingRequest {
        private final RequestWrapper request;
        private final CorrelationID correlationId;
        private final EventQueue2 eventQueue;
        private final CorrelationAddListener callback;

        public PendingRequest(RequestWrapper request, CorrelationID correlationId,
                              EventQueue2 eventQueue, CorrelationAddListener callback) {
            this.request = request;
            this.correlationId = correlationId;
            this.eventQueue = eventQueue;
            this.callback = callback;
        }

        public RequestWrapper getRequest() {
            return request;
        }

        public CorrelationID getCorrelationId() {
            return correlationId;
        }

        public EventQueue2 getEventQueue() {
            return eventQueue;
        }

        public CorrelationAddListener getCallback() {
            return callback;
        }
    }

    /**
     * The last successful authorization response for an identity. sendAuthorizationRequest replays
     * it to later callers of an already authorized identity without contacting the platform.
     */
    static class CachedResponse {
        private final ByteBuffer buffer;
        private final Event.EventType eventType;
        private final ServiceImpl service;
        private final OperationImpl operation;
        public CachedResponse(ByteBuffer buffer, Event.EventType eventType,
                              ServiceImpl service, OperationImpl operation) {
            this.buffer = buffer;
            this.eventType = eventType;
            this.service = service;
            this.operation = operation;
        }
        public ByteBuffer getBuffer() {
            return buffer;
        }
        public Event.EventType getEventType() {
            return eventType;
        }
        public ServiceImpl getService() {
            return service;
        }
        public OperationImpl getOperation() {
            return operation;
        }
    }

    /**
     * Starts the next waiting caller request after an attempt ended without authorizing the
     * identity. Callers release the lock before calling it, because sendPending re-enters
     * sendAuthorizationRequest. The log names the finished request by its composite handler id.
     */
    private void sendNextQueued(PendingRequest next, AuthRequest authRequest) {
        if (next != null) {
            sendPending(next, authRequest.identity);
            logger.log(Level.INFO, "Received failure or error for authorization request %1$s- now sending queued user request %2$s", 
                new Object[]{authRequest.correlationId, next.getCorrelationId()});
        }
    }

    /**
     * Per-identity record. correlationId is the caller id of the request now in progress, or null
     * when none is. pendingRequests holds the callers waiting on the outcome, in arrival order.
     * cachedResponse holds the response replayed to late callers.
     */
    private static class IdentityState {
        private UserHandleImpl identity = null;
        private CachedResponse cachedResponse = null;
        private CorrelationID correlationId = null;
        private final List<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();

        public CachedResponse getCachedResponse() {
            return cachedResponse;
        }

        public void setCachedResponse(CachedResponse cachedResponse) {
            this.cachedResponse = cachedResponse;
        }

        public CorrelationID getCorrelationId() {
            return correlationId;
        }

        public void setCorrelationId(CorrelationID correlationId) {
            this.correlationId = correlationId;
        }

        public List<PendingRequest> getPendingRequests() {
            return pendingRequests;
        }

        public UserHandleImpl getIdentity() {
            return identity;
        }

        public void setIdentity(UserHandleImpl identity) {
            this.identity = identity;
        }

        /**
         * Matches by reference (==), not equals, so callers must pass the same CorrelationID
         * instance that was queued. Returns null and leaves the list as it was when nothing
         * matches.
         */
        public PendingRequest removePendingRequest(CorrelationID correlationId) {
            PendingRequest pendingRequest = null;
            for (PendingRequest pending : pendingRequests) {
                if (pending.getCorrelationId() == correlationId) {
                    pendingRequest = pending;
                    break;
                }
            }
            if (pendingRequest != null) {
                pendingRequests.remove(pendingRequest);
            }
            return pendingRequest;
        }
    }

    /**
     * Two indexes onto the same IdentityState objects: one by identity and one by each queued
     * caller's correlation id, so cancellation and completion can find the state from either side.
     */
    private class IdentityStateMap {
        private final Map<UserHandleImpl, IdentityState> stateByIdentity;
        private final Map<CorrelationID, IdentityState> stateByCorrelationId;

        public IdentityStateMap() {
            stateByIdentity = new HashMap<UserHandleImpl, IdentityState>();
            stateByCorrelationId = new HashMap<CorrelationID, IdentityState>();
        }

        /**
         * Returns true only when no request was in progress for the identity; this request then
         * becomes the one in progress and the caller must send it. The same id instance is never
         * added twice, but it is indexed again. For example, a first call for identity A with cid1
         * returns true, and a second call with cid2 returns false, so cid2 waits behind cid1.
         */
        public boolean enqueueRequest(UserHandleImpl identity, PendingRequest pendingRequest) {
            IdentityState state = getOrCreateState(identity);
            boolean isAuthRequest = false;
            if (state.getCorrelationId() == null) {
                isAuthRequest = true;
                state.setCorrelationId(pendingRequest.getCorrelationId());
            }

            List<PendingRequest> pendingRequests = state.getPendingRequests();
            boolean isNewReq = true;
            for(PendingRequest pr : pendingRequests) {
                if(pr.getCorrelationId() == pendingRequest.getCorrelationId()) {
                    isNewReq = false;
                    break;
                }
            }
            if(isNewReq) {
                state.getPendingRequests().add(pendingRequest);
            }
            // Re-putting an id already indexed just overwrites the same mapping.
            stateByCorrelationId.put(pendingRequest.getCorrelationId(), state);

            return isAuthRequest;
        }

        /**
         * When the identity ended up authorized, every queued request is unindexed, the state is
         * cleared and dropped from stateByIdentity, and null is returned because nobody needs
         * sending. Otherwise only the finished request leaves the list, the in-progress slot is
         * cleared, and the head of the remaining list is returned for the caller to send next.
         */
        private PendingRequest completeRequest(UserHandleImpl identity, PendingRequest pendingRequest, IdentityState state) {
            if (identity.isAuthorized()) {
                for (PendingRequest pending : state.getPendingRequests()) {
                    stateByCorrelationId.remove(pending.getCorrelationId());
                }
                state.getPendingRequests().clear();
                state.setCorrelationId(null);
                stateByIdentity.remove(identity);
                return null;
            }
            
            state.setCorrelationId(null);
            state.getPendingRequests().remove(pendingRequest);
            PendingRequest next = null;
            if (!state.getPendingRequests().isEmpty()) {
                next = state.getPendingRequests().get(0);
            }
            return next;
        }
        /**
         * Finds the state through the caller-id index, then the entry by reference, and delegates
         * to completeRequest. Returns null when the id is unknown or has already left the list.
         * Callers pass unwrapped ids, since states are keyed by caller ids, not composite ids.
         */
        public PendingRequest removeRequest(CorrelationID correlationId)
        {
            IdentityState state = stateByCorrelationId.get(correlationId);
            if (state == null) {
                return null;
            }

            PendingRequest pendingRequest = null;
            for (PendingRequest pending : state.getPendingRequests()) {
                if (pending.getCorrelationId() == correlationId) {
                    pendingRequest = pending;
                    break;
                }
            }

            if (pendingRequest == null) {
                return null;
            }
            PendingRequest next = completeRequest(state.getIdentity(), pendingRequest, state);
            return next;
        }

        /**
         * Creates and registers an empty state the first time an identity is seen, so even a
         * read-only lookup through this method registers the identity.
         */
        public IdentityState getOrCreateState(UserHandleImpl identity) {
            IdentityState state = stateByIdentity.get(identity);
            if (state == null) {
                state = new IdentityState();
                state.setIdentity(identity);
                stateByIdentity.put(identity, state);
            }
            return state;
        }
    }
    /**
     * Tags each copy of one caller request (one per token or replicated request) with its index.
     * It is stored inside a CorrelationID object, so every handler has its own id, while
     * unwrapCorrelationId still recovers the caller's id.
     */
    private class CompositeCorrelationId
    {
        private int index;
        public CorrelationID correlationId;

        public CompositeCorrelationId(CorrelationID correlationId,
                int index)
        {
            this.correlationId = correlationId;
            this.index = index;
        }

        /**
         * Two separately built instances are equal when both the caller id and the index match.
         * cancelAuthRequest relies on this to look up a handler with a newly built index-0 id.
         */
        @Override
        public boolean equals(Object obj)
        {
            
            if (this == obj) return true;
            if (obj instanceof CompositeCorrelationId) {
                CompositeCorrelationId other = (CompositeCorrelationId) obj;
                if (index == other.index && correlationId.equals(other.correlationId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Combines both parts. For example, a caller id hashing to 100 with index 2 gives 102.
         */
        @Override
        public int hashCode() {
            return correlationId.hashCode() + index;
        }
    }

    /**
     * Rules kept here: at most one handler per identity per connection (IdentityBucket.assigned);
     * handlers without a connection wait in IdentityBucket.waiting; AuthRequest.connection mirrors
     * the assignment. connectionSlots keeps attach order, so a new handler takes the earliest
     * attached free connection.
     */
    private class AuthQueue {
        /**
         * waiting works as a stack: new and returned handlers go to the front, and
         * attachConnection takes from the front.
         */
        public class IdentityBucket {
            public final List<AuthHandler> waiting;
            public final Map<Connection3, AuthHandler> assigned;

            public IdentityBucket() {
                waiting = new LinkedList<AuthHandler>();
                assigned = new HashMap<Connection3, AuthHandler>();
            }
        }
        
        /**
         * handlers holds only the batch that attachConnection handed to this connection; handlers
         * placed by indexHandler are never added. listener is flushed once that batch has drained.
         */
        public class ConnectionSlot {
            public final FlushTarget listener;
            public final List<AuthHandler> handlers;
            public ConnectionSlot(FlushTarget listener) {
                this.listener = listener;
                handlers = new ArrayList<AuthHandler>();
            }

            /**
             * Flushes only on the change to empty, and only when the handler really was in the
             * list. The lock is dropped during the flush and taken back afterwards, so callers
             * must hold it.
             */
            public boolean removeHandler(AuthHandler handler) {
                boolean removed = this.handlers.remove(handler);  
				if(removed && handlers.isEmpty()) {
					lock.unlock();
					try {
						this.listener.flush();
					} finally {
						lock.lock();
					}
				}
				return removed;
            }
        }

        /**
         * Keyed by each AuthRequest's composite correlation id.
         */
        private final Map<CorrelationID, AuthHandler> handlersByCorrelationId;
        /**
         * Lets findAuth turn a user id from an update message back into its identity; dropped when
         * the identity's bucket empties.
         */
        private final Map<Integer, UserHandleImpl> identitiesById;
        private final Map<Connection3, ConnectionSlot> connectionSlots;
        private final Map<UserHandleImpl, IdentityBucket> bucketsByIdentity;
        /**
         * Maps every handler to the full list of sibling copies of the same caller request, so
         * completing or cancelling one can reach all of them.
         */
        private final Map<AuthHandler, List<AuthHandler>> groupsByHandler;
        
        public AuthQueue() {
            handlersByCorrelationId = new HashMap<CorrelationID, AuthHandler>();
            identitiesById = new HashMap<Integer, UserHandleImpl>();
            connectionSlots = new LinkedHashMap<Connection3, ConnectionSlot>();
            bucketsByIdentity = new HashMap<UserHandleImpl, IdentityBucket>();
            groupsByHandler = new HashMap<AuthHandler, List<AuthHandler>>();
        }

        /**
         * Registers the siblings, then tries to place each one on a free connection. Siblings
         * share their identity's bucket, so each lands on a different connection. For example,
         * three handlers and two attached connections with nothing assigned for this identity
         * leave two assigned and one waiting.
         */
        public void enqueueGroup(List<AuthHandler> handlerGroup) {
            for (AuthHandler handler : handlerGroup) {
                groupsByHandler.put(handler, handlerGroup);
                indexHandler(handler);
            }
        }

        public List<AuthHandler> getGroup(AuthHandler handler) {
            return groupsByHandler.get(handler);
        }

        /**
         * The first connection, in attach order, that has no handler for this identity wins and is
         * recorded on the request. If there is none, the handler goes to the front of the waiting
         * list. Either way the slot's batch list is left untouched.
         */
        public void indexHandler(AuthHandler handler) {
            AuthRequest request = handler.getAuthRequest();
            handlersByCorrelationId.put(request.correlationId, handler);
            identitiesById.put(request.identity.getUserId(), request.identity);

            IdentityBucket bucket = bucketsByIdentity.get(request.identity);
            if (bucket == null) {
                bucket = new IdentityBucket();
                bucketsByIdentity.put(request.identity, bucket);
            }

            for (Map.Entry<Connection3, ConnectionSlot> connectionSlotEntry : connectionSlots.entrySet()) {
                Connection3 connection = connectionSlotEntry.getKey();
               if (bucket.assigned.get(connection) != null) {
                   continue;
               }
               bucket.assigned.put(connection, handler);
               request.connection = connection;
               return;
            }
            bucket.waiting.add(0, handler);
        }

        /**
         * Undoes indexHandler or attachConnection. Returns the connection the handler held, or
         * null when it was waiting or unknown. The identity's bucket and user-id mapping go once
         * the bucket is empty. slot.removeHandler may flush the listener with the lock released.
         */
        public Connection3 removeHandler(AuthRequest request) {
            AuthHandler current = handlersByCorrelationId.remove(request.correlationId);
            if (current == null) {
                assert(false);
                return null;
            }
            groupsByHandler.remove(current);

            IdentityBucket bucket = bucketsByIdentity.get(request.identity);
            if (bucket == null) {
                assert(false);
                return null;
            }

            Connection3 connection = request.connection;
            request.connection = null;
            if (connection != null) {
                ConnectionSlot slot = connectionSlots.get(connection);
                slot.removeHandler(current);
                AuthHandler removed = bucket.assigned.remove(connection);
                assert(removed.getAuthRequest() == request);
            }
            else {
                boolean b = bucket.waiting.remove(current);
                assert(b);
            }

            if (bucket.waiting.isEmpty() && bucket.assigned.isEmpty()) {
                bucketsByIdentity.remove(request.identity);
                identitiesById.remove(request.identity.getUserId());
            }
            return connection;
        }

         /**
          * Registers the slot, then hands the new connection the front waiting handler of each
          * identity, at most one per identity. Returns the slot's own list, which the caller sends
          * and which removeHandler later shrinks.
          */
         public List<AuthHandler> attachConnection(Connection3 connection, FlushTarget listener) {
            ConnectionSlot slot = new ConnectionSlot(listener);
            connectionSlots.put(connection, slot);
            for (IdentityBucket bucket : bucketsByIdentity.values()) {
                if ( bucket.waiting.isEmpty()) {
                    continue;
                }
                AuthHandler handler = bucket.waiting.remove(0);
                bucket.assigned.put(connection, handler);
                handler.getAuthRequest().connection = connection;
                slot.handlers.add(handler);
            }
            return slot.handlers;
        }

        /**
         * Handlers on the lost connection go back to the front of waiting, with sent and
         * connection reset, after releaseConnection lets each one notify the transport. The slot
         * is removed first, so later slot lookups for this connection find nothing.
         */
        public void detachConnection(Connection3 connection) {
            connectionSlots.remove(connection);

            for (IdentityBucket bucket : bucketsByIdentity.values()) {
                AuthHandler handler = bucket.assigned.remove(connection);
                if(handler != null) {
                    handler.releaseConnection(connection);
                    bucket.waiting.add(0, handler);
                    handler.getAuthRequest().sent = false; 
                    handler.getAuthRequest().connection = null;
                }
            }
        }

        /**
         * Used after an IO_ERROR: puts this one handler back at the front of waiting, so the next
         * attached connection retries it while the connection itself stays registered. Returns
         * quietly when the identity has no bucket.
         */
        public void detachAuth(AuthRequest request) {
            IdentityBucket bucket = bucketsByIdentity.get(request.identity);
            if (bucket == null) {
                return;
            }

            AuthHandler handler = bucket.assigned.remove(request.connection);
            if(handler != null) {
                assert(handler.getAuthRequest() == request);
                bucket.waiting.add(0, handler);
                request.sent = false; 
                request.connection = null;
            }
        }

        /**
         * sent stays true while a request is in flight. canAuthorize checks this flag on siblings,
         * and releaseHandler and the detach methods clear it.
         */
        public void markPending(AuthRequest request) {
            request.sent = true;
        }

        /**
         * Decides whether this handler's success may authorize the identity and notify callers. It
         * returns false while any sibling still has a request in flight. Otherwise it returns true
         * when the handler is not in its connection's attach-time batch, or when the identity is
         * not yet authorized; it returns false for an attach-time resend of an already authorized
         * identity. For example, with siblings A and B and B.sent true, canAuthorize(A) is false.
         */
        public boolean canAuthorize(AuthHandler handler) {
           List<AuthHandler> handlers = groupsByHandler.get(handler);
           if(handlers != null) {
               for(AuthHandler hand: handlers) {
                   if(hand == handler) {
                       continue;
                   }
                   if(hand.getAuthRequest().sent) {
                       return false;
                   }
               }
           }
           Connection3 conn = handler.getAuthRequest().connection;
           ConnectionSlot slot = connectionSlots.get(conn);
           if (slot == null || !slot.handlers.contains(handler)) {
               return true;
           }

            if (!handler.getAuthRequest().identity.isAuthorized()) {
                return true;
            }

            return false;
        }

        /**
         * After a success, drops the handler from its connection's batch, which may flush, and
         * clears sent so siblings stop seeing it in flight. The connection assignment is kept.
         * Expects request.connection to have a slot.
         */
        public void releaseHandler(AuthHandler handler) {
            AuthRequest request = handler.getAuthRequest();
            ConnectionSlot connectionSlot = connectionSlots.get(request.connection);
            connectionSlot.removeHandler(handler);
            request.sent = false; 
        }
        
        /**
         * Maps a user id and a connection to the request assigned there. Returns null when the
         * user id or bucket is unknown; onAuthorizationUpdate checks hasOption for the connection
         * before calling.
         */
        public AuthRequest findAuth(int identityId, Connection3 connection) {
            UserHandleImpl identity = identitiesById.get(identityId);
            if (identity == null) {
                return null;
            }
            IdentityBucket bucket = bucketsByIdentity.get(identity);
            if (bucket == null) {
                return null;
            }
            AuthHandler handler = bucket.assigned.get(connection);
            return handler.getAuthRequest();
        }

        public AuthHandler getHandler(CorrelationID correlationId) {
            return handlersByCorrelationId.get(correlationId);
        }
    }
    /**
     * One encoded copy of a caller request, bound for a single connection. Encoding happens once,
     * in the constructor; sendRequest rewinds payloadBuffers before each send, so a resend after
     * reconnecting reuses them. connection, sent, cancelled and sendToken change under the lock.
     */
    private class AuthRequest {
        public final Message2 requestMessage;
        public final ByteBuffer[] payloadBuffers;
        public final RequestWrapper request;
        public final UserHandleImpl identity;
        public final CorrelationID correlationId;
        public final EventQueue2 eventQueue;
        public CorrelationAddListener callback;
        public final OperationImpl operation;
        public final ServiceImpl service;
        public Connection3 connection;
        public boolean sent;
        public boolean cancelled;
        public RequestId sendToken;

        public AuthRequest(RequestWrapper request, UserHandleImpl identity,
                           CorrelationID correlationId, EventQueue2 eventQueue,
                           CorrelationAddListener callback) {
            this.request = request;
            this.identity = identity;
            this.correlationId = correlationId;
            this.eventQueue = eventQueue;
            this.callback = callback;
            this.sent = false;

            this.operation = request.getOperationImpl();
            this.service = (ServiceImpl) request.service();

            DataWriter writer = new DataWriter();
            try {
                MessageEncoder.encode(writer, (Request2) request.getRootElement());
            } catch (Exception e) {
                String notice = String.format(
                        "Error encoding request for service '%1$s' " +
                        "operation '%2$s'",
                        this.service.name(),
                        this.operation.name());

                logger.log(Level.SEVERE, notice, e);
                // An encoding failure is logged and thrown as EncodingException from the
                // constructor, so no handler is created for this request.
                throw new EncodingException(notice, e);
            }

            int bufferSize = writer.size();
            payloadBuffers = writer.getBuffers();
            // Header fields are fixed constants apart from the operation id, which comes from the
            // operation; the payload length is the encoded size.
            requestMessage = new Message2(
                    1227,
                    this.operation.getOperationId().intValue());
            requestMessage.setPayloadType(PayloadEncoding.BER);
            requestMessage.setFlagBits((short) 16);
            requestMessage.setPayloadLength(bufferSize);
            // Addresses the identity through packIds(userId, 0). For example, user 7 packs to 7
            // shifted left by 32, which is 30064771072.
            EntryListPacket packet = new EntryListPacket(5);
            packet.addEntry(
                    0,
                    packIds(identity.getUserId(), 0));
            requestMessage.addPacket(packet);
            // A timeout packet is added only when the operation has a nonzero timeout.
            int timeout = this.operation.getTimeout();
            if (timeout != 0) {
                requestMessage.addPacket(new CountPacket(timeout));
            }
            for(PacketHeader feature : FeatureUsageBuilder.parseFeatures(null)) {
                requestMessage.addPacket(feature); 
            }
        }

        /**
         * For callers that hold the lock: drops it while the callback runs and takes it back even
         * if the callback throws.
         */
        public void cancelCallbackUnlocked() {
            assert(lock.isHeldByCurrentThread());
            lock.unlock();
            try {
                cancelCallback();
            } finally { 
                lock.lock();
            }
        }

        /**
         * Reports the caller's unwrapped id through callback.onAdd. This runs when a request
         * finishes, fails or is cancelled. The V2 success path calls it with the lock held.
         */
        public void cancelCallback() {
            CorrelationID cid = unwrapCorrelationId(correlationId);
            callback.onAdd(cid);
        }
    }

    /**
     * There are two implementations, chosen by identity.isRestricted() in createAuthHandler.
     * sendRequest transmits on the request's current connection; releaseConnection notifies the
     * transport when that connection is taken away.
     */
    private interface AuthHandler {
        void sendRequest();
        void releaseConnection(Connection3 connection);
        AuthRequest getAuthRequest();
    };

    /**
     * Implemented by VcAuthHandler.PermissionHandler; it sends the follow-up permission request
     * for a given identity and connection.
     */
    private interface PermissionListener {
        void sendPermissionRequest(Bpuid bpuid, Connection3 connection);
    }

    /**
     * Handles unrestricted identities. One multipart reply carries the status, the user data and
     * the response passed on to callers.
     */
    private class V2AuthHandler implements ResponseCallback, AuthHandler {
        private final AuthRequest authRequest;

        public V2AuthHandler(AuthRequest authRequest) {
            this.authRequest = authRequest;
        }
        /**
         * Marks the request sent and takes a request id under the lock, then sends with the lock
         * released. The id is kept as sendToken for releaseConnection. REGISTER_REQUEST with this
         * handler as callback routes the reply to onResponse.
         */
        @Override
        public void sendRequest() {
            logger.fine("Sending V2 authorization protocol request");
            lock.lock();
            RequestId requestId = null;
            try {
                authQueue.markPending(this.authRequest);
                requestId = transport.createCorrelationId();
                authRequest.sendToken = requestId;
            } finally {
                lock.unlock();
            }

            ByteBuffer[] buffers = authRequest.payloadBuffers;
            for (ByteBuffer buffer : buffers) {
                buffer.rewind();
            }
            transport.sendRequestForceBuffered(
                    requestId,
                    authRequest.requestMessage,
                    authRequest.payloadBuffers,
                    null,
                    this,
                    RegisterMode.REGISTER_REQUEST,
                    authRequest.connection);
        }

        /**
         * Builds one AuthorizationRevoked element carrying the code and message, and sends it with
         * a single timestamp to each given request. Events go straight to eventSink rather than to
         * per-request queues. Called after the lock is released.
         */
        private void notifyRevoked(List<PendingRequest> pendingRequests, int errorCode, String message) {
            ElementImpl element = ElementFactory.create(
                authRequest.service.findEventDefinition("AuthorizationRevoked"), false);
            Element reasonElement = element.getElement("reason");
            reasonElement.setElement("code", errorCode);
            reasonElement.setElement("message", message);

                Long time = System.currentTimeMillis();
            for (PendingRequest pendingRequest : pendingRequests) {
                
                MessageImpl m = new MessageImpl(element, pendingRequest.correlationId, time);
                InternalEvent e = EventFactory.createSingleMessageEvent(EventType.AUTHORIZATION_STATUS, m);
                SubscriptionEventHandler.logEvent(authRequest.service.getEntitlementChecker(), e);
                assert(e.iterator().hasNext());
                eventSink.onEvent(e);
                  
            }
        }

        /**
         * Decides everything under the lock and delivers only after unlocking. It ignores
         * cancelled requests, filters by status, and parses the reply. A nonzero error code fails
         * the request: callers get a revocation if the identity was authorized, and otherwise the
         * raw response goes to the request in progress. On success, entitlements are always set,
         * but the identity is authorized, the response cached and everyone notified only when
         * issueUpdate holds. Always returns true.
         */
        @Override
        public boolean onResponse(
                ResponseStatus status,
                Message2 response,
                ByteBuffer buffer,
                RequestId tag) {

            // One-element out parameter that parseAuthResponse fills with the label-3 part, which
            // is later delivered or cached.
            ByteBuffer[] messageBuffer = new ByteBuffer[1];

            logger.log(Level.FINE, "%1$s --> response AUTHv2 result: %2$s correlationid: %3$s",
                new Object[]{this.authRequest.connection, status, this.authRequest.correlationId});

            boolean success = true;
            boolean issueUpdate = false;
            boolean wasAuthorized = false;
            int revocationReason = -1;
            PendingRequest next = null;
            // A snapshot taken under the lock, so delivery after unlocking walks a stable list.
            List<PendingRequest> authorized = new ArrayList<PendingRequest>();
            lock.lock();
            try {
                if (authRequest.cancelled) {
                    return true;
                }
                // Taken before shouldProcessResponse or the parse can change the queue state.
                issueUpdate = authQueue.canAuthorize(this);

                if (!shouldProcessResponse(status, response, this)) {
                    return true;
                }

                AuthorizationStatus authStatus = new AuthorizationStatus();
                ResolutionRequest userData = new ResolutionRequest();
                if (!parseAuthResponse(response, buffer, authStatus, userData, messageBuffer)) {
                    // parseAuthResponse has already failed the handler, completed it and started
                    // the next queued request.
                    logger.fine("Failed to parse V2 authorization response");
                    return true;
                }
                assert(authRequest.identity != null);
                IdentityState identityState = identityStates.getOrCreateState(authRequest.identity);
                authorized.addAll(identityState.getPendingRequests());
                // The error path forces issueUpdate so the failure is always announced.
                // removeRequest runs before completeHandler, and the next queued caller is sent
                // with the lock dropped.
                if (authStatus.getErrorCode() != 0) {
                    success = false;
                    issueUpdate = true;
                    if (authRequest.identity.isAuthorized()) {
                        wasAuthorized = true;
                        revocationReason = authStatus.getErrorCode();
                    }
                    next = identityStates.removeRequest(unwrapCorrelationId(authRequest.correlationId));
                    completeHandler(this);
                    lock.unlock();
                    try {
                        sendNextQueued(next, authRequest);
                    } finally {
                        lock.lock();
                    }
                }
                else {

                    if (issueUpdate) {
                        authRequest.identity.authorize();
                        if (authStatus.getAuthorizationToken().length > 0) {
                            authRequest.identity.setToken(
                                    authStatus.getAuthorizationTokenType(), 
                                    authStatus.getAuthorizationToken());
                        }
                    }
                    // Consumer entitlements come from the user data; both provider lists are set
                    // empty.
                    authRequest.identity.setEntitlements(
                            userData.getConsumerServices(),
                            userData.getConsumerEids(),
                            new ArrayList<Integer>(),
                            new ArrayList<Integer>());

                    // Records this connection as authorized for the identity. hasOption checks it
                    // in releaseConnection, the permission handler and onAuthorizationUpdate.
                    authRequest.identity.addOption(authRequest.connection, response);

                    // The handler keeps its connection assignment but leaves the attach-time
                    // batch, so a later reconnect can tell it apart.
                    authQueue.releaseHandler(this);

                    if (issueUpdate) {
                        identityState.setCachedResponse(new CachedResponse(
                            messageBuffer[0],
                            Event.EventType.RESPONSE,
                            authRequest.service,
                            authRequest.operation));
                        authRequest.cancelCallback();
                    }
                }
            } finally {
                lock.unlock();
            }
            // Event delivery happens here, after the finally block has released the lock.
            if(issueUpdate) {
                if(success) {
                    deliverToRequests(messageBuffer[0], authRequest.service, authRequest.operation, EventType.RESPONSE, authorized);
                }
                else if (wasAuthorized) {
                    notifyRevoked(authorized, revocationReason, String.format("Authorization request %1$s failed for connection %2$s",
                    authRequest.correlationId, authRequest.connection));
                }
                else {
                    deliverToRequest(messageBuffer[0], authRequest.service, authRequest.operation, EventType.RESPONSE, unwrapCorrelationId(authRequest.correlationId), authRequest.eventQueue);
                }
            }
            return true;
        }

        /**
         * Sorts parts by label: 1 is the status, 2 the user data, 3 the full response. An
         * IOException is only logged, and parsing then falls through to the completeness checks.
         * User data is required only when the status error code is 0. Any failure calls
         * failHandler, which completes the handler and starts the next caller, and returns false.
         * For example, labels 1 and 3 with error code 5 pass, while the same labels with error
         * code 0 fail with "Failed to parse user privileges;".
         */
        private boolean parseAuthResponse(
                Message2 message,
                ByteBuffer buffer,
                AuthorizationStatus status,
                ResolutionRequest userData,
                ByteBuffer[] fullMessage) {

            if (message.getPayloadType() != PayloadEncoding.MULTIPART) {
                logger.warning("Bad encoding for authorization response");
                failHandler(this, 1000, 
                      "Failed to decode AuthorizationResponse", 
                      "UNCLASSIFIED", null);
                return false;
            }
            
            boolean gotStatus = false;
            boolean gotUserData = false;
            boolean gotResponse = false;
            ByteBufferReader reader = new ByteBufferReader(buffer);
            MultipartReader mpReader = new MultipartReader(reader, (int)message.getPayloadLength());
            try {
                while (mpReader.isValid()) {
                    ByteBuffer partBuffer = mpReader.getPartBuffer();
                    switch (mpReader.getPartLabel()) {
                        case 1: {
                            ResponseDecoder.decode(new ByteBufferReader(partBuffer), status);
                            gotStatus = true;
                        } break;
                        case 2: {
                            ResponseDecoder.decode(new ByteBufferReader(partBuffer), userData);
                            gotUserData = true;
                        } break;
                        case 3: {
                            // duplicate gives the kept buffer its own position and limit, so the
                            // reader moving on does not disturb it.
                            fullMessage[0] = partBuffer.duplicate();
                            gotResponse = true;
                        } break;
                        default: {
                            logger.log(Level.WARNING,
                                    "Unknown authorization part label: %1$d",
                                    mpReader.getPartLabel());
                        }
                    }
                    mpReader.next();
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "IO error parsing V2 authorization response message", e);
            }

            String error = null;
            if (!gotStatus) {
                error = "Failed to parse token data;";
            }
            else if (status.getErrorCode() == 0 && !gotUserData) {
                error = "Failed to parse user privileges;";
            }
            else if (!gotResponse) {
                error = "No user response available;";
            }

            if(error != null) {
                logger.warning(error);
                failHandler(this, 1004, error, "UNCLASSIFIED", null);
                return false;
            }
            else {
                return true;
            }
        }

        /**
         * First sends the stored sendToken on the default connection, ignoring an IOException.
         * Then, only if the identity held this connection as an option, sends an encoded node
         * status of false on that connection with NO_REGISTER_REQUEST, so no reply is routed back.
         */
        @Override
        public void releaseConnection(Connection3 connection) {
            try {
                transport.sendOnDefaultConnection(authRequest.sendToken);
            }
            catch(IOException ignore) {}
            if (!authRequest.identity.hasOption(connection)) {
                return;
            }
            
            NodeStatusMessage message = new NodeStatusMessage();
            message.setNodeStatus(false);

            DataWriter writer = new DataWriter();
            try {
                MessageEncoder.encode(writer, message);
            } catch (Exception e) {
                assert(e.toString() == null);
            }

            int bufferSize = writer.size();
            ByteBuffer[] messageBuffer = writer.getBuffers();

            Message2 requestMessage = new Message2(
                    1236,
                    authRequest.operation.getOperationId().intValue());
            requestMessage.setPayloadType(PayloadEncoding.BER);
            requestMessage.setFlagBits((short) 16);
            requestMessage.setPayloadLength(bufferSize);
            EntryListPacket packet = new EntryListPacket(5);
    		packet.addEntry(0, packIds(authRequest.identity.getUserId(),0));
            requestMessage.addPacket(packet);

            RequestId requestId = transport.createCorrelationId();
            transport.sendRequestForceBuffered(requestId, requestMessage, messageBuffer,
                    null, null, RegisterMode.NO_REGISTER_REQUEST, connection);
            
        }

        @Override
        public AuthRequest getAuthRequest() {
            return authRequest;
        }

    }

    /**
     * Handles restricted identities. A final message of type 1228 ends the request. A message of
     * type 1058 adds the connection option and starts a permission request, and authorization is
     * completed later by PermissionHandler.
     */
    private class VcAuthHandler implements ResponseCallback, AuthHandler {
        private final AuthRequest authRequest;

        public VcAuthHandler(AuthRequest authRequest) {
            this.authRequest = authRequest;
        }
        @Override
        public void sendRequest() {
            logger.fine("Sending VC authorization protocol request");
            lock.lock();
            RequestId requestId = null;
            try {
                authQueue.markPending(this.authRequest);
                requestId = transport.createCorrelationId();
                authRequest.sendToken = requestId;
            } finally {
                lock.unlock();
            }
            ByteBuffer[] buffers = authRequest.payloadBuffers;
            for (ByteBuffer buffer : buffers) {
                buffer.rewind();
            }
            transport.sendRequestForceBuffered(
                    requestId,
                    authRequest.requestMessage,
                    authRequest.payloadBuffers,
                    null,
                    this,
                    RegisterMode.REGISTER_REQUEST,
                    authRequest.connection);
        }
        @Override
        public boolean onResponse(
                ResponseStatus status,
                Message2 response,
                ByteBuffer buffer,
                RequestId tag) {

            logger.log(Level.FINE, "%1$s --> response Auth VC result: %2$s correlationid: %3$s",
                    new Object[]{this.authRequest.connection, status, this.authRequest.correlationId.toString()});
            lock.lock();
            try {
                if (authRequest.cancelled) {
                    return true;
                }
                if (!shouldProcessResponse(status, response, this)) {
                    return true;
                }
                
                // Only final and partial replies go further; anything else is dropped and the
                // request stays outstanding.
                if (status != ResponseStatus.FINAL_RESPONSE && 
                    status != ResponseStatus.PARTIAL_RESPONSE)
                {
                    return true;
                }
                // Replies of other message types are logged and ignored, which also leaves the
                // request outstanding.
                if(response.getMessageType() != 1228 &&
                   response.getMessageType() != 1058) {
                    logger.log(Level.INFO, "Wrong message type (%1$d) for authorization response for V3",
                                response.getMessageType());
                    return true;
                }

                // Type 1228 always maps to RESPONSE. Type 1058 maps to RESPONSE when
                // partialResponsesEnabled is true and to PARTIAL_RESPONSE otherwise.
                EventType eventType;
                if (response.getMessageType() == 1228 ) {
                    eventType = EventType.RESPONSE;
                }
                else if (partialResponsesEnabled) {
                    eventType = EventType.RESPONSE;
                }
                else {
                    eventType = EventType.PARTIAL_RESPONSE;
                }

                CorrelationID correlationId = unwrapCorrelationId(authRequest.correlationId);
                assert(authRequest.identity != null);
                // For type 1228: an already authorized identity sends the response to every queued
                // caller, otherwise only the request in progress gets it, through its own queue.
                // The request is then removed and completed, and the next waiting caller is sent
                // with the lock dropped.
                if(response.getMessageType() == 1228) {
                    if (authRequest.identity.isAuthorized()) {
                        IdentityState identityState = identityStates.getOrCreateState(authRequest.identity);
                        List<PendingRequest> pendingReqs = new ArrayList<PendingRequest>();
                        pendingReqs.addAll(identityState.getPendingRequests());
                        lock.unlock();
                        try {
                            deliverToRequests(buffer, authRequest.service, authRequest.operation, 
                                eventType, pendingReqs);
                        } finally {
                            lock.lock();
                        }
                    }
                    else {
                        InternalEvent event = EventFactory.createEventWithInfo(eventType, correlationId,
                                        authRequest.service, buffer, authRequest.operation);
                        SubscriptionEventHandler.logEvent(authRequest.service.getEntitlementChecker(), event); 
                        lock.unlock();
                        try {
                            dispatchEvent(event, authRequest.eventQueue);
                        } finally {
                            lock.lock();
                        }
                    }
                    PendingRequest next = identityStates.removeRequest(correlationId);
                    completeHandler(this);
                    lock.unlock();
                    try {
                        sendNextQueued(next, authRequest);
                    } finally {
                        lock.lock();
                    }
                }
                else {
                    // For type 1058: the connection is recorded as an option before permissions
                    // are requested. The reply buffer and event type are held in PermissionHandler
                    // until the permission reply arrives.
                    assert(response.getMessageType() == 1058);
                    authRequest.identity.addOption(authRequest.connection, response);
                    assert(PlatformProxy.ProtocolVersion.PROTOCOL_V3 == transport.getProtocolVersion());
                    PermissionListener listener = new PermissionHandler(eventType, buffer);
                    assert(listener != null);
                    listener.sendPermissionRequest(this.authRequest.identity.getBpuid(), this.authRequest.connection);
                }
            }
            finally {
                lock.unlock();
            }
            return true;
        }

        /**
         * Only notifies the transport with sendToken; unlike the V2 handler, it sends nothing on
         * the connection itself.
         */
        @Override
        public void releaseConnection(Connection3 connection) {
            try {
                transport.sendOnDefaultConnection(authRequest.sendToken);
            }
            catch (IOException ignore) {}
        }

        @Override
        public AuthRequest getAuthRequest() {
            return authRequest;
        }

        /**
         * Carries the 1058 reply buffer and its event type from onResponse to handle, which
         * delivers them once permissions are known.
         */
        private class PermissionHandler implements MessageHandler, 
                                                   PermissionListener {
            private final EventType eventType;
            private final ByteBuffer buffer;

            public PermissionHandler(EventType eventType, ByteBuffer buffer) {
                this.eventType = eventType;
                this.buffer = buffer;
            }
            
            /**
             * Fills the PermissionRequest with the user and application names taken from the
             * identity's Bpuid. It is sent through requestSender.recordFailover on the same
             * connection with a new CorrelationID, and this object receives the reply in handle.
             */
            @Override
            public void sendPermissionRequest(Bpuid bpuid, Connection3 connection)
            {
                PermissionRequest request = new PermissionRequest();
                request.initialize();
                AppServiceInfo appInfo = request.getAppInfo();
                appInfo.setUserName(bpuid.getUserName());
                appInfo.setAppName(bpuid.getAppName());

                if(logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "%1$s <-- V3 PermissionRequest: %2$s",
                        new Object[]{authRequest.connection, MessageFormatter.format(request)});
                }
                CorrelationID pid = new CorrelationID();
                requestSender.recordFailover(this, authRequest.identity, request, pid, null, null, 
                                             (short) 1214, 14871, 
                                             null, connection);
                return;
            }

            /**
             * Ignores the reply when the request was cancelled or the connection option has gone.
             * Selection 0 sets consumer and provider entitlements from the first permission list
             * item; selection 2 and any other value count as failure. A failure goes through
             * failHandler with code 1016. On success, if canAuthorize allows it, the identity is
             * authorized, every queued caller gets the stored buffer and the response is cached.
             * releaseHandler runs after any success.
             */
            @Override
            public void handle(
                ResponseStatus status,
                Message2 response,
                ByteBuffer messagePayload)
            {

                boolean permissionFailure = true;
                String message = null;
                PermissionResponse permResponse = null;

                lock.lock();
                try {
                    if (authRequest.cancelled) {
                        logger.fine("Authorization request is cancelled,  ignoring permission response");
                        return;
                    }
                    if (!authRequest.identity.hasOption(authRequest.connection)) {
                        logger.fine("Authorization is revoked,  ignoring permission response");
                        return;
                    }

                    permissionFailure = true;
                    if (status == ResponseStatus.FINAL_RESPONSE 
                        || status == ResponseStatus.PARTIAL_RESPONSE ) {
                        permResponse = new PermissionResponse();
                        ByteBufferReader reader = new ByteBufferReader(messagePayload);
                        try {
                            ResponseDecoder.decode(reader, permResponse); 
                            permissionFailure = false;
                        } catch (IOException ex) {
                            logger.log(Level.FINE, "Failed to decode permission response (IOE)!", ex);
                        } catch (RuntimeException ex) {
                            logger.log(Level.FINE, "Failed to decode permission response (RTE)!", ex);
                        }
                    }
                    else {
                        message = String.format("Permission request failed. Response type = %1$s", status);
                        logger.severe(message);
                    }

                    if (!permissionFailure) {
                        if(logger.isLoggable(Level.FINER)) {
                            logger.log(Level.FINER, "%1$s --> V3 Permission Response: %2$s",
                                        new Object[]{authRequest.connection, MessageFormatter.format(permResponse)});
                        }
                        switch (permResponse.getSelectionId()) {
                            case 0: {
                                
                                ArrayList<ResolutionRequest> list = permResponse.getPermissionList().getItems();
                                authRequest.identity.setEntitlements(
                                    list.get(0).getConsumerServices(),
                                    list.get(0).getConsumerEids(),
                                    list.get(0).getProviderServices(),
                                    list.get(0).getProviderEids());
                                break;
                            }
                            case 2: {
                                message = String.format(
                                    "Permission Response error information: %1$s", 
                                    permResponse.getErrorInfo());
                                logger.warning(message);
                                permissionFailure = true;
                                break;
                            }
                            default: {
                                message = String.format("Wrong permission response! selection = %1$d",
                                            permResponse.getSelectionId());
                                logger.warning(message);
                                permissionFailure = true;
                                break;
                            }
                        }
                    }

                    if (permissionFailure) {
                        failHandler(VcAuthHandler.this, 1016, 
                                message, "UNCLASSIFIED", null);
                        return;
                    }

                    // The permission reply arrives after the response and can find siblings still
                    // in flight, so the check runs here rather than in onResponse.
                    boolean canAuthorize = authQueue.canAuthorize(VcAuthHandler.this);
                    if (canAuthorize) {
                       authRequest.identity.authorize();
                        IdentityState identityState = identityStates.getOrCreateState(authRequest.identity);
                        List<PendingRequest> pendingReqs = new ArrayList<PendingRequest>();
                        pendingReqs.addAll(identityState.getPendingRequests());
                        lock.unlock();
                        try {
                            deliverToRequests(buffer, authRequest.service, authRequest.operation, 
                                eventType, pendingReqs);
                        } finally {
                            lock.lock();
                        }
                        identityState.setCachedResponse(new CachedResponse(buffer,  eventType, 
                            authRequest.service, authRequest.operation));
                    }
                    authQueue.releaseHandler(VcAuthHandler.this);

                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Holds the original request context while tokenCloner works, so the result can be turned into
     * per-platform requests.
     */
    private class TokenCloneCallback implements TokenCallback {
        RequestWrapper request;
        UserHandleImpl identity;
        CorrelationID correlationId;
        EventQueue2 eventQueue;
        CorrelationAddListener callback;
        public TokenCloneCallback(RequestWrapper request, UserHandleImpl identity, CorrelationID correlationId,
                                  EventQueue2 eventQueue, CorrelationAddListener callback) {

            this.request = request;
            this.identity = identity;
            this.correlationId = correlationId; 
            this.eventQueue = eventQueue;
            this.callback = callback;
        }
        /**
         * Checks the token count first. Removal from pendingClones acts as the gate: if the
         * request was cancelled or already failed, the result is ignored. Each token then becomes
         * a new RequestWrapper with only the token set, and the set goes to sendToConnections,
         * which takes the lock itself. For example, a platform count of 2 with tokens a and b
         * gives two requests with composite indices 0 and 1.
         */
        @Override
        public void onSuccess(List<String> tokens) {
            int tokenCount = tokens.size();
            logger.log(Level.INFO, "Cloned %1$d tokens for auth request with CID %2$s", 
                new Object[]{tokenCount, correlationId});

            int expectedTokenCount = transport.getPlatformCount();
            // A count other than the platform count drops the tokens, and the request fails as
            // when the cloning itself fails.
            if (tokenCount != expectedTokenCount)
            {
                logger.log(Level.WARNING, "Token cloning returned only %1$d tokens, expected %2$d; tokens will be ignored.",
                    new Object[]{tokenCount, expectedTokenCount});
                // The pendingClones entry is still present here, so onFailure passes its gate and
                // reports the failure to the caller.
                onFailure(correlationId, 1016, "Token cloning returned " + tokenCount
                    + " tokens, expected " + expectedTokenCount, "TokenGenerator", "UNCLASSIFIED", null);
				assert(tokenCount == expectedTokenCount); 
                return;
            }

            lock.lock();
            try {
                if(null == pendingClones.remove(correlationId)) {
                    logger.log(Level.INFO, "No pending clone request for CID %1$s,clone result ignored.",
						new Object[]{correlationId});
                   return;
                }
            }
            finally {
                lock.unlock();
            }

            List<RequestWrapper> requests = new ArrayList<RequestWrapper>(tokenCount);
            for (int i = 0; i < tokenCount; ++i) {
                RequestWrapper request1 = new RequestWrapper(request.service(), request.getOperationImpl());
                request1.set(tokenName, tokens.get(i));
                requests.add(request1);
            }
            sendToConnections(requests, identity, correlationId, eventQueue, callback); 
        }

        /**
         * Reports against the caller's correlationId field, not cloneId. After the gate, a
         * RequestFailure event goes to the caller's queue, then the request leaves the identity
         * queue and the next waiting caller is sent directly through sendAuthorizationRequest,
         * with the lock not held.
         */
        @Override
        public void onFailure(
                CorrelationID cloneId,
                int code,
                String message,
                String source,
                String category,
                String subcategory) {
            logger.log(Level.WARNING, "Error while cloning tokens for auth request with CID %1$s: %2$s",
                new Object[]{correlationId, message});

            lock.lock();
            try {
                if(null == pendingClones.remove(correlationId)) {
                    logger.log(Level.FINE, "No pending clone request for CID %1$s,error ignored.",
						new Object[]{correlationId});
                   return;
                }
            }
            finally {
                lock.unlock();
            }

            InternalEvent event = AdminEventsUtil.createRequestStatusEvent (
                getSessionContext(),
                requestFailureName,
                source,
                code,
                category,
                "Error getting additional tokens for session: " + message,
                subcategory,
                correlationId,
                null); 

            assert (event != null);

            dispatchEvent(event, this.eventQueue);
            PendingRequest next;
            lock.lock();
            try {
                next = identityStates.removeRequest(unwrapCorrelationId(correlationId));
            } finally {
                lock.unlock();
            }
            if (next != null) {
                sendAuthorizationRequest(next.getRequest(), identity, 
                    next.getCorrelationId(),  next.getEventQueue(), 
                    next.getCallback());
            }
        }
    }

    /**
     * Keeps the clone request's own id, so cancelAuthRequest can cancel it through
     * tokenCloner.cancel.
     */
    private class PendingClone {
        private final CorrelationID originalCorrelationId;
        private final CorrelationID cloneCorrelationId;
        private final CorrelationAddListener callback;

        public PendingClone(CorrelationID originalCorrelationId,
                            CorrelationID cloneCorrelationId,
                            CorrelationAddListener callback) {
            this.originalCorrelationId = originalCorrelationId;
            this.cloneCorrelationId = cloneCorrelationId;
            this.callback = callback;
        }

        public CorrelationID getCloneCorrelationId() {
            return cloneCorrelationId;
        }
        
    }

    /**
     * Must be called with the lock held. Dispatches a RequestFailure event carrying the caller's
     * unwrapped id to the caller's queue, with the lock released. It then completes the handler
     * and its siblings, removes the caller from the identity queue, and sends the next waiting
     * caller unlocked.
     */
    private void failHandler(AuthHandler handler, int code, String message, String type, String subcategory) {
        AuthRequest authRequest = handler.getAuthRequest();
        InternalEvent event = AdminEventsUtil.createRequestStatusEvent(
                getSessionContext(),
                requestFailureName,
                "AuthorizationManager",
                code,
                type,
                message,
                subcategory,
                AuthorizationManager.unwrapCorrelationId(authRequest.correlationId),
                null); 
        assert (event != null);
        lock.unlock();
        try {
            dispatchEvent(event, authRequest.eventQueue);
        } finally {
            lock.lock();
        }

        completeHandler(handler);
        PendingRequest next = identityStates.removeRequest(AuthorizationManager.unwrapCorrelationId(authRequest.correlationId));
        if (next != null) {
            lock.unlock();
            try {
                sendNextQueued(next, authRequest);
            } finally {
                lock.lock();
            }
        }
    }

    /**
     * Puts the identity id in the high 32 bits and the authorization id in the low 32 bits. For
     * example, packIds(5, 3) = 5 · 2^32 + 3 = 21474836483.
     */
    private static long packIds(int identityId, int authId) {
        long identityIdLong = (long)identityId;
        long authIdLong = (long)authId;

    long result;
    result  = identityIdLong << Integer.SIZE;
    result |= authIdLong;

    return result;
    }
    /**
     * Shifts the high half down and truncates it to an int, so 21474836483 gives 5.
     */
    private static int getIdentityId(long packedIds) {
        long bits = packedIds >> Integer.SIZE;
        return (int)(bits & 0xFFFFFFFF);
    }

    /**
     * Keeps the low 32 bits, so 21474836483 gives 3.
     */
    private static int getAuthId(long packedIds) {
        return (int)(packedIds & 0xFFFFFFFF);
    }

    private static SessionContext getSessionContext() {
        return AdminEventsUtil.getAdminSchema().getSession();
    }

    /**
     * Replays a queued caller through the public entry point. The in-progress slot was cleared
     * first, so enqueueRequest returns true and the caller becomes the request in progress, while
     * its existing list entry is matched by reference and not added twice.
     */
    void sendPending(PendingRequest pending, UserHandleImpl userHandle) {
        sendAuthorizationRequest(pending.getRequest(), userHandle,
                pending.getCorrelationId(), pending.getEventQueue(),
                pending.getCallback());
    }

    /**
     * Any validation failure reports the id through callback.onAdd before throwing
     * IllegalArgumentException, and the finally block still releases the lock. Only operations
     * whose isDeprecated() returns true pass the second check.
     */
    public void sendAuthorizationRequest(RequestWrapper request,
                           UserHandleImpl identity,
                           CorrelationID correlationId,
                           EventQueue2 eventQueue,
                           CorrelationAddListener callback) 
                           throws IllegalArgumentException {
        assert(request != null);
        ServiceImpl service = (ServiceImpl) request.service();
        assert(service != null);
        assert(correlationId != null);
        assert(callback != null);

        logger.log(Level.FINE, "Sending authorization request with cid %1$s to: %2$s",
                new Object[]{ correlationId, service.name() });

        lock.lock();
        try {
            OperationImpl operation = request.getOperationImpl();
            if (operation == null) {
                callback.onAdd(correlationId);
                throw new IllegalArgumentException(
                      "Attempt to send an invalid request");
            }
            if (!operation.isDeprecated()) {
                assert(operation.isDeprecated());
                callback.onAdd(correlationId);
                throw new IllegalArgumentException(
                      String.format(
                      "Attempt to send authorization request for non " +
                      "authorization operation '%1$s' on service '%2$s'",
                      operation.name(),
                      service.name()));
            }

            if (identity == null || !identityManager.isRegistered(identity))
            {
                assert(identity != null);
                callback.onAdd(correlationId);
                throw new IllegalArgumentException(
                        "Attempt to send authorization request with an invalid Identity");
            }                

            PendingRequest pendingRequest = new PendingRequest(request, correlationId, eventQueue, callback); 
            boolean isAuthRequest = identityStates.enqueueRequest(identity, pendingRequest);

            // An already authorized identity gets the cached response straight away if one exists,
            // and no request is sent. The caller stays queued, so later updates and revocations
            // also reach it.
            if (identity.isAuthorized()) {
                assert(!isAuthRequest);
                CachedResponse cachedResponse = identityStates.getOrCreateState(identity).getCachedResponse();
                if (cachedResponse != null) {
                    InternalEvent event = EventFactory.createEventWithInfo(
                        cachedResponse.getEventType(),
                        pendingRequest.getCorrelationId(),
                        cachedResponse.getService(),
                         cachedResponse.getBuffer(),
                         cachedResponse.getOperation());
                    
                    logger.log(Level.INFO, "Immediate success delivered for correlation ID: %1$s (identity already authorized)",
                      new Object[]{correlationId});

                    lock.unlock();
                    try {
                        dispatchEvent(event, pendingRequest.getEventQueue());
                    } finally {
                        lock.lock();
                    }
                }
                return;
            }

            // Callers that are not in progress just wait for the outcome of the request that is.
            if (!isAuthRequest) {
                return;
            }

            // Operation id 99 makes the identity unrestricted, so createAuthHandler picks
            // V2AuthHandler; any other id picks VcAuthHandler.
            identity.setRestricted (operation.getOperationId().intValue() != 99);

            Element authRequest = request.asElement();
            int tokenCount = transport.getPlatformCount();
            // With a token element, one token per platform is cloned asynchronously and
            // pendingClones is keyed by the caller's id. Without one, the original request is
            // always sent, plus platform count minus one copies carrying only the client id and IP
            // address when those are present. emrsId is preferred over uuid when both exist. For
            // example, a platform count of 3 with ipAddress and uuid gives three requests.
            if (authRequest.hasElement(tokenName, true)) {
                String token = authRequest.getElementAsString(tokenName);
                CorrelationID cid = new CorrelationID();

                PendingClone pendingClone = new PendingClone(correlationId, cid, callback);
                pendingClones.put(correlationId, pendingClone);
                TokenCloneCallback cb = new TokenCloneCallback(request, identity, correlationId, eventQueue, callback);
                tokenCloner.cloneToken(token, tokenCount, cid, cb);
            }
            else {
                List<RequestWrapper> requests = new ArrayList<RequestWrapper>();
                requests.add(request);

                if (authRequest.hasElement(ipAddressName, true) &&
                   (authRequest.hasElement(emrsIdName, true) || 
                    authRequest.hasElement(uuidName, true))) {
                    Name clientIdName = authRequest.hasElement(emrsIdName, true) ? emrsIdName : uuidName;
                    String clientId = authRequest.getElementAsString(clientIdName); 
                    String ipAddress = authRequest.getElementAsString(ipAddressName);

                    for (int i = 1; i < tokenCount; ++i) {
                        RequestWrapper replicatedRequest = new RequestWrapper(request.service(), request.getOperationImpl());
                        replicatedRequest.set(clientIdName, clientId);
                        replicatedRequest.set(ipAddressName, ipAddress);
                        requests.add(replicatedRequest);
                    }    
                }
                sendToConnections(requests, identity, correlationId, eventQueue, callback);
            }

        } finally {
            lock.unlock();
        }
    }

   /**
    * Wraps each request's id as CompositeCorrelationId(mainCid, index) and builds its AuthRequest,
    * which encodes it, with a handler type taken from identity.isRestricted(). The whole group is
    * registered, then only handlers that got a connection are sent; the rest wait for
    * onConnectionUp.
    */
   private void sendToConnections(List<RequestWrapper> requests, 
             UserHandleImpl identity, CorrelationID mainCid, EventQueue2 eventQueue, CorrelationAddListener callback) {
        lock.lock();
        try {
            int index = 0;
            List<AuthHandler> handlers = new ArrayList<AuthHandler>();
            for (RequestWrapper request : requests) {
                CorrelationID cid = new CorrelationID(new CompositeCorrelationId(mainCid, index++));
                AuthRequest authRequest = new AuthRequest(request, identity, cid, eventQueue, callback);
                handlers.add(createAuthHandler(identity.isRestricted(), authRequest));
            }

            authQueue.enqueueGroup(handlers);

            for(AuthHandler handler : handlers) {
                if (null == handler.getAuthRequest().connection) {
                    logger.fine("No connection is available for this authorization request. It may be because there are no connections or all connections are authorized for this identity.");
                    continue;
                }

                logger.log(Level.FINE, "%1$s <-- request %2$s correlationid: %3$s",
                    new Object[]{handler.getAuthRequest().connection, handler.getAuthRequest().request.getRootElement(), mainCid});
                handler.sendRequest();
                SubscriptionEventHandler.logCorrelation(((ServiceImpl )handler.getAuthRequest().request.service()).getEntitlementChecker(), handler.getAuthRequest().correlationId, "send authorization request");
            }
        } finally {
            lock.unlock();
        }
   } 

    /**
     * Looks up the caller by reference. For an authorized identity, the driving authorization
     * request is cancelled only when no other caller still waits. For an unauthorized identity,
     * cancelling the request in progress also cancels its authorization and promotes the head of
     * the remaining queue, which is sent with the lock dropped. The cancelled caller's callback
     * fires either way.
     */
    public void cancelRequest(CorrelationID correlationId) {
        lock.lock();
        try {
            IdentityState identityState =identityStates.stateByCorrelationId.get(correlationId);
            if(identityState == null) {
                return;
            }
            PendingRequest pendingRequest = identityState.removePendingRequest(correlationId);
            if(pendingRequest == null) {
                return;
            }

            if (identityState.getIdentity().isAuthorized()) {
                if (identityState.getPendingRequests().isEmpty()) {
                    cancelAuthRequest(identityState.getCorrelationId());
                    identityState.setCorrelationId(null);
                }
                pendingRequest.getCallback().onAdd(correlationId);
                identityStates.stateByCorrelationId.remove(correlationId);
                return;
            }

            boolean wasBlocking = false;
            if (identityState.getCorrelationId() == correlationId) {
                 cancelAuthRequest(correlationId);
                 identityState.setCorrelationId(null);
                wasBlocking = true;
            }
            pendingRequest.getCallback().onAdd(correlationId);
            identityStates.stateByCorrelationId.remove(correlationId);
            if (wasBlocking && !identityState.getPendingRequests().isEmpty()) {
                PendingRequest next = identityState.getPendingRequests().get(0);
                lock.unlock();
                try {
                    sendPending(next, identityState.getIdentity());
                } finally {
                    lock.lock();
                }
                logger.log(Level.INFO, "Authorization request %1$s cancelled - now sending queued user request %2$s",
                    new Object[]{correlationId, next.getCorrelationId()});
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * While a clone is outstanding, only the clone is cancelled, since no handlers exist yet.
     * Otherwise the handler is looked up by the plain id, then by the first copy's composite id,
     * and its whole sibling group is cancelled; if nothing is found, the cancel is only logged.
     */
    private void cancelAuthRequest(CorrelationID correlationId) {
        logger.log(Level.FINE, "Canceling auth request with CID %1$s", correlationId);
        PendingClone pendingClone = pendingClones.remove(correlationId);
        if (null != pendingClone) {
            CorrelationID cid = pendingClone.getCloneCorrelationId();
            logger.log(Level.FINE, "Canceling pending clone token request (CID %1$s)", cid);
            List<CorrelationID> list = new LinkedList<CorrelationID>();
            list.add(cid);
            tokenCloner.cancel(list, null);
            assert ((null == authQueue.getHandler(correlationId)) 
                && null == authQueue.getHandler(new CorrelationID (new CompositeCorrelationId(correlationId, 0))));
        }
        else {
            AuthHandler currentHandler = authQueue.getHandler(correlationId);
            if(currentHandler == null) {
                CorrelationID cid = new CorrelationID(new CompositeCorrelationId(correlationId, 0));
                currentHandler = authQueue.getHandler(cid);
                if(currentHandler == null) {
                   logger.log(Level.INFO, "No authorization request pending with CID %1$s. Cancel request ignored.", correlationId);
                   return;
                }
            }
            List<AuthHandler> handlerGroup = authQueue.getGroup(currentHandler);
            if (handlerGroup != null) {
                for (AuthHandler handler : handlerGroup) {
                    cancelHandler(handler);
                }
            }
            else {
                cancelHandler(currentHandler);
            }
        }
    }

    /**
     * A handler that was only waiting is just dropped from the queue. One that held a connection
     * also releases it, loses that connection's option and is marked cancelled, so late replies
     * are ignored.
     */
    private void cancelHandler(AuthHandler handler) {
        lock.lock();
        AuthRequest request = handler.getAuthRequest();
        try {
            Connection3 connection = authQueue.removeHandler(request);
            if (connection == null) {
                return;
            }
            handler.releaseConnection(connection);
            request.identity.removeOptionAndDeauthorize(connection);
            request.cancelled = true;
            
        } finally {
            lock.unlock();
        }
    }

    /**
     * Attaches the connection and sends each handler it was given. With nothing to send, the
     * listener is flushed at once, because ConnectionSlot.removeHandler flushes only when a
     * non-empty batch drains.
     */
    public void onConnectionUp(Connection3 connection, FlushTarget listener) {
        logger.log(Level.INFO, "AuthorizationManager connectionUp (%1$s)", connection);
        lock.lock();
        try {
            List<AuthHandler> handlersToSend = authQueue.attachConnection(connection, listener);
            if (handlersToSend.isEmpty()) {
                logger.info("Nothing to authorize. No pre-loaded authorization requests.");
                listener.flush();
                return;
            }    
            for(AuthHandler handler : handlersToSend) {
                logger.log(Level.FINE, "%1$s  --> request on connection up. CorrelationId: %2$s",
                           new Object[]{connection, handler.getAuthRequest().correlationId});
                handler.sendRequest();                 
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only moves this connection's handlers back to waiting; they are resent when some connection
     * comes up.
     */
    public void connectionDown(Connection3 connection) {
        logger.log(Level.INFO, "AuthorizationManager connectionDown (%1$s)", connection);
        lock.lock();
        try {
            authQueue.detachConnection(connection);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called under the lock. IO_ERROR drops the connection option and requeues the handler without
     * reporting a failure. TIMEOUT, AUTH_FAILURE and ERROR_COMM fail the handler. Any other status
     * passes, except that an unrestricted identity also requires message type 1228. Returns true
     * only when the response should be processed.
     */
    private boolean shouldProcessResponse(ResponseStatus status,
            Message2 message, AuthHandler handler) {

        AuthRequest request = handler.getAuthRequest();
        switch (status) {
            case IO_ERROR:
                logger.fine("Authorization failed with IO_ERROR, put it back in available list.");
                if (request.connection != null) {
                    request.identity.removeOption(request.connection);
                }
                authQueue.detachAuth(request);
                return false;

            case TIMEOUT:
            case AUTH_FAILURE:
            case ERROR_COMM:
                logger.fine("Authorization failed (likely due to backend timeout)");
                failHandler(handler, 1000, 
                        "Authorization request failed likely due to backend timeout", 
                        "UNCLASSIFIED", null);
                return false;
            default:
            {
                if (!request.identity.isRestricted()
                        && (message.getMessageType() != 1228)) {
                    logger.log(Level.SEVERE,
                            "Wrong message type (%1$d) for " + "authorization response",
                            message.getMessageType());
                    failHandler(handler, 1000, 
                        "Received authorization response with wrong message type",
                        "UNCLASSIFIED",
                        null);
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * The group is read before removeHandler because removeHandler deletes this handler's group
     * mapping. The connection passed to removeOptionAndDeauthorize is null for a handler that was
     * waiting. The callback runs unlocked, and then every sibling is cancelled.
     */
    private void completeHandler(AuthHandler handler) {
        List<AuthHandler> handlerGroup = authQueue.getGroup(handler);
        AuthRequest request = handler.getAuthRequest();
        Connection3 connection = authQueue.removeHandler(request);
        request.identity.removeOptionAndDeauthorize(connection);
        request.cancelCallbackUnlocked();

        if (handlerGroup != null) {
            for (AuthHandler anotherHandler : handlerGroup) {
                if (anotherHandler != handler) {
                    cancelHandler(anotherHandler);
                }
            }
        }
     }

    /**
     * Restricted identities get the VC protocol handler; all others get V2.
     */
    private AuthHandler createAuthHandler(boolean restricted, AuthRequest authRequest) {
        if (restricted) {
            return new VcAuthHandler(authRequest);
        }
        return new V2AuthHandler(authRequest);
    }

    /**
     * Each queued caller gets its own event, built for its correlation id and queue from the same
     * buffer.
     */
    private void deliverToRequests(ByteBuffer buffer, ServiceImpl service, OperationImpl operation, EventType eventType, List<PendingRequest> pendingRequests) {
        for (PendingRequest pending : pendingRequests) {
            deliverToRequest(buffer, service, operation, eventType, pending.getCorrelationId(), pending.getEventQueue());
        }
    }

    private void deliverToRequest(ByteBuffer buffer, ServiceImpl service, OperationImpl operation, EventType eventType, CorrelationID correlationId, EventQueue2 eventQueue) {
        InternalEvent event = EventFactory.createEventWithInfo(
                eventType, correlationId, service, buffer, operation);
        SubscriptionEventHandler.logEvent(service.getEntitlementChecker(), event);
        dispatchEvent(event, eventQueue);
    }

    /**
     * Handles unsolicited updates for an identity on one connection; the parameter named Session
     * is that connection. The payload is parsed before locking. Case 0 revokes: the caller is
     * removed, the handler completed and the identity cleared, and the next caller is sent later.
     * Case 1 replaces or merges consumer entitlements. Other cases return without notifying
     * anyone.
     */
    public void onAuthorizationUpdate(Message2 authUpdate, ByteBuffer buffer, Connection3 Session) {
        logger.log(Level.FINE, "Received V2 Authorization update for requestId: %1$d",
            authUpdate.getRequestId());
     
        if (authUpdate.getPayloadType() != PayloadEncoding.MULTIPART) {
            logger.warning("Bad encoding for authorization update");
            return;
        }
        AuthorizationFailure authFailure = new AuthorizationFailure();
        ByteBuffer updateBuffer = extractUpdateBuffer(buffer, (int)authUpdate.getPayloadLength(), authFailure);

        lock.lock();
        try {
            // Any negative value is one of the failure codes from getIdentityAndAuthIds.
            long ids = getIdentityAndAuthIds(authUpdate);
            if (ids < 0) {
                logger.severe("Error in getting identity and authId");
                return;
            }
            int identityId = getIdentityId(ids);
            int authId = getAuthId(ids);
            UserHandleImpl identity = identityManager.getUserHandle(identityId);
            if (identity == null) {
                logger.log(Level.WARNING, "Failed to find identity or auth info for identity: %1$d authId: %2$d", 
                    new Object[]{identityId, authId});
                return;
            }
            // Updates for a connection that this identity does not hold as an option are dropped
            // silently.
            if (!identity.hasOption(Session)) {
                return;
            }
            AuthRequest request = authQueue.findAuth(identityId, Session);
            if (request == null) {
                logger.log(Level.WARNING, "Failed to find identity or auth info for identity: %1$d ctx: %2$s", 
                    new Object[]{identityId, Session});
                return;
            }
            boolean issueFailure = false;
            List<PendingRequest> authorized = new ArrayList<PendingRequest>();
            PendingRequest next = null;
            authorized.addAll(identityStates.getOrCreateState(identity).getPendingRequests());
            AuthorizationUpdate authUpdateInfo = authFailure.getAuthUpdateInfo();
            switch (authUpdateInfo.getSelectionId())

            {
                case 0: {
                    ResolutionFailure revoked = authUpdateInfo.getRevokedValue();
                    if (revoked != null) {
                        logger.log(Level.INFO, "Authorization revoked code: %1$d bpuid: %2$d", 
                            new Object[]{revoked.getReason(), revoked.getBpuid()});
                    }
                    issueFailure = true;
                    next = identityStates.removeRequest(unwrapCorrelationId(request.correlationId));
                    AuthHandler requestHandler = authQueue.getHandler(request.correlationId);
                    completeHandler(requestHandler);
                    identity.clear();
                } break;
                case 1: {
                    ResolutionUpdate permissionListUpdate = authUpdateInfo.getPermissionChangedValue();
                    if (permissionListUpdate == null) {
                        logger.warning("Bad privilege update received");
                        break;
                    } 

                    if (permissionListUpdate.removeAll()) {

                        identity.setEntitlements(
                                    permissionListUpdate.getConsumeServices(),
                                    permissionListUpdate.getConsumeEids(),
                                    null,
                                    null);
                    } 
                    else {
                        identity.updateEntitlements(
                              permissionListUpdate.getConsumeServices(), 
                              permissionListUpdate.getConsumeEids(),
                              null,
                              null);
                    }
                } break;
                default: {
                    logger.warning("Unhandled authorization update");
                    return;
                }
            }

            // When the update has a label-3 part, each queued caller gets a partial
            // AUTHORIZATION_STATUS event carrying the update's error code, sent straight to
            // eventSink.
            if (updateBuffer != null) {
                for (PendingRequest authorizedRequest : authorized) {
                    InternalEvent event = EventFactory.createPartialEvent(
                            EventType.AUTHORIZATION_STATUS,
                            authorizedRequest.getCorrelationId(),
                            request.service,
                            updateBuffer,
                            authFailure.getErrorCode());
                    SubscriptionEventHandler.logEvent(request.service.getEntitlementChecker(), event);
                    eventSink.onEvent(event);
                }
            } else {
                logger.fine("Authorization update with no user update data");
            }

            if (issueFailure && next != null) {
                lock.unlock();
                try {
                    sendNextQueued(next, request);
                } finally {
                    lock.lock();
                }
                logger.log(Level.INFO, "Authorization request %1$s failed - now sending queued user request %2$s", 
                    new Object[]{request.correlationId, next.getCorrelationId() });
             } 
        } finally {
            lock.unlock();
        }
        return;
    }

    /**
     * Part label 1 is decoded into status and label 3 is returned; other labels are skipped. A
     * missing status is only logged. Returns null when no label-3 part exists.
     */
    private ByteBuffer extractUpdateBuffer(ByteBuffer buffer,
            int payloadLength, AuthorizationFailure status) {
        boolean foundStatus = false;
        ByteBuffer partBuffer = null;
        ByteBuffer updateBuffer = null;
        ByteBufferReader reader = new ByteBufferReader(buffer);
        MultipartReader mpReader = new MultipartReader(reader, payloadLength);
        while (mpReader.isValid()) {
            switch (mpReader.getPartLabel()) {
            case 1: {
                try {
                    partBuffer = mpReader.getPartBuffer();
                    ResponseDecoder.decode(new ByteBufferReader(partBuffer), status);
                    foundStatus = true;
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Failed to decode authorization update", e);
                }
            }
                break;
            case 3: {
                partBuffer = mpReader.getPartBuffer();
                updateBuffer = partBuffer;
            }
            }
            mpReader.next();
        }
        if (!foundStatus) {
            logger.warning("Invalid authorization update");
        }
        return updateBuffer;
    }

    // Returns the packed identity and authorization ids, or a negative value on failure.
    private long getIdentityAndAuthIds(Message2 update) {
        long identityIdAddr;
        RawPacket destAddrPacket = update.getOption(6);
        if (null == destAddrPacket) {
            logger.warning("Failed to find destination address option");
            // Each failed step returns a different code from -1 to -4; callers only test for a
            // negative value.
            return -1;
        }
        EntryListPacket pktAddr = null;
        try {
            pktAddr = new EntryListPacket(destAddrPacket);
        } catch (IOException e) {
            logger.warning("Failed to stream in dest address");
            return -2;
        }
        // Only the last entry of the destination list is used; its value is the packed pair that
        // getIdentityId and getAuthId split.
        EntryListPacket.Entry identityIdEntry = pktAddr.removeLastEntry();
        if (null == identityIdEntry) {
            logger.warning("Failed to get application address");
            return -3;
        } else {
            identityIdAddr = identityIdEntry.getValue();
            if (identityIdAddr < 0) {
                logger.warning("Bad identity and authorization ids");
                return -4;
            }
            return identityIdAddr;
        }
    }
}
