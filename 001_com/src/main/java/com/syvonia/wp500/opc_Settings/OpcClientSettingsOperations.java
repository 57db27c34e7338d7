/*
 * Stores OPC client connection settings in a SQLite table and provides create, insert,
 * update-by-prefix, delete-by-prefix and list operations. Each operation returns a JSON result
 * with "status" and "msg" keys. Each text column is passed through the inherited encrypt before it
 * is written and through decrypt after it is read, so rows written here hold encrypted text while
 * callers see plain values. Every operation opens its own connection from SQLiteConnector and
 * closes it in a finally block. Insert and update retry while SQLite reports the database busy;
 * delete and list try only once.
 */
package com.syvonia.wp500.opc_Settings;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Security to inherit the encrypt and decrypt calls applied to every column except id.
 */
public class OpcClientSettingsOperations extends Security {

    private static Logger logger = Logger.getLogger(OpcClientSettingsOperations.class);
    /**
     * Shared instance, filled on the first getInstance call.
     */
    private static OpcClientSettingsOperations instance;
    /**
     * SQLite's SQLITE_BUSY result code; only an SQLException with this error code is retried.
     */
    private static final int SQLITE_BUSY = 5;
    private static final int RETRY_COUNT = 5;
    /**
     * Milliseconds slept between busy retries. With five attempts, a write that stays busy sleeps
     * at most four times (40 seconds) before reporting failure.
     */
    private static final int RETRY_DELAY = 10000;

    /**
     * Building an instance always issues CREATE TABLE IF NOT EXISTS, so the table exists before
     * any other method here runs. Repeated construction leaves an existing table and its rows
     * untouched.
     */
    public OpcClientSettingsOperations() {
        createOpcClientSettingsTable();
    }

    /**
     * The first call constructs the instance and so creates the table; later calls return the same
     * object.
     */
    public static OpcClientSettingsOperations getInstance() {
        if (instance == null) {
            instance = new OpcClientSettingsOperations();
        }
        return instance;
    }

    // Creation of a table.
    // --------------------
    public void createOpcClientSettingsTable() {
        // An SQLException is logged at debug level and not rethrown. A table that could not be
        // created shows up later as a failure result from the insert, update, delete or fetch
        // methods.
        Connection connection = SQLiteConnector.getConnection();
        try {
            Statement statement = connection.createStatement();
            // UNIQUE on endUrl applies to the stored encrypted text. A second insert whose endUrl
            // encrypts to an existing value fails with a constraint error, which is not a busy
            // error and so is not retried.
            String sql = "CREATE TABLE IF NOT EXISTS opc_client_settings ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "endUrl TEXT UNIQUE, "
                    + "Username TEXT, "
                    + "Password TEXT, "
                    + "Security TEXT, "
                    + "ActionType TEXT, "
                    + "prefix TEXT)";
            statement.execute(sql);
            statement.close();
            logger.debug("OPC Client Settings table created successfully.");
        } catch (SQLException e) {
            logger.debug("Error while creating opc_client_settings table" + " : " + e);
        } finally {
            // Runs whether the CREATE succeeded or threw, so the connection is always handed back
            // to SQLiteConnector.
            SQLiteConnector.closeConnection(connection);
        }
    }

