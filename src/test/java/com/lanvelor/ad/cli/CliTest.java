/*
 * type() writes one line to a client process and reads until that client prompts again, so each
 * call returns only what that line printed. The shared client and server keep their repository
 * from test to test. Each test therefore uses its own label prefix (c-, m-, d-, s-, e-, i-), and
 * @Before clears only the uncommitted change plan. The export test and the RepoFiller test each
 * work in a new folder. The export test starts its own server and client processes and compares
 * the export before and after a RepoFiller replay. run() collects the output of RepoFiller and
 * ServerIndexAnalyzer.
 */
package com.lanvelor.ad.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvelor.ad.DeployIt;
import com.lanvelor.ad.ServerProcess;
import com.sun.net.httpserver.HttpServer;
import com.torrotro.deployit.test.support.onthefly.JarOnTheFly;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;

/**
 * The command-line client as a user runs it: DeployIt -cli started in the folder of a server that the class
 * starts, one session for the class, fed a line at a time as typed at the prompt. The session ends with the
 * shutdown of the server and exit. RepoFiller and ServerIndexAnalyzer run in JVMs of their own.
 */
public class CliTest {

    /**
     * The exact text the client prints before each input. type() takes it at the end of the output
     * as the end of a reply and strips it.
     */
    private static final String PROMPT = "deployit PERSONAL EDITION> ";

    private static ServerProcess server;

    private static Process cli;

    @BeforeClass
    public static void startServerAndCli() throws Exception {
        server = ServerProcess.start(Files.createTempDirectory(Paths.get("").toAbsolutePath(), "cli").toFile(), ServerProcess.freePort());
        // The client works in the server's folder. Its error output is merged, so messages sent
        // there also reach type(). The first read, with no line typed, consumes the banner up to
        // the first prompt.
        cli = ServerProcess.java(server.dir, DeployIt.class.getName(), "-cli").redirectErrorStream(true).start();
        assertTrue(type(null).contains("Starting the command line interpreter..."));
    }

    @AfterClass
    public static void shutsTheServerDownAndExits() throws Exception {
        // The order matters. After shutdown the server process must end within 10 s before show
        // can report that the backend is unreachable. Then exit must end the client within 10 s
        // with code 0.
        assertEquals("Shutting down the server...\n", type("shutdown"));
        assertTrue(server.hasEnded(10000));
        assertEquals("Can't access backend service. Did you start the server?\n", type("show"));
        type("exit");
        assertTrue(cli.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, cli.exitValue());
    }

    @Before
    public void clearTheChangePlan() throws IOException {
        // Drops whatever a previous test left uncommitted. Committed items stay.
        type("clear");
    }

    private static String type(String line) throws IOException {
        return type(cli, line);
    }

    /**
     * Types a line (none: only reads) into a client and returns what it printed up to its next prompt or its end.
     */
    static String type(Process cli, String line) throws IOException {
        // A null line writes nothing and only reads, as for the banner. The flush sends the line
        // at once, since the client waits for a full line.
        if (line != null) {
            cli.getOutputStream().write((line + "\n").getBytes());
            cli.getOutputStream().flush();
        }
        InputStream out = cli.getInputStream();
        StringBuilder text = new StringBuilder();
        // Reads one byte at a time and casts each byte to a char. The prompt test comes before
        // each read, so the loop stops without blocking once the prompt has arrived. It also stops
        // at end of stream, as after exit.
        for (int c; !text.toString().endsWith(PROMPT) && (c = out.read()) != -1;) {
            text.append((char) c);
        }
        String printed = text.toString();
        // "text\n" followed by the prompt gives "text\n". Output that ends without a prompt is
        // returned whole.
        return printed.endsWith(PROMPT) ? printed.substring(0, printed.length() - PROMPT.length()) : printed;
    }

    private static void assertShows(String label, String properties) throws IOException {
        // The label is quoted, so labels with spaces such as "c-app - 1.0" reach show as one
        // argument.
        String shown = type("show \"" + label + "\"");
        assertTrue(shown, shown.contains(properties));
    }

