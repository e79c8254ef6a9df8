package com.torrotro.deployit.reflect;

import java.io.Serializable;

/**
 * Gives the descriptor of a configuration item, through the helper that the program registers where it
 * loads the configuration item types.
 */
public final class ConfigurationItemDescriptorFactory {

    private static volatile ConfigurationItemDescriptorFactoryHelper helper;

    private ConfigurationItemDescriptorFactory() {
    }

    public static void setHelper(ConfigurationItemDescriptorFactoryHelper helper) {
        ConfigurationItemDescriptorFactory.helper = helper;
    }

    /**
     * @return the one descriptor of the item's type, or null if the item is not a CI or no helper is registered
     */
    public static ConfigurationItemDescriptor getDescriptor(Serializable configurationItem) {
        return helper == null ? null : helper.getDescriptor(configurationItem);
    }
}
