/*
 * Keeps Subscriptions in insertion order in one ArrayList, with no check for duplicates or null.
 * Both add forms append, the String form wrapping its arguments in a new Subscription, and size,
 * get and iteration read that list directly.
 */
package com.zentaro.blpapi;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An ordered list of Subscriptions, passed to Session.subscribe, resubscribe and unsubscribe.
 */
public class SubscriptionList implements Iterable<Subscription> {

    private final ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();

    public void add(Subscription subscription) {
        subscriptions.add(subscription);
    }

    public void add(String subscriptionString, CorrelationID correlationId) {
        subscriptions.add(new Subscription(subscriptionString, correlationId));
    }

    public int size() {
        return subscriptions.size();
    }

    /**
     * An index outside 0 to size minus one throws IndexOutOfBoundsException.
     */
    public Subscription get(int index) {
        return subscriptions.get(index);
    }

    @Override
    public Iterator<Subscription> iterator() {
        return subscriptions.iterator();
    }
}
