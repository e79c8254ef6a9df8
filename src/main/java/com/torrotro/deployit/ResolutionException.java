package com.torrotro.deployit;

/**
 * Thrown when a change plan cannot be resolved into steps.
 */
public class ResolutionException extends RuntimeException {

    public ResolutionException(String message) {
        super(message);
    }

    public ResolutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
