/*
 * Builds a publish event by appending one message element per call, grouped by topic through
 * addItem inherited from SubscriptionDataEvent. In ordinary mode each message is created from the
 * service's event definition for its type. When the service's publisher type is
 * RequestResponseContributor, every message is instead appended as a child of the "events" element
 * of one shared request, created on first use. Recap messages take their own path, which fixes
 * their type id at 9999 or 10000 and records where solicited ones land. Both paths first pin or
 * check the topic's sequence-number mode, so a topic must be fed consistently either with or
 * without sequence numbers.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Name;

import java.util.ArrayList;

/**
 * Event to which messages, including recap messages, are appended per topic.
 */
public class AppendEvent extends SubscriptionDataEvent {

    /**
     * Field filled with the qualified topic string on request-response message elements whose type
     * declares it.
     */
    private static final Name TOPIC_NAME = Name.getName("TOPIC");

    @SuppressWarnings("FieldCanBeLocal")
    private final ServiceImpl service;
    @SuppressWarnings("FieldCanBeLocal")
    private final int recapEventId;
    /**
     * Fixed at construction from the service's publisher type; it selects which branch
     * appendMessage takes for every message of this event.
     */
    private final boolean requestResponseContributor;
    /**
     * Set only through the two-argument constructor; an admin event refuses appendRecapMessage.
     */
    private final boolean adminEvent;
    /**
     * Null until the first appendMessage in request-response mode creates it; every later message
     * of this event must use the same operation name.
     */
    private RequestWrapper request;

    // Indices of appended recap messages which carry a correlation id
    private ArrayList<Integer> recapIndices;

    public AppendEvent(ServiceImpl service) {
        this(service, false);
    }

    public AppendEvent(ServiceImpl service, boolean adminEvent) {
        this.service = service;
        this.recapEventId = service.getRecapEventId();
        this.requestResponseContributor =
            service.getPublisherType() ==
                ServiceImpl.PublisherType.RequestResponseContributor;
        this.adminEvent = adminEvent;
        this.request = null;
        this.recapIndices = new ArrayList<Integer>();
    }

    public void appendMessage(
            TopicImpl topic,
            Name messageType,
            Integer sequenceNumber) {
        // The topic is validated before checkSequenceNumber, so an invalid topic never gets a
        // sequence-number mode fixed.
        if (topic == null || !topic.isCreated()) {
            throw new IllegalArgumentException("Invalid Topic");
        }

        checkSequenceNumber(topic, sequenceNumber);

        ElementImpl messageElement;
        int messageTypeId;

        if (!isRequestResponse()) {
            ElementDefinition eventDefinition =
                service.findEventDefinition(messageType);

            if (eventDefinition == null) {
                throw new com.zentaro.blpapi.NotFoundException(
                                       "Invalid message type name "
                                    + messageType);
            }

            messageTypeId = eventDefinition.getId();
            // 9999 and 10000 are the ids appendRecapMessage assigns to solicited and unsolicited
            // recaps, so a definition carrying either id is refused here.
            if ((messageTypeId == 9999) || (messageTypeId == 10000)) {
                throw new IllegalArgumentException(
                        "appendMessage is not for recap message. "
                        + "Please use appendRecapMessage");
            }

            messageElement = ElementFactory.create(eventDefinition, false);
        }
        else {
            // The first message names the operation; a lookup failure is rethrown with the message
            // type in its text.
            if (request == null) {
                try {
                    request = service.newRequest(messageType);
                }
                catch (com.zentaro.blpapi.NotFoundException ex) {
                    throw new com.zentaro.blpapi.NotFoundException(
                                           "Invalid message type name "
                                        + messageType, ex);
                }
            }
            else {
                // All messages share one request, so a first append of type A followed by an
                // append of type B throws here.
                if (!request.getOperationImpl().name().equals(messageType)) {
                    throw new IllegalArgumentException(
                            "Can not append message of type " + messageType
                            + ", expecting type "
                            + request.getOperationImpl().name());
                }
            }

            messageElement = request.getSubElement("events").appendChild();

            // TOPIC is written only when the new element is a sequence whose type defines it;
            // otherwise the element is added without a topic field.
            if (messageElement.isSequenceType()) {
                ElementDefinition topicElem =
                        messageElement.getTypeImpl().findElementDefinition(TOPIC_NAME);

                if (topicElem != null) {
                    messageElement.setElement(
                        TOPIC_NAME, topic.getQualifiedTopic().toString());
                }
            }

            // The type id comes from the appended child's definition rather than from an event
            // definition lookup.
            messageTypeId = messageElement.getDefinition().getId();
        }

        this.addItem(topic,
            new SubscriptionInfo(
                    messageElement,
                    messageTypeId,
                    sequenceNumber));
    }

