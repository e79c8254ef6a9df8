/*
 * Verification step that checks whether a path on a host exists and is a directory, logs the
 * outcome to the step context and returns it as the step result. The host session is obtained per
 * execution and closed in the finally block, even when the lookup throws.
 */
package com.torrotro.deployit.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;

public class CheckDirExistsStep implements Step {
    protected final Host host;

    protected final String directory;
    

    public CheckDirExistsStep(Host host, String directory) {
        this.host = host;
        this.directory = directory;
    }

    public boolean execute(StepExecutionContext ctx) {

        boolean dirExists = false;
        HostSession hostSession = host.getHostSession();
        try {
            HostFile dir = hostSession.getFile(directory);
            // A path that exists but is a regular file counts as missing.
            dirExists = dir.exists() && dir.isDirectory();

            if (dirExists) {
                ctx.logOutput("Directory " + directory + " exists on host " + host);
            } else {
                ctx.logOutput("Directory " + directory + " on host " + host + " does not exist");
            }
        } finally {
            hostSession.close();
        }
        return dirExists;
    }

    public String getDescription() {
        return "Check existence of directory " + directory + " on host " + host + "...";
    }
}
