package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.AppendEvent;
import com.zentaro.blpapi.impl.ElementDefinition;
import com.zentaro.blpapi.impl.ElementImpl;
import com.zentaro.blpapi.impl.InternalEvent;
import com.zentaro.blpapi.impl.PermissionResponseEvent;
import com.zentaro.blpapi.impl.TopicImpl;

import java.util.HashSet;
import java.util.Stack;

/**
 * EventFormatter allows the construction of blpapi Events. It works as a
 * stack machine: elements are pushed onto and popped from a stack, and
 * values are set on the element at the top of the stack.
 */
public final class EventFormatter {

    /**
     * Held as the InternalEvent given to the constructor; each append method narrows it by cast to
     * the event kind that method needs.
     */
    private InternalEvent event;
    /**
     * The bottom frame is the root of the last appended message or response, and every deeper
     * frame is an element pushed into it. popElement never removes the bottom frame, so once a
     * message is appended the stack is never empty.
     */
    private Stack<ElementFrame> elementStack;

    /**
     * Pairs an element with the indices of the subfields already set or pushed inside it. Each
     * frame starts with an empty set, so duplicates are only detected within one element instance.
     */
    private class ElementFrame {

        ElementImpl element;
        HashSet<Integer> setSubfieldIds;

        private ElementFrame(ElementImpl element, HashSet<Integer> setSubfieldIds) {
            this.element = element;
            this.setSubfieldIds = setSubfieldIds;
        }
    }

    /**
     * Constructs an EventFormatter for the given event.
     * 
     * @param event the event to format
     */
    public EventFormatter(Event event) {
        // A null event also fails instanceof and gets the same exception.
        if (!(event instanceof InternalEvent)) {
            throw new IllegalArgumentException("Invalid event");
        }
        this.event = (InternalEvent) event;
        this.elementStack = new Stack<ElementFrame>();
    }

    /**
     * Appends a new message of the specified <i>messageType</i> on the specified 
     * <i>topic</i> to this Event.
     *
     * @param messageType the type of message as known by the target publish service.
     * @param topic       the topic to send the data to.
     */
    public void appendMessage(String messageType, Topic topic) {
        appendMessage(messageType, topic, null);
    }

    /**
     * Appends a new message of the specified <i>messageType</i> on the specified 
     * <i>topic</i> to this Event and sets a client defined sequence number to
     * the specified <i>sequenceNumber</i>.
     * @param messageType the type of message as known by the Service provider
     * @param topic the topic to send the data to
     * @param sequenceNumber the client defined identifier for this message
     */
    public void appendMessage(String messageType, Topic topic, Integer sequenceNumber) {
        Name name = Name.findName(messageType);
        if (name != null) {
            appendMessage(name, topic, sequenceNumber);
        } else {
            throw new NotFoundException("Unknown message type: " + messageType);
        }
    }

    /**
     * Appends a new message of the specified <i>messageType</i> on the specified 
     * <i>topic</i> to this Event.
     *
     * @param messageType the type of message as known by the target publish Service.
     * @param topic       the topic to send the data to.
     */
    public void appendMessage(Name messageType, Topic topic) {
        appendMessage(messageType, topic, null);
    }

    /**
     * Appends a new message of the specified <i>messageType</i> on the specified 
     * <i>topic</i> to this Event and sets a client defined sequence number to
     * the specified <i>sequenceNumber</i>.
     * @param messageType the type of message as known by the Service provider
     * @param topic the topic to send the data to
     * @param sequenceNumber the client defined identifier for this message
     */
    public void appendMessage(Name messageType, Topic topic, 
                              Integer sequenceNumber) {
       
        // More than one frame means a pushed element is still open. Only the previous message's
        // root frame may remain here.
        if (elementStack.size() > 1) {
            throw new IllegalStateException("Stack should be first emptied"
                    + " using popElement");
        }

        // Only TopicImpl topics are accepted, and a null topic is rejected by the same check.
        if ((topic == null) || !(topic instanceof TopicImpl)) {
            throw new IllegalArgumentException("Invalid Topic");
        }

        TopicImpl topicImpl = (TopicImpl) topic;

        AppendEvent appendEvent = null;

        // A failed cast is swallowed so that the null check below reports it as
        // IllegalArgumentException instead of ClassCastException.
        try {
            appendEvent = (AppendEvent) event;
        } catch (ClassCastException e) {
        }

        if (appendEvent == null) {
            throw new IllegalArgumentException("appendMessage must be called"
                    + " with a PublishEvent");
        }

        // Drops the previous message's root so that the new message's root becomes the only frame.
        // This runs before the append, so if the append throws, the stack is left empty and later
        // value calls throw "Element stack is empty".
        if (!elementStack.empty()) {
            elementStack.pop();
        }

        appendEvent.appendMessage(topicImpl, messageType, sequenceNumber);
        // Pushed only after the append so that getLastMessageElement returns the new message's
        // root. The new frame gets an empty set, so fields set on earlier messages do not block
        // this one.
        elementStack.push(new ElementFrame(appendEvent.getLastMessageElement(),
                new HashSet<Integer>()));
    }

