package com.lanvelor.ad.support;

import java.util.Comparator;

/**
 * Compares Idable objects.
 */
public class IdableComparator extends AbstractIdableComparator implements Comparator<Idable> {
    /**
     * Compare idables by their IDs.
     * @param left A Idable.
     * @param right A Idable.
     * @return The comparison result.
     */
	public int compare(Idable left, Idable right) {
        // All ordering comes from the inherited compareIds; this class adds no rule of its own.
        return compareIds(left, right);
    }
}
