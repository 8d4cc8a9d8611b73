package com.zentaro.blpapi;

/**
 * Thrown when a requested item (element, operation, constant, correlation id...) does not exist.
 */
public class NotFoundException extends RuntimeException {

    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
