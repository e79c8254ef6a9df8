/*
 * Drives the command-line setup end to end: each test starts DeployIt as a separate java process
 * in a fresh temporary folder and feeds its answers through standard input. It then checks the
 * printed output, the exit status, the written deployit.conf and the files or database rows the
 * run left behind. start launches a process and records it in processes, and the list position
 * names its output file. run waits for a process to end, while startServer polls the output until
 * the server reports it has started. Processes still alive after a test, such as started servers,
 * are destroyed in stopProcesses.
 */
package com.lanvelor.ad.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvelor.ad.DeployIt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The setup jobs as a user does them: DeployIt runs in a JVM of its own in a temporary folder and gets its
 * answers piped in, one line per prompt. The MySQL job uses the MariaDB database that the system properties mysql.url,
 * mysql.username and mysql.password name; their defaults match .ci/run.
 */
public class SetupTest {

    /**
     * Each default applies only when the matching system property is unset; the same values serve
     * both as answers typed into setup and for the direct JDBC check afterwards.
     */
    private static final String MYSQL_URL = System.getProperty("mysql.url", "jdbc:mysql://127.0.0.1:3306/deployit_it");

    private static final String MYSQL_USERNAME = System.getProperty("mysql.username", "deployit_it");

    private static final String MYSQL_PASSWORD = System.getProperty("mysql.password", "deployit-it-password");

    /**
     * Gives every test an empty working folder, so a deployit.conf written by an earlier test is
     * never found.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by start in launch order; a process's index here is also the number in its output
     * file name, so entries are never removed.
     */
    private final List<Process> processes = new ArrayList<Process>();

    /**
     * A server launched by startServer keeps running after its test, so it is destroyed here,
     * together with any process a timed-out wait left behind.
     */
    @After
    public void stopProcesses() {
        for (Process each : processes) {
            each.destroy();
        }
    }

    @Test
    public void simpleSetupInAFreshFolder() throws Exception {
        // enter, the licence's second page, yes; simple setup, initialise the database, create data, confirm
        String output = run(0, "-setup", "", "", "yes", "", "", "", "");

        assertTrue(output.contains("---press enter for more---"));
        assertTrue(output.contains("Database initialized."));
        assertTrue(output.contains("Finished setup."));
        Properties conf = conf();
        // With empty answers after the licence, the written conf holds 4516 as the port and an
        // HSQLDB file database inside this folder.
        assertEquals("4516", conf.getProperty("http.port"));
        assertEquals("HSQLDB", conf.getProperty("database.type"));
        assertEquals("jdbc:hsqldb:file:deployit.hdb;shutdown=true", conf.getProperty("database.url"));
        // The HSQLDB script file in the working folder shows that the schema was actually created,
        // not just configured.
        assertTrue(FileUtils.readFileToString(file("deployit.hdb.script")).contains("CREATE MEMORY TABLE CI_HANDLE"));
        assertTrue(file("data").isDirectory());
    }

    @Test
    public void noToTheLicenceAndExitsetupEndWithStatusOneAndAnExistingConfigurationGivesTheDefaults() throws Exception {
        // Refusing the licence ends with status 1 before any configuration is written.
        assertTrue(run(1, "-setup", "", "", "no").contains("You have not agreed"));
        assertFalse(file("deployit.conf").exists());

        // A hand-written conf now exists, so setup first asks whether to edit it, and its values
        // come back as the bracketed defaults in the prompts.
        FileUtils.writeStringToFile(file("deployit.conf"), "http.server=deploy.example\nhttp.port=4999\ndatabase.type=HSQLDB\n");
        // edit it, advanced setup, keep the server name, exit at the port
        String output = run(1, "-setup", "yes", "no", "", "exitsetup");

        assertTrue(output.contains("[deploy.example]: "));
        // exitsetup, given as the answer at the port prompt, stops setup right there, again with
        // status 1.
        assertTrue(output.contains("[4999]: Exiting setup."));
    }

    @Test
    public void advancedSetupOnMysqlAndTheServerKeepsItsRepositoryThere() throws Exception {
        // A port that is free at this moment keeps the server from clashing with any other
        // listener on 4516.
        int port = freePort();
        // In these advanced answers, 10 ends up as threads.max, and the yes after the credentials
        // lets setup initialise the MySQL schema.
        run(0, "-setup", "", "", "yes", "no", "localhost", "" + port, "2", "10", "mysql", MYSQL_URL, MYSQL_USERNAME,
                MYSQL_PASSWORD, "yes", "", "", "", "");
        Properties conf = conf();
        assertEquals("MYSQL", conf.getProperty("database.type"));
        assertEquals("10", conf.getProperty("threads.max"));
        // The stored password carries the {b64} prefix and does not contain the plain text, so the
        // conf never shows it as typed.
        assertTrue(conf.getProperty("database.password").startsWith("{b64}"));
        assertFalse(conf.getProperty("database.password").contains(MYSQL_PASSWORD));

        // The server is left running in the background and is destroyed in stopProcesses.
        startServer();
        // The CLI gets the command and then deployit as its two lines of input, and must exit with
        // status 0.
        String cli = run(0, "-cli", "create Host label=mysql-host", "deployit");

        assertTrue(cli.contains("Change plan executed"));
        // The result is checked straight in MySQL with the same credentials: one CI_HANDLE row for
        // the new label, and DONE as the state of the first CHANGEPLAN row read.
        Connection connection = DriverManager.getConnection(MYSQL_URL, MYSQL_USERNAME, MYSQL_PASSWORD);
        try {
            PreparedStatement handles = connection.prepareStatement("SELECT COUNT(*) FROM CI_HANDLE WHERE LABEL = ?");
            handles.setString(1, "mysql-host");
            ResultSet count = handles.executeQuery();
            count.next();
            assertEquals(1, count.getInt(1));
            ResultSet states = connection.createStatement().executeQuery("SELECT STATE FROM CHANGEPLAN");
            states.next();
            assertEquals("DONE", states.getString(1));
        } finally {
            connection.close();
        }
    }

