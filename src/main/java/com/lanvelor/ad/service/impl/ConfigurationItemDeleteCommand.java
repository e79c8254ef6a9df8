/*
 * Holds one configuration item that is about to be deleted: its label, description, type name and
 * old revision, fixed at construction. ConfigurationItemDeleteCommandPreprocessor reads the type
 * and builds further commands of this kind.
 */
package com.lanvelor.ad.service.impl;

import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;

public class ConfigurationItemDeleteCommand {
    private final String label;
    private final String description;
    private final String type;
    /**
     * Filled from the constructor's revision argument.
     */
    private final ConfigurationItemRevision oldRevision;


    public ConfigurationItemDeleteCommand(String label, String description, String type, ConfigurationItemRevision revision) {
        this.label = label;
        this.description = description;
        this.type = type;
        this.oldRevision = revision;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public ConfigurationItemRevision getOldRevision() {
        return oldRevision;
    }


}
