package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Event for one response whose payload is the BER body of a known definition, with no header or
 * dictionary. The payload is decoded when the event is built; a missing id, payload or
 * definition, or a payload that fails to decode, leaves the event invalid.
 */
final class TypedResponseEvent extends TypedEvent {
    private final ArrayList<MessageImpl> messages = new ArrayList<MessageImpl>(1);
    private boolean valid;

    /**
     * With useSelection the definition is a choice, and the message is its chosen alternative.
     */
    public TypedResponseEvent(Event.EventType eventType, CorrelationID correlationId,
            ServiceImpl service, ByteBuffer eventData, ElementDefinition definition,
            boolean useSelection) {

        super(eventType);

        if (correlationId == null || eventData == null || definition == null) {
            EventFactory.logger.warning("TypedResponseEvent: bad correlation id, event data or definition");
            this.valid = false;
            return;
        }

        long receivedTime = System.currentTimeMillis();
        ElementImpl root = ElementFactory.create(definition, true);
        try {
            ResponseDecoder.decode(new ByteBufferReader(eventData.duplicate()), (Request2) root);
        } catch (IOException e) {
            EventFactory.logger.log(Level.WARNING, "TypedResponseEvent: failed to decode response", e);
            this.valid = false;
            return;
        }
        ElementImpl element = useSelection ? root.getChoiceElement() : root;
        messages.add(new MessageImpl(element, correlationId, null, service, receivedTime));
        this.valid = true;
    }

    @Override
    public boolean isValid() {
        return this.valid;
    }

    /**
     * Each call returns a new cursor, so the event can be read more than once.
     */
    @Override
    protected Cursor createCursor() {
        return new MessageIterator2(messages);
    }
}
