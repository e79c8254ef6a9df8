/*
 * Binds a StaticContent source to an HttpdServer target and adds one editable property, the
 * virtual host string, next to the source and target that the Mapping base keeps.
 */
package com.torrotro.deployit.ci.artifact.mapping;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.HttpdServer;
import com.torrotro.deployit.ci.artifact.StaticContent;
import com.torrotro.deployit.ci.mapping.Mapping;

/**
 * Mapping between a <code>StaticContent</code> and an <code>HttpdServer</code>.
 */
@ConfigurationItem(description = "A mapping of a StaticContent to any kind of middleware")
public class StaticContentMapping extends Mapping<StaticContent, HttpdServer> {

    /**
     * Held as a single "host:port" string; nothing here parses or checks its format.
     */
    @ConfigurationItemProperty(description = "The virtual host <hostname>:<portnumber> as used by the HTTP and application server. Example: www.webshop.example:80")
    private String virtualHost;

    public StaticContentMapping() {
    }

    /**
     * The base constructor also builds the label from the source and target, so this path yields a
     * labelled mapping while the no-arg one leaves virtualHost null.
     */
    public StaticContentMapping(StaticContent source, HttpdServer target, String vhostDefinition) {
        super(source, target);
        this.virtualHost = vhostDefinition;
    }

    /**
     * Overwrites whatever virtual host the constructor or setter stored with the deployment's
     * vhost definition, so a value passed at construction lasts only until postInit is called.
     */
    @Override
    public void postInit(Deployment deployment) {
        setVirtualHost(deployment.getVhostDefinition());
    }

    /**
     * @return the virtualHost
     */
    public String getVirtualHost() {
        return virtualHost;
    }
    
    /**
     * @param virtualHost the virtual host to set
     */
    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }
}
