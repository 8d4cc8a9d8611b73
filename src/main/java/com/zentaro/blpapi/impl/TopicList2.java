/*
 * Keeps an ordered list of topic entries, each pairing a topic string with a correlation id, an
 * optional topic id, a status and a result message, plus a separate list of attribute strings.
 * Callers add entries with add or addWithTopicId, then read them by position or by correlation id
 * and write results back through updateEntry. Except for getEntries, each access to either list
 * locks on the entry list object, which a view made by the copy constructor shares, so a list and
 * its views use one lock.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.NotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * Topic strings with correlation ids, statuses and result messages, behind ResolutionList and
 * TopicList. Statuses are the ordinals of their Status enums. A list built from another one
 * shares its entries, so results written through either reach both.
 */
public class TopicList2 {

    /**
     * Topic, ids and resolvability are fixed when the entry is built; only status and result
     * change later.
     */
    public static class TopicListEntry {
        private final String topic;
        private final CorrelationID correlationId;
        private final Long topicId;
        private final boolean resolvable;
        /**
         * Status and result are volatile because updateEntry writes them after find has released
         * the list lock.
         */
        private volatile int status;
        private volatile MessageImpl result;

        TopicListEntry(String topic, CorrelationID correlationId, Long topicId,
                       boolean resolvable, int status) {
            this.topic = topic;
            this.correlationId = correlationId;
            this.topicId = topicId;
            this.resolvable = resolvable;
            this.status = status;
        }

        public String getTopic() {
            return topic;
        }

        public CorrelationID getCorrelationId() {
            return correlationId;
        }

        public Long getTopicId() {
            return topicId;
        }

        /**
         * False for entries taken from a message, which resolve to themselves.
         */
        public boolean isResolvable() {
            return resolvable;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public MessageImpl getResult() {
            return result;
        }

        public void setResult(MessageImpl result) {
            this.result = result;
        }
    }

    private final List<TopicListEntry> entries;
    private final List<String> topicStrings;
    /**
     * Every new entry starts with this status until updateEntry replaces it.
     */
    private final int defaultStatus;

    public TopicList2(int defaultStatus) {
        this.entries = new ArrayList<TopicListEntry>();
        this.topicStrings = new ArrayList<String>();
        this.defaultStatus = defaultStatus;
    }

    /**
     * A view of other: same entries, same attributes, same default status.
     */
    public TopicList2(TopicList2 other) {
        // Sharing the list objects also shares the lock, since both instances synchronize on the
        // same entries list.
        this.entries = other.entries;
        this.topicStrings = other.topicStrings;
        this.defaultStatus = other.defaultStatus;
    }

    public void add(String topic, CorrelationID correlationId) {
        synchronized (entries) {
            // Entries added by topic alone carry no topic id and are marked resolvable.
            entries.add(new TopicListEntry(topic, correlationId, null, true, defaultStatus));
        }
    }

    public void addWithTopicId(String topic, CorrelationID correlationId, Long topicId) {
        synchronized (entries) {
            entries.add(new TopicListEntry(topic, correlationId, topicId, false, defaultStatus));
        }
    }

    /**
     * Keeps an attribute string; it adds no entry.
     */
    public void addTopicString(String topicString) {
        // The attribute list is guarded by the entries lock as well, so one lock covers both
        // lists.
        synchronized (entries) {
            topicStrings.add(topicString);
        }
    }

    public int size() {
        synchronized (entries) {
            return entries.size();
        }
    }

    /**
     * The live entry list.
     */
    public List<TopicListEntry> getEntries() {
        return entries;
    }

    /**
     * Returns -1 when no entry has this correlation id.
     */
    public int indexOf(CorrelationID correlationId) {
        synchronized (entries) {
            // The scan is linear, and when two entries share a correlation id the first one wins.
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getCorrelationId().equals(correlationId)) {
                    return i;
                }
            }
            return -1;
        }
    }

    private TopicListEntry find(CorrelationID correlationId) {
        synchronized (entries) {
            // indexOf takes the same lock again, which Java monitors allow, so the index and the
            // get below stay under one hold.
            int i = indexOf(correlationId);
            if (i < 0) {
                throw new NotFoundException("Correlation id not found: " + correlationId);
            }
            return entries.get(i);
        }
    }

    private TopicListEntry get(int index) {
        synchronized (entries) {
            return entries.get(index);
        }
    }

    public void updateEntry(CorrelationID correlationId, int status, MessageImpl result) {
        // An unknown correlation id throws NotFoundException before anything is written; the two
        // setters run separately, so a reader can briefly see the new status with the old result.
        TopicListEntry entry = find(correlationId);
        entry.setStatus(status);
        entry.setResult(result);
    }

    public CorrelationID getCorrelationId(int index) {
        // An index out of range throws IndexOutOfBoundsException from the backing list.
        return get(index).getCorrelationId();
    }

    public String getTopic(int index) {
        return get(index).getTopic();
    }

    public String getTopic(CorrelationID correlationId) {
        return find(correlationId).getTopic();
    }

    public MessageImpl getResult(int index) {
        return get(index).getResult();
    }

    public MessageImpl getResult(CorrelationID correlationId) {
        return find(correlationId).getResult();
    }

    public int getStatus2(CorrelationID correlationId) {
        // The raw status int is returned, and the caller maps it back to its Status enum.
        return find(correlationId).getStatus();
    }

    public int getStatus3(int index) {
        return get(index).getStatus();
    }
}
