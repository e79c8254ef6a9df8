/*
 * Runs an interactive console wizard that fills a SetupContext with server settings, saves it, and
 * then carries out the file and database work the answers asked for. run drives the order. It
 * first offers to load an existing configuration, or, on a first run of a non-enterprise release,
 * shows a license that must be accepted. Then it takes either a simple path that fills in defaults
 * or a detailed path that asks about security, SSL, HTTP, database and repository settings. Each
 * ask method offers the context's current value as the prompt default and writes the answer back,
 * so the context is the only state the steps share. Nothing is saved until reviewAndConfirm
 * returns true, and all input passes through read over one stdin reader.
 */
package com.lanvelor.ad.setup;

import com.lanvelor.ad.DeployItConfiguration;
import com.lanvelor.ad.ReleaseInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.persistence.Persistence;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * Holds no settings of its own: every method takes the SetupContext it reads from and writes to,
 * and the only field is the shared input reader.
 */
public class Setup {

    // Default values used by the setup
    private static final String DEFAULT_HTTP_SERVER = "localhost";

    /**
     * Stored by the simple path whatever the SSL flag, because that path never asks about SSL.
     */
    private static final int DEFAULT_HTTP_PORT = 4516;

    /**
     * Offered instead of the plain port when the context has SSL on and no port stored yet.
     */
    private static final int DEFAULT_HTTPS_PORT = 4517;

    /**
     * For both thread counts, a stored value of 0 means "not set" and is replaced by these
     * defaults in upgradeConfigurationWithDefaultValues and in the thread prompts.
     */
    private static final int DEFAULT_MAX_THREADS = 24;

    private static final int DEFAULT_MIN_THREADS = 3;

    private static final String DEFAULT_ADMIN_GROUP_NAME = "DEPLOYIT_ADMINS";

    /**
     * Both path defaults are relative, so java.io.File resolves them against the working directory
     * of the JVM that runs the setup.
     */
    private static final String DEFAULT_APPLICATION_TO_DEPLOY_PATH = "importablePackages";

    private static final String DEFAULT_APPLICATIONREPOSITORY = "data";

    /**
     * read compares this against the trimmed input with equals, so "exitsetup " exits but
     * "EXITSETUP" is taken as an ordinary answer.
     */
    private static final String EXITSETUP_KEYWORD = "exitsetup";

    // One reader for every prompt, so that answers typed ahead or piped in are kept for the next ones
    private final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Command-line arguments are ignored; every setting comes from prompts.
     */
    public static void main(String[] args) {
        Setup setup = new Setup();
        setup.run();
    }

