/*
 * Keeps iptables rule settings in a SQLite table named iptable_settings and reports each operation
 * as a JSON object with status and msg keys. Each text column goes through the inherited encrypt
 * before it is written and through decrypt after it is read, so only id is stored as plain data.
 * Insert, upsert, update and list calls open a fresh connection for each attempt and retry while
 * SQLite reports busy. Delete and lookup by id try once. updateIptableCommands drives
 * updateIptableSettingAction one row at a time, and every constructed instance first makes sure
 * the table exists.
 */
package com.syvonia.wp500.IptablesSetting;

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
 * The encrypt and decrypt calls used throughout come from the Security superclass, not from this
 * class.
 */
public class IptableSettingsOperations extends Security {

    private static Logger logger = Logger.getLogger(IptableSettingsOperations.class);
    /**
     * Set lazily by getInstnce on its first call and reused by later calls.
     */
    private static IptableSettingsOperations instance;
    private IptablesManager iptablesManager = IptablesManager.getInstance();
    private static final int SQLITE_BUSY = 5;  // SQLite error code for "database is busy"
    private static final int RETRY_COUNT = 5;    // Number of retries
    /**
     * With five attempts, a row that stays busy costs four sleeps before the fifth attempt reports
     * failure, which is about 40 seconds in all.
     */
    private static final int RETRY_DELAY = 10000; // Delay between retries (in milliseconds)


    /**
     * Creates the table so that any instance, whether the shared one or one built directly, can
     * assume it exists. A SQL failure here is only logged and does not stop construction.
     */
    public IptableSettingsOperations() {
        createIptableSettingsTable();
    }

