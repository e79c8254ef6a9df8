/*
 * Finds, or finds and deletes, the named relations whose targetHandle is a given handle. Both
 * methods run the same JPQL match in the JPA implementation.
 */
package com.lanvelor.ad.dao;

import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.NamedConfigurationItemRelation;

import java.util.List;

public interface NamedConfigurationItemRelationDao extends BaseDao<NamedConfigurationItemRelation>
{
    void findAndRemoveRelationsForHandle(ConfigurationItemHandle targetHandle);

    List<NamedConfigurationItemRelation> findRelationsPointingToMe(ConfigurationItemHandle me);
}
