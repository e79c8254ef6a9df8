/*
 * Persists one change inside a change plan as a row of CHANGES, linking the plan, the
 * configuration item handle and up to two revisions. Three factory methods build changes: an
 * addition holds only a new revision, a deletion only an old one, and a modification both, with
 * the old one read from the handle's actual revision at call time. The type is never stored;
 * getType derives it from which revision is null, and getApplicableRevision and
 * getConfigurationItemType choose the revision to read from that type.
 */
package com.lanvelor.ad.repository.metadata;

import com.lanvelor.ad.support.Idable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Index;

@Entity
@Table(name = "CHANGES")
@org.hibernate.annotations.Table(appliesTo = "CHANGES", indexes = {
    @Index(name = "CHANGES_HANDLE", columnNames = "HANDLE_ID"),
    @Index(name = "CHANGES_CHANGEPLAN", columnNames = "CHANGEPLAN_ID") 
})
@NamedQueries({
    // Looks a change up by its plan and its handle's id; the two indexes declared above cover
    // exactly these join columns.
    @NamedQuery(name = "getChange", query = "SELECT change FROM Change change WHERE change.changePlan = :changePlan AND change.handle.id = :handleId")
})
public class Change implements Idable {

    private static Logger logger = Logger.getLogger(Change.class);

    @Id
    @Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne(cascade = {}, fetch = FetchType.EAGER)
    @JoinColumn(name = "CHANGEPLAN_ID")
    @ForeignKey(name = "FK_CHANGES_CHANGEPLAN")
    private ChangePlan changePlan;

    // Fetched lazily while the plan and both revisions are fetched eagerly, so the handle row is
    // only read when first accessed.
    @ManyToOne(cascade = {}, fetch= FetchType.LAZY)
    @JoinColumn(name = "HANDLE_ID")
    @ForeignKey(name = "FK_CHANGES_HANDLE")
    private ConfigurationItemHandle handle;

    @OneToOne(cascade = {}, fetch= FetchType.EAGER)
    @JoinColumn(name = "OLD_REVISION_ID")
    @ForeignKey(name = "FK_CHANGES_OLD_REVISION")
    private ConfigurationItemRevision oldRevision;

    // Null for a deletion, just as oldRevision is null for an addition; these two nulls are the
    // only record of the change's type.
    @OneToOne(cascade = {}, fetch= FetchType.EAGER)
    @JoinColumn(name = "NEW_REVISION_ID")
    @ForeignKey(name = "FK_CHANGES_NEW_REVISION")
    private ConfigurationItemRevision newRevision;

    public static Change newAddition(ConfigurationItemRevision addedRevision) {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating ADDITION change for " + addedRevision);
        }
        Change c = new Change();
        c.setHandle(addedRevision.getHandle());
        c.setOldRevision(null);
        c.setNewRevision(addedRevision);
        return c;
    }

    public static Change newModification(ConfigurationItemRevision modifiedRevision) {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating MODIFICATION change for " + modifiedRevision);
        }
        Change c = new Change();
        c.setHandle(modifiedRevision.getHandle());
        // The old revision is whatever the handle reports as actual at this moment; if that is
        // already modifiedRevision, both fields hold the same object, which
        // isDependencyModification detects.
        c.setOldRevision(modifiedRevision.getHandle().getActualRevision());
        c.setNewRevision(modifiedRevision);
        return c;
    }

    public boolean isDependencyModification() {
        // Compares references, not equals, so it is true only when both fields hold the very same
        // revision object; getType still classifies such a change as MODIFICATION.
        return getOldRevision() == getNewRevision() && getNewRevision() != null;
    }

    public static Change newDeletion(ConfigurationItemRevision deletedRevision) {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating DELETION change for " + deletedRevision);
        }
        Change c = new Change();
        c.setHandle(deletedRevision.getHandle());
        // Keeping the removed item's actual revision lets getApplicableRevision and
        // getConfigurationItemType still answer for a deletion.
        c.setOldRevision(deletedRevision.getHandle().getActualRevision());
        c.setNewRevision(null);
        return c;
    }

    public String getConfigurationItemType() {
        return getApplicableRevision().getType();
    }

    public ConfigurationItemRevision getApplicableRevision() {
        // Deletions refer to the old revision, all other changes to the new one.
        switch (getType()) {
            case ADDITION:
            case MODIFICATION:
                return getNewRevision();
            case DELETION:
                return getOldRevision();
            default:
                // getType returns only the three values handled above, so this branch is not taken
                // with the current getType.
                throw new IllegalStateException("Change " + getId() + " has unknown type " + getType());
        }
    }

    // Example: old R and new null gives DELETION; old null and new S gives ADDITION; both set
    // gives MODIFICATION. With both null the assertion fails when assertions are enabled,
    // otherwise ADDITION is returned.
    public ChangeType getType() {
        if (getOldRevision() == null) {
            assert getNewRevision() != null;
            return ChangeType.ADDITION;
        } else if (getNewRevision() == null) {
            assert getOldRevision() != null;
            return ChangeType.DELETION;
        } else {
            return ChangeType.MODIFICATION;
        }
    }

    @Override
    public String toString() {
        return "Change(id=" + getId() + ") on a " +
                getApplicableRevision().getType();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ChangePlan getChangePlan() {
        return changePlan;
    }

    // Sets only this side of the association; nothing here adds the change to the plan's own
    // collection.
    public void internalSetChangePlan(ChangePlan changePlan) {
        this.changePlan = changePlan;
    }

    public ConfigurationItemHandle getHandle() {
        return handle;
    }

    public void setHandle(ConfigurationItemHandle handle) {
        this.handle = handle;
    }

    public ConfigurationItemRevision getOldRevision() {
        return oldRevision;
    }

    public void setOldRevision(ConfigurationItemRevision oldRevision) {
        this.oldRevision = oldRevision;
    }

    public ConfigurationItemRevision getNewRevision() {
        return newRevision;
    }

    public void setNewRevision(ConfigurationItemRevision newRevision) {
        this.newRevision = newRevision;
    }
}
