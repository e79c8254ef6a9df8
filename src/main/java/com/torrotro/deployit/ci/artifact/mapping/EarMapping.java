package com.torrotro.deployit.ci.artifact.mapping;

import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.artifact.Ear;

import java.io.Serializable;

/**
 * Base class of the mappings of an <code>Ear</code> to the middleware that runs it.
 */
public abstract class EarMapping<T extends Serializable> extends DeployableArtifactMapping<Ear, T> {

    @ConfigurationItemProperty(description = "The virtual host <hostname>:<portnumber> the application is served on. Example: www.webshop.example:80")
    private String virtualHost;

    public EarMapping() {
        // default constructor for de-serialization
    }

    public EarMapping(Ear source, T target, String virtualHost) {
        super(source, target);
        this.virtualHost = virtualHost;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }
}
