/*
 * Unchecked exception that the host session code throws for I/O failures, with or without the
 * cause.
 */
package com.torrotro.deployit.exception;

/**
 * An unchecked I/O failure.
 */
public class RuntimeIOException extends RuntimeException {

    public RuntimeIOException(String message) {
        super(message);
    }

    public RuntimeIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
