/*
 * Hands out pooled connections to wp_500DbFile.db through one shared Apache DBCP BasicDataSource,
 * configured once in the static block. getConnection borrows from the pool and returns null on
 * failure, and closeConnection gives the connection back.
 */
package com.syvonia.wp500.sql_lite_db;

import com.syvonia.wp500.util.Environment;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.log4j.Logger;

public class SQLiteConnector {
    private static Logger logger = Logger.getLogger(SQLiteConnector.class);
    /**
     * Public, so other code can reach the pool directly; the static block sets its URL only when
     * getEnvironment returns 1 or 2.
     */
    public static BasicDataSource ds = new BasicDataSource();

    static {
        try {
            Class.forName("org.sqlite.JDBC");

            if (Environment.getEnvironment() == 1) {
                ds.setUrl("jdbc:sqlite:wp_500DbFile.db");
            } else if (Environment.getEnvironment() == 2) {
                ds.setUrl("jdbc:sqlite:/usr/bin/wp_500DbFile.db");
            }

            ds.setDriverClassName("org.sqlite.JDBC");

            // Connection pool sizing
            ds.setInitialSize(10);
            ds.setMaxTotal(50);
            ds.setMaxIdle(20);
            ds.setMinIdle(10);

        } catch (ClassNotFoundException e) {
            logger.error("Error while initializing data source: ", e);
        }
    }

    public static Connection getConnection() {
        try {
            return ds.getConnection();
        } catch (SQLException e) {
            logger.error("Error while getting a connection from the pool: ", e);
            return null;
        }
    }

    public static void closeConnection(Connection connection) {
        try {
            // For a pooled connection, close returns it to the pool instead of ending the database
            // session.
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.error("Error while closing a connection: ", e);
        }
    }
}
