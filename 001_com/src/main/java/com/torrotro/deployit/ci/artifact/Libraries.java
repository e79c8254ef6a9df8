package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

/**
 * Library files.
 */
@SuppressWarnings("serial")
@ConfigurationItem(description = "Library files")
public class Libraries extends Folder {
}
