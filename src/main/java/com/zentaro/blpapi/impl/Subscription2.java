/*
 * Tracks one subscription as a current request item plus a first-in, first-out queue of pending
 * items, with a lifecycle state, handler, dispatcher, handle and connection. Most getters delegate
 * to the current item, so they report different values once setCurrentItem installs another one.
 * The state sits in an AtomicReference, so transitions go through atomic swap or compare-and-set.
 * The other fields are plain, with no synchronization. addItem builds queued items under the
 * current correlation id, and callers drain them with peekItem and pollItem.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.impl.TopicString.FullTopic;
import com.zentaro.blpapi.impl.TopicString.TopicStrings;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

public final class Subscription2
{
    public Subscription2(
            String topicString,
            String relativeTopicName,
            FullTopic mode,
            boolean active,
            CorrelationID correlationId,
            ServiceImpl topicRef,
            UserHandleImpl handler,
            String options,
            CorrelationRemoveListener dispatcher)
    {
        // The initial item uses topicString as given and a null status.
        this.currentItem = new PermissionRequestInfo(
                                    new SubscriptionEntry(
                                        correlationId,
                                        topicString,
                                        topicRef),
                                    relativeTopicName,
                                    mode,
                                    active,
                                    options,
                                    null);
        this.pendingItems = new LinkedList<>();
        // Every subscription starts in SUBSCRIBING.
        this.state = new AtomicReference<>(State.SUBSCRIBING);
        this.handler = handler;
        this.dispatcher = dispatcher;
        // Stays -1 until setHandle is called.
        this.handle = -1;
    }

    public enum State {
        SUBSCRIBING(0),
        WAITING_FOR_MESSAGES(1),
        SUBSCRIBED(2),
        CANCELLED(3),
        RESUBSCRIBING(4);

        /**
         * Set from the constructor argument rather than the ordinal, although the two match here:
         * SUBSCRIBING is 0 and RESUBSCRIBING is 4.
         */
        int value;
        State(int code) {
            this.value = code;
        }
    }

    public String getTopic() {
        return currentItem.getRequestName();
    }

    public String getTopicPrefix() {
        return currentItem.getTopicString();
    }

    public CorrelationID getCorrelationId() {
        return currentItem.getCorrelationId();
    }

    public State getState() {
        return state.get();
    }

    public ServiceImpl getTopicRef() {
        return currentItem.getService();
    }

    public UserHandleImpl getHandler() {
        return handler;
    }

    public String getOptions() {
        return currentItem.getDetail();
    }

    public CorrelationRemoveListener getDispatcher() {
        return dispatcher;
    }

    /**
     * Sets the new state unconditionally and returns the state it replaced.
     */
    public State swapState(State newState) {
        return state.getAndSet(newState);
    }

    /**
     * Succeeds only if the current state is still oldState; otherwise it returns false and leaves
     * the state unchanged.
     */
    public boolean compareAndSetState(State oldState, State newState) {
        return state.compareAndSet(oldState, newState);
    }

    /**
     * Changes the service only on the current item; items already in the queue keep theirs.
     */
    public void resolve(ServiceImpl topicRef) {
        currentItem.setService(topicRef);
    }

    public long getHandle() {
        return handle;
    }

    public void setHandle(long handle) {
        this.handle = handle;
    }

    /**
     * The correlation id is read from the current item at call time, and the entry's topic string
     * is TopicStrings.relativePath(topicName), not the string passed in the way the constructor
     * passes it.
     */
    public PermissionRequestInfo addItem(String topic, ServiceImpl topicRef, String topicName, FullTopic mode, boolean active, String options, Integer status) {
        PermissionRequestInfo key = new PermissionRequestInfo(
                new SubscriptionEntry(
                    getCorrelationId(),
                    TopicStrings.relativePath(topicName),
                    topicRef),
                topicName,
                mode,
                active,
                options,
                status);
        // The queue accepts duplicates, and items come back out in insertion order.
        pendingItems.add(key);
        return key;
    }

    public FullTopic getMode() {
        return currentItem.getTopic();
    }

    public SubscriptionEntry getKey() {
        return currentItem.getRequest();
    }

    /**
     * Returns null on an empty queue and does not remove the head.
     */
    public PermissionRequestInfo peekItem() {
        return pendingItems.peek();
    }

    /**
     * Removes and returns the head, or null if nothing is queued.
     */
    public PermissionRequestInfo pollItem() {
        return pendingItems.poll();
    }

    public boolean hasPendingItems() {
        return !pendingItems.isEmpty();
    }

    /**
     * Does not touch the queue, so an item installed after peekItem stays queued until pollItem
     * removes it.
     */
    public void setCurrentItem(PermissionRequestInfo newCurrent) {
        currentItem = newCurrent;
    }

    /**
     * Reads isPartial from whichever item is current.
     */
    public boolean isActive() {
        return currentItem.isPartial();
    }

    public void setContext(Connection3 context) {
        this.context = context;
    }

    public Connection3 getContext() {
        return context;
    }

    private PermissionRequestInfo currentItem;
    private final Queue<PermissionRequestInfo> pendingItems;
    private final AtomicReference<State> state;
    private final UserHandleImpl handler;
    private final CorrelationRemoveListener dispatcher;
    private long handle;
    private Connection3 context;
}
