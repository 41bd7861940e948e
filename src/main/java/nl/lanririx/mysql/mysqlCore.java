/*
 * Opens a MySQL connection where sqlCore would open an SQLite file, and inherits all of sqlCore's
 * query methods unchanged. A failed connect is only logged and leaves connection null, so callers
 * check checkConnection after initialize and before querying.
 */
package nl.lanririx.mysql;

import java.net.MalformedURLException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

import nl.lanririx.sqllitelib.sqlCore;

/**
 * The same queries as sqlCore, on a MySQL connection to jdbc:mysql://HOST/DATABASE.
 */
public class mysqlCore extends sqlCore {

    private String host;
    private String username;
    private String password;

    public mysqlCore(Logger log, String logPrefix, String host, String database, String username, String password) {
        // The folder argument is null because the overriding initialize never reads it.
        super(log, logPrefix, database, null);
        this.host = host;
        this.username = username;
        this.password = password;
    }

    @Override
    public void initialize() {
        try {
            connection = DriverManager.getConnection("jdbc:mysql://" + host + "/" + name, username, password);
        } catch (SQLException e) {
            log.severe(logPrefix + "Could not connect to MySQL: " + e.getMessage());
        }
    }

    public boolean checkConnection() throws MalformedURLException, InstantiationException, IllegalAccessException {
        return connection != null;
    }
}
