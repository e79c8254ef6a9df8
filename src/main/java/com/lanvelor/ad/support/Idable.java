package com.lanvelor.ad.support;

/**
 * Something with an identifier attached.
 */
public interface Idable {
    /**
     * The id read by compareIds in the Idable and Positionable comparators.
     */
    int getId();
}