    @Test
    public void helpDescribeAndTheMessagesOfAWrongCommandAMissingArgumentAndAnUnknownLabel() throws IOException {
        assertTrue(type("help").startsWith("Basic commands are 'help', 'source', 'create', "));
        assertTrue(type("help modify").startsWith("Command modify\nUse 'modify' to modify/edit properties of a CI.\n"));
        assertTrue(type("describe").startsWith("The 'describe' command needs a type. This type should be one of: "));
        // describe prints a table of the type's properties, here with the row for members of type
        // SET_OF_CIS.
        assertTrue(type("describe Environment").contains("|  | members | SET_OF_CIS | The members of the environment |"));
        assertTrue(type("start deployment").startsWith("I do not understand \"start deployment\" as the first word is not 'help', "));
        // These replies are checked in full, so the exact wording of each error message is fixed
        // by this test.
        assertEquals("don't understand: delete as I expected a single label to be provided\n", type("delete"));
        assertEquals("Can't modify properties of a CI with label \"nothere\" as such a CI does not exist\n", type("modify nothere port=1"));
        assertEquals("Can't undo the change of CI with label nothere as such a CI does not exist\n", type("undo nothere"));
    }

    @Test
    public void createsCisWithRelationsAPackageAndAPermissionScheme() throws IOException {
        assertEquals("Added a Host CI - c-host\n", type("create Host label=c-host address=true port=2222"));
        type("create Application label=c-app");
        // A set property is given as a bracketed list of labels inside quotes.
        type("create Environment label=c-env members=\"[c-host]\"");
        // A DeploymentPackage is labelled with its application and version joined by " - ": c-app
        // - 1.0.
        assertEquals("Added a DeploymentPackage CI - c-app - 1.0\n", type("create DeploymentPackage label=c-app version=1.0 application=c-app"));
        type("create Deployment label=c-dep source=\"c-app - 1.0\" target=c-env");
        // Nothing is not a known type. The show below lists only Host in allowedcitypes. The entry
        // sets only canView, so canmodify and canredeploy show as false.
        type("create PermissionScheme label=c-scheme allowedCiTypes=\"[Host, Nothing]\" accessControlEntries=\"[[groupname=ops canView=true]]\"");
        // c-host2 names the scheme, so the scheme must be committed first. A scheme label not yet
        // committed gives the message about Actual, as for nothere below.
        assertTrue(type("deployit").endsWith("Change plan executed\n"));
        assertEquals("Added a Host CI - c-host2\n", type("create Host label=c-host2 permissionscheme=c-scheme"));
        assertEquals("Can't set permission scheme \"nothere\" on CI with label \"c-env2\" as such a scheme is not yet defined in Actual\n",
                type("create Environment label=c-env2 permissionscheme=nothere"));

        // show prints properties as name=value pairs. Labels and lists are quoted, and names of
        // some properties appear in lower case.
        assertShows("c-host", "address=true port=2222");
        assertShows("c-env", "members=\"[c-host]\"");
        assertShows("c-app - 1.0", "application=\"c-app\" deployableArtifacts=\"[]\" middlewareResources=\"[]\" version=1.0");
        assertShows("c-dep", "source=\"c-app - 1.0\" target=\"c-env\"");
        assertShows("c-scheme", "allowedcitypes=[Host] accesscontrolentries=\"[[groupname=ops canview=true canmodify=false canredeploy=false ]]\"");
        assertShows("c-host2", "permissionscheme=\"c-scheme\"");
    }

