package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

/**
 * Library files.
 */
@ConfigurationItem(description = "Library files")
public class Libraries extends Folder {
}
