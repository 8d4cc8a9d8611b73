package com.zentaro.blpapi;

/**
 * A request/response operation of a Service.
 */
public interface Operation {

    public Name name();
}
