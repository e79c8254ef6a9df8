/*
 * Holds one configuration item that is about to be added: its label, description, type name and
 * new revision, fixed at construction. ConfigurationItemAddCommandPreprocessor reads the type and
 * also builds commands of this kind for default mappings.
 */
package com.lanvelor.ad.service.impl;

import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;

public class ConfigurationItemAddCommand {
    private final String label;
    private final String description;
    private final String type;
    /**
     * Filled from the constructor's revision argument.
     */
    private final ConfigurationItemRevision newRevision;

    public ConfigurationItemAddCommand(String label, String description, String type, ConfigurationItemRevision revision) {
        this.label = label;
        this.description = description;
        this.type = type;
        this.newRevision = revision;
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

    public ConfigurationItemRevision getNewRevision() {
        return newRevision;
    }
}
