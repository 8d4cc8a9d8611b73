/*
 * Event of type SUBSCRIPTION_DATA that holds a list of topic and subscription pairs. addItem wraps
 * a TopicImpl and a SubscriptionInfo in a SubscriptionEntry. The cursor walks that list and builds
 * one MessageImpl per entry from the entry's service element and correlation ID.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;

import java.util.ArrayList;

public class SubscriptionDataEvent extends InternalEvent {
    /**
     * Per-topic subscription details: a service element, a priority, an optional id and a
     * correlation ID; the three-argument constructor leaves the correlation ID null.
     */
    static class SubscriptionInfo {
        private final ElementImpl service;
        private int               priority;
        private Integer           optionalId;
        private CorrelationID   correlationId;

        public SubscriptionInfo(
                ElementImpl service, 
                int priority, 
                Integer optionalId) {
            this(service, priority, optionalId, null);
        }

        public SubscriptionInfo(
                ElementImpl service,
                int priority,
                Integer optionalId,
                CorrelationID correlationId) {
            this.service = service;
            this.priority = priority;
            this.optionalId = optionalId;
            this.correlationId = correlationId;
        }

        public int getPriority() {
            return priority;
        }

        public ElementImpl getService() {
            return service;
        }

        public Integer getOptionalId() {
            return optionalId;
        }

        public CorrelationID correlationID() {
            return correlationId;
        }
    }
    
    /**
     * Pairs a topic with its info; every getter except getTopic delegates to the info, so the info
     * must not be null.
     */
    static class SubscriptionEntry {
        private final TopicImpl        topic;
        private final SubscriptionInfo info;

        public SubscriptionEntry(TopicImpl topic, SubscriptionInfo info) {
            this.topic = topic;
            this.info = info;
        }

        public TopicImpl getTopic() {
            return topic;
        }

        public int getPriority() {
            return info.getPriority();
        }

        public ElementImpl getService() {
            return info.getService();
        }

        public Integer getOptionalId() {
            return info.getOptionalId();
        }

        public CorrelationID correlationID() {
            return info.correlationID();
        }
    }

    private final ArrayList<SubscriptionEntry> items = new ArrayList<SubscriptionEntry>();

    @Override
    public Event.EventType eventType() {
        return Event.EventType.SUBSCRIPTION_DATA;
    }

    /**
     * Returns the live list, so changes the caller makes also change this event.
     */
    public ArrayList<SubscriptionEntry> getItems() {
        return items;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public void addItem(TopicImpl topic, SubscriptionInfo subscription) {
        items.add(new SubscriptionEntry(topic, subscription));
    }

    @Override
    protected Cursor createCursor() {
        return new SubscriptionIterator();
    }

    /**
     * Starts at index 0, so isValid is false at once for an empty list. next() advances first and
     * then reports whether the new index is in range; with two items, the first next() returns
     * true and the second returns false.
     */
    private final class SubscriptionIterator implements Cursor {
        private int i = 0;

        public boolean isValid() {
            return i < size();
        }

        public boolean next() {
            if (++i < size()) {
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Builds a new MessageImpl on every call from the entry's service element and correlation
         * ID; the topic is not included.
         */
        public MessageImpl current() {
            SubscriptionEntry item = getItems().get(i);
            return new MessageImpl(item.getService(), item.correlationID(), null, null, 0L);
        }

        private int size() {
            ArrayList<?> items = getItems();
            return items != null ? items.size() : 0;
        }
    }
}