    @Test
    public void modifiesPropertiesSetMembersLabelAndDescription() throws IOException {
        type("create Host label=m-host1");
        type("create Host label=m-host2");
        type("create Environment label=m-env members=\"[m-host1]\"");
        type("create Ear label=m-ear location=m.ear");
        type("create Application label=m-app");
        type("create DeploymentPackage label=m-app version=1 application=m-app");
        type("deployit");

        // += and -= add and remove one member. The show after both proves that m-host2 replaced
        // m-host1.
        assertEquals("Modified a CI\n", type("modify m-env members += m-host2"));
        assertEquals("Modified a CI\n", type("modify m-env members -= m-host1"));
        assertShows("m-env", "members=\"[m-host2]\"");
        // Removing a label that is not a member warns, changes nothing and ends with an extra
        // blank line.
        assertEquals("Warning: CI with label m-host1 was not a member of property members in CI m-env so it can't be removed from it\n\n",
                type("modify m-env members -= m-host1"));
        // The list form adds or removes several members in one line. Removing both leaves the
        // empty list.
        type("modify m-env members += \"[m-host1]\"");
        assertShows("m-env", "members=\"[m-host1, m-host2]\"");
        type("modify m-env members -= \"[m-host1, m-host2]\"");
        assertShows("m-env", "members=\"[]\"");
        assertEquals("Modified a CI\n", type("modify \"m-app - 1\" deployableArtifacts += \"[m-ear]\""));
        // A member of the wrong type is refused with both type names. The show below confirms that
        // deployableArtifacts still holds only m-ear.
        assertTrue(type("modify \"m-app - 1\" deployableArtifacts += \"[m-host1]\"").endsWith(
                "as member CI with label m-host1 is of the wrong Type. It is a com.torrotro.deployit.ci.Host but should be a com.torrotro.deployit.ci.artifact.DeployableArtifact\n"));
        assertShows("m-app - 1", "deployableArtifacts=\"[m-ear]\"");

        type("modify m-host2 port=2222");
        // Renaming and setting the description in one line. Later lines must use the new label
        // m-env2.
        type("modify m-env label=m-env2 description=\"the test environment\"");
        assertShows("m-host2", "port=2222");
        assertShows("m-env2", "label=\"m-env2\" description=\"the test environment\"");
        // An unknown property name is refused as not editable.
        assertEquals("Can't modify property \"nothere\" of CI with label \"m-env2\" as it is not editable\n", type("modify m-env2 nothere=1"));
        // Each changed item appears once under its current label, so m-env is listed as m-env2.
        assertEquals("MODIFICATION of m-app - 1\nMODIFICATION of m-host2\nMODIFICATION of m-env2\n\n", type("changeplan changes"));
    }

    @Test
    public void deletesAndUndoes() throws IOException {
        type("create Host label=d-host1");
        type("create Host label=d-host2");
        type("deployit");
        assertEquals("Deleted a CI\n", type("delete d-host1"));
        type("modify d-host2 port=23");
        type("create Host label=d-host3");
        // A Host created and deleted within the same plan leaves no change, so d-host3 is not
        // listed.
        type("delete d-host3");
        assertEquals("DELETION of d-host1\nMODIFICATION of d-host2\n\n", type("changeplan changes"));
        // undo drops the pending change of one item. The deletion of d-host1 stays and is
        // committed.
        assertEquals("Reverted a CI\n", type("undo d-host2"));
        assertEquals("DELETION of d-host1\n\n", type("changeplan changes"));
        type("deployit");
        assertEquals("Can't show properties of a CI with label d-host1 as such a CI does not exist\n", type("show d-host1"));
        // After the undo, d-host2 commits with the default port 22. The trailing space keeps a
        // port such as 223 from matching.
        assertShows("d-host2", "port=22 ");
    }

    @Test
    public void showsFindsAndChecksCis() throws IOException {
        type("create Host label=s-host");
        type("create Environment label=s-env");
        type("deployit");
        type("create Host label=s-new");
        String all = type("show");
        // show lists committed items and those only in the change plan (s-new). show_type lists
        // only committed ones.
        assertTrue(all, all.startsWith("All known CIs:\n") && all.contains("s-host (Host)\n") && all.contains("s-env (Environment)\n") && all.contains("s-new (Host)\n"));
        String hosts = type("show_type Host");
        assertTrue(hosts, hosts.startsWith("All known CIs of type Host:\n") && hosts.contains("s-host\n") && !hosts.contains("s-env") && !hosts.contains("s-new"));
        // show_name takes % as a wildcard. s-% finds s-host and s-env but not the uncommitted
        // s-new. A pattern with no %, s-host, matches nothing.
        assertEquals("All known CIs with labels matching: s-%:\ns-host (Host)\ns-env (Environment)\n\n", type("show_name s-%"));
        assertEquals("All known CIs with labels matching: %s-env:\ns-env (Environment)\n\n", type("show_name %s-env"));
        assertEquals("All known CIs with labels matching: s-host:\n\n", type("show_name s-host"));
        // check takes name=label pairs. One missing label fails the whole check, while an item
        // that is only in the change plan (s-new) counts as existing.
        String check = type("check a=s-host b=nothere");
        assertTrue(check, check.contains("Configuration Item : s-host exists\n") && check.contains("Configuration Item : nothere doesn't exist\n") && check.endsWith("check failed\n"));
        assertTrue(type("check a=s-host a2=s-new").endsWith("check passed\n"));
    }

