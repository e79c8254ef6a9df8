package com.lanvelor.ad.repository.metadata;

/**
 * States are stored by constant name in the STATE column, so renaming a constant breaks existing
 * rows.
 */
public enum StepState {
    /**
     * No execution has been started.
     */
    PENDING,
    /**
     * Execution is ongoing.
     */
    EXECUTING,
    /**
     * Execution has been paused.
     */
    PAUSED,
    /**
     * The step has failed.
     */
    FAILED,
    /**
     * The step has been skipped.
     */
    SKIPPED,
    /**
     * The execution has finished normally.
     */
    DONE,
}
