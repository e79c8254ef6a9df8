package com.lanvelor.ad;

import com.lanvelor.ad.jetty.ClassPathResourceContentServlet;

import flex.messaging.MessageBrokerServlet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.Persistence;

import org.apache.commons.lang.StringUtils;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The secured server, which the personal edition does not start: main builds, from the deployit.conf of the
 * working directory, Jetty, the security filter, BlazeDS and Hessian as Server and DeployIt do for a secured
 * server, on a new database; java(dir, ...) gives the command line of a JVM that runs a class in dir.
 */
public class SecuredServer {

    static final String STARTED = "The secured server has started.";

    public static void main(String[] args) throws Exception {
        SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
        DeployItConfiguration configuration = DeployItConfiguration.loadForUse();
        Persistence.createEntityManagerFactory("ad-repository", configuration.getCreationalJPAProperties()).close();

        org.mortbay.jetty.Server server = new org.mortbay.jetty.Server();
        SocketConnector connector = new SocketConnector();
        if (configuration.isSsl()) {
            SslSocketConnector sslConnector = new SslSocketConnector();
            sslConnector.setKeystore(configuration.getKeyStorePath());
            sslConnector.setPassword(configuration.getKeyStorePassword());
            sslConnector.setKeyPassword(configuration.getKeyStoreKeyPassword());
            connector = sslConnector;
        }
        connector.setHost(configuration.getHttpServerName());
        connector.setPort(configuration.getHttpPort());
        server.addConnector(connector);
        Context root = new Context(server, "/", Context.SESSIONS);
        root.addServlet(new ServletHolder(new ClassPathResourceContentServlet("web")), "/");

        root.setInitParams(Collections.singletonMap(DeployItConfiguration.SPRING_CTX_CFG_LOCATION_KEY, StringUtils.equalsIgnoreCase(
                configuration.getLdapHost(), "builtin") ? DeployItConfiguration.SPRING_SECURED_BUILTIN_SERVER_CONFIG
                : DeployItConfiguration.SPRING_SECURED_LDAP_SERVER_CONFIG));
        root.addEventListener(new ContextLoaderListener());
        FilterHolder filter = new FilterHolder(DelegatingFilterProxy.class);
        filter.setName("springSecurityFilterChain");
        root.addFilter(filter, "/remoting/*", Handler.REQUEST);

        ServletHolder blazeds = new ServletHolder(new MessageBrokerServlet());
        blazeds.setInitParameter("services.configuration.file", DeployItConfiguration.BLAZEDS_SECURED_SERVICES_CONFIG);
        blazeds.setInitParameter("services.configuration.parser", DeployItConfiguration.BLAZEDS_CLASSPATH_RESOURCE_PARSER);
        root.addServlet(blazeds, "/messagebroker/*");
        ServletHolder hessian = new ServletHolder(new DispatcherServlet());
        hessian.setInitParameter("contextConfigLocation", "classpath:hessian/remoting-servlet.xml");
        root.addServlet(hessian, "/remoting/*");

        server.start();
        if (!root.isStarted()) {
            System.exit(1);
        }
        System.out.println(STARTED);
    }

    /**
     * @return the command line of a JVM with the test classpath and the JVM flags that runs the given class
     *         and arguments; its embedded LDAP server, if any, keeps its files in dir/apacheds
     */
    static List<String> java(File dir, String mainClass, String... arguments) {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
                "-DapacheDSWorkDir=" + new File(dir, "apacheds").getAbsolutePath(), "-cp", System.getProperty("java.class.path")));
        command.add(mainClass);
        command.addAll(Arrays.asList(arguments));
        return command;
    }
}
