/*
 * Handle lookups by label, and by whether an actual revision is set, optionally filtered by type.
 * The JPA implementation calls a handle's destroy method before removing it.
 */
package com.lanvelor.ad.dao;

import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;

import java.util.List;

public interface ConfigurationItemHandleDao extends BaseDao<ConfigurationItemHandle>
{
    ConfigurationItemHandle findByLabel(String label);

    List<ConfigurationItemHandle> findHandlesWithActualRevision();

    List<ConfigurationItemHandle> findHandlesWithActualRevisionOfType(String type);

    List<ConfigurationItemHandle> findHandlesWithActualRevisionNotOfType(String type);
}
