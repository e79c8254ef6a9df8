package com.torrotro.deployit.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.mapping.Mapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The deployment of a deployment package (the source) to an environment (the target), with the mappings of
 * the package's members to the environment's members.
 */
@ConfigurationItem(description = "A deployment of a package to an environment")
public class Deployment extends Mapping<DeploymentPackage, Environment> {

    @SuppressWarnings("rawtypes")
    @ConfigurationItemProperty(description = "The mappings of the package members to the environment members")
    private Set<Mapping> mappings;

    @ConfigurationItemProperty(description = "The virtual host <hostname>:<portnumber> the static content is served on")
    private String vhostDefinition;

    @SuppressWarnings("rawtypes")
    public Set<Mapping> getMappings() {
        return mappings;
    }

    @SuppressWarnings("rawtypes")
    public void setMappings(Set<Mapping> mappings) {
        this.mappings = mappings;
    }

    public String getVhostDefinition() {
        return vhostDefinition;
    }

    public void setVhostDefinition(String vhostDefinition) {
        this.vhostDefinition = vhostDefinition;
    }

    /**
     * @return the mappings of the given type whose source is the given one
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public <M extends Mapping> List<M> getMappingsForSource(Class<M> type, Serializable source) {
        List<M> result = new ArrayList<M>();
        if (getMappings() != null) {
            for (Mapping mapping : getMappings()) {
                if (type.isInstance(mapping) && source.equals(mapping.getSource())) {
                    result.add((M) mapping);
                }
            }
        }
        return result;
    }
}
