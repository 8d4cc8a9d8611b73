package com.zentaro.blpapi;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifies a request, subscription or other operation so that the messages it yields can be
 * matched to it. An id is either generated (a number unique in this JVM) or wraps a caller's
 * object; ids are equal when they are of the same kind and their number or object is equal.
 */
public final class CorrelationID {

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long id;
    private final Object object;

    /**
     * Creates a new generated id, different from every other generated id.
     */
    public CorrelationID() {
        this.id = NEXT_ID.getAndIncrement();
        this.object = null;
    }

    /**
     * Creates an id that wraps the given object; equality and hash code are the object's own.
     */
    public CorrelationID(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("object must not be null");
        }
        this.id = 0;
        this.object = object;
    }

    public boolean isObject() {
        return object != null;
    }

    /**
     * @return the wrapped object
     * @throws IllegalStateException if this id wraps no object
     */
    public Object object() {
        if (object == null) {
            throw new IllegalStateException("CorrelationID does not hold an object");
        }
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CorrelationID)) {
            return false;
        }
        CorrelationID other = (CorrelationID) o;
        if (object != null) {
            return object.equals(other.object);
        }
        return other.object == null && id == other.id;
    }

    @Override
    public int hashCode() {
        return object != null ? object.hashCode() : Long.hashCode(id);
    }

    @Override
    public String toString() {
        return object != null ? "CorrelationID[object:" + object + "]"
                              : "CorrelationID[auto:" + id + "]";
    }
}
