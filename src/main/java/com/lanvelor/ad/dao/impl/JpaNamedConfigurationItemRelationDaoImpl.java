/*
 * Queries NamedConfigurationItemRelation entities by their targetHandle field. One method deletes
 * every match, the other only returns them. Both run against the inherited entityManager inside
 * the caller's mandatory transaction.
 */
package com.lanvelor.ad.dao.impl;

import com.lanvelor.ad.dao.NamedConfigurationItemRelationDao;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.NamedConfigurationItemRelation;

import java.util.List;

import javax.persistence.Query;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.MANDATORY)
public class JpaNamedConfigurationItemRelationDaoImpl extends JpaBaseDaoImpl<NamedConfigurationItemRelation> implements NamedConfigurationItemRelationDao
{
    public JpaNamedConfigurationItemRelationDaoImpl()
    {
        super(NamedConfigurationItemRelation.class);
    }

    public void findAndRemoveRelationsForHandle(ConfigurationItemHandle targetHandle)
    {
        // Each match is removed one by one through the base remove, since this class does not
        // override remove. Nothing happens when no relation targets the handle.
        Query query = entityManager.createQuery("SELECT h FROM " + getEntityName() + " h WHERE h.targetHandle = :handle");
        query.setParameter("handle", targetHandle);
        List<NamedConfigurationItemRelation> resultList = query.getResultList();
        for (NamedConfigurationItemRelation namedConfigurationItemRelation : resultList)
        {
            super.remove(namedConfigurationItemRelation);
        }
    }

    public List<NamedConfigurationItemRelation> findRelationsPointingToMe(ConfigurationItemHandle targetHandle)
    {
        // Same query as the removal method above; the matches are returned untouched.
        Query query = entityManager.createQuery("SELECT h FROM " + getEntityName() + " h WHERE h.targetHandle = :handle");
        query.setParameter("handle", targetHandle);
        return query.getResultList();
    }
}
