/*
 * Checks importing, cloning and uploading of deployment packages through the service and the
 * helpers add and properties inherited from RepositoryTestSupport. packageDir writes a package
 * folder under importablePackages of the working directory. Imported artifact contents are stored
 * under data as <handle id>.dat. A JDK HttpServer is started once for the class and serves the www
 * folder, so imports by URL can be tried: with a zip built from a package folder, and with a 404.
 * The tests check the labels, permission schemes, stored files and relations of what each import
 * created.
 */
package com.lanvelor.ad.application.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvelor.ad.RepositoryTestSupport;
import com.lanvelor.ad.service.ConfigurationItemMetaData;
import com.sun.net.httpserver.HttpServer;
import com.torrotro.deployit.ci.artifact.Ear;
import com.torrotro.deployit.ci.artifact.War;
import com.torrotro.deployit.ci.security.PermissionScheme;
import com.torrotro.deployit.test.support.onthefly.JarOnTheFly;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResource;

public class PackageJobsTest extends RepositoryTestSupport {

    /**
     * Bound to 127.0.0.1. url() reads back the port the system picked.
     */
    private static HttpServer http;

    /**
     * Serves the files of the folder www of the working directory.
     */
    @BeforeClass
    public static void serveFiles() throws IOException {
        // Port 0 lets the system choose a free port. A backlog of 0 takes the default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // The request path is appended to www as it is, so /shop.zip maps to www/shop.zip. A
            // missing file answers 404 with length -1, meaning no body. The exchange is closed in
            // both cases so the client sees the response end.
            File file = new File("www" + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
            if (file.isFile()) {
                exchange.getResponseBody().write(FileUtils.readFileToByteArray(file));
            }
            exchange.close();
        });
        http.start();
    }

    @AfterClass
    public static void stopServing() {
        // Delay 0 stops the server without waiting for open exchanges.
        http.stop(0);
    }

    /**
     * Writes version 1.0 of an application in the application-to-deploy folder: an Ear and a resource.
     */
    private static String packageDir(String application, String formatVersion) throws IOException {
        // The version is always 1.0, so a second call for the same application rewrites the same
        // folder. The manifest has two entries. shop.ear is an Ear and gets a file. db is a
        // ProbedServer with CI-home /opt/db and gets no file.
        String dir = "importablePackages/" + application + "/1.0";
        FileUtils.writeStringToFile(new File(dir, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nDeployit-Package-Format-Version: " + formatVersion
                + "\nCI-Application: " + application + "\nCI-Version: 1.0\n\nName: shop.ear\nCI-Type: Ear\n\nName: db\nCI-Type: ProbedServer\nCI-home: /opt/db\n\n");
        FileUtils.writeStringToFile(new File(dir, "shop.ear"), "ear of " + application);
        return dir;
    }

    @Test
    public void importsAPackageFromAFolderWithASchemeAndFromAUrlWithout() throws IOException {
        // The scheme allows every type the import creates. It must be committed before the import
        // can name it by label.
        PermissionScheme permissionScheme = new PermissionScheme();
        permissionScheme.getAllowedCiTypes().addAll(Arrays.asList("Ear", "ProbedServer", "Application", "DeploymentPackage"));
        int scheme = add("import-scheme", permissionScheme).getHandleId();
        service.executeAndCommitCurrentChangePlan();
        String dir = packageDir("Shop", "1.2");
        // The import returns application/version. It adds four items to the current change plan:
        // the ear, db, the Shop application and the Shop/1.0 package.
        assertEquals("Shop/1.0", service.validateAndImportDeploymentPackageOnServer(dir, "import-scheme"));
        assertEquals(4, service.findCurrentChangePlan().getChanges().size());
        assertImported("Shop", scheme);
        // The CI-home attribute of the db entry becomes its home property.
        assertEquals("/opt/db", properties("Shop/1.0/db").get("home"));
        ConfigurationItemMetaData pkg = service.findDesignConfigurationItemByLabel("Shop/1.0");
        // The package links db under middlewareResources and the Shop application under
        // application, each by handle id.
        assertEquals(Arrays.asList(service.findDesignConfigurationItemByLabel("Shop/1.0/db").getHandleId()), pkg.getCiRelationsHandleIds().get("middlewareResources"));
        assertEquals(Arrays.asList(service.findDesignConfigurationItemByLabel("Shop").getHandleId()), pkg.getCiRelationsHandleIds().get("application"));

        // Clearing drops the folder import from the change plan, so the same labels can be
        // imported again from the URL.
        service.clearCurrentChangePlan();
        new File("www").mkdirs();
        // The zip holds the same manifest and ear as the folder. With no scheme given,
        // assertImported expects scheme handle 0.
        new JarOnTheFly("shop").addFile("META-INF/MANIFEST.MF", new FileSystemResource(dir + "/META-INF/MANIFEST.MF"))
                .addFile("shop.ear", new FileSystemResource(dir + "/shop.ear")).write(new File("www/shop.zip"));
        assertEquals("Shop/1.0", service.validateAndImportDeploymentPackageFromUrl(url("shop.zip"), null, null, null));
        assertImported("Shop", 0);
    }

    /**
     * The ear and its package must carry the given scheme handle. The ear's content is copied to
     * data/<handle id>.dat, so handle 7 gives data/7.dat, and location holds that relative path.
     * Its name property is shop, and the package lists exactly that ear as deployableArtifacts.
     */
    private static void assertImported(String application, int scheme) throws IOException {
        ConfigurationItemMetaData ear = service.findDesignConfigurationItemByLabel(application + "/1.0/shop.ear");
        assertEquals(scheme, ear.getPermissionSchemeHandleId());
        assertEquals(scheme, service.findDesignConfigurationItemByLabel(application + "/1.0").getPermissionSchemeHandleId());
        assertEquals("data" + File.separator + ear.getHandleId() + ".dat", properties(ear.getLabel()).get("location"));
        assertEquals("ear of " + application, FileUtils.readFileToString(new File("data", ear.getHandleId() + ".dat")));
        assertEquals("shop", properties(ear.getLabel()).get("name"));
        assertEquals(Arrays.asList(ear.getHandleId()),
                service.findDesignConfigurationItemByLabel(application + "/1.0").getCiRelationsHandleIds().get("deployableArtifacts"));
    }

    @Test
    public void refusesAWrongFormatVersionAMissingManifestAMissingUrlAndASecondImport() throws IOException {
        // A package written with format version 1.1 is refused against the expected 1.2.
        assertRefused(packageDir("Old", "1.1"), "does not have the right Deployit-Package-Format-Version header value (actual: 1.1 expected: 1.2)");
        new File("importablePackages/Bare/1.0").mkdirs();
        // An empty package folder is refused for having no manifest.
        assertRefused("importablePackages/Bare/1.0", "has no META-INF/MANIFEST.MF file");
        try {
            // A URL that answers 404 gives DeploymentPackageImportErrors, whose message includes
            // the URL and the status.
            service.validateAndImportDeploymentPackageFromUrl(url("none.zip"), null, null, null);
            fail();
        } catch (DeploymentPackageImportErrors expected) {
            assertEquals("Can't read package from URL " + url("none.zip") + ". HTTP status: 404", expected.getMessage());
        }
        // A manifest-only package whose entry name climbs three folders above the package must be
        // refused, with the entry named in the message.
        FileUtils.writeStringToFile(new File("importablePackages/Outside/1.0/META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\n"
                + "Deployit-Package-Format-Version: 1.2\nCI-Application: Outside\nCI-Version: 1.0\n\nName: ../../../deployit.conf\nCI-Type: Ear\n\n");
        assertRefused("importablePackages/Outside/1.0", "Entry ../../../deployit.conf in deployment package");
        // The first Twice import succeeds. Rewriting and importing the same folder again is
        // refused because its labels exist. The final count of four shows that the refused imports
        // added nothing to the change plan.
        service.validateAndImportDeploymentPackageOnServer(packageDir("Twice", "1.2"), null);
        assertRefused(packageDir("Twice", "1.2"), "A CI with label Twice/1.0/");
        assertEquals(4, service.findCurrentChangePlan().getChanges().size());
    }

    /**
     * Imports without a scheme and requires a RuntimeException whose message contains the given
     * text. The full message is the failure text.
     */
    private static void assertRefused(String dir, String message) {
        try {
            service.validateAndImportDeploymentPackageOnServer(dir, null);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    @Test
    public void clonesAnArtifactAndAttachesAnUploadedOneToAPackage() throws IOException {
        service.validateAndImportDeploymentPackageOnServer(packageDir("Clone", "1.2"), null);
        // Cloning into the same package and relation appends (1) to the label. The clone gets its
        // own data file with the original content.
        service.cloneConfigurationItemInPackage(service.findDesignConfigurationItemByLabel("Clone/1.0/shop.ear"), "Clone/1.0", "deployableArtifacts", null);
        ConfigurationItemMetaData clone = service.findDesignConfigurationItemByLabel("Clone/1.0/shop.ear(1)");
        assertEquals("data" + File.separator + clone.getHandleId() + ".dat", properties(clone.getLabel()).get("location"));
        assertEquals("ear of Clone", FileUtils.readFileToString(new File("data", clone.getHandleId() + ".dat")));
        // For a label that already contains a number, shop(2).ear, the counter is still appended
        // at the end: shop(2).ear(1).
        Ear numbered = new Ear();
        numbered.setLocation("data/" + clone.getHandleId() + ".dat");
        add("Clone/1.0/shop(2).ear", numbered);
        service.cloneConfigurationItemInPackage(service.findDesignConfigurationItemByLabel("Clone/1.0/shop(2).ear"), "Clone/1.0", "deployableArtifacts", null);
        assertNotNull(service.findDesignConfigurationItemByLabel("Clone/1.0/shop(2).ear(1)"));

        File uploaded = new File("data", "clone-upload.war");
        FileUtils.writeStringToFile(uploaded, "uploaded war");
        // The uploaded file becomes a War labelled clone-upload, the file name without its
        // extension. Its content ends up in data/<handle id>.dat, and its handle joins the clone
        // in the package's deployableArtifacts.
        service.handleUploadedArtifact(uploaded.getPath(), War.class.getName(), "Clone/1.0", "deployableArtifacts", null);
        ConfigurationItemMetaData war = service.findDesignConfigurationItemByLabel("clone-upload");
        assertEquals("uploaded war", FileUtils.readFileToString(new File("data", war.getHandleId() + ".dat")));
        assertEquals("data" + File.separator + war.getHandleId() + ".dat", properties("clone-upload").get("location"));
        assertTrue(service.findDesignConfigurationItemByLabel("Clone/1.0").getCiRelationsHandleIds().get("deployableArtifacts")
                .containsAll(Arrays.asList(clone.getHandleId(), war.getHandleId())));
    }

    /**
     * URL of a file in www on the local server, using the port picked at start.
     */
    private static String url(String file) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + file;
    }
}
