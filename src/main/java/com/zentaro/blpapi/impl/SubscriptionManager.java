/*
 * Tracks which connections subscribe to which topics in a provider session and routes published
 * ticks to those connections. Subscribe, unsubscribe and resubscribe requests arrive as encoded
 * payloads, are decoded, and are answered with one response per topic. Subscriptions are resolved
 * on a task queue keyed by service and then recorded in two maps, guarded by a read-write lock,
 * that index the same subscriptions by topic and by connection. publishTicks caches each tick and
 * writes it into one encoder per subscribed connection before sending; a recap tick goes only to
 * the connection its pending recap names. Per-service control-topic state lists the available
 * topics and the connections that get availability broadcasts as topics become ready or are
 * removed. Status messages for subscribe, activate, deactivate, unsubscribe and recap go to the
 * event dispatcher.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.impl.TopicString.QualifiedTopic;
import com.zentaro.blpapi.impl.TopicString.TopicStrings;
import com.zentaro.blpapi.impl.TopicString.UtsTopic;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each map field below is read or changed only while stateLock is held, in read mode for
 * publishing and in write mode everywhere else.
 */
public class SubscriptionManager {

    private static final Name TOPIC_SUBSCRIBED_NAME = Name.getName("TopicSubscribed");
    private static final Name TOPIC_UNSUBSCRIBED_NAME = Name.getName("TopicUnsubscribed");
    private static final Name TOPIC_ACTIVATED_NAME = Name.getName("TopicActivated");
    private static final Name TOPIC_DEACTIVATED_NAME = Name.getName("TopicDeactivated");
    private static final Name TOPIC_RECAP_NAME = Name.getName("TopicRecap");
    /**
     * Flag bits for the extended header that every event encoded here carries; of these fields,
     * only the sequence number is ever set in this class.
     */
    private static final int SEQUENCE_INFO_FIELDS = E2Framing.E2FieldFlag.E2_FIELD_SEQNO.value() |
                                      E2Framing.E2FieldFlag.E2_FIELD_PUBLISHER_ID.value() |
                                      E2Framing.E2FieldFlag.E2_FIELD_GROUP_ID.value() |
                                      E2Framing.E2FieldFlag.E2_FIELD_DATA_SOURCE_ID.value();

    private final Logger logger;
    private final PlatformProxy           platformSender;
    private final EventHandler            eventDispatcher;
    private final TopicRegistry           topicRegistry;
    /**
     * Subscription requests and answers for invalid topics are queued here under a service key,
     * and a deregistered service is reported to it.
     */
    private final Job taskQueue;
    /**
     * Holds encoded regular ticks for replay to late subscribers; its monitor is taken after
     * stateLock and never before it.
     */
    private final TickBufferCache         tickCache;

    /**
     * topicSubscribers and connectionTopics index the same regular subscriptions in both directions and are updated together;
     * control-topic subscriptions appear only in connectionTopics. pendingRecaps holds pending recaps, keyed by the
     * correlation id sent in TopicRecap.
     */
    private final HashMap <ServiceImpl, ControlTopicState> controlTopicStates;
    /**
     * An entry is removed as soon as its set becomes empty, so a present key means the topic has
     * at least one regular subscriber; handleTopicSubscription and onTopicReady rely on this.
     */
    private final HashMap <Long, HashSet<Connection3> > topicSubscribers;
    /**
     * onConnectionUp stores an empty set, so a connection can be present with no topics;
     * unsubscribing removes the entry once its set empties.
     */
    private final HashMap <Connection3, HashSet<Long> > connectionTopics;
    private final HashMap <CorrelationID, PendingRecap> pendingRecaps;

    /**
     * stateLock guards the maps and the control-topic state and is always taken before the tickCache monitor. recapLock
     * guards recap collection.
     */
    private final ReentrantReadWriteLock stateLock;
    /**
     * Only collectRecaps takes this monitor, and it does so while already holding the write lock.
     */
    private final Object recapLock;

    /**
     * A recap waiting for the tick that answers it: the topic, checked against the tick's topic;
     * whether a resubscription asked for it (true) or a subscription or activation did (false);
     * and the one connection that will receive it.
     */
    private class PendingRecap {
        private final TopicImpl topic;
        private final boolean userRequested;
        private final Connection3 connection;

        private PendingRecap(TopicImpl topic, boolean requested,
                             Connection3 connection) {
            this.topic = topic;
            this.userRequested = requested;
            this.connection = connection;
        }
    }

    /**
     * Stores the collaborators and creates empty maps; id is used only to make the logger name
     * distinct.
     */
    public SubscriptionManager (PlatformProxy platformSender,
                                EventHandler eventDispatcher,
                                TopicRegistry topicRegistry,
                                Job taskQueue,
                                TickBufferCache tickCache,
                                int id) {
        this.logger = com.zentaro.blpapi.impl.infr.util.LogConfig.getLogger("blpapi.ProviderSession." + "SubscriberManager." + id);
        this.platformSender = platformSender;
        this.eventDispatcher = eventDispatcher;
        this.topicRegistry = topicRegistry;
        this.taskQueue = taskQueue;
        this.tickCache = tickCache;
        this.controlTopicStates = new HashMap<ServiceImpl, ControlTopicState>();
        this.topicSubscribers = new HashMap<Long, HashSet<Connection3> >();
        this.connectionTopics = new HashMap<Connection3, HashSet<Long> >();
        this.pendingRecaps = new HashMap<CorrelationID, PendingRecap>();
        this.stateLock = new ReentrantReadWriteLock();

        this.recapLock = new Object();
    }

    protected Logger getLogger() {
        return logger;
    }

    /**
     * Runs from a task-queue task via resolveAndSubscribe. It sends the success response, records
     * the subscription under the write lock (announcing the topic if this is its first subscriber
     * and trying a cache replay), and only after releasing the lock falls back to a recap when
     * nothing was replayed.
     */
    private void handleTopicSubscription(TopicImpl topic,
                                Connection3 connection,
                                int privateSeqNo,
                                long clientId,
                                boolean hasMore) {

        assert topic != null;

        getLogger().log(Level.FINEST,
                "Handling topic subscription request on topic %1$s "
                + "from Sequence Number %2$d over connection %3$s",
                new Object[]{topic.getFullTopic().toString(), privateSeqNo, connection});

        // The success response is sent before the maps change, so it goes out before any ticks
        // replayed for this subscription and before any recap request.
        SubscribeResponse subscribeResponse = new SubscribeResponse();
        SubscriptionResult subscriptionResult = new SubscriptionResult();
        // Both the stream id and the handle are the topic id; an unsubscribe later names the topic
        // by this handle and processUnsubscribeRequest uses it directly as a topic id.
        Long topicId = topic.getTopicId();
        subscriptionResult.setSubscriptionStreamId(topicId);
        subscriptionResult.setSubscriptionHandle(topicId);
        subscriptionResult.setTopicString(topic.getQualifiedTopic().toString());
        subscriptionResult.getResultCode().setCode(ResponseCode.SUCCESS);
        subscribeResponse.getSubscriptionResults().add(subscriptionResult);
        sendResponse(connection, subscribeResponse, (short) 1209,
                clientId, hasMore);

        boolean cachePlayed;
        Lock l = stateLock.writeLock();
        l.lock();
        try {
            // The first subscriber triggers TopicSubscribed. A topic that is not yet created gets
            // a null id in that message and no activation; onTopicReady activates it later if
            // subscribers remain.
            if (!topicSubscribers.containsKey(topicId)) {
                /* Topic is not being subscribed before */
                ArrayList<MessageImpl> messageList = new ArrayList<MessageImpl>();
                MessageImpl msg = AdminEventsUtil.createTopicStatusEvent(
                        getSessionContext(), TOPIC_SUBSCRIBED_NAME,
                        new CorrelationID(),
                        topic.isCreated() ? topicId : null,
                        topic.getFullTopic());

                messageList.add(msg);

                // Only a created topic is marked active here, and TopicActivated follows
                // TopicSubscribed in the same event.
                if (topic.isCreated()) {
                    topic.setActive(true);
                    msg = AdminEventsUtil.createTopicStatusEvent(
                            getSessionContext(), TOPIC_ACTIVATED_NAME,
                            new CorrelationID(),
                            topicId,
                            topic.getFullTopic());
                    messageList.add(msg);
                }

                InternalEvent internalEvent = EventFactory.createMessageEvent(
                        Event.EventType.TOPIC_STATUS, messageList);
                // Dispatched while the write lock is held, before the connection is added to the
                // maps.
                eventDispatcher.onEvent(internalEvent);
            }

            // This runs under the write lock, so a publish, which needs the read lock, cannot add
            // ticks between the replay and the connection joining topicSubscribers. The cache is asked for ticks
            // after the client's sequence; a client at 41 asks from 42.
            cachePlayed = replayFromCache(topic, privateSeqNo + 1, connection);

            getLogger().log(Level.FINEST, "Adding connection context %1$s for topic %2$s",
                    new Object[]{connection,
                    topic.getFullTopic().toString()});

            // The entry may already exist from onConnectionUp or an earlier subscription; the sets
            // ignore duplicate ids and connections.
            if (!connectionTopics.containsKey(connection)) {
                connectionTopics.put(connection, new HashSet<Long>());
            }
            connectionTopics.get(connection).add(topicId);

            if (!topicSubscribers.containsKey(topicId)) {
                topicSubscribers.put(topicId, new HashSet<Connection3>());
            }

            topicSubscribers.get(topicId).add(connection);
        } finally {
            l.unlock();
        }

        // replayFromCache returns false when the cache has nothing for the topic, or when the
        // service supports recap and the cache starts after the client's next sequence. In that
        // case the topic's counter is aligned with the client's last sequence and a recap is asked
        // for instead.
        if (!cachePlayed) {
            topic.updateSequenceNumber(privateSeqNo);

            // Request a recap for the topic when the service supports it
            if (topic.getServiceImpl().isRecapSupported() && topic.isCreated()) {
                // Called after the write lock is released; requestRecap takes the write lock
                // itself to register the pending recap.
                requestRecap(topic, connection, false);
            }
        }
    }

