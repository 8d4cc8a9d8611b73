/*
 * Walks the subscriptions returned by the session and exposes the current one's correlation ID,
 * topic string and state value as flags. The constructor already loads the first subscription, so
 * a caller checks isValid before reading and calls next to advance. Once next runs past the end,
 * the iterator stays invalid and every accessor throws IllegalStateException.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Subscription iterator
 */
public class SubscriptionIterator {
    private boolean valid;
    private Iterator<Subscription2> iterator;
    private Collection<Subscription2> items;
    private CorrelationID correlationId;
    private String subscriptionStr;
    private int flags;

    public SubscriptionIterator(SessionImpl session)
    {
        Collection<Subscription2> subs = session.getSubscriptions();

        // A null collection from the session is treated as no subscriptions, so the iterator
        // starts invalid.
        items = (subs == null) 
        		? new ArrayList<Subscription2>()
        		: subs;

        iterator = items.iterator();
        valid = iterator.hasNext();

        next();
    }

    public boolean isValid() {
        return valid;
    }

    public final boolean next() {
        if (!valid) {
            return false;
        }

        // With one subscription, the constructor loads it and valid stays true; the first call
        // here finds nothing more and returns false.
        if (iterator.hasNext()) {
            Subscription2 sub = iterator.next();
            correlationId = sub.getCorrelationId();
            subscriptionStr = sub.getTopic();
            flags = sub.getState().value;
        } else {
            valid = false;
        }

        return valid;
    }

    public CorrelationID correlationID() {
        if (!valid) {
            throw new IllegalStateException("Invalid iterator");
        }
        return correlationId;
    }

    public String subscriptionString() {
        if (!valid) {
            throw new IllegalStateException("Invalid iterator");
        }
        return subscriptionStr;
    }

    public int getFlags() {
        if (!valid) {
            throw new IllegalStateException("Invalid iterator");
        }
        return flags;
    }
}
