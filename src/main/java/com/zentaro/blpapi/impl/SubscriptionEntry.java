/*
 * Records one subscription's correlation ID, topic and service; the subscription iterators use
 * these to address each delivered message.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

public class SubscriptionEntry
{
    private CorrelationID correlationId;
    private String topic;
    private ServiceImpl service;

    public SubscriptionEntry(CorrelationID correlationId, String topic,
            ServiceImpl service)
    {
        this.correlationId = correlationId;
        this.topic = topic;
        this.service = service;
    }
    
    public CorrelationID getCorrelationId()
    {
        return correlationId;
    }
    
    public String getTopic()
    {
        return topic;
    }
    
    public ServiceImpl getService()
    {
        return service;
    }
    
    public void setService(ServiceImpl service)
    {
        // A service is set only when none is present, so the first non-null assignment sticks and
        // later calls are ignored.
        if (this.service == null) {
            this.service = service;
        }
    }
}
