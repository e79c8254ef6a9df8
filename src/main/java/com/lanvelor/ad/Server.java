/*
 * Builds and runs an embedded Jetty server from a loaded configuration and the release info. The
 * constructor first probes the HTTP port, exiting with status 1 if it is taken. It then runs four
 * setup steps in a fixed order: setupJetty creates the server and root context, which the Spring,
 * BlazeDS and Hessian steps register into. start() launches Jetty and a watcher thread that polls
 * the static shutdownRequested flag once a second. shutdown() only sets that flag. Features such
 * as SSL and security end the JVM unless the release is the enterprise edition.
 */
package com.lanvelor.ad;

import com.lanvelor.ad.jetty.ClassPathResourceContentServlet;
import com.lanvelor.ad.reporting.PdfConverterServlet;
import com.lanvelor.ad.upload.ArtifactUploadServlet;

import flex.messaging.MessageBrokerServlet;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.BoundedThreadPool;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Sets up Jetty as a webserver with the document, PDF converter, artifact upload, BlazeDS and Hessian servlets.
 */
public class Server {

    private final DeployItConfiguration deployItConfiguration;
    private final ReleaseInfo releaseInfo;
    /**
     * Assigned only in setupJetty; start and the shutdown thread dereference it.
     */
    private org.mortbay.jetty.Server server;
    /**
     * Assigned only in setupJetty; setupSpring, setupBlazeDS and setupHessian add to it, so they
     * must run after setupJetty.
     */
    private Context contextRoot;
    /**
     * Volatile so the watcher thread sees a write made by shutdown() from another thread; being
     * static, it is shared by every instance.
     */
    private static volatile boolean shutdownRequested = false;
    private static Logger logger = Logger.getLogger(Server.class);

    /**
     * Starts the server.
     *
     * @param args not used
     */
    public static void main(String[] args) {
        // collect configuration
        DeployItConfiguration deployItConfiguration = DeployItConfiguration.loadForUse();

        Server server = new Server(deployItConfiguration, ReleaseInfo.getReleaseInfo());
        server.start();
    }

    /**
     * Instantiates the server with the given configuration. Makes sure that Jetty, Spring, BlazeDS and Hessian are primed.
     *
     * @param deployItConfiguration The server configuration.
     * @param releaseInfo The release information, used to check which features are available.
     */
    public Server(DeployItConfiguration deployItConfiguration, ReleaseInfo releaseInfo) {
        this.deployItConfiguration = deployItConfiguration;
        this.releaseInfo = releaseInfo;
        // The port is checked before any Jetty object is built, so an occupied port ends the
        // process without partial setup.
        if (portIsAvailable()) {
            setupJetty();
            setupSpring();
            setupBlazeDS();
            setupHessian();
        } else {
            logger.error("Cannot start Deployit server, port " + this.deployItConfiguration.getHttpPort() + " already in use.");
            logger.error("Perhaps another instance of Deployit is running. If so, please shutdown the other instance of Deployit.");
            System.exit(1);
        }
    }