    private void run() {

        System.out.println("\nWelcome to the Deployit setup.");
        System.out.println("You can always exit by typing 'exitsetup'.");
        System.out
                .println("To re-run this setup and make changes to the Deployit server configuration you can run deployit.cmd -setup on Windows or deployit.sh -setup on Unix.");

        // A fresh context; context.exists() below decides whether the edit question is offered at
        // all.
        SetupContext context = new SetupContext();

        // Indicates if we are editing an existing configuration
        boolean editingExistingConfiguration = false;

        // When a configuration exists but the user declines to edit it, the else branch is
        // skipped, so no license is shown and the context is never loaded: the run starts from an
        // empty context.
        if (context.exists()) {

            if (askDoYouWantToEditTheExistingConfiguration(context)) {
                // we are editing an existing configuration, load current
                // config from file
                context.load();
                editingExistingConfiguration = true;
            }

        } else if (!ReleaseInfo.getReleaseInfo().isEnterpriseEdition()) {

            if (!showPersonalEditionLicenseAndAskToAgree()) {
                System.out
                        .println("You have not agreed to the Deployit Personal Edition License, exiting...");
                System.exit(1);
            } else {
                System.out
                        .println("Thank you for accepting the license agreement.");
            }

        }

        // Default is yes, so pressing enter takes the simple path, which asks only about database
        // initialization and the repository.
        if (askDoYouWantToUseTheSimpleSetup()) {

            if (!editingExistingConfiguration) {
                // set default values
                useDefaultValues(context);
            } else {
                // Only upgrade with the default values
                // when no value is set for them.
                upgradeConfigurationWithDefaultValues(context);
            }

            // Its return value is not needed here; the answer is kept in the context and read
            // again after the review.
            askToInitializeDatabase(context);

            // Exactly one repository question is asked, chosen by whether the configured directory
            // already exists on disk.
            if (context.doesApplicationRepositoryExist()) {
                askToRemoveApplicationRepositoryContents(context);
            } else {
                askToCreateApplicationRepository(context);
            }

        } else {

            // Only show the security and SSL questions when
            // this is deployit enterprise edition
            ReleaseInfo releaseInfo = ReleaseInfo.getReleaseInfo();
            // On other editions the secured and SSL flags are never asked, so they keep whatever
            // the context holds.
            if (releaseInfo.isEnterpriseEdition()) {
                // The LDAP questions are asked only when security is switched on, and each
                // overwrites the matching context value.
                if (askToEnableSecurity(context)) {
                    askForLdapHost(context);
                    askForLdapPort(context);
                    askForLdapBaseDn(context);
                    askForLdapConnectDn(context);
                    askForLdapConnectPassword(context);
                    askForLdapGroupSearchFilter(context);
                    askForAdministratorGroup(context);
                }

                // With SSL on, a yes to key generation stores fixed keystore settings, and a no
                // asks for an existing keystore's path and passwords.
                if (askToEnableSsl(context)) {
                    if (askToGenerateKeys(context)) {
                        setDefaultKeyStoreSettings(context);
                    } else {
                        askKeyStoreSettings(context);
                    }

                }

            }

            // The HTTP questions come after the SSL answer because the default port offered in
            // askHttpPortForJetty depends on context.isSsl().
            askHttpServerNameForJetty(context);
            askHttpPortForJetty(context);
            askMinimumAmountOfThreads(context);
            askMaximumAmountOfThreads(context);

            // The type must be chosen first: the driver class, dialect, example URL and default
            // username used by the next questions are all derived from it.
            askWhatTypeOfDatabase(context);
            askConnectionInfoForDatabase(context);
            askUsernameForDatabase(context);
            askPasswordForDatabase(context);

            // Schema generation is offered only when the user declines to let the setup initialize
            // the database itself.
            if (!askToInitializeDatabase(context))
            {
                if (askToGenerateSchema(context)) {
                    askForPathForGeneratedSchemaFile(context);
                } 
            }

            askApplicationToDeployPath(context);
            // The repository path must be set before the existence check below, which looks at
            // this value.
            askApplicationRepositoryPath(context);

            if (!context.doesApplicationRepositoryExist()) {
                askToCreateApplicationRepository(context);
            } else {
                askToRemoveApplicationRepositoryContents(context);
            }

        }

        // Confirm the input and finish the setup
        if (reviewAndConfirm(context)) {
            System.out.println("Saving to " + context.getLocation());
            // Saving comes first, so the configuration file is written even if keystore, database
            // or file steps below fail or only warn.
            context.save();
            System.out.println("Configuration saved.");

            if (context.isGenerateKeyStore()) {
                generateKeyStore(context);
            }

            // The driver is checked again because the review only warns about a missing driver and
            // does not stop the save.
            if (context.isInitializeDatabase()) {
                if (context.isDatabaseDriverAvailable()) {
                    initializeDatabase(context);
                } else {
                    System.out.println("Skipping datbase initialization.");
                }
            }

            // Removal runs before schema copy and directory creation; removeDirectoryContent keeps
            // the directory itself.
            if (context.shouldApplicationRepositoryContentsBeRemoved()) {
                removeApplicationRepositoryContents(context);
            }

            if (context.isGenerateSchema()) {
                copyDatabaseSchema(context);
            }

            if (context.isCreateApplicationRepository()) {
                createApplicationRepositoryDirectory(context);
            }

            System.out
                    .println("You can now start your Deployit server by executing the command deployit.cmd on Windows or deployit.sh on Unix.");
            System.out
                    .println("Note: If your Deployit server is running please restart it.");

            System.out.println("Finished setup.");
        } else {
            System.out.println("Aborting setup.");
        }
    }

    /**
     * Returns true only on an explicit yes. The first read waits for enter, then the license text
     * comes from the classpath resource license.txt and is echoed one byte at a time.
     */
    private boolean showPersonalEditionLicenseAndAskToAgree() {
        printEmptyLine();
        System.out
                .println("To start using Deployit Personal Edition you must first read and agree to the license agreement.");
        System.out.println("Press <enter> to continue.");
        read();

        // Show the license, pausing every 25 lines
        ClassPathResource licenseResource = new ClassPathResource("license.txt");
        try {
            InputStream licenseInputStream = licenseResource.getInputStream();
            int c;
            int lines = 0;
            // Counts '\n' bytes only, so a CRLF line ending counts as one line.
            while ((c = licenseInputStream.read()) != -1) {
                if (c == '\n') {
                    lines++;
                }
                System.out.print((char) c);
                // The counter is reset after each pause, so the reader is stopped after every 25
                // lines; typing the exit keyword at a pause ends the program.
                if (lines == 25) {
                    System.out.println("\n---press enter for more---");
                    read();
                    lines = 0;
                }
            }
        } catch (IOException ioe) {
            System.out.println("Unable to read from resource input "
                    + licenseResource + ", message:" + ioe.getMessage());
            // An unreadable license is fatal, since the user can then never agree to it.
            System.exit(1);
        }

        String agreeAnswer = null;
        // Loops until yes or no in any case; with an empty default, pressing enter returns "" and
        // the question is shown again.
        while (!"yes".equalsIgnoreCase(agreeAnswer)
                && !"no".equalsIgnoreCase(agreeAnswer)) {
            System.out
                    .println("Please answer with \"yes\" to agree with the license and continue or \"no\" to disagree and exit Deployit.");
            // determinePrompt("") gives the prompt "[]: ", because only null produces the bare ":
            // ".
            agreeAnswer = getStringResponse("");
        }

        return "yes".equalsIgnoreCase(agreeAnswer);

    }

    /**
     * Used on the simple path when editing: only zero thread counts are filled, so a stored
     * minimum of 5 stays 5 while 0 becomes 3; every other loaded value is left as it was.
     */
    private void upgradeConfigurationWithDefaultValues(SetupContext context) {

        if (context.getMinThreads() == 0) {
            context.setMinThreads(DEFAULT_MIN_THREADS);
        }

        if (context.getMaxThreads() == 0) {
            context.setMaxThreads(DEFAULT_MAX_THREADS);
        }

    }

