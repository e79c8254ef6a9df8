/*
 * Tests HostCommandExecutionStep. Named resources are uploaded to the host, and their ${name}
 * placeholders in the command line are replaced so the command can reach them. The command's
 * stdout and stderr both end up in the log. The step succeeds only when the exit code matches the
 * expected one.
 */
package com.torrotro.deployit.steps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostTestBase;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HostCommandExecutionStepTest extends HostTestBase {

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    public HostCommandExecutionStepTest(Host host) {
        super(host);
    }

    @Test
    public void uploadsResourcesRunsTheCommandAndLogsItsOutput() throws IOException {
        File data = local.newFolder("data");
        FileUtils.writeStringToFile(new File(data, "a.txt"), "from a directory", "UTF-8");
        // The expected exit code 4 matches the script's exit 4, so the step must pass despite the
        // non-zero status and the stderr output; the script reads a.txt through the path that
        // ${data} becomes.
        HostCommandExecutionStep step = new HostCommandExecutionStep(host, "Run a script", 4, "sh", "${script}", "${data}");
        step.addResourceToUpload("script", "literal:cat \"$1/a.txt\"; echo; echo oops >&2; exit 4");
        step.addResourceToUpload("data", "file:" + data.getAbsolutePath());

        assertTrue(execute(step));

        assertTrue(log.contains("from a directory"));
        assertTrue(log.contains("oops"));
    }

    @Test
    public void failsOnAnotherExitCode() {
        assertFalse(execute(new HostCommandExecutionStep(host, "Exit with 3", 0, "sh", "-c", "exit 3")));
    }
}
