/*
 * Event that carries a growable list of messages and hands out cursors over it; a null list marks
 * the event invalid.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Event;

import java.util.List;

final class MessageListEvent extends TypedEvent {

    public MessageListEvent(Event.EventType eventType,
                            List<MessageImpl> messages)
    {
        super(eventType);
        this.valid = messages != null;
        this.messages = messages;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public Cursor createCursor() {
        // The cursor fixes the list size when created, so messages added afterwards through
        // addMessage are not visited by it.
        return new MessageIterator2(messages);
    }

    public void addMessage(MessageImpl message) {
        messages.add(message);
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    private final List<MessageImpl> messages;
    private final boolean valid;
}
