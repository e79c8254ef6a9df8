package com.torrotro.deployit.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of middleware (hosts, databases, servers) that deployment packages are deployed to.
 */
@ConfigurationItem(description = "A set of middleware that packages are deployed to")
public class Environment extends BaseConfigurationItem {

    @ConfigurationItemProperty(description = "The members of the environment")
    private Set<Serializable> members;

    public Set<Serializable> getMembers() {
        return members;
    }

    public void setMembers(Set<Serializable> members) {
        this.members = members;
    }

    /**
     * @return the direct members that are of the given type
     */
    @SuppressWarnings("unchecked")
    public <T> Set<T> getMembersOfType(Class<T> type) {
        Set<T> result = new HashSet<T>();
        if (getMembers() != null) {
            for (Serializable member : getMembers()) {
                if (type.isInstance(member)) {
                    result.add((T) member);
                }
            }
        }
        return result;
    }
}