    private boolean portIsAvailable() {
        try {
            // Opening and closing a socket is the whole test; any exception, such as a bind
            // failure or an out-of-range port, yields false.
            ServerSocket socket = new ServerSocket(this.deployItConfiguration.getHttpPort());
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A startup exception is logged and ends the program with status 1.
     */
    public void start() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting Jetty");
            }
            // Binds the connector and starts the context, which runs the Spring
            // ContextLoaderListener added in setupSpring.
            server.start();
            if (logger.isDebugEnabled()) {
                logger.debug("Jetty started");
            }
            logger.info("The Deployit server has started.");
            logger.info("You can now point your browser to "
                    + (this.deployItConfiguration.isSsl() ? "https" : "http") + "://"
                    + this.deployItConfiguration.getHttpServerName() + ":"
                    + this.deployItConfiguration.getHttpPort()
                    + " or start the command line interface with \"deployit.cmd cli\" or \"./deployit.sh cli\".");

            // Clears any request made before start, so a shutdown() call that came earlier does
            // not stop the new server.
            shutdownRequested = false;
            Thread shutdownServerThread = new Thread(new Runnable() {
                public void run() {

                    // The flag is the only exit; interrupts are swallowed, and the stop happens up
                    // to about one second after shutdown() is called.
                    while (!shutdownRequested) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // do nothing.
                        }
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Stopping Jetty.");
                    }

                    try {
                        // A failed stop is logged rather than exiting the process.
                        server.stop();
                        logger.info("Server stopped.");
                    } catch (Exception e) {
                        logger.error("Error occurred while trying to stop Jetty", e);
                    }
                }
            });
            // start returns right after launching the watcher; Jetty keeps running on its own
            // threads.
            shutdownServerThread.start();
        } catch (Exception e) {
            logger.error("Error occured while starting Jetty", e);
            // Any failure while starting Jetty or launching the watcher ends the process with
            // status 1.
            System.exit(1);
        }
    }

    /**
     * Initializes the Jetty webserver.
     *
     */
    private void setupJetty() {
        int port = this.deployItConfiguration.getHttpPort();
        String webContextRoot = "/";
        // Package on the classpath that the document servlet serves files from.
        String documentRootPackage = "web";


        if (logger.isDebugEnabled()) {
            logger.debug("Setting up Jetty server on port " + port
                    + " with context root " + webContextRoot
                    + " using package " + documentRootPackage
                    + " for document root.");
        }

        if (this.deployItConfiguration.isSsl()) {
            // Exits unless the release is the enterprise edition, so the keystore settings are
            // only read in that edition.
            checkProductionRelease("SSL");
            if (logger.isDebugEnabled()) {
                logger.debug("Setting up Jetty to use SSL");
            }
            this.server = new org.mortbay.jetty.Server();
            SslSocketConnector connector = new SslSocketConnector();
            connector.setHost(this.deployItConfiguration.getHttpServerName());
            connector.setPort(port);
            logger.info("Connector listen secure on " + connector.getHost() + ":" + connector.getPort());
            // Idle timeout of 30000 ms, i.e. 30 seconds, set only on the SSL connector.
            connector.setMaxIdleTime(30000);
            //SSL properties
            connector.setKeystore(this.deployItConfiguration.getKeyStorePath());
            connector.setPassword(this.deployItConfiguration.getKeyStorePassword());
            connector.setKeyPassword(this.deployItConfiguration.getKeyStoreKeyPassword());
            String protocol = this.deployItConfiguration.getSslProtocol();
            // A null, empty or whitespace-only protocol leaves the connector's default protocol in
            // place.
            if (!StringUtils.isBlank(protocol)) {
                connector.setProtocol(protocol);
            }
            this.server.addConnector(connector);

        } else {
            this.server = new org.mortbay.jetty.Server();
            SocketConnector connector = new SocketConnector();
            connector.setHost(this.deployItConfiguration.getHttpServerName());
            connector.setPort(port);
            logger.info("Connector listen no-secure on " + connector.getHost() + ":" + connector.getPort());
            this.server.addConnector(connector);
        }

        //Thread pool
        BoundedThreadPool btp = new BoundedThreadPool();
        // Request threads are bounded by the configured minimum and maximum.
        btp.setMinThreads(deployItConfiguration.getMinThreads());
        btp.setMaxThreads(deployItConfiguration.getMaxThreads());
        this.server.setThreadPool(btp);

        // Create the context root 
        this.contextRoot = new Context(this.server, webContextRoot, Context.SESSIONS);


        ServletHolder documentHolder = new ServletHolder();
        documentHolder.setServlet(new ClassPathResourceContentServlet(documentRootPackage));
        // Mapped to "/", the default servlet mapping, so it only receives requests that none of
        // the more specific mappings added later match.
        this.contextRoot.addServlet(documentHolder, "/");


        // Add new servlets here

        this.contextRoot.addServlet(PdfConverterServlet.class, "/createPdf");
        this.contextRoot.addServlet(ArtifactUploadServlet.class, "/artifactupload/upload.do");


        // Uses the current working directory as the resource base of the context root.
        this.contextRoot.setResourceBase(".");
    }

    /**
     * Checks if this is an Enterprise Edition release. If not, terminates the server with error message.
     *
     * @param feature The feature that cannot be used outside the Enterprise Edition
     */
    private void checkProductionRelease(String feature) {
        // The edition is UNKNOWN_EDITION when the release properties cannot be read, which also
        // leads to exit here.
        if (!this.releaseInfo.isEnterpriseEdition()) {
            logger.error(feature + " is not available in Personal Edition!"); 
            System.exit(1);
        } 
    }

    /**
     * Initializes the Spring web application context and, when security is enabled, the Spring Security filter on the context root of Jetty
     */
    private void setupSpring() {
        // Check settings
        String springContexts;
        if (this.deployItConfiguration.isSecured()) {
            checkProductionRelease("Security");
            // Case-insensitive match; any other host, including null, selects the LDAP context,
            // e.g. "ldap.example" leads to the ldap file.
            if (StringUtils.equalsIgnoreCase(this.deployItConfiguration.getLdapHost(), "builtin")) {
                // Spring splits contextConfigLocation on whitespace, commas and semicolons, so the
                // newline-separated list yields three files.
                springContexts = "classpath:spring/ad-core-context-common.xml \n classpath:spring/ad-core-context.xml \n classpath:spring/ad-core-context-security-builtin.xml";
            } else {
                springContexts = "classpath:spring/ad-core-context-common.xml \n classpath:spring/ad-core-context.xml \n classpath:spring/ad-core-context-security-ldap.xml";
            }
        } else {
            springContexts = "classpath:spring/ad-core-context-common.xml \n classpath:spring/ad-core-context.xml";
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("contextConfigLocation", springContexts);
        if (logger.isDebugEnabled()) {
            logger.debug("Using Spring configuration - " + params.get("contextConfigLocation"));
        }
        // ContextLoaderListener reads contextConfigLocation from these init parameters when the
        // context starts.
        this.contextRoot.setInitParams(params);
        this.contextRoot.addEventListener(new ContextLoaderListener());

        if (this.deployItConfiguration.isSecured()) {
            checkProductionRelease("Security");
            // set up Spring Security
            FilterHolder filter = new FilterHolder(DelegatingFilterProxy.class);
            filter.setName("springSecurityFilterChain");
            // DelegatingFilterProxy looks up a Spring bean whose name matches the filter name, so
            // this name must match the bean defined in the security context. Only direct requests
            // to the Hessian path are filtered.
            this.contextRoot.addFilter(filter, "/remoting/*", Handler.REQUEST);

        }
    }

    private void setupBlazeDS() {
        ServletHolder holder = new ServletHolder(new MessageBrokerServlet());
        holder.setName("BlazeDSServlet");
        // The secured and unsecured setups load different BlazeDS service files.
        holder.setInitParameter("services.configuration.file",
                (this.deployItConfiguration.isSecured() ? "blazeds/secured/blazeds-services-config.xml" : "blazeds/unsecured/blazeds-services-config.xml"));
        // BlazeDS loads this class by name to parse the services file.
        holder.setInitParameter("services.configuration.parser", "com.lanvelor.ad.blazeds.BlazeDSResourceConfigurationParser");
        holder.setInitParameter("flex.write.path", "blazeds/");
        if (logger.isDebugEnabled()) {
            logger.debug("Using BlazeDS configuration - " + holder.getInitParameter("services.configuration.file"));
        }
        contextRoot.addServlet(holder, "/messagebroker/*");
    }

    private void setupHessian() {
        ServletHolder holder = new ServletHolder(new DispatcherServlet());
        holder.setName("HessianServlet");
        // This DispatcherServlet builds its own context from this file, with the root context from
        // ContextLoaderListener as its parent.
        holder.setInitParameter("contextConfigLocation", "classpath:hessian/remoting-servlet.xml");
        if (logger.isDebugEnabled()) {
            logger.debug("Using Hessian configuration - " + holder.getInitParameter("contextConfigLocation"));
        }
        contextRoot.addServlet(holder, "/remoting/*");
    }

    /**
     * Requests the Jetty server to stop; the shutdown thread started in start() then stops it.
     */
    public static void shutdown() {
        logger.info("Received message to shutdown the server.");
        // Only sets the flag; the watcher thread started in start() performs the stop, and nothing
        // stops if start was never called.
        shutdownRequested = true;
    }

    /**
     * Reports the flag as set by shutdown() and cleared by start().
     */
    public static boolean hasShutdownBeenrequested() {
        return shutdownRequested;
    }
}
