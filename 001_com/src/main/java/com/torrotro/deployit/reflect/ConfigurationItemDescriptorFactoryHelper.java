package com.torrotro.deployit.reflect;

import java.io.Serializable;

public interface ConfigurationItemDescriptorFactoryHelper {

    /**
     * Returns the descriptor for the given configuration item.
     */
    ConfigurationItemDescriptor getDescriptor(Serializable configurationItem);
}
