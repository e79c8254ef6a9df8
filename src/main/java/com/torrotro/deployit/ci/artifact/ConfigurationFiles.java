package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

/**
 * Configuration files, whose ${...} placeholders are resolved when they are copied.
 */
@ConfigurationItem(description = "Configuration files, whose ${...} placeholders are resolved when they are copied")
public class ConfigurationFiles extends Folder {
}
