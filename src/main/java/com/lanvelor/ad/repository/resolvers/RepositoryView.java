package com.lanvelor.ad.repository.resolvers;

import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ChangePlanAdapter;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * This resolves which revision of a handle is seen. If the change plan has a change for the
 * handle, that change's new revision is seen; otherwise the actual revision is.
 */
public class RepositoryView {
    protected ChangePlan changePlan;

    /**
     * Creates a view on the repository for the specified changeplan. If the changeplan is <code>null</code>, this
     * view shows the actual state of configuration item handles.
     *
     * @param changePlan the change plan to read a view for, or <code>null</code>.
     */
    public RepositoryView(ChangePlan changePlan) {
        this.changePlan = changePlan;
    }

    public static RepositoryView getActualView() {
        return new RepositoryView(null);
    }

    public static RepositoryView getDesignView(ChangePlan cp) {
        return new RepositoryView(cp);
    }

    /**
     * Only adapters that wrap an old-style ChangePlan are accepted. Anything else, including null,
     * throws.
     */
    public static RepositoryView getDesignView(com.torrotro.deployit.ChangePlan cp) {
        if (cp instanceof ChangePlanAdapter) {
            return new RepositoryView(((ChangePlanAdapter) cp).getChangePlanImpl());
        }
        throw new IllegalArgumentException("Cannot get design view for a new-style ChangePlan interface that does not wrap an old-style ChangePlan implementation");
    }
    /**
     * A null handle gives null. A matching change whose new revision is null returns null as well,
     * not the actual revision.
     */
    public ConfigurationItemRevision getViewRevision(ConfigurationItemHandle handle) {
        if (handle == null) {
            return null;
        }
        if (changePlan != null) {
            Change c = changePlan.findChangeByHandle(handle);
            if (c != null) {
                return c.getNewRevision();
            }
        }
        return handle.getActualRevision();
    }

    public Serializable getViewDetails(ConfigurationItemHandle handle) {
        final ConfigurationItemRevision viewRevision = getViewRevision(handle);
        if (viewRevision != null) {
            return viewRevision.getDetailsObject(this);
        }
        return null;
    }

    /**
     * Revisions are compared by identity, so an equal but distinct revision object is not visible.
     * The revision must not be null.
     */
    public boolean isVisible(ConfigurationItemRevision revision) {
        return getViewRevision(revision.getHandle()) == revision;
    }

    /**
     * Retrieve the revision details for the provided handles. Only revisions with type T
     * will be returned
     *
     * @param <T>     a specialized type
     * @param handles the handles to consider
     * @param type    the specialized type to filter on
     * @return the result
     */
    public <T> Set<T> getViewDetailsForHandles(Iterable<? extends ConfigurationItemHandle> handles, Class<T> type) {
        // Handles with no visible details, or with details of another type, are skipped. Equal
        // details collapse into one entry in the set.
        Set<T> detailsSet = new HashSet<T>();
        for (ConfigurationItemHandle curHandle : handles) {
            final T viewDetails = (T) getViewDetails(curHandle);
            if (viewDetails != null && type.isInstance(viewDetails)) {
                detailsSet.add(viewDetails);
            }
        }
        return detailsSet;
    }
}
