package com.torrotro.deployit.hostsession;

import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.local.LocalHostSession;
import com.torrotro.deployit.hostsession.ssh.SshSftpHostSession;

/**
 * Opens sessions on hosts: a local session for a host with access method LOCAL, an SSH session otherwise.
 */
public final class HostSessionFactory {

    private HostSessionFactory() {
    }

    /**
     * @return a new, open session on the host; the caller closes it.
     */
    public static HostSession getHostSession(Host host) {
        if (host.getAccessMethod() == Host.AccessMethod.LOCAL) {
            return new LocalHostSession();
        }
        return new SshSftpHostSession(host);
    }
}
