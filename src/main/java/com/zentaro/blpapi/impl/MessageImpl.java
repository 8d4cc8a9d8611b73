/*
 * Wraps a root element and forwards every field accessor and print call to it, adding delivery
 * metadata: correlation IDs, topic, service, sequence number, fragment marker and receive time.
 * Single-correlator constructors store one ID with no list. The list constructor keeps the list
 * and copies its first entry into correlationId, which position 0 always reads. The copy
 * constructor shares the element, service and list with its source. init replaces a null topic
 * with an empty string.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Message;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.Service;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

public final class MessageImpl extends Message
{
    // PRIVATE MEMBERS
    private ElementImpl element;
    private CorrelationID correlationId;
    private String topicName;
    /**
     * Stays null until setSequenceNumber is called.
     */
    private Long sequenceNumber;
    private ServiceImpl service;
    /**
     * Used only to report the count in the out-of-range message.
     */
    private final int numCorrelators;
    private final List<CorrelationID> correlationIds;
    /**
     * 0 unless set, which fragmentType reports as NONE.
     */
    private int fragmentFlag;
    private long timeReceived;

    // CONSTRUCTORS
    public MessageImpl(
        ElementImpl elementRoot,
        CorrelationID correlationId,
        String topic,
        ServiceImpl serviceImpl,
        long timeReceived)
    {
        this.correlationId = correlationId;
        // A null list marks a single-correlator message; numCorrelationIds then reports 1.
        this.correlationIds = null;
        this.numCorrelators = 1;
        init(elementRoot, topic, serviceImpl, timeReceived);
    }

    public MessageImpl(
        ElementImpl elementRoot,
        CorrelationID correlationId,
        long timeReceived)
    {
        this.correlationId = correlationId;
        correlationIds = null;
        numCorrelators = 1;
        // No topic or service is given, so init stores an empty topic and a null service.
        init(elementRoot, "", null, timeReceived);
    }

    public MessageImpl(
        ElementImpl elementRoot,
        List<CorrelationID> correlationIds,
        String topic,
        ServiceImpl serviceImpl,
        long timeReceived)
    {
        // An empty list makes get(0) throw, so at least one ID is required.
        this.correlationId = correlationIds.get(0);
        this.correlationIds = correlationIds;
        this.numCorrelators = correlationIds.size();
        init(elementRoot, topic, serviceImpl, timeReceived);
    }

    public MessageImpl(MessageImpl src)
    {
        // References are shared with src, so changes made through the element or list are seen by
        // both messages.
        element = src.element;
        correlationId = src.correlationId;
        topicName = src.topicName;
        sequenceNumber = src.sequenceNumber;
        service = src.service;
        numCorrelators = src.numCorrelators;
        correlationIds = src.correlationIds;
        fragmentFlag = src.fragmentFlag;
        timeReceived = src.timeReceived;
    }

    private void init(
        ElementImpl root,
        String topic,
        ServiceImpl serviceImpl,
        long timeReceived)
    {
        element = root;
        topicName = topic;
        service = serviceImpl;
        // Keeps topicName from returning null after construction; setTopicName does not apply
        // this.
        if (topicName == null) {
            topicName = "";
        }
        this.timeReceived = timeReceived;
    }

    // PUBLIC METHODS
    public CorrelationID correlationID()
    {
        return correlationId;
    }

    public CorrelationID correlationID(int i)
    {
        return correlationIDAt(i);
    }

    public CorrelationID correlationIDAt(int position)
    {
        // Position 0 always returns the single field, even when a list exists, so after
        // setCorrelationID it can differ from the list's first entry.
        if (position == 0) {
            return correlationId;
        }

        // With a single correlator any other position fails; for example, position 1 gives
        // "Invalid position: 1 num correlators: 1". With a list, a negative position fails inside
        // List.get instead.
        if (correlationIds == null || position >= correlationIds.size()) {
            throw new IndexOutOfBoundsException(
                "Invalid position: " + position +
                " num correlators: " + numCorrelators);
        }

        return correlationIds.get(position);
    }

    public int numCorrelationIds()
    {
        return correlationIds != null ? correlationIds.size() : 1;
    }

    public int numElements()
    {
        return element.numElements();
    }

    public Element asElement()
    {
        return element;
    }

    public boolean isValid()
    {
        // Always reports valid; nothing in this class tracks invalidity.
        return true;
    }

    public String topicName()
    {
        return topicName;
    }

    public com.zentaro.blpapi.Service service()
    {
        return service;
    }

    ServiceImpl getService()
    {
        return service;
    }

    public com.zentaro.blpapi.Name messageType()
    {
        // The type is the name of the root element's definition.
        return element.elementDefinition().name();
    }

    public Long getSequenceNumber()
    {
        return sequenceNumber;
    }

    public long timeReceivedMillis()
    {
        return timeReceived;
    }

    /**
     * Replaces only the position-0 ID; the list is left unchanged.
     */
    void setCorrelationID(CorrelationID id)
    {
        correlationId = id;
    }

    void setSequenceNumber(Long s)
    {
        if (sequenceNumber == null) {
            sequenceNumber = s.longValue();
        }
        else {
            sequenceNumber = s;
        }
    }

    public void setFragmentFlag(int fragmentFlag)
    {
        this.fragmentFlag = fragmentFlag;
    }

    public Message.Fragment fragmentType()
    {
        // Flag 1 maps to START, 2 to INTERMEDIATE and 3 to END; 0 and any other value map to NONE.
        switch  (fragmentFlag)
        {
            case 1:
                return Message.Fragment.START;
            case 2:
                return Message.Fragment.INTERMEDIATE;
            case 3:
                return Message.Fragment.END;
            default:
                return Message.Fragment.NONE;
        }
    }

    public boolean hasElement(Name name)
    {
        return element.hasElement(name);
    }

    public boolean hasElement(Name name, boolean excludenullelements)
    {
        return element.hasElement(name, excludenullelements);
    }

    public boolean hasElement(String nameString)
    {
        return element.hasElement(nameString);
    }

    public boolean hasElement(String nameString, boolean excludenullelements)
    {
        return element.hasElement(nameString, excludenullelements);
    }

    public Element getElement(Name name)
    {
        return element.getElement(name);
    }

    public Element getElement(String nameString)
    {
        return element.getElement(nameString);
    }

    public boolean getElementAsBool(Name name)
    {
        return element.getElementAsBool(name);
    }

    public boolean getElementAsBool(String nameString)
    {
        return element.getElementAsBool(nameString);
    }

    public byte[] getElementAsBytes(Name name)
    {
        return element.getElementAsBytes(name);
    }

    public byte[] getElementAsBytes(String nameString)
    {
        return element.getElementAsBytes(nameString);
    }

    public char getElementAsChar(Name name)
    {
        return element.getElementAsChar(name);
    }

    public char getElementAsChar(String nameString)
    {
        return element.getElementAsChar(nameString);
    }

    public int getElementAsInt32(Name name)
    {
        return element.getElementAsInt32(name);
    }

    public int getElementAsInt32(String nameString)
    {
        return element.getElementAsInt32(nameString);
    }

    public long getElementAsInt64(Name name)
    {
        return element.getElementAsInt64(name);
    }

    public long getElementAsInt64(String nameString)
    {
        return element.getElementAsInt64(nameString);
    }

    public double getElementAsFloat64(Name name)
    {
        return element.getElementAsFloat64(name);
    }

    public double getElementAsFloat64(String nameString)
    {
        return element.getElementAsFloat64(nameString);
    }

    public float getElementAsFloat32(Name name)
    {
        return element.getElementAsFloat32(name);
    }

    public float getElementAsFloat32(String nameString)
    {
        return element.getElementAsFloat32(nameString);
    }

    public String getElementAsString(Name name)
    {
        return element.getElementAsString(name);
    }

    public String getElementAsString(String nameString)
    {
        return element.getElementAsString(nameString);
    }

    public Datetime getElementAsDatetime(Name name)
    {
        return element.getElementAsDatetime(name);
    }

    public Datetime getElementAsDatetime(String nameString)
    {
        return element.getElementAsDatetime(nameString);
    }

    public Datetime getElementAsDate(Name name)
    {
        return element.getElementAsDate(name);
    }

    public Datetime getElementAsDate(String nameString)
    {
        return element.getElementAsDate(nameString);
    }

    public Datetime getElementAsTime(Name name)
    {
        return element.getElementAsTime(name);
    }

    public Datetime getElementAsTime(String nameString)
    {
        return element.getElementAsTime(nameString);
    }

    public String toString()
    {
        return element.toString();
    }

    public void print(OutputStream stream) throws IOException
    {
        element.print(stream);
    }

    public void print(Writer writer) throws IOException
    {
        element.print(writer);
    }

    /**
     * Returns the live root element held by this message.
     */
    public ElementImpl getElementRoot()
    {
        return element;
    }

    public Name getElementAsName(Name name)
    {
        return element.getElementAsName(name);
    }

    public Name getElementAsName(String nameString)
    {
        return element.getElementAsName(nameString);
    }

    public void
    setTopicName(String topic)
    {
        // Unlike init, this stores null as given.
        topicName = topic;
    }
}
