/*
 * Links a resource reference and its type to a target JNDI name, as three large string properties
 * of which only the target can change after construction.
 */
package com.torrotro.deployit.ci.mapping;

import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;

public class ResourceReference implements Serializable {
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String resourceReference;
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String type;
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String targetResourceJndiName;

    /**
     * Fields stay null until the three-argument constructor or, for the JNDI name, the setter
     * assigns them.
     */
    public ResourceReference() {
        // default constructor for de-serialization
    }

    public ResourceReference(String resourceReference, String type, String targetResourceJndiName) {
        this.resourceReference = resourceReference;
        this.type = type;
        this.targetResourceJndiName = targetResourceJndiName;
    }

    public String getResourceReference() {
        return resourceReference;
    }

    public String getType() {
        return type;
    }

    public String getTargetResourceJndiName() {
        return targetResourceJndiName;
    }

    /**
     * Replaces only the target; the reference and type have no setter.
     */
    public void setTargetResourceJndiName(String targetResourceJndiName) {
        this.targetResourceJndiName = targetResourceJndiName;
    }
}
