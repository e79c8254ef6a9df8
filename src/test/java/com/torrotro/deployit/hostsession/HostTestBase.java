package com.torrotro.deployit.hostsession;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.test.support.utils.DebugStepExecutionContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SerializationUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Base of the tests that work on hosts: each test runs on the local host and on an SSH host, the OpenSSH
 * server that .ci/sshd starts. The SSH host is read from the system properties ssh.address, ssh.port,
 * ssh.username and ssh.password, whose defaults match that script.
 */
@RunWith(Parameterized.class)
public abstract class HostTestBase {

    protected final Host host;

    /**
     * A session on the host under test, to prepare and check files; its temporary files go with it.
     */
    protected HostSession session;

    /**
     * The lines that the steps run by {@link #execute(Step)} logged.
     */
    protected final List<String> log = new ArrayList<String>();

    protected HostTestBase(Host host) {
        this.host = host;
    }

    @Parameters
    public static Collection<Object[]> hosts() {
        Host sshHost = new Host();
        sshHost.setLabel("ssh-test-host");
        sshHost.setAddress(System.getProperty("ssh.address", "127.0.0.1"));
        sshHost.setPort(Integer.parseInt(System.getProperty("ssh.port", "2222")));
        sshHost.setUsername(System.getProperty("ssh.username", "deployit-it"));
        sshHost.setPassword(System.getProperty("ssh.password", "deployit-it-password"));
        return Arrays.asList(new Object[][] { { Host.getLocalHost() }, { sshHost } });
    }

    @Before
    public void openSession() {
        session = host.getHostSession();
    }

    @After
    public void closeSession() {
        session.close();
    }

    /**
     * Runs a step as the server does: serialized and restored first, then executed.
     */
    protected boolean execute(Step step) {
        Step restored = (Step) SerializationUtils.clone(step);
        return restored.execute(new DebugStepExecutionContext() {
            @Override
            public void logOutput(String output) {
                log.add(output);
                super.logOutput(output);
            }

            @Override
            public void logError(String error) {
                log.add(error);
                super.logError(error);
            }
        });
    }

    protected static String read(HostFile file) throws IOException {
        InputStream in = file.get();
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }

    protected static void write(HostFile file, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        file.put(new ByteArrayInputStream(bytes), bytes.length);
    }
}
