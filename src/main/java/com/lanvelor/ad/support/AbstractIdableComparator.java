package com.lanvelor.ad.support;

/**
 * Comparison rules shared by the Idable and Positionable comparators.
 */
public abstract class AbstractIdableComparator {

    /**
     * Orders by id, lowest first; 0 only for equal ids.
     */
    protected int compareIds(Idable left, Idable right) {
        return compare(left.getId(), right.getId());
    }

    protected int compare(int left, int right) {
        return left < right ? -1 : (left == right ? 0 : 1);
    }
}
