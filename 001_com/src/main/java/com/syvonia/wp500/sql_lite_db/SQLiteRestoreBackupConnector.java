/*
 * Opens unpooled SQLite connections to the backup copy of wp_500DbFile.db. It follows the same
 * steps as the File_Integrity connector: load the driver, pick the path, retry on a lock and set
 * WAL mode. When getEnvironment returns 1, the path is wp_500DbFile.db in the working directory,
 * the same file SQLiteConnector's pool uses in that case. Each call creates a new connection that
 * the caller passes to closeConnection.
 */
package com.syvonia.wp500.sql_lite_db;

import com.syvonia.wp500.util.Environment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class SQLiteRestoreBackupConnector {
    private static final Logger logger = Logger.getLogger(SQLiteRestoreBackupConnector.class);
    /**
     * This default backup path is kept for environment values other than 1 and 2.
     */
    private static String DB_URL = "jdbc:sqlite:/data/wp500_backup/backup/wp_500DbFile.db";
    private static final int MAX_RETRIES = 5;

    static {
        try {
            Class.forName("org.sqlite.JDBC");
            if (Environment.getEnvironment() == 1) {
                DB_URL = "jdbc:sqlite:wp_500DbFile.db";
            } else if (Environment.getEnvironment() == 2) {
                DB_URL = "jdbc:sqlite:/data/wp500_backup/backup/wp_500DbFile.db";
            }
        } catch (ClassNotFoundException e) {
            logger.error("Error while initializing SQLite JDBC driver: ", e);
        }
    }

    public static Connection getConnection() {
        Connection connection = null;
        int retries = 0;
        // Retries only on 'database is locked', with at most five attempts and a 100 ms pause
        // between them. For example, three lock errors followed by a success return the connection
        // from the fourth attempt, while any other error returns null immediately.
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
                        // The interrupt flag is restored and the next attempt starts without
                        // waiting.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    break;
                }
            }
        }
        // Exhausted retries and a non-lock error both end here with no connection, so callers must
        // handle a null return.
        if (connection == null) {
            logger.error("Failed to establish a database connection after " + MAX_RETRIES + " attempts.");
        }
        return connection;
    }

    public static void closeConnection(Connection connection) {
        try {
            // Skips null or already-closed connections.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.error("Error while closing DB connection: " + e.getMessage(), e);
        }
    }

    /**
     * Errors are only logged; the caller still gets the connection, possibly without WAL set.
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
