package com.lanvelor.ad.support;

import java.util.Comparator;

/**
 * Compares Positionable objects.
 */
public class PositionableComparator extends AbstractIdableComparator implements Comparator<Positionable> {
	
    /**
     * Compare positionables by their positions. If that does not yield a result, then use id-based comparison.
     * @param left A Positionable.
     * @param right A Positionable.
     * @return The comparison result.
     */
	public int compare(Positionable left, Positionable right) {
	    // Position decides first; only equal positions fall back to id order.
	    int res = compare(left.getPosition(), right.getPosition());
        if (res != 0) return res;

        return compareIds(left, right);
    }
}
