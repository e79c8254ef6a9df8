/*
 * Ties a set of configuration files to a host and holds the settings for copying them there: the
 * directory on the host, whether other mappings share that directory, and the values for the
 * files' placeholders. All three are plain properties, read and written through the accessors.
 */
package com.torrotro.deployit.ci.artifact.mapping;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.ConfigurationFiles;
import com.torrotro.deployit.ci.mapping.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapping between <code>ConfigurationFiles</code> and the <code>Host</code> they are copied to.
 */
@ConfigurationItem(description = "A mapping of configuration files to a directory on a host")
public class ConfigurationFilesMapping extends DeployableArtifactMapping<ConfigurationFiles, Host> {

    @ConfigurationItemProperty(description = "The directory on the host the files are copied to")
    private String targetDirectory;

    @ConfigurationItemProperty(description = "Whether other mappings share the target directory, so that only the mapped files are removed")
    private boolean shared;

    /**
     * Starts as an empty list, not null, and KeyValuePair.toMap also turns a null list into an
     * empty map.
     */
    @ConfigurationItemProperty(description = "Values for the ${key} placeholders in the files")
    private List<KeyValuePair> keyValuePairs = new ArrayList<KeyValuePair>();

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

    /**
     * Returns the held list itself, so entries added through it change this mapping.
     */
    public List<KeyValuePair> getKeyValuePairs() {
        return keyValuePairs;
    }

    public void setKeyValuePairs(List<KeyValuePair> keyValuePairs) {
        this.keyValuePairs = keyValuePairs;
    }
}
