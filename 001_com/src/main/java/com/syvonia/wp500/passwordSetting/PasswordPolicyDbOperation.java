/*
 * Keeps a single-row password and session policy in an SQLite table and serves it to callers as
 * JSON. A lazily created shared instance creates the table and seeds a default row on first use.
 * After that, the dispatcher sends each operation_type to the reset, update, delete or read
 * methods once a case-insensitive role check passes. Every column except id goes through the
 * inherited encrypt before it is written and through decrypt when it is read, and the
 * blocked-password list is kept as the text of a JSON array. The insert, update, reset and
 * full-read methods open a fresh connection for each attempt and retry only on SQLite busy errors,
 * while the three single-value getters work on a connection the caller supplies.
 */
package com.syvonia.wp500.passwordSetting;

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
 * Inherits encrypt and decrypt from Security, which wrap every policy value on its way into and
 * out of the table.
 */
public class PasswordPolicyDbOperation extends Security {
    private static Logger logger = Logger.getLogger(PasswordPolicyDbOperation.class);

    /**
     * Shared instance, built on the first getInstance call; building it creates the table and
     * seeds the default row.
     */
    private static PasswordPolicyDbOperation instance = null;
    /**
     * Compared with SQLException.getErrorCode; 5 is SQLite's busy result code, reported when
     * another connection holds the database lock.
     */
    private static final int SQLITE_BUSY = 5;     // Retry settings for database lock
    private static final int RETRY_COUNT = 5;     // Number of retries
    /**
     * With five attempts and a pause only between them, a call that keeps hitting busy sleeps four
     * times, up to 40 seconds in all, before it gives up.
     */
    private static final int RETRY_DELAY = 10000;  // Delay in milliseconds

   
    /**
     * Table creation must run before the seed, because the seed's existence check and insert both
     * query the table. Both methods log and swallow their own SQL errors, so construction does not
     * fail on a database error.
     */
    private PasswordPolicyDbOperation() {
        createPasswordPolicyTable();
        resetDefaultPasswordPolicy();
    }

    
    /**
     * Creates the instance on the first call only; later calls return the same object, so the
     * constructor's table setup and seeding run once per instance.
     */
    public static PasswordPolicyDbOperation  getInstance() {
        if (instance == null) {
            instance = new PasswordPolicyDbOperation();
        }
        return instance;
    }

    public void createPasswordPolicyTable() {
        Connection connection = SQLiteConnector.getConnection();
        try {
            Statement statement = connection.createStatement();
                // The primary key together with CHECK (id = 1) allows at most one row, so every
                // other method addresses the policy as id 1. IF NOT EXISTS leaves an existing
                // table and row untouched. The count columns are declared INTEGER, but every
                // writer binds the encrypted values with setString.
                String sql = "CREATE TABLE IF NOT EXISTS password_policy_details (" +
                    "id INTEGER PRIMARY KEY CHECK (id = 1), " +
                    "ascii_ch_count INTEGER, " +
                    "mixed_ch_count INTEGER, " +
                    "number_count INTEGER, " +
                    "special_ch_count INTEGER, " +
                    "allowed_special_ch TEXT, " +
                    "characters_count INTEGER, " +
                    "password_attempts TEXT, " +
                    "password_blocked_time TEXT, " +
                    "password_blocked_list TEXT, " +
                    "session_timeout TEXT)";
            statement.execute(sql);
            statement.close();
            logger.debug("Password policy table created successfully.");
        } catch (SQLException e) {
            e.printStackTrace();
            logger.debug("Error while creating Password policy table : "+e);
            FileBasedLogger.error("Application", "Error while creating Password policy table : "+e, "system");
        } finally {
            // The connection is closed whether or not the statement succeeded; a failure is logged
            // and swallowed, so the method returns normally either way.
            SQLiteConnector.closeConnection(connection);
        }
    }

