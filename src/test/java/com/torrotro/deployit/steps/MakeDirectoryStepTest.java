/*
 * Tests that MakeDirectoryStep creates a nested path on the host, including a missing intermediate
 * directory, and that the result is a directory.
 */
package com.torrotro.deployit.steps;

import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostTestBase;
import com.torrotro.deployit.test.support.utils.HostSessionUtils;

import org.junit.Test;

public class MakeDirectoryStepTest extends HostTestBase {

    public MakeDirectoryStepTest(Host host) {
        super(host);
    }

    @Test
    public void createsTheDirectoryAndItsParents() {
        // Neither a nor a/b exists yet inside the fresh temp directory.
        HostFile dir = HostSessionUtils.getTempDir(session, "mkdir").getFile("a/b");

        assertTrue(execute(new MakeDirectoryStep(host, dir.getPath())));

        assertTrue(dir.isDirectory());
    }
}
