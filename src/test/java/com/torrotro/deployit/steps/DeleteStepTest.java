/*
 * Tests that DeleteStep removes a directory holding a file and a subdirectory with its own file,
 * and that running it again on the now missing path still succeeds.
 */
package com.torrotro.deployit.steps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostTestBase;
import com.torrotro.deployit.test.support.utils.HostSessionUtils;

import java.io.IOException;

import org.junit.Test;

public class DeleteStepTest extends HostTestBase {

    public DeleteStepTest(Host host) {
        super(host);
    }

    @Test
    public void deletesADirectoryTreeAndAcceptsAMissingPath() throws IOException {
        HostFile dir = HostSessionUtils.getTempDir(session, "delete");
        write(dir.getFile("a.txt"), "a");
        dir.getFile("sub").mkdir();
        write(dir.getFile("sub/b.txt"), "b");

        assertTrue(execute(new DeleteStep(host, dir.getPath())));
        assertFalse(dir.exists());

        // This is a second run on the same path: a missing target must count as success, so
        // deletes can safely be repeated.
        assertTrue(execute(new DeleteStep(host, dir.getPath())));
    }
}
