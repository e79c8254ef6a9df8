/*
 * Lookups over Change records, each of which ties a handle to a change plan and to an old and a
 * new revision. The JPA implementation answers each method with a single JPQL query.
 */
package com.lanvelor.ad.dao;

import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;

import java.util.List;

public interface ChangeDao extends BaseDao<Change>
{
    Change findChangeForChangePlanAndHandle(ChangePlan changePlan, ConfigurationItemHandle configurationItemHandle);

    Change findChangeThatCreatedRevision(ConfigurationItemRevision revision);

    List<Change> findAllPreviousChanges(Change change);

    List<Change> findAllChangesForHandle(ConfigurationItemHandle handle);
}