    private void askMinimumAmountOfThreads(SetupContext context) {
        printEmptyLine();
        System.out
                .println("Enter the minimum number of threads the HTTP server should use (recommended: 3 per client, so 3 for single user usage)");

        // A stored 8 is offered as "[8]: ", while an unset 0 is offered as the default of 3.
        int suppliedMinThreads = context.getMinThreads() == 0 ? DEFAULT_MIN_THREADS
                : context.getMinThreads();
        context.setMinThreads(getValidIntegerResponse(suppliedMinThreads));
    }

    private void askMaximumAmountOfThreads(SetupContext context) {
        printEmptyLine();
        System.out
                .println("Enter the maximum number of threads the HTTP server should use (recommended :3 per client, so 24 for 8 concurrent users)");

        // Same rule as the minimum: 0 is offered as 24, and any stored positive value is offered
        // unchanged.
        int suppliedMaxThreads = context.getMaxThreads() == 0 ? DEFAULT_MAX_THREADS
                : context.getMaxThreads();
        context.setMaxThreads(getValidIntegerResponse(suppliedMaxThreads));

    }

    /**
     * Default is no, so contents are removed only after an explicit yes here and again at the
     * final review.
     */
    private void askToRemoveApplicationRepositoryContents(SetupContext context) {
        printEmptyLine();
        System.out
                .println("Would you like to remove the application repository contents at "
                        + context.getApplicationRepositoryPath());
        System.out.println("Options are yes or no.");
        context.setRemoveApplicationRepositoryContents(getBooleanResponse(false));
    }

    /**
     * Overwrites every listed field, including any loaded ones. Driver, dialect, URL and username
     * are all derived from the HSQLDB type through SetupDatabaseType, and the password is set to
     * the empty string rather than left null.
     */
    private void useDefaultValues(SetupContext context) {
        context.setDatabaseType(SetupDatabaseType.HSQLDB);
        context.setDatabaseDriverClass(SetupDatabaseType
                .getDefaultDatabaseDriverClass(context.getDatabaseType()));
        context.setHibernateDialect(SetupDatabaseType.getHibernateDialect(context.getDatabaseType()));
        context.setDatabaseURL(SetupDatabaseType.getDefaultConnectionURL(context
                .getDatabaseType()));
        context.setDatabaseUsername(SetupDatabaseType
                .getDefaultUsername(context.getDatabaseType()));
        context.setDatabasePassword("");
        context.setApplicationRepositoryPath(DEFAULT_APPLICATIONREPOSITORY);
        context.setHttpPort(DEFAULT_HTTP_PORT);
        context.setHttpServerName(DEFAULT_HTTP_SERVER);
        context.setApplicationToDeployPath(DEFAULT_APPLICATION_TO_DEPLOY_PATH);
        context.setMinThreads(DEFAULT_MIN_THREADS);
        context.setMaxThreads(DEFAULT_MAX_THREADS);

    }

    private boolean askDoYouWantToUseTheSimpleSetup() {
        printEmptyLine();
        System.out.println("Do you want to use the simple setup?");
        System.out
                .println("Default values are used for all properties. To make changes to the default properties, please answer no.");
        System.out.println("Options are yes or no.");
        // Default yes; any answer other than yes, no or empty asks again.
        return getBooleanResponse(true);
    }

    private boolean askToEnableSecurity(SetupContext context) {
        printEmptyLine();
        System.out.println("Would you like to enable security?");
        System.out.println("Options are yes or no.");
        // A new configuration is offered "no"; otherwise the stored flag is offered, and the
        // answer is both stored and returned.
        boolean suppliedSecured = context.isNewConfiguration() ? false
                : context.isSecured();
        context.setSecured(getBooleanResponse(suppliedSecured));
        return context.isSecured();
    }

    private boolean askToEnableSsl(SetupContext context) {
        printEmptyLine();
        System.out.println("Would you like to enable SSL?");
        System.out.println("Options are yes or no.");
        // For a new configuration the default follows the security answer just given: security yes
        // gives the prompt "[yes]: ". Otherwise the stored SSL flag is offered.
        boolean suppliedSsl = context.isNewConfiguration() ? context.isSecured()
                : context.isSsl();
        context.setSsl(getBooleanResponse(suppliedSsl));
        return context.isSsl();
    }

    private void askForLdapHost(SetupContext context) {
        printEmptyLine();
        System.out.println("Enter host name for ldap server");
        // getStringResponse replaces an empty answer with the offered value, so this field cannot
        // be cleared by pressing enter; the stored host wins over the example placeholder.
        context.setLdapHost(getStringResponse(context.getLdapHost() != null ? context.getLdapHost() : "ldap.mycompany.example"));

    }

    private void askForLdapPort(SetupContext context) {
        printEmptyLine();
        System.out.println("Enter port number for ldap server");
        // 389 is the standard LDAP port. A stored 0 counts as unset, and getValidIntegerResponse
        // accepts only positive numbers.
        int defaultLdapPort = 389;
        int suppliedPort = context.getLdapPort() == 0 ? defaultLdapPort : context.getLdapPort();
        context.setLdapPort(getValidIntegerResponse(suppliedPort));
    }

    private void askForLdapBaseDn(SetupContext context) {
        printEmptyLine();
        System.out.println("Enter base DN for ldap server");
        // The stored DN is offered when present, else a sample value; any non-empty text is
        // accepted without checking its syntax.
        context.setLdapBaseDn(getStringResponse(context.getLdapBaseDn() != null ? context.getLdapBaseDn() : "o=examplecorp,c=nl"));
    }