    // Insert a new opc client settings record.
    // --------------------
    public JSONObject insertOpcClientSetting(JSONObject opcClientSetting, String user) throws JSONException {
        // Expects the fields under a nested "data" object. A missing "data" or field key throws
        // JSONException inside the try; that is not an SQLException, so it goes straight to the
        // failure branch without a retry.
        JSONObject resultObj = new JSONObject();

        // Each attempt takes a fresh connection that the finally below closes, so a retry after a
        // busy error never reuses the failed connection.
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = null;
            try {
                connection = SQLiteConnector.getConnection();
                String sql = "INSERT INTO opc_client_settings (endUrl, Username, Password, Security, ActionType, prefix) "
                        + "VALUES (?, ?, ?, ?, ?, ?)";
                JSONObject data = opcClientSetting.getJSONObject("data");
                PreparedStatement statement = connection.prepareStatement(sql);
                // All six values, including prefix, are encrypted. Update and delete encrypt the
                // prefix they match on in the same way before comparing it with this stored
                // column.
                statement.setString(1, encrypt(data.getString("endUrl")));
                statement.setString(2, encrypt(data.getString("Username")));
                statement.setString(3, encrypt(data.getString("Password")));
                statement.setString(4, encrypt(data.getString("Security")));
                statement.setString(5, encrypt(data.getString("ActionType")));
                statement.setString(6, encrypt(data.getString("prefix")));
                statement.executeUpdate();
                statement.close();

                resultObj.put("msg", "OPC Client setting inserted successfully.");
                resultObj.put("status", "Success");
                logger.info("Inserted OPC client settings successfully.");
                FileBasedLogger.info("Audit", "Inserted OPC client settings successfully.", user);
                break; // Exit the loop if successful
            } catch (Exception e) {
                // Retry while the database is busy, unless this was the last attempt
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY
                        && attempt != RETRY_COUNT - 1) {
                    // On a busy error at attempts 0 to 3, the thread sleeps and the loop tries
                    // again. At attempt 4 the condition fails and the else branch records failure,
                    // so the loop never ends without a status. An interrupt during the sleep
                    // restores the flag, and the next attempt starts at once.
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error occurred while inserting OPC Client setting : " + e);
                    FileBasedLogger.error("Audit", "Error occurred while inserting OPC Client setting : " + e, user);
                    // The failure status here is "fail" while success is "Success"; the values
                    // differ in case, as they do in the other methods.
                    resultObj.put("status", "fail");
                    resultObj.put("msg", "Failed to insert OPC Client setting.");
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
        return resultObj;
    }

    // Update the OPC client setting by prefix.
    // --------------------
    public JSONObject updateOpcClientSettingByPrefix(JSONObject opcClientSetting, String user) throws JSONException {
        JSONObject resultObj = new JSONObject();

        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = null;
            try {
                connection = SQLiteConnector.getConnection();
                // Matches on prefix and rewrites the other five columns; the prefix itself is not
                // changed, so parameter 6 only selects rows. Prefix has no UNIQUE constraint, so
                // if two rows share a prefix, both are rewritten and rowsAffected is 2.
                String sql = "UPDATE opc_client_settings SET endUrl = ?, Username = ?, Password = ?, Security = ?, ActionType = ? WHERE prefix = ?";
                JSONObject data = opcClientSetting.getJSONObject("data");
                PreparedStatement statement = connection.prepareStatement(sql);
                statement.setString(1, encrypt(data.getString("endUrl")));
                statement.setString(2, encrypt(data.getString("Username")));
                statement.setString(3, encrypt(data.getString("Password")));
                statement.setString(4, encrypt(data.getString("Security")));
                statement.setString(5, encrypt(data.getString("ActionType")));
                statement.setString(6, encrypt(data.getString("prefix")));
                // Zero rows affected is not an error. It yields status "Fail" with a not-found
                // message and ends the loop without retrying.
                int rowsAffected = statement.executeUpdate();
                statement.close();

                if (rowsAffected > 0) {
                    resultObj.put("msg", "OPC Client setting updated successfully.");
                    resultObj.put("status", "Success");
                    logger.info(user + "Updated OPC client setting successfully.");
                    FileBasedLogger.info("Audit", "Updated OPC client setting successfully.", user);
                } else {
                    resultObj.put("msg", "No OPC Client setting found for the given prefix.");
                    resultObj.put("status", "Fail");
                    logger.info("No OPC client setting found for the given prefix.");
                    FileBasedLogger.info("Audit", "No OPC client setting found for the given prefix.", user);
                }
                break; // Exit the loop if successful
            } catch (Exception e) {
                // The stack trace is printed for every caught exception, including busy errors
                // that are then retried.
                e.printStackTrace();
                // Retry while the database is busy, unless this was the last attempt
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY
                        && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error occurred while updating OPC Client setting : " + e);
                    FileBasedLogger.error("Audit", "Error occurred while updating OPC Client setting : " + e, user);
                    resultObj.put("status", "fail");
                    resultObj.put("msg", "Failed to update OPC Client setting.");
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
        return resultObj;
    }

    // Delete the OPC client setting by prefix.
    // --------------------
    public JSONObject deleteOpcClientSetting(String prefix, String user) throws JSONException {
        JSONObject resultObj = new JSONObject();
        Connection connection = null;
        try {
            connection = SQLiteConnector.getConnection();
            String sql = "DELETE FROM opc_client_settings WHERE prefix = ?";
            PreparedStatement statement = connection.prepareStatement(sql);
            // The argument must be the plain prefix, since it is encrypted here before comparison.
            // Every row with that prefix is deleted. There is no busy retry: a busy database gives
            // status "fail" on the first try.
            statement.setString(1, encrypt(prefix));
            int rowsAffected = statement.executeUpdate();
            statement.close();

            if (rowsAffected > 0) {
                resultObj.put("msg", "OPC Client setting deleted successfully.");
                resultObj.put("status", "Success");
                logger.info("Deleted OPC client setting successfully.");
                FileBasedLogger.info("Audit", "Deleted OPC client setting successfully.", user);
            } else {
                resultObj.put("msg", "No OPC Client setting found for the given prefix.");
                resultObj.put("status", "Fail");
                FileBasedLogger.info("Audit", "No OPC client setting found fot the goven prefix.", user);
                logger.info("No OPC client setting found fot the goven prefix.");
            }
        } catch (Exception e) {
            logger.error("Error occurred while deleting OPC Client setting : " + e);
            FileBasedLogger.error("Audit", "Error occurred while deleting OPC Client setting : " + e, user);
            resultObj.put("status", "fail");
            resultObj.put("msg", "Failed to delete OPC Client setting.");
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return resultObj;
    }

    // Get all the OPC client settings.
    // --------------------
    public JSONObject getAllOpcClientSettings(String user) throws JSONException {
        JSONObject resultObj = new JSONObject();
        JSONArray opcClientSettingsArray = new JSONArray();
        Connection connection = null;
        try {
            connection = SQLiteConnector.getConnection();
            // No ORDER BY is applied, so rows arrive in whatever order SQLite returns them.
            String sql = "SELECT * FROM opc_client_settings";
            PreparedStatement statement = connection.prepareStatement(sql);
            ResultSet resultSet = statement.executeQuery();

            while (resultSet.next()) {
                JSONObject opcClientSetting = new JSONObject();
                // id is stored as a plain integer and is the only column not passed through
                // decrypt.
                opcClientSetting.put("id", resultSet.getInt("id"));
                opcClientSetting.put("endUrl", decrypt(resultSet.getString("endUrl")));
                opcClientSetting.put("Username", decrypt(resultSet.getString("Username")));
                opcClientSetting.put("Password", decrypt(resultSet.getString("Password")));
                opcClientSetting.put("Security", decrypt(resultSet.getString("Security")));
                opcClientSetting.put("ActionType", decrypt(resultSet.getString("ActionType")));
                opcClientSetting.put("prefix", decrypt(resultSet.getString("prefix")));
                opcClientSettingsArray.put(opcClientSetting);
            }

            // An empty table still yields status "success" with an empty "data" array.
            resultObj.put("data", opcClientSettingsArray);
            resultObj.put("status", "success");
            resultObj.put("msg", "Successfully fetched opc client settings.");
            logger.info("Fetched OPC client settings successfully.");
            FileBasedLogger.info("Audit", "Fetched OPC client settings successfully.", user);
            resultSet.close();
            statement.close();
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            // On failure, "data" holds only the rows converted before the error, possibly none.
            resultObj.put("data", opcClientSettingsArray);
            resultObj.put("status", "Fail");
            resultObj.put("msg", "Failed to fetched OPC client settings.");
            logger.error("Error occurred while fetching OPC Client settings : " + e);
            FileBasedLogger.error("Audit", "Error occurred while fetching OPC Client settings : " + e, user);
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return resultObj;
    }

}
