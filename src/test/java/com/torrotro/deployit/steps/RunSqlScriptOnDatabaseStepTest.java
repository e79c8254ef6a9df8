/*
 * Tests RunSqlScriptOnDatabaseStep against in-memory HSQLDB databases. A script of several
 * semicolon-terminated statements must run in full, which is checked by counting the inserted rows
 * over a separate JDBC connection. A statement on a missing table must make the step fail. The run
 * helper writes the SQL to a temporary file, wraps it in a SqlScript artifact and executes a
 * serialized copy of the step.
 */
package com.torrotro.deployit.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Database;
import com.torrotro.deployit.ci.artifact.SqlScript;
import com.torrotro.deployit.test.support.utils.DebugStepExecutionContext;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SerializationUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunSqlScriptOnDatabaseStepTest {

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    @Test
    public void runsEveryStatementOfTheScript() throws IOException, SQLException {
        // Each test uses its own in-memory database name, so tables created in one test cannot be
        // seen by the other.
        Database database = newDatabase("jdbc:hsqldb:mem:runsqlscript");

        assertTrue(run(database, "CREATE TABLE person (name VARCHAR(20));\nINSERT INTO person VALUES ('ann');\nINSERT INTO person VALUES ('bob');\n"));

        Connection connection = DriverManager.getConnection(database.getUrl(), "sa", "");
        try {
            ResultSet count = connection.createStatement().executeQuery("SELECT COUNT(*) FROM person");
            // next() moves onto the single result row, since COUNT(*) yields exactly one row.
            count.next();
            assertEquals(2, count.getInt(1));
        } finally {
            connection.close();
        }
    }

    @Test
    public void failsOnAFailingStatement() throws IOException {
        assertFalse(run(newDatabase("jdbc:hsqldb:mem:failingsqlscript"), "INSERT INTO missing VALUES (1);"));
    }

    private boolean run(Database database, String sql) throws IOException {
        File file = local.newFile("script.sql");
        FileUtils.writeStringToFile(file, sql, "UTF-8");
        SqlScript script = new SqlScript();
        script.setLocation(file.getPath());
        // serialized and restored first, as the server stores its steps
        Step step = (Step) SerializationUtils.clone(new RunSqlScriptOnDatabaseStep(database, script));
        return step.execute(new DebugStepExecutionContext());
    }

    /**
     * Builds connection settings for HSQLDB's sa user with an empty password, the same credentials
     * the first test uses when it queries the table directly.
     */
    private static Database newDatabase(String url) {
        Database database = new Database();
        database.setDriverClass("org.hsqldb.jdbcDriver");
        database.setUrl(url);
        database.setUsername("sa");
        database.setPassword("");
        return database;
    }
}
