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
 * Every method must join a transaction that is already open; calling one without it makes Spring
 * throw instead of starting a new transaction.
 */
@Transactional(propagation = Propagation.MANDATORY)
public class JpaChangeDaoImpl extends JpaBaseDaoImpl<Change> implements ChangeDao {

	public JpaChangeDaoImpl() {
		super(Change.class);
	}

	@Override
	public Change findChangeForChangePlanAndHandle(ChangePlan changePlan,
			ConfigurationItemHandle configurationItemHandle) {
		Query query = entityManager.createQuery("SELECT change FROM Change change WHERE change.changePlan = :changePlan AND change.handle.id = :handleId");
		query.setParameter("changePlan", changePlan);
		query.setParameter("handleId", configurationItemHandle.getId());
		List<Change> resultList = query.getResultList();
		// If several changes match the plan and handle, the first row returned wins. No match
		// gives null.
		if (resultList != null && resultList.size() > 0) return resultList.get(0);
		return null;
	}

	@Override
	public Change findChangeThatCreatedRevision(ConfigurationItemRevision revision) {
		Query q = entityManager.createQuery("SELECT change FROM Change change WHERE change.newRevision = :r");
		q.setParameter("r", revision);
		List<Change> changes = q.getResultList();
		// Null unless exactly one change has this revision as its new revision, so zero matches
		// and several matches both give null.
		if (changes != null && changes.size() == 1) return changes.get(0);
		return null;
	}

	@Override
	public List<Change> findAllPreviousChanges(Change currentChange) {
		// Joins changes on the handle of currentChange to the change whose new revision is their
		// old revision. Results are ordered by id, highest first.
		Query q = entityManager.createQuery("SELECT previousChange FROM Change currentChange, Change previousChange WHERE currentChange.handle = :currentChangeHandle and currentChange.oldRevision = previousChange.newRevision ORDER BY previousChange.id desc");
		q.setParameter("currentChangeHandle", currentChange.getHandle());
		
		List<Change> changes = q.getResultList();
		return changes;
	}

	@Override
	public List<Change> findAllChangesForHandle(ConfigurationItemHandle handle) {
		// Oldest first, by the execution start of each change's plan.
		Query q = entityManager.createQuery("SELECT change FROM Change change WHERE change.handle = :handle ORDER BY change.changePlan.startOfExecution");
		q.setParameter("handle",handle);
		List<Change> changes = q.getResultList();
		return changes;
	}
	

}
