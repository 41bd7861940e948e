/*
 * Wraps one JDBC connection in string-query helpers that log each SQLException at severe level
 * with the prefix instead of throwing it. initialize must run before anything else: it sets the
 * connection field that every other method reads, and a subclass may override it to open a
 * different database. The create, insert, update and delete methods all go through one
 * executeUpdate helper, and only sqlQuery hands back rows.
 */
package nl.lanririx.sqllitelib;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public class sqlCore {

    protected Logger log;
    protected String logPrefix;
    protected Connection connection;
    protected String name;
    private String dir;

    public sqlCore(Logger log, String logPrefix, String name, String dir) {
        this.log = log;
        this.logPrefix = logPrefix;
        this.name = name;
        this.dir = dir;
    }

    /**
     * Opens the SQLite database NAME.db in the folder, making the folder if it is missing.
     */
    public void initialize() {
        new File(dir).mkdirs();
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, name + ".db").getPath());
        } catch (SQLException e) {
            log.severe(logPrefix + "Could not open database: " + e.getMessage());
        }
    }

    /**
     * Asks the connection metadata for tables in the current catalog that match the name. Any row
     * means the table exists, and a metadata error counts as missing.
     */
    public boolean checkTable(String table) {
        try (ResultSet set = connection.getMetaData().getTables(connection.getCatalog(), null, table, null)) {
            return set.next();
        } catch (SQLException e) {
            log.severe(logPrefix + "Could not check table " + table + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * The rows, before the first one; null when the query gives no row or fails.
     */
    public ResultSet sqlQuery(String query) {
        try {
            ResultSet set = connection.createStatement().executeQuery(query);
            // isBeforeFirst is false for an empty result, so an empty query gives null just like a
            // failed one. Callers therefore test for null rather than calling next first. The
            // statement stays open because the returned set still needs it.
            return set.isBeforeFirst() ? set : null;
        } catch (SQLException e) {
            log.severe(logPrefix + "Query failed: " + e.getMessage());
            return null;
        }
    }

    private void execute(String query) {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(query);
        } catch (SQLException e) {
            log.severe(logPrefix + "Query failed: " + e.getMessage());
        }
    }

    public void createTable(String query) {
        execute(query);
    }

    public void insertQuery(String query) {
        execute(query);
    }

    public void updateQuery(String query) {
        execute(query);
    }

    public void deleteQuery(String query) {
        execute(query);
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            log.severe(logPrefix + "Could not close database: " + e.getMessage());
        }
    }
}
