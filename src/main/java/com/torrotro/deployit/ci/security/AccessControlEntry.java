/*
 * Holds one group's view, modify and redeploy permissions as three flags. An entry starts from the
 * default constructor with every flag false, or from one of the two factories, which set all three
 * flags alike. merge combines entries by OR-ing their flags, so it can only add permissions and
 * never takes any away.
 */
package com.torrotro.deployit.ci.security;

import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;

/**
 * The permissions a permission scheme grants to one group.
 */
public class AccessControlEntry implements Serializable {

    @ConfigurationItemProperty(description = "The group the permissions are granted to")
    private String groupName;

    @ConfigurationItemProperty(description = "Whether the group may see the CIs")
    private boolean canView;

    @ConfigurationItemProperty(description = "Whether the group may modify the CIs")
    private boolean canModify;

    @ConfigurationItemProperty(description = "Whether the group may redeploy the CIs")
    private boolean canRedeploy;

    public AccessControlEntry() {
        // default constructor for de-serialization
    }

    /**
     * Sets the three flags to the same value and is reached through the two factories below.
     */
    private AccessControlEntry(String groupName, boolean permitted) {
        this.groupName = groupName;
        this.canView = permitted;
        this.canModify = permitted;
        this.canRedeploy = permitted;
    }

    public static AccessControlEntry getAllPermissions(String name) {
        return new AccessControlEntry(name, true);
    }

    public static AccessControlEntry getNoPermissions(String name) {
        return new AccessControlEntry(name, false);
    }

    /**
     * Adds the permissions of the other entry to these.
     */
    public void merge(AccessControlEntry other) {
        // Each flag becomes true if either entry has it, and the group name stays as it is.
        // Example: this entry with view=false and modify=true, merged with one that has view=true
        // and modify=false, ends with view=true and modify=true.
        canView |= other.isCanView();
        canModify |= other.isCanModify();
        canRedeploy |= other.isCanRedeploy();
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isCanView() {
        return canView;
    }

    public void setCanView(boolean canView) {
        this.canView = canView;
    }

    public boolean isCanModify() {
        return canModify;
    }

    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
    }

    public boolean isCanRedeploy() {
        return canRedeploy;
    }

    public void setCanRedeploy(boolean canRedeploy) {
        this.canRedeploy = canRedeploy;
    }

    @Override
    public String toString() {
        return "[groupName=" + groupName + " canView=" + canView + " canModify=" + canModify + " canRedeploy=" + canRedeploy + "]";
    }
}
