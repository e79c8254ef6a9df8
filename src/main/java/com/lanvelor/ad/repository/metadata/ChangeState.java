/*
 * Execution states a single change can be in, from UNRESOLVED through DONE or FAILED.
 */
package com.lanvelor.ad.repository.metadata;

public enum ChangeState {
    UNRESOLVED,
    PENDING,
    EXECUTING,
    PAUSED,
    DONE,
    FAILED
}
