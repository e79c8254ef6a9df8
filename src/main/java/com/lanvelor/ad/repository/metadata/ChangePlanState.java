/*
 * Lifecycle states of a change plan; ChangePlan stores them by constant name.
 */
package com.lanvelor.ad.repository.metadata;

public enum ChangePlanState {
    EMPTY,
    UNRESOLVED,
    PENDING,
    EXECUTING,
    ABORTED,
    PAUSED,
    FAILED,
    SKIPPED,
    CLEARED,
    DONE
}
