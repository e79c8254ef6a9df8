package com.lanvelor.ad.conversion;

/**
 * Thrown when a value cannot be converted between its string form and a configuration item.
 */
public class ConversionException extends Exception {

    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
