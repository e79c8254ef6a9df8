package com.torrotro.deployit.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;

/**
 * An application, of which deployment packages are the versions.
 */
@ConfigurationItem(description = "An application")
public class Application extends BaseConfigurationItem {
}
