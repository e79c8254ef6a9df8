/*
 * Checks, on each host that HostTestBase supplies, that a package zip put on the host unpacks with
 * its manifest, and that copying a folder and a file into a data folder keeps their contents.
 */
package com.torrotro.deployit.hostsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.test.support.onthefly.DarOnTheFly;
import com.torrotro.deployit.test.support.utils.HostSessionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.jar.JarFile;

import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.InputStreamResource;

public class HostFileUtilsTest extends HostTestBase {

    /**
     * JUnit's Parameterized runner calls this once for each host returned by HostTestBase.hosts.
     */
    public HostFileUtilsTest(Host host) {
        super(host);
    }

    @Test
    public void unzipsAPackageAndCopiesItsArtifactsAsTheImporterDoes() throws IOException {
        // A package built on the fly with one configuration file, app.properties, holding
        // port=8080.
        File dar = new DarOnTheFly("app", "1.0").addConfigurationFile("app.properties", new ByteArrayResource("port=8080".getBytes("UTF-8")))
                .writeToTemporaryFile();
        HostFile zip = session.getTempFile("downloaded", ".zip");
        zip.put(new InputStreamResource(new FileInputStream(dar)));
        // The expansion target is a temporary directory in the same session.
        HostFile expanded = HostSessionUtils.getTempDir(session, "expanded", ".dir");

        HostFileUtils.unzip(zip, expanded);

        HostFile manifest = expanded.getFile(JarFile.MANIFEST_NAME);
        assertTrue(manifest.exists());
        assertFalse(manifest.isDirectory());
        assertTrue(read(manifest).contains("Ci-Application: app"));

        HostFile dataDir = HostSessionUtils.getTempDir(session, "data");
        // Copying the appconfig folder to 1.dat makes 1.dat a folder holding app.properties, while
        // the manifest copied to 2.dat stays a single file.
        HostFileUtils.copy(expanded.getFile("appconfig"), dataDir.getFile("1.dat"));
        HostFileUtils.copy(manifest, dataDir.getFile("2.dat"));
        assertEquals("port=8080", read(dataDir.getFile("1.dat/app.properties")));
        assertEquals(read(manifest), read(dataDir.getFile("2.dat")));
    }
}
