/*
 * Runs JPQL queries over Change entities through the entityManager inherited from JpaBaseDaoImpl.
 * Changes are located by plan and handle, by the revision they produced, by handle alone, or by
 * following a change's oldRevision back to the change whose newRevision it equals. Single-result
 * methods return null rather than throwing when nothing qualifies.
 */
package com.lanvelor.ad.dao.impl;

import com.lanvelor.ad.dao.ChangeDao;
import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;

import java.util.List;

import javax.persistence.Query;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * MANDATORY propagation: every method must be called inside an existing transaction, otherwise
 * Spring throws instead of starting a new transaction.
 */
@Transactional(propagation = Propagation.MANDATORY)
public class JpaChangeDaoImpl extends JpaBaseDaoImpl<Change> implements ChangeDao
{

    public JpaChangeDaoImpl()
    {
        super(Change.class);
    }

    public Change findChangeForChangePlanAndHandle(ChangePlan changePlan, ConfigurationItemHandle configurationItemHandle)
    {
        // Matches on the handle's id, not the handle entity, so a null handle fails with
        // NullPointerException at getId. Only the first row is returned; null means the plan holds
        // no change for that handle.
        Query query = entityManager.createQuery("SELECT change FROM Change change WHERE change.changePlan = :changePlan AND change.handle.id = :handleId");
        query.setParameter("changePlan", changePlan);
        query.setParameter("handleId", configurationItemHandle.getId());
        List<Change> resultList = query.getResultList();

        if (resultList != null && resultList.size() > 0)
            return resultList.get(0);

        return null;
    }

    public Change findChangeThatCreatedRevision(ConfigurationItemRevision revision)
    {
        Query q = entityManager.createQuery("SELECT change FROM Change change WHERE change.newRevision = :r");
        q.setParameter("r", revision);
        List<Change> changes = q.getResultList();
        // Returns a change only when exactly one matches. With zero or several matches the result
        // is null.
        if (changes != null && changes.size() == 1)
            return changes.get(0);
        else
            return null;
    }

    public List<Change> findAllPreviousChanges(Change currentChange)
    {
        // Only the handle is bound, so the query pairs every change on that handle with the change
        // whose newRevision equals its oldRevision. The result covers predecessors across the
        // handle's whole chain, newest id first, not just the argument's own predecessor.
        Query q = entityManager.createQuery("SELECT previousChange FROM Change currentChange, Change previousChange WHERE currentChange.handle = :currentChangeHandle and " +
                "currentChange.oldRevision = previousChange.newRevision ORDER BY previousChange.id desc");
        q.setParameter("currentChangeHandle", currentChange.getHandle());
        return q.getResultList();
    }

    public List<Change> findAllChangesForHandle(ConfigurationItemHandle handle)
    {
        // The changes come back in the order their plans started execution.
        Query q = entityManager.createQuery("SELECT change FROM Change change WHERE change.handle = :handle ORDER BY change.changePlan.startOfExecution");
        q.setParameter("handle", handle);
        return q.getResultList();
    }
}
