package com.lanvelor.ad.setup;

/**
 * A database type. Can return database-specific information.
 */
public enum SetupDatabaseType {

    ORACLE,

    MYSQL,

    HSQLDB,

    /**
     * IBM database
     */
    DB2;

    /**
     * Get the default driver class for the type.
     * @param databaseType The database type.
     * @return The default driver class for that database type.
     * @throws RuntimeException When the database type is not supported (enum has been modified).
     */
    public static String getDefaultDatabaseDriverClass(SetupDatabaseType databaseType) {
        // Switching on a null databaseType throws NullPointerException before any case is reached.
        // This applies to every method in this enum.
        switch (databaseType) {
            case ORACLE:
                return "oracle.jdbc.driver.OracleDriver";

            case MYSQL:
                return "com.mysql.jdbc.Driver";

            case HSQLDB:
                return "org.hsqldb.jdbcDriver";

            case DB2:
                return "com.ibm.db2.jcc.DB2Driver";
        }

        // Reached only for a constant with no case above. Every method here has its own switch, so
        // a new constant needs a case in each one or that method throws at runtime.
        throw new RuntimeException("Database " + databaseType + " type is not supported");
    }

    /**
     * Get the Spring configuration XML filename for a certain database.
     * @param databaseType The database type.
     * @return The Spring configuration XML filename for that database.
     * @throws RuntimeException When the database type is not supported (enum has been modified).
     */
    public static String getDatabaseSpringConfiguration(SetupDatabaseType databaseType) {
        // Each type maps to a "-nocreate" file here and a matching "-create" file in
        // getCreationalDatabaseSpringConfiguration. Keep the two methods in step when renaming
        // files or adding types.
        switch (databaseType) {
            case ORACLE:
                return "ad-core-context-oracle-nocreate.xml";

            case MYSQL:
                return "ad-core-context-mysql-nocreate.xml";

            case HSQLDB:
                return "ad-core-context-hsqldb-file-nocreate.xml";

            case DB2:
                return "ad-core-context-db2-file-nocreate.xml";
        }

        throw new RuntimeException("Database " + databaseType + " type is not supported");
    }

    /**
     * Get the Spring configuration XML filename for a certain database that creates the database.
     * @param databaseType The database type.
     * @return The Spring configuration XML filename for that database.
     * @throws RuntimeException When the database type is not supported (enum has been modified).
     */
    public static String getCreationalDatabaseSpringConfiguration(SetupDatabaseType databaseType) {
        switch (databaseType) {
            case ORACLE:
                return "ad-core-context-oracle-create.xml";

            case MYSQL:
                return "ad-core-context-mysql-create.xml";

            case HSQLDB:
                return "ad-core-context-hsqldb-file-create.xml";

            case DB2:
                return "ad-core-context-db2-file-create.xml";
        }

        throw new RuntimeException("Database " + databaseType + " type is not supported");
    }

    /**
     * Get the JPA configuration name for a certain database.
     * @param databaseType The database type.
     * @return The JPA configuration name for that database.
     * @throws RuntimeException When the database type is not supported (enum has been modified).
     */
    public static String getDatabaseJPAConfiguration(SetupDatabaseType databaseType) {
        // For every current constant, the value equals the lower-cased constant name.
        switch (databaseType) {
            case ORACLE:
                return "oracle";

            case MYSQL:
                return "mysql";

            case HSQLDB:
                return "hsqldb";

            case DB2:
                return "db2";
        }

        throw new RuntimeException("Database " + databaseType + " type is not supported");
    }

    /**
     * Get the Hibernate SQL dialect for that database.
     * @param databaseType The database type.
     * @return The Hibernate SQL dialect for that database.
     * @throws RuntimeException When the database type is not supported (enum has been modified).
     */
    public static String getHibernateDialect(SetupDatabaseType databaseType) {
        switch (databaseType) {
            case ORACLE:
                return "org.hibernate.dialect.OracleDialect";

            case MYSQL:
                return "org.hibernate.dialect.MySQL5InnoDBDialect";

            case HSQLDB:
                return "org.hibernate.dialect.HSQLDialect";

            case DB2:
                return "org.hibernate.dialect.DB2Dialect";
        }

        throw new RuntimeException("Database " + databaseType + " type is not supported");
    }

    /**
     * Get an example connection URL that can be used as a template for the actual connection URL.
     * @param databaseType The database type.
     * @return An example JDBC URL.
     * @throws RuntimeException When the database type is not supported (enum has been modified).
     */
    public static String getExampleConnectionURL(SetupDatabaseType databaseType) {
        // The angle-bracket parts are placeholders for the user to fill in. The result is not a
        // usable URL as returned.
        switch (databaseType) {
            case ORACLE:
                return "jdbc:oracle:thin:@<HOSTNAME>:<PORT, default is 1521>:<SID>";

            case MYSQL:
                return "jdbc:mysql://<HOSTNAME>/<DATABASE>";

            case HSQLDB:
                // "shutdown=true" makes HSQLDB close the database file when the last connection
                // closes.
                return "jdbc:hsqldb:file:<PATH TO HSQLDB DB FILE>/<HSQLDB FILENAME>;shutdown=true";

            case DB2:
                return "jdbc:db2://<HOSTNAME>:<PORT, default is 50001>/<DATABASE>";
        }

        throw new RuntimeException("Database " + databaseType + " type is not supported");
    }

    /**
     * Get the default connection URL for that database.
     * @param databaseType The database type.
     * @return The default JDBC URL for that database.
     * @throws RuntimeException When the database type is not supported (enum has been modified).
     */
    public static String getDefaultConnectionURL(SetupDatabaseType databaseType) {
        // All defaults except DB2 point at the local host. The HSQLDB default is a file path
        // relative to the working directory.
        switch (databaseType) {
            case ORACLE:
                return "jdbc:oracle:thin:@localhost:1521:DEPLOYIT";

            case MYSQL:
                return "jdbc:mysql://localhost/ad";

            case HSQLDB:
                return "jdbc:hsqldb:file:deployit.hdb;shutdown=true";

            case DB2:
                // The DB2 driver reads connection properties after the final ':' as ';'-terminated
                // pairs.
                return "jdbc:db2://db2host.example:50002/SAMPLE:retrieveMessagesFromServerOnGetMessage=true;";
        }

        throw new RuntimeException("Database " + databaseType + " type is not supported");
    }

    /**
     * Get the default username for that database.
     * @param databaseType The database type.
     * @return The default username for that database.
     * @throws RuntimeException When the database type is not supported (enum has been modified).
     */
    public static String getDefaultUsername(SetupDatabaseType databaseType) {
        // ORACLE and MYSQL have no default username, so the user must always supply one for those
        // types.
        switch (databaseType) {
            case ORACLE:
                return "";

            case MYSQL:
                return "";

            case HSQLDB:
                return "sa";

            case DB2:
                return "ad";
        }

        throw new RuntimeException("Database " + databaseType + " type is not supported");
    }
}
