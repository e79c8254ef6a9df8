/*
 * Queries ConfigurationItemRevision entities and overrides removal so destroy runs before the base
 * removal. The design view of a change plan is computed in memory: it starts from every handle's
 * actual revision and overlays each change's newRevision. The result is the revisions that remain
 * non-null.
 */
package com.lanvelor.ad.dao.impl;

import com.lanvelor.ad.dao.ConfigurationItemRevisionDao;
import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Query;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.MANDATORY)
public class JpaConfigurationItemRevisionDaoImpl extends JpaBaseDaoImpl<ConfigurationItemRevision> implements ConfigurationItemRevisionDao
{
    public JpaConfigurationItemRevisionDaoImpl()
    {
        super(ConfigurationItemRevision.class);
    }

    @Override
    public void remove(ConfigurationItemRevision entity)
    {
        entity.destroy();
        super.remove(entity);
    }

    public Collection<ConfigurationItemRevision> findActualRevisions()
    {
        // Reads revisions through the handle's actualRevision link rather than from the revision
        // table directly.
        Query query = entityManager.createQuery("SELECT h.actualRevision FROM ConfigurationItemHandle h WHERE h.actualRevision is not null");
        return query.getResultList();
    }

    public Collection<ConfigurationItemRevision> findDesignRevisions(ChangePlan changePlan)
    {
        // The map is keyed by handle, so lookups rely on ConfigurationItemHandle equality. This
        // gives each handle exactly one slot.
        Map<ConfigurationItemHandle, ConfigurationItemRevision> handleToRevision = new HashMap<ConfigurationItemHandle, ConfigurationItemRevision>();
        for (ConfigurationItemRevision each : findActualRevisions())
        {
            handleToRevision.put(each.getHandle(), each);
        }
        for (Change eachChange : changePlan.getChanges())
        {
            // The plan's change overwrites the actual revision for its handle. If a plan holds
            // several changes for one handle, the last one iterated wins. A change with a null
            // newRevision leaves that handle with no design revision.
            handleToRevision.put(eachChange.getHandle(), eachChange.getNewRevision());
        }

        Collection<ConfigurationItemRevision> designRevisions = new ArrayList<ConfigurationItemRevision>();
        for (ConfigurationItemRevision each : handleToRevision.values())
        {
            // This drops handles whose slot ended as null. For example, with A at a1 and B at b1,
            // and a plan changing A to a2, B to null and C to c1, the result holds a2 and c1, in
            // HashMap order.
            if (each != null)
            {
                designRevisions.add(each);
            }
        }
        return designRevisions;
    }
}