    /**
     * append a new recap message on the specified <i>topic</i> to this event and
     * associate it with the specified <i>cid</i>.
     * @param topic the topic to send the data to
     * @param cid the correlation id to identify which subscription this recap
     *            data relates to
     */
    public void appendRecapMessage(Topic topic, CorrelationID cid) {
        appendRecapMessage(topic, null, cid);
    }

    /**
     * Appends a new recap message on the specified <i>topic</i> to this event
     * and associate it with the specified <i>cid</i>, and sets a client defined
     * <i>sequenceNumber</i>.
     * @param topic the topic to send the data to
     * @param sequenceNumber the client defined sequence number for this message
     * @param cid the correlation id to identify which subscription this recap
     *            data relates to
     */
    public void appendRecapMessage(Topic topic, Integer sequenceNumber, 
                                   CorrelationID cid) {
        if (elementStack.size() > 1) {
            throw new IllegalStateException("Stack should be first emptied"
                    + " using popElement");
        }
        
        AppendEvent appendEvent = null;

        try {
            appendEvent = (AppendEvent) event;
        } catch (ClassCastException e) {
        }

        if (appendEvent == null) {
            throw new IllegalArgumentException("appendMessage must be called"
                    + " with a PublishEvent");
        }

        // Replaces the previous root frame, as appendMessage does, before the new recap message is
        // appended.
        if (!elementStack.empty()) {
            elementStack.pop();
        }

        appendEvent.appendRecapMessage((TopicImpl) topic, sequenceNumber, cid);
        elementStack.push(new ElementFrame(appendEvent.getLastMessageElement(),
                new HashSet<Integer>()));
    }

    /**
     * append a new response message of the specified <i>responseType</i> to this
     * event.
     * @param responseType the type of response message as known by the target 
     *                     publish Service
     */
    public void appendResponse(String responseType) {
        Name name = Name.findName(responseType);
        if (name != null) {
            appendResponse(name);
        } else {
            throw new NotFoundException("Unknown message type: " + responseType);
        }
    }

    /**
     * append a new response message of the specified <i>responseType</i> to this
     * event. 
     * @param responseType the type of response message as known by the target 
     *                     publish service.
     */
    public void appendResponse(Name responseType) {

        // Same rule as appendMessage: every pushElement must be matched by popElement before a new
        // response is started.
        if (elementStack.size() > 1) {
            throw new IllegalStateException("Stack should be emptied first "
                    + "by using popElement");
        }

        PermissionResponseEvent responseEvent = null;

        try {
            responseEvent = (PermissionResponseEvent) event;
        } catch (ClassCastException e) {
        }

        if (responseEvent == null) {
            throw new IllegalArgumentException("appendResponse must be called "
                    + "with a ResponseEvent");
        }

        if (!elementStack.empty()) {
            elementStack.pop();
        }

        // The message type must be selected before the root is read, because the frame is built
        // from the root of the response in its selected type.
        responseEvent.selectMessageType(responseType);
        elementStack.push(new ElementFrame(
            responseEvent.getResponse().getElementRoot(),
            new HashSet<Integer>()));
    }

    /**
     * Appends the provided boolean value to the current element.
     * @param value to append to the current element
     */
    public void appendValue(boolean value) {
        // Appended values are not recorded in the frame's set, so an array element can take any
        // number of values.
        currentElement().appendValue(value);
    }

    /**
     * Appends the provided char value to the current element.
     * @param value to append to the current element
     */
    public void appendValue(char value) {
        currentElement().appendValue(value);
    }

