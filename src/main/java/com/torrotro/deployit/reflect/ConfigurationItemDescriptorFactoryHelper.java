package com.torrotro.deployit.reflect;

import java.io.Serializable;
import java.util.Collection;

public interface ConfigurationItemDescriptorFactoryHelper {

    /**
     * Returns the descriptor for the given configuration item.
     */
    ConfigurationItemDescriptor getDescriptor(Serializable configurationItem);

    /**
     * Returns the descriptors of all known configuration item types.
     */
    Collection<ConfigurationItemDescriptor> getDescriptors();

    /**
     * Returns the descriptor of the configuration item type with the given class name.
     */
    ConfigurationItemDescriptor getDescriptor(String type);

    /**
     * Returns the descriptor of the given configuration item class.
     */
    ConfigurationItemDescriptor getDescriptor(Class<?> clazz);
}