    private void askForLdapConnectDn(SetupContext context) {
        printEmptyLine();
        System.out.println("Enter connection DN for ldap server");
        context.setLdapConnectDn(getStringResponse(context.getLdapConnectDn() != null ? context.getLdapConnectDn() : "cn=Manager,o=examplecorp,c=nl"));
    }

    private void askForLdapConnectPassword(SetupContext context) {
        printEmptyLine();
        System.out.println("Enter connection password for ldap server?");
        // The answer is stored as typed and later printed in plain text by reviewAndConfirm.
        context.setLdapConnectPassword(getStringResponse(context.getLdapConnectPassword() != null ? context.getLdapConnectPassword() : "secret"));
    }

    private void askForLdapGroupSearchFilter(SetupContext context) {
        printEmptyLine();
        System.out.println("Enter the ldap group search filter?");
        // The "{0}" in the sample filter is kept literally in the stored value; this class does
        // not substitute it.
        context.setLdapGroupSearchFilter(getStringResponse(context.getLdapGroupSearchFilter() != null ? context.getLdapGroupSearchFilter() : "uniqueMember={0}"));
    }

    private void askForAdministratorGroup(SetupContext context) {
        printEmptyLine();
        System.out.println("Enter the Administrator group name?");
        // Falls back to DEFAULT_ADMIN_GROUP_NAME only when no group name is stored.
        context.setAdministratorGroupName(getStringResponse(context.getAdministratorGroupName() != null ? context.getAdministratorGroupName() : DEFAULT_ADMIN_GROUP_NAME));
    }

    private boolean askToGenerateKeys(SetupContext context) {
        printEmptyLine();
        System.out.println("Would you like Deployit to generate a keystore with a self-signed certificate for you?");
        System.out.println("N.B.: Self-signed certificates do not work correctly with some versions of the Flash Player and some browsers!");

        System.out.println("Options are yes or no.");
        // A new configuration defaults to generating keys; an existing one offers its stored
        // choice. The run method later calls generateKeyStore from this flag.
        boolean suppliedGenerateKeys = context.isNewConfiguration() ? true : context.isGenerateKeyStore();
        context.setGenerateKeyStore(getBooleanResponse(suppliedGenerateKeys));
        return context.isGenerateKeyStore();
    }

    private void setDefaultKeyStoreSettings(SetupContext context) {
        // Fixed values with a relative path, passed to keytool by generateKeyStore after the save;
        // they overwrite any stored keystore settings.
        context.setKeyStorePath("keystore.jks");
        context.setKeyStorePassword("storesecret");
        context.setKeyStoreKeyPassword("keysecret");
    }

    private void askKeyStoreSettings(SetupContext context) {
        printEmptyLine();
        System.out.println("What is the path to the keystore?");
        // A new configuration is offered "[]", so pressing enter stores an empty string; an
        // existing one offers its stored value, which an empty answer keeps.
        String suppliedKeyStorePath = context.isNewConfiguration() ? "" : context.getKeyStorePath();
        context.setKeyStorePath(getStringResponse(suppliedKeyStorePath));
        printEmptyLine();
        System.out.println("What is the password to the keystore?");
        String suppliedKeyStorePassword = context.isNewConfiguration() ? "" : context.getKeyStorePassword();
        context.setKeyStorePassword(getStringResponse(suppliedKeyStorePassword));
        printEmptyLine();
        System.out.println("What is the password to the key in the keystore?");
        String suppliedKeyStoreKeyPassword = context.isNewConfiguration() ? "" : context.getKeyStoreKeyPassword();
        context.setKeyStoreKeyPassword(getStringResponse(suppliedKeyStoreKeyPassword));
    }
    
    private void askHttpServerNameForJetty(SetupContext context) {
        printEmptyLine();
        System.out.println("What http server name?");
        // The literal "localhost" equals DEFAULT_HTTP_SERVER, so both paths produce the same
        // default.
        context.setHttpServerName(getStringResponse(context.getHttpServerName() != null ? context.getHttpServerName() : "localhost"));
    }

    private void askHttpPortForJetty(SetupContext context) {
        printEmptyLine();
        System.out.println("What http port number would you like the server to listen on?");
        // The default follows the SSL flag: 4517 with SSL, 4516 otherwise. It is used only when no
        // port is stored yet.
        int defaultPort = context.isSsl() ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
        int suppliedPort = context.getHttpPort() == 0 ? defaultPort : context.getHttpPort();
        context.setHttpPort(getValidIntegerResponse(suppliedPort));
    }

    private void createApplicationRepositoryDirectory(SetupContext context) {
        File appRepoDir = new File(context.getApplicationRepositoryPath());
        // File.mkdir creates only the last path element, so a missing parent makes it fail; that
        // is reported as a warning and the setup still finishes.
        if (appRepoDir.mkdir()) {
            System.out.println("Application repository "
                    + context.getApplicationRepositoryPath() + " created.");
        } else {
            System.err.println("WARNING: Could not create directory "
                    + context.getApplicationRepositoryPath());
        }
    }

