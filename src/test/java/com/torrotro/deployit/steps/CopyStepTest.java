/*
 * Tests CopyStep copying from the local host to the host under test. A folder copy replaces ${...}
 * keys found in the given properties map and leaves unknown keys as written. A copy made without a
 * map keeps its placeholders untouched. Each test writes its sources into a local TemporaryFolder,
 * copies them into a fresh temp directory on the host, then reads the copied text back.
 */
package com.torrotro.deployit.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostTestBase;
import com.torrotro.deployit.test.support.utils.HostSessionUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyStepTest extends HostTestBase {

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    public CopyStepTest(Host host) {
        super(host);
    }

    @Test
    public void copiesAFolderResolvingKnownKeys() throws IOException {
        File source = local.newFolder("conf");
        FileUtils.writeStringToFile(new File(source, "app.properties"), "port=${port}\nname=${unknown} \u00e9", "UTF-8");
        // ${PORT} is written in upper case yet must become 8080, so key matching ignores case; the
        // nested path also checks that subfolders are copied.
        FileUtils.writeStringToFile(new File(source, "sub/b.txt"), "b ${PORT}", "UTF-8");
        HostFile target = HostSessionUtils.getTempDir(session, "copy").getFile("conf");
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("port", "8080");

        assertTrue(execute(new CopyStep(Host.getLocalHost(), source.getPath(), host, target.getPath(), properties)));

        // The unknown key and the non-ASCII é must come through unchanged, so the UTF-8 text
        // round-trips intact.
        assertEquals("port=8080\nname=${unknown} \u00e9", read(target.getFile("app.properties")));
        assertEquals("b 8080", read(target.getFile("sub/b.txt")));
    }

    @Test
    public void copiesAFileUnchanged() throws IOException {
        File source = local.newFile("app.properties");
        FileUtils.writeStringToFile(source, "port=${port}", "UTF-8");
        HostFile target = HostSessionUtils.getTempDir(session, "copy").getFile("app.properties");

        assertTrue(execute(new CopyStep(Host.getLocalHost(), source.getPath(), host, target.getPath())));

        assertEquals("port=${port}", read(target));
    }
}