    @Test
    public void decliningInitialisationWritesTheSchemaFiles() throws Exception {
        // The schema folder and a stale file under data exist before setup runs, so both the
        // chosen output folder and the removal of old data can be checked.
        File schemas = folder.newFolder("schemas");
        FileUtils.writeStringToFile(file("data/old.dat"), "old");
        // the advanced setup on MySQL with the default URL, no user or password; no initialisation, the schema here,
        // the contents of the existing data removed
        run(0, "-setup", "", "", "yes", "no", "", "", "", "", "mysql", "", "", "", "no", "", schemas.getPath(), "", "", "yes", "");

        // Declining initialisation leaves the MySQL create and drop scripts in the folder given as
        // an answer.
        assertTrue(FileUtils.readFileToString(new File(schemas, "ad_mysql_schema_create.sql")).contains("create table CI_HANDLE"));
        assertTrue(FileUtils.readFileToString(new File(schemas, "ad_mysql_schema_drop.sql")).contains("drop table if exists CI_HANDLE"));
        // The yes near the end of the answers removed the contents of the existing data folder.
        assertFalse(file("data/old.dat").exists());
    }

    /**
     * With no deployit.conf in the fresh folder, -server runs setup first on these answers;
     * startServer returns once the start message appears.
     */
    @Test
    public void theServerWithoutAConfigurationRunsTheSetupFirst() throws Exception {
        // the advanced setup with its defaults (HSQLDB, initialised) but a free port
        startServer("", "", "yes", "no", "", "" + freePort(), "", "", "", "", "", "", "", "", "", "", "");

        // The conf written by that setup holds the default database type.
        assertEquals("HSQLDB", conf().getProperty("database.type"));
    }

    @Test
    public void theServerRefusesAConfigurationWithoutDatabaseUrl() throws Exception {
        // Every setting except database.url is present, so the check on that one key is what ends
        // the run.
        FileUtils.writeStringToFile(file("deployit.conf"), "http.port=4516\nthreads.min=3\nthreads.max=24\ndatabase.type=HSQLDB\n"
                + "database.driverclass=org.hsqldb.jdbcDriver\ndatabase.dialect=org.hibernate.dialect.HSQLDialect\n"
                + "application.repository.path=data\napplication.todeploy.path=importablePackages\n");

        // The server refuses to start, exits with status 1 and prints which key is missing.
        assertTrue(run(1, "-server").contains("database.url must be set."));
    }

    /**
     * Runs DeployIt in the temporary folder with the given answers and returns what it printed.
     */
    private String run(int expectedStatus, String mode, String... answers) throws Exception {
        Process process = start(mode, answers);
        // Waits at most one minute; ended is checked before exitValue, which would throw for a
        // process that is still running.
        boolean ended = process.waitFor(1, TimeUnit.MINUTES);
        // The output is read first, so every failing assertion below shows what the process
        // printed.
        String output = FileUtils.readFileToString(output(process));
        assertTrue(output, ended);
        assertEquals(output, expectedStatus, process.exitValue());
        return output;
    }

    private void startServer(String... answers) throws Exception {
        Process process = start("-server", answers);
        // 600 polls spaced 100 ms apart give the server about a minute to print its start message.
        for (int i = 0; i < 600; i++) {
            String output = FileUtils.readFileToString(output(process));
            if (output.contains("The Deployit server has started.")) {
                return;
            }
            // Fails with the output so far if the process has died, or if the last poll passed
            // without the message.
            if (i == 599 || !process.isAlive()) {
                fail(output);
            }
            Thread.sleep(100);
        }
    }

    private Process start(String mode, String... answers) throws IOException {
        // Numbered by the list size before this process is added, so the first launch writes
        // output-0.txt and output() finds it again by list position.
        File output = new File(folder.getRoot(), "output-" + processes.size() + ".txt");
        // The child uses this JVM's java binary and class path; the add-opens flags open java.lang
        // and java.util to unnamed-module code for reflection.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens",
                "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp",
                System.getProperty("java.class.path"), DeployIt.class.getName(), mode);
        // Running in the temporary folder makes deployit.conf, data and database files land there;
        // stderr is merged into the same output file.
        builder.directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(output);
        Process process = builder.start();
        processes.add(process);
        OutputStream in = process.getOutputStream();
        // Answers are joined one per line with a trailing newline, e.g. ("yes", "", "no") becomes
        // yes, an empty line and no; with no answers a single empty line is sent, in the platform
        // charset.
        in.write((StringUtils.join(answers, "\n") + "\n").getBytes());
        // Closing stdin means any prompt after the last answer reads end of input.
        in.close();
        return process;
    }

    private File output(Process process) {
        // Process keeps Object equality, so indexOf finds this exact instance and yields the same
        // number that start used.
        return new File(folder.getRoot(), "output-" + processes.indexOf(process) + ".txt");
    }

    private File file(String name) {
        return new File(folder.getRoot(), name);
    }

    private Properties conf() throws IOException {
        Properties conf = new Properties();
        // Throws if setup wrote no deployit.conf; the stream is closed even when loading fails.
        InputStream in = new FileInputStream(file("deployit.conf"));
        try {
            conf.load(in);
        } finally {
            in.close();
        }
        return conf;
    }

    private static int freePort() throws IOException {
        // Port 0 asks the system for any free port, and the socket is closed so that the DeployIt
        // process can bind that number.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
