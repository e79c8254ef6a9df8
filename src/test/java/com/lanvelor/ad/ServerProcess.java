package com.lanvelor.ad;

import com.caucho.hessian.client.HessianProxyFactory;
import com.lanvelor.ad.service.AutomatedDeploymentService;
import com.lanvelor.ad.setup.SetupDatabaseType;
import com.torrotro.deployit.test.support.onthefly.JarOnTheFly;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.persistence.Persistence;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.ByteArrayResource;

/**
 * The server as a user starts it with ./deployit.sh server: DeployIt -server in a JVM of its own (the test
 * classpath and the JVM flags), its working directory a folder with a deployit.conf for an HSQLDB file
 * database, and its output in server.log there. E.g.
 * <pre>
 * ServerProcess server = ServerProcess.start(folder, ServerProcess.freePort());
 * server.service().getCurrentUsername(); // over Hessian, as the CLI calls it
 * server.stop();
 * </pre>
 */
public class ServerProcess {

    public static final String STARTED = "The Deployit server has started.";

    public final File dir;

    public final int port;

    public final Process process;

    private ServerProcess(File dir, int port, Process process) {
        this.dir = dir;
        this.port = port;
        this.process = process;
    }

    public static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /**
     * Writes dir/deployit.conf as RepositoryTestSupport's, with an HSQLDB file database, the port and extra
     * lines (e.g. "secured=true\n") that override what comes before.
     */
    public static void configure(File dir, int port, String extraSettings) throws IOException {
        FileUtils.writeStringToFile(new File(dir, DeployItConfiguration.CONFIGURATION_FILENAME), RepositoryTestSupport.CONFIGURATION
                .replace("jdbc:hsqldb:mem:deployit", "jdbc:hsqldb:file:deployit.hdb;shutdown=true") + "http.port=" + port + "\n" + extraSettings);
    }

    /**
     * Configures dir, creates the database schema there as Setup does, adds RepositoryTestSupport's test
     * plug-in (a step for every Host change), starts the server and waits until it serves.
     */
    public static ServerProcess start(File dir, int port) throws Exception {
        configure(dir, port, "");
        new File(dir, "data").mkdirs();
        new File(dir, "plugins").mkdirs();
        new JarOnTheFly("test-plugin").addFile("plugins/test/runbook.py", new ByteArrayResource(RepositoryTestSupport.RUN_BOOK.getBytes()))
                .write(new File(dir, "plugins/test-plugin.jar"));
        DeployItConfiguration database = new DeployItConfiguration();
        database.setDatabaseType(SetupDatabaseType.HSQLDB);
        database.setDatabaseDriverClass("org.hsqldb.jdbcDriver");
        database.setDatabaseURL("jdbc:hsqldb:file:" + new File(dir, "deployit.hdb").getAbsolutePath() + ";shutdown=true");
        database.setDatabaseUsername("sa");
        database.setDatabasePassword("");
        database.setHibernateDialect("org.hibernate.dialect.HSQLDialect");
        Persistence.createEntityManagerFactory("ad-repository", database.getCreationalJPAProperties()).close();
        return restart(dir, port);
    }

    /**
     * Starts the server again in a dir that start has set up, keeping its database, and waits until it serves.
     */
    public static ServerProcess restart(File dir, int port) throws Exception {
        ServerProcess server = launch(dir, port);
        for (int i = 0; i < 600 && !server.log().contains(STARTED); i++) {
            if (server.hasEnded(100)) {
                throw new IllegalStateException("The server ended at start:\n" + server.log());
            }
        }
        return server;
    }

    /**
     * Runs DeployIt -server in an already configured dir, without waiting.
     */
    public static ServerProcess launch(File dir, int port) throws IOException {
        ProcessBuilder builder = java(dir, DeployIt.class.getName(), "-server");
        builder.redirectErrorStream(true).redirectOutput(new File(dir, "server.log"));
        return new ServerProcess(dir, port, builder.start());
    }

    /**
     * @return a JVM of its own as deployit.sh starts one (the test classpath with the jars of plugins/, and the JVM flags) for a main class and
     *         its arguments, working in dir
     */
    public static ProcessBuilder java(File dir, String... mainClassAndArguments) {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens",
                "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp",
                System.getProperty("java.class.path") + File.pathSeparator + "plugins/*"));
        command.addAll(Arrays.asList(mainClassAndArguments));
        return new ProcessBuilder(command).directory(dir);
    }

    public String log() throws IOException {
        return FileUtils.readFileToString(new File(dir, "server.log"));
    }

    /**
     * @return whether the process has ended within the given time
     */
    public boolean hasEnded(long millis) throws InterruptedException {
        return process.waitFor(millis, TimeUnit.MILLISECONDS);
    }

    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    /**
     * @return a Hessian client of the server's AutomatedDeploymentService
     */
    public AutomatedDeploymentService service() throws IOException {
        return (AutomatedDeploymentService) new HessianProxyFactory().create(AutomatedDeploymentService.class,
                url("/remoting/AutomatedDeploymentService"));
    }

    /**
     * Shuts the server down as the CLI does, unless it has already ended, and fails unless the process ends.
     */
    public void stop() throws Exception {
        if (!hasEnded(0)) {
            service().shutdownServer();
        }
        if (!hasEnded(10000)) {
            process.destroy();
            throw new AssertionError("The server did not end after shutdown:\n" + log());
        }
    }
}
