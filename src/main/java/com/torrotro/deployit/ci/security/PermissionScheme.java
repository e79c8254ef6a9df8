/*
 * A configuration item that holds the names of the CI types it may be attached to and a list of
 * per-group permission entries. It works out the permissions a user gets from the groups the user
 * belongs to.
 */
package com.torrotro.deployit.ci.security;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Grants groups permissions on the CIs that carry this scheme.
 */
@ConfigurationItem(description = "Grants groups permissions on the CIs that carry it")
public class PermissionScheme extends BaseConfigurationItem {

    @ConfigurationItemProperty(description = "The simple names of the CI types this scheme may be set on")
    private Set<String> allowedCiTypes = new HashSet<String>();

    @ConfigurationItemProperty(description = "The permissions of the groups")
    private List<AccessControlEntry> accessControlEntries = new ArrayList<AccessControlEntry>();

    public Set<String> getAllowedCiTypes() {
        return allowedCiTypes;
    }

    public void setAllowedCiTypes(Set<String> allowedCiTypes) {
        this.allowedCiTypes = allowedCiTypes;
    }

    public List<AccessControlEntry> getAccessControlEntries() {
        return accessControlEntries;
    }

    public void setAccessControlEntries(List<AccessControlEntry> accessControlEntries) {
        this.accessControlEntries = accessControlEntries;
    }

    /**
     * @return a new entry with the permissions of all entries for the given groups
     */
    public AccessControlEntry getApplicablePermissions(String username, List<String> userGroups) {
        // Starts from an entry named after the user, not a group, with every flag false. The entry
        // is new on each call, so the scheme's own entries are never changed.
        AccessControlEntry permissions = AccessControlEntry.getNoPermissions(username);
        for (AccessControlEntry entry : accessControlEntries) {
            // Merges every entry whose group is among the user's groups, so several matching
            // entries add up. Example: if devs may view and ops may redeploy, a user in both
            // groups gets view and redeploy, and a user in neither gets nothing.
            if (userGroups.contains(entry.getGroupName())) {
                permissions.merge(entry);
            }
        }
        return permissions;
    }
}