    private void askToCreateApplicationRepository(SetupContext context) {
        printEmptyLine();
        System.out.println("Application repository "
                + context.getApplicationRepositoryPath()
                + " does not exist. Do you want Deployit to create it for you?");
        System.out.println("Options are yes or no.");
        // Default is yes, so pressing enter asks for the directory to be created after the save.
        context.setCreateApplicationRepository(getBooleanResponse(true));
    }

    private void removeApplicationRepositoryContents(SetupContext context) {
        String repositoryPath = context.getApplicationRepositoryPath();
        System.out
                .println("Removing all contents of application repository at "
                        + repositoryPath);
        removeDirectoryContent(repositoryPath);
    }

    /**
     * Deletes each entry under the path but keeps the directory itself; a path that does not exist
     * is skipped silently.
     */
    private void removeDirectoryContent(String repositoryPath) {
        File file = new File(repositoryPath);
        if (file.exists()) {
            File[] allFiles = file.listFiles();
            for (File fileInPath : allFiles) {
                recursivelyDelete(fileInPath);
                System.out.println("Deleted " + fileInPath.getName());
            }
        }
    }

    // Delete the given file, or the given directory with everything in it
    private void recursivelyDelete(File f) {
        // Children are removed first because File.delete removes only empty directories; an entry
        // that no longer exists is skipped.
        if ((f.exists()) && (f.isFile())) {
            f.delete();
        } else if ((f.exists()) && (f.isDirectory())) {
            File[] allFiles = f.listFiles();
            for (File fileInPath : allFiles) {
                recursivelyDelete(fileInPath);
            }
            f.delete();
        }
    }

    private void askApplicationRepositoryPath(SetupContext context) {
        printEmptyLine();
        System.out
                .println("Where would you like Deployit to store imported applications?");
        // The default is applied only when no path is stored; getValidNotEmptyStringResponse then
        // rejects an empty result.
        String suppliedApplicationRepositoryPath = context
                .getApplicationRepositoryPath() == null ? DEFAULT_APPLICATIONREPOSITORY
                : context.getApplicationRepositoryPath();
        context.setApplicationRepositoryPath(getValidNotEmptyStringResponse(suppliedApplicationRepositoryPath));
    }

    private void askApplicationToDeployPath(SetupContext context) {
        printEmptyLine();
        System.out.println("Where would you like Deployit to import applications from?");
        String suppliedApplicationImportPath = context.getApplicationToDeployPath() == null ? DEFAULT_APPLICATION_TO_DEPLOY_PATH
                : context.getApplicationToDeployPath();
        // Same pattern as the repository path: the stored value or the relative default is
        // offered, and an empty answer is never stored.
        context.setApplicationToDeployPath(getValidNotEmptyStringResponse(suppliedApplicationImportPath));
    }

    private boolean askDoYouWantToEditTheExistingConfiguration(
            SetupContext context) {
        printEmptyLine();
        System.out
                .println("An existing configuration was found. Do you want to edit it?");
        System.out
                .println("Options are yes or no. (selecting no will create an empty configuration)");

        // Default yes keeps the old configuration; a no only means run never calls context.load().
        boolean useOldConfig = getBooleanResponse(true);

        if (useOldConfig == true) {
            System.out.println("Editing the exisiting configuration.");
        } else {
            System.out.println("Starting configuration from scratch.");
        }

        return useOldConfig;

    }

    private boolean askToGenerateSchema(SetupContext context) {
        printEmptyLine();
        System.out.println("Would you like Deployit to generate a schema for "
                + context.getDatabaseType() + "?");
        System.out.println("Options are yes or no.");
        // A new configuration is offered yes and an existing one no, whatever was stored before;
        // the answer is also returned so run can ask for a target directory.
        if (context.isNewConfiguration())
        {
            context.setGenerateSchema(getBooleanResponse(true));    
        } else {
            context.setGenerateSchema(getBooleanResponse(false));    
        }
        
        if (context.isGenerateSchema()) {
            System.out.println("Deployit will generate a schema.");
        } else {
            System.out.println("Deployit will NOT generate a schema.");
        }
        return context.isGenerateSchema();
    }

    private void askForPathForGeneratedSchemaFile(SetupContext context) {
        printEmptyLine();
        System.out.println("In which directory would you like Deployit to place the schema for " + context.getDatabaseType() + "?");
        System.out.println("Examples are; on Unix /home/jdoe/deployitschema/, on Windows C:\\deployitschema\\");
        // No default is offered (prompt ": "), so a non-empty path must be typed. The directory is
        // not checked here, and a bad path surfaces later as a warning from
        // copyDatabaseSchemaFile.
        context.setGeneratedSchemaPath(getValidNotEmptyStringResponse(null));
        System.out.println("Deployit will store the schema's in the directory " + context.getGeneratedSchemaPath());
    }


    private boolean askToInitializeDatabase(SetupContext context) {
        printEmptyLine();
        System.out.println("Do you want Deployit to initialize the database?");
        System.out.println("Options are yes or no.");
        // Yes is offered only for a new configuration using HSQLDB; for example, a new
        // configuration with oracle is offered "[no]". The && stops before getDatabaseType() when
        // the configuration is not new.
        if (context.isNewConfiguration() && context.getDatabaseType().equals(SetupDatabaseType.HSQLDB))
        {
            context.setInitializeDatabase(getBooleanResponse(true));    
        } else {
            context.setInitializeDatabase(getBooleanResponse(false));    
        }
        
        if (context.isInitializeDatabase()) {
            System.out.println("Deployit will initialize the database.");
        } else {
            System.out.println("Deployit will NOT initialize the database.");
        }
        return context.isInitializeDatabase();
    }