    /**
     * Appends the provided int value to the current element.
     * @param value to append to the current element
     */
    public void appendValue(int value) {
        currentElement().appendValue(value);
    }

    /**
     * Appends the provided long value to the current element.
     * @param value to append to the current element
     */
    public void appendValue(long value) {
        currentElement().appendValue(value);
    }

    /**
     * Appends the provided float value to the current element.
     * @param value to append to the current element
     */
    public void appendValue(float value) {
        currentElement().appendValue(value);
    }

    /**
     * Appends the provided double value to the current element.
     * @param value to append to the current element
     */
    public void appendValue(double value) {
        currentElement().appendValue(value);
    }

    /**
     * Appends the provided Datetime value to the current element.
     * @param value to append to the current element
     */
    public void appendValue(Datetime value) {
        currentElement().appendValue(value);
    }

    /**
     * Appends the provided String value to the current element.
     * @param value to append to the current element
     */
    public void appendValue(String value) {
        currentElement().appendValue(value);
    }

    /**
     * Appends the provided Name value to the current element.
     * @param value to append to the current element
     */
    public void appendValue(Name value) {
        currentElement().appendValue(value);
    }

    /**
     * This method adds an element to the end of the current array element
     * and pushes the newly appended element to the top of the stack.
     */
    public void appendElement() {
        // Each array item gets its own frame and empty set, and it is not recorded in the parent.
        // This lets an array hold many items, but the caller must call popElement after filling
        // each one.
        elementStack.push(new ElementFrame(
                (ElementImpl) currentElement().appendElement(),
                new HashSet<Integer>()));
    }

    /**
     * Finds the child element of the current element with the specified
     * name and pushes it to the top of the stack. Throws if that subfield
     * was already set in the current element.
     * @param elementName name of the desired element
     */
    public void pushElement(String elementName) {
        // The check and the record must run while the parent frame is still on top. Pushing first
        // would test the child's empty set instead, and the duplicate would go unnoticed.
        ElementImpl element = currentElement().getChildByStringName(elementName);
        checkNotSet(element);
        recordElement(element);
        elementStack.push(new ElementFrame(element,
                new HashSet<Integer>()));
    }

    /**
     * Finds the child element of the current element with the specified
     * name and pushes it to the top of the stack. Throws if that subfield
     * was already set in the current element.
     * @param name Name of the desired element
     */
    public void pushElement(Name name) {
        ElementImpl e = currentElement().getChildByName(name);
        checkNotSet(e);
        recordElement(e);
        elementStack.push(new ElementFrame(e, new HashSet<Integer>()));
    }

    /**
     * Pops the top element from the element stack.
     */
    public void popElement() {
        // Size 1 is the message root, which is never popped, so an unmatched popElement throws
        // here rather than leaving the stack empty.
        if (elementStack.size() > 1) {
            elementStack.pop();
        } else {
            throw new IllegalStateException("No matching pushElement()");
        }
    }

