/*
 * A deployment step that makes sure a directory exists on a host, creating it and any missing
 * parents through the step's host session only when it is absent.
 */
package com.torrotro.deployit.steps;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;

/**
 * DeployitStep to create a remote directory on a given host using a HostSession instance.
 */
public class MakeDirectoryStep extends HostSessionStep {
    private String location;

    public MakeDirectoryStep(Host host, String location) {
        super(host);

        this.location = location;

        setDescription("Create a remote folder " + location + " on " + host);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        final HostSession hostSession = getHostSession();
        try {
            HostFile remoteLocation = hostSession.getFile(this.location);

            if (!remoteLocation.exists()) {
                remoteLocation.mkdirs();
            }

            return true;
        } finally {
            // Closed in finally so the session is released even when getFile or mkdirs throws.
            hostSession.close();
        }
    }
}
