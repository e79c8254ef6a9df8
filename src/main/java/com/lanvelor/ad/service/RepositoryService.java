/*
 * Declares the repository operations the service layer calls for configuration items: reading
 * actual, previous and design revisions, changing items through their handles, and looking up
 * permissions, revision history and handle labels. Read methods return each revision paired with
 * an AccessControlEntry, and the design lookup adds the Change in a Triple, so callers get data
 * and permissions in one result.
 */
package com.lanvelor.ad.service;

import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.support.Triple;
import com.torrotro.deployit.ci.security.AccessControlEntry;
import com.torrotro.deployit.mapper.Pair;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface RepositoryService {

    // ITEMS

    Collection<Pair<ConfigurationItemRevision, AccessControlEntry>> getActualRevisions();

    Pair<ConfigurationItemRevision, AccessControlEntry> findActualRevisionByHandleId(int handleId);

    Pair<ConfigurationItemRevision, AccessControlEntry> findActualRevisionByLabel(String ciName);

    Pair<ConfigurationItemRevision, AccessControlEntry> findPreviousRevisionByHandleId(int handleId);

    // DESIGN

    Triple<ConfigurationItemRevision, Change, AccessControlEntry> findDesignRevisionByLabel(String ciName);

    /**
     * Returns a plain Object, so callers must cast it to the concrete item type they expect.
     */
    Object getConfigurationItemDetailsObject(int handleId);

    ConfigurationItemHandle addConfigurationItem(String handleLabel, String typeId, String description, ConfigurationItemRevision object);

    void updateConfigurationItem(ConfigurationItemHandle handle, String typeId, String committedLabel, ConfigurationItemRevision object);

    void deleteConfigurationItem(ConfigurationItemHandle handle);

    void undoConfigurationItem(ConfigurationItemHandle handle, boolean deleteItem);

    // GLOBAL

    public AccessControlEntry getGlobalPermissionsForCurrentUser();

    public AccessControlEntry getPermissionsForCurrentUser(ConfigurationItemRevision revision);

    public ConfigurationItemRevision getConfigurationItemRevision(int revisionId);

    /**
     * Each entry pairs a revision of the handle with its creation date.
     */
    List<Pair<ConfigurationItemRevision, Date>> getAllRevisionsWithCreationDateForHandleId(int handleId);
    
    public String getHandleLabelForHandleId(int handleId);
}
