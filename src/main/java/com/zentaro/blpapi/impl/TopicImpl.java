package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Topic;
import com.zentaro.blpapi.impl.TopicString.FullTopic;
import com.zentaro.blpapi.impl.TopicString.QualifiedTopic;
import com.zentaro.blpapi.impl.TopicString.TopicStrings;
import com.zentaro.blpapi.impl.TopicString.UtsTopic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A provider topic, created by TopicRegistry. It counts as created while its reference count is
 * above zero. Equality is identity.
 */
public class TopicImpl implements Topic {

    public enum SequenceNumberType {
        SEQUENCE_NUMBER_NOT_SET,
        LOCAL_SEQUENCE_NUMBER,
        GLOBAL_SEQUENCE_NUMBER
    }

    private final Long topicId;
    private final ServiceImpl service;
    private final UtsTopic utsTopic;
    private final boolean controlTopic;
    private volatile FullTopic fullTopic;
    private volatile QualifiedTopic qualifiedTopic;
    private volatile SequenceNumberType sequenceNumberType;
    private volatile boolean active;
    private final AtomicInteger refCount = new AtomicInteger();
    private final AtomicInteger sequenceNumber = new AtomicInteger();

    TopicImpl(Long topicId, ServiceImpl service, FullTopic fullTopic, UtsTopic utsTopic) {
        this.topicId = topicId;
        this.service = service;
        this.fullTopic = fullTopic;
        this.utsTopic = utsTopic;
        // The service's control topic is the one naming the service alone, with no path.
        this.controlTopic = TopicStrings.relativePath(utsTopic.toString()).isEmpty();
        this.sequenceNumberType = SequenceNumberType.SEQUENCE_NUMBER_NOT_SET;
    }

    public Long getTopicId() {
        return topicId;
    }

    public ServiceImpl getServiceImpl() {
        return service;
    }

    public FullTopic getFullTopic() {
        return fullTopic;
    }

    public void setFullTopic(FullTopic fullTopic) {
        this.fullTopic = fullTopic;
    }

    public QualifiedTopic getQualifiedTopic() {
        return qualifiedTopic;
    }

    public void setQualifiedTopic(QualifiedTopic qualifiedTopic) {
        this.qualifiedTopic = qualifiedTopic;
    }

    public UtsTopic getUtsTopic() {
        return utsTopic;
    }

    public boolean isControlTopic() {
        return controlTopic;
    }

    public boolean isCreated() {
        return refCount.get() > 0;
    }

    /**
     * Returns the new count.
     */
    public int incrementRefCount() {
        return refCount.incrementAndGet();
    }

    /**
     * Returns the new count.
     */
    public int decrementRefCount() {
        return refCount.decrementAndGet();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public SequenceNumberType getSequenceNumberType() {
        return sequenceNumberType;
    }

    public void setSequenceNumberType(SequenceNumberType sequenceNumberType) {
        this.sequenceNumberType = sequenceNumberType;
    }

    /**
     * Adds increment to the local sequence number and returns the new value.
     */
    public int nextSequenceNumber(int increment) {
        return sequenceNumber.addAndGet(increment);
    }

    /**
     * Brings the local sequence number up to the last number a subscriber has seen.
     */
    public void updateSequenceNumber(int lastSeen) {
        sequenceNumber.accumulateAndGet(lastSeen, Math::max);
    }
}
