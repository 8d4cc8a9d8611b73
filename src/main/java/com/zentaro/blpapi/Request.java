/*
 * Declares what a request exposes: its operation, a test for a named Element and a lookup of it,
 * and two families of value writers, append and set, each overloaded by value type. Names are
 * given as a String or as a Name. Set offers every one of its value types in both forms. Append
 * takes a String name for every type, and String values can also be appended under a Name.
 */
package com.zentaro.blpapi;

/**
 * A request built for one Operation of a Service, to be sent by Session.sendRequest. Its fields
 * are set or appended by name.
 */
public interface Request {

    public Operation operation();

    public boolean hasElement(String name);

    public Element getElement(String name);

    public void append(String name, boolean value);

    /**
     * Byte arrays can only be appended; no set overload takes one.
     */
    public void append(String name, byte[] value);

    public void append(String name, char value);

    public void append(String name, int value);

    public void append(String name, long value);

    public void append(String name, double value);

    public void append(String name, float value);

    public void append(String name, Datetime value);

    public void append(String name, Constant value);

    public void append(String name, Name value);

    /**
     * The only append overload keyed by a Name rather than a String.
     */
    public void append(Name name, String value);

    public void append(String name, String value);

    public void set(Name name, boolean value);

    public void set(String name, boolean value);

    public void set(Name name, char value);

    public void set(String name, char value);

    public void set(Name name, int value);

    public void set(String name, int value);

    public void set(Name name, long value);

    public void set(String name, long value);

    public void set(Name name, double value);

    public void set(String name, double value);

    public void set(Name name, float value);

    public void set(String name, float value);

    public void set(Name name, Datetime value);

    public void set(String name, Datetime value);

    public void set(Name name, Constant value);

    public void set(String name, Constant value);

    public void set(Name name, String value);

    public void set(String name, Name value);

    public void set(Name name, Name value);

    public void set(String name, String value);

}
