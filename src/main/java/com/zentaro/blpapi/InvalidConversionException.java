package com.zentaro.blpapi;

/**
 * Thrown when a value cannot be converted to or from the datatype of an element.
 */
public class InvalidConversionException extends RuntimeException {

    public InvalidConversionException(String message) {
        super(message);
    }

    public InvalidConversionException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidConversionException(Throwable cause) {
        super(cause);
    }
}
