package com.zentaro.blpapi;

/**
 * One subscription of a SubscriptionList: a subscription string and the id that its data and
 * status messages carry.
 */
public class Subscription {

    private final String subscriptionString;
    private final CorrelationID correlationId;

    public Subscription(String subscriptionString, CorrelationID correlationId) {
        this.subscriptionString = subscriptionString;
        this.correlationId = correlationId;
    }

    public CorrelationID correlationID() {
        return correlationId;
    }

    public String subscriptionString() {
        return subscriptionString;
    }

    /**
     * @return true if the subscription string names an already resolved topic; a Subscription
     * built from a plain subscription string is not resolved
     */
    public boolean isResolved() {
        return false;
    }
}
