/*
 * Holds one persisted version of a configuration item. Its details object is stored as a string
 * made by PropertyListConverter and turned back into an object by CiDetailsDeserializer for a
 * given RepositoryView, using the type of the owning handle. Links to other handles are kept per
 * property name as NamedConfigurationItemRelation rows, which cascade from the revision, and are
 * mirrored in a transient map that is built from those rows on first use. An optional permission
 * scheme handle resolves to the actual revision of a PermissionScheme item.
 */
package com.lanvelor.ad.repository.metadata;

import com.lanvelor.ad.conversion.PropertyListConverter;
import com.lanvelor.ad.repository.factory.CiDetailsDeserializer;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.lanvelor.ad.support.Idable;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.DeployableArtifact;
import com.torrotro.deployit.ci.security.PermissionScheme;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.log4j.Logger;
import org.hibernate.annotations.ForeignKey;

/**
 * With JOINED inheritance each subclass keeps its own columns in a table joined to CI_REVISION;
 * subclasses can override getRevisionTypeName to change the label used by toString.
 */
@Entity
@Table(name = "CI_REVISION")
@Inheritance(strategy = InheritanceType.JOINED)
public class ConfigurationItemRevision implements Idable {

    @Id
    @Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne(optional = true)
    @JoinColumn(name = "HANDLE_ID")
    @ForeignKey(name = "FK_CI_REVISION_HANDLE")
    private ConfigurationItemHandle handle;

