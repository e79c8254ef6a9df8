package com.torrotro.deployit.hostsession.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.OperatingSystemFamily;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.hostsession.CommandExecution;
import com.torrotro.deployit.hostsession.BaseHostSession;
import com.torrotro.deployit.hostsession.HostFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A session on a host reached over SSH (JSch): files through SFTP, commands through exec channels run by a
 * POSIX shell. Each SFTP operation and each open file stream has a channel of its own, closed when it is
 * done, as OpenSSH allows only a few channels per connection. Relative names resolve against the user's home
 * directory. Temporary files live in a directory of the session under /tmp, which {@link #close()} removes.
 */
public class SshSftpHostSession extends BaseHostSession {

    private static final int CONNECT_TIMEOUT_MILLIS = 30000;

    private final Host host;

    private final Session session;

    private String homeDir;

    private String tempDir;

    private int tempFileCount;

    /**
     * Connects to the host's address and port and logs in with its user name and password.
     */
    public SshSftpHostSession(Host host) {
        this.host = host;
        try {
            session = new JSch().getSession(host.getUsername(), host.getAddress(), host.getPort());
            session.setPassword(host.getPassword());
            // no known_hosts file is kept, so the host key is accepted as it is
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(CONNECT_TIMEOUT_MILLIS);
        } catch (JSchException exc) {
            throw new RuntimeIOException("Cannot connect to " + this, exc);
        }
    }

    public OperatingSystemFamily getHostOperatingSystem() {
        return host.getOperatingSystemFamily();
    }

    public void close() {
        try {
            if (tempDir != null) {
                getFile(tempDir).deleteRecursively();
                tempDir = null;
            }
        } catch (RuntimeIOException exc) {
            logger.warn("Cannot remove the temporary files of " + this, exc);
        } finally {
            session.disconnect();
        }
    }

    ChannelSftp openSftpChannel() {
        try {
            ChannelSftp sftpChannel = (ChannelSftp) session.openChannel("sftp");
            sftpChannel.connect();
            return sftpChannel;
        } catch (JSchException exc) {
            throw new RuntimeIOException("Cannot open an SFTP channel to " + this, exc);
        }
    }

    void closeSftpChannel(ChannelSftp sftpChannel) {
        sftpChannel.disconnect();
    }

    public HostFile getFile(String name) {
        return new SshSftpHostFile(this, name.startsWith("/") ? name : getHomeDir() + "/" + name);
    }

    public HostFile getFile(HostFile base, String name) {
        return getFile(base.getPath() + "/" + name);
    }

    private String getHomeDir() {
        if (homeDir == null) {
            ChannelSftp sftpChannel = openSftpChannel();
            try {
                homeDir = sftpChannel.getHome();
            } catch (SftpException exc) {
                throw new RuntimeIOException("Cannot find the home directory on " + this, exc);
            } finally {
                closeSftpChannel(sftpChannel);
            }
        }
        return homeDir;
    }

    public HostFile getTempFile(String name) {
        // Each file gets a directory of its own, so that it keeps its name and equal names do not clash.
        HostFile dir = getFile(getTempDir() + "/" + (++tempFileCount));
        dir.mkdir();
        return dir.getFile(name);
    }

    public HostFile getTempFile(String prefix, String postfix) {
        return getFile(getTempDir() + "/" + prefix + (++tempFileCount) + postfix);
    }

    private String getTempDir() {
        if (tempDir == null) {
            String dir = "/tmp/deployit-" + UUID.randomUUID();
            ChannelSftp sftpChannel = openSftpChannel();
            try {
                sftpChannel.mkdir(dir);
            } catch (SftpException exc) {
                throw new RuntimeIOException("Cannot create temporary directory " + dir + " on " + this, exc);
            } finally {
                closeSftpChannel(sftpChannel);
            }
            tempDir = dir;
        }
        return tempDir;
    }

    @Override
    protected CommandExecution startExecute(Map<String, String> environment, String... args) {
        String commandLine = toCommandLine(environment, args);
        try {
            final ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(commandLine);
            // the streams are taken before connecting, so that no output is lost
            final OutputStream stdin = channel.getOutputStream();
            final InputStream stdout = channel.getInputStream();
            final InputStream stderr = channel.getErrStream();
            channel.connect();
            return new CommandExecution() {
                public OutputStream getStdin() {
                    return stdin;
                }

                public InputStream getStdout() {
                    return stdout;
                }

                public InputStream getStderr() {
                    return stderr;
                }

                public int waitFor() {
                    try {
                        // the exit status is known once the channel is closed
                        while (!channel.isClosed()) {
                            Thread.sleep(50);
                        }
                        return channel.getExitStatus();
                    } catch (InterruptedException exc) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeIOException("Interrupted while waiting for a command", exc);
                    } finally {
                        channel.disconnect();
                    }
                }
            };
        } catch (JSchException exc) {
            throw new RuntimeIOException("Cannot execute " + commandLine + " on " + this, exc);
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot execute " + commandLine + " on " + this, exc);
        }
    }

    /**
     * Quotes every argument for a POSIX shell, so that the command gets exactly these arguments. Environment
     * variables are set with <code>env</code>, as sshd accepts only a few of them from the client.
     */
    private static String toCommandLine(Map<String, String> environment, String... args) {
        List<String> words = new ArrayList<String>();
        if (!environment.isEmpty()) {
            words.add("env");
            for (Map.Entry<String, String> each : environment.entrySet()) {
                words.add(each.getKey() + "=" + each.getValue());
            }
        }
        Collections.addAll(words, args);
        StringBuilder commandLine = new StringBuilder();
        for (String each : words) {
            commandLine.append(commandLine.length() > 0 ? " '" : "'").append(each.replace("'", "'\\''")).append('\'');
        }
        return commandLine.toString();
    }

    @Override
    public String toString() {
        return host.getUsername() + "@" + host.getAddress() + ":" + host.getPort();
    }

    private static Logger logger = Logger.getLogger(SshSftpHostSession.class);
}
