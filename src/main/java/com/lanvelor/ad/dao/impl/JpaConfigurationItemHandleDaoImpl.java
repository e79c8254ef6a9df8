/*
 * Queries ConfigurationItemHandle entities by label, by the presence of an actual revision, and by
 * type. It also overrides removal so each handle's destroy method runs first. All queries go
 * through the inherited entityManager and the entity name from getEntityName().
 */
package com.lanvelor.ad.dao.impl;

import com.lanvelor.ad.dao.ConfigurationItemHandleDao;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;

import java.util.List;

import javax.persistence.Query;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.MANDATORY)
public class JpaConfigurationItemHandleDaoImpl extends JpaBaseDaoImpl<ConfigurationItemHandle>
        implements ConfigurationItemHandleDao
{
    public JpaConfigurationItemHandleDaoImpl()
    {
        super(ConfigurationItemHandle.class);
    }

    @Override
    public void remove(ConfigurationItemHandle entity)
    {
        // destroy runs while the entity is still managed, before the base class removes it.
        entity.destroy();
        super.remove(entity);
    }

    public ConfigurationItemHandle findByLabel(String label)
    {
        // Label uniqueness is not enforced here. The first matching row wins, and no match gives
        // null.
        Query query = entityManager.createQuery("SELECT h FROM " + getEntityName() + " h WHERE h.label = :label");
        query.setParameter("label", label);
        List<ConfigurationItemHandle> resultList = query.getResultList();
        if (resultList.size() != 0)
            return resultList.get(0);
        return null;
    }

    public List<ConfigurationItemHandle> findHandlesWithActualRevision()
    {
        // JOIN FETCH is an inner join, so handles without an actual revision drop out, and each
        // revision is loaded in the same query.
        Query query = entityManager.createQuery("SELECT h FROM " + getEntityName() + " AS h JOIN FETCH h.actualRevision");
        return query.getResultList();
    }

    public List<ConfigurationItemHandle> findHandlesWithActualRevisionOfType(String type)
    {
        // Rows with a null type match neither this query nor the != variant below, because SQL
        // comparison with null is never true.
        Query query = entityManager.createQuery("SELECT h FROM " + getEntityName() + " h WHERE h.actualRevision is not null and h.type = :type");
        query.setParameter("type", type);
        return query.getResultList();
    }

    public List<ConfigurationItemHandle> findHandlesWithActualRevisionNotOfType(String type)
    {
        Query query = entityManager.createQuery("SELECT h FROM " + getEntityName() + " h WHERE h.actualRevision is not null and h.type != :type");
        query.setParameter("type", type);
        return query.getResultList();
    }
}
