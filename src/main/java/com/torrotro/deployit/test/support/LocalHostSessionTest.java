/*
 * Base for tests against the local machine: each test instance opens a local host session, which
 * is closed after every test.
 */
package com.torrotro.deployit.test.support;

import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostSession;

import org.junit.After;

/**
 * DeployitStep test that executes against the local system.
 */
public abstract class LocalHostSessionTest {

    protected final HostSession localSession = Host.getLocalHost().getHostSession();

    @After
    public void cleanupFixture() {
        localSession.close();
    }
}
