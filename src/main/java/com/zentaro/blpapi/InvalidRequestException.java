package com.zentaro.blpapi;

/**
 * Thrown when a request is not valid for the operation it is sent to.
 */
public class InvalidRequestException extends RuntimeException {

    public InvalidRequestException(String message) {
        super(message);
    }
}