    /**
     * Declared with DeployItConfiguration, to which the SetupContext passed by run is assignable.
     * A null password is offered as "", and an empty answer keeps whatever password is already
     * stored.
     */
    private void askPasswordForDatabase(DeployItConfiguration context) {
        printEmptyLine();
        System.out.println("Supply the password for the "
                + context.getDatabaseType() + " database? (can be empty)");
        context.setDatabasePassword(getStringResponse(context
                .getDatabasePassword() == null ? "" : context
                .getDatabasePassword()));
        // Safe to call equals: the default above is never null, and read never returns null to its
        // callers.
        if (context.getDatabasePassword().equals("")) {
            System.out.println("Password is not set.");
        } else {
            System.out.println("Password is set.");
        }

    }

    private void askUsernameForDatabase(DeployItConfiguration context) {
        printEmptyLine();
        System.out.println("Supply the username for the "
                + context.getDatabaseType() + " database? (can be empty)");
        // A stored username wins over the type's default username, even when the type was changed
        // in this same run.
        context.setDatabaseUsername(getStringResponse(context
                .getDatabaseUsername() == null ? SetupDatabaseType
                .getDefaultUsername(context.getDatabaseType()) : context
                .getDatabaseUsername()));
        if (context.getDatabaseUsername().equals("")) {
            System.out.println("Username is not set.");
        } else {
            System.out.println("Username is set to "
                    + context.getDatabaseUsername());
        }
    }

    private void askConnectionInfoForDatabase(DeployItConfiguration context) {
        printEmptyLine();
        System.out.println("Supply the connection URL for the "
                + context.getDatabaseType() + " database?");
        System.out
                .println("Example; "
                        + SetupDatabaseType.getExampleConnectionURL(context
                                .getDatabaseType()));
        // A stored URL likewise wins over the type's default URL, so after switching type the old
        // URL is still offered, with the printed example as a guide.
        context.setDatabaseURL(getValidNotEmptyStringResponse(context
                .getDatabaseURL() == null ? SetupDatabaseType
                .getDefaultConnectionURL(context.getDatabaseType()) : context
                .getDatabaseURL()));
        System.out
                .println("Chosen connection URL is set to "
                        + context.getDatabaseURL());
    }

    private void askWhatTypeOfDatabase(DeployItConfiguration context) {

        printEmptyLine();

        System.out.println("What type of database would you like to use?");
        System.out.println("Options are oracle, mysql, hsqldb, and db2.");
        // The current type's toString is offered as the default, and a new configuration is
        // offered "hsqldb"; getValidEnumResponse upper-cases the answer before matching the enum.
        context.setDatabaseType(getValidEnumResponse(
                context.getDatabaseType() == null ? "hsqldb" : context
                        .getDatabaseType().toString(), SetupDatabaseType.class));
        // The driver class and dialect are always re-derived from the chosen type, overwriting any
        // stored values.
        context.setDatabaseDriverClass(SetupDatabaseType
                .getDefaultDatabaseDriverClass(context.getDatabaseType()));
        context.setHibernateDialect(SetupDatabaseType.getHibernateDialect(context
                .getDatabaseType()));
        System.out.println("Chosen Database is set to "
                + context.getDatabaseType());
    }

    /**
     * Prints every setting about to be saved and returns the user's answer, defaulting to yes.
     * Warnings go to stderr and do not block saving.
     */
    private boolean reviewAndConfirm(SetupContext context) {
        printEmptyLine();
        System.out
                .println("Do you agree with the following settings for Deployit and would you like to save them?");
        System.out.println("Changes will be saved in deployit.conf");
        System.out.println("\tSecurity will be "
                + (context.isSecured() ? "enabled" : "disabled"));
        if (context.isSecured()) {
            System.out.println("\tLDAP server Host is " + context.getLdapHost());
            System.out.println("\tLDAP BaseDN is " + context.getLdapBaseDn());
            System.out.println("\tLDAP Server Port is " + context.getLdapPort());
            System.out.println("\tLDAP ConnectDN is " + context.getLdapConnectDn());
            System.out.println("\tLDAP Server password is " + context.getLdapConnectPassword());
        }
        System.out.println("\tSSL will be "
                + (context.isSsl() ? "enabled" : "disabled"));
        if (context.isSsl()) {
            if (context.isGenerateKeyStore()) {
                System.out.println("\tKeystore will be generated");
            } else {
                System.out.println("\tKeystore path is " + context.getKeyStorePath());
                System.out.println("\tKeystore password is " + context.getKeyStorePassword());
                System.out.println("\tKeystore key password is " + context.getKeyStoreKeyPassword());
            }
        }
        System.out.println("\tHTTP server name is " + context.getHttpServerName());
        System.out.println("\tHTTP port is " + context.getHttpPort());
        System.out.println("\tHTTP server will use a minimum of " + context.getMinThreads() + " and a maximum of " + context.getMaxThreads() + " threads");
        System.out.println("\tDatabase type is " + context.getDatabaseType());
        System.out.println("\tDatabase URL is " + context.getDatabaseURL());
        if (StringUtils.isNotBlank(context.getDatabaseUsername())) {
            System.out.println("\tDatabase username is " + context.getDatabaseUsername());
        }
        if (StringUtils.isNotBlank(context.getDatabasePassword())) {
            System.out.println("\tDatabase password is " + context.getDatabasePassword());
        }
        System.out.println("\tDatabase driver class (value is derived) is " + context.getDatabaseDriverClass());
        // The same driver check decides at 170 whether initialization actually runs after the
        // save.
        if (!context.isDatabaseDriverAvailable()) {
        System.err.println("\t\tWARNING: Database Driver could not be loaded!");
        System.err.println("\t\tPlease copy the database driver to the <DEPLOYIT_HOME>/lib directory and restart setup.");
        }
        if (context.isInitializeDatabase()) {
            if (context.isDatabaseDriverAvailable()) { 
                System.out.println("\tDatabase will be initialized");
            } else {
                System.err.println("\tCannot initialize the database. Restart setup after supplying the database driver on the classpath.");
            }
        }
        if (context.isGenerateSchema()) {
            System.out.println("\tDatabase schema will be stored in the directory " + context.getGeneratedSchemaPath());
        }
        System.out.println("\tApplication repository is " + context.getApplicationRepositoryPath());
        if (context.isCreateApplicationRepository()) {
            System.out.println("\tApplication repository " + context.getApplicationRepositoryPath() + " will be created.");
        }

        // The flag comes from askToRemoveApplicationRepositoryContents, which is asked only when
        // the directory already exists.
        if (context.shouldApplicationRepositoryContentsBeRemoved()) {
            System.out.println("\tApplication repository contents will be removed.");
        }

        System.out.println("\tApplication import location is " + context.getApplicationToDeployPath());

        return getBooleanResponse(true);
    }

