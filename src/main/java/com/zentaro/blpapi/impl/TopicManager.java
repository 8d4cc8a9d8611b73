/*
 * Resolves the topics of a provider session's topic list and creates topics for them. resolve
 * sorts each entry by the request it needs (service auto-registration, an object id resolve on the
 * service's resolution service, or an API resolve by publisher resolution service id) and sends
 * one request per group. Each group list is kept in pendingByKey under pendingLock until its
 * answers arrive. Every finished entry is counted on its PendingResolution, and the entry that
 * completes the count updates the list, publishes RESOLUTION_STATUS and TOPIC_STATUS events and
 * creates the topics that still need one. onServiceRemoved and deleteTopics remove topics and
 * publish TopicDeleted events under the same lock.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.ResolutionList;
import com.zentaro.blpapi.TopicList;
import com.zentaro.blpapi.impl.PlatformProxy.ResponseStatus;
import com.zentaro.blpapi.impl.TopicList2.TopicListEntry;
import com.zentaro.blpapi.impl.TopicString.FullTopic;
import com.zentaro.blpapi.impl.TopicString.QualifiedTopic;
import com.zentaro.blpapi.impl.TopicString.TopicStrings;
import com.zentaro.blpapi.impl.TopicString.UtsTopic;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopicManager implements TopicOperations {
    /**
     * Finds services by name and auto-registers those a topic names but that are not yet known.
     */
    private final ServiceManager serviceRegistry;
    /**
     * Sends the resolve requests and calls back with each partial or final response.
     */
    private final AbstractRegistrar requestSender;
    private final EventHandler eventDispatcher;
    /**
     * Told when a created topic is ready and when ref-counted topics are removed.
     */
    private final SubscriptionManager topicStore;
    /**
     * Owns the TopicImpl objects by topic id; createTopics gets or creates them here and the
     * removal paths drop them.
     */
    private final TopicRegistry topicFactory;

    /**
     * Maps each request group still waiting for an answer to the state of its resolve call. Keys
     * are ArrayLists, which hash and compare by content, so each group is filled completely before
     * it is put here and must not change while it is a key. onResolveFailure uses membership here
     * to ignore answers for groups already finished.
     */
    private final HashMap<ArrayList<ResolutionEntry>, PendingResolution> pendingByKey;
    /**
     * Guards pendingByKey; onServiceRemoved and deleteTopics also hold it for their whole body.
     */
    private final Object pendingLock;

    /**
     * State shared by every group of one resolve call. Completion happens once, when the number of
     * finished entries equals resolveList.size(), and only that last finishing entry does the
     * final bookkeeping.
     */
    private class PendingResolution {
        PendingResolution(boolean autoRegister, boolean createOnFailure,
                          TopicList2 resolveList, UserHandleImpl sessionHandle,
                          StatusCallback callback) {
            this.autoRegister = autoRegister;
            this.createOnFailure = createOnFailure;
            this.resolveList = resolveList;
            this.resolvedTopics = new ArrayList<ResolutionEntry>();
            this.pendingLists = new ArrayList<ArrayList<ResolutionEntry>>();
            this.sessionHandle = sessionHandle;
            this.callback = callback;
        }

        /**
         * Counted with an atomic increment so that exactly one finishing entry sees the total and
         * runs the completion step.
         */
        AtomicInteger resolvedCount = new AtomicInteger();
        /**
         * When set, entries that resolve without a topic id get a topic created for them at
         * completion.
         */
        boolean autoRegister;
        boolean createOnFailure;
        /**
         * Finished entries in the order they finished, not the order of resolveList; completion
         * looks each one up by correlation id.
         */
        ArrayList<ResolutionEntry> resolvedTopics;
        TopicList2 resolveList;
        /**
         * The group lists this call put into pendingByKey; completion removes all of them from the
         * map.
         */
        ArrayList<ArrayList<ResolutionEntry>> pendingLists;
        UserHandleImpl sessionHandle;
        StatusCallback callback;
    }

    /**
     * Records one finished entry. For entries before the last it only stores and counts; e.g. with
     * three entries the first two return at counts 1 and 2, and the third, at 3, runs the whole
     * completion for all of them.
     */
    private void handleResolvedTopic(ResolutionEntry resolution,
                                     PendingResolution pending) {
        // Precondition: callers set a final status before handing the entry over.
        assert resolution.getStatus() != ResolutionList.Status.UNRESOLVED;

        pending.resolvedTopics.add(resolution);
        if (pending.resolvedCount.addAndGet(1) !=
                pending.resolveList.size()) {
            // Not all topics have been resolved yet
            return;
        }

        assert pending.resolvedTopics.size() == pending.resolveList.size();

        // All topics are resolved, clean up
        synchronized (pendingLock) {
            for (ArrayList<ResolutionEntry> list: pending.pendingLists) {
                pendingByKey.remove(list);
            }
        }
        pending.pendingLists.clear();

        ArrayList<ResolutionEntry> toCreate =
            new ArrayList<ResolutionEntry>();
        ArrayList<MessageImpl> resolutionEvents = new ArrayList<MessageImpl>();
        ArrayList<MessageImpl> topicEvents = new ArrayList<MessageImpl>();

        // Fill bookkeeping structures
        for (int i = 0; i < pending.resolvedTopics.size(); i++) {
            ResolutionEntry entry = pending.resolvedTopics.get(i);

            // Only failTopics sets this flag, and it has already updated the list entry and queued
            // the events, so only the callback is left to run.
            if (entry.isServiceResolved()) {
                if (pending.callback != null) {
                    // The callback receives the entry's position in resolveList, found by its
                    // correlation id.
                    pending.callback.onStatus(pending.resolveList.indexOf(
                                                  entry.getCorrelationId()));
                }
            } else if (pending.autoRegister &&
                       entry.getStatus() == ResolutionList.Status.RESOLVED &&
                       entry.getTopicId() == null) {
                // Here the service is already registered, but the topic has
                // not been created. Get service and add topic to list of
                // topics to be created
                String s = TopicStrings.serviceName(entry.getFullTopic());
                ServiceImpl service = serviceRegistry.findService(s);
                assert null != service;
                entry.setService(service);
                toCreate.add(entry);
            } else {
                MessageImpl f = entry.getResult();
                int ordinal = entry.getStatus().ordinal();
                // With createOnFailure, an entry that failed to resolve and has no topic id is
                // reported as a topic creation failure: its list status becomes FAILURE and a
                // TopicCreate failure event with code -1 is queued.
                if (pending.createOnFailure &&
                    entry.getTopicId() == null &&
                    entry.getStatus() != ResolutionList.Status.RESOLVED) {
                    ordinal = TopicList.Status.FAILURE.ordinal();
                    f = AdminEventsUtil.createTopicCreateFailureEvent(
                                getContext(), entry.getCorrelationId(),
                                entry.getFullTopic(),
                                new Result(-1,
                                           "Create Topic Failure due to Resolution Failure ",
                                           "ProviderSession", "UNCLASSIFIED", null));
                    topicEvents.add(f);
                }

                // Writes the chosen status and message into the list entry that has the same
                // correlation id.
                pending.resolveList.updateEntry(entry.getCorrelationId(),
                                          ordinal, f);

                int s = pending.resolveList.indexOf(entry.getCorrelationId());
                // Resolvable list entries also get their resolution message (the entry's own
                // result, not the topic failure message) published as a RESOLUTION_STATUS event.
                if (pending.resolveList.getEntries().get(s).isResolvable()) {
                    // Resolvable message can either be a failure or success
                    // indication
                    resolutionEvents.add(entry.getResult());
                }

                if (pending.callback != null) {
                    pending.callback.onStatus(s);
                }
            }
        }

        // Publish events
        if (!resolutionEvents.isEmpty()) {
            InternalEvent et =
                EventFactory
                    .createMessageEvent(Event.EventType.RESOLUTION_STATUS,
                                        resolutionEvents);
            eventDispatcher.onEvent(et);
        }

        if (!topicEvents.isEmpty()) {
            InternalEvent et =
                EventFactory
                    .createMessageEvent(Event.EventType.TOPIC_STATUS,
                                        topicEvents);
            eventDispatcher.onEvent(et);
        }

        if (toCreate.isEmpty()) {
            // Nothing to do
            return;
        }

        if (logger.isLoggable(Level.FINER)) {
            StringBuilder builder = new StringBuilder();
            builder.append("Starting create Topics for: ");
            for (ResolutionEntry entry: toCreate) {
                builder.append(entry.toString()).append(", ");
            }
            // Removes the trailing ", " left after the last entry; toCreate is not empty here, so
            // there is always one to remove.
            builder.delete(builder.length() - 2, builder.length());
            logger.finer(builder.toString());
        }

        // Creation gets only the entries that resolved without a topic id; createTopics publishes
        // their events one at a time and calls the callback again for each.
        createTopics(toCreate, pending.resolveList, pending.createOnFailure,
                     pending.callback);
    }

    /**
     * Appends entry to the list stored under k, creating and storing a new list the first time a
     * key is seen; resolve uses it to build the per-request groups.
     */
    static <Key> void addToListMap(HashMap<Key,ArrayList<ResolutionEntry> > map,
                                   Key k, ResolutionEntry entry) {
        ArrayList<ResolutionEntry> list = map.get(k);
        if (null == list) {
            list = new ArrayList<ResolutionEntry>();
            map.put(k, list);
        }
        list.add(entry);
    }

    /**
     * Groups resolvable topics by the request each needs: service auto-registration, object id
     * resolve on the resolution service, or API resolve per publisher resolution service. It then
     * sends one request per group. Topics that need no request complete at once, inside this call.
     */
    public void resolve(TopicList2 resolveList,
                        boolean autoRegisterService,
                        boolean createOnFailure,
                        boolean autoRegisterDefault,
                        UserHandleImpl sessionHandle,
                        StatusCallback callback)
    {
        // createOnFailure forces topic creation: when it is true, autoRegister is true whatever
        // autoRegisterDefault says, and autoRegisterDefault decides only when createOnFailure is
        // false.
        PendingResolution pending = new PendingResolution(
            (!createOnFailure ? autoRegisterDefault : createOnFailure),
            createOnFailure, resolveList, sessionHandle, callback);
        getLogger().log(Level.FINEST, "In resolve");

        // Need to request registration if service is not registered
        HashMap<String, ArrayList<ResolutionEntry> > autoRegisterServices =
            new HashMap<String, ArrayList<ResolutionEntry> >();
        // Need to request object id resolve if service specifies a resolution service
        HashMap<String, ArrayList<ResolutionEntry> > objectIdResolve =
            new HashMap<String, ArrayList<ResolutionEntry> >();
        // Need to request API resolve if service specifies a publisher
        // resolution service id
        HashMap<Integer, ArrayList<ResolutionEntry> > apiResolve =
            new HashMap<Integer, ArrayList<ResolutionEntry> >();

        // Entries that can be decided without a request finish inside this loop through
        // handleResolvedTopic; if every entry does, the whole completion, including topic
        // creation, runs before resolve returns.
        for (int i = 0; i < resolveList.size(); i++) {
            TopicListEntry listEntry = resolveList.getEntries().get(i);

            ResolutionEntry resolution = new ResolutionEntry(
                listEntry.getTopic(), listEntry.getCorrelationId(),
                        listEntry.getTopicId());

            // Non-resolvable entries succeed at once, with their topic string used unchanged as
            // the qualified topic.
            if (!listEntry.isResolvable()) {
                // If the Topic is not resolvable, we leave the topic as it is.
                applyResult(resolution, Result.SUCCESS,
                            new QualifiedTopic(listEntry.getTopic()));
                resolution.setStatus(ResolutionList.Status.RESOLVED);
                handleResolvedTopic(resolution, pending);
            } else {
                // Begin resolution attempt
                ResolutionList.Status status =
                    ResolutionList.Status.RESOLUTION_FAILURE_BAD_SERVICE;
                ServiceImpl service = null;
                String s = null;

                // Topics in the reserved namespace are refused as bad topics without looking up a
                // service.
                if (!TopicStrings.isBlpTopic(resolution.getFullTopic())) {
                    try {
                        // A topic from which no service name can be parsed throws here and is
                        // reported as a bad topic instead of failing the whole call.
                        s = TopicStrings.serviceName(resolution.getFullTopic());
                        service = serviceRegistry.findService(s);
                    } catch (Exception e) {
                        getLogger().log(Level.WARNING,
                            "Failed to extract service name from the topic '"
                            + resolution.getFullTopic().toString() + "'");
                        status =
                          ResolutionList
                            .Status.RESOLUTION_FAILURE_BAD_TOPIC;
                    }
                } else {
                    status = ResolutionList.Status.RESOLUTION_FAILURE_BAD_TOPIC;
                    getLogger().log(Level.SEVERE, "Using Bloomberg Reserved "+
                        "TopicString '" +
                        resolution.getFullTopic().toString() + "'");
                }

                if (service != null) {
                    if (service.isRegistered()) {
                        // Publisher-type services need a publisher resolution service id; a
                        // contributor without one fails as a bad service.
                        if (service.getPublisherType() ==
                                ServiceImpl.PublisherType.PubSubContributor ||
                            service.getPublisherResolutionServiceId() != null) {
                            if (service.getPublisherResolutionServiceId()
                                        != null) {
                                // Topics are grouped by publisher resolution service id, so one
                                // API resolve request covers all topics that share it.
                                addToListMap(apiResolve,
                                    service.getPublisherResolutionServiceId(),
                                    resolution);
                                status =
                                    ResolutionList.Status.UNRESOLVED;
                            } else {
                                status =
                                  ResolutionList
                                    .Status.RESOLUTION_FAILURE_BAD_SERVICE;
                            }
                        } else if (service.hasResolutionService()) {
                            // Registered service with a resolution service
                            String s1 = service.getResolutionService();
                            // If the named resolution service is not known, status keeps its
                            // bad-service default and the topic fails now.
                            if (serviceRegistry.findService(s1) != null) {
                                addToListMap(objectIdResolve, s1, resolution);
                                status =
                                    ResolutionList.Status.UNRESOLVED;
                            }
                        } else {
                            // Registered service with no resolution service
                            status = ResolutionList.Status.RESOLVED;
                        }
                    }
                } else if (s != null && autoRegisterService) {
                    ArrayList<ResolutionEntry> list = autoRegisterServices.get(s);
                    if (list == null) {
                        list = new ArrayList<ResolutionEntry>();
                        autoRegisterServices.put(s, list);
                    }
                    list.add(resolution);
                    status =
                        ResolutionList.Status.UNRESOLVED;
                }

                // Any status other than UNRESOLVED is final, so the entry gets its result message
                // and is counted now.
                if (status != ResolutionList.Status.UNRESOLVED) {
                    resolution.setStatus(status);

                    Result result;
                    if (resolution.getStatus() != ResolutionList.Status.RESOLVED) {
                        String s1 = "Resolution failure: ";
                        switch (resolution.getStatus()) {
                            case RESOLUTION_FAILURE_BAD_TOPIC:
                                s1 = s1 + "bad topic - " +
                                     resolution.getFullTopic().toString();
                                break;
                            case RESOLUTION_FAILURE_BAD_SERVICE:
                                s1 = s1 + "bad service for " +
                                     "topic - " +
                                     resolution.getFullTopic().toString();
                                break;
                            default:
                                s1 = s1 + "other";
                                break;
                        }
                        // The result code is the status ordinal, and the same message is logged as
                        // a warning.
                        result = new Result(resolution.getStatus().ordinal(), s1, "ProviderSession");
                        getLogger().log(Level.WARNING, s1);
                    } else {
                        result = Result.SUCCESS;
                    }
                    // A null qualified topic makes applyResult derive it from the full topic on
                    // success.
                    applyResult(resolution, result, null);
                    handleResolvedTopic(resolution, pending);
                }
            }
        }

        // Each group goes into pendingByKey before its request is sent: a send that fails at once
        // reports through onResolveFailure, which ignores lists not in the map, so sending first
        // would leave those entries uncounted forever.
        for (Map.Entry<String,ArrayList<ResolutionEntry> > entry: objectIdResolve
                 .entrySet()) {
            String key = entry.getKey();
            ArrayList<ResolutionEntry> value = entry.getValue();
            synchronized (pendingLock) {
                pendingByKey.put(value, pending);
            }
            pending.pendingLists.add(value);
            assert value != null && value.size() != 0;
            requestObjectIdResolve(serviceRegistry.findService(key), value, pending);
        }

        for (Map.Entry<Integer,ArrayList<ResolutionEntry> > entry: apiResolve
                 .entrySet()) {
            Integer key = entry.getKey();
            ArrayList<ResolutionEntry> value = entry.getValue();
            synchronized (pendingLock) {
                pendingByKey.put(value, pending);
            }
            pending.pendingLists.add(value);
            assert value != null && value.size() != 0;
            requestApiResolve(key, value, pending);
        }

        for (Map.Entry<String,ArrayList<ResolutionEntry> > entry: autoRegisterServices
                 .entrySet()) {
            String key = entry.getKey();
            ArrayList<ResolutionEntry> value = entry.getValue();
            assert value != null && value.size() != 0;
            synchronized (pendingLock) {
                pendingByKey.put(value, pending);
            }
            pending.pendingLists.add(value);
            // Auto-register the service
            getLogger().finer("start AUTO_REGISTER_SERVICE: " + key);
            // Registration answers through the listener, which continues the group with whatever
            // request the newly registered service needs.
            serviceRegistry.registerService(key, sessionHandle,
                    new CorrelationID(), null, new ServiceManager.ResponseListener() {
                        public void onResponse(Result result, ServiceImpl service) {
                            processPostRegistrationResult(result, service, value, pending);
                        }
                    });
        }
    }

    public TopicManager(
        ServiceManager serviceManager,
        AbstractRegistrar requestSender,
        EventHandler eventDispatcher,
        SubscriptionManager topicStore,
        TopicRegistry topicFactory,
        int id)
    {
        // The logger name ends with the id, so each instance logs under its own name.
        this.logger = LogConfig.getLogger("blpapi.ProviderSession.TopicManager."
                + id);
        this.serviceRegistry = serviceManager;
        this.requestSender = requestSender;
        this.eventDispatcher = eventDispatcher;
        this.topicStore = topicStore;
        this.topicFactory = topicFactory;

        pendingByKey = new HashMap<ArrayList<ResolutionEntry>, PendingResolution>();
        pendingLock = new Object();
    }

    /**
     * Creates, or reuses, a topic for each resolved entry, records its topic id in the entry and
     * in the resolveList entry, publishes its events, marks it ready and calls the callback with
     * its list position.
     */
    private void createTopics(ArrayList<ResolutionEntry> list, TopicList2
                              resolveList, boolean createOnFailure,
                              StatusCallback callback) {
        getLogger().log(Level.FINEST, "In createTopics");
        assert !list.isEmpty();

        for (int i = 0; i < list.size(); i++) {
            ResolutionEntry resolution = list.get(i);
            // create topic and set the topicID value in the original request
            // for bookkeeping later.
            logger.log(Level.FINE,
                "Got createTopicsV3 for %1$s",
                        resolution.getQualifiedTopic().toString());
            UtsTopic tutsTopic;
            // Request-response contributors keep the query part of the topic in the UTS topic;
            // every other publisher type has it removed.
            if (ServiceImpl.PublisherType.RequestResponseContributor ==
                        resolution.getService().getPublisherType()) {
                tutsTopic =
                    TopicStrings.toUtsTopic(resolution.getQualifiedTopic());
            } else {
                tutsTopic =
                    TopicStrings.toUtsTopicNoQuery(
                        resolution.getQualifiedTopic());
            }

            TopicImpl topic = topicFactory.getOrCreateTopic(
                resolution.getFullTopic(), tutsTopic);
            topic.setFullTopic(resolution.getFullTopic());
            topic.setQualifiedTopic(resolution.getQualifiedTopic());
            // Each creation here adds one reference; deleteTopics removes one per topic and
            // deletes it only when the count reaches zero.
            topic.incrementRefCount();
            Long topicId = topic.getTopicId();

            resolution.setTopicId(topicId);
            // The resolution message carries the topic id as its sequence number, which links it
            // to the created topic.
            resolution.getResult().setSequenceNumber(topicId);
            resolution.setService(topic.getServiceImpl());

            MessageImpl f = AdminEventsUtil.createTopicStatusEvent(getContext(),
                                          topicCreatedName,
                                          resolution.getCorrelationId(),
                                          topicId,
                                          resolution.getFullTopic());

            int s = resolveList.indexOf(resolution.getCorrelationId());
            TopicListEntry entry = resolveList.getEntries().get(s);

            // With createOnFailure the list entry reports CREATED together with the TopicCreated
            // message; otherwise it reports RESOLVED with the resolution message.
            if (createOnFailure) {
                entry.setStatus(TopicList.Status.CREATED.ordinal());
                entry.setResult(f);
            } else {
                entry.setStatus(ResolutionList.Status.RESOLVED
                                    .ordinal());
                resolution.getResult().setSequenceNumber(topic.getTopicId());
                entry.setResult(resolution.getResult());
            }
            // Unlike handleResolvedTopic, events here are sent one topic at a time.
            if (entry.isResolvable()) {
                MessageImpl f1 = resolution.getResult();
                InternalEvent et =
                    EventFactory
                        .createSingleMessageEvent(
                                Event.EventType.RESOLUTION_STATUS,
                                f1);
                eventDispatcher.onEvent(et);
            }
            if (createOnFailure) {
                ArrayList<MessageImpl> list1 = new ArrayList<MessageImpl>();
                list1.add(f);
                InternalEvent et =
                    EventFactory.createMessageEvent(Event.EventType.TOPIC_STATUS,
                                                    list1);
                eventDispatcher.onEvent(et);
            }

            topicStore.onTopicReady(topic);
            if (null != callback) {
                callback.onStatus(s);
            }
        }
    }

    /**
     * Builds the entry's result message: a resolution failure event for an error result, otherwise
     * a success event carrying the qualified topic, which is set on the entry first.
     */
    private void applyResult(ResolutionEntry resolution, Result result,
                             QualifiedTopic qualified) {
        MessageImpl f;
        if (result.isError()) {
            f = AdminEventsUtil.createResolutionFailureEvent(
                        getContext(), resolution.getCorrelationId(), result);
        } else {
            // The given qualified topic is used when present; otherwise one is derived from the
            // full topic.
            resolution.setQualifiedTopic((qualified == null) ?
                TopicStrings.toQualifiedTopic(resolution.getFullTopic()) :
                qualified);
            f = AdminEventsUtil.createResolutionSuccessEvent(
                        getContext(), resolution.getCorrelationId(),
                        resolution.getQualifiedTopic());
        }
        // An entry that already has a topic id stamps it on the message as its sequence number.
        if (resolution.getTopicId() != null) {
            f.setSequenceNumber(resolution.getTopicId());
        }
        resolution.setResult(f);
    }

    /**
     * Maps a result to a final status: an error whose code is the negated ordinal of
     * SERVICE_AUTHORIZATION_FAILED gives that status, any other error gives BAD_TOPIC, and a
     * success gives RESOLVED. For example the code -1 used for send failures gives BAD_TOPIC.
     */
    static ResolutionList.Status statusFromResult(Result result) {
        return (result.isError() ?
            ((result.getResultCode() ==
                -ResolutionList.Status.RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED
                    .ordinal())
                ? ResolutionList.Status.RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED
                : ResolutionList.Status.RESOLUTION_FAILURE_BAD_TOPIC)
            : ResolutionList.Status.RESOLVED);
    }

    /*
     * Applies the result to the resolution entry and handles resolution
     */
    private void applyResolutionResult(ResolutionEntry resolution, Result result, QualifiedTopic qualified, PendingResolution pending) {
        // The status is set before handleResolvedTopic runs, which asserts that it is no longer
        // UNRESOLVED.
        resolution.setStatus(statusFromResult(result));
        applyResult(resolution, result, qualified);
        handleResolvedTopic(resolution, pending);
    }

    /*
     * All topics of the list still unresolved are failed with the given result and the
     * corresponding failure events are published.
     */
    private void failTopics(Result result, ArrayList<ResolutionEntry> list,
                            PendingResolution pending) {
        // The list is dropped from this call's own groups; callers have already removed it from
        // pendingByKey.
        pending.pendingLists.remove(list);
        ArrayList<MessageImpl> pendingResolutionEvents = new ArrayList<MessageImpl>();
        ArrayList<MessageImpl> pendingTopicEvents = new ArrayList<MessageImpl>();

        for (ResolutionEntry resolution: list) {
            // Entries already finished through earlier partial responses keep their outcome and
            // are not counted again.
            if (resolution.getStatus() != ResolutionList.Status.UNRESOLVED) {
                continue;
            }
            resolution.setStatus(statusFromResult(result));
            // Marks the entry so that handleResolvedTopic does not update the list entry a second
            // time but only calls the callback.
            resolution.setServiceResolved(true);
            MessageImpl f = AdminEventsUtil.createResolutionFailureEvent(
                        getContext(), resolution.getCorrelationId(), result);
            pendingResolutionEvents.add(f);
            // With createOnFailure the list entry records FAILURE together with the TopicCreate
            // failure message; otherwise it records the mapped resolution status with the
            // resolution failure message.
            if (pending.createOnFailure) {
                f = AdminEventsUtil.createTopicCreateFailureEvent(
                    getContext(), resolution.getCorrelationId(),
                    resolution.getFullTopic(), result);
                pendingTopicEvents.add(f);
                pending.resolveList.updateEntry(resolution.getCorrelationId(),
                                          TopicList.Status.FAILURE.ordinal(),
                                          f);
            } else {
                pending.resolveList.updateEntry(resolution.getCorrelationId(),
                                          statusFromResult(result).ordinal(), f);
            }
            // If this entry completes the whole call, completion runs here, before the batched
            // failure events below are dispatched.
            handleResolvedTopic(resolution, pending);
        }

        if(pendingResolutionEvents.size() > 0) {
            InternalEvent t = EventFactory.createMessageEvent(Event.EventType.RESOLUTION_STATUS,
                                                              pendingResolutionEvents);
            eventDispatcher.onEvent(t);
        }
        if(pendingTopicEvents.size() > 0) {
            InternalEvent t = EventFactory.createMessageEvent(Event.EventType.TOPIC_STATUS,
                                                              pendingTopicEvents);
            eventDispatcher.onEvent(t);
        }
    }

    /*
     * Completes a pending list: on an error result its unresolved topics fail,
     * otherwise the topics still unresolved take the given result.
     * Lists that are no longer pending are ignored.
     */
    private void onResolveFailure(Result result, ArrayList<ResolutionEntry> list,
                          PendingResolution pending) {
        // The check and, for an error, the removal happen under the lock, so two answers for the
        // same group cannot both fail it.
        synchronized(pendingLock) {
            if (!pendingByKey.containsKey(list)) {
                // already handled
                return;
            }
            if (result.isError()) {
                pendingByKey.remove(list);
                failTopics(result, list, pending);
                return;
            }
        }

        // On success the loop runs outside the lock. The group stays in pendingByKey until the
        // last entry of the whole call finishes and completion removes every group.
        for (ResolutionEntry resolution: list) {
            if (resolution.getStatus() == ResolutionList.Status.UNRESOLVED) {
                // Entries keep any qualified topic they already have; a null one is later derived
                // from the full topic.
                applyResolutionResult(resolution, result,
                          resolution.getQualifiedTopic(), pending);
            }
        }
    }

    /*
     * Called when the auto-registration of a service completes; continues
     * with the resolution request the service requires, or fails the topics.
     */
    private void processPostRegistrationResult(Result result,
                                               ServiceImpl service,
                    final ArrayList<ResolutionEntry> list, final PendingResolution pending) {
        getLogger().log(Level.FINEST, "In processPostRegistrationResolveCb");
        assert (list != null && list.size() > 0);

        // Every failure path below builds its result with the negated ordinal of
        // SERVICE_AUTHORIZATION_FAILED as code, so statusFromResult reports those entries as
        // authorization failures.
        Result result2 = result;
        if (!result2.isError()) {
            assert(service != null && service.isRegistered());
            // Follows the same decisions resolve makes for a registered service, now that the
            // service is registered.
            if (service.getPublisherType() == ServiceImpl.PublisherType.PubSubContributor ||
                service.getPublisherResolutionServiceId() != null) {
                if (service.getPublisherResolutionServiceId() != null) {
                    requestApiResolve(service.getPublisherResolutionServiceId(), list, pending);
                    return;
                } else {
                    result2 = new Result(-ResolutionList.Status.RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED.ordinal(),
                                         "No Publisher Service Id is specified in the schema", "ProviderSession");
                }
            } else if (service.hasResolutionService()) {
                String s = service.getResolutionService();
                // The service variable now holds the resolution service, which receives the object
                // id request.
                service = serviceRegistry.findService(s);
                if (service != null) {
                    requestObjectIdResolve(service, list, pending);
                    return;
                }
                result2 = new Result(-ResolutionList.Status.RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED.ordinal(),
                                     "resolution Service is not ready", "ProviderSession");
            }
        } else {
            // A failed registration keeps its description, source, category and detail but takes
            // the authorization-failure code.
            result2 = new Result(-ResolutionList.Status.RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED.ordinal(),
                                 result.getDescription(), result.getSource(),
                                 result.getCategory(), result.getDetail());
        }
        // Reached on a failure, or with the unchanged success result for a service that needs no
        // request, in which case every unresolved entry becomes RESOLVED.
        onResolveFailure(result2, list, pending);
    }

    /**
     * Sends one ObjectIdResolveRequest for the whole list to the resolution service. If the
     * operation is missing or the send fails, the list completes through onResolveFailure.
     */
    private void requestObjectIdResolve(ServiceImpl service,
                                        final ArrayList<ResolutionEntry> topics,
                                        final PendingResolution pending) {
        getLogger().log(Level.FINEST, "In requestObjectIdResolve");
        int id;
        try {
            // The request is addressed to the ObjectIdResolveRequest operation of the resolution
            // service; a service without it skips object id resolution.
            id = service.findOperation(objectIdResolveRequestName).getOperationId();
        } catch (NotFoundException e1) {
            if (getLogger().isLoggable(Level.INFO)) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < topics.size(); i++) {
                    if (i != 0) builder.append(", ");
                    builder.append(topics.get(i).getFullTopic());
                }
                getLogger().info("Skip topic resolution for " + builder.toString() +
                                 " - create request failed on " + service.name() +
                                 " (" + e1.getMessage() + ")");
            }
            // treat as success
            onResolveFailure(Result.SUCCESS, topics, pending);
            return;
        }

        int id2 = 0;
        ObjectIdResolveRequest request = new ObjectIdResolveRequest();
        for (ResolutionEntry resolution: topics) {
            FullTopic fullTopic = resolution.getFullTopic();
            String serviceName = TopicStrings.serviceName(fullTopic);
            ServiceImpl service2 = serviceRegistry.findService(serviceName);
            ObjectIdTopicEntry ots = new ObjectIdTopicEntry();
            ots.setTopic(fullTopic.toString());
            // The caching scheme comes from the service named in the topic itself, not from the
            // resolution service the request is sent to.
            ots.setCachingScheme(service2.getContributionPricingSource());
            // Each request entry carries its position in topics; objectIdResolveResultCb uses the
            // returned request index to find the entry again.
            ots.setIndex(id2);
            request.getEntries().add(ots);
            id2++;
        }

        // This correlation id appears only in the log lines; the registration call itself receives
        // null in that position.
        final CorrelationID id3 = new CorrelationID();
        if (getLogger().isLoggable(Level.FINER)) {
            getLogger().finer("Request (cid = " + id3 + ") = " + request);
            getLogger().finer("ObjectIdResolveRequest = " + MessageFormatter.format(request));
        }
        try {
            requestSender.register(new AbstractRegistrar.MessageHandler() {
                public void handle(ResponseStatus status, Message2 message, ByteBuffer data) {
                    objectIdResolveResultCb(status, message, data, topics, pending);
                }
            }, pending.sessionHandle, request, null, (short) 1214, id,
               SessionUtil.sessionCacheA, SessionUtil.sessionCacheB, null);
        } catch (Exception e1) {
            if (getLogger().isLoggable(Level.INFO)) {
                getLogger().info("Failed to send ObjectIdResolveRequest cid = " + id3 +
                                 MessageFormatter.format(request));
            }
            // A send failure fails the whole group with code -1, which statusFromResult turns into
            // BAD_TOPIC.
            onResolveFailure(new Result(-1,
                                        "Failed to send resolution request",
                                        "ProviderSession", "IO_ERROR", null),
                             topics, pending);
            return;
        }
    }

    /**
     * Handles one partial or final response for an object id group. Per-topic results finish their
     * entries as they arrive; the final response finishes whatever is left.
     */
    private void objectIdResolveResultCb(ResponseStatus status,
                                         Message2 message,
                                         ByteBuffer data,
                                         final ArrayList<ResolutionEntry> list,
                                         final PendingResolution pending) {
        getLogger().log(Level.FINEST, "In objectIdResolveResultCb");
        // Any other response status fails the group with an error result whose code is the status
        // ordinal.
        if (status != ResponseStatus.PARTIAL_RESPONSE && status !=  ResponseStatus.FINAL_RESPONSE) {
            getLogger().severe("ObjectId resolution request failed, status = " + status.ordinal());
            onResolveFailure(new Result(status.ordinal(),
                                        "ObjectId resolution request failed",
                                        "ProviderSession", "UNCLASSIFIED",
                                        null),
                             list, pending);
            return;
        }

        ObjectIdResolveResponse response = new ObjectIdResolveResponse();
        ByteBufferReader reader = new ByteBufferReader(data);
        try {
            ResponseDecoder.decode(reader, response);
        } catch (IOException e1) {
            getLogger().log(Level.WARNING, "Failed to decode ObjectIdResolveResponse", e1);
            // A partial response that cannot be decoded is only logged; processing goes on with
            // whatever the decoder filled into the response.
            if (status == ResponseStatus.FINAL_RESPONSE) {
                onResolveFailure(new Result(1,
                                            "Failed to decode ObjectIdResolveResponse",
                                            "ProviderSession", "IO_ERROR",
                                            null), list, pending);
                return;
            }
        }

        // An error for the whole response fails every unresolved entry of the group.
        if (response.hasError()) {
            ErrorInfo error = response.getError();
            assert 0 != error.getCode();
            assert(status == ResponseStatus.FINAL_RESPONSE);
            onResolveFailure(new Result(error.getCode(), error.getMessage(),
                                        error.getSource(),
                                        error.getCategory(),
                                        error.getSubcategory()),
                             list, pending);
        } else if (response.hasResults()) {
            for (ObjectIdResolveResult result: response.getResults()) {
                int id = result.getRequestIndex();
                // An entry already finished by an earlier partial response is skipped, so a
                // repeated result cannot count it twice.
                if (list.get(id).getStatus() != ResolutionList.Status.UNRESOLVED) {
                    continue;
                }
                if (null != result.getError()) {
                    ErrorInfo error = result.getError();
                    applyResolutionResult(list.get(id),
                            new Result(error.getCode(), error.getMessage(), error.getSource(), error.getCategory(), error.getSubcategory()), null, pending);
                } else {
                    // On success the returned topic string becomes the entry's qualified topic.
                    applyResolutionResult(list.get(id),
                            Result.SUCCESS, new QualifiedTopic(result.getTopicString()), pending);
                }
            }

            if (status == ResponseStatus.FINAL_RESPONSE) {
                // Topics without a result are completed as resolved
                onResolveFailure(Result.SUCCESS, list, pending);
            }
        } else {
            getLogger().severe("Unhandled ObjectIdResolveResponse");
            onResolveFailure(new Result(1,
                                        "Unhandled ObjectIdResolveResponse",
                                        "ProviderSession",
                                        "UNCLASSIFIED", null),
                             list, pending);
        }
    }

    /**
     * Sends one API resolve request for a group to the given publisher resolution service id and
     * routes its answers to apiResolveResultCb.
     */
    private void requestApiResolve(int id,
                                   final ArrayList<ResolutionEntry> topics,
                                   final PendingResolution pending) {
        // Answers are keyed by topic string, so every position holding that string is recorded.
        // For example, topics A, B, A map to A -> [0, 2] and B -> [1], and one answer for A
        // finishes both entries.
        final HashMap<String, ArrayList<Integer> > topicIndexes =
            new HashMap<String, ArrayList<Integer> >();

        TopicStringListResponse request =
            new TopicStringListResponse();
        int id2 = 0;
        for (ResolutionEntry resolution: topics) {
            String topic = resolution.getFullTopic().toString();
            // The request lists every topic string in group order, duplicates included.
            request.getTopicStrings().add(topic);
            ArrayList<Integer> list = topicIndexes.get(topic);
            if (list == null) {
                list = new ArrayList<Integer>();
                topicIndexes.put(topic, list);
            }
            list.add(id2++);
        }

        final CorrelationID id3 = new CorrelationID();
        if (getLogger().isLoggable(Level.FINER)) {
            getLogger().finer("Request (cid = " + id3 + ") = " + request);
            getLogger().finer("ResolveRequest = " + MessageFormatter.format(request));
        }
        try {
            requestSender.register(new AbstractRegistrar.MessageHandler() {
                public void handle(ResponseStatus status, Message2 message, ByteBuffer data) {
                    apiResolveResultCb(status, message, data, topics, topicIndexes, pending);
                }
            }, pending.sessionHandle, request, null, (short) 1206, id,
               SessionUtil.sessionCacheA, SessionUtil.sessionCacheB, null);
        } catch (Exception e1) {
            if (getLogger().isLoggable(Level.INFO)) {
                getLogger().log(Level.INFO, "Failed to send ResolveRequest cid = " + id3 +
                               MessageFormatter.format(request),
                               e1);
            }
            // A send failure fails the whole group with code -1, mapped to BAD_TOPIC.
            onResolveFailure(new Result(-1, "Failed to send resolution request", "ProviderSession", "IO_ERROR", null), topics, pending);
            return;
        }
    }

    /**
     * Handles one partial or final response for an API resolve group, matching each result to its
     * entries by topic string through topicIndexes.
     */
    private void apiResolveResultCb(ResponseStatus status, Message2 message,
                                    ByteBuffer data,
                                    ArrayList<ResolutionEntry> list,
                                    HashMap<String, ArrayList<Integer> > topicIndexes,
                                    final PendingResolution pending) {
        getLogger().log(Level.FINEST, "In apiResolveResultCb");
        if (status != ResponseStatus.PARTIAL_RESPONSE && status != ResponseStatus.FINAL_RESPONSE) {
            getLogger().severe("Topic resolution request failed, status = " +
                               status.ordinal());
            onResolveFailure(new Result(status.ordinal(),
                                        "Topic resolution request failed",
                                        "ProviderSession", "UNCLASSIFIED", null),
                             list, pending);
            return;
        }

        ResolveResponse response = new ResolveResponse();
        ByteBufferReader reader = new ByteBufferReader(data);
        try {
            ResponseDecoder.decode(reader, response);
        } catch (IOException e1) {
            getLogger().log(Level.WARNING, "Failed to decode ResolveResponse", e1);
            // As with object id responses, only a final response that cannot be decoded fails the
            // group; a partial one goes on with what was decoded.
            if (status == ResponseStatus.FINAL_RESPONSE) {
                onResolveFailure(new Result(1, "Failed to decode ResolveResponse", "ProviderSession", "IO_ERROR", null), list, pending);
                return;
            }
        }

        for (ResolveResult result: response.getResolveResults()) {
            com.zentaro.blpapi.impl.ResponseStatus resolveStatus = result.getResponseCode();
            for(int id: topicIndexes.get(result.getTopicString())) {
                if (list.get(id).getStatus() != ResolutionList.Status.UNRESOLVED) {
                    continue;
                }
                // A non-zero response code fails the entry with a result built from that status;
                // code zero resolves it to the unique topic string the service returned.
                if (resolveStatus.getCode().toInt() != 0) {
                    applyResolutionResult(list.get(id),
                                          new Result(resolveStatus), null, pending);
                } else {
                    applyResolutionResult(
                        list.get(id),
                        Result.SUCCESS,
                        new QualifiedTopic(result.getUniqueTopicString()),
                        pending);
                }
            }
        }
        if (status == ResponseStatus.FINAL_RESPONSE) {
            // Topics without a result are completed as resolved
            onResolveFailure(Result.SUCCESS, list, pending);
        }
    }

    public TopicImpl getTopicById(Long id) {
        return topicFactory.getTopic(id);
    }

    /**
     * Cancels every pending group for the removed service and removes all of that service's
     * topics, publishing TopicDeleted only for those that were created.
     */
    public void onServiceRemoved(ServiceImpl service) {
        synchronized(pendingLock) {
            // Fail the pending resolutions of topics on that service
            logger.finer("Remove all topics on service " + service.name());

            Iterator<Map.Entry<ArrayList<ResolutionEntry>, PendingResolution> > it =
                pendingByKey.entrySet().iterator();
            ArrayList<Map.Entry<ArrayList<ResolutionEntry>, PendingResolution> > removed =
                new ArrayList<Map.Entry<ArrayList<ResolutionEntry>, PendingResolution> >();
            while (it.hasNext()) {
                Map.Entry<ArrayList<ResolutionEntry>, PendingResolution> entry =
                    it.next();
                ArrayList<ResolutionEntry> key = entry.getKey();
                PendingResolution value = entry.getValue();
                boolean remove = false;
                // The first entry stands for the whole group: an entry that has a service object
                // is compared by identity, otherwise the service name parsed from its topic is
                // compared with the removed service's name.
                if (key.get(0).getService() != null) {
                    if (key.get(0).getService() == service) {
                        remove = true;
                    }
                } else {
                    String definition = TopicStrings.serviceName(key.
                            get(0).getFullTopic());
                    remove = service.getServiceName().equals(definition);
                }
                if (remove) {
                    it.remove();
                    removed.add(entry);
                }
            }
            // Failed after the loop: completing a resolve removes its other lists from pendingByKey.
            for (Map.Entry<ArrayList<ResolutionEntry>, PendingResolution> entry: removed) {
                // Cancelled entries fail with the negated BAD_SERVICE ordinal as code, which
                // statusFromResult maps to BAD_TOPIC; the list entry then holds that status, or
                // FAILURE when createOnFailure is set.
                failTopics(new Result(-ResolutionList.Status.RESOLUTION_FAILURE_BAD_SERVICE.ordinal(), "Canceled due to service deregistration", "ProviderSession", "CANCELED", null), entry.getKey(), entry.getValue());
            }

            MessageListEvent e = new MessageListEvent(Event.EventType.TOPIC_STATUS,
                                                 new ArrayList<MessageImpl>());
            // Topics are removed from the factory whether or not they were created; only created
            // ones are reported.
            for (TopicImpl topic: topicFactory.getTopicsForService(service)) {
                topicFactory.removeTopic(topic.getTopicId());
                if (topic.isCreated()) {
                    e.addMessage(AdminEventsUtil.createTopicStatusEvent(getContext(),
                                        topicDeletedName,
                                        new CorrelationID(),
                                        topic.getTopicId(),
                                        topic.getFullTopic()));
                }
            }
            if (!e.isEmpty()) {
                eventDispatcher.onEvent(e);
            }
        }
    }

    /**
     * Releases one reference per listed topic and deletes those whose count reaches zero, after
     * telling topicStore and before publishing one TopicDeleted event for the whole batch.
     */
    public void deleteTopics(List<TopicImpl> list) {
        synchronized(pendingLock) {
            ArrayList<TopicImpl> toDelete = new ArrayList<TopicImpl>();
            for (TopicImpl topic: list) {
                // Topics that are no longer in the factory, for example after their service was
                // removed, are skipped without changing their count.
                if (topicFactory.getTopic(topic.getTopicId()) == null) {
                    // Topic is no longer registered
                    continue;
                }
                if (!topic.isCreated()) {
                    // Not created
                    continue;
                }
                // Only the release that brings the count to zero deletes the topic; earlier
                // releases just lower it.
                if (topic.decrementRefCount() == 0) {
                    toDelete.add(topic);
                }
            }

            if (toDelete.isEmpty()) {
                return;
            }

            // topicStore learns of the removal before the topics leave the factory and before the
            // deletion event is sent.
            topicStore.onTopicsRemoved(toDelete);
            MessageListEvent e =
                new MessageListEvent(Event.EventType.TOPIC_STATUS,
                                     new ArrayList<MessageImpl>());
            for (TopicImpl topic: toDelete) {
                topicFactory.removeTopic(topic.getTopicId());
                e.addMessage(AdminEventsUtil.createTopicStatusEvent(getContext(),
                                                                  topicDeletedName,
                                                                  new CorrelationID(),
                                                                  topic.getTopicId(),
                                                                  topic.getFullTopic()));
            }
            eventDispatcher.onEvent(e);
        }
    }

    private Logger getLogger() {
        return logger;
    }

    private SessionContext getContext() {
        // Events are built with the session taken from the admin schema, not one held by this
        // object.
        return AdminEventsUtil.getAdminSchema().getSession();
    }

    /**
     * Operation name looked up on a resolution service before an object id request is sent.
     */
    private static final Name objectIdResolveRequestName =
        Name.getName("ObjectIdResolveRequest");
    /**
     * Message names used for the topic status events that createTopics, onServiceRemoved and
     * deleteTopics publish.
     */
    private static final Name topicCreatedName =
        Name.getName("TopicCreated");
    private static final Name topicDeletedName =
        Name.getName("TopicDeleted");
    private final Logger logger;
}
