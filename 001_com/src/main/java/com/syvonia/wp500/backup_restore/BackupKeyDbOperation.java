package com.syvonia.wp500.backup_restore;

import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the single backup encryption key in the backup_keys table and answers the
 * update_backup_key and get_backup_key operations.
 */
public class BackupKeyDbOperation {

	private static Logger logger = Logger.getLogger(BackupKeyDbOperation.class);
	private static BackupKeyDbOperation instance = null;
	
	/**
	 * Building the instance creates the table and then writes a freshly generated key only when
	 * no key is stored yet, so a key already stored is kept.
	 */
	private BackupKeyDbOperation()
	{
		createBackupKeyTable();
		if (getKey() == null) {
			storeKeyToDb();
		}
	}
	/**
	 * It provides the instance of the class
	 * 
	 * @return instance of class
	 */
	public static BackupKeyDbOperation getInstance() {
		if (instance == null) {
			instance = new BackupKeyDbOperation();
		}
		return instance;
	}
	/**
     * Creates the backup_keys table if it doesn't already exist in the database.
     * 
     * This method establishes a connection to the database using SQLiteConnector,
     * creates the backup_keys table with an 'id' column as the primary key and 
     * a 'key' column to store the backup key.
     */
	public void createBackupKeyTable() {
		Connection connection = SQLiteConnector.getConnection();
		try {
		    // CHECK (id = 1) limits the table to one row, and every read and write targets id 1.
		    String sql = "CREATE TABLE IF NOT EXISTS backup_keys (" +
		                 "id INTEGER PRIMARY KEY CHECK (id = 1)," +
		                 "key TEXT NOT NULL);";
		    PreparedStatement preparedStatement = connection.prepareStatement(sql);
		    preparedStatement.executeUpdate();
		    preparedStatement.close();
		}
		catch(SQLException e) {
		    e.printStackTrace();
		    logger.error("Error while creating backup key table : " + e);
		}
		finally {
			SQLiteConnector.closeConnection(connection);
		}
	}
	
	
	 /**
     * Generates a new AES encryption key and returns it as a Base64-encoded string.
     * 
     * @return A Base64-encoded string representing the AES encryption key.
     */
    public static String generateKey() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            // 256 bits gives a 32-byte key, which Base64 encodes as 44 characters ending in one
            // '='.
            keyGen.init(256); // Use 256-bit AES encryption
            SecretKey secretKey = keyGen.generateKey();

            return Base64.getEncoder().encodeToString(secretKey.getEncoded());
        } catch (Exception e) {
            logger.error("Error generating key: " + e.getMessage());
            // A null result is passed on to storeKey, where the NOT NULL key column rejects it and
            // storeKey returns false.
            return null;
        }
    }

    /**
     * Stores the AES encryption key into the database.
     * 
     * @param key The AES encryption key (Base64-encoded) to be stored.
     * @return true if the key is successfully stored, false otherwise.
     */
    public boolean storeKey(String key) {
    	Connection connection = SQLiteConnector.getConnection();
        boolean result = false;
        try {
            // INSERT OR REPLACE overwrites the existing id 1 row, so only the latest key is kept.
            String sql = "INSERT OR REPLACE INTO backup_keys (id, key) VALUES (1, ?)";
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, key);
            preparedStatement.executeUpdate();
            preparedStatement.close();
            
            // Reached only after executeUpdate succeeded; any SQLException leaves result false.
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("Error while storing the key: " + e);
        }
        finally {
        	SQLiteConnector.closeConnection(connection);
        }
        return result;
    }

    /**
     * Retrieves the AES encryption key from the database.
     * 
     * @return The AES encryption key as a Base64-encoded string, or null if not found.
     */
    public String getKey() {
    	Connection connection = SQLiteConnector.getConnection();
        String key = null;
        try {
            String sql = "SELECT key FROM backup_keys WHERE id = 1";
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();
            // No row leaves key null, the same value returned after a query error.
            if (resultSet.next()) {
                key = resultSet.getString("key");
            }
            resultSet.close();
            preparedStatement.close();
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("Error while retrieving the key: " + e);
        }
        finally {
        	SQLiteConnector.closeConnection(connection);
        }
        return key;
    }

    /**
     * Generates a new AES encryption key and stores it into the database.
     * @return a JSON object with the status and message of the operation
     */
    public JSONObject updateKey() {
    	JSONObject resultObject = new JSONObject();
        // Each call overwrites the previous key, and the old value is not returned.
        String key = generateKey();
        boolean resultKey = storeKey(key);
        if (resultKey) {
            logger.info("Backup key is stored into db.");
            resultObject.put("status", "success");
            resultObject.put("msg", "Backup key stored successfully.");
        } else {
            logger.info("Error while storing backup key.");
            resultObject.put("status", "fail");
            resultObject.put("msg", "Error while storing backup key.");
        }
        return resultObject;
    }

    /**
     * Retrieves the AES encryption key from the database.
     */
    public JSONObject retrieveKey() {
    	JSONObject resultObject = new JSONObject();
        String key = getKey();
        // An empty table and a database error both arrive here as null and are both reported as
        // fail.
        if (key != null) {
            logger.info("Backup key retrieved from db.");
            resultObject.put("status", "success");
            resultObject.put("msg", "Backup key retrieved successfully.");
            resultObject.put("key", key);
        } else {
            logger.info("Error while retrieving backup key.");
            resultObject.put("status", "fail");
            resultObject.put("msg", "Error while retrieving backup key.");
        }
        return resultObject;
    }

    /**
     * Generates a new AES encryption key and stores it into the database.
     */
    public void storeKeyToDb() {
    	String key = generateKey();
    	boolean resultKey = storeKey(key);
        if (resultKey) {
            logger.info("Backup key is stored into db.");
        } else {
            logger.info("Error while storing backup key.");
        }
    }
    
    /**
     * Dispatches on operation_type. A missing or unrecognised value returns an empty JSON object
     * with no status.
     */
    public JSONObject sortQueryDbOperation(JSONObject json) throws JSONException {
	    JSONObject ack_res = new JSONObject();
	    
	    if (json.has("operation_type")) {
	        String operation_type = json.getString("operation_type");
	        
	        switch (operation_type) {
	           
	            case "update_backup_key":
	            	ack_res = updateKey();
	            	// The operation name is added after the call because updateKey and retrieveKey
	            	// each build a new object.
	            	ack_res.put("operation", "update_backup_key");
	                break;
	                
	            case "get_backup_key":
	            	ack_res = retrieveKey();
	            	ack_res.put("operation", "get_backup_key");
	                break;
	
	        }
	    }
	    
	    return ack_res;
	}
	
}
