package com.torrotro.deployit;

import java.io.Serializable;

/**
 * A change to one configuration item in a change plan, as run books see it.
 */
public interface Change<T extends Serializable> {

    boolean isAddition();

    boolean isModification();

    boolean isDeletion();

    String getConfigurationItemType();

    Class<T> getConfigurationItemClass();

    ChangePlan getChangePlan();

    /**
     * @return the CI as it is in the actual view, null for an addition
     */
    T getOldRevision();

    /**
     * @return the CI as it is in the plan's design view, null for a deletion
     */
    T getNewRevision();
}
