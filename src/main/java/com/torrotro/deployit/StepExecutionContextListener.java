package com.torrotro.deployit;

/**
 * Implemented by step attribute values that must be told when the execution or discovery that holds them
 * ends.
 */
public interface StepExecutionContextListener {

    void contextDestroyed();
}