    /**
     * Decodes a subscription request; a decoding failure is logged and the request is dropped
     * without any response. The message's request id is echoed in every response to it.
     */
    public void onSubscriptionRequest(Message2 message,
                                      ByteBuffer payload,
                                      final Connection3 connection) {

        // The decoded object carries two parallel lists: the topic strings and one context per
        // topic.
        ResolveResponse2 request = new ResolveResponse2();

        ByteBufferReader reader = new ByteBufferReader(payload);
        try {
            ResponseDecoder.decode(reader, request);
        }
        catch(java.io.IOException e) {
            getLogger().log(Level.WARNING, "Subscription request decoding failed", e);
            return;
        }

        // The isLoggable check avoids formatting the whole request when FINER is off.
        if (getLogger().isLoggable(Level.FINER)) {
            getLogger().log(Level.FINER, "%1$s --> SubscriptionRequest = %2$s",
                    new Object[]{connection, MessageFormatter.format(request)});
        }

        processSubscriptionRequest(request, connection, message.getRequestId());
    }

    /**
     * Sends one response per topic, with hasMore true on all but the last so the client knows more
     * follow; for three topics the flags are true, true, false, whatever order the deferred
     * answers finish in.
     */
    private void processSubscriptionRequest(ResolveResponse2 request,
                                            Connection3 connection,
                                            long clientId) {

        ArrayList<String> topicStrings = request.getTopicStringList();

        // The two lists must have equal length; a mismatch drops the whole request with no
        // response.
        if (topicStrings.size() != request.getContextList().size()) {
            getLogger().warning("Ignoring invalid subscription request.");
            return;
        }

        boolean hasMore = true;
        // Service key of the latest valid topic seen so far in this request, or null while none
        // has been seen.
        CaseInsensitiveName lastServiceKey = null;
        for (int i = 0; i < topicStrings.size(); ++i) {
            if (i == topicStrings.size() - 1) hasMore = false;

            // Valid topics are answered from the task queue. An invalid topic is answered at once,
            // or, after a valid one, from that topic's queue, so it cannot overtake a deferred
            // answer.
            if (!TopicStrings.isValidTopic(topicStrings.get(i))) {
                // Send negative response
                logger.log(Level.WARNING, "Failing invalid subscription topic: %1$s",
                        topicStrings.get(i));
                // Copies are taken because an anonymous class may capture only effectively final
                // locals, and hasMore changes during the loop.
                final String badTopic = topicStrings.get(i);
                final boolean badHasMore = hasMore;
                Job.Task answer = new Job.Task() {
                    @Override
                    public void execute() {
                        SubscriptionManager.this.sendSubscriptionFailure(
                                badTopic,
                                "Invalid subscription topic.",
                                ResponseCode.BAD_TOPIC,
                                connection,
                                clientId,
                                badHasMore);
                    }
                };
                // Example: for [valid topic on service X, invalid topic, valid topic on service
                // Y], the invalid topic's answer is queued under X's key behind the first topic's
                // answer instead of being sent before it.
                if (lastServiceKey == null) answer.execute();
                else taskQueue.sendOrDefer(answer, lastServiceKey, connection);
                continue;
            }
            // The context is cast to SourceSequence; its sequence number is the last one the
            // client has seen on this topic.
            SourceSequence sourceSequence = (SourceSequence) request.getContextList().get(i);
            final String pathTopic = topicStrings.get(i);

            // The qualified form is kept for responses and the topic's path; the UTS form from
            // toUtsTopicNoQuery names the service and the topic to look up.
            final QualifiedTopic topicString = new QualifiedTopic(pathTopic);
            final UtsTopic utsTopic = TopicStrings.toUtsTopicNoQuery(topicString);

            final int privateClientSequence = sourceSequence.getSequenceNumber();
            String serviceName = TopicStrings.serviceName(utsTopic);
            CaseInsensitiveName serviceKey = new CaseInsensitiveName(serviceName);
            // Recorded only for valid topics, so later invalid topics in the same request queue
            // behind this service's answers.
            lastServiceKey = serviceKey;
            final boolean finalHasMore = hasMore;

            // The request is handled on the task queue, keyed by service
            taskQueue.sendOrDefer(new Job.Task() {
                @Override
                public void execute() {
                    SubscriptionManager.this.resolveAndSubscribe(utsTopic,
                                               topicString,
                                               privateClientSequence,
                                               connection,
                                               clientId,
                                               finalHasMore);
                }

                // Describes the task by its UTS topic.
                @Override
                public String toString() {
                    return "Subscription Request for topic \"" + utsTopic.toString()+ "\"";
                }
            }, serviceKey, connection);
        }
    }

    /**
     * A failure result carries only the topic string, code and description; no stream id or handle
     * is set because no topic id is assigned.
     */
    private void sendSubscriptionFailure(String topic, String desc,
            ResponseCode code, Connection3 connection, long clientId, boolean hasMore) {
        SubscribeResponse subscribeResponse = new SubscribeResponse();
        SubscriptionResult subscriptionResult = new SubscriptionResult();
        subscriptionResult.setTopicString(topic);
        subscriptionResult.getResultCode().setCode(code);
        subscriptionResult.getResultCode().setDescription(desc);
        subscribeResponse.getSubscriptionResults().add(subscriptionResult);

        sendResponse(connection, subscribeResponse,
                (short) 1209, clientId, hasMore);
    }

    /**
     * Runs on the task queue. A null from getOrCreateTopic is answered with BAD_TOPIC; otherwise
     * the topic goes down the control-topic path or the regular subscription path.
     */
    private void resolveAndSubscribe(UtsTopic utsTopic,
                                            QualifiedTopic topicString,
                                            int privateClientSequence,
                                            final Connection3 connection,
                                            long clientId,
                                            boolean hasMore) {
        TopicImpl topicImpl = topicRegistry.getOrCreateTopic(
                TopicStrings.toFullTopic(utsTopic), utsTopic);

        if (null == topicImpl) {
            getLogger().log(Level.INFO, "Error creating TopicImpl for topic: %1$s", utsTopic.toString());

            // Send a negative response since topic was not found
            sendSubscriptionFailure(topicString.toString(),
                                    "Cannot find the corresponding registered service",
                                    ResponseCode.BAD_TOPIC,
                                    connection,
                                    clientId,
                                    hasMore);
            return;
        }

        // Each subscription overwrites the topic's qualified form, so later responses and the
        // paths in availability lists use the form from the most recent subscribe.
        topicImpl.setQualifiedTopic(topicString);
        // Topics for which isControlTopic() holds take the control-topic path.
        if (topicImpl.isControlTopic()) {
            handleControlTopicSubscription(
                    topicImpl.getServiceImpl(),
                    topicImpl,
                    utsTopic,
                    connection,
                    clientId,
                    hasMore);
        } else {
            handleTopicSubscription(topicImpl, connection, privateClientSequence, clientId,
                    hasMore);
        }
    }

    /**
     * getQualifiedTopic() is preferred; a topic without it must have getFullTopic().
     */
    private String getPathTopic(TopicImpl topic) {
        String pathTopic = null;
        // A topic that has never been subscribed still has a null qualified form, as with topics
        // announced by onTopicReady before any subscription.
        if (topic.getQualifiedTopic() != null)
            pathTopic = TopicStrings.toTopicString(topic.getQualifiedTopic());
        else {
            assert topic.getFullTopic() != null;
            pathTopic = TopicStrings.toTopicString(topic.getFullTopic());
        }
        return pathTopic;
    }

