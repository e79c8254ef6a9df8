/*
 * Holds three strings, a resource reference, a class name and a target JNDI name, each marked as a
 * large configuration-item property and serializable along with whatever holds it.
 */
package com.torrotro.deployit.ci.mapping;

import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;

public class EjbReference implements Serializable {
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String resourceReference;
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String className;
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String targetResourceJndiName;

    /**
     * All three fields stay null on this path until something fills them.
     */
    public EjbReference() {
        // default constructor for de-serialization
    }

    /**
     * Only this constructor assigns the reference and class name in the code shown, since neither
     * has a setter.
     */
    public EjbReference(String resourceReference, String className, String targetResourceJndiName) {
        this.resourceReference = resourceReference;
        this.className = className;
        this.targetResourceJndiName = targetResourceJndiName;
    }

    public String getResourceReference() {
        return resourceReference;
    }

    public String getClassName() {
        return className;
    }

    public String getTargetResourceJndiName() {
        return targetResourceJndiName;
    }

    /**
     * The one mutable field, so the JNDI target can be changed without building a new reference.
     */
    public void setTargetResourceJndiName(String targetResourceJndiName) {
        this.targetResourceJndiName = targetResourceJndiName;
    }
}
