package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.Cursor;
import com.zentaro.blpapi.impl.MessageImpl;

/**
 * A forward message-only iterator that iterates over Messages contained in an 
 * Event.
 */
public class MessageIterator implements java.util.Iterator<Message> {

    /**
     * A null cursor gives an iterator that has no messages: hasNext returns false and next throws.
     */
    private Cursor impl;

    MessageIterator(Cursor cursor) {
        this.impl = cursor;
    }

    /**
     * get the next message in the event 
     * 
     * @return the next message in the event
     */
    @Override
    public Message next() {
        if (impl == null || !impl.isValid()) {
            throw new java.util.NoSuchElementException();
        }
        // The current message is read before the cursor advances. Reversing these two steps would
        // skip the first message.
        MessageImpl next = impl.current();
        impl.next();
        return next;
    }

    /**
     * determine if this object has more messages
     * 
     * @return true if has more messages
     */
    @Override
    public boolean hasNext() {
        return impl != null && impl.isValid();
    }

    /**
     * Unsupported
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