    /**
     * Optional and loaded lazily; getPermissionScheme checks that it points at a PermissionScheme
     * item before using it.
     */
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "PERMISSION_SCHEME_ID")
    @ForeignKey(name = "CI_REVISION_PERMISSION_FK")
    private ConfigurationItemHandle permissionSchemeHandle;

    @Column(name = "DETAILS", length = 4096)
    @Lob
    private String serializedDetails;

    /**
     * Cascade ALL saves the relation rows that addRelatedCiHandles creates when the revision
     * itself is saved. The field is null on a revision built in memory until
     * initializeConfigurationItemRelations fills it.
     */
    @OneToMany(mappedBy = "owningRevision", cascade = CascadeType.ALL)
    private Set<NamedConfigurationItemRelation> namedConfigurationItemRelations;

    /**
     * Not persisted; it is null until the first relation call, and then built from the persisted
     * rows.
     */
    @Transient
    private Map<String, Set<ConfigurationItemHandle>> configurationItemRelations;

    protected ConfigurationItemRevision() {
    }

    public ConfigurationItemRevision(Object configurationItemDetails) {
        this(configurationItemDetails, null);
    }

    /**
     * The details are serialized at once, so later changes to the passed object are not stored
     * unless setDetailsObject is called again.
     */
    public ConfigurationItemRevision(Object configurationItemDetails, ConfigurationItemHandle permissionSchemeHandle) {
        setDetailsObject(configurationItemDetails);
        if (permissionSchemeHandle != null) {
            setPermissionSchemeHandle(permissionSchemeHandle);
        }
    }

    public Set<ConfigurationItemHandle> getRelatedCiHandles(String propertyName) {
        if (configurationItemRelations == null) {
            initializeConfigurationItemRelations();
        }
        Set<ConfigurationItemHandle> relatedCiHandles = configurationItemRelations.get(propertyName);
        // For a known property this returns the live set from the map, so adding to it changes the
        // map but creates no relation row. An unknown property gets a new empty set that is not
        // stored.
        return relatedCiHandles != null ? relatedCiHandles : new HashSet<ConfigurationItemHandle>();
    }

    /**
     * Builds a fresh union, so a handle linked under two property names appears once.
     */
    public Set<ConfigurationItemHandle> getAllCiHandles() {
        Set<ConfigurationItemHandle> mergedSet = new HashSet<ConfigurationItemHandle>();
        if (configurationItemRelations == null) {
            initializeConfigurationItemRelations();
        }
        for (Set<ConfigurationItemHandle> set : configurationItemRelations.values()) {
            mergedSet.addAll(set);
        }
        return mergedSet;
    }

    public ConfigurationItemHandle getRelatedCiHandle(String propertyName) {
        Set<ConfigurationItemHandle> handles = getRelatedCiHandles(propertyName);
        // No handles gives null and one handle gives that handle; two handles under, say, "host"
        // raise an AssertionError that lists both.
        if (handles.isEmpty()) {
            return null;
        } else if (handles.size() == 1) {
            return handles.iterator().next();
        } else {
            throw new AssertionError("Expected at most a single handle for property " + propertyName + " but found "
                    + handles);
        }
    }

    public void addRelatedCiHandle(String propertyName, ConfigurationItemHandle handle) {
        addRelatedCiHandles(propertyName, Collections.singleton(handle));
    }

    public void addRelatedCiHandles(String propertyName, Set<ConfigurationItemHandle> handles) {
        // Initialising first also makes namedConfigurationItemRelations non-null, which the loop
        // below needs on a revision built in memory.
        if (configurationItemRelations == null) {
            initializeConfigurationItemRelations();
        }
        if (!configurationItemRelations.containsKey(propertyName)) {
            configurationItemRelations.put(propertyName, new HashSet<ConfigurationItemHandle>());
        }
        // The map's set drops a handle that is already present, but the loop still adds a new
        // relation object for it each time it is added.
        configurationItemRelations.get(propertyName).addAll(handles);
        for (ConfigurationItemHandle handle : handles) {
            namedConfigurationItemRelations.add(new NamedConfigurationItemRelation(this, propertyName, handle));
        }
    }

    private void initializeConfigurationItemRelations() {
        // Must run only once per instance; callers check for null first.
        assert configurationItemRelations == null;
        configurationItemRelations = new HashMap<String, Set<ConfigurationItemHandle>>();
        // Rows loaded with the entity are replayed into the map; a revision built in memory gets
        // an empty set instead.
        if (namedConfigurationItemRelations != null) {
            for (NamedConfigurationItemRelation relation : namedConfigurationItemRelations) {
                addRelationForInitialization(relation.getPropertyName(), relation.getTargetHandle());
            }
        } else {
            namedConfigurationItemRelations = new HashSet<NamedConfigurationItemRelation>();
        }
    }

    private void addRelationForInitialization(String propertyName, ConfigurationItemHandle handle) {
        if (!configurationItemRelations.containsKey(propertyName)) {
            configurationItemRelations.put(propertyName, new HashSet<ConfigurationItemHandle>());
        }
        configurationItemRelations.get(propertyName).add(handle);
    }

    public void destroy() {
    }

    public void removeArtifactFiles() {
        // Reads the details through the actual repository view; only DeployableArtifact details
        // lead to a file being removed.
        Serializable ciToBeDeleted = getDetailsObject(RepositoryView.getActualView());

        if (ciToBeDeleted instanceof DeployableArtifact) {
            // The session on the local host is closed in the finally block even when the lookup or
            // the delete throws.
            HostSession lhs = Host.getLocalHost().getHostSession();
            try {
                String artifactPath = ((DeployableArtifact) ciToBeDeleted).getLocation();
                HostFile artifactFile = lhs.getFile(artifactPath);
                // Nothing is removed when the location no longer exists; deleteRecursively also
                // removes a directory together with its contents.
                if (artifactFile.exists()) {
                    logger.info("Removing artifact file " + artifactFile.getPath()
                            + " because the revision will be removed");
                    artifactFile.deleteRecursively();
                }
            } finally {
                lhs.close();
            }
        }
    }

    public String getRevisionTypeName() {
        return "regular";
    }

    @Override
    public boolean equals(Object thatObject) {
        if (thatObject instanceof ConfigurationItemRevision) {
            ConfigurationItemRevision that = (ConfigurationItemRevision) thatObject;
            // Uses the same id-0 identity rule as ConfigurationItemHandle, so unsaved revisions
            // are equal only to themselves.
            if (getId() == 0 && that.getId() == 0) {
                return this == that;
            } else {
                return getId() == that.getId();
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        if (getId() == 0) {
            return System.identityHashCode(this);
        } else {
            return getId();
        }
    }

    @Override
    public String toString() {
        // For example: revision 7 of regular configuration item "db" (id=3).
        return "revision " + getId() + " of " + getRevisionTypeName() + " " + handle;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ConfigurationItemHandle getHandle() {
        return handle;
    }

    public void setHandle(ConfigurationItemHandle handle) {
        // Goes through handle.addRevision, which calls internalSetHandle, so both ways of
        // attaching end in the same field; a null handle throws NullPointerException.
        handle.addRevision(this);
    }

    public void internalSetHandle(ConfigurationItemHandle handle) {
        this.handle = handle;
    }

    public String getType() {
        // Needs a handle to be set; getDetailsObject and isOfType depend on this as well.
        return getHandle().getType();
    }

    public boolean isOfType(String type) {
        return getType().equals(type);
    }

    public ConfigurationItemHandle getPermissionSchemeHandle() {
        return permissionSchemeHandle;
    }

    public void setPermissionSchemeHandle(ConfigurationItemHandle permissionSchemeHandle) {
        this.permissionSchemeHandle = permissionSchemeHandle;
    }

    public PermissionScheme getPermissionScheme() {
        ConfigurationItemHandle permissionSchemeHandle = getPermissionSchemeHandle();
        if (permissionSchemeHandle == null) {
            return null;
        }
        // The handle's type must equal the fully qualified PermissionScheme class name, or an
        // IllegalArgumentException names the handle id and this revision.
        if (!permissionSchemeHandle.getType().equals(PermissionScheme.class.getName())) {
            throw new IllegalArgumentException("Permission scheme handle " + permissionSchemeHandle.getId() + " for "
                    + this + " does not point to a PermissionScheme CI");
        }
        ConfigurationItemRevision actualPermissionScheme = permissionSchemeHandle.getActualRevision();
        // A scheme handle that has no actual revision yields null rather than an error.
        if (actualPermissionScheme == null) {
            return null;
        }
        return (PermissionScheme) actualPermissionScheme
                .getDetailsObject(RepositoryView.getActualView());
    }

    public Serializable getDetailsObject(RepositoryView view) {
        // The deserializer also receives this revision, its type and the view, so the result
        // depends on the view passed in.
        return (Serializable) CiDetailsDeserializer.getInstance().deserialize(this, getType(), serializedDetails, view);
    }

    public void setDetailsObject(Object ci) {
        // Replaces the stored string completely; nothing is merged with the earlier details.
        serializedDetails = PropertyListConverter.convertObjectToString(ci);
    }

    public void setNamedConfigurationItemRelations(Set<NamedConfigurationItemRelation> namedConfigurationItemRelations) {
        this.namedConfigurationItemRelations = namedConfigurationItemRelations;
    }

    public Set<NamedConfigurationItemRelation> getNamedConfigurationItemRelations() {
        return namedConfigurationItemRelations;
    }

    private static Logger logger = Logger.getLogger(ConfigurationItemRevision.class);
}
