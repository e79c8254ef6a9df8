package com.torrotro.deployit;

/**
 * What a step sees while it runs: its log, and attributes shared by the steps of one execution.
 */
public interface StepExecutionContext {

    void logOutput(String output);

    void logError(String error);

    void logError(String error, Throwable t);

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    /**
     * Ends the context. The server ends its contexts itself, so by default this does nothing.
     */
    default void destroy() {
    }
}
