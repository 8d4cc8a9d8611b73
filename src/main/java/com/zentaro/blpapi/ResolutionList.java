package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.MessageImpl;
import com.zentaro.blpapi.impl.TopicList2;

/**
 * Topic strings paired with correlation ids, backed by TopicList2. Results and statuses can be
 * read either by index or by correlation id.
 */
public class ResolutionList {
    /**
     * Order matters: the ints exchanged with TopicList2 are these ordinals. Reordering the
     * constants would change the meaning of stored statuses.
     */
    public enum Status {
            UNRESOLVED,
            RESOLVED,
            RESOLUTION_FAILURE_BAD_SERVICE,
            RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED,
            RESOLUTION_FAILURE_BAD_TOPIC,
            RESOLUTION_FAILURE_TOPIC_AUTHORIZATION_FAILED;

        /**
         * Maps a stored ordinal back to a constant. Any value matching no constant falls through
         * to UNRESOLVED; the assert catches it only when assertions are enabled.
         */
        static Status fromOrdinal(int ordinal) {
            if (ordinal == RESOLVED.ordinal()) {
                return RESOLVED;
            } else if (ordinal == RESOLUTION_FAILURE_BAD_SERVICE.ordinal()) {
                return RESOLUTION_FAILURE_BAD_SERVICE;
            } else if (ordinal == RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED.ordinal()) {
                return RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED;
            } else if (ordinal == RESOLUTION_FAILURE_BAD_TOPIC.ordinal()) {
                return RESOLUTION_FAILURE_BAD_TOPIC;
            } else if (ordinal == RESOLUTION_FAILURE_TOPIC_AUTHORIZATION_FAILED.ordinal()) {
                return RESOLUTION_FAILURE_TOPIC_AUTHORIZATION_FAILED;
            }
            assert (ordinal == UNRESOLVED.ordinal());
            return UNRESOLVED;
        }
    }

    public ResolutionList() {
        // The list is built with UNRESOLVED's ordinal, 0, which ties it to the first constant of
        // Status.
        entries = new TopicList2(Status.UNRESOLVED.ordinal());
    }

    /**
     * Add an element with the specified topicString and correlationId
     * to the resolutionList.
     */
    public void add(String topicString, CorrelationID correlationId) {
        entries.add(topicString, correlationId);
    }

    /**
     * Add an element with the specified topicString and a newly created correlationId
     * to the resolutionList.
     */
    public void add(String topicString) {
        entries.add(topicString, new CorrelationID());
    }

    /**
     * Specify an attribute that each topic resolution attempt should contain.
     */
    public void addAttribute(Name attribute) {
        // The attribute is stored as a plain string through addTopicString. attribute and
        // attributeAt still return null regardless.
        entries.addTopicString(attribute.toString());
    }

    /**
     * Attributes are not supported; always returns {@code null}.
     */
    public Element attribute(Name attribute, CorrelationID id) {
        return null;
    }

    /**
     * Attributes are not supported; always returns {@code null}.
     */
    public Element attributeAt(Name attribute, int index) {
        return null;
    }

    /**
     * Return the resolution message associated with the provided correlationId.
     */
    public Message message(CorrelationID id) {
        return entries.getResult(id);
    }

    /**
     * Return the topic resolution result message at the specified index.
     */
    public Message messageAt(int index) {
        return entries.getResult(index);
    }

    /**
     * Return the correlationId for the resolution entry stored at the specified index.
     */
    public CorrelationID correlationIdAt(int index) {
        return entries.getCorrelationId(index);
    }

    /**
     * Return the topic string associated with the provided CorrelationID.
     */
    public String topicString(CorrelationID id) {
        return entries.getTopic(id);
    }

    /**
     * Return the topic string stored at the specified index.
     */
    public String topicStringAt(int index) {
        return entries.getTopic(index);
    }

    /**
     * Return the resolution status of the topic resolution entry associated with the provided CorrelationID.
     */
    public Status status(CorrelationID id) {
        // Looks up by id through getStatus2; statusAt uses getStatus3 by index. Both results go
        // through fromOrdinal.
        return Status.fromOrdinal(entries.getStatus2(id));
    }

    /**
     * Return the resolution status of the topic resolution entry associated at the specified index.
     */
    public Status statusAt(int index) {
        return Status.fromOrdinal(entries.getStatus3(index));
    }

    /**
     * Return the number of resolution entries in the resolutionList.
     */
    public int size() {
        return entries.size();
    }
    
    /**
     * Return the underlying entries.
     */
    TopicList2 getEntries() {
      return entries;
    }

    /**
     * Add a TopicSubscribed message with a newly created correlationId.
     */
    public void add(Message message)
    {
      add(message, new CorrelationID());
    }

    public void add(Message message, CorrelationID correlationId) 
    {
      // Only TopicSubscribed messages are accepted. Any other name throws IllegalArgumentException
      // before entries change, and a null message throws NullPointerException.
      if (!message.asElement().name().equals(topicSubscribedName))
      {
        throw new IllegalArgumentException("Invalid message to add into resolution list");
      }

      // The topic comes from the message's "topic" element and is stored with its sequence number,
      // so the message must be a MessageImpl.
      entries.addWithTopicId(message.getElementAsString(topicName),
          correlationId,
          ((MessageImpl) message).getSequenceNumber()
          );
    }
  
    private final TopicList2 entries;
    /**
     * Names are created once per class and reused on every add.
     */
    private static final Name topicSubscribedName = Name.getName("TopicSubscribed");
    private static final Name topicName = Name.getName("topic");

}
