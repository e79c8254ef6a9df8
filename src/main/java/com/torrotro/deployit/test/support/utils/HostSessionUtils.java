package com.torrotro.deployit.test.support.utils;

import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;

public final class HostSessionUtils {

    /**
     * Get a fresh, initially empty, temporary directory for a host session on the remote hostfilesystem.
     * 
     * @param hostSession
     *            the host session on the remotehost
     * @return the created temporary directory
     */
    public static HostFile getTempDir(HostSession hostSession, String prefix, String suffix) {
        // The session supplies a temporary file path; deleting that file and recreating the path
        // as a directory gives an empty directory.
        HostFile tempDir = hostSession.getTempFile(prefix, suffix);
        tempDir.delete();
        tempDir.mkdir();
        return tempDir;
    }
    
    public static HostFile getTempDir(HostSession hostSession, String prefix) {
        // The suffix defaults to ".dir".
        return getTempDir(hostSession, prefix, ".dir");
    }

    /**
     * Close all the supplied host sessions.
     * 
     * @param hostSessions
     *            the host sessions to close
     */
    public static void closeAll(HostSession... hostSessions) {
        // Sessions are closed in argument order; if one close throws, the sessions after it are
        // not closed.
        for (HostSession hostSession : hostSessions) {
            hostSession.close();
        }
    }

}
