/*
 * Holds one list entry's state while a topic resolve runs. The topic and correlation id are fixed
 * at construction, and the topic is parsed into a FullTopic once, there. Topic id, status,
 * qualified topic, service, result message and the failure flag are filled in through setters as
 * resolution moves on. The accessors are package-private and do no checks or locking, so callers
 * own any ordering and thread rules.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.ResolutionList;
import com.zentaro.blpapi.impl.TopicString.FullTopic;
import com.zentaro.blpapi.impl.TopicString.QualifiedTopic;

/**
 * TopicManager's working state for one list entry during a resolve. Equality is identity: lists of
 * entries are map keys while the entries change.
 */
class ResolutionEntry {
    private final FullTopic fullTopic;
    private final CorrelationID correlationId;
    /**
     * Boxed, so it may be null, both from the constructor and from setTopicId.
     */
    private Long topicId;
    private ResolutionList.Status status;
    private QualifiedTopic qualifiedTopic;
    private ServiceImpl service;
    private MessageImpl result;
    /**
     * Starts false; it flips only through setServiceResolved.
     */
    private boolean serviceResolved;

    ResolutionEntry(String topic, CorrelationID correlationId, Long topicId) {
        this.fullTopic = new FullTopic(topic);
        this.correlationId = correlationId;
        this.topicId = topicId;
        // Every entry starts UNRESOLVED whatever the other arguments are.
        this.status = ResolutionList.Status.UNRESOLVED;
    }

    FullTopic getFullTopic() {
        return fullTopic;
    }

    CorrelationID getCorrelationId() {
        return correlationId;
    }

    Long getTopicId() {
        return topicId;
    }

    void setTopicId(Long topicId) {
        this.topicId = topicId;
    }

    ResolutionList.Status getStatus() {
        return status;
    }

    void setStatus(ResolutionList.Status status) {
        this.status = status;
    }

    QualifiedTopic getQualifiedTopic() {
        return qualifiedTopic;
    }

    void setQualifiedTopic(QualifiedTopic qualifiedTopic) {
        this.qualifiedTopic = qualifiedTopic;
    }

    ServiceImpl getService() {
        return service;
    }

    void setService(ServiceImpl service) {
        this.service = service;
    }

    MessageImpl getResult() {
        return result;
    }

    void setResult(MessageImpl result) {
        this.result = result;
    }

    /**
     * True once failTopics has failed the entry.
     */
    boolean isServiceResolved() {
        return serviceResolved;
    }

    void setServiceResolved(boolean serviceResolved) {
        this.serviceResolved = serviceResolved;
    }
}
