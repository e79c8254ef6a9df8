/*
 * Runs the server and the CLI as separate JVMs in a fresh directory, types commands into the CLI
 * and checks both the printed text and the effects on the local disk, on an SSH host and in an
 * HSQLDB file database. The first test installs the example runbook as a plug-in jar, writes two
 * versions of a shop package, then imports, deploys with a pause, upgrades, removes, and finally
 * deploys to a host that cannot be reached. The second test compiles a CI type and a step class at
 * run time and packs them with a runbook into a plug-in jar. It then checks that the type is
 * described, saved, kept across a server restart and that its step runs. The helpers write package
 * directories and open one host session per remote read or existence check.
 */
package com.lanvelor.ad.cli;

import static com.lanvelor.ad.cli.CliTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvelor.ad.DeployIt;
import com.lanvelor.ad.ServerProcess;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.hostsession.HostTestBase;
import com.torrotro.deployit.test.support.onthefly.JarOnTheFly;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;

/**
 * The whole deployment job as a user runs it: the server with the example plug-in in plugins/, a package
 * imported, deployed to a local host, an SSH host (the OpenSSH server of the host session tests) and an HSQLDB
 * database, upgraded and removed through the CLI.
 */
public class ExamplePluginTest {

    @Test
    public void deploysUpgradesAndRemovesAPackage() throws Exception {
        // The directory is made under the working directory, not the system temp folder; the
        // packages, plug-ins and database all live inside it.
        File dir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "plugin").toFile();
        new File(dir, "plugins").mkdir();
        // The jar carries the example runbook under plugins/file-deployment/, read from the
        // examples tree two levels above the working directory, and is dropped into plugins/ where
        // the server is started.
        new JarOnTheFly("file-deployment").addFile("plugins/file-deployment/runbook.py",
                new FileSystemResource("../../examples/file-deployment/plugins/file-deployment/runbook.py")).write(new File(dir, "plugins/file-deployment.jar"));
        writePackage(dir, "1.0", "");
        // Version 2.0 differs only by an extra properties line, which the upgrade check later
        // expects to read upgraded=remote-shop.
        writePackage(dir, "2.0", "\nupgraded=${name}");
        // Takes the first value of the second parameter set of the host session tests; the rest of
        // the test uses it as an SSH host.
        Host ssh = (Host) ((Object[]) HostTestBase.hosts().toArray()[1])[0];
        // The remote target directories are this name plus -conf or -lib, given as relative paths
        // on the SSH host.
        String remoteDir = dir.getName();
        // shutdown=true is the HSQLDB URL property that closes the file database when its last
        // connection closes.
        String db = "jdbc:hsqldb:file:" + dir.getAbsolutePath() + "/shopdb;shutdown=true";

        ServerProcess server = ServerProcess.start(dir, ServerProcess.freePort());
        // Standard error is merged into standard output, so the text that type reads back includes
        // error output as well.
        Process cli = ServerProcess.java(dir, DeployIt.class.getName(), "-cli").redirectErrorStream(true).start();
        // A null command is typed before anything else, ahead of the exact comparisons of later
        // output.
        type(cli, null);
        assertEquals("Import Source Location: importablePackages/shop/1.0\nImported DeploymentPackage from importablePackages/shop/1.0\n",
                type(cli, "import location=importablePackages/shop/1.0"));
        type(cli, "create Host label=local accessMethod=LOCAL");
        type(cli, "create Host label=remote address=" + ssh.getAddress() + " port=" + ssh.getPort() + " username=" + ssh.getUsername()
                + " password=" + ssh.getPassword() + " accessMethod=SSH");
        // Port 1 on the loopback address with no password gives the broken environment a member
        // whose connection fails.
        type(cli, "create Host label=down address=127.0.0.1 port=1 username=nobody accessMethod=SSH");
        type(cli, "create Database label=shop-db driverClass=org.hsqldb.jdbcDriver url=\"" + db + "\" username=sa");
        type(cli, "create Environment label=test members=\"[local, remote, shop-db]\"");
        type(cli, "create Environment label=broken members=\"[down]\"");
        // Skipping commits the pending creations without running any steps, so the next plan holds
        // only the deployment's changes.
        assertTrue(type(cli, "skip").endsWith("Changeplan skipped\n"));

