/*
 * Exposes a stored Change through the external Change interface, forwarding each query to the
 * wrapped entity. The addition, modification and deletion checks compare the entity's derived
 * type, and revisions become detail objects of type T by resolving them against a repository view:
 * the old revision against the actual view, the new one against the change plan's design view.
 */
package com.lanvelor.ad.repository.metadata;

import com.lanvelor.ad.repository.resolvers.RepositoryView;

import java.io.Serializable;

public class ChangeAdapter<T extends Serializable> implements com.torrotro.deployit.Change<T> {

    private Change changeImpl;

    public ChangeAdapter(Change changeImpl) {
        this.changeImpl = changeImpl;
    }

    public boolean isAddition() {
        return changeImpl.getType() == ChangeType.ADDITION;
    }

    public boolean isModification() {
        return changeImpl.getType() == ChangeType.MODIFICATION;
    }

    public boolean isDeletion() {
        return changeImpl.getType() == ChangeType.DELETION;
    }

    public String getConfigurationItemType() {
        return changeImpl.getConfigurationItemType();
    }

    public Class<T> getConfigurationItemClass() {
        try {
            // The type string must be a fully qualified loadable class name; a missing class
            // surfaces as IllegalStateException, and the cast to Class<T> is unchecked.
            return (Class<T>) Class.forName(changeImpl.getConfigurationItemType());
        } catch (ClassNotFoundException exc) {
            throw new IllegalStateException(exc);
        }
    }

    public com.torrotro.deployit.ChangePlan getChangePlan() {
        return new ChangePlanAdapter(changeImpl.getChangePlan());
    }

    public Change getChangeImpl() {
        return changeImpl;
    }

    public T getOldRevision() {
        if (changeImpl.getOldRevision() == null) {
            return null;
        }

        RepositoryView view = RepositoryView.getActualView();
        return (T) changeImpl.getOldRevision().getDetailsObject(view);
    }

    public T getNewRevision() {
        if (changeImpl.getNewRevision() == null) {
            return null;
        }

        RepositoryView view = changeImpl.getChangePlan().getDesignView();
        return (T) changeImpl.getNewRevision().getDetailsObject(view);
    }
}
