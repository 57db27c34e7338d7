/*
 * Keeps device settings in a single-row SQLite table, config_setting, seeded from a key=value file
 * and then updated one settings group at a time. The shared instance creates the table and copies
 * the file's pairs into it on first use. Most write methods build an UPDATE from only the
 * non-empty JSON fields they recognise, bind the values as parameters and target row id 1; the
 * Snort writer always writes its one column. Each database step opens its own connection and
 * closes it in a finally block, and the insert and write methods retry after a ten-second pause
 * when SQLite reports the database is busy. readConfigFile parses any such file into a map without
 * touching the database, and getLan0IpAddr1 reads one column through a separate connector.
 */
package com.syvonia.wp500.configFileDbSettings;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;
import com.syvonia.wp500.sql_lite_db.SQLiteRestoreBackupConnector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFileDbOperation extends Security {

    final private static Logger logger = Logger.getLogger(ConfigFileDbOperation.class.getName());

    public static final int ID = 1;

    /**
     * Lazily set by getInstance; the first call pays for table creation and the file import.
     */
    private static ConfigFileDbOperation instance = null;
    /**
     * File read by the constructor's import step; each line is key=value, with an optional ';'
     * comment after the value.
     */
    public static final String CONFIG_PATH = "/etc/wp500cfg/config.ini";

    /**
     * SQLite's result code for a locked or busy database; only this error code leads to a retry.
     */
    private final static int SQLITE_BUSY = 5;
    /**
     * Total attempts, not extra ones: with 5 attempts there are at most 4 sleeps, so a busy
     * database can delay a call by about 40 seconds before the last try.
     */
    private final static int RETRY_COUNT = 5;
    /**
     * Pause in milliseconds between attempts, passed straight to Thread.sleep.
     */
    private final static int RETRY_DELAY = 10000; // 10 sec

    /**
     * The table must exist before the import runs, because the import first counts matching rows
     * in config_setting.
     */
    private ConfigFileDbOperation() {
        createConfigFileTable();
        getEthernetDetailsAndInsert();
    }

    /**
     * Creates the instance on first call only, so the constructor's file read and database work
     * happen once per class load.
     */
    public static ConfigFileDbOperation getInstance() {
        if (instance == null) {
            instance = new ConfigFileDbOperation();
        }
        return instance;
    }

    /*
     * Method: createConfigFileTable
     * Description: Create config_setting table if not exists .
     * Parameters: NA
     */
    public void createConfigFileTable() {
        // A separate connection from the one the import step opens; it is closed in the finally
        // block whether or not the statement succeeds.
        Connection connection = SQLiteConnector.getConnection();

        // The CHECK (id = 1) on the primary key limits the table to one row with id 1, which is
        // the row every UPDATE below targets; all columns are TEXT, so values are stored as given.
        String createTableSQL = "CREATE TABLE IF NOT EXISTS config_setting ("
                + "id INTEGER PRIMARY KEY CHECK (id = 1),"
                + "lan0_dhcp TEXT, lan0_ipaddr TEXT, lan0_subnet TEXT, lan0_gateway TEXT, lan0_dns TEXT, "
                + "lan1_enable TEXT, lan1_dhcp TEXT, lan1_ipaddr TEXT, lan1_subnet TEXT, lan1_gateway TEXT, lan1_dns TEXT, "
                + "lan2_enable TEXT, lan2_dhcp TEXT, lan2_ipaddr TEXT, lan2_subnet TEXT, lan2_gateway TEXT, lan2_dns TEXT, "
                + "enable_ftp TEXT, enable_ssh TEXT, enable_usbtty TEXT, enable_sdcard TEXT, rtu_number TEXT, rtu_name TEXT, "
                + "ntp_server1 TEXT, ntp_server2 TEXT, ntp_server3 TEXT, ntp_interval TEXT, "
                + "snort_mode TEXT, Redundancy_enable TEXT, Redundancy_Role TEXT, partner_ip TEXT, common_ip0 TEXT, "
                + "common_subnet0 TEXT, common_ip1 TEXT, common_subnet1 TEXT, common_ip2 TEXT, common_subnet2 TEXT)";

        try {
            PreparedStatement preparedStatement = connection.prepareStatement(createTableSQL);
            preparedStatement.executeUpdate();
            preparedStatement.close();
            logger.debug("Config file table created or already exists.");
        } catch (SQLException e) {
            e.printStackTrace();
            logger.debug("Error while creating config file  table : " + e);
        } finally {
            // Runs even when the statement fails, so a failed create never leaves its connection
            // open.
            SQLiteConnector.closeConnection(connection);
        }
    }

    /*
     * Method: getEthernetDetailsAndInsert
     * Description: Insert into config_setting table, ntp, snort , ethernet data .
     * Parameters: NA
     */
    public void getEthernetDetailsAndInsert() {
        // Holds the parsed pairs; a key repeated later in the file overwrites the earlier value.
        HashMap<String, String> configMap = new HashMap<>();
        Connection connection = null;

        // Read the properties file
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(CONFIG_PATH))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // The limit of 2 keeps any further '=' in the value, so "a=b=c" gives key "a" and
                // value "b=c"; a line with no '=' yields one part and is skipped.
                String[] parts = line.split("=", 2); // Split into key and value, at most 2 parts
                if (parts.length >= 2) {
                    String key = parts[0].trim();
                    String value = parts[1].trim();

                    // Find the index of ';' in case there is a comment in the value
                    String[] valueParts = value.split(";");
                    value = valueParts[0].trim(); // Take the part before ';' as the value

                    configMap.put(key, value);
                }
            }

            // The whole check-then-insert is repeated on each attempt, with a fresh connection
            // each time, so a busy error at any step restarts from the count.
            for (int i = 0; i < RETRY_COUNT; i++) {
                try {
                    connection = SQLiteConnector.getConnection();

                    // Check if the data already exists in the database
                    StringBuilder checkSQL = new StringBuilder("SELECT COUNT(*) FROM config_setting WHERE ");
                    // Every file key becomes a column name as written, so each key must match a
                    // config_setting column or preparing the statement raises an error that is not
                    // a busy error, which ends the loop after logging.
                    for (String key : configMap.keySet()) {
                        checkSQL.append(key).append(" = ? AND ");
                    }
                    // Drops the final " AND " (five characters), so keys lan0_dhcp and rtu_name
                    // give "... WHERE lan0_dhcp = ? AND rtu_name = ?".
                    checkSQL.delete(checkSQL.length() - 5, checkSQL.length()); // Remove trailing ' AND '

                    PreparedStatement checkStatement = connection.prepareStatement(checkSQL.toString());
                    int index = 1;
                    // values() and keySet() of the same unmodified HashMap iterate in the same
                    // order, so parameter n lines up with the n-th column named above.
                    for (String value : configMap.values()) {
                        checkStatement.setString(index++, value);
                    }

                    ResultSet resultSet = checkStatement.executeQuery();
                    // A count above zero means a row already holds exactly the file's values, so
                    // nothing is written.
                    if (resultSet.next() && resultSet.getInt(1) > 0) {
                        logger.info("Data already exists in the database. Skipping insertion.");
                        break; // Exit the retry loop if the data already exists
                    }
                    resultSet.close();
                    checkStatement.close();

                    // If data does not exist, proceed to insert
                    StringBuilder insertSQL = new StringBuilder("INSERT INTO config_setting (");
                    StringBuilder valuesSQL = new StringBuilder(" VALUES (");
                    // Builds the column list and one placeholder per key in the same map order,
                    // e.g. "INSERT INTO config_setting (lan0_dhcp, rtu_name) VALUES (?, ?)".
                    for (String key : configMap.keySet()) {
                        insertSQL.append(key).append(", ");
                        valuesSQL.append("?, ");
                    }
                    // Removes the trailing ", " from both builders before they are joined.
                    insertSQL.delete(insertSQL.length() - 2, insertSQL.length());
                    valuesSQL.delete(valuesSQL.length() - 2, valuesSQL.length());
                    insertSQL.append(")").append(valuesSQL).append(")");

                    // The id column is not listed unless the file has an "id" key, so SQLite
                    // assigns it; an empty table gets id 1, while a second row would need another
                    // id, which the CHECK constraint rejects as a non-busy error.
                    PreparedStatement preparedStatement = connection.prepareStatement(insertSQL.toString());

                    // Restarts the parameter count for the new statement, again in map order.
                    index = 1;
                    for (String value : configMap.values()) {
                        preparedStatement.setString(index++, value);
                    }

                    preparedStatement.executeUpdate();
                    preparedStatement.close();
                    logger.info("Successfully saved Ethernet settings into db.");
                    break; // Exit the retry loop on successful insertion/update
                } catch (SQLException e) {
                    // Only a busy error on an attempt other than the last leads to a pause and
                    // another pass; any other error, or a busy error on the final pass, is logged
                    // and ends the loop.
                    if (e.getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
                        try {
                            Thread.sleep(RETRY_DELAY);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag; any later Thread.sleep in this loop
                            // then throws at once, so the remaining attempts run without the
                            // pause.
                            Thread.currentThread().interrupt();
                        }
                    } else {
                        e.printStackTrace();
                        logger.debug("Error while inserting data into config_setting table: " + e);
                        break; // Exit the retry loop on other SQL errors
                    }
                } finally {
                    // Closes this attempt's connection on every path, including the breaks above,
                    // before the next attempt opens a new one.
                    SQLiteConnector.closeConnection(connection);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            logger.debug("Error while reading properties file: " + e);
        }
    }

    /*
     * Method: readConfigFile
     * Description: Read the specified configuration file and store its key-value
     * pairs in a HashMap.
     * Parameters: 1. filePath (String) - The path to the configuration file.
     * Returns: HashMap<String, String>: A map containing the configuration
     * key-value pairs.
     */
    public HashMap<String, String> readConfigFile(String filePath) throws IOException, JSONException {
        // Uses the same line rules as the import: split at the first '=', trim both sides, keep
        // the value text before the first ';'.
        HashMap<String, String> configMap = new HashMap<>();

        // A missing file raises FileNotFoundException, which as an IOException reaches the caller,
        // since this method does not catch it.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String[] parts = line.split("=", 2); // Split into key and value, at most 2 parts
                if (parts.length >= 2) {
                    String key = parts[0].trim();
                    String value = parts[1].trim();

                    // Find the index of ';' in case there is a comment in the value
                    String[] valueParts = value.split(";");
                    value = valueParts[0].trim(); // Take the part before ';' as the value

                    configMap.put(key, value);
                }
            }
        }

        // Empty when the file has no line containing '='; a key repeated in the file keeps its
        // last value.
        return configMap;
    }

    /*
     * Method: writeOnDbLan0
     * Description: Write LAN0 settings to the database from the provided JSON
     * object.
     * Parameters: 1. json (JSONObject) - The JSON object containing LAN0 settings.
     * Returns: N/A
     */
    public void writeOnDbLan0(JSONObject json, String user) {
        // Each pass opens its own connection, which the finally block closes before the next pass.
        for (int i = 0; i < RETRY_COUNT; i++) {
            Connection connection = SQLiteConnector.getConnection();
            try {
                // The SET list is built from only the fields present, so columns not named in the
                // JSON keep their stored values.
                StringBuilder sqlBuilder = new StringBuilder("UPDATE config_setting SET");
                List<String> fieldsToUpdate = new ArrayList<>();

                // A key that is missing or holds an empty string is skipped, so these writes
                // cannot set a column to an empty value.
                if (json.has("lan0_dhcp") && !json.getString("lan0_dhcp").isEmpty()) {
                    sqlBuilder.append(" lan0_dhcp = ?,");
                    fieldsToUpdate.add(json.getString("lan0_dhcp"));
                }
                if (json.has("lan0_ipaddr") && !json.getString("lan0_ipaddr").isEmpty()) {
                    sqlBuilder.append(" lan0_ipaddr = ?,");
                    fieldsToUpdate.add(json.getString("lan0_ipaddr"));
                }
                if (json.has("lan0_subnet") && !json.getString("lan0_subnet").isEmpty()) {
                    sqlBuilder.append(" lan0_subnet = ?,");
                    fieldsToUpdate.add(json.getString("lan0_subnet"));
                }
                if (json.has("lan0_gateway") && !json.getString("lan0_gateway").isEmpty()) {
                    sqlBuilder.append(" lan0_gateway = ?,");
                    fieldsToUpdate.add(json.getString("lan0_gateway"));
                }
                if (json.has("lan0_dns") && !json.getString("lan0_dns").isEmpty()) {
                    sqlBuilder.append(" lan0_dns = ?,");
                    fieldsToUpdate.add(json.getString("lan0_dns"));
                }

                // With no qualifying field no statement is run and the loop is not broken, so it
                // runs its remaining passes without writing.
                if (fieldsToUpdate.size() > 0) {
                    // Removes the comma after the last assignment, e.g. "UPDATE config_setting SET
                    // lan0_ipaddr = ?, lan0_dns = ? WHERE id = 1".
                    sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
                    sqlBuilder.append(" WHERE id = 1");

                    // Values are bound in the order they were added, matching the order of the
                    // placeholders appended above.
                    try (PreparedStatement pstmt = connection.prepareStatement(sqlBuilder.toString())) {
                        for (int j = 0; j < fieldsToUpdate.size(); j++) {
                            pstmt.setString(j + 1, fieldsToUpdate.get(j));
                        }
                        pstmt.executeUpdate();
                    }
                    // If row 1 does not exist, executeUpdate changes nothing and raises no error,
                    // so the loop still ends here.
                    break; // Exit the retry loop on successful update
                }
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                // A JSONException is never retried; it falls to the else branch together with
                // non-busy SQL errors and the busy error on the last pass.
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error updating record in the database : ", e);
                    FileBasedLogger.error("Network", ("Error updating record in the database : " + e), user);
                    // Callers see every non-retried failure as an IllegalStateException wrapping
                    // the cause, after it has been logged to both loggers under the user's name.
                    throw new IllegalStateException("Error updating record in the database", e);
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
    }

    /*
     * Method: writeOnDbLan1ORLan2
     * Description: Write LAN1 or LAN2 settings to the database from the provided
     * JSON object.
     * Parameters: 1. json (JSONObject) - The JSON object containing LAN1 or LAN2
     * settings.
     * 2. lanIdentifier (String) - The identifier for the LAN interface ("lan1" or
     * "lan2").
     * Returns: N/A
     */
    public void writeOnDbLan1ORLan2(JSONObject json, String lanIdentifier, String user) {
        // Works like the LAN0 writer, but column names are formed from lanIdentifier, so "lan2"
        // turns key "lan2_dhcp" into column lan2_dhcp.
        for (int i = 0; i < RETRY_COUNT; i++) {
            Connection connection = SQLiteConnector.getConnection();
            try {
                StringBuilder sqlBuilder = new StringBuilder("UPDATE config_setting SET");
                List<String> fieldsToUpdate = new ArrayList<>();

                // lanIdentifier is placed into the SQL text itself, so it must form existing
                // column prefixes; an unknown prefix finds no keys and writes nothing, because
                // lookup and column name use the same prefix.
                if (json.has(lanIdentifier + "_dhcp") && !json.getString(lanIdentifier + "_dhcp").isEmpty()) {
                    sqlBuilder.append(" " + lanIdentifier + "_dhcp = ?,");
                    fieldsToUpdate.add(json.getString(lanIdentifier + "_dhcp"));
                }
                if (json.has(lanIdentifier + "_ipaddr") && !json.getString(lanIdentifier + "_ipaddr").isEmpty()) {
                    sqlBuilder.append(" " + lanIdentifier + "_ipaddr = ?,");
                    fieldsToUpdate.add(json.getString(lanIdentifier + "_ipaddr"));
                }
                if (json.has(lanIdentifier + "_subnet") && !json.getString(lanIdentifier + "_subnet").isEmpty()) {
                    sqlBuilder.append(" " + lanIdentifier + "_subnet = ?,");
                    fieldsToUpdate.add(json.getString(lanIdentifier + "_subnet"));
                }
                if (json.has(lanIdentifier + "_gateway") && !json.getString(lanIdentifier + "_gateway").isEmpty()) {
                    sqlBuilder.append(" " + lanIdentifier + "_gateway = ?,");
                    fieldsToUpdate.add(json.getString(lanIdentifier + "_gateway"));
                }
                if (json.has(lanIdentifier + "_dns") && !json.getString(lanIdentifier + "_dns").isEmpty()) {
                    sqlBuilder.append(" " + lanIdentifier + "_dns = ?,");
                    fieldsToUpdate.add(json.getString(lanIdentifier + "_dns"));
                }
                // Unlike LAN0, the secondary interfaces also carry an _enable column, appended
                // last, so its placeholder comes last.
                if (json.has(lanIdentifier + "_enable") && !json.getString(lanIdentifier + "_enable").isEmpty()) {
                    sqlBuilder.append(" " + lanIdentifier + "_enable = ?,");
                    fieldsToUpdate.add(json.getString(lanIdentifier + "_enable"));
                }

                // Same rule as the other writers: no qualifying field means no statement and no
                // early break.
                if (fieldsToUpdate.size() > 0) {
                    sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
                    sqlBuilder.append(" WHERE id = 1");

                    try (PreparedStatement pstmt = connection.prepareStatement(sqlBuilder.toString())) {
                        for (int j = 0; j < fieldsToUpdate.size(); j++) {
                            pstmt.setString(j + 1, fieldsToUpdate.get(j));
                        }
                        pstmt.executeUpdate();
                    }
                    break; // Exit the retry loop on successful update
                }
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error updating record in the database : " + e);
                    FileBasedLogger.error("Network", ("Error updating record in the database : " + e), user);
                    // Non-busy errors and JSONExceptions are rethrown here after logging, ending
                    // the loop before any further attempt.
                    throw new IllegalStateException("Error updating record in the database", e);
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
    }

    /*
     * Method: writeOnDbNtp
     * Description: Write NTP settings to the database from the provided JSON
     * object.
     * Parameters: 1. json (JSONObject) - The JSON object containing NTP settings.
     * Returns: N/A
     */
    public void writeOnDbNtp(JSONObject json, String user) {
        // Covers the three NTP server columns and the interval; each is written only when present
        // and non-empty.
        for (int i = 0; i < RETRY_COUNT; i++) {
            Connection connection = SQLiteConnector.getConnection();
            try {
                StringBuilder sqlBuilder = new StringBuilder("UPDATE config_setting SET");
                List<String> fieldsToUpdate = new ArrayList<>();

                if (json.has("ntp_server1") && !json.getString("ntp_server1").isEmpty()) {
                    sqlBuilder.append(" ntp_server1 = ?,");
                    fieldsToUpdate.add(json.getString("ntp_server1"));
                }
                if (json.has("ntp_server2") && !json.getString("ntp_server2").isEmpty()) {
                    sqlBuilder.append(" ntp_server2 = ?,");
                    fieldsToUpdate.add(json.getString("ntp_server2"));
                }
                if (json.has("ntp_server3") && !json.getString("ntp_server3").isEmpty()) {
                    sqlBuilder.append(" ntp_server3 = ?,");
                    fieldsToUpdate.add(json.getString("ntp_server3"));
                }
                if (json.has("ntp_interval") && !json.getString("ntp_interval").isEmpty()) {
                    sqlBuilder.append(" ntp_interval = ?,");
                    fieldsToUpdate.add(json.getString("ntp_interval"));
                }

                // Trims the final comma and restricts the update to row 1, the only row the table
                // allows.
                if (fieldsToUpdate.size() > 0) {
                    sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
                    sqlBuilder.append(" WHERE id = 1");

                    try (PreparedStatement pstmt = connection.prepareStatement(sqlBuilder.toString())) {
                        for (int j = 0; j < fieldsToUpdate.size(); j++) {
                            pstmt.setString(j + 1, fieldsToUpdate.get(j));
                        }
                        pstmt.executeUpdate();
                    }
                    break; // Exit the retry loop on successful update
                }
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error updating NTP settings in the database:" + e);
                    FileBasedLogger.error("Network", ("Error updating NTP settings in the database:" + e), user);
                    // The wrapped message is the same as in the other writers, while the two log
                    // lines name NTP.
                    throw new IllegalStateException("Error updating record in the database", e);
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
    }

    /*
     * Method: writeOnDbGeneral
     * Description: Write General settings to the database from the provided JSON
     * object.
     * Parameters: 1. json (JSONObject) - The JSON object containing General
     * settings.
     * Returns: N/A
     */
    public void writeOnDbGeneral(JSONObject json, String user) {
        // Updates the service switches: FTP, SSH, USB TTY and SD card, using the same
        // skip-if-empty and retry rules.
        for (int i = 0; i < RETRY_COUNT; i++) {
            Connection connection = SQLiteConnector.getConnection();
            try {
                StringBuilder sqlBuilder = new StringBuilder("UPDATE config_setting SET");
                List<String> fieldsToUpdate = new ArrayList<>();

                if (json.has("enable_ftp") && !json.getString("enable_ftp").isEmpty()) {
                    sqlBuilder.append(" enable_ftp = ?,");
                    fieldsToUpdate.add(json.getString("enable_ftp"));
                }
                if (json.has("enable_ssh") && !json.getString("enable_ssh").isEmpty()) {
                    sqlBuilder.append(" enable_ssh = ?,");
                    fieldsToUpdate.add(json.getString("enable_ssh"));
                }
                if (json.has("enable_usbtty") && !json.getString("enable_usbtty").isEmpty()) {
                    sqlBuilder.append(" enable_usbtty = ?,");
                    fieldsToUpdate.add(json.getString("enable_usbtty"));
                }
                if (json.has("enable_sdcard") && !json.getString("enable_sdcard").isEmpty()) {
                    sqlBuilder.append(" enable_sdcard = ?,");
                    fieldsToUpdate.add(json.getString("enable_sdcard"));
                }

                // Two fields present give "UPDATE config_setting SET enable_ftp = ?, enable_ssh =
                // ? WHERE id = 1".
                if (fieldsToUpdate.size() > 0) {
                    sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
                    sqlBuilder.append(" WHERE id = 1");

                    try (PreparedStatement pstmt = connection.prepareStatement(sqlBuilder.toString())) {
                        for (int j = 0; j < fieldsToUpdate.size(); j++) {
                            pstmt.setString(j + 1, fieldsToUpdate.get(j));
                        }
                        pstmt.executeUpdate();
                    }
                    break; // Exit the retry loop on successful update
                }
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error updating General settings in the database:" + e);
                    FileBasedLogger.error("Network", ("Error updating General settings in the database:" + e), user);
                    throw new IllegalStateException("Error updating record in the database", e);
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
    }

    /*
     * Method: writeOnDbSnort
     * Description: Write Snort configuration to the database based on the provided
     * JSON object.
     * Parameters: 1. json (JSONObject) - JSON object containing Snort settings
     * Returns: N/A
     */
    public void writeOnDbSnort(JSONObject json, String user) {
        for (int i = 0; i < RETRY_COUNT; i++) {
            Connection connection = SQLiteConnector.getConnection();
            try {
                // Unlike the other writers, this always runs the UPDATE: a missing key stores an
                // empty string and an empty value is written as given.
                String snort_mode = "";
                if (json.has("snort_mode")) {
                    snort_mode = json.getString("snort_mode");
                }

                // The statement is fixed, so there is no field list to assemble and no
                // empty-update case.
                String sql = "UPDATE config_setting SET snort_mode = ? WHERE id = 1";
                try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                    pstmt.setString(1, snort_mode);
                    pstmt.executeUpdate();
                }
                // Reached after any successful update, even one that changed no row, so the loop
                // ends after at most one write.
                break; // Exit the retry loop on successful update
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error updating Snort settings in the database:" + e);
                    FileBasedLogger.error("Network", ("Error updating Snort settings in the database:" + e), user);
                    throw new IllegalStateException("Error updating record in the database", e);
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
    }

    /*
     * Method: writeOnDbRedundancy
     * Description: Write Redundancy settings to the database from the provided JSON
     * object.
     * Parameters: 1. json (JSONObject) - The JSON object containing Redundancy
     * settings.
     * Returns: N/A
     */
    public void writeOnDbRedundancy(JSONObject json, String user) {
        for (int i = 0; i < RETRY_COUNT; i++) {
            Connection connection = SQLiteConnector.getConnection();
            try {
                StringBuilder sqlBuilder = new StringBuilder("UPDATE config_setting SET");
                List<String> fieldsToUpdate = new ArrayList<>();

                // Table-driven form of the same skip-if-empty rule; the array order sets the order
                // of the SET clauses and of the bound values.
                String[] fieldNames = {
                    "Redundancy_enable",
                    "Redundancy_Role",
                    "partner_ip",
                    "common_ip0",
                    "common_subnet0",
                    "common_ip1",
                    "common_subnet1",
                    "common_ip2",
                    "common_subnet2"
                };

                for (String fieldName : fieldNames) {
                    // Each name is both the JSON key and the column name, so an entry added here
                    // must exist as a column in config_setting.
                    if (json.has(fieldName) && !json.getString(fieldName).isEmpty()) {
                        sqlBuilder.append(" " + fieldName + " = ?,");
                        fieldsToUpdate.add(json.getString(fieldName));
                    }
                }

                // When at least one field qualifies, the trailing comma is cut and the update is
                // limited to row 1.
                if (fieldsToUpdate.size() > 0) {
                    sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
                    sqlBuilder.append(" WHERE id = 1");
                    try (PreparedStatement pstmt = connection.prepareStatement(sqlBuilder.toString())) {
                        for (int j = 0; j < fieldsToUpdate.size(); j++) {
                            pstmt.setString(j + 1, fieldsToUpdate.get(j));
                        }
                        pstmt.executeUpdate();
                    }
                    break; // Exit the retry loop on successful update
                }
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error updating Redundancy settings in the database:" + e);
                    FileBasedLogger.error("Network", ("Error updating Redundancy settings in the database:" + e), user);
                    throw new IllegalStateException("Error updating record in the database", e);
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
    }

    /**
     * Returns the LAN0 address through SQLiteRestoreBackupConnector instead of the connector used
     * everywhere else in this class.
     */
    public String getLan0IpAddr1() {
        Connection connection = null;
        String lan0IpAddr = null;
        try {
            connection = SQLiteRestoreBackupConnector.getConnection();
            // No WHERE clause; the value comes from the first row returned, which under the
            // single-row constraint is row 1.
            String sql = "SELECT lan0_ipaddr FROM config_setting";
            PreparedStatement statement = connection.prepareStatement(sql);
            ResultSet resultSet = statement.executeQuery();

            // With no row the result stays null; a stored NULL also comes back as null.
            if (resultSet.next()) {
                lan0IpAddr = resultSet.getString("lan0_ipaddr");
            }

            resultSet.close();
            statement.close();
        } catch (SQLException e) {
            // Errors are printed and logged but not rethrown, so callers get null both on failure
            // and when no row exists.
            e.printStackTrace();
            logger.error("Error while fetching lan0_ipaddr from config settings in DB: " + e);
        } finally {
            SQLiteRestoreBackupConnector.closeConnection(connection);
        }
        // The result set and statement are closed only on the success path, while the connection
        // is closed in the finally block on every path.
        return lan0IpAddr;
    }

}