        type(cli, "create Deployment label=shop-test source=shop/1.0 target=test");
        // The quoted labels name CIs that the deployment created for each artifact and target
        // member; the name value fills ${name} in shop.properties.
        type(cli, "modify \"config to local for shop-test\" targetDirectory=" + dir.getAbsolutePath() + "/conf keyValuePairs=\"[[key=name value=local-shop]]\"");
        type(cli, "modify \"config to remote for shop-test\" targetDirectory=" + remoteDir + "-conf keyValuePairs=\"[[key=name value=remote-shop]]\"");
        type(cli, "modify \"lib to local for shop-test\" targetDirectory=" + dir.getAbsolutePath() + "/lib");
        assertEquals("Modified a CI\n", type(cli, "modify \"lib to remote for shop-test\" targetDirectory=" + remoteDir + "-lib"));
        String steps = type(cli, "changeplan steps");
        assertTrue(steps, steps.contains(" to " + remoteDir + "-conf on remote while replacing property values | PENDING"));
        assertTrue(steps, steps.contains("Run SQL script shop/1.0/create.sql on shop-db | PENDING"));
        // The number of lines in the whole steps output is fixed, so an added or dropped step
        // breaks this check.
        assertEquals(5, steps.split("\n").length);

        // The pause goes in through the server's service object, not a CLI command, so the first
        // deployit stops at it and the second one runs the rest and commits.
        server.service().addPauseStepToCurrentChangePlan(3);
        assertTrue(type(cli, "deployit").contains("Change plan state: PAUSED"));
        assertEquals("Executing and committing change plan...\nChange plan executed\n", type(cli, "deployit"));
        // ${name} is replaced per target, while ${unknown} has no key and is left as written.
        assertEquals("name=local-shop\nunknown=${unknown}", FileUtils.readFileToString(new File(dir, "conf/shop.properties")));
        assertEquals("name=remote-shop\nunknown=${unknown}", read(ssh, remoteDir + "-conf/shop.properties"));
        assertTrue(read(ssh, remoteDir + "-lib/shop.jar").startsWith("library"));
        // The user sa with an empty password matches the Database CI, which was created without a
        // password.
        Connection connection = DriverManager.getConnection(db, "sa", "");
        ResultSet products = connection.createStatement().executeQuery("SELECT name FROM product");
        assertTrue(products.next());
        assertEquals("apple", products.getString(1));
        connection.close();

        type(cli, "import location=importablePackages/shop/2.0");
        // Pointing the deployment at 2.0 turns the next plan into an upgrade of the files already
        // deployed.
        type(cli, "modify shop-test source=shop/2.0");
        assertTrue(type(cli, "deployit").endsWith("Change plan executed\n"));
        assertEquals("name=remote-shop\nunknown=${unknown}\nupgraded=remote-shop", read(ssh, remoteDir + "-conf/shop.properties"));

        // Deleting the deployment makes the next plan remove what it put on each host: the local
        // conf directory and the remote -lib directory.
        type(cli, "delete shop-test");
        assertTrue(type(cli, "deployit").endsWith("Change plan executed\n"));
        assertFalse(new File(dir, "conf").exists());
        assertFalse(exists(ssh, remoteDir + "-lib"));

        type(cli, "create Deployment label=broken-test source=shop/2.0 target=broken");
        // The down host is never reached, so the first step fails and its log carries the
        // connection error.
        type(cli, "modify \"config to down for broken-test\" targetDirectory=conf");
        type(cli, "modify \"lib to down for broken-test\" targetDirectory=lib");
        String failed = type(cli, "deployit");
        assertTrue(failed, failed.contains("Change plan state: FAILED\nStep logs:Step 1\nUnexpected exception: Cannot connect to nobody@127.0.0.1:1"));

