package com.torrotro.deployit.reflect;

import java.io.Serializable;

/*
 * Gives access to the object behind a configuration item proxy.
 */
public interface ConfigurationItemProxy {
    /**
     * Returns the configuration item object behind this proxy.
     */
    public Serializable getBackingObject();
}