    @Test
    public void showsChangesStepsAndStateThenExecutesSkipsClearsAndCleans() throws IOException {
        assertEquals("There are no changes\n\n", type("changeplan changes"));
        assertEquals("No changeplan exists\n\n", type("changeplan state"));
        type("create Host label=e-host address=true");
        assertEquals("ADDITION of e-host\n\n", type("changeplan changes"));
        // The added Host gives one pending step named Run e-host. The plan state prints PENDING
        // followed by an empty field.
        assertEquals("Run e-host | PENDING | null\n\n", type("changeplan steps"));
        assertEquals("PENDING | \n", type("changeplan state"));
        assertEquals("Executing and committing change plan...\nChange plan executed\n", type("execute"));
        // execute and deployit run the same path. Once the plan has been committed, there is
        // nothing left to run.
        assertEquals("Executing and committing change plan...\nNo change plan to execute\n", type("deployit"));

        // This Host differs from e-host only by address false, and its run step fails. The plan
        // stays current with its step FAILED until skip commits it without running.
        // deployit_nosteps then finds nothing, and e-fail is in the repository.
        type("create Host label=e-fail address=false");
        String failed = type("deployit");
        assertTrue(failed, failed.contains("ERROR during execution of change plan: ") && failed.contains("Change plan state: FAILED\nStep logs:Step 1\n"));
        assertTrue(type("changeplan steps").startsWith("Run e-fail | FAILED | "));
        assertEquals("Skipping and committing change plan....\nChangeplan skipped\n", type("skip"));
        assertEquals("Skipping and committing change plan....\nNo changeplan to skip\n", type("deployit_nosteps"));
        assertTrue(type("show_type Host").contains("e-fail\n"));

        type("create Host label=e-cleared");
        // Clearing twice shows that the second clear finds no plan. The cleared Host was never
        // committed, so show cannot find it.
        assertEquals("Clearing change plan...\nChange plan cleared\n", type("clear"));
        assertEquals("Clearing change plan...\nNo change plan to clear\n", type("clear"));
        assertTrue(type("show e-cleared").startsWith("Can't show properties"));
        // cleanrepository takes a date as dd/mm/yyyy or mm/dd/yyyy; 01/01/2099 reads the same both
        // ways.
        assertEquals("Repository cleaned up successfully\n", type("cleanrepository 01/01/2099"));
    }

    @Test
    public void setsAndUnsetsValuesForLaterLines() throws IOException {
        assertEquals("No attributes set!\n", type("set"));
        assertEquals("name/value pair(s) defined.\n", type("set env=acc kind=web"));
        // ${name} in later lines is replaced by the value set, so ${env}-${kind}-host becomes
        // acc-web-host.
        assertEquals("Added a Host CI - acc-web-host\n", type("create Host label=${env}-${kind}-host"));
        String set = type("set");
        assertTrue(set, set.contains("env=acc\n") && set.contains("kind=web\n") && !set.contains("Added"));
        assertEquals("All 'set' values were cleared.\n", type("unset"));
        // After unset, ${env} is no longer replaced and stays in the label as typed.
        assertEquals("Added a Host CI - ${env}-host\n", type("create Host label=${env}-host"));
    }

