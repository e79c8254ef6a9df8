/*
 * Ties a set of library files to a host and holds the directory on the host they go to and whether
 * other mappings share that directory. Unlike the configuration files mapping, it carries no
 * placeholder values.
 */
package com.torrotro.deployit.ci.artifact.mapping;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.Libraries;

/**
 * Mapping between <code>Libraries</code> and the <code>Host</code> they are copied to.
 */
@ConfigurationItem(description = "A mapping of libraries to a directory on a host")
public class LibrariesMapping extends DeployableArtifactMapping<Libraries, Host> {

    @ConfigurationItemProperty(description = "The directory on the host the libraries are copied to")
    private String targetDirectory;

    /**
     * Stays false until it is set, so a new mapping is not shared.
     */
    @ConfigurationItemProperty(description = "Whether other mappings share the target directory, so that only the mapped files are removed")
    private boolean shared;

    public String getTargetDirectory() {
        return targetDirectory;
    }

    public void setTargetDirectory(String targetDirectory) {
        this.targetDirectory = targetDirectory;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }
}