        type(cli, "exit");
        // waitFor returns false if the CLI has not exited within ten seconds after exit.
        assertTrue(cli.waitFor(10, TimeUnit.SECONDS));
        server.stop();
    }

    @Test
    public void savesReadsAndRunsTheCiTypeAndJavaStepOfAPlugin() throws Exception {
        File dir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "plugin").toFile();
        // The generated CI type has one int property, size, whose description shows up in the
        // describe table.
        FileUtils.writeStringToFile(new File(dir, "src/com/example/queue/Queue.java"), "package com.example.queue;\n"
                + "@com.torrotro.deployit.ConfigurationItem(description = \"A message queue\")\n"
                + "public class Queue extends com.torrotro.deployit.BaseConfigurationItem {\n"
                + "    @com.torrotro.deployit.ConfigurationItemProperty(description = \"The size of the queue\")\n    private int size;\n"
                + "    public int getSize() { return size; }\n    public void setSize(int size) { this.size = size; }\n}\n");
        // The generated step creates an empty file named after its note, a relative path, and
        // reports failure if the file already exists or cannot be made.
        FileUtils.writeStringToFile(new File(dir, "src/com/example/queue/NoteStep.java"), "package com.example.queue;\n"
                + "public class NoteStep implements com.torrotro.deployit.Step {\n    private final String note;\n"
                + "    public NoteStep(String note) { this.note = note; }\n    public String getDescription() { return \"Note \" + note; }\n"
                + "    public boolean execute(com.torrotro.deployit.StepExecutionContext ctx) {\n"
                + "        try { return new java.io.File(note).createNewFile(); } catch (java.io.IOException e) { return false; }\n    }\n}\n");
        // The system compiler returns 0 on success; the test's class path is passed so the
        // annotations and base types resolve, and the class files land next to the sources.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                dir + "/src/com/example/queue/Queue.java", dir + "/src/com/example/queue/NoteStep.java"));
        new File(dir, "plugins").mkdir();
        // The runbook adds one NoteStep per Deployment change, labelled with the new revision's
        // label, and marks that change handled.
        new JarOnTheFly("queue").addFile("com/example/queue/Queue.class", new FileSystemResource(dir + "/src/com/example/queue/Queue.class"))
                .addFile("com/example/queue/NoteStep.class", new FileSystemResource(dir + "/src/com/example/queue/NoteStep.class"))
                .addFile("plugins/queue/runbook.py", new ByteArrayResource(("from com.example.queue import NoteStep\n"
                        + "for change in changeplan.getChanges():\n"
                        + "    if change.getConfigurationItemType() == 'com.torrotro.deployit.ci.Deployment':\n"
                        + "        addStep(NoteStep(change.getNewRevision().getLabel()))\n        markChangeHandled(change)\n").getBytes()))
                .write(new File(dir, "plugins/queue.jar"));

        ServerProcess server = ServerProcess.start(dir, ServerProcess.freePort());
        Process cli = ServerProcess.java(dir, DeployIt.class.getName(), "-cli").redirectErrorStream(true).start();
        type(cli, null);
        assertTrue(type(cli, "describe Queue").contains("|  | size | INTEGER | The size of the queue |"));
        assertEquals("Added a Queue CI - orders\n", type(cli, "create Queue label=orders size=10"));
        assertTrue(type(cli, "deployit").endsWith("Change plan executed\n"));
        assertEquals("All known CIs of type Queue:\norders\n\n", type(cli, "show_type Queue"));
        type(cli, "modify orders size=20");
        assertTrue(type(cli, "deployit").endsWith("Change plan executed\n"));
        // The server restarts on the same port and directory while the CLI process keeps running,
        // so reading size=20 afterwards shows the value was stored, not just cached.
        server.stop();
        server = ServerProcess.restart(dir, server.port);
        assertTrue(type(cli, "show orders").contains("size=20"));

        type(cli, "create Host label=host");
        type(cli, "create Environment label=env members=\"[host]\"");
        type(cli, "create Application label=app");
        type(cli, "create DeploymentPackage label=app version=1.0 application=app");
        type(cli, "create Deployment label=app-env source=\"app - 1.0\" target=env");
        assertTrue(type(cli, "changeplan steps").contains("Note app-env | PENDING | null\n"));
        assertTrue(type(cli, "deployit").endsWith("Change plan executed\n"));
        // The note file appears in the test directory, so the step's relative path resolved
        // against the directory the server was started in.
        assertTrue(new File(dir, "app-env").exists());
        type(cli, "exit");
        server.stop();
    }

    /**
     * Writes an importable package with a manifest naming three entries of types
     * ConfigurationFiles, Libraries and SqlScript, with the version in both the manifest and the
     * jar text.
     */
    static void writePackage(File dir, String version, String moreConfiguration) throws Exception {
        File pkg = new File(dir, "importablePackages/shop/" + version);
        FileUtils.writeStringToFile(new File(pkg, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nDeployit-Package-Format-Version: 1.2\n"
                + "CI-Application: shop\nCI-Version: " + version + "\n\nName: config\nCI-Type: ConfigurationFiles\n\n"
                + "Name: lib\nCI-Type: Libraries\n\nName: create.sql\nCI-Type: SqlScript\n\n");
        // moreConfiguration goes after the last line with no trailing newline; for 2.0 the file
        // becomes three lines: name, unknown and upgraded.
        FileUtils.writeStringToFile(new File(pkg, "config/shop.properties"), "name=${name}\nunknown=${unknown}" + moreConfiguration);
        FileUtils.writeStringToFile(new File(pkg, "lib/shop.jar"), "library " + version);
        FileUtils.writeStringToFile(new File(pkg, "create.sql"), "CREATE TABLE product (name VARCHAR(20));\nINSERT INTO product VALUES ('apple');\n");
    }

    /**
     * Opens a new session for each call and closes it in finally, even when reading fails; the
     * content is decoded as UTF-8.
     */
    private static String read(Host host, String path) throws Exception {
        HostSession session = host.getHostSession();
        try {
            return IOUtils.toString(session.getFile(path).get(), "UTF-8");
        } finally {
            session.close();
        }
    }

    /**
     * Same session handling as read, but only asks whether the remote path exists.
     */
    private static boolean exists(Host host, String path) {
        HostSession session = host.getHostSession();
        try {
            return session.getFile(path).exists();
        } finally {
            session.close();
        }
    }
}