    // Generates a keystore with a self-signed certificate by running the external keytool
    private void generateKeyStore(SetupContext context) {

        String keyAlgorithm = "RSA";
        String keyStoreKeyAlias = "jetty";
        String dname = "CN=localhost,O=Deployit,C=NL";

        try {
            File keyStoreFile = new File(context.getKeyStorePath());
            // The old file is removed first so keytool writes a new store rather than finding the
            // alias already present in an existing one.
            if (keyStoreFile.exists()) {
                System.out.println("Existing keystore " + context.getKeyStorePath() + " deleted.");
                keyStoreFile.delete();
            }

            System.out.println("Generating keystore...");

            // The certificate is valid for 366 days, under the fixed alias "jetty" and a fixed
            // distinguished name. Both passwords come from the context. The store type is JKS,
            // since keytool ignores a key password of its default type, PKCS12.
            String[] keytoolArgs = new String[] { "keytool", "-genkey", "-keyalg", keyAlgorithm, "-storetype", "JKS", "-keystore", context.getKeyStorePath(), "-storepass",
                    context.getKeyStorePassword(), "-alias", keyStoreKeyAlias, "-keypass", context.getKeyStoreKeyPassword(), "-validity", "366", "-dname", dname };

            // The argument array form starts keytool without a shell, so paths and passwords
            // containing spaces are passed as single arguments; keytool must be found on the
            // process PATH.
            Process p = Runtime.getRuntime().exec(keytoolArgs);
            // Both output streams are drained on their own threads so keytool cannot block on a
            // full pipe while waitFor waits for it.
            Thread outputThread = new Thread(new InputStreamToOutputStream(p.getInputStream(), System.out));
            outputThread.start();
            Thread errorThread = new Thread(new InputStreamToOutputStream(p.getErrorStream(), System.err));
            errorThread.start();
            int exitValue;
            try {
                // An interrupt is turned into an IOException so that a single catch reports every
                // failure, including a non-zero exit status, as a warning.
                exitValue = p.waitFor();
            } catch (InterruptedException exc) {
                throw new IOException(exc.toString());
            }
            if (exitValue != 0) {
                throw new IOException("keytool exited with status code " + exitValue);
            }
            System.out.println("Keystore generated.");
        } catch (IOException exc) {
            System.err.println("WARNING: Could not generate keystore keystore.jks: " + exc.toString());
        }
    }

    /**
     * Copies one stream to another until the end of input on its own thread; a read or write error
     * just ends the thread. Neither stream is closed here.
     */
    private static class InputStreamToOutputStream implements Runnable {

        private InputStream in;
        private OutputStream out;

        public InputStreamToOutputStream(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        public void run() {
            try {
                IOUtils.copy(in, out);
            } catch (IOException ignore) {
                return;
            }
        }
    }

    /**
     * Builds an EntityManagerFactory for the "ad-repository" unit from the context's properties
     * and closes it at once; any database work happens while the factory is built, as those
     * properties direct. Exceptions are not caught, so they end run after the save.
     */
    private void initializeDatabase(SetupContext context) {
        System.out.println("Initializing database...");
        Persistence.createEntityManagerFactory("ad-repository", context.getCreationalJPAProperties()).close();
        System.out.println("Database initialized.");
    }

    private void copyDatabaseSchema(SetupContext context) {
        // The returned name selects two classpath files: a name n maps to
        // schemas/ad_n_schema_create.sql and schemas/ad_n_schema_drop.sql.
        String schemaname = SetupDatabaseType.getDatabaseJPAConfiguration(context.getDatabaseType());

        Resource createSchemaResource = new ClassPathResource("schemas/ad_" + schemaname + "_schema_create.sql");
        Resource dropSchemaResource = new ClassPathResource("schemas/ad_" + schemaname + "_schema_drop.sql");

        // Each file is copied on its own, so a failure on the create script does not stop the drop
        // script from being tried.
        copyDatabaseSchemaFile(context, createSchemaResource);
        copyDatabaseSchemaFile(context, dropSchemaResource);
    }

