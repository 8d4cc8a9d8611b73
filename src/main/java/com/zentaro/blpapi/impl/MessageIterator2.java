/*
 * Walks a list of messages forward by index as a Cursor, treating a null list as empty.
 */
package com.zentaro.blpapi.impl;

import java.util.List;

public class MessageIterator2 implements Cursor {
    public MessageIterator2(final List<MessageImpl> list) {
        messages = list;
        index = 0;
        // Size is read once here, so messages appended later are not reached; a null list gives
        // size 0 and isValid() is false at once.
        size = list != null ? list.size() : 0;
    }

    public boolean isValid() {
        return index < size;
    }

    public boolean next() {
        return ++index < size;
    }

    public MessageImpl current() {
        assert(isValid());
        return messages.get(index);
    }

    private final List<MessageImpl> messages;
    private int index;
    private final int size;
}
