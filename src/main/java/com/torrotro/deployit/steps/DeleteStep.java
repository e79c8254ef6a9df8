package com.torrotro.deployit.steps;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;

/**
 * Deletes a file, or a directory with everything in it, on a host. A path that does not exist is left alone.
 */
public class DeleteStep extends HostSessionStep {

    private String path;

    public DeleteStep(Host host, String path) {
        super(host);

        this.path = path;

        setDescription("Delete " + path + " on " + host);
    }

    public boolean execute(StepExecutionContext ctx) {
        HostSession hostSession = getHostSession();
        try {
            HostFile file = hostSession.getFile(path);
            if (file.exists()) {
                file.deleteRecursively();
            } else {
                ctx.logOutput(file + " does not exist");
            }
            return true;
        } finally {
            hostSession.close();
        }
    }
}
