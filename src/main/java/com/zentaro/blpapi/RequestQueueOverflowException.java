package com.zentaro.blpapi;

/**
 * Thrown when the queue of pending requests is full.
 */
public class RequestQueueOverflowException extends RuntimeException {

    public RequestQueueOverflowException(String message) {
        super(message);
    }
}
