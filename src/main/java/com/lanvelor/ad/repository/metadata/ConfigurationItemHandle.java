/*
 * Stores the lasting identity of a configuration item in CI_HANDLE: a label, a description and a
 * type string naming a Java class, which getItemClass loads. One revision is marked as the actual
 * one through an eagerly loaded link that cascades every operation, and the Change rows that point
 * at the handle are reached lazily. Revisions are attached by addRevision, which only sets the
 * revision's back reference; the handle keeps no collection of its revisions. Equality and hashing
 * follow the generated id once it is assigned, and object identity before that.
 */
package com.lanvelor.ad.repository.metadata;

import com.lanvelor.ad.support.Idable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Index;

/**
 * getActuals selects only handles that currently have an actual revision; getHandle selects by the
 * exact label passed as the label parameter.
 */
@Entity
@Table(name = "CI_HANDLE")
@NamedQueries( {
        @NamedQuery(name = "getActuals", query = "SELECT handle FROM ConfigurationItemHandle handle where handle.actualRevision is not null"),
        @NamedQuery(name = "getHandle", query = "SELECT handle FROM ConfigurationItemHandle handle where handle.label = :label") })
public class ConfigurationItemHandle implements Idable, Serializable {

    @Id
    @Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(name = "LABEL")
    @Index(name = "CI_HANDLE_LABEL_UN")
    private String label;

    @Column(name = "DESCRIPTION", length = 4096)
    @Lob
    private String description;

    @Column(name = "TYPE")
    private String type;

    // Cascade ALL means persisting, merging or removing the handle does the same to its actual
    // revision, and loading a handle always loads that revision with it.
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ACTUAL_REVISION_ID")
    @ForeignKey(name = "CI_HANDLE_ACTUAL_REVISION_FK")
    @Index(name = "CI_HANDLE_ACTUAL_REVISION_IX")
    private ConfigurationItemRevision actualRevision;

    // Owned by Change's handle field and never cascaded, so changes must be saved on their own.
    // The field starts as an empty set, so a new handle never returns null from getChanges.
    @OneToMany(mappedBy = "handle", cascade = {}, fetch = FetchType.LAZY)
    private Set<Change> changes = new HashSet<Change>();

    public ConfigurationItemHandle() {
    }

    public ConfigurationItemHandle(String type) {
        this.type = type;
    }

    // firstRevision must not be null, because addRevision calls a method on it.
    public ConfigurationItemHandle(String label, String type, ConfigurationItemRevision firstRevision) {
        setLabel(label);
        this.type = type;
        addRevision(firstRevision);
    }

    public ConfigurationItemHandle(String type, ConfigurationItemRevision firstRevision) {
        this.type = type;
        addRevision(firstRevision);
    }

    public void destroy() {
    }

    public String getType() {
        return type;
    }

    /**
     * Loads the class named by the type of this handle.
     * 
     * @return The class of the configuration item this handle points to.
     * @throws IllegalStateException
     *             occurs if the class denoted by the type cannot be found.
     */
    public Class<?> getItemClass() {
        // Resolves the type string with Class.forName; a type naming no loadable class becomes an
        // IllegalStateException that includes the label.
        try {
            return Class.forName(getType());
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("Unable to load item class " + getType() + " for handle " + label);
        }
    }

    public void moveToAttic() {
        // Adds a suffix with the current time in milliseconds, so "db" becomes, for example, "db
        // NB now deleted. Deletion timestamp: 1700000000000". After that the getHandle query no
        // longer finds it under its old label.
        label = label + " NB now deleted. Deletion timestamp: " + System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object thatObject) {
        if (thatObject instanceof ConfigurationItemHandle) {
            ConfigurationItemHandle that = (ConfigurationItemHandle) thatObject;
            // Id 0 marks a handle not yet saved: two unsaved handles are equal only if they are
            // the same object, and an unsaved handle never equals a saved one, because their ids
            // differ.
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
        // The hash switches from the identity hash to the id at the moment a nonzero id is set.
        if (getId() == 0) {
            return System.identityHashCode(this);
        } else {
            return getId();
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("configuration item ");
        // Label "web" with id 5 gives: configuration item "web" (id=5); a null label gives:
        // configuration item <unnamed> (id=0).
        if (label != null) {
            buf.append("\"");
            buf.append(label);
            buf.append("\" (id=");
            buf.append(id);
            buf.append(")");
        } else {
            buf.append("<unnamed>");
            buf.append(" (id=");
            buf.append(id);
            buf.append(")");
        }
        return buf.toString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ConfigurationItemRevision getActualRevision() {
        return actualRevision;
    }

    public void setActualRevision(ConfigurationItemRevision actualRevision) {
        this.actualRevision = actualRevision;
    }

    public void addRevision(ConfigurationItemRevision revisionToAdd) {
        // Only sets the revision's back reference; actualRevision is left as it is, so making a
        // revision actual needs a separate setActualRevision call.
        revisionToAdd.internalSetHandle(this);
    }

    public void removeRevision(ConfigurationItemRevision revisionToRemove) {
        // Clears the back reference whichever handle the revision pointed to before.
        revisionToRemove.internalSetHandle(null);
    }

    public Set<Change> getChanges() {
        return changes;
    }
}