    private void copyDatabaseSchemaFile(SetupContext context, Resource schema) {
        // The target keeps the resource's own file name inside the directory chosen in
        // askForPathForGeneratedSchemaFile; an existing file of that name is overwritten.
        File schemaFile = new File(context.getGeneratedSchemaPath(), schema.getFilename());
        try {
            InputStream schemaIn = schema.getInputStream();
            try {
                // The nested finally blocks close the output and then the input even when the copy
                // fails; IOUtils.closeQuietly ignores errors while closing.
                FileOutputStream schemaOut = new FileOutputStream(schemaFile);
                try {
                    IOUtils.copy(schemaIn, schemaOut);
                } finally {
                    IOUtils.closeQuietly(schemaOut);
                }
            } finally {
                IOUtils.closeQuietly(schemaIn);
            }
            System.out.println("Generated schema file " + schemaFile);
        } catch (IOException exc) {
            System.err.println("WARNING: Could not write schema file to " + schemaFile + ": " + exc.toString());
        }
    }

    private void printEmptyLine() {
        System.out.println("");
    }

    /**
     * Every prompt goes through here. Typing exactly "exitsetup" (case-sensitive, after trimming)
     * at any prompt, or the end of the input, ends the program with status 1, including the license pauses.
     */
    private String read() {
        try {
            String value = stdin.readLine();
            if (value == null || EXITSETUP_KEYWORD.equals(value.trim())) {
                System.out.println("Exiting setup.");
                System.exit(1);
            }
            // Answers are returned trimmed, so callers can test for "" and never store leading or
            // trailing blanks.
            return value.trim();
        } catch (IOException e) {
            // A read error is rethrown unchecked and ends the run, because no prompt loop can
            // recover from it.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * An empty answer takes the default, and the value is upper-cased before valueOf, so "mysql"
     * matches MYSQL. An unknown name prints a message and asks again; the class argument plays no
     * part in the lookup.
     */
    private SetupDatabaseType getValidEnumResponse(String defaultValue, Class<?> clazz) {
        String prompt = determinePrompt(defaultValue);

        while (true) {
            System.out.print(prompt);
            String value = read();
            if (value.equals("")) {
                value = defaultValue;
            }
            try {
                return SetupDatabaseType.valueOf(value.trim().toUpperCase());
            } catch (IllegalArgumentException iae) {
                System.out.println("Illegal value specified, please try again.");
            }
        }
    }

    /**
     * An empty answer returns the default; yes and no match in any case, and anything else, such
     * as "y", asks again.
     */
    private boolean getBooleanResponse(boolean defaultValue) {
        String prompt = determinePrompt(defaultValue ? "yes" : "no");

        while (true) {
            System.out.print(prompt);
            String value = read();
            if (value.equals("")) {
                return defaultValue;
            } else if (value.equalsIgnoreCase("yes")) {
                return true;
            } else if (value.equalsIgnoreCase("no")) {
                return false;
            } else {
                System.out.println("Illegal value specified, type yes or no.");
            }
        }

    }

    /**
     * An empty answer takes the default when there is one. With a null default (prompt ": "),
     * empty answers loop until text is typed.
     */
    private String getValidNotEmptyStringResponse(String defaultValue) {
        String prompt = determinePrompt(defaultValue);

        while (true) {
            System.out.print(prompt);
            String value = read();

            if ((value.equals(""))
                    && (defaultValue != null)) {
                value = defaultValue;
            }

            if (!value.equals("")) {
                return value;
            } else {
                System.out.println("Value cannot be empty.");
            }
        }

    }

    /**
     * Asks once with no validation: an empty answer returns the default unchanged, which is ""
     * when the default is "".
     */
    private String getStringResponse(String defaultValue) {
        String prompt = determinePrompt(defaultValue);
        System.out.print(prompt);
        String value = read();

        if (value.equals("")) {
            value = defaultValue;
        }

        return value;

    }

    /**
     * The default is turned into text so an empty answer parses back to it: with a default of 24,
     * enter gives 24. "0", "-5", "abc" and numbers beyond the int range are all rejected, and the
     * prompt repeats.
     */
    private int getValidIntegerResponse(int defaultValueAsAnInt) {
        String defaultValue = Integer.toString(defaultValueAsAnInt);
        String prompt = determinePrompt(defaultValue);

        while (true) {
            System.out.print(prompt);
            String value = read();

            if (value.equals("")) {
                value = defaultValue;
            }

            try {
                int returnedValue = Integer.parseInt(value);
                if (returnedValue > 0) {
                    return returnedValue;
                } else {
                    System.out
                            .println("Illegal value specified. Number must be larger then 0.");
                }

            } catch (NumberFormatException nfe) {
                System.out
                        .println("Illegal value specified. Must be a number.");

            }

        }

    }

    /**
     * A non-null default is shown in brackets, for example "[4516]: "; null shows ": ", while an
     * empty string still shows "[]: ".
     */
    private String determinePrompt(String defaultValue) {
        String prompt;
        if (defaultValue != null) {
            prompt = "[" + defaultValue + "]: ";
        } else {
            prompt = ": ";
        }
        return prompt;
    }

}
