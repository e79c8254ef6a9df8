package com.lanvelor.ad.service;

/**
 * Describes the state a configuration item can be in.
 */
public enum ConfigurationItemState {

    /**
     * This is an actual state of a ci. So no design state.
     */
	ACTUAL,
    /**
     * The CI is newly created in design but not yet committed to actual.
     */
	ADDED,
    /**
     * The CI is modified in design but not yet committed to actual.
     */
	MODIFIED,
    /**
     * The CI is removed in design but not yet committed to actual.
     */
	DELETED;

    /**
     * @return <code>true</code> if the state is a design state, <code>false</code> if the state is the actual state.
     */
    public boolean isDesign () {
        // This is true for ADDED, MODIFIED and DELETED; only ACTUAL is not a design state.
        return this != ACTUAL;
    }
}
