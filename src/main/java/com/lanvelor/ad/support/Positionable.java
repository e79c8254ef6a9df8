package com.lanvelor.ad.support;

/**
 * Sometimes objects have an explicit position in their order.
 */
public interface Positionable extends Idable {
	
    /**
     * Get the object's position.
     * @return A position.
     */
    int getPosition();

    /**
     * Set the object a new position.
     * @param newPosition A position.
     */
    void setPosition(int newPosition);
}
