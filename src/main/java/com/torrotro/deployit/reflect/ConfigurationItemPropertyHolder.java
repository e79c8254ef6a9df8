package com.torrotro.deployit.reflect;

/**
 * Classes implementing this interface hold properties and can be asked for these properties' descriptors.
 */

public interface ConfigurationItemPropertyHolder {
    /**
     * Descriptors of all properties this holder contains.
     */
    public ConfigurationItemPropertyDescriptor[] getPropertyDescriptors();
    /**
     * Looks up a single property descriptor by its property name.
     */
    public ConfigurationItemPropertyDescriptor getPropertyDescriptor(String propertyName);
}
