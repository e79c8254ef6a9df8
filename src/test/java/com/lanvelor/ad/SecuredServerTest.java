/*
 * Starts two secured servers as separate JVM processes, fills one with permission schemes and CIs
 * as its administrator, and checks what each user may do over Hessian, BlazeDS, plain HTTPS and
 * the command line. startServersAndAddCis sets the JVM's default SSL socket factory to one that
 * trusts the generated keystore, writes the directory's users, launches both servers, waits for
 * both logs to report the start, and then commits the schemes and CIs. The tests share that state
 * through static fields: the URLs, the scheme ids, and the processes list, which stopServers ends
 * before it restores the SSL factory and deletes both folders.
 */
package com.lanvelor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caucho.hessian.client.HessianProxyFactory;
import com.lanvelor.ad.conversion.StringCoder;
import com.lanvelor.ad.service.AutomatedDeploymentService;
import com.lanvelor.ad.service.ConfigurationItemMetaData;
import com.lanvelor.ad.setup.Setup;
import com.lanvelor.ad.setup.SetupContext;
import com.torrotro.deployit.ci.Application;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.Environment;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.security.AccessControlEntry;
import com.torrotro.deployit.ci.security.PermissionScheme;

import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Security and SSL, behind the edition check: a secured server with the built-in user store over HTTPS with
 * the keystore Setup generates, and one against an LDAP server (the first one's), each built by SecuredServer
 * in a JVM and folder of its own. Users: admin (group DEPLOYIT_ADMINS), alice (DEVELOPERS), bob (OPERATORS),
 * each with the password name + "pw".
 */
public class SecuredServerTest {

    private static final String ROOT = "dc=deployit,dc=local";

    /**
     * Every process this class starts, including CLI runs, so that stopServers can end them all.
     */
    private static final List<Process> processes = new ArrayList<Process>();

    private static File builtin, ldap;

    private static String builtinUrl, ldapUrl;

    /**
     * Captured when the class loads, before startServersAndAddCis replaces it, so that stopServers
     * can put it back.
     */
    private static SSLSocketFactory defaultSslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    /**
     * Handle ids of two schemes that the tests assign to CIs or compare against.
     */
    private static int devScheme, opsScheme;

    @BeforeClass
    public static void startServersAndAddCis() throws Exception {
        builtin = Files.createTempDirectory("builtin").toFile();
        ldap = Files.createTempDirectory("ldap").toFile();
        SetupContext keys = new SetupContext();
        // Setup's steps are called one by one through reflection, so the keystore settings can be
        // changed between the two steps.
        setup("setDefaultKeyStoreSettings", keys);
        // Resolves the default keystore path inside the builtin folder, which is the working
        // directory of the server that reads keystore.path.
        keys.setKeyStorePath(new File(builtin, keys.getKeyStorePath()).getPath());
        setup("generateKeyStore", keys);
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // The trust store is the keystore itself, so the server certificate generated in it is
        // trusted without a CA.
        keyStore.load(new FileInputStream(keys.getKeyStorePath()), keys.getKeyStorePassword().toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        // Hessian clients and HttpsURLConnection both use this default factory when they connect
        // to builtinUrl.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        StringBuilder ldif = new StringBuilder();
        // Each pair is a user and a group; for alice it writes uid=alice,dc=deployit,dc=local with
        // password alicepw, and cn=developers with that user as its only member.
        for (String[] each : new String[][] { { "admin", "deployit_admins" }, { "alice", "developers" }, { "bob", "operators" } }) {
            ldif.append(String.format("dn: uid=%1$s,%3$s\nobjectclass: top\nobjectclass: person\nobjectclass: organizationalPerson\n"
                    + "objectclass: inetOrgPerson\nuid: %1$s\ncn: %1$s\nsn: %1$s\nuserPassword: %1$spw\n\ndn: cn=%2$s,%3$s\n"
                    + "objectclass: top\nobjectclass: groupOfNames\ncn: %2$s\nmember: uid=%1$s,%3$s\n\n", each[0], each[1], ROOT));
        }
        // Written only in the builtin folder; the LDAP-backed server reads these users through its
        // connection to localhost.
        FileUtils.writeStringToFile(new File(builtin, "users.ldif"), ldif.toString());
        // Both configurations use the fixed LDAP port 33389, so it must be free before the builtin
        // server starts.
        awaitFreeDirectoryPort();
        // member={0} searches groups by the user's entry, matching the member lines in the LDIF
        // above.
        String common = "secured=true\nldap.port=33389\nldap.base.dn=" + ROOT
                + "\nldap.search-filter.group=member={0}\nsecurity.group.administrator.name=DEPLOYIT_ADMINS\n";
        builtinUrl = "https://localhost:" + start(builtin, common + "ldap.host=builtin\nsecurity.username.caseinsensitive=true\nssl=true\n"
                + "keystore.path=keystore.jks\nkeystore.password=" + keys.getKeyStorePassword() + "\nkeystore.keypassword=" + keys.getKeyStoreKeyPassword() + "\n");
        // No SSL here, so this server is reached over plain HTTP with the password encoded by
        // StringCoder.
        ldapUrl = "http://localhost:" + start(ldap, common + "ldap.host=localhost\nldap.connect.dn=uid=admin,ou=system\nldap.connect.password="
                + StringCoder.encode("secret") + "\n");
        // Both servers are already starting in parallel; each wait polls that server's own log.
        await(new File(builtin, "server.log"), SecuredServer.STARTED);
        await(new File(ldap, "server.log"), SecuredServer.STARTED);

        AutomatedDeploymentService admin = service(builtinUrl, "admin");
        // 0 is passed as the scheme id wherever a CI gets no permission scheme, and the schemes
        // themselves are added this way.
        devScheme = add(admin, "dev-scheme", scheme("DEVELOPERS", true, false, "Host"), 0);
        int viewScheme = add(admin, "view-scheme", scheme("DEVELOPERS", false, false, "Host"), 0);
        opsScheme = add(admin, "ops-scheme", scheme("OPERATORS", false, true, "Host", "Application", "DeploymentPackage", "Environment", "Deployment"), 0);
        add(admin, "ops-modify-scheme", scheme("OPERATORS", true, false, "Host"), 0);
        // The schemes are committed as one change plan before any CI that refers to their handle
        // ids is added.
        admin.executeAndCommitCurrentChangePlan();
        add(admin, "dev-host", new Host(), devScheme);
        add(admin, "shared-host", new Host(), viewScheme);
        add(admin, "ops-host", new Host(), opsScheme);
        add(admin, "admin-host", new Host(), 0);
        // Each application gets a package labelled name/1.0, whose version add sets to 1.0.
        for (String application : new String[] { "Shop", "Other" }) {
            add(admin, application, new Application(), opsScheme);
            add(admin, application + "/1.0", new DeploymentPackage(), opsScheme, "application", application);
        }
        add(admin, "env", new Environment(), opsScheme);
        // relate resolves source and target by label, so Shop/1.0 and env must already exist in
        // the design.
        add(admin, "shop-deployment", new Deployment(), opsScheme, "source", "Shop/1.0", "target", "env");
        // This commit turns the design into actuals, which labels and
        // findActualConfigurationItemByLabel read.
        admin.executeAndCommitCurrentChangePlan();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslSocketFactory);
        // Each process is awaited after destroy, so that no process still writes to a folder when
        // it is deleted.
        for (Process each : processes) {
            each.destroy();
            each.waitFor();
        }
        FileUtils.deleteDirectory(builtin);
        FileUtils.deleteDirectory(ldap);
    }

    @Test
    public void runsHessianCallsAsTheUserOfTheBuiltinOrLdapStoreAndAnswersWrongCredentialsWith401() throws Exception {
        // The builtin store matches usernames case-insensitively, and the test expects the stored
        // name back.
        assertEquals("alice", service(builtinUrl, "Alice", "alicepw").getCurrentUsername());
        // Against LDAP the test expects the name as typed.
        assertEquals("Alice", service(ldapUrl, "Alice", "alicepw").getCurrentUsername());
        assertTrue(service(ldapUrl, "admin").getGlobalPermissionsForCurrentUser().isCanModify());
        assertFalse(service(ldapUrl, "alice").getGlobalPermissionsForCurrentUser().isCanView());
        // A wrong password makes the Hessian call throw a RuntimeException that carries the HTTP
        // 401 status.
        for (String url : new String[] { builtinUrl, ldapUrl }) {
            try {
                service(url, "alice", "wrong").getCurrentUsername();
                fail();
            } catch (RuntimeException expected) {
                assertTrue(expected.toString(), expected.getMessage().contains("401"));
            }
        }
    }

    @Test
    public void usersSeeAndModifyWhatTheSchemesGrantTheirGroupsAndOnlyAdministratorsShutDown() throws Exception {
        AutomatedDeploymentService alice = service(builtinUrl, "alice");
        // Alice sees exactly the two schemes that name DEVELOPERS and the hosts under them;
        // ops-host and admin-host are not in the set.
        assertEquals(new HashSet<String>(Arrays.asList("dev-scheme", "view-scheme", "dev-host", "shared-host")), labels(alice));
        assertTrue(labels(service(builtinUrl, "admin")).containsAll(Arrays.asList("ops-host", "admin-host", "shop-deployment")));

        // Properties are read from the actual revision, changed, and written back to the design
        // CI; the next assertion reads the design revision.
        Map<String, Object> modified = alice.getConfigurationItem(alice.findActualConfigurationItemByLabel("dev-host").getRevisionId());
        modified.put("address", "modified");
        alice.updateConfigurationItem(alice.findDesignConfigurationItemByLabel("dev-host"), modified);
        assertEquals("modified", alice.getConfigurationItem(alice.findDesignConfigurationItemByLabel("dev-host").getRevisionId()).get("address"));
        // view-scheme grants DEVELOPERS view only.
        assertRefused(alice, "shared-host");
        ConfigurationItemMetaData shared = alice.findDesignConfigurationItemByLabel("shared-host");
        // Assigning a scheme that would let her modify is itself a modification of shared-host, so
        // the update is refused.
        shared.setPermissionSchemeHandleId(devScheme);
        try {
            alice.updateConfigurationItem(shared, alice.getConfigurationItem(shared.getRevisionId()));
            fail();
        } catch (SecurityException expected) {
        }
        add(alice, "new-host", new Host(), 0);
        // A Host added with no scheme is expected to get dev-scheme, the scheme that lets her
        // group modify Hosts.
        assertEquals(devScheme, alice.findDesignConfigurationItemByLabel("new-host").getPermissionSchemeHandleId());
        try {
            alice.shutdownServer();
            fail();
        } catch (SecurityException expected) {
            assertEquals("Only members of the administrators group may shut down the server", expected.getMessage());
        }
    }

    @Test
    public void aRedeployingUserMayPointADeploymentAtAnotherVersionOfItsApplicationOnly() throws Exception {
        AutomatedDeploymentService bob = service(builtinUrl, "bob");
        // Bob may add a package under Shop because ops-scheme covers DeploymentPackage.
        int shop2 = add(bob, "Shop/2.0", new DeploymentPackage(), opsScheme, "application", "Shop");
        // Redeploying lets bob change a deployment's source only to another package of the same
        // application.
        assertRefused(bob, "shop-deployment", "source", "Other/1.0");
        update(bob, "shop-deployment", "source", "Shop/2.0");
        bob.executeAndCommitCurrentChangePlan();
        // After the commit, the actual source relation holds only the new package's handle id.
        assertEquals(Arrays.asList(shop2), bob.findActualConfigurationItemByLabel("shop-deployment").getCiRelationsHandleIds().get("source"));

        // The same rule applies to a deployment that has not been committed.
        add(bob, "new-deployment", new Deployment(), opsScheme, "source", "Shop/1.0", "target", "env");
        update(bob, "new-deployment", "source", "Shop/2.0");
        assertRefused(bob, "new-deployment", "source", "Other/1.0");
    }

    @Test
    public void aFlexClientLogsInThroughTheProviderBeforeItMaySubscribe() throws Exception {
        FlexClient flex = new FlexClient(builtinUrl);
        // The ping reply's DSId header is the client id that the later messages must carry.
        String flexClientId = (String) flex.send(FlexClient.command(CommandMessage.CLIENT_PING_OPERATION, "nil")).getHeader("DSId");
        // Subscribing before login fails on the client side; a wrong login fails on the server
        // side.
        assertEquals("Client.Authentication", ((ErrorMessage) flex.send(FlexClient.command(CommandMessage.SUBSCRIBE_OPERATION, flexClientId))).faultCode);
        assertEquals("Server.Authentication", ((ErrorMessage) flex.send(login("alice:wrong", flexClientId))).faultCode);
        assertFalse(flex.send(login("alice:alicepw", flexClientId)) instanceof ErrorMessage);
        assertFalse(flex.send(FlexClient.command(CommandMessage.SUBSCRIBE_OPERATION, flexClientId)) instanceof ErrorMessage);
    }

    @Test
    public void servesHttpsWithTheKeystoreSetupGenerates() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(builtinUrl + "/").openConnection();
        // The root servlet serves classpath web/ resources, so / returns web/index.html.
        assertEquals(IOUtils.toString(getClass().getResourceAsStream("/web/index.html")), IOUtils.toString(connection.getInputStream()));
        assertEquals("CN=localhost,O=Deployit,C=NL", ((X509Certificate) connection.getServerCertificates()[0]).getSubjectX500Principal().getName());
    }

    @Test
    public void theCliRefusesWrongUsageAndPromptsForThePasswordInATerminal() throws Exception {
        // Each wrong form of -user/-password makes DeployIt exit with 1 and name the form it
        // expects.
        assertCliRefused("-user <username> and -password as the first three command line arguments", "-cli", "-user", "bob");
        assertCliRefused("-user as the first argument", "-cli", "-usr", "bob", "-password");
        assertCliRefused("-password as the third argument", "-cli", "-user", "bob", "-pw");

        // Each argument is wrapped in single quotes for the shell that script runs; none of these
        // arguments contains a quote.
        StringBuilder command = new StringBuilder();
        for (String each : SecuredServer.java(builtin, DeployIt.class.getName(), "-cli", "-user", "bob", "-password")) {
            command.append(" '").append(each).append("'");
        }
        File output = new File(builtin, "cli.log");
        // script -qec runs the CLI under a pseudo-terminal, so it prompts for the password; the
        // session goes to cli.log and the typescript file to /dev/null.
        Process cli = new ProcessBuilder("script", "-qec", command.toString(), "/dev/null").directory(builtin).redirectErrorStream(true)
                .redirectOutput(output).start();
        processes.add(cli);
        OutputStream keyboard = cli.getOutputStream();
        // Each line is typed only after its prompt appears; ops-host in the output means show_type
        // has answered.
        type(keyboard, output, "Password: ", "bobpw\n");
        type(keyboard, output, "deployit PERSONAL EDITION> ", "show_type Host\n");
        type(keyboard, output, "ops-host", "exit\n");
        assertTrue(cli.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, cli.exitValue());
        String typescript = FileUtils.readFileToString(output);
        // Bob must not see dev-host, which his groups may not view, and the typed password must
        // not be echoed.
        assertFalse(typescript, typescript.contains("dev-host") || typescript.contains("bobpw"));
    }

    private static void setup(String method, SetupContext context) throws Exception {
        Method setupStep = Setup.class.getDeclaredMethod(method, SetupContext.class);
        setupStep.setAccessible(true);
        setupStep.invoke(new Setup(), context);
    }

    /**
     * Starts SecuredServer in dir with RepositoryTestSupport's settings, the given ones and a free port.
     */
    private static int start(File dir, String settings) throws IOException {
        // The OS picks a free port; the socket is closed so that the server can bind that port.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // settings come after the shared configuration and before http.port.
        FileUtils.writeStringToFile(new File(dir, DeployItConfiguration.CONFIGURATION_FILENAME), RepositoryTestSupport.CONFIGURATION + settings
                + "http.port=" + port + "\n");
        processes.add(new ProcessBuilder(SecuredServer.java(dir, SecuredServer.class.getName())).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "server.log")).start());
        return port;
    }

    /**
     * The embedded LDAP server binds its fixed port without SO_REUSEADDR, so it fails for about a minute
     * after a server before it answered a login.
     */
    private static void awaitFreeDirectoryPort() throws Exception {
        // Tries for up to 120 seconds, then returns without error and leaves any failure to the
        // server start.
        for (int i = 0; i < 120; i++) {
            try (ServerSocket probe = new ServerSocket()) {
                // Reuse is turned off so that the probe binds under the same conditions as the
                // directory server.
                probe.setReuseAddress(false);
                probe.bind(new InetSocketAddress(33389));
                return;
            } catch (IOException inUse) {
                Thread.sleep(1000);
            }
        }
    }

    private static String await(File output, String text) throws Exception {
        // Polls for up to 600 × 100 ms, about a minute; a log that does not exist yet counts as
        // empty.
        for (int i = 0; i < 600; i++) {
            String content = output.exists() ? FileUtils.readFileToString(output) : "";
            if (content.contains(text)) {
                return content;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No \"" + text + "\" in " + output + ":\n" + FileUtils.readFileToString(output));
    }

    private static void type(OutputStream keyboard, File screen, String prompt, String line) throws Exception {
        // await searches the whole log, so any earlier occurrence of the prompt also satisfies it.
        await(screen, prompt);
        keyboard.write(line.getBytes());
        keyboard.flush();
    }

    private static void assertCliRefused(String message, String... arguments) throws Exception {
        Process cli = new ProcessBuilder(SecuredServer.java(builtin, DeployIt.class.getName(), arguments)).directory(builtin)
                .redirectErrorStream(true).start();
        // Reads until the process closes its output, then expects exit code 1.
        String output = IOUtils.toString(cli.getInputStream());
        assertEquals(1, cli.waitFor());
        assertTrue(output, output.contains("Deployit is running in secure mode. Please specify " + message));
    }

    private static AutomatedDeploymentService service(String url, String user) throws IOException {
        // Every user's password is the name plus pw, e.g. bob → bobpw.
        return service(url, user, user + "pw");
    }

    private static AutomatedDeploymentService service(String url, String user, String password) throws IOException {
        // A new factory per call, so each proxy sends its own HTTP basic credentials.
        HessianProxyFactory factory = new HessianProxyFactory();
        factory.setUser(user);
        factory.setPassword(password);
        return (AutomatedDeploymentService) factory.create(AutomatedDeploymentService.class, url + "/remoting/AutomatedDeploymentService");
    }

    private static CommandMessage login(String credentials, String flexClientId) {
        CommandMessage login = FlexClient.command(CommandMessage.LOGIN_OPERATION, flexClientId);
        // The login body is user:password in Base64, e.g. alice:alicepw.
        login.setBody(Base64.getEncoder().encodeToString(credentials.getBytes()));
        return login;
    }

    /**
     * @return a scheme for the given types that lets a group view, and maybe modify or redeploy, its CIs
     */
    private static PermissionScheme scheme(String group, boolean canModify, boolean canRedeploy, String... types) {
        AccessControlEntry entry = new AccessControlEntry();
        entry.setGroupName(group);
        // Every entry grants view; modify and redeploy come from the arguments.
        entry.setCanView(true);
        entry.setCanModify(canModify);
        entry.setCanRedeploy(canRedeploy);
        PermissionScheme scheme = new PermissionScheme();
        scheme.getAllowedCiTypes().addAll(Arrays.asList(types));
        scheme.getAccessControlEntries().add(entry);
        return scheme;
    }

    /**
     * Adds a CI as a client does, with a permission scheme (0 for none) and relations as pairs of a property
     * name and the label of the CI it relates to.
     *
     * @return its handle id
     */
    private static int add(AutomatedDeploymentService as, String label, Serializable ci, int permissionScheme, String... relations) {
        // The version is the part after the slash, e.g. Shop/2.0 → 2.0; a label without a slash
        // gives the whole label.
        if (ci instanceof DeploymentPackage) {
            ((DeploymentPackage) ci).setVersion(label.substring(label.indexOf('/') + 1));
        }
        ConfigurationItemMetaData meta = new ConfigurationItemMetaData();
        meta.setConfigurationItemClassName(ci.getClass().getName());
        meta.setLabel(label);
        meta.setDescription("");
        meta.setPermissionSchemeHandleId(permissionScheme);
        // A new mutable map, because relate puts into it.
        meta.setCiRelationsHandleIds(new HashMap<String, List<Integer>>());
        relate(as, meta, relations);
        as.addConfigurationItem(meta, ci);
        // The handle id is not returned by the add, so it is read back by label.
        return as.findDesignConfigurationItemByLabel(label).getHandleId();
    }

    /**
     * Updates a CI as a client does, with its relations changed as given (pairs as for add).
     */
    private static void update(AutomatedDeploymentService as, String label, String... relations) {
        // Starts from the current design metadata and properties, so only the given relations
        // change.
        ConfigurationItemMetaData meta = as.findDesignConfigurationItemByLabel(label);
        relate(as, meta, relations);
        as.updateConfigurationItem(meta, as.getConfigurationItem(meta.getRevisionId()));
    }

    private static void relate(AutomatedDeploymentService as, ConfigurationItemMetaData meta, String... relations) {
        for (int i = 0; i < relations.length; i += 2) {
            // Arguments come in name–label pairs, e.g. "source", "Shop/2.0"; each named relation
            // is replaced by a one-element list, and the others are kept.
            meta.getCiRelationsHandleIds().put(relations[i], new ArrayList<Integer>(Arrays.asList(as.findDesignConfigurationItemByLabel(relations[i + 1]).getHandleId())));
        }
    }

    private static void assertRefused(AutomatedDeploymentService as, String label, String... relations) {
        try {
            // Passes only on a SecurityException with this exact message; the AssertionError from
            // fail is not caught.
            update(as, label, relations);
            fail();
        } catch (SecurityException expected) {
            assertEquals("Current user has no permission to modify this CI", expected.getMessage());
        }
    }

    private static Set<String> labels(AutomatedDeploymentService as) {
        Set<String> labels = new HashSet<String>();
        // Only actuals are listed, so design changes not yet committed do not show.
        for (ConfigurationItemMetaData each : as.getActuals()) {
            labels.add(each.getLabel());
        }
        return labels;
    }
}
