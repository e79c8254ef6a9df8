package com.torrotro.deployit.steps;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.hostsession.HostSessionFactory;

/**
 * Base class of the steps that work on a host. It keeps the host, never a session, as steps are serialized
 * with their plan; each execution opens a session of its own.
 */
public abstract class HostSessionStep implements Step {

    private final Host host;

    private String description;

    protected HostSessionStep(Host host) {
        this.host = host;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return a new, open session on the host of this step; the caller closes it.
     */
    protected HostSession getHostSession() {
        return HostSessionFactory.getHostSession(host);
    }
}
