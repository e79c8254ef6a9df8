package com.torrotro.deployit;

import java.io.Serializable;

/**
 * Base class of the configuration item types. The label is the repository-wide identity of a CI, so two
 * instances with the same label are equal; without a label an instance is only equal to itself.
 */
public abstract class BaseConfigurationItem implements Serializable {

    @ConfigurationItemLabel
    protected String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The other side is read through getLabel(), because it may be a proxy whose own fields are empty.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (getLabel() == null || !(obj instanceof BaseConfigurationItem)) {
            return false;
        }
        return getLabel().equals(((BaseConfigurationItem) obj).getLabel());
    }

    @Override
    public int hashCode() {
        return getLabel() == null ? System.identityHashCode(this) : getLabel().hashCode();
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