    @Test
    public void exportsARepositoryThatRepoFillerReplaysIntoANewOne() throws Exception {
        // A folder and server of its own, so the export holds only this test's items and the
        // package that ExamplePluginTest.writePackage puts in the folder.
        File dir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "export").toFile();
        ExamplePluginTest.writePackage(dir, "1.0", "");
        ServerProcess exporting = ServerProcess.start(dir, ServerProcess.freePort());
        Process client = ServerProcess.java(dir, DeployIt.class.getName(), "-cli").redirectErrorStream(true).start();
        type(client, null);
        // Over three commits the script builds a scheme, a Database with a password, an
        // Environment with members, a Deployment and a change to one of its generated mappings,
        // config to x-web-1 for x-dep. The last deployit commits what remains.
        for (String line : new String[] { "import location=importablePackages/shop/1.0", "create PermissionScheme label=x-scheme allowedCiTypes=\"[Host]\"",
                "deployit", "create Host label=x-web-1 permissionscheme=x-scheme", "create Database label=x-db driverClass=org.hsqldb.jdbcDriver url=jdbc:hsqldb:mem:x username=sa password=secret",
                "create Environment label=x-test members=\"[x-web-1, x-db]\"", "deployit", "create Host label=x-web-2", "modify x-test members += x-web-2",
                "create Deployment label=x-dep source=shop/1.0 target=x-test", "modify \"config to x-web-1 for x-dep\" targetDirectory=conf keyValuePairs=\"[[key=k value=v]]\"",
                "create Application label=x-app", "create DeploymentPackage label=x-app version=1.0 application=x-app", "deployit" }) {
            type(client, line);
        }
        String exported = type(client, "export");
        // The export opens with the scheme and a deployit, so that the script commits the scheme
        // before any later line can refer to it. It ends with deployit_nosteps. The password is
        // written in a {b64} form, not as typed.
        assertTrue(exported, exported.startsWith("# All known CIs:\ncreate PermissionScheme label=\"x-scheme\" description=\"\" allowedcitypes=[Host] accesscontrolentries=[] \ndeployit\n")
                && exported.contains("\ncreate Database label=\"x-db\" description=\"\" driverclass=org.hsqldb.jdbcDriver url=jdbc:hsqldb:mem:x username=sa password={b64}c2VjcmV0 \n")
                && exported.contains("\ncreate Host label=\"x-web-2\" description=\"\" port=22 ") && exported.endsWith("\ndeployit_nosteps\n"));
        assertEquals("Exported to file export.cli\n", type(client, "export export.cli"));
        // Given a file name, export writes the same text without the last line break and prints
        // only a confirmation.
        assertEquals(exported, FileUtils.readFileToString(new File(dir, "export.cli")) + "\n");
        // The exporting server is stopped before RepoFiller works in the same folder.
        exporting.stop();
        type(client, "exit");

