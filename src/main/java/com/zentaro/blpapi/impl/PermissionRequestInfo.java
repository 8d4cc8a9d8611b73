/*
 * An immutable record that pairs a subscription entry with a topic string, its parsed FullTopic, a
 * partial flag, a detail text and a code. The request name, correlation id and service are read
 * through to the SubscriptionEntry rather than copied, so they follow whatever that entry
 * currently holds.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

public class PermissionRequestInfo {

    private final SubscriptionEntry request;
    private final String topicString;
    private final TopicString.FullTopic topic;
    private final String detail;
    private final Integer code;
    private final boolean partial;

    public PermissionRequestInfo(SubscriptionEntry request, String topicString, TopicString.FullTopic topic,
            boolean partial, String detail, Integer code) {
        this.request = request;
        this.topicString = topicString;
        this.topic = topic;
        this.partial = partial;
        this.detail = detail;
        this.code = code;
    }

    public SubscriptionEntry getRequest() {
        return request;
    }

    public String getTopicString() {
        return topicString;
    }

    public TopicString.FullTopic getTopic() {
        return topic;
    }

    public String getDetail() {
        return detail;
    }

    public Integer getCode() {
        return code;
    }

    public String getRequestName() {
        return request.getTopic();
    }

    public CorrelationID getCorrelationId() {
        return request.getCorrelationId();
    }

    public ServiceImpl getService() {
        return request.getService();
    }

    /**
     * The final field only fixes which entry is referenced; this call changes the shared entry
     * itself.
     */
    public void setService(ServiceImpl service) {
        request.setService(service);
    }

    public boolean isPartial() {
        return partial;
    }
}