    /**
     * If name is a field of the current element, which was not set yet, this
     * method sets its value to value.
     * @param name name of the field to set
     * @param value value to be set
     */
    public void setElement(String name, String value) {
        // fieldId runs before the set, so an unknown or already-set field throws before the
        // element is changed. The index is recorded only after the set succeeds, so a failed set
        // leaves the field free.
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this
     * method sets its value to value.
     * @param name name of the field to set
     * @param value Name value to be set
     */
    public void setElement(String name, Name value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its boolean value to value.
     * @param name name of the field to set
     * @param value boolean value to be set
     */
    public void setElement(String name, boolean value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its char value to value.
     * @param name name of the field to set
     * @param value char value to be set
     */
    public void setElement(String name, char value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its 32 bit integer value to value.
     * @param name name of the field to set
     * @param value int value to be set
     */
    public void setElement(String name, int value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its 64 bit integer value to value.
     * @param name name of the field to set
     * @param value long value to be set
     */
    public void setElement(String name, long value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its 32 bit float value to value.
     * @param name name of the field to set
     * @param value float value to be set
     */
    public void setElement(String name, float value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its 64 bit float value to value.
     * @param name name of the field to set
     * @param value double value to be set
     */
    public void setElement(String name, double value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its string value to value.
     * @param name Name of the field to set
     * @param value value to be set
     */
    public void setElement(Name name, String value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its Name value to value.
     * @param name Name of the field to set
     * @param value value to be set
     */
    public void setElement(Name name, Name value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its boolean value to value.
     * @param name Name of the field to set
     * @param value boolean value to be set
     */
    public void setElement(Name name, boolean value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its char value to value.
     * @param name Name of the field to set
     * @param value char value to be set
     */
    public void setElement(Name name, char value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its 32 bit integer value to value.
     * @param name Name of the field to set
     * @param value int value to be set
     */
    public void setElement(Name name, int value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its 64 bit integer value to value.
     * @param name Name of the field to set
     * @param value long value to be set
     */
    public void setElement(Name name, long value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its 32 bit float value to value.
     * @param name Name of the field to set
     * @param value float value to be set
     */
    public void setElement(Name name, float value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its 64 bit float value to value.
     * @param name Name of the field to set
     * @param value double value to be set
     */
    public void setElement(Name name, double value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its datetime value to value.
     * @param name name of the field to set
     * @param value datetime value to be set
     */
    public void setElement(String name, Datetime value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * If name is a field of the current element, which was not set yet, this 
     * method sets its datetime value to value.
     * @param name Name of the field to set
     * @param value datetime value to be set
     */
    public void setElement(Name name, Datetime value) {
        int index = fieldId(name);
        currentElement().setElement(name, value);
        recordSubfield(index);
    }

    /**
     * set the value of the element specified by name to NULL.
     * @param name name of the field to set
     */
    public void setElementNull(String name) {
        // A field set to null counts as set: a later setElement or pushElement on the same field
        // throws.
        ElementImpl element = currentElement().getChildByStringName(name);
        checkNotSet(element);
        element.reset2();
        recordElement(element);
    }

    /**
     * set the value of the element specified by name to NULL.
     * @param name name of the field to set
     */
    public void setElementNull(Name name) {
        ElementImpl element = currentElement().getChildByName(name);
        checkNotSet(element);
        element.reset2();
        recordElement(element);
    }

    /**
     * Every value, set and push operation ends up here, so each one throws IllegalStateException
     * until a message or response has been appended.
     */
    private ElementImpl currentElement() {
        if (elementStack.empty()) {
            throw new IllegalStateException("Element stack is empty");
        }
        return elementStack.peek().element;
    }

    /**
     * The complex-type check comes first, so a scalar element reports
     * UnsupportedOperationException even for an unknown name. findName returns null when no Name
     * with that text exists yet, and then no field can carry it.
     */
    private int fieldId(String name) {
        if (!currentElement().getTypeImpl().isComplexType()) {
            throw new UnsupportedOperationException("Not a "
                    + "sequence or choice type.");
        }
        Name n = Name.findName(name);
        if (n == null) {
            throw new NotFoundException("Element: "
                    + name
                    + " not found in: "
                    + currentElement().typeDefinition().name());
        }
        return fieldId(n);
    }

    /**
     * The index from the type's element definition is the key stored in the frame's set, and it is
     * checked against that set before it is returned.
     */
    private int fieldId(Name name) {
        if (!currentElement().getTypeImpl().isComplexType()) {
            throw new UnsupportedOperationException("Not a "
                    + "sequence or choice type.");
        }
        ElementDefinition ed =
            currentElement().getTypeImpl().getElementDefinition(name);
        checkNotSetId(ed.getIndex(), name);
        return ed.getIndex();
    }

    /**
     * This uses the same index as fieldId, so setElement, setElementNull and pushElement on the
     * same field all collide with one another.
     */
    private void checkNotSet(ElementImpl element) {
        checkNotSetId(element.getIndex(), element.name());
    }

    private void checkNotSetId(int index, Name name) {
        if (elementStack.empty()) {
            throw new IllegalStateException("Element stack is empty");
        }
        if (elementStack.peek().setSubfieldIds.contains(index)) {
            throw new IllegalStateException(String.format("Subfield named %1$s already set in the current element.", name.toString()));
        }
    }

    private void recordElement(ElementImpl element) {
        recordSubfield(element.getIndex());
    }

    private void recordSubfield(int index) {
        // The assert is only evaluated when assertions are enabled. Callers reach this point only
        // after currentElement has already checked that the stack is non-empty.
        assert !elementStack.empty();
        elementStack.peek().setSubfieldIds.add(index);
    }
}
