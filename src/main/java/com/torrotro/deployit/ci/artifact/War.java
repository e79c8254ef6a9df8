package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

/**
 * A web archive.
 */
@ConfigurationItem(description = "A web archive")
public class War extends NamedDeployableArtifact {
}
