/*
 * Persists one named link from an owning revision to a target handle in NAMED_CI_RELATION, with
 * the property name as the label of the link. ConfigurationItemRevision creates these rows in
 * addRelatedCiHandles and replays them to rebuild its property map. Neither link cascades from
 * this side, so the revision and the target handle must already be managed when a row is saved.
 * equals is not overridden, so two rows with the same three values stay separate members of a set.
 */
package com.lanvelor.ad.repository.metadata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "NAMED_CI_RELATION")
public class NamedConfigurationItemRelation {

    @Id
    @Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    /**
     * The fields have package access, so code in this package can read them directly without the
     * getters.
     */
    @ManyToOne(cascade = {})
    @JoinColumn(name = "OWNING_REVISION_ID")
    ConfigurationItemRevision owningRevision;

    @Column(name = "PROPERTY_NAME")
    String propertyName;

    @ManyToOne(cascade = {})
    @JoinColumn(name = "TARGET_HANDLE_ID")
    ConfigurationItemHandle targetHandle;

    /**
     * The package-private no-argument constructor exists for JPA, which builds instances through
     * it when loading rows.
     */
    NamedConfigurationItemRelation() {
    }

    public NamedConfigurationItemRelation(ConfigurationItemRevision owningRevision, String propertyName,
            ConfigurationItemHandle targetHandle) {
        this.owningRevision = owningRevision;
        this.propertyName = propertyName;
        this.targetHandle = targetHandle;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ConfigurationItemRevision getOwningRevision() {
        return owningRevision;
    }

    public void setOwningRevision(ConfigurationItemRevision owningRevision) {
        this.owningRevision = owningRevision;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public ConfigurationItemHandle getTargetHandle() {
        return targetHandle;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public void setTargetHandle(ConfigurationItemHandle targetHandle) {
        this.targetHandle = targetHandle;
    }
}
