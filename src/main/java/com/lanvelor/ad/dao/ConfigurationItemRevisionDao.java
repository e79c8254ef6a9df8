/*
 * Revision queries: the actual revision of each handle, or the set a change plan would produce
 * once its changes are laid over those revisions.
 */
package com.lanvelor.ad.dao;

import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;

import java.util.Collection;

public interface ConfigurationItemRevisionDao extends BaseDao<ConfigurationItemRevision>
{
    Collection<ConfigurationItemRevision> findActualRevisions();

    Collection<ConfigurationItemRevision> findDesignRevisions(ChangePlan changePlan);
}
