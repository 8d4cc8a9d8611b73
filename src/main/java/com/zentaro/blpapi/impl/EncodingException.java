package com.zentaro.blpapi.impl;

/**
 * A request could not be encoded for sending.
 */
public class EncodingException extends RequestException {

    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
