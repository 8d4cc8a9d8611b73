package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.TopicString.FullTopic;
import com.zentaro.blpapi.impl.TopicString.TopicStrings;
import com.zentaro.blpapi.impl.TopicString.UtsTopic;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The provider session's topics, by id and by UTS topic. Ids are unique and never reused.
 */
public class TopicRegistry {
    private final ServiceManager serviceManager;
    private final Logger logger;
    private final HashMap<Long, TopicImpl> topicsById = new HashMap<Long, TopicImpl>();
    private final HashMap<UtsTopic, TopicImpl> topicsByUts = new HashMap<UtsTopic, TopicImpl>();
    private long lastTopicId = 0;

    public TopicRegistry(ServiceManager serviceManager, int sessionId) {
        this.serviceManager = serviceManager;
        this.logger = LogConfig.getLogger("blpapi.ProviderSession.TopicRegistry." + sessionId);
    }

    /**
     * Returns the topic registered under utsTopic, or a new one on the service named in the
     * topic. Returns null when the topic string is malformed or no such service is found.
     */
    public synchronized TopicImpl getOrCreateTopic(FullTopic fullTopic, UtsTopic utsTopic) {
        TopicImpl topic = topicsByUts.get(utsTopic);
        if (topic != null) {
            return topic;
        }
        ServiceImpl service;
        try {
            service = serviceManager.findService(TopicStrings.serviceName(fullTopic));
        } catch (IllegalArgumentException e) {
            logger.log(Level.WARNING, "Invalid topic string: %1$s", fullTopic);
            return null;
        }
        if (service == null) {
            return null;
        }
        topic = new TopicImpl(++lastTopicId, service, fullTopic, utsTopic);
        topicsById.put(topic.getTopicId(), topic);
        topicsByUts.put(utsTopic, topic);
        logger.log(Level.FINER, "Added topic %1$s with id %2$s",
                new Object[] { utsTopic, topic.getTopicId() });
        return topic;
    }

    /**
     * Returns null for an unknown id.
     */
    public synchronized TopicImpl getTopic(Long topicId) {
        return topicsById.get(topicId);
    }

    /**
     * Returns a new list, so callers may remove topics while iterating it.
     */
    public synchronized List<TopicImpl> getTopicsForService(ServiceImpl service) {
        List<TopicImpl> topics = new ArrayList<TopicImpl>();
        for (TopicImpl topic : topicsById.values()) {
            if (topic.getServiceImpl() == service) {
                topics.add(topic);
            }
        }
        return topics;
    }

    /**
     * An unknown id is ignored.
     */
    public synchronized void removeTopic(Long topicId) {
        TopicImpl topic = topicsById.remove(topicId);
        if (topic != null) {
            topicsByUts.remove(topic.getUtsTopic());
            logger.log(Level.FINER, "Removed topic %1$s with id %2$s",
                    new Object[] { topic.getUtsTopic(), topicId });
        }
    }
}
