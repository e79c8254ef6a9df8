package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

/**
 * An EJB jar.
 */
@SuppressWarnings("serial")
@ConfigurationItem(description = "An EJB jar")
public class EjbJar extends NamedDeployableArtifact {
}
