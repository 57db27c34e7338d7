/*
 * Opens SQLite connections to File_Integrity.db, creating a new DriverManager connection on each
 * getConnection call with no pooling. A static block loads the SQLite driver and picks the file
 * path from Environment.getEnvironment(). Each connection gets WAL journaling and NORMAL sync
 * before it is returned, and callers hand it back to closeConnection when done.
 */
package com.syvonia.wp500.sql_lite_db;

import com.syvonia.wp500.util.Environment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class FileIntegrityAndSnortDBConnector {
    private static final Logger logger = Logger.getLogger(FileIntegrityAndSnortDBConnector.class);
    /**
     * This default is kept when getEnvironment returns anything other than 1 or 2; the value 1
     * switches to a file relative to the working directory.
     */
    private static String DB_URL = "jdbc:sqlite:/usr/bin/File_Integrity.db";
    private static final int MAX_RETRIES = 5;

    static {
        try {
            Class.forName("org.sqlite.JDBC");
            if (Environment.getEnvironment() == 1) {
                DB_URL = "jdbc:sqlite:File_Integrity.db";
            } else if (Environment.getEnvironment() == 2) {
                DB_URL = "jdbc:sqlite:/usr/bin/File_Integrity.db";
            }
        } catch (ClassNotFoundException e) {
            logger.error("Error while initializing SQLite JDBC driver: ", e);
        }
    }

    public static Connection getConnection() {
        Connection connection = null;
        int retries = 0;
        // Only a 'database is locked' error is retried, up to five attempts 100 ms apart; any
        // other SQLException stops the loop at once and null is returned.
        while (retries < MAX_RETRIES) {
            try {
                connection = DriverManager.getConnection(DB_URL);
                setWALMode(connection);
                break;
            } catch (SQLException e) {
                logger.error("Error while creating DB connection (Attempt " + (retries + 1) + "): " + e.getMessage());
                if (e.getMessage().contains("database is locked")) {
                    retries++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored and the loop moves on to the next attempt
                        // without sleeping.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    break;
                }
            }
        }
        if (connection == null) {
            logger.error("Failed to establish a database connection after " + MAX_RETRIES + " attempts.");
        }
        return connection;
    }

    public static void closeConnection(Connection connection) {
        try {
            // Null or already-closed connections are skipped, so calling this twice does nothing
            // the second time.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.error("Error while closing DB connection: " + e.getMessage(), e);
        }
    }

    /**
     * A failure here is only logged, and the connection is still returned. journal_mode=WAL is
     * stored in the database file, while synchronous is a per-connection setting, so both are run
     * for each new connection.
     */
    private static void setWALMode(Connection connection) {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("PRAGMA journal_mode=WAL;");
            stmt.execute("PRAGMA synchronous=NORMAL;");
        } catch (SQLException e) {
            logger.error("Error while setting WAL mode: " + e.getMessage(), e);
        }
    }
}
