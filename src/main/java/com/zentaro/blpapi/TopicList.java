package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.MessageImpl;
import com.zentaro.blpapi.impl.TopicList2;

/**
 * Topic strings paired with correlation ids, passed to ProviderSession.createTopics and backed
 * by TopicList2. Results and statuses are read by correlation id.
 */
public class TopicList {
    /**
     * Order matters: the ints exchanged with TopicList2 are these ordinals.
     */
    public enum Status {
            NOT_CREATED,
            CREATED,
            FAILURE;

        static Status fromOrdinal(int ordinal) {
            if (ordinal == CREATED.ordinal()) {
                return CREATED;
            } else if (ordinal == FAILURE.ordinal()) {
                return FAILURE;
            }
            return NOT_CREATED;
        }
    }

    public TopicList() {
        entries = new TopicList2(Status.NOT_CREATED.ordinal());
    }

    /**
     * Add the topic of a TopicSubscribed message; any other message throws
     * IllegalArgumentException.
     */
    public void add(Message message, CorrelationID correlationId) {
        if (!message.asElement().name().equals(topicSubscribedName)) {
            throw new IllegalArgumentException("Invalid message to add into topic list");
        }
        entries.addWithTopicId(message.getElementAsString(topicName),
                correlationId,
                ((MessageImpl) message).getSequenceNumber());
    }

    /**
     * Add a topic by its string; createTopics resolves it before creating it.
     */
    public void add(String topic, CorrelationID correlationId) {
        entries.add(topic, correlationId);
    }

    /**
     * Return the creation result message associated with the provided correlationId.
     */
    public Message message(CorrelationID id) {
        return entries.getResult(id);
    }

    public Status status(CorrelationID id) {
        return Status.fromOrdinal(entries.getStatus2(id));
    }

    /**
     * Return the underlying entries.
     */
    TopicList2 getEntries() {
        return entries;
    }

    private final TopicList2 entries;
    private static final Name topicSubscribedName = Name.getName("TopicSubscribed");
    private static final Name topicName = Name.getName("topic");
}