    /**
     * Builds the shared instance on the first call. SQL errors during table creation are swallowed
     * inside it, so a returned instance may still lack the table. Any other exception from the
     * constructor is printed, instance stays null, and null is returned.
     */
    public static IptableSettingsOperations getInstnce() {
        try {
            if (instance == null) {
                instance = new IptableSettingsOperations();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    // Create the table if it doesn't exist
    public void createIptableSettingsTable() {
        // The connection is released in finally whether or not the statement succeeds, and IF NOT
        // EXISTS makes repeated calls harmless.
        Connection connection = SQLiteConnector.getConnection();
        try {
            Statement statement = connection.createStatement();
            // Every column except id is TEXT and receives the String returned by encrypt. id is
            // the autoincrement key used by the update, delete and lookup methods.
            String sql = "CREATE TABLE IF NOT EXISTS iptable_settings (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "direction TEXT, " +
                    "lan_type TEXT, " +
                    "protocol TEXT, " +
                    "to_port TEXT, " +
                    "action TEXT, " +
                    "comment TEXT" +
                    ")";
            statement.execute(sql);
            statement.close();
        } catch (SQLException e) {
            logger.error("Error while creating iptable_settings table : " + e);
            FileBasedLogger.error("Network", "Error while creating iptable_settings table : " + e, "system");
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
    }

    /**
     * This method is used to insert data into the iptable settings table
     *
     * @param iptableSetting
     * @return resultObj
     * @throws JSONException
     */
    public JSONObject insertIptableSetting(JSONObject iptableSetting) throws JSONException {
        JSONObject resultObj = new JSONObject();
        // Each pass of the loop is one attempt. It ends on success, on a non-busy error, or on a
        // busy error at the last attempt.
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = null;
            try {
                // A new connection is taken on each attempt. Because finally runs after catch, it
                // is released only after any retry sleep.
                connection = SQLiteConnector.getConnection();
                String sql = "INSERT INTO iptable_settings (direction, lan_type, protocol, to_port, action, comment) VALUES (?, ?, ?, ?, ?, ?)";
                PreparedStatement statement = connection.prepareStatement(sql);
                // getString throws JSONException when a key is missing, so all six keys are
                // required. That exception lands in the catch as a non-SQL error and fails at once
                // without a retry.
                statement.setString(1, encrypt(iptableSetting.getString("direction")));
                statement.setString(2, encrypt(iptableSetting.getString("lan_type")));
                statement.setString(3, encrypt(iptableSetting.getString("protocol")));
                statement.setString(4, encrypt(iptableSetting.getString("to_port")));
                statement.setString(5, encrypt(iptableSetting.getString("action")));
                statement.setString(6, encrypt(iptableSetting.getString("comment")));
                statement.executeUpdate();
                statement.close();
                logger.info("Iptable setting inserted successfully : ");
                resultObj.put("msg", "Iptable setting inserted successfully.");
                resultObj.put("status", "Success");
                break;
            } catch (Exception e) {
                e.printStackTrace();
                // Only a busy SQLException before the last attempt is retried. For example, a busy
                // error on attempt 4, the fifth, falls to the else branch and reports failure.
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and lets the loop go on. Any later retry
                        // sleep then throws at once, so the remaining attempts run without
                        // waiting.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error while inserting iptable setting : " + e);
                    FileBasedLogger.error("Network", "Error while inserting iptable setting : " + e, "system");
                    // The failure status here is lowercase "fail", while success is "Success".
                    // Callers that compare status strings must allow for the casing.
                    resultObj.put("status", "fail");
                    resultObj.put("msg", "Failed to insert iptable setting.");
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
        return resultObj;
    }

    /**
     * Upserts using to_port as the key: it updates the row or rows whose stored to_port matches,
     * and otherwise inserts a new row. The user argument is only passed to the file logger on
     * failure.
     */
    public JSONObject insertOrUpdateIptableSetting(JSONObject iptableSetting, String user) throws JSONException {
        JSONObject resultObj = new JSONObject();
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            // try-with-resources closes the connection, statements and result set before the catch
            // runs, so no connection is held during a retry sleep.
            try (Connection connection = SQLiteConnector.getConnection()) {
                String checkSql = "SELECT * FROM iptable_settings WHERE to_port = ?";
                try (PreparedStatement checkStatement = connection.prepareStatement(checkSql)) {
                    // The WHERE clause compares ciphertext. A row is found only if encrypt returns
                    // the same text for the same to_port value as it did when the row was stored.
                    checkStatement.setString(1, encrypt(iptableSetting.getString("to_port")));
                    try (ResultSet resultSet = checkStatement.executeQuery()) {
                        if (resultSet.next()) {
                            // This updates every row that shares the to_port, not just the first
                            // one found, and leaves to_port itself unchanged.
                            String updateSql = "UPDATE iptable_settings SET direction = ?, lan_type = ?, protocol = ?, action = ?, comment = ? WHERE to_port = ?";
                            try (PreparedStatement updateStatement = connection.prepareStatement(updateSql)) {
                                updateStatement.setString(1, encrypt(iptableSetting.getString("direction")));
                                updateStatement.setString(2, encrypt(iptableSetting.getString("lan_type")));
                                updateStatement.setString(3, encrypt(iptableSetting.getString("protocol")));
                                updateStatement.setString(4, encrypt(iptableSetting.getString("action")));
                                updateStatement.setString(5, encrypt(iptableSetting.getString("comment")));
                                updateStatement.setString(6, encrypt(iptableSetting.getString("to_port")));
                                updateStatement.executeUpdate();
                                resultObj.put("msg", "Iptable setting updated successfully.");
                                logger.debug("Updated iptable settings successfully.");
                            }
                        } else {
                            String insertSql = "INSERT INTO iptable_settings (direction, lan_type, protocol, to_port, action, comment) VALUES (?, ?, ?, ?, ?, ?)";
                            try (PreparedStatement insertStatement = connection.prepareStatement(insertSql)) {
                                insertStatement.setString(1, encrypt(iptableSetting.getString("direction")));
                                insertStatement.setString(2, encrypt(iptableSetting.getString("lan_type")));
                                insertStatement.setString(3, encrypt(iptableSetting.getString("protocol")));
                                insertStatement.setString(4, encrypt(iptableSetting.getString("to_port")));
                                insertStatement.setString(5, encrypt(iptableSetting.getString("action")));
                                insertStatement.setString(6, encrypt(iptableSetting.getString("comment")));
                                insertStatement.executeUpdate();
                                resultObj.put("msg", "Iptable setting inserted successfully.");
                                logger.debug("Inserted iptable settings successfully.");
                            }
                        }
                    }
                }
                // Reached after either branch. The msg set above says whether an update or an
                // insert happened, and status is "Success" in both cases.
                resultObj.put("status", "Success");
                break;
            } catch (Exception e) {
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error occurred while inserting/updating iptable setting : " + e);
                    FileBasedLogger.error("Network", "Error occurred while inserting/updating iptable setting : " + e, user);
                    // Unlike insertIptableSetting, the failure status here is capitalised "Fail",
                    // and the failure is logged under the caller's user.
                    resultObj.put("status", "Fail");
                    resultObj.put("msg", "Failed to insert/update iptable settings.");
                    break;
                }
            }
        }
        return resultObj;
    }

    /**
     * This method is used to update iptable setting action for given id data
     *
     * @param id
     * @param action
     * @return resultObj
     * @throws JSONException
     */
    public JSONObject updateIptableSettingAction(int id, String action) throws JSONException {
        // A zero row count means no row has that id, and this reports "Fail" without retrying.
        // updateIptableCommands treats anything other than exactly "Success" as a failed row.
        JSONObject resultObj = new JSONObject();
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = null;
            try {
                connection = SQLiteConnector.getConnection();
                String sql = "UPDATE iptable_settings SET action = ? WHERE id = ?";
                PreparedStatement statement = connection.prepareStatement(sql);
                statement.setString(1, encrypt(action));
                // The id is bound as an integer and not encrypted, because the id column is stored
                // in plain form.
                statement.setInt(2, id);
                int rowsAffected = statement.executeUpdate();
                statement.close();
                if (rowsAffected > 0) {
                    resultObj.put("msg", "Iptable setting action updated successfully.");
                    resultObj.put("status", "Success");
                } else {
                    resultObj.put("msg", "No Iptable setting found for the given ID.");
                    resultObj.put("status", "Fail");
                }
                break;
            } catch (Exception e) {
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error while updating iptable setting action : " + e);
                    FileBasedLogger.error("Network", "Error while updating iptable setting action : " + e, "system");
                    resultObj.put("status", "fail");
                    resultObj.put("msg", "Failed to update iptable setting action.");
                    e.printStackTrace();
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
        return resultObj;
    }

    // Update iptable setting
    public JSONObject updateIptableSetting(JSONObject iptableSetting) throws JSONException {
        // Needs the id key plus all six setting keys, and replaces all six columns. Because
        // to_port can change here, a later insertOrUpdateIptableSetting call matches on the new
        // value.
        JSONObject resultObj = new JSONObject();
        // Declared outside the loop but reassigned on each attempt. finally closes the connection
        // from the current attempt before the next one opens another.
        Connection connection = null;
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            try {
                connection = SQLiteConnector.getConnection();
                String sql = "UPDATE iptable_settings SET direction = ?, lan_type = ?, protocol = ?, to_port = ?, action = ?, comment = ? WHERE id = ?";
                PreparedStatement statement = connection.prepareStatement(sql);
                statement.setString(1, encrypt(iptableSetting.getString("direction")));
                statement.setString(2, encrypt(iptableSetting.getString("lan_type")));
                statement.setString(3, encrypt(iptableSetting.getString("protocol")));
                statement.setString(4, encrypt(iptableSetting.getString("to_port")));
                statement.setString(5, encrypt(iptableSetting.getString("action")));
                statement.setString(6, encrypt(iptableSetting.getString("comment")));
                statement.setInt(7, iptableSetting.getInt("id"));
                int rowsAffected = statement.executeUpdate();
                statement.close();
                if (rowsAffected > 0) {
                    resultObj.put("msg", "Iptable settings updated successfully.");
                    resultObj.put("status", "Success");
                } else {
                    resultObj.put("msg", "No Iptable setting found for the given ID.");
                    resultObj.put("status", "Fail");
                }
                break;
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error while updating iptable setting: " + e);
                    FileBasedLogger.error("Network", "Error while updating iptable setting: " + e, "system");
                    resultObj.put("status", "fail");
                    resultObj.put("msg", "Failed to update iptable setting.");
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
        return resultObj;
    }

    // Delete iptable setting
    public JSONObject deleteIptableSetting(int id) throws JSONException {
        // Makes a single attempt with no busy retry, so a locked database gives "fail"
        // immediately. A missing id gives "Fail", with different casing.
        JSONObject resultObj = new JSONObject();
        Connection connection = null;
        try {
            connection = SQLiteConnector.getConnection();
            String sql = "DELETE FROM iptable_settings WHERE id = ?";
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setInt(1, id);
            int rowsAffected = statement.executeUpdate();
            statement.close();
            if (rowsAffected > 0) {
                resultObj.put("msg", "Iptable setting deleted successfully.");
                resultObj.put("status", "Success");
            } else {
                resultObj.put("msg", "No Iptable setting found for the given ID.");
                resultObj.put("status", "Fail");
            }
        } catch (Exception e) {
            logger.error("Error while deleting iptable setting: " + e);
            FileBasedLogger.error("Network", "Error while deleting iptable setting: " + e, "system");
            resultObj.put("status", "fail");
            resultObj.put("msg", "Failed to delete iptable setting.");
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return resultObj;
    }

    /**
     * Expects input shaped like {"data":[{"id":1,"action":"..."}]}. Without a data key, no status
     * or msg is set and an empty object is returned.
     */
    public JSONObject updateIptableCommands(JSONObject inputObject, String user) throws JSONException {
        JSONObject resultObj = new JSONObject();
        try {
            if (inputObject.has("data")) {
                JSONArray dataArray = inputObject.getJSONArray("data");
                // Starts true and is cleared by any failed row. An empty data array therefore
                // reports success.
                boolean allUpdated = true;
                for (int i = 0; i < dataArray.length(); i++) {
                    try {
                        JSONObject eachObj = dataArray.getJSONObject(i);
                        int id = eachObj.getInt("id");
                        String action = eachObj.getString("action");
                        // An unknown id or a failed row is skipped and the loop moves on, and the
                        // overall status then reads fail.
                        JSONObject rowResult = updateIptableSettingAction(id, action);
                        if (!"Success".equals(rowResult.optString("status"))) {
                            allUpdated = false;
                        }
                    } catch (Exception e) {
                        allUpdated = false;
                        e.printStackTrace();
                        logger.error("Error while update ip table : " + e);
                    }
                    // The pause is outside the per-row try. An interrupt here jumps to the outer
                    // catch, which skips the remaining rows and reports Fail. Ten rows add at
                    // least one second of pauses, on top of any busy retries inside each row
                    // update.
                    Thread.sleep(100);
                }
                try {
                    if (allUpdated) {
                        // The success status in this method is lowercase "success", unlike the
                        // "Success" that the row update returns.
                        resultObj.put("status", "success");
                        resultObj.put("msg", "Successfully updated Ip table settings for given Id's. ");
                        logger.info("Successfully updated ip table settings for given id's.");
                        FileBasedLogger.info("Network", "Successfully updated ip table settings for given id's.", user);
                    } else {
                        resultObj.put("status", "Fail");
                        resultObj.put("msg", "Failed Ip table settings for given Id's. ");
                        logger.error("Failed to update ip table settings for one or more given id's.");
                        FileBasedLogger.error("Network", "Failed to update ip table settings for one or more given id's.", user);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    logger.error("Error occurred while applying basic ip table command : " + e);
                    FileBasedLogger.error("Network", "Error occurred while applying basic ip table command : " + e, user);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Error occurred while updating ip table settings  for given id'd : " + e.getMessage());
            FileBasedLogger.error("Network", "Error occurred while updating ip table settings  for given id'd : " + e.getMessage(), user);
            resultObj.put("status", "Fail");
            resultObj.put("msg", "Failed Ip table settings for given Id's. ");
        }
        return resultObj;
    }

    // Get all iptable settings
    public JSONObject getAllIptableSettings(String user) throws JSONException {
        // Returns every row decrypted under the data key. The user argument only labels the file
        // log entries.
        JSONObject resultObj = new JSONObject();
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            // Recreated on each attempt, so rows read before a busy error are not repeated when
            // the query is retried.
            JSONArray iptableSettingsArray = new JSONArray();
            Connection connection = null;
            try {
                connection = SQLiteConnector.getConnection();
                String sql = "SELECT * FROM iptable_settings";
                PreparedStatement statement = connection.prepareStatement(sql);
                ResultSet resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    JSONObject iptableSetting = new JSONObject();
                    iptableSetting.put("id", resultSet.getInt("id"));
                    iptableSetting.put("direction", decrypt(resultSet.getString("direction")));
                    iptableSetting.put("lan_type", decrypt(resultSet.getString("lan_type")));
                    iptableSetting.put("protocol", decrypt(resultSet.getString("protocol")));
                    iptableSetting.put("to_port", decrypt(resultSet.getString("to_port")));
                    iptableSetting.put("action", decrypt(resultSet.getString("action")));
                    iptableSetting.put("comment", decrypt(resultSet.getString("comment")));
                    iptableSettingsArray.put(iptableSetting);
                }
                resultObj.put("data", iptableSettingsArray);
                resultObj.put("status", "success");
                resultObj.put("msg", "IP table basic settings fetched successfully.");
                logger.info("Fetched ip table basic settings successfully.");
                FileBasedLogger.info("Network", "Fetched ip table basic settings successfully.", user);
                resultSet.close();
                statement.close();
                break;
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                // A busy error before the last attempt sleeps, logs the error and tries again. Any
                // JSONException, or any other SQL error, goes straight to the failure branch.
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                    logger.error("Error while fetching iptable settings : " + e);
                    FileBasedLogger.error("Network", "Error while fetching iptable settings : " + e, user);
                } else {
                    e.printStackTrace();
                    // On failure, data still holds the rows decrypted during this attempt before
                    // the error, which may be none at all.
                    resultObj.put("data", iptableSettingsArray);
                    resultObj.put("status", "fail");
                    resultObj.put("msg", "Failed to fetch ip table settings.");
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
        return resultObj;
    }

    // Get iptable setting by ID
    public JSONObject getIptableSettingById(int id) throws JSONException {
        // Returns the setting as a flat object with no status key. When no row has the id, the
        // object is empty, so callers must check for a key such as id.
        JSONObject iptableSetting = null;
        Connection connection = null;
        try {
            iptableSetting = new JSONObject();
            connection = SQLiteConnector.getConnection();
            String sql = "SELECT * FROM iptable_settings WHERE id = ?";
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setInt(1, id);
            ResultSet resultSet = statement.executeQuery();
            // id is the primary key, so this loop runs at most once.
            while (resultSet.next()) {
                iptableSetting.put("id", resultSet.getInt("id"));
                iptableSetting.put("direction", decrypt(resultSet.getString("direction")));
                iptableSetting.put("lan_type", decrypt(resultSet.getString("lan_type")));
                iptableSetting.put("protocol", decrypt(resultSet.getString("protocol")));
                iptableSetting.put("to_port", decrypt(resultSet.getString("to_port")));
                iptableSetting.put("action", decrypt(resultSet.getString("action")));
                iptableSetting.put("comment", decrypt(resultSet.getString("comment")));
            }
            resultSet.close();
            statement.close();
            return iptableSetting;
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            logger.error("Error while fetching iptable setting: " + e);
            FileBasedLogger.error("Network", "Error while fetching iptable setting: " + e, "system");
            // On an error this returns whatever fields were filled in before it, possibly none,
            // rather than an error object.
            return iptableSetting;
        } finally {
            // Runs after the return value has been computed, so the connection is closed on both
            // the success path and the error path.
            SQLiteConnector.closeConnection(connection);
        }
    }
}