        // No replayed line may be rejected (no "understand" message). Both packages must be added,
        // and the final deployit_nosteps skips the plan.
        String replayed = run(dir, RepoFiller.class.getName(), "export.cli");
        assertTrue(replayed, !replayed.contains("understand") && replayed.contains("Added a DeploymentPackage CI - shop/1.0\n")
                && replayed.contains("Added a DeploymentPackage CI - x-app - 1.0\n") && replayed.endsWith("Changeplan skipped\n"));
        // A server restarted on the same folder and port serves the replayed repository to a new
        // client.
        ServerProcess replaying = ServerProcess.restart(dir, exporting.port);
        client = ServerProcess.java(dir, DeployIt.class.getName(), "-cli").redirectErrorStream(true).start();
        type(client, null);
        // The two exports are compared as sorted parts because set members can come back in
        // another order.
        assertEquals(parts(exported), parts(type(client, "export")));
        String deployment = type(client, "show x-dep");
        // Five occurrences of " for x-dep" (six pieces) are required in what show prints for the
        // replayed deployment.
        assertTrue(deployment, deployment.contains("source=\"shop/1.0\" target=\"x-test\"") && deployment.split(" for x-dep").length == 6);
        replaying.stop();
        type(client, "exit");
    }

    /**
     * @return the parts of an export, sorted, apart from the order of the members of a set
     */
    private static List<String> parts(String exported) {
        // Splits at each run of brackets, commas and line breaks together with the spaces after
        // it, so [a, b] and [b, a] give the same sorted parts. Arrays.asList is backed by the
        // array, which sort reorders in place.
        List<String> parts = Arrays.asList(exported.split("[\\[\\],\n]+ *"));
        Collections.sort(parts);
        return parts;
    }

    @Test
    public void importsAPackageFromAServerFolderAndFromAUrl() throws IOException {
        // %s is filled with the application name, so the folder and zip packages differ only in
        // their application.
        String manifest = "Manifest-Version: 1.0\nDeployit-Package-Format-Version: 1.2\nCI-Application: %s\nCI-Version: 1.0\n\nName: i.ear\nCI-Type: Ear\n\n";
        FileUtils.writeStringToFile(new File(server.dir, "importablePackages/i-app/1.0/META-INF/MANIFEST.MF"), String.format(manifest, "i-app"));
        FileUtils.writeStringToFile(new File(server.dir, "importablePackages/i-app/1.0/i.ear"), "ear");
        File zip = new File(server.dir, "i-web.zip");
        new JarOnTheFly("i-web").addFile("META-INF/MANIFEST.MF", new ByteArrayResource(String.format(manifest, "i-web").getBytes()))
                .addFile("i.ear", new ByteArrayResource("ear".getBytes())).write(zip);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves only the zip on /i-web.zip, on a port the system picks. It is stopped in the
        // finally block even if an assertion fails.
        http.createContext("/i-web.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length());
            exchange.getResponseBody().write(FileUtils.readFileToByteArray(zip));
            exchange.close();
        });
        http.start();
        try {
            assertEquals("Import Source Location: importablePackages/i-app/1.0\nImported DeploymentPackage from importablePackages/i-app/1.0\n",
                    type("import location=importablePackages/i-app/1.0"));
            // Importing the same folder twice is refused because the ear's label already exists.
            // The refusal is reported as a "don't understand" message.
            assertTrue(type("import location=importablePackages/i-app/1.0").contains(
                    "don't understand: import location=importablePackages/i-app/1.0 because: A CI with label i-app/1.0/i.ear already exists"));
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/i-web.zip";
            assertTrue(type("import location=" + url).endsWith("Imported DeploymentPackage from " + url + "\n"));
        } finally {
            http.stop(0);
        }
        // Each import adds its ear, application and package, in that order, to the one uncommitted
        // plan.
        assertEquals("ADDITION of i-app/1.0/i.ear\nADDITION of i-app\nADDITION of i-app/1.0\nADDITION of i-web/1.0/i.ear\nADDITION of i-web\nADDITION of i-web/1.0\n\n",
                type("changeplan changes"));
        type("deployit");
        assertShows("i-web/1.0", "application=\"i-web\" deployableArtifacts=\"[i-web/1.0/i.ear]\"");
    }

    @Test
    public void repoFillerFillsANewRepositoryWithItsScriptAndServerIndexAnalyzerListsTheEndpoints() throws Exception {
        // The folder is configured with the shared server's port. Run with no arguments,
        // RepoFiller builds its database and runs its own script, and the database script file in
        // dir must hold the created environment.
        File dir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "filler").toFile();
        ServerProcess.configure(dir, server.port, "");
        String filled = run(dir, RepoFiller.class.getName());
        assertTrue(filled, filled.contains("Success, database created.\n") && filled.contains("Added a Environment CI - vmware1-test\n")
                && filled.contains("Change plan executed\n"));
        assertTrue(FileUtils.readFileToString(new File(dir, "deployit.hdb.script")).contains("vmware1-test"));

        // ServerIndexAnalyzer runs two folders above the working directory and must print these
        // three endpoints, one per line.
        assertEquals("[name=BOOTSTRAP_ADDRESS host=appnode1.example port=2810]\n[name=SOAP_CONNECTOR_ADDRESS host=appnode1.example port=8880]\n"
                + "[name=WC_defaulthost host=* port=9080]\n", run(new File("../..").getAbsoluteFile(), ServerIndexAnalyzer.class.getName())); // the project root
    }

    /**
     * @return the output of a main class run to its end in a JVM of its own, working in dir
     */
    private static String run(File dir, String... mainClassAndArguments) throws Exception {
        // Error output is merged, and all output is read before waiting, so the child cannot block
        // on a full pipe. The run fails, with the output as message, unless the exit code is 0.
        Process process = ServerProcess.java(dir, mainClassAndArguments).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream());
        assertEquals(output, 0, process.waitFor());
        return output;
    }
}