    /**
     * Appends up to 1000 topics from the iterator to ids and returns the same iterator, now past
     * them, so the caller can resume. ids is not cleared here; example: with 1500 topics left,
     * 1000 are added and 500 remain on the iterator.
     */
    private Iterator<TopicImpl> addTopicIdBatch(ArrayList<TopicId> ids,
                                            Iterator<TopicImpl> it) {
        Iterator<TopicImpl> iter = it;
        int count = 0;
        while (iter.hasNext() && count < 1000) {
            ++count;
            TopicImpl topic = iter.next();
            TopicId id = new TopicId();
            String pathTopic = getPathTopic(topic);
            assert pathTopic != null;
            id.setTopicId(pathTopic);
            ids.add(id);
        }

        return iter;
    }

    /* Prepare list of topics tracked by service
     * Add schema event prior to each message being sent
     * Send TopicListMessage
     */
    private void handleControlTopicSubscription(ServiceImpl service,
                                                TopicImpl topicImpl,
                                                UtsTopic utsTopic,
                                                Connection3 connection,
                                                long clientId,
                                                boolean hasMore) {

        // Runs on the task queue from resolveAndSubscribe. Unlike a regular subscription, the
        // success response, the available-topic list and any further batches are all sent while
        // the write lock is held.
        assert service != null;
        assert topicImpl != null;

        getLogger().log(Level.FINEST,
                "Handling ControlTopic subscription request on topic %1$s "
                + "over connection %2$s",
                new Object[]{utsTopic.toString(), connection});

        // The whole control-topic subscription, sends included, holds the write lock. onTopicReady() and
        // onTopicsRemoved() therefore cannot change availableTopics while it is being iterated.
        Lock l = stateLock.writeLock();
        l.lock();
        try {
            // Get control topic
            ControlTopicState controlTopic = getOrCreateControlTopicState(service);
            // The most recently subscribed control topic becomes the state's topic. Its id and sequence stamp the
            // later availability broadcasts.
            controlTopic.topic = topicImpl;

            // Add subscriber;
            Long topicId = topicImpl.getTopicId();
            // Control-topic subscriptions are recorded in connectionTopics only and never in topicSubscribers. Unsubscribing
            // goes through the state's subscribers.
            if (connectionTopics.containsKey(connection)) {
                // A repeated subscription adds nothing here because the set ignores duplicates.
                connectionTopics.get(connection).add(topicId);
            } else {
                HashSet<Long> topics = new HashSet<Long>();
                topics.add(topicId);
                connectionTopics.put(connection, topics);
            }

            // Send success response
            SubscribeResponse subscribeResponse = new SubscribeResponse();
            SubscriptionResult subscriptionResult = new SubscriptionResult();
            subscriptionResult.setSubscriptionStreamId(topicId);
            subscriptionResult.setSubscriptionHandle(topicId);
            // setQualifiedTopic ran just before in resolveAndSubscribe, so the qualified form is
            // present.
            subscriptionResult.setTopicString(topicImpl.getQualifiedTopic().toString());
            subscriptionResult.getResultCode().setCode(ResponseCode.SUCCESS);
            subscribeResponse.getSubscriptionResults().add(subscriptionResult);
            sendResponse(connection, subscribeResponse,
                    (short) 1209, clientId, hasMore);

            // Send available topics
            TopicIdList tmpls = new TopicIdList();
            // The first batch of up to 1000 topics goes out as the available list, and the rest
            // follow as topic-available events. Example: 2500 topics give a list of 1000, then
            // events of 1000 and 500. An empty availableTopics still sends one empty list.
            Iterator<TopicImpl> iter = controlTopic.availableTopics.iterator();
            iter = addTopicIdBatch(tmpls.getList(), iter);
            logger.log(Level.FINER, "%1$s <-- AvailableTopicListEvent %2$s",
                    new Object[]{connection,
                    MessageFormatter.format(tmpls)});

            // Each encoded batch takes the next sequence number of the control topic, so 2500
            // topics use three numbers: one for the list and two for the follow-up events.
            MessageEncoder2 formatter = encodeAvailableTopicsEvent(tmpls, topicImpl);
            // Any formatting or send failure returns before the connection joins the state's subscribers, so that
            // connection gets no later availability broadcasts. The success response has already
            // been sent by then.
            if (formatter != null) {
                if (sendEvent(connection, (short) 1213, formatter)) {
                    TopicIdList availLists = new TopicIdList();
                    while (iter.hasNext()) {
                        iter = addTopicIdBatch(availLists.getList(), iter);
                        logger.log(Level.FINER, "%1$s <-- TopicAvailableEvent %2$s",
                                new Object[]{connection,
                                MessageFormatter.format(availLists)});
                        formatter = encodeAvailableTopicsEvent(availLists, topicImpl);
                        if (formatter != null) {
                            if (!sendEvent(connection, (short) 1213, formatter)) {
                                return;
                            }
                        } else {
                            return;
                        }
                        // addTopicIdBatch only appends, so the list is emptied before the next
                        // batch is added.
                        availLists.reset();
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
            // add connection to control topic connections
            boolean res = controlTopic.subscribers.add(connection);
            assert res;
        } finally {
            l.unlock();
        }
    }

    /**
     * Decodes an unsubscribe request; a decoding failure is logged and the request is dropped with
     * no response.
     */
    public void onUnsubscribeRequest(Message2 message,
                                    ByteBuffer messagePayload,
                                    Connection3 connection) {
        SubscriptionHandles request = new SubscriptionHandles();
        ByteBufferReader reader = new ByteBufferReader(messagePayload);
        try {
            ResponseDecoder.decode(reader, request);
        }
        catch(java.io.IOException e) {
            getLogger().log(Level.WARNING, "Unsubscribe request decoding failed.", e);
            return;
        }

        if (getLogger().isLoggable(Level.FINER)) {
            getLogger().log(Level.FINER, "%1$s --> UnsubscriptionRequest = %2$s",
                   new Object[]{connection, MessageFormatter.format(request)});
        }

        processUnsubscribeRequest(request, connection, message.getRequestId());
    }

    /**
     * Handles each handle in turn: the write lock is taken per handle and the response is sent
     * after releasing it. A request from a connection with no connectionTopics entry returns at
     * once, so that handle and any later ones get no response.
     */
    private void processUnsubscribeRequest(SubscriptionHandles request,
                                           Connection3 connection,
                                           long clientId) {
        ArrayList<Long> topicIds = request.getSubscriptionHandles();
        boolean hasMore = true;
        for (int i = 0; i < topicIds.size(); ++i) {
            // Stays -1, answered as UNCLASSIFIED, unless removeSubscriber reports success.
            int result = -1;
            if (i == topicIds.size() - 1) hasMore = false;

            Lock l = stateLock.writeLock();
            l.lock();
            try {
                long topicId = topicIds.get(i);
                // Returning inside the try still releases the lock through the finally block.
                if (!connectionTopics.containsKey(connection)) {
                    getLogger().log(Level.INFO,
                            "Received UnsubscriptionRequest for topic id = %1$s from "
                             + "unknown connection %2$s", new Object[]{topicId, connection});
                    return;
                }

                HashSet<Long> topics = connectionTopics.get(connection);
                // connectionTopics is updated here; removeSubscriber() updates topicSubscribers.
                topics.remove(topicId);
                if (topics.isEmpty()) {
                    connectionTopics.remove(connection);
                }
                result = removeSubscriber(connection, topicId, null);
            } finally {
                l.unlock();
            }

            UnsubscribeResponse unsubscribeResponse = new UnsubscribeResponse();
            UnsubscriptionResult unsResult = new UnsubscriptionResult();
            unsResult.setSubscriptionHandle(topicIds.get(i));
            // Only a result of 0 counts as success; every -1 case is reported as UNCLASSIFIED.
            unsResult.getResultCode().setCode(result == 0 ? ResponseCode.SUCCESS : ResponseCode.UNCLASSIFIED);
            unsubscribeResponse.getUnsubscriptionResults().add(unsResult);
            sendResponse(connection, unsubscribeResponse, (short) 1211,
                    clientId, hasMore);
        }
    }

    /**
     * The caller must hold the write lock. This removes the connection from the topic's
     * subscribers, or from the state's subscribers for a control topic; the caller maintains connectionTopics. Returns 0 on success.
     * Returns -1 for an unknown topic, for a regular topic the connection was not subscribed to,
     * or for a control topic with no state. With a null messageList, status messages are
     * dispatched at once; otherwise they are appended for the caller to send.
     */
    private int removeSubscriber(Connection3 connection, long topicId,
                                 MessageListEvent messageList) {
        /*
         * Remove from our subscription table
         * If last then remove subscriber from topic and
         *   Send TopicUnsubscribed
         * If service is a control topic
         *   Remove subscriber from control topic list
         */
        assert stateLock.isWriteLockedByCurrentThread() == true;

        // The topic is looked up by id in the registry, so a topic already removed from it fails
        // with -1 even if maps still mention it.
        TopicImpl foundTopic = topicRegistry.getTopic(topicId);
        if (null == foundTopic) {
            getLogger().log(Level.INFO,
                    "%1$s --> Received UnsubscriptionRequest for unknown topic id = %2$s",
                    new Object[]{connection, topicId});
            return -1;
        }

        getLogger().log(Level.FINEST,
                "Handling UnsubscriptionRequest on topic = %1$s, topicId = %2$s",
                new Object[]{foundTopic.getFullTopic().toString(), topicId});

        // A regular topic's subscribers live in topicSubscribers; control-topic subscribers live
        // in the service's state.
        if (!foundTopic.isControlTopic()) {
            HashSet<Connection3> connections = topicSubscribers.get(topicId);
            if (connections == null || !connections.remove(connection)) {
                getLogger().log(Level.SEVERE,
                        "Received UnsubscriptionRequest before "
                        + "SubscriptionRequest for topicId = %1$s",
                                topicId);
                return -1;
            }

            // The last subscriber leaving removes the map entry and announces the change:
            // TopicDeactivated first for a created topic, then TopicUnsubscribed, the reverse of
            // the subscribe order.
            if (connections.isEmpty()) {
                topicSubscribers.remove(topicId);
                ArrayList<MessageImpl> msgList = new ArrayList<MessageImpl>();
                MessageImpl msg;

                // was topic activated before this
                if (foundTopic.isCreated()) {
                    foundTopic.setActive(false);
                    msg = AdminEventsUtil.createTopicStatusEvent(
                            getSessionContext(), TOPIC_DEACTIVATED_NAME,
                            new CorrelationID(),
                            topicId,
                            foundTopic.getFullTopic());
                    msgList.add(msg);
                }

                msg = AdminEventsUtil.createTopicStatusEvent(
                        getSessionContext(), TOPIC_UNSUBSCRIBED_NAME,
                        new CorrelationID(),
                        foundTopic.isCreated() ? topicId : null,
                        foundTopic.getFullTopic());
                msgList.add(msg);

                // Single unsubscribes and connection loss pass null and dispatch at once; service
                // and topic removal pass a list so that all status messages leave in one event.
                if (messageList == null) {
                    InternalEvent internalEvent = EventFactory.createMessageEvent(
                            Event.EventType.TOPIC_STATUS, msgList);
                    eventDispatcher.onEvent(internalEvent);
                } else {
                    for (MessageImpl m : msgList) {
                        messageList.addMessage(m);
                    }
                }
            }
        } else {
            // get control topic
            ControlTopicState controlTopic = controlTopicStates.get(foundTopic.getServiceImpl());
            if (null == controlTopic) {
                getLogger().log(Level.INFO,
                        "Received UnsubscriptionRequest before SubscriptionRequest for "
                        + "control topic = %1$s", foundTopic.getFullTopic().toString());
                return -1;
            }
            // remove connection from control topic connection
            controlTopic.subscribers.remove(connection);
        }

        return 0;
    }

    /**
     * Decodes a resubscribe request; a decoding failure is logged and the request is dropped with
     * no response.
     */
    public void onResubscribeRequest(Message2 message,
                                     ByteBuffer messagePayload,
                                     Connection3 connection) {

        ResubscriptionRequest request = new ResubscriptionRequest();
        ByteBufferReader reader = new ByteBufferReader(messagePayload);
        try {
            ResponseDecoder.decode(reader, request);
        }
        catch (java.io.IOException e) {
            getLogger().log(Level.WARNING, "Resubscribe request decoding failed.", e);
            return;
        }

        if (getLogger().isLoggable(Level.FINER)) {
            getLogger().log(Level.FINER, "%1$s --> ResubscriptionRequest = %2$s",
                    new Object[]{connection, MessageFormatter.format(request)});
        }

        processResubscribeRequest(request, connection, message.getRequestId());
    }

    /**
     * Resubscription changes no map: it only confirms that the handle names a known regular topic
     * and, if so, asks for a recap. Unknown topics and control topics are answered with
     * UNCLASSIFIED; hasMore works as for subscriptions.
     */
    private void processResubscribeRequest(ResubscriptionRequest request,
                                           Connection3 connection,
                                           long clientId) {

        ArrayList<TopicSubscription> subscriptions = request.getTopicSubscriptions();
        boolean hasMore = true;
        for (int i = 0; i < subscriptions.size(); ++i) {
            if (i == subscriptions.size() - 1) hasMore = false;

            String topicString = subscriptions.get(i).getTopicString();
            long topicId = subscriptions.get(i).getSubscriptionHandle();

            getLogger().log(Level.FINEST,
                    "Handling ResubscriptionRequest on topic %1$s with TopicId %2$s",
                    new Object[]{topicString, topicId});

            boolean resubscriptionFailure = true;

            SubscribeResponse resubscriptionResponse = new SubscribeResponse();
            SubscriptionResult rrItem = new SubscriptionResult();
            rrItem.setTopicString(topicString);

            // check if topic exists
            TopicImpl topic = topicRegistry.getTopic(topicId);
            if (null == topic) {
                getLogger().log(Level.FINE,
                        "Ignoring ResubscriptionRequest for unknown topicId = %1$s", topicId);
            } else {
                if (topic.isControlTopic()) {
                    getLogger().fine("Ignoring ResubscriptionRequest for control topic.");
                } else {
                    resubscriptionFailure = false;
                    rrItem.setSubscriptionStreamId(topicId);
                    rrItem.setSubscriptionHandle(topicId);
                }
            }
            if (resubscriptionFailure) {
                rrItem.getResultCode().setCode(ResponseCode.UNCLASSIFIED);
            } else {
                rrItem.getResultCode().setCode(ResponseCode.SUCCESS);
            }

            resubscriptionResponse.getSubscriptionResults().add(rrItem);

            sendResponse(connection, resubscriptionResponse,
                    (short) 1217, clientId, hasMore);

            // The recap is asked for after the response is sent, with userRequested true, so its
            // tick keeps event id 9999 in publishTicks.
            if (!resubscriptionFailure && topic != null &&
                    topic.isCreated() && topic.getServiceImpl().isRecapSupported()) {
                // request recap
                requestRecap(topic, connection, true);
            }
        }
    }


    /**
     * One encoder per connection per publish call, so each connection receives all its ticks from
     * one call in a single send.
     */
    private MessageEncoder2 getOrCreateFormatter(
            HashMap<Connection3, MessageEncoder2> connToEventFormatterMap,
            Connection3 connection) throws java.io.IOException {

        assert connToEventFormatterMap != null;
        assert connection != null;

        MessageEncoder2 formatter = connToEventFormatterMap.get(connection);

        if (formatter == null) {
            formatter = new MessageEncoder2();
            connToEventFormatterMap.put(connection, formatter);
        }
        return formatter;
    }

    /**
     * One tick, ready to be written into any number of formatters. eventId stays mutable so a recap's
     * event id can be changed before writing.
     */
    class TickPublisher {
        private final int sourceId;
        private final int eventType;
        private final int flags;
        private int eventId;
        private final E2Framing.E2ExtendedHeader sequenceInfo;
        private final ElementImpl tickData;
        /**
         * The sequence number lives in the extended header built from SEQUENCE_INFO_FIELDS; the
         * topic, event type and flags are fixed for the tick.
         */
        TickPublisher(int sourceId, int eventType, int flags,
                int eventId, int privateSeqNo, ElementImpl tickData) {
            this.sourceId = sourceId;
            this.eventType = eventType;
            this.flags = flags;
            this.eventId = eventId;
            this.sequenceInfo = new E2Framing.E2ExtendedHeader(SEQUENCE_INFO_FIELDS);
            this.sequenceInfo.setSequenceNumber(privateSeqNo);
            this.tickData = tickData;
        }

        /**
         * The failure is logged with the tick's ids and rethrown, so each caller decides whether
         * to skip the tick or stop.
         */
        void writeTo(MessageEncoder2 dest) throws java.io.IOException {
            try {
                dest.encode(sourceId, eventType,
                                    flags, eventId,
                                    sequenceInfo,
                                    tickData);
            }
            catch (java.io.IOException e) {
                getLogger().log(Level.WARNING,
                        "Error formatting publish event, SourceId: %1$s "
                        + "EventId: %2$s SequenceNumber: %3$s",
                        new Object[]{sourceId,
                        eventId,
                        sequenceInfo.getSequenceNumber()});
                throw e;
            }
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }
    }

    /**
     * Publishes one batch of ticks. Recaps are matched first, then under the read lock and the
     * tickCache monitor each tick is numbered, cached and written per connection; sends happen
     * only after both are released.
     */
    public void publishTicks(AppendEvent event) {
        getLogger().log(Level.FINEST, "Received event for publish with num Messages = %1$d",
                event.getItems().size());

        // get the list of recap entries
        ArrayList<PendingRecap> recaps = new ArrayList<PendingRecap>();
        if (event.hasRecapIndices()) {
            // collectRecaps takes the write lock, so it must run before the read lock below; a
            // ReentrantReadWriteLock cannot upgrade a held read lock to the write lock. If it
            // throws, nothing is cached or sent.
            collectRecaps(recaps, event);
        }

        // The same message type is stored in the cache entries and used for the live sends, so
        // replays carry it too.
        int msgType = 1213;
        ArrayList<SubscriptionDataEvent.SubscriptionEntry> entries =
            (ArrayList<SubscriptionDataEvent.SubscriptionEntry>)event.getItems();
        // Reused for every tick through reset() below.
        TickBufferCache.TopicEntryBuffer topicEntry = new TickBufferCache.TopicEntryBuffer();
        HashMap<Connection3, MessageEncoder2> connToEventFormatterMap =
            new HashMap<Connection3, MessageEncoder2> ();

        int recapCount = 0;
        Lock l = stateLock.readLock();
        l.lock();
        try {
            // The lock order is stateLock, then the tickCache monitor. A subscription does the same: it holds
            // the write lock and then replays from the cache. Taking them in the other order can
            // deadlock. Holding tickCache keeps cache writes and fan-out from interleaving with a replay.
            synchronized (tickCache) {
                for (SubscriptionDataEvent.SubscriptionEntry entry : entries) {
                    TopicImpl topic = entry.getTopic();
                    long topicId = topic.getTopicId();
                    int seqNo = 0;
                    // A topic numbered globally takes the number supplied on the entry; otherwise
                    // the topic's own counter is used, called with 0 when the entry has a
                    // correlation id and 1 when it has none.
                    if (topic.getSequenceNumberType() ==
                        TopicImpl.SequenceNumberType.GLOBAL_SEQUENCE_NUMBER) {
                        assert entry.getOptionalId() != null;
                        seqNo = entry.getOptionalId().intValue();
                    }
                    else {
                        seqNo = topic.nextSequenceNumber(entry.correlationID() == null ? 1 : 0);
                    }

                    int publishEventId = entry.getPriority();
                    ElementImpl data = entry.getService();

                    getLogger().log(Level.FINEST, "Received Tick. Topic = %1$s "
                            + "Sequence number = %2$s PublisheEventId = %3$s",
                            new Object[]{topic.getFullTopic().toString(),
                            seqNo, publishEventId});

                    // The topic id's high 32 bits become the source id and its low 32 bits, kept
                    // by the int cast, the event type; example: topic id 0x0000000300000005 gives
                    // 3 and 5.
                    TickPublisher publisher = new TickPublisher(
                                                    (int)(topicId >>> 32),
                                                    (int)(topicId & 0xFFFFFFFF),
                                                    0,
                                                    publishEventId,
                                                    seqNo,
                                                    data);
                    // A recap event is sent only to the connection
                    // the recap was requested for.
                    if (publishEventId == 9999) {
                        // The nth entry with event id 9999 takes the nth recap collected, and
                        // collectRecaps fills recaps in the order of the recap indices, so those
                        // indices are expected to list exactly these entries in item order.
                        PendingRecap recap = recaps.get(recapCount);
                        ++recapCount;
                        if (!recap.userRequested) {
                            // Recaps that came from a subscription or an activation, rather than a
                            // resubscription, go out with event id 10000 instead of 9999. setEventId
                            // changes the id in place before the tick is written.
                            publisher.setEventId(10000);
                        }

                        // A recap tick is written only into its own connection's encoder and is
                        // never cached or sent to other subscribers.
                        try {
                            publisher.writeTo(getOrCreateFormatter(
                                    connToEventFormatterMap,
                                    recap.connection));
                        } catch (java.io.IOException e) {
                            getLogger().log(Level.WARNING, "Error formatting recap event", e);
                        }

                        continue;
                    }

                    // notify everyone
                    topicEntry.reset();
                    topicEntry.add(topicId, seqNo);

                    try {
                        // The tick is encoded once into a fresh encoder for the cache, then again
                        // into each subscriber's shared encoder, so the cache holds it even when
                        // nobody is subscribed.
                        MessageEncoder2 newFormatter = new MessageEncoder2();
                        publisher.writeTo(newFormatter);
                        int payloadSize = newFormatter.size();
                        ByteBuffer[] buffers = newFormatter.toBuffers();
                        tickCache.add(topicEntry,
                                          msgType,
                                          payloadSize,
                                          buffers);

                        // get the subscribers
                        HashSet<Connection3> connections = topicSubscribers.get(topicId);
                        if (connections == null) {
                            getLogger().log(Level.FINE,
                                    "Publishing data on unsubscribed topic uts = %1$s "
                                    + "topicId = %2$s",
                                    new Object[]{topic.getFullTopic().toString(),
                                    topicId});
                            // nothing to do
                        } else {
                            for (Connection3 connection : connections) {
                                publisher.writeTo(
                                        getOrCreateFormatter(connToEventFormatterMap, connection));
                            }
                        }
                    } catch (java.io.IOException e) {
                        getLogger().log(Level.WARNING, "Error formatting non-recap event", e);
                    }
                }
            }
        } finally {
            l.unlock();
        }

        // Empty when no tick had a subscriber and no recap was written.
        if (connToEventFormatterMap.isEmpty()) {
            // no consumers
            getLogger().log(Level.FINEST,
                    "Received event with %1$s ticks. Sent 0 ticks on the wire.",
                    event.getItems().size());

            return;
        }

        // Send to platform
        Set<Connection3> keys = connToEventFormatterMap.keySet();
        // Each connection gets one message holding all its ticks; sendEvent logs a failure and the
        // loop carries on with the other connections.
        for (Connection3 key : keys) {
            MessageEncoder2 formatter = connToEventFormatterMap.get(key);
            getLogger().log(Level.FINE, "%1$s <-- publishing %2$s events out of %3$s",
                    new Object[]{key, formatter.getElementCount(), entries.size()});
            assert formatter.getElementCount() > 0;
            sendEvent(key, (short)msgType, formatter);
        }
    }

    /**
     * Handles a topic that has just been created. A RequestResponseContributor service only
     * activates it. Otherwise, under the write lock, the topic joins the service's available list
     * and is activated or deactivated by whether it already has subscribers, and recaps are
     * requested for them; after the lock, one topic-available event goes to the control-topic
     * subscribers.
     */
    public void onTopicReady(TopicImpl topic) {
        assert topic != null;
        assert topic.getServiceImpl() != null;

        boolean isActive = false;
        ServiceImpl service = topic.getServiceImpl();
        if (service.getPublisherType() == ServiceImpl.PublisherType.RequestResponseContributor) {
            topic.setActive(true);
            MessageImpl msg = AdminEventsUtil.createTopicStatusEvent(
                    getSessionContext(), TOPIC_ACTIVATED_NAME,
                    new CorrelationID(),
                    topic.getTopicId(),
                    topic.getFullTopic());

            InternalEvent ievent = EventFactory.createSingleMessageEvent(
                    Event.EventType.TOPIC_STATUS, msg);

            eventDispatcher.onEvent(ievent);
            return;
        }

        ControlTopicState controlTopic;
        HashSet<Connection3> connections;
        TopicImpl ctrlTopic;
        Lock l = stateLock.writeLock();
        l.lock();
        try {
            // Active exactly when regular subscribers arrived before the topic was created.
            if(topicSubscribers.containsKey(topic.getTopicId())) {
                isActive = true;
            }

            controlTopic = getOrCreateControlTopicState(service);
            controlTopic.availableTopics.add(topic);
            // A copy, so the broadcast after the lock is released works on a stable set of
            // connections.
            connections = new HashSet<Connection3>(controlTopic.subscribers);
            ctrlTopic = controlTopic.topic;

            topic.setActive(isActive);
            MessageImpl msg = AdminEventsUtil.createTopicStatusEvent(
                    getSessionContext(),
                    isActive ? TOPIC_ACTIVATED_NAME : TOPIC_DEACTIVATED_NAME,
                    new CorrelationID(),
                    topic.getTopicId(),
                    topic.getFullTopic());

            InternalEvent ievent = EventFactory.createSingleMessageEvent(
                    Event.EventType.TOPIC_STATUS, msg);
            eventDispatcher.onEvent(ievent);

            // topicConnections cannot be null here: isActive means the key was present, and the
            // write lock is still held.
            if (isActive && topic.getServiceImpl().isRecapSupported()) {
                // request recap for this topic for all existing connections
                HashSet<Connection3> topicConnections =
                    topicSubscribers.get(topic.getTopicId());

                // requestRecap() takes the write lock again. The lock is reentrant, so this
                // does not block.
                for (Connection3 conn : topicConnections) {
                    requestRecap(topic, conn, false);
                }
            }
        } finally {
            l.unlock();
        }
        // Broadcast topic available event to all subscribers
        // Nothing is broadcast until a control topic has been subscribed, which sets the state's topic, and has
        // connections.
        if (ctrlTopic == null || connections.isEmpty()) {
            getLogger().log(Level.FINEST,
                    "No active subscribers for control topic of topic = %1$s",
                topic.getFullTopic().toString());

            return;
        }

        getLogger().log(Level.FINE,
                "Notifying topic availability to %1$s platforms subscribed to %2$s",
                new Object[]{connections.size(),
                ctrlTopic.getQualifiedTopic().toString()});

        // Uses the qualified form when the topic has been subscribed, else the full topic.
        String pathTopic = getPathTopic(topic);
        assert pathTopic != null;

        TopicIdList availLists = new TopicIdList();
        TopicId id = new TopicId();
        id.setTopicId(pathTopic);
        availLists.getList().add(id);

        for (Connection3 c : connections) {
            logger.log(Level.FINER, "%1$s <-- TopicAvailableEvent %2$s",
            new Object[]{c, MessageFormatter.format(availLists)});
        }
        try {
            MessageEncoder2 formatter = new MessageEncoder2();
            E2Framing.E2ExtendedHeader sequenceInfo = new E2Framing.E2ExtendedHeader(SEQUENCE_INFO_FIELDS);
            // The control topic's sequence number advances once per broadcast, so every receiver
            // gets the same number.
            sequenceInfo.setSequenceNumber(
                    ctrlTopic.nextSequenceNumber(1));
            long ctrlTopicId = ctrlTopic.getTopicId();
            // Same id split as for ticks, using the control topic's id and event id 10002, as in
            // encodeAvailableTopicsEvent.
            formatter.encodeBer((int)(ctrlTopicId >>> 32), (int)(ctrlTopicId & 0xFFFFFFFF),
                    0,
                    10002,
                    sequenceInfo,
                    availLists);

            // broadcastEvent rewinds the buffers before each connection, so one encoding serves
            // them all.
            broadcastEvent(connections, (short) 1213,
                    formatter.toBuffers());
        } catch(java.io.IOException e) {
            getLogger().log(Level.WARNING, "Error in formatting TopicAvailable message", e);
        }
    }

    /**
     * Registers a pending recap under a new correlation id, then dispatches TopicRecap carrying
     * that id. A later publish must carry this id on its recap entry for collectRecaps to match it
     * to the topic and connection.
     */
    private void requestRecap(TopicImpl topic, Connection3 connection, boolean userRequested) {
        CorrelationID cid = new CorrelationID();
        getLogger().log(Level.FINE, "Requesting user recap for topic = %1$s using cid = %2$s",
            new Object[]{topic.getFullTopic().toString(), cid});

        PendingRecap recap = new PendingRecap(topic, userRequested, connection);
        Lock l = stateLock.writeLock();
        l.lock();
        try {
            // Registered before the TopicRecap event is dispatched, so a recap published in answer
            // to that event finds its entry.
            pendingRecaps.put(cid, recap);
        } finally {
            l.unlock();
        }

        ArrayList<MessageImpl> msgList = new ArrayList<MessageImpl>();
        MessageImpl msg = AdminEventsUtil.createTopicStatusEvent(
                getSessionContext(), TOPIC_RECAP_NAME, cid,
                topic.getTopicId(),
                topic.getFullTopic());
        msgList.add(msg);

        InternalEvent internalEvent = EventFactory.createMessageEvent(
                Event.EventType.TOPIC_STATUS, msgList);
        eventDispatcher.onEvent(internalEvent);
    }

    /**
     * put replaces any existing entry with an empty set.
     */
    public void onConnectionUp(Connection3 connection) {
        assert connection != null;
        getLogger().log(Level.FINE, "%1$s --> ConnectionUp", connection);

        Lock l = stateLock.writeLock();
        l.lock();
        try {
            connectionTopics.put(connection, new HashSet<Long>());
        } finally {
            l.unlock();
        }
    }

    /**
     * Removes every subscription the connection holds. Regular topics losing their last subscriber
     * dispatch their status messages at once; control-topic entries drop the connection from the
     * service's state. A connection without an entry is only logged.
     */
    public void onConnectionDown(Connection3 connection) {
        getLogger().log(Level.FINE, "%1$s --> ConnectionDown", connection);

        Lock l = stateLock.writeLock();
        l.lock();
        try {
            if (!connectionTopics.containsKey(connection)) {
                getLogger().log(Level.FINE,
                        "No subscriptions found over connection %1$s", connection);
                return;
            }

            // removeSubscriber() never touches connectionTopics, so this set can be iterated while unsubscribing.
            // Its entry is dropped afterwards.
            for (Long id : connectionTopics.get(connection)) {
                if (getLogger().isLoggable(Level.FINE)) {
                    getLogger().log(Level.FINE,
                            "%1$s --> generated Unsubscribe request for topic id = %2$d",
                            new Object[]{connection, id});
                }
                // The result is ignored; a topic unknown to the registry is just logged by
                // removeSubscriber.
                removeSubscriber(connection, id.longValue(), null);
            }

            connectionTopics.remove(connection);
        } finally {
            l.unlock();
        }
    }

    /**
     * Removes everything belonging to a deregistered service under one write lock: topics of a
     * RequestResponseContributor service are only deactivated, others lose all subscribers from
     * both maps, control-topic subscribers are dropped, the service's state is discarded, status
     * messages go out as one event, and pending recaps for removed topics are discarded.
     */
    public void removeServiceSubscriptions(ServiceImpl service) {
        /*
         * Remove control topic information
         * Remove all subscribed topics in that service
         *      unsubscribe connection
         */
        Lock l = stateLock.writeLock();
        l.lock();
        try {
            logger.log(Level.FINER, "Remove all subscriptions on service %1$s",
                    service.name());
            // The task queue is told about the deregistration before any subscription state is
            // removed, with the write lock held.
            taskQueue.onServiceDeregistered(service.getServiceName());
            MessageListEvent messageList = new MessageListEvent(Event.EventType.TOPIC_STATUS,
                    new ArrayList<>());

            List<TopicImpl> topics = topicRegistry.getTopicsForService(service);
            // Ids collected here are used at the end to discard pending recaps for these topics.
            HashSet<Long> removedTopicIds = new HashSet<Long>();
            for (TopicImpl topic : topics) {
                if (topic.getServiceImpl().getPublisherType() ==
                        ServiceImpl.PublisherType.RequestResponseContributor) {
                    if (topic.isActive()) {
                        topic.setActive(false);
                        messageList.addMessage(AdminEventsUtil.createTopicStatusEvent(
                                getSessionContext(), TOPIC_DEACTIVATED_NAME,
                                new CorrelationID(),
                                topic.getTopicId(),
                                topic.getFullTopic()));
                    }
                    continue;
                }

                removedTopicIds.add(topic.getTopicId());
                HashSet<Connection3> subscribers = topicSubscribers.get(topic.getTopicId());

                if (subscribers != null) {
                    // The set is copied to an array because removeSubscriber() removes the connection
                    // from this same set. Iterating the set directly would throw
                    // ConcurrentModificationException.
                    Connection3 connections[] =
                        subscribers.toArray(new Connection3[subscribers.size()]);
                    for (Connection3 connection : connections) {
                        // connectionTopics is updated here because removeSubscriber changes only
                        // the topic side.
                        HashSet<Long> topicsConn = connectionTopics.get(connection);
                        if (topicsConn != null) {
                            topicsConn.remove(topic.getTopicId());
                            if (topicsConn.isEmpty()) {
                                connectionTopics.remove(connection);
                            }
                        }
                        removeSubscriber(connection, topic.getTopicId().longValue(), messageList);
                    }
                } else {
                    // Control-topic subscriptions never enter topicSubscribers, so the control topic arrives
                    // here, and its connections are taken from the state's subscribers.
                    ControlTopicState controlTopic = controlTopicStates.get(service);
                    if (null != controlTopic) {
                        // Compared by identity with the state's current topic, which is the most
                        // recently subscribed control topic; other control topics of the service
                        // skip this step.
                        if (controlTopic.topic == topic) {
                            // Unsubscribe the control topic's connections
                            Connection3[] connections = controlTopic.subscribers.toArray
                                (new Connection3[controlTopic.subscribers.size()]);
                            controlTopic.subscribers.toArray(connections);

                            // In this branch connectionTopics is left as it is; only the state's
                            // subscribers change.
                            for (Connection3 connection : connections) {
                                removeSubscriber(connection, topic.getTopicId().longValue(),
                                        messageList);
                            }
                        }
                    }
                }
            }
            // controlTopicStates is cleared only after the loop, because removeSubscriber() looks control topics up in
            // controlTopicStates.
            controlTopicStates.remove(service);

            // All deactivation and unsubscription messages for the service leave in one event.
            if (!messageList.isEmpty()) {
                eventDispatcher.onEvent(messageList);
            }

            // remove pending recap requests for removed topics.
            Iterator<Map.Entry<CorrelationID, PendingRecap> > iter =
                pendingRecaps.entrySet().iterator();
            // A recap still pending for a removed topic is dropped so a later recap tick cannot
            // match it.
            while (iter.hasNext()) {
                PendingRecap recap = iter.next().getValue();
                if (removedTopicIds.contains(recap.topic.getTopicId()))
                    iter.remove();
            }
        } finally {
            l.unlock();
        }
    }

    /**
     * Handles topics removed from a service. Any active topic is deactivated; for topics not of a
     * RequestResponseContributor service, subscribers leave both maps and the topic leaves its
     * service's available list. The unavailable topics are then broadcast per service state under
     * the write lock, status messages go out as one event, and pending recaps for the removed
     * topics are dropped.
     */
    public void onTopicsRemoved(List<TopicImpl> removedTopics) {
        /*
         * Remove control topic information
         * Remove all subscribed topics in that service
         *      unsubscribe connection
         * Prepare list of removed topics for publishing thru control topic
         */
        Lock l = stateLock.writeLock();
        l.lock();
        try {
            // Groups removed topics by state object so each service's subscribers get one
            // unavailability event listing all of them.
            HashMap <ControlTopicState, ArrayList<TopicImpl > > controlTopicList =
                new HashMap <ControlTopicState, ArrayList<TopicImpl > >();
            MessageListEvent messageList = new MessageListEvent(Event.EventType.TOPIC_STATUS,
                    new ArrayList<>());

            HashSet<Long> removedTopicIds = new HashSet<Long>();
            for (TopicImpl topic : removedTopics) {
                if (topic.isActive()) {
                    topic.setActive(false);
                    MessageImpl msg = AdminEventsUtil.createTopicStatusEvent(
                            getSessionContext(), TOPIC_DEACTIVATED_NAME,
                            new CorrelationID(),
                            topic.getTopicId(),
                            topic.getFullTopic());
                    messageList.addMessage(msg);
                }
                if (topic.getServiceImpl().getPublisherType() ==
                        ServiceImpl.PublisherType.RequestResponseContributor) {
                    continue;
                }

                removedTopicIds.add(topic.getTopicId());
                HashSet<Connection3> subscribers = topicSubscribers.get(topic.getTopicId());

                if (subscribers != null) {
                    // The set is copied for the same reason: removeSubscriber() removes from it.
                    Connection3 conns[] = subscribers.toArray(new Connection3[subscribers.size()]);
                    for (Connection3 connection : conns) {
                        HashSet<Long> topicsConn = connectionTopics.get(connection);
                        if (topicsConn != null) {
                            topicsConn.remove(topic.getTopicId());
                            if (topicsConn.isEmpty()) {
                                connectionTopics.remove(connection);
                            }
                        }
                        removeSubscriber(connection, topic.getTopicId().longValue(), messageList);
                    }
                }
                ControlTopicState controlTopic = controlTopicStates.get(topic.getServiceImpl());
                if (null != controlTopic) {
                    // Only topics that were in the available list are announced as unavailable; a
                    // topic never made ready is skipped.
                    if (controlTopic.availableTopics.remove(topic)) {
                        if (controlTopicList.containsKey(controlTopic)) {
                            controlTopicList.get(controlTopic).add(topic);
                        } else {
                            ArrayList<TopicImpl > tl = new ArrayList<TopicImpl >();
                            tl.add(topic);
                            controlTopicList.put(controlTopic, tl);
                        }
                    }
                }
            }

            // Broadcast it to control topic connections
            Set<Map.Entry<ControlTopicState,
                        ArrayList<TopicImpl> > > entries = controlTopicList.entrySet();
            for (Map.Entry<ControlTopicState,
                        ArrayList<TopicImpl> > entry : entries) {

                TopicImpl controlTopic = entry.getKey().topic;
                HashSet<Connection3> connections = entry.getKey().subscribers;
                // Nothing is broadcast until a control topic has been subscribed and still has
                // connections; the list taken with get(0) is never empty because an entry is
                // created with one topic.
                if (controlTopic == null || connections.isEmpty()) {
                    logger.log(Level.FINER, "No active subscribers for control topic on service %1$s",
                            entry.getValue().get(0).getServiceImpl().name());
                    continue;
                }

                logger.log(Level.FINER,
                        "Notifying topic unavailability to %1$s platforms subscribed to %2$s",
                        new Object[]{connections.size(),
                        controlTopic.getQualifiedTopic().toString()});

                TopicIdCollection tidCollection = new TopicIdCollection();
                ArrayList<TopicImpl> topicList = entry.getValue();
                for (TopicImpl topic : topicList) {
                    TopicId id = new TopicId();
                    id.setTopicId(getPathTopic(topic));
                    tidCollection.getList().add(id);
                }
                for (Connection3 c : connections) {
                    logger.log(Level.FINER, "%1$s <-- TopicUnavailableEvent %2$s",
                    new Object[]{c, MessageFormatter.format(tidCollection)});
                }
                try {
                    MessageEncoder2 formatter = new MessageEncoder2();
                    E2Framing.E2ExtendedHeader sequenceInfo = new E2Framing.E2ExtendedHeader(SEQUENCE_INFO_FIELDS);
                    // Takes the control topic's next sequence number, as for availability events,
                    // but with event id 10003.
                    sequenceInfo.setSequenceNumber(
                            controlTopic.nextSequenceNumber(1));
                    long topicId = controlTopic.getTopicId();
                    formatter.encodeBer((int)(topicId >>> 32), (int)(topicId & 0xFFFFFFFF),
                            0,
                            10003,
                            sequenceInfo,
                            tidCollection);

                    broadcastEvent(connections, (short) 1213,
                            formatter.toBuffers());
                } catch(java.io.IOException e) {
                    getLogger().log(Level.WARNING, "Error in formatting TopicAvailable message", e);
                }
            }

            if (!messageList.isEmpty()) {
                eventDispatcher.onEvent(messageList);
            }
            // remove pending recap request for removed topics.
            Iterator<Map.Entry<CorrelationID, PendingRecap> > iter =
                pendingRecaps.entrySet().iterator();
            while (iter.hasNext()) {
                PendingRecap recap = iter.next().getValue();
                if (removedTopicIds.contains(recap.topic.getTopicId()))
                    iter.remove();
            }
        } finally {
            l.unlock();
        }
    }

    // ===========================================================
    //                    Non-public methods

    private <MESSAGE extends Encodable> MessageEncoder2 encodeAvailableTopicsEvent(MESSAGE msg,
                                                                    TopicImpl topicImpl) {

        // Encodes a topic-id list as a control-topic event with event id 10002 and the control
        // topic's next sequence number. Returns null on an encoding failure, which
        // handleControlTopicSubscription treats as a reason to stop sending.
        MessageEncoder2 formatter = null;
        long topicId = topicImpl.getTopicId();

        try {
            formatter = new MessageEncoder2();
            E2Framing.E2ExtendedHeader sequenceInfo = new E2Framing.E2ExtendedHeader(SEQUENCE_INFO_FIELDS);
            sequenceInfo.setSequenceNumber(topicImpl.nextSequenceNumber(1));
            formatter.encodeBer((int)(topicId >>> 32), (int)(topicId & 0xFFFFFFFF),
                    0,
                    10002,
                    sequenceInfo,
                    msg);
        }
        catch (java.io.IOException e) {
            getLogger().log(Level.SEVERE, "Error in add schema based event.", e);
            formatter = null;
        }
        return formatter;
    }

    /**
     * Encodes the response as BER into a message of the given type; an encoding failure sends
     * nothing, and a send failure is only logged.
     */
    private <RESPONSE extends Encodable> void sendResponse(Connection3 connection,
                                                           RESPONSE response,
                                                           short messageType,
                                                           long clientId,
                                                           boolean hasMore) {
        if (getLogger().isLoggable(Level.FINER)) {
            getLogger().log(Level.INFO, "%1$s <-- %2$s",
                    new Object[]{connection, MessageFormatter.format(response)});
        }

        DataWriter writer = new DataWriter();
        try {
            MessageEncoder.encode(writer, response);
        }
        catch (java.io.IOException e) {
            getLogger().log(Level.SEVERE, "Error encoding SubscriptionResponse");
            return;
        }

        int payloadSize = writer.size();
        ByteBuffer[] buffers = writer.getBuffers();

        Message2 message = new Message2();
        message.setMessageType(messageType);
        message.setEncoding(PayloadEncoding.BER);
        message.setPayloadSize(payloadSize);
        // A clientId of 0 leaves the request id unset.
        if (clientId != 0)
            message.setRequestId(clientId);
        // Flag value 1 marks that more responses to the same request follow.
        if (hasMore) {
            message.setFlags((short) 1);
        }
        try {
            platformSender.sendMessage(message, buffers, connection);
        }
        catch (java.io.IOException e) {
            getLogger().log(Level.SEVERE, "Error sending SubscriptionResponse", e);
        }

    }

    /**
     * privateSeqNo here is the first sequence wanted. No payload or number from find2 means no
     * replay. If find2 reports a number past the one wanted and the service supports recap,
     * nothing is replayed so the caller can ask for a recap. Example: wanting 42 with 45 reported
     * returns false; otherwise every cached message from 42 is sent and true is returned whatever
     * the sends did.
     */
    private boolean replayFromCache(TopicImpl topic, int privateSeqNo, final Connection3 connection) {
        synchronized (tickCache) {
            TickBufferCache.FindResult findResult = tickCache.find2(topic.getTopicId().longValue(),
                                                                 privateSeqNo, (TickBufferCache.Payload) null);

            TickBufferCache.Payload payload = findResult.getPayload();
            Integer subSeqNo = findResult.getSeqNo();
            if (payload == null || subSeqNo == null) {
                getLogger().log(Level.FINE,
                        "Failed to find requested cache info for topic: %1$s "
                        + "seqNo: %2$s ctx: %3$s",
                        new Object[]{topic.getUtsTopic().toString(), privateSeqNo, connection});
                return false;
            } else {
                int lastAvailSubSeqNo = subSeqNo.intValue();
                if (lastAvailSubSeqNo > privateSeqNo
                        && topic.getServiceImpl().isRecapSupported()) {
                    getLogger().log(Level.FINE,
                            "Found tickbuffercache entry sequence number: %1$s is higher "
                            + "than requested sequence: %2$s",
                            new Object[]{lastAvailSubSeqNo, privateSeqNo});
                    return false;
                }

                // playback from payload to subSeqNo
                getLogger().log(Level.FINEST,
                        "Starting tick buffer cache replay "
                        + "from sequence number: %1$s requested sequence: %2$s "
                        + "found topic sequence number: %3$s",
                        new Object[]{payload.getPayloadSeqNo(), privateSeqNo, subSeqNo});

                tickCache.iterate(
                        topic.getTopicId().longValue(),
                        privateSeqNo,
                        new TickBufferCache.PayloadVisitor() {
                    // Cached buffers are read again by each replay, so each is rewound to start
                    // from its beginning whatever an earlier read left.
                    @Override
                    public boolean visit(int msgType, int msgSize, ByteBuffer[] buffers) {
                        // must rewind the buffers.
                        for (ByteBuffer b : buffers)
                            b.rewind();

                        return SubscriptionManager.this.sendEvent(connection, (short)msgType, buffers);
                    }});
                 return true;
            }
        }
    }

    /**
     * Event headers use STRUCT encoding and carry no request id or flags, unlike responses.
     */
    private Message2 createEventHeader(short messageType,
                                   int payloadSize) {
        Message2 message = new Message2();
        message.setMessageType(messageType);
        message.setEncoding(PayloadEncoding.STRUCT);
        message.setPayloadSize(payloadSize);
        return message;
    }

    /**
     * The payload size is the sum of the buffer limits, so each buffer is expected to start at
     * position 0; limits 100 and 28 give 128.
     */
    private boolean sendEvent(
            Connection3 connection,
            short messageType,
            ByteBuffer[] buffers) {

        assert buffers != null;

        int payloadSize = 0;
        for (ByteBuffer b : buffers) {
            payloadSize += b.limit();
        }
        return sendEvent(connection, messageType, payloadSize, buffers);
    }

    /**
     * Returns false without sending if the encoder cannot produce its size or buffers.
     */
    private boolean sendEvent(Connection3 connection,
                              short messageType,
                              MessageEncoder2 formatter) {
        int payloadSize = 0;
        ByteBuffer[] buffers;

        try {
            payloadSize = formatter.size();
            buffers = formatter.toBuffers();
        }
        catch (java.io.IOException e) {
            getLogger().log(Level.WARNING, "Error getting eventformatter data", e);
            return false;
        }
        return sendEvent(connection, messageType, payloadSize, buffers);
    }

    /**
     * Returns true only when sendMessage did not throw.
     */
    private boolean sendEvent(Connection3 connection,
                             short messageType,
                             int payloadSize,
                             ByteBuffer[] buffers) {
        Message2 message = createEventHeader(messageType,
                                         payloadSize);
        try {
            platformSender.sendMessage(message, buffers, connection);
            return true;
        }
        catch (java.io.IOException e) {
            getLogger().log(Level.SEVERE, "Failed to send event to one platform.", e);
        }
        return false;
    }

    /**
     * One header is shared by every connection. Buffers are rewound before each send so every
     * connection receives the whole payload, and a failure on one connection is logged without
     * stopping the others.
     */
    private void broadcastEvent(HashSet<Connection3>connections,
                             short messageType,
                             ByteBuffer[] buffers) {
        assert buffers != null;
        int payloadSize = 0;
        for (ByteBuffer b : buffers) {
            payloadSize += b.limit();
        }

        Message2 message = createEventHeader(messageType,
                                         payloadSize);
        for (Connection3 c : connections) {
            try {
                for (ByteBuffer b : buffers) b.rewind();
                platformSender.sendMessage(message, buffers, c);
            }
            catch (java.io.IOException e) {
                getLogger().log(Level.SEVERE, "Failed to send events to many platforms.", e);
            }
        }

    }

    /**
     * This is all-or-nothing. Every recap index must name a pending correlation id whose topic
     * matches the entry's topic. The first mismatch stops the scan, puts the recaps already taken
     * back into pendingRecaps under their ids, and throws IllegalArgumentException, so a rejected event
     * consumes no pending recaps. Example: with three recap indices and an unknown id at the
     * second, the first is put back and the call throws.
     */
    private void collectRecaps(ArrayList<PendingRecap> recaps, AppendEvent event)
    {
        assert recaps != null;
        assert event != null;

        recaps.ensureCapacity(event.getRecapIndices().size());
        // The write lock is needed because pendingRecaps is changed, and it is taken before
        // publishTicks takes the read lock.
        stateLock.writeLock().lock();
        try {
        synchronized(recapLock) {
            ArrayList<Integer> recapIndices = event.getRecapIndices();
            ArrayList<SubscriptionDataEvent.SubscriptionEntry> entries =
                event.getItems();
            CorrelationID invalidId =null;
            for (int i = 0; i < recapIndices.size(); ++i) {
                SubscriptionDataEvent.SubscriptionEntry entry =
                    entries.get(recapIndices.get(i));

                long topicId = entry.getTopic().getTopicId();
                // The entry's correlation id must be a pending recap key; an unknown id or one
                // belonging to another topic stops the scan.
                if (pendingRecaps.containsKey(entry.correlationID())) {
                    PendingRecap recap = pendingRecaps.get(entry.correlationID());
                    assert recap != null;
                    if (recap.topic.getTopicId().longValue() == topicId) {
                        recaps.add(recap);
                        pendingRecaps.remove(entry.correlationID());
                    } else {
                        invalidId = entry.correlationID();
                        break;
                    }
                } else {
                    invalidId = entry.correlationID();
                    break;
                }
            }

            // Any mismatch leaves fewer recaps than indices. recaps[i] was collected for
            // recapIndices[i], so each is put back under the same entry's correlation id.
            if (recapIndices.size() != recaps.size()) {
                // Error - put back the collected recap requests
                for (int i = 0; i < recaps.size(); i++) {
                    SubscriptionDataEvent.SubscriptionEntry entry =
                        entries.get(recapIndices.get(i));
                    pendingRecaps.put(entry.correlationID(), recaps.get(i));
                }
                getLogger().log(Level.SEVERE, "Invalid Correlation Id = %1$s specified in recap message",
                        invalidId);
                throw new IllegalArgumentException("Invalid Correlation Id = " + invalidId +
                        " specified in recap message");
            }
        }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * Per-service control-topic state. availableTopics holds the available topics and subscribers the connections
     * subscribed to the control topic. topic is the control topic itself and stays null until its
     * first subscription.
     */
    private class ControlTopicState {
        private final HashSet<TopicImpl> availableTopics = new HashSet<TopicImpl>();
        private final HashSet<Connection3> subscribers = new HashSet<Connection3>();
        private TopicImpl topic;
    }

    /**
     * Gets or creates the state. The write lock is needed because this may insert into controlTopicStates.
     */
    ControlTopicState getOrCreateControlTopicState(ServiceImpl service) {

        assert stateLock.isWriteLockedByCurrentThread() == true;
        assert service != null;

        // Created on demand by either onTopicReady or a control-topic subscription; until a
        // control topic is subscribed, topics can accumulate in the available list while topic
        // stays null.
        if (!controlTopicStates.containsKey(service)) {
            ControlTopicState state = new ControlTopicState();
            final ControlTopicState oldValue = controlTopicStates.put(service, state);
            assert oldValue == null;
            return state;
        } else {
            return controlTopicStates.get(service);
        }
    }

    /**
     * Every status message built here uses the session taken from the admin schema.
     */
    protected SessionContext getSessionContext() {
        return AdminEventsUtil.getAdminSchema().getSession();
    }
}
