package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

/**
 * An SQL script, run once against a database.
 */
@ConfigurationItem(description = "An SQL script, run once against a database")
public class SqlScript extends DeployableArtifact {
}
