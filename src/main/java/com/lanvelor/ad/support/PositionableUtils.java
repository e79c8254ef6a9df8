package com.lanvelor.ad.support;

import java.util.SortedSet;

/**
 * Utility functions
 */
public class PositionableUtils {
    /**
     * Add a position to a Positionable. If there is already another Positionable on that position, then move those
     * positions "down" one position.
     * @param set A set of Positionables.
     * @param newMember A new Positionable.
     * @param <T> A Positionable.
     */
    public static <T extends Positionable> void setPosition(SortedSet<T> set, Positionable newMember) {
        // Position 0 means "no position chosen", so the member is placed after the current highest
        // position.
        if (newMember.getPosition() != 0) {
            T currentPositionable = null;

            for (T setElement : set) {
                if (setElement.getPosition() == newMember.getPosition()) {
                    currentPositionable = setElement;
                    break;
                }
            }

            if (currentPositionable != null) {
                // Assumes the set is ordered by position, so the tail holds the element at the
                // requested position and every later one. Each of these moves down by one to free
                // the slot. The new member is never added to the set here; the caller must add it.
                SortedSet<T> subSet = set.tailSet(currentPositionable);
                for (T subSetElement : subSet) {
                    subSetElement.setPosition(subSetElement.getPosition() + 1);
                }
            }
        }
        else {
            int highestPosition = 0;
            for (T setElement : set) {
                if (setElement.getPosition() > highestPosition) {
                    highestPosition = setElement.getPosition();
                }
            }

            // An empty set, or one where every position is 0, gives position 1.
            newMember.setPosition(highestPosition + 1);
        }
    }
}
