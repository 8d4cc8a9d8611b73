package com.zentaro.blpapi;

/**
 * Thrown when a correlation id is already in use by an outstanding request.
 */
public class DuplicateCorrelationIDException extends RuntimeException {

    public DuplicateCorrelationIDException(String message) {
        super(message);
    }
}
