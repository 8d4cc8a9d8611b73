package com.zentaro.blpapi.impl;

/**
 * A request was refused because both the outstanding limit and the pending queue are full.
 */
public class QueueOverflowException extends RequestException {

    public QueueOverflowException(String message) {
        super(message);
    }
}
