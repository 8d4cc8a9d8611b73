package com.zentaro.blpapi;

import java.util.HashMap;

/**
 * A unique string within the BLP API.  Names are internalized
 * and immutable.
 */
public final class Name {

    /**
     * Guarded by lock. Entries are never removed, so a Name stays interned for the life of the
     * class.
     */
    private static HashMap<String, Name> registry = new HashMap<String, Name>();
    private static final Object lock = new Object();

    private final String text;
    private final Name canonical;

    /**
     * Default constructor
     */
    public Name() {
        // Copies NullName, so the new instance equals NullName and has null text.
        this.text = NullName.text;
        this.canonical = NullName.canonical;
    }

    /**
     * Used only for NullName: its text is null and it is its own canonical instance.
     */
    private Name(int foo) {assert foo == 0;
        this.text = null;
        this.canonical = this;
    }

    /**
     * Construct a Name from the given String
     */
    public Name(String s) {
        this.canonical = getName(s);
        this.text = canonical.text;
    }

    /**
     * Callers must hold lock; the new Name registers itself as the canonical Name for s.
     */
    private Name(String s, boolean dummy) {
        this.text = s;
        this.canonical = this;
        registry.put(s, this);
    }

    /**
     * Return the Name object representing the given s.  If there is a previous
     * equivalent Name, return that.  If not, create a new Name.
     */
    public static Name getName(String s) {
        if (s == null) {
            return NullName;
        } else {
            synchronized (lock) {
                Name result = registry.get(s);
                if (result == null) {
                    result = new Name(s, true);
                }
                return result;
            }
        }
    }

    /**
     * Return the Name object representing the given s, if a Name for that
     * String exists.  If not, return null.
     */
    public static Name findName(String s) {
        // A null string yields NullName rather than null, so callers that test for null treat it
        // as found.
        if (s == null) {
            return NullName;
        } else {
            synchronized (lock) {
                return registry.get(s);
            }
        }
    }

    /**
     * Return true if a Name with the given String already exists.
     */
    public static boolean hasName(String s) {
        if (s == null) {
            return true;
        } else {
            synchronized (lock) {
                return registry.containsKey(s);
            }
        }
    }


    // Names are immutable

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof String) {
            return this.text != null && this.text.equals(obj);
        } else if (obj instanceof Name) {
            // Names are equal only when they share a canonical instance, which getName guarantees
            // for equal text.
            return ((Name)obj).canonical == this.canonical;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Copies made by the public constructors hash like their canonical instance, which keeps
        // hashCode consistent with equals.
        if (this == this.canonical) {
            return super.hashCode();
        } else {
            return this.canonical.hashCode();
        }
    }

    @Override
    public String toString() {
        return this.text;
    }

    /**
     * Declared after registry and lock, so both exist before this instance is built during class
     * initialization.
     */
    public static final Name NullName = new Name(0);
}