    /**
     * Inserts the policy row from caller JSON whose values are read with getString, except
     * password_blocked_list, which must be a JSON array; a user key is also read for the audit
     * log. Because the id is fixed at 1, the insert only succeeds when no row exists, for example
     * after deletePasswordPolicy. On success status is the string true; on failure no keys are set
     * and the returned object is empty.
     */
    public JSONObject insertPasswordPolicy(JSONObject json) {
        JSONObject resultObj = new JSONObject();
        // Up to five attempts, the same number as RETRY_COUNT; each attempt takes and closes its
        // own connection.
        for (int attempt = 0; attempt < 5; attempt++) {
            Connection connection = SQLiteConnector.getConnection();
            try {
                String sql = "INSERT INTO password_policy_details (id, ascii_ch_count, mixed_ch_count, number_count, special_ch_count, allowed_special_ch, characters_count, password_attempts, password_blocked_time, password_blocked_list, session_timeout) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                PreparedStatement preparedStatement = connection.prepareStatement(sql);
                preparedStatement.setInt(1, 1); // Set ID
                preparedStatement.setString(2, encrypt(json.getString("ascii_ch_count"))); // Encrypt before storing
                preparedStatement.setString(3, encrypt(json.getString("mixed_ch_count")));
                preparedStatement.setString(4, encrypt(json.getString("number_count")));
                preparedStatement.setString(5, encrypt(json.getString("special_ch_count")));
                preparedStatement.setString(6, encrypt(json.getString("allowed_special_ch")));
                preparedStatement.setString(7, encrypt(json.getString("characters_count")));
                preparedStatement.setString(8, encrypt(json.getString("password_attempts")));
                preparedStatement.setString(9, encrypt(json.getString("password_blocked_time")));
                // The array is turned back into JSON text so it can be encrypted as one string;
                // the readers rebuild it with new JSONArray.
                preparedStatement.setString(10, encrypt(json.getJSONArray("password_blocked_list").toString()));
                preparedStatement.setString(11, encrypt(json.getString("session_timeout")));

                preparedStatement.executeUpdate();
                preparedStatement.close();
                logger.info("Password policy inserted successfully.");
                FileBasedLogger.info("Audit", "Password policy inserted successfully.", json.getString("user"));
                resultObj.put("status", "true");
                resultObj.put("message", "Password policy added successfully.");
                break;
                
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                // Only a busy SQLException before the last attempt is retried. A JSONException,
                // any other SQL error such as a primary-key clash, or a busy error on attempt
                // index 4 goes to the else branch and ends the loop. If the sleep is interrupted,
                // the interrupt flag is restored and the next attempt starts at once.
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY); // Wait before retrying
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    e.printStackTrace();
                    logger.error("Error while inserting password policy : " + e);
                    FileBasedLogger.error("Audit", "Error while inserting password policy : " + e, json.getString("user"));
                    break;
                }
            } finally {
                // Runs after break as well, so the connection of the successful or final attempt
                // is closed along with each retried one.
                SQLiteConnector.closeConnection(connection);
            }
            
        }
        return resultObj;
    }


    
  //check policy if exist or not
    public boolean checkIfPolicyExists() {
        // Counts rows with id 1, which can only be 0 or 1 given the table's CHECK. A SQL error,
        // including a missing table, is logged and reported as false, the same as no row, so
        // resetDefaultPasswordPolicy will then try to insert.
        Connection connection = SQLiteConnector.getConnection();
        try {
            String sql = "SELECT COUNT(*) as count FROM password_policy_details WHERE id = ?";
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setInt(1, 1);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                int count = resultSet.getInt("count");
                return count > 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("Error while checking if Policy exists : "+ e);
            FileBasedLogger.error("Application", "Error while checking if Policy exists : "+ e, "system");
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return false;
    }

    //if policy does not exist then set default policy
    public void resetDefaultPasswordPolicy() {
    	
        // The existence check is repeated on every pass. When a row is already there, each of the
        // five passes only re-queries and writes nothing. When it is missing, a successful insert
        // breaks out, and a busy error sleeps so the next pass can check again before retrying.
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
        	if (!checkIfPolicyExists()) {
        	Connection connection = SQLiteConnector.getConnection();
            try {
                // Defaults seeded when no row exists: the four per-kind counts 4, 1, 2 and 1 add
                // up to 8, the same as characters_count. The same literals appear in
                // resetDefaultPasswordPolicy1; changing only one set makes first-run defaults
                // differ from reset defaults.
                String ascii_ch_count = "4";
                String mixed_ch_count = "1";
                String number_count = "2";
                String special_ch_count ="1";
                String allowed_special_ch = "!@#$%^&*()_+[]{}|;:',.<>?";
                String characters_count = "8";
                String password_blocked_time = "5";
                String password_attempts = "2";
                String session_timeout = "60";
             
                // The six blocked passwords are turned into JSON array text, the same form
                // insertPasswordPolicy and updatePasswordPolicy write, so the readers can rebuild
                // it with new JSONArray.
                String[] blockedPasswords = {"password123", "12345678", "password", "1234567890","admin@123","root"};
                JSONArray passwordBlockListArray = new JSONArray(blockedPasswords);
                String passwordBlockedList = passwordBlockListArray.toString();

                // Insert default policy
                String sql = "INSERT INTO password_policy_details (id, ascii_ch_count, mixed_ch_count, number_count, special_ch_count, allowed_special_ch, characters_count,"
                		+ "password_attempts, password_blocked_time,password_blocked_list,session_timeout) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?,? ,?)";
                PreparedStatement preparedStatement = connection.prepareStatement(sql);
                // Fixed id 1. If another caller inserted the row between the check and this
                // insert, the primary key rejects it with a non-busy error, which is logged and
                // ends the loop.
                preparedStatement.setInt(1, 1); //ID
                preparedStatement.setString(2, encrypt(ascii_ch_count));
                preparedStatement.setString(3, encrypt(mixed_ch_count));
                preparedStatement.setString(4, encrypt(number_count));
                preparedStatement.setString(5, encrypt(special_ch_count));
                preparedStatement.setString(6, encrypt(allowed_special_ch));
                preparedStatement.setString(7, encrypt(characters_count));
                preparedStatement.setString(8, encrypt(password_attempts));
                preparedStatement.setString(9, encrypt(password_blocked_time));
                preparedStatement.setString(10, encrypt(passwordBlockedList));
                preparedStatement.setString(11,encrypt(session_timeout));

                preparedStatement.executeUpdate();
                preparedStatement.close();
                logger.info("Default password policy reset successfully.");
                FileBasedLogger.info("Application", "Default password policy reset successfully.", "system");
                break;
                
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                // After a busy sleep, the loop's next pass runs checkIfPolicyExists first, so a
                // row written meanwhile by another caller is not inserted a second time.
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY); // Wait before retrying
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    e.printStackTrace();
                    logger.error("Error while resetting default password policy : "+ e);
                    FileBasedLogger.error("Application", "Error while resetting default password policy : "+ e, "system");
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
           
        }
        }
    }

    //if policy exist then reset to default policy
    public JSONObject resetDefaultPasswordPolicy1(String user) throws JSONException {
    	// Overwrites every column of row 1 with the same defaults the no-argument reset seeds, and
    	// reports status success or error. The user is written to the audit log on success and on
    	// a final failure, but not when no row was found.
    	JSONObject resultObj = new JSONObject();
    	for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = SQLiteConnector.getConnection();
            
            try {
                String ascii_ch_count = "4";
                String mixed_ch_count = "1";
                String number_count = "2";
                String special_ch_count = "1";
                String allowed_special_ch = "!@#$%^&*()_+[]{}|;:',.<>?";
                String characters_count = "8";
                String password_blocked_time = "5";
                String password_attempts = "2";
                
                String[] blockedPasswords = {"password123", "12345678", "password", "1234567890", "admin@123", "root"};
                String session_timeout = "60";
                JSONArray passwordBlockListArray = new JSONArray(blockedPasswords);
                String passwordBlockedList = passwordBlockListArray.toString();
                
                // This only changes the existing row and never creates it. If no row is changed,
                // an error is reported.
                String sql = "UPDATE password_policy_details SET ascii_ch_count=?, mixed_ch_count=?, number_count=?, special_ch_count=?, allowed_special_ch=?, characters_count=?,password_attempts=?,"
                		+ "password_blocked_time=?, password_blocked_list=? , session_timeout=? WHERE id=1";
                
                PreparedStatement preparedStatement = connection.prepareStatement(sql);
                preparedStatement.setString(1, encrypt(ascii_ch_count));
                preparedStatement.setString(2, encrypt(mixed_ch_count));
                preparedStatement.setString(3, encrypt(number_count));
                preparedStatement.setString(4, encrypt(special_ch_count));
                preparedStatement.setString(5, encrypt(allowed_special_ch));
                preparedStatement.setString(6, encrypt(characters_count));
                preparedStatement.setString(7, encrypt(password_attempts));
                preparedStatement.setString(8, encrypt(password_blocked_time));
                preparedStatement.setString(9, encrypt(passwordBlockedList));
                preparedStatement.setString(10, encrypt(session_timeout));
                // executeUpdate returns the number of changed rows: 1 while the policy exists, 0
                // after deletePasswordPolicy.
                int rowsUpdated = preparedStatement.executeUpdate();
                preparedStatement.close();
                if (rowsUpdated == 0) {
                    resultObj.put("message", "No password policy found with id=1.");
                    resultObj.put("status", "error");
                    break;
                }
                logger.info("Default password policy updated successfully.");
                FileBasedLogger.info("Audit", "Default password policy updated successfully.", user);
                resultObj.put("message", "Default password policy updated successfully.");
                resultObj.put("status", "success");
                break;
                
                
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                // A busy error on the fifth attempt also reaches the else branch, so the caller
                // still gets status error and a message rather than an empty object.
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY); // Wait before retrying
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    e.printStackTrace();
                    logger.error("Error occurred while updating default password policy : " + e);
                    FileBasedLogger.error("Audit", "Error occurred while updating default password policy : " + e, user);
                    resultObj.put("message", "Error while updating default password policy.");
                    resultObj.put("status", "error");
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
    	}
    	
    	return resultObj;
    }

    //update password policy
    public JSONObject updatePasswordPolicy(JSONObject json, String user){
        // Takes the same JSON shape as insertPasswordPolicy but reads no user key from it; the
        // acting user comes as a parameter. Values are stored as given. getPasswordPolicyJson and
        // getAllowedPasswordAttempts later parse some of them with Integer.parseInt, so those
        // fields must hold decimal integers.
        JSONObject resultObj = new JSONObject();
        
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = SQLiteConnector.getConnection();
            try {
                String sql = "UPDATE password_policy_details SET ascii_ch_count=?, mixed_ch_count=?, number_count=?, special_ch_count=?, allowed_special_ch=?, characters_count=?, password_attempts=?, password_blocked_time=?, password_blocked_list=?, session_timeout=? WHERE id=1";
                PreparedStatement preparedStatement = connection.prepareStatement(sql);
                preparedStatement.setString(1, encrypt(json.getString("ascii_ch_count")));
                preparedStatement.setString(2, encrypt(json.getString("mixed_ch_count")));
                preparedStatement.setString(3, encrypt(json.getString("number_count")));
                preparedStatement.setString(4, encrypt(json.getString("special_ch_count")));
                preparedStatement.setString(5, encrypt(json.getString("allowed_special_ch")));
                preparedStatement.setString(6, encrypt(json.getString("characters_count")));
                preparedStatement.setString(7, encrypt(json.getString("password_attempts")));
                preparedStatement.setString(8, encrypt(json.getString("password_blocked_time")));
                // getJSONArray throws JSONException when the key is missing or is not an array;
                // that is not a busy error, so the call returns status error without retrying.
                preparedStatement.setString(9, encrypt(json.getJSONArray("password_blocked_list").toString()));
                preparedStatement.setString(10, encrypt(json.getString("session_timeout")));
                int rowsUpdated = preparedStatement.executeUpdate();
                // Zero rows means the row has been deleted. An update never recreates it, so only
                // insertPasswordPolicy or the no-argument resetDefaultPasswordPolicy can restore
                // it.
                if (rowsUpdated == 0) {
                    resultObj.put("status", "error");
                    resultObj.put("message", "No password policy found with id=1.");
                    break;
                }
                logger.info("Password policy updated successfully.");
                FileBasedLogger.info("Audit", "Password policy updated successfully.", user);
                resultObj.put("status", "success");
                resultObj.put("message", "Password policy updated successfully.");
                break;
                
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY); // Wait before retrying
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    e.printStackTrace();
                    logger.error("Error occurred while updating password policy : " + e);
                    FileBasedLogger.error("Audit", "Error occurred while updating password policy : " + e, user);
                    resultObj.put("status", "error");
                    resultObj.put("message", "Error while updating password policy.");
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
            
        }
        return resultObj;
    }


    //get password policy
    public JSONObject getPasswordPolicy(String user) {
        // Returns id plus all ten policy values, each decrypted back to its string form, with the
        // blocked list rebuilt as a JSONArray. When no row exists the loop still breaks and the
        // object is empty. A failure also leaves no status or message key.
        JSONObject resultObj = new JSONObject();
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = SQLiteConnector.getConnection();
            try {
                String sql = "SELECT * FROM password_policy_details WHERE id = 1";
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql);

                if (resultSet.next()) {
                    resultObj.put("id", resultSet.getInt("id"));
                    resultObj.put("ascii_ch_count", decrypt(resultSet.getString("ascii_ch_count")));
                    resultObj.put("mixed_ch_count", decrypt(resultSet.getString("mixed_ch_count")));
                    resultObj.put("number_count", decrypt(resultSet.getString("number_count")));
                    resultObj.put("special_ch_count", decrypt(resultSet.getString("special_ch_count")));
                    resultObj.put("allowed_special_ch", decrypt(resultSet.getString("allowed_special_ch")));
                    resultObj.put("characters_count", decrypt(resultSet.getString("characters_count")));
                    resultObj.put("password_blocked_time", decrypt(resultSet.getString("password_blocked_time")));
                    resultObj.put("session_timeout", decrypt(resultSet.getString("session_timeout")));
                    resultObj.put("password_attempts", decrypt(resultSet.getString("password_attempts")));
                    
                    String passwordBlockedListString = decrypt(resultSet.getString("password_blocked_list"));
                    // The decrypted text must be valid JSON array text. Otherwise the
                    // JSONException is not retried, and the object is returned holding only the
                    // keys put before this line.
                    JSONArray passwordBlockedList = new JSONArray(passwordBlockedListString);
                    resultObj.put("password_blocked_list", passwordBlockedList);

                }
                resultSet.close();
                statement.close();
                break;
                
                
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY); // Wait before retrying
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    e.printStackTrace();
                    FileBasedLogger.error("Application", "Error occurred while retrieving password policy : " + e, user);
                    logger.error("Error occurred while retrieving password policy : " + e);
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
            
        }
        return resultObj;
    }

    
    //get password policy
    public JSONObject getPasswordPolicyJson(String user) {
        // Works like getPasswordPolicy, but returns the counts, length and blocked time as ints
        // and has no session_timeout or password_attempts keys. For example, a stored
        // characters_count of 8 decrypts to the string 8 and is put as the number 8. A value that
        // is not a decimal integer makes Integer.parseInt throw NumberFormatException, which this
        // catch does not handle, so it leaves the method.
        JSONObject resultObj = new JSONObject();
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = SQLiteConnector.getConnection();
            try {
                String sql = "SELECT * FROM password_policy_details WHERE id = 1";
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql);

                if (resultSet.next()) {
                    resultObj.put("id", resultSet.getInt("id"));
                    resultObj.put("ascii_ch_count", Integer.parseInt(decrypt(resultSet.getString("ascii_ch_count"))));
                    resultObj.put("mixed_ch_count", Integer.parseInt(decrypt(resultSet.getString("mixed_ch_count"))));
                    resultObj.put("number_count", Integer.parseInt(decrypt(resultSet.getString("number_count"))));
                    resultObj.put("special_ch_count", Integer.parseInt(decrypt(resultSet.getString("special_ch_count"))));
                    resultObj.put("allowed_special_ch", decrypt(resultSet.getString("allowed_special_ch")));
                    resultObj.put("characters_count", Integer.parseInt(decrypt(resultSet.getString("characters_count"))));
                    resultObj.put("password_blocked_time", Integer.parseInt(decrypt(resultSet.getString("password_blocked_time"))));
                    
                    String passwordBlockedListString = decrypt(resultSet.getString("password_blocked_list"));
                    JSONArray passwordBlockedList = new JSONArray(passwordBlockedListString);
                    resultObj.put("password_blocked_list", passwordBlockedList);

                }
                resultSet.close();
                statement.close();
                break;
                
                
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY); // Wait before retrying
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    e.printStackTrace();
                    FileBasedLogger.error("Application", "Error occurred while retrieving password policy : " + e, user);
                    logger.error("Error occurred while retrieving password policy : " + e);
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
            
        }
        return resultObj;
    }


    //delete password policy 
    public JSONObject deletePasswordPolicy(String user) throws JSONException {
        // Makes a single attempt with no busy retry. Afterwards the table is empty, so the readers
        // return empty objects and both update methods report no row, until insertPasswordPolicy
        // or the no-argument reset writes a row again. Only the log4j logger records the outcome;
        // nothing is sent to FileBasedLogger.
        Connection connection = SQLiteConnector.getConnection();
        JSONObject resultObj = new JSONObject();
        try {
            String sql = "DELETE FROM password_policy_details WHERE id = ?";
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setInt(1, 1);
            int rowsDeleted = preparedStatement.executeUpdate();

            if (rowsDeleted > 0) {
                resultObj.put("status", "success");
                resultObj.put("message", "Password policy deleted successfully.");
                logger.info(user+" - Deleted Password policy successfully.");
            } else {
                resultObj.put("status", "error");
                resultObj.put("message", "No password policy found with id=1.");
                logger.info(user+" - Not found password policy with id=1.");
            }

            preparedStatement.close();
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            logger.error("Error occurred while deleting password policy : " + e);
            resultObj.put("status", "error");
            resultObj.put("message", "Error while deleting password policy.");
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return resultObj;
    }

    
    // Get password policy info
    public JSONObject getPasswordPolicyInfo(String user) {
        // Returns only the six character rules (the four per-kind counts, the allowed special
        // characters and the length) as decrypted strings. It leaves out id, the lockout settings,
        // the blocked list and the session timeout.
        JSONObject resultObj = new JSONObject();
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = SQLiteConnector.getConnection();
            try {
                String sql = "SELECT * FROM password_policy_details WHERE id = 1";
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql);

                if (resultSet.next()) {
                    resultObj.put("ascii_ch_count", decrypt(resultSet.getString("ascii_ch_count")));
                    resultObj.put("mixed_ch_count", decrypt(resultSet.getString("mixed_ch_count")));
                    resultObj.put("number_count", decrypt(resultSet.getString("number_count")));
                    resultObj.put("special_ch_count", decrypt(resultSet.getString("special_ch_count")));
                    resultObj.put("allowed_special_ch", decrypt(resultSet.getString("allowed_special_ch")));
                    resultObj.put("characters_count", decrypt(resultSet.getString("characters_count")));
                }
                resultSet.close();
                statement.close();
                break;
                
                
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY); // Wait before retrying
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    e.printStackTrace();
                    FileBasedLogger.error("Application", "Error occurred while retrieving password policy : " + e, user);
                    logger.error("Error occurred while retrieving password policy : " + e);
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
           
        }
        return resultObj;
    }

    
    // Function to get password_blocked_time from the password policy
    public String getPasswordBlockedTime(Connection connection) {
    	
        // Reads through the caller's connection and leaves it open, so closing it is the caller's
        // job. The result is the decrypted string, or empty when there is no row or a SQL error
        // occurs; there is no retry.
        String passwordBlockedTime = "";
        try {
            String sql = "SELECT password_blocked_time FROM password_policy_details WHERE id = 1";
            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(sql);

            if (resultSet.next()) 
                passwordBlockedTime = decrypt(resultSet.getString("password_blocked_time"));

            resultSet.close();
            statement.close();

        } catch (SQLException e) {
            e.printStackTrace();
            FileBasedLogger.error("Application", "Error occurred while retrieving password blocked time: " + e, "system");
            logger.error("Error occurred while retrieving password blocked time: " + e);
        }
        return passwordBlockedTime;
    }

    
    
    // Function to get session_timeout from the password policy
    public String getSessionTimeout(Connection connection, String user) {
        // Unlike the other two single-value getters, this closes the supplied connection in
        // finally, so the caller must not use it afterwards. The result is empty when no row
        // exists, but a SQL error returns 60, the value the defaults seed.
        String sessionTimeout = "";
        try {
            String sql = "SELECT session_timeout FROM password_policy_details WHERE id = 1";
            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(sql);

            if (resultSet.next()) {
                sessionTimeout = decrypt(resultSet.getString("session_timeout"));
            }
            resultSet.close();
            statement.close();

        } catch (SQLException e) {
            sessionTimeout="60";
            e.printStackTrace();
            logger.error("Error occurred while retrieving allowed password attempts: " + e);
            FileBasedLogger.error("Audit", "Error occurred while retrieving session_timeout : " + e.getMessage(), user);
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return sessionTimeout;
    }

    
    
    // Function to get password_attempts from the password policy
    public int getAllowedPasswordAttempts(Connection connection) {
    	
        // Returns the decrypted attempt count as an int, 2 with the default row, or 0 when there
        // is no row or a SQL error occurs; the connection stays open for the caller. A stored
        // value that is not a decimal integer throws NumberFormatException, which is not caught
        // here.
        int allowedAttempts = 0;
        try {
            String sql = "SELECT password_attempts FROM password_policy_details WHERE id = 1";
            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(sql);

            if (resultSet.next()) 
                allowedAttempts = Integer.parseInt(decrypt(resultSet.getString("password_attempts")));
            

            resultSet.close();
            statement.close();

        } catch (SQLException e) {
            e.printStackTrace();
            FileBasedLogger.error("Application", "Error occurred while retrieving allowed password attempts: " + e, "system");
            logger.error("Error occurred while retrieving allowed password attempts: " + e);
        }
        return allowedAttempts;
    }

    
    /**
     * Sends a request to one handler by its operation_type after a role check. Roles are compared
     * ignoring case, so Admin and ADMIN both pass as admin. A missing or unknown operation_type
     * returns an empty object, and no case calls insertPasswordPolicy. Denials set status fail
     * with a msg key, while the handlers report through message.
     */
    public JSONObject sortQueryUsingPasswordPolicy(JSONObject json, String user, String userRole) throws JSONException{
    	
    	JSONObject ack_res = new JSONObject();
    	if(json.has("operation_type")){
    		String operation_type = json.getString("operation_type");
    		
    		switch(operation_type) {
    		 case "reset_password":
    			 // Both writing operations, reset and update, allow admin and engineer; operator
    			 // is refused.
    			 if(userRole.equalsIgnoreCase("admin")||userRole.equalsIgnoreCase("engineer")) {
    				 ack_res = resetDefaultPasswordPolicy1(user);
    			 }else {
    				 ack_res.put("status", "fail");
    				 ack_res.put("msg", " Access denied. Only Administrators and engineer can perform operation."); 
    			 }
    			 
                 break;
             case "update_password":
            	 if(userRole.equalsIgnoreCase("admin")||userRole.equalsIgnoreCase("engineer")) {
    				 // The whole request JSON is passed on, so besides operation_type it must
    				 // carry every field updatePasswordPolicy reads.
    				 ack_res =  updatePasswordPolicy(json, user);
    			 }else {
    				 ack_res.put("status", "fail");
    				 ack_res.put("msg", " Access denied. Only Administrators and engineer can perform operation."); 
    			 }
                 break;
             case "delete_password":
            	 // Delete is the only operation limited to admin alone.
            	 if(userRole.equalsIgnoreCase("admin")) {
    				 ack_res =  deletePasswordPolicy(user);
    			 }else {
    				 ack_res.put("status", "fail");
    				 ack_res.put("msg", " Access denied. Only Administrators can perform operation."); 
    			 }
                 break;
             case "get_password":
            	 // The read operations are open to admin, operator and engineer; any other role
            	 // name is refused.
            	 if(userRole.equalsIgnoreCase("admin")||userRole.equalsIgnoreCase("operator")||userRole.equalsIgnoreCase("engineer")) {
    				 ack_res =  getPasswordPolicy(user);
    			 }else {
    				 ack_res.put("status", "fail");
    				 ack_res.put("msg", " Access denied. Only Administrators and operator and engineer can perform operation."); 
    			 }
                 break;
             case "get_password_json":
            	 if(userRole.equalsIgnoreCase("admin")||userRole.equalsIgnoreCase("operator")||userRole.equalsIgnoreCase("engineer")) {
    				 ack_res =  getPasswordPolicyJson(user);
    			 }else {
    				 ack_res.put("status", "fail");
    				 ack_res.put("msg", " Access denied. Only Administrators and operator and engineer can perform operation."); 
    			 }
                 break;
             case "get_password_info":
            	 if(userRole.equalsIgnoreCase("admin")||userRole.equalsIgnoreCase("operator")||userRole.equalsIgnoreCase("engineer")) {
    				 ack_res =  getPasswordPolicyInfo(user);
    			 }else {
    				 ack_res.put("status", "fail");
    				 ack_res.put("msg", " Access denied. Only Administrators and operator and engineer can perform operation."); 
    			 }
                 break;
             
             default:
                 break;
    		}
    		
    	}
    	
    	return ack_res;
    }
}
