package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

/**
 * Base class of the artifacts of a deployment package: a file or folder at a location on the server.
 */
public abstract class DeployableArtifact extends BaseConfigurationItem {

    @ConfigurationItemProperty(required = true, description = "Location of the artifact on the server")
    private String location;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
