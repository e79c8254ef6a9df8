package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

/**
 * An EJB jar.
 */
@ConfigurationItem(description = "An EJB jar")
public class EjbJar extends NamedDeployableArtifact {
}