    /**
     * Pins a topic's sequence-number mode on first use and enforces it afterwards; the mode is
     * stored on the TopicImpl, not on this event. Example: a first call with 7 sets GLOBAL, after
     * which a null number throws; a first call with null sets LOCAL, after which 7 throws.
     */
    private void checkSequenceNumber(TopicImpl topic, Integer sequenceNumber) {
        if (topic.getSequenceNumberType() ==
                TopicImpl.SequenceNumberType.SEQUENCE_NUMBER_NOT_SET) {
            topic.setSequenceNumberType(
                    sequenceNumber == null ? TopicImpl.SequenceNumberType.LOCAL_SEQUENCE_NUMBER
                    : TopicImpl.SequenceNumberType.GLOBAL_SEQUENCE_NUMBER);
        }
        else {
            if (topic.getSequenceNumberType()
                == TopicImpl.SequenceNumberType.GLOBAL_SEQUENCE_NUMBER
                && sequenceNumber == null) {
                throw new IllegalArgumentException("Sequence Number not provided " +
                    "for topic needing global sequence number. " +
                    "Topic uts = " +
                    topic.getFullTopic().toString());
            }
            if (topic.getSequenceNumberType()
                == TopicImpl.SequenceNumberType.LOCAL_SEQUENCE_NUMBER
                && sequenceNumber != null) {
                throw new IllegalArgumentException("Sequence Number provided " +
                    "for topic not needing global sequence number. " +
                    "Topic uts = " +
                    topic.getFullTopic().toString());
            }
        }
    }

    /**
     * Null correlator: unsolicited recap event name, id 10000. Non-null: solicited recap event name, id 9999, with the
     * entry's position recorded.
     */
    public void appendRecapMessage(
            TopicImpl topic,
            Integer sequenceNumber,
            CorrelationID correlator) {
        int recapMessageTypeId;
        String recapMessageType = null;

        // Checked first, so an admin event never touches the topic's sequence-number mode.
        if (adminEvent) {
            throw new IllegalArgumentException("No recap for admin event");
        }

        if (correlator == null) {
            recapMessageType = service.getUnsolicitedRecapEventName();
            recapMessageTypeId = 10000;
        }
        else {
            recapMessageType = service.getSolicitedRecapEventName();
            recapMessageTypeId = 9999;
        }

        // A null name means the schema lacks that kind of recap; rejecting it here, before
        // checkSequenceNumber, leaves the topic's mode unset.
        if (recapMessageType == null) {
            throw new IllegalArgumentException(
                    "The service schema does not support recap");
        }

        checkSequenceNumber(topic, sequenceNumber);

        Name messageType = new Name(recapMessageType);
        ElementDefinition eventDefinition =
            service.findEventDefinition(messageType);

        if (eventDefinition == null) {
            throw new com.zentaro.blpapi.NotFoundException (
                                   "Invalid recap message type name "
                                + messageType);
        }

        ElementImpl messageElement =
            ElementFactory.create(eventDefinition, false);

        // The stored type id is the fixed 9999 or 10000, not the id of the definition looked up
        // above.
        SubscriptionInfo entry = new SubscriptionInfo(
                    messageElement,
                    recapMessageTypeId,
                    sequenceNumber,
                    correlator);

        if (correlator != null) {
            // Read before addItem, so the stored value is the position the new entry is added
            // at; reading it afterwards would be one too high.
            int msgIdx = getItems().size();
            recapIndices.add(msgIdx);
        }

        this.addItem(topic, entry);
    }

    /**
     * Requires at least one appended item; with none, the index used is -1.
     */
    public ElementImpl getLastMessageElement() {

        ElementImpl e;

        int numMsg = getItems().size();
        e = getItems().get(numMsg - 1).getService();

        return e;
    }

    /**
     * Stays null in ordinary mode, and in request-response mode until the first append.
     */
    public RequestWrapper getRequest() {
        return request;
    }

    public boolean isRequestResponse() {
        return requestResponseContributor;
    }

    /**
     * Returns the field itself, so later appends show up in the list the caller holds.
     */
    public ArrayList<Integer> getRecapIndices() {
        return recapIndices;
    }

    public boolean hasRecapIndices() {
        return (recapIndices.size() != 0);
    }
}
