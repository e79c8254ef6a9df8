/*
 * Reads the whole script as UTF-8, opens one JDBC connection, and runs each non-blank piece on a
 * single Statement, logging each piece before it runs. A script that cannot be read throws, while
 * driver and SQL failures are logged and make the step return false. The connection is closed in
 * every case once it is open.
 */
package com.torrotro.deployit.steps;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Database;
import com.torrotro.deployit.ci.artifact.SqlScript;
import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;

/**
 * Runs an SQL script against a database over JDBC. The script is read from its location on the server as
 * UTF-8 and split into statements at every ';'.
 */
public class RunSqlScriptOnDatabaseStep implements Step {

    private Database database;

    private SqlScript script;

    public RunSqlScriptOnDatabaseStep(Database database, SqlScript script) {
        this.database = database;
        this.script = script;
    }

    public String getDescription() {
        return "Run SQL script " + script + " on " + database;
    }

    public boolean execute(StepExecutionContext ctx) {
        String sql;
        try {
            sql = FileUtils.readFileToString(new File(script.getLocation()), "UTF-8");
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot read SQL script " + script.getLocation(), exc);
        }

        String statement = null;
        try {
            // Loading the driver class lets a driver that registers itself in a static initializer
            // be found by DriverManager.
            Class.forName(database.getDriverClass());
            Connection connection = DriverManager.getConnection(database.getUrl(), database.getUsername(), database.getPassword());
            try {
                Statement jdbcStatement = connection.createStatement();
                // "create table t (x int); insert into t values (1);" splits into two statements
                // plus a blank trailing piece, which the length check skips.
                for (String each : sql.split(";")) {
                    statement = each.trim();
                    if (statement.length() > 0) {
                        ctx.logOutput(statement);
                        jdbcStatement.execute(statement);
                    }
                }
                return true;
            } finally {
                connection.close();
            }
        } catch (ClassNotFoundException exc) {
            ctx.logError("JDBC driver " + database.getDriverClass() + " not found", exc);
            return false;
        } catch (SQLException exc) {
            // statement is set only inside the loop, so null means the failure came from
            // getConnection or createStatement rather than from a statement.
            ctx.logError(statement != null ? "Statement failed: " + statement : "Cannot connect to " + database.getUrl(), exc);
            return false;
        }
    }
}
