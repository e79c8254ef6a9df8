package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItemProperty;

/**
 * An artifact with a name, which identifies it across versions of a package.
 */
public abstract class NamedDeployableArtifact extends DeployableArtifact {

    @ConfigurationItemProperty(identifying = true, description = "Name of the artifact")
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
