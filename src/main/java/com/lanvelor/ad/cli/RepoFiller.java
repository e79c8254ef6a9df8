package com.lanvelor.ad.cli;

import com.lanvelor.ad.DeployItConfiguration;

import java.io.File;
import java.io.InputStream;

import javax.persistence.Persistence;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class RepoFiller {

    public static void main(String args[]) {
        // Configuration must be loaded before the Spring context is built from the classpath
        // definition.
        DeployItConfiguration.loadForUse();
        ConfigurableApplicationContext ctx = new FileSystemXmlApplicationContext("classpath:/spring/ad-cli-context.xml");
        RepoFiller filler = new RepoFiller();

        try {
            System.out.println("Trying to create the database.");
            filler.initializeDB();
            System.out.println("Success, database created.");
        } catch (Exception exc) {
            exc.printStackTrace();
            // A failed database setup ends the process with status 1 before the interpreter is
            // fetched.
            System.exit(1);
        }

        Interpreter interpreter = (Interpreter) ctx.getBean("interpreter");
        interpreter.afterPropertiesSet();
        // With no arguments a bundled script is run. Otherwise only the first argument is read as
        // a file path.
        if (args.length == 0) {
            filler.fill(interpreter);
        } else {
            File input = new File(args[0]);
            interpreter.interpret(input);
        }
        // Closing the repository's connections lets an HSQLDB file database (shutdown=true) write what the
        // script did before the JVM ends.
        ctx.close();

    }

    private DeployItConfiguration configuration = DeployItConfiguration.loadForUse();

    /**
     * Create the database, if necessary.
     */
    private void initializeDB() {
        // Creating the factory with the creational properties is what triggers database creation;
        // closing it releases its connections.
        Persistence.createEntityManagerFactory("ad-repository", configuration.getCreationalJPAProperties()).close();
    }

    private void fill(Interpreter interpreter) {
        // The resource name is relative to this class's package.
        InputStream is = this.getClass().getResourceAsStream("vanilla_on_vmware1.adv2");
        interpreter.interpret(is);
    }
}
