/*
 * Tests, against the host given to the constructor, that CheckDirExistsStep succeeds for an
 * existing directory and fails both for a regular file and for a path that does not exist.
 */
package com.torrotro.deployit.step;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostTestBase;
import com.torrotro.deployit.test.support.utils.HostSessionUtils;

import java.io.IOException;

import org.junit.Test;

public class CheckDirExistsStepTest extends HostTestBase {

    public CheckDirExistsStepTest(Host host) {
        super(host);
    }

    @Test
    public void succeedsOnlyForADirectory() throws IOException {
        HostFile dir = HostSessionUtils.getTempDir(session, "check");
        // The regular file sits inside the checked directory, so the first check also shows that a
        // non-empty directory still counts.
        write(dir.getFile("file"), "not a directory");

        assertTrue(execute(new CheckDirExistsStep(host, dir.getPath())));
        assertFalse(execute(new CheckDirExistsStep(host, dir.getFile("file").getPath())));
        assertFalse(execute(new CheckDirExistsStep(host, dir.getFile("missing").getPath())));
    }
}
