package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

/**
 * An enterprise archive.
 */
@ConfigurationItem(description = "An enterprise archive")
public class Ear extends NamedDeployableArtifact {
}
