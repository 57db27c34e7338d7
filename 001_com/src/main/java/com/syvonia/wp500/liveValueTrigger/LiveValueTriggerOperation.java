package com.syvonia.wp500.liveValueTrigger;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one trigger configuration row (id = 1) in live_value_trigger. Every text column goes
 * through encrypt on write and decrypt on read, and client operations on the row are dispatched by
 * user role.
 */
public class LiveValueTriggerOperation extends Security {
	
	private static Logger logger = Logger.getLogger(LiveValueTriggerOperation.class);
	
	//for singleton instance
	public static final int ID = 1;
	/**
	 * Created on the first getInstance call and reused afterwards; the constructor makes sure the
	 * table and its default row exist.
	 */
	private static LiveValueTriggerOperation instance = null;
	public static final String CONFIG_PATH = "/etc/wp500cfg/config.ini";
    
	// Retry constants
	private static final int SQLITE_BUSY = 5;
	/**
	 * Total number of attempts, counting the first one, not extra retries.
	 */
	private static final int RETRY_COUNT = 5;
	/**
	 * Milliseconds to sleep after a busy error. No sleep follows the last attempt, so at most 4
	 * sleeps occur (4 × 10 s = 40 s of waiting).
	 */
	private static final int RETRY_DELAY = 10000;
	//constructor - create the live_value_trigger table if it does not exist and insert the single default row (id = 1)
	private LiveValueTriggerOperation() {
		// Runs once, when the instance is first created.
		liveValueTriggerTable();
	}

	public static LiveValueTriggerOperation getInstance() {
		if (instance == null) {
			instance = new LiveValueTriggerOperation();
		}
		return instance;
	}

	
	/*
	* Create table live_value_trigger if it does not exist and insert default data.
	* 
	* <p>This method checks if the 'live_value_trigger' table exists in the SQLite database.
	* If the table does not exist, it will create the table and insert default values into it.
	* The default values are stored with an encryption mechanism.
	* If the table exists, no action is performed.
	* 
	* The table is created with the following columns:
	*   - id (Primary Key)
	*   - tag_name
	*   - compare_tag_value
	*   - tag_msg
	*   - mail
	*   - tampering
	* 
	* <p>After creating the table, default values are inserted into the table with encryption
	*      and relevant messages. In case of errors during the operation, the method logs the exception.
	*/

	public void liveValueTriggerTable() 
	{
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
		try {
			//Get connection from connection manager
			connection = SQLiteConnector.getConnection();
			statement = connection.createStatement();
	
            //Check if table exists
			resultSet = connection.getMetaData().getTables(null, null, "live_value_trigger", null);
            // An empty metadata result means the table is missing. An existing table is left
            // untouched, even if its row was removed later by deleteLiveData.
            if (!resultSet.next()) {  // If table doesn't exist
				// CHECK (id = 1) allows at most one row, which is why every query in this class
				// targets id = 1.
				String createTableSql = "CREATE TABLE live_value_trigger ("
						+ "id INTEGER PRIMARY KEY CHECK (id = 1), "
						+ "tag_name TEXT, "
						+ "compare_tag_value TEXT, "
						+ "tag_msg TEXT, "
						+ "mail TEXT, "
						+ "tampering TEXT)";
	
				statement.execute(createTableSql);
	
				//insert default data with encryption
				String insertQuery = "INSERT INTO live_value_trigger (id, tag_name, compare_tag_value, tag_msg, mail, tampering) VALUES (1, ?, ?, ?, ?, ?)";
				preparedStatement = connection.prepareStatement(insertQuery);
				
				// Defaults are an empty tag name, compare value and message, with mail and
				// tampering set to "Disable". All are stored encrypted, so reads must decrypt.
				preparedStatement.setString(1, encrypt("")); 
				preparedStatement.setString(2, encrypt("")); 
				preparedStatement.setString(3, encrypt("")); 
				preparedStatement.setString(4, encrypt("Disable")); 
				preparedStatement.setString(5, encrypt("Disable")); 
	
				preparedStatement.executeUpdate();
				logger.debug("live_value_trigger table created successfully and default data inserted.");
            } 
			
			else {
				logger.debug("live_value_trigger table already exists. Skipping creation and data insertion.");
            }
	
			statement.close();
		} catch (SQLException e) {
			// Errors are only logged, so the constructor still completes without the table.
			e.printStackTrace();
			logger.debug("Error while creating live_value_trigger table: " + e);
		} finally {
			closeTriggerResource(resultSet);
			closeTriggerResource(preparedStatement);
			closeTriggerResource(statement);
			//Release the connection back to the pool
			SQLiteConnector.closeConnection(connection);
		}
	}

	private static void closeTriggerResource(AutoCloseable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (Exception e) {
				logger.debug("Error while closing resource: " + e);
			}
		}
	}

/**
* Updates the live data in the 'live_value_trigger' table.
* 
* <p>This method attempts to update (or, when it is missing, insert) the row with id = 1 of the 'live_value_trigger' table in the SQLite database.
* The data is retrieved from the provided JSONObject containing the tag information, compare tag value, tag message, mail status, and tampering status.
* The operation will retry up to 5 times in case of database busy errors (table locks).
* 
* <p>The 'tag_name' will default to an empty string if it is not provided.
* The returned {@link JSONObject} may contain:
*   <ul>
*     <li><b>status:</b> "success"</li>
*     <li><b>msg:</b> A success or error message</li>
*   </ul>
* 
* @param jsonData The {@link JSONObject} containing the live data to be stored.
* @return A {@link JSONObject} with the status and message indicating the result of the operation.
*/
public JSONObject insertOrUpdateLiveData(JSONObject jsonData) 
{
    // "status" is only ever set to "success"; a missing status means the save failed.
    JSONObject resultObj = new JSONObject();
    
    // Try the operation up to 5 times (including the initial attempt)
    for (int attempt = 0; attempt < RETRY_COUNT; attempt++) 
	{
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        // Reset on each attempt. An absent tag_name is stored as an encrypted empty string.
        String tagName = "";

        try 
		{
            // Retrieve data from the provided JSON object
            if (jsonData.has("tag_name")) {
                tagName = jsonData.getString("tag_name");
            }
            // These keys are required. A missing key throws JSONException, which is not an
            // SQLException, so the loop ends without a retry.
            String compareTagValue = jsonData.getString("compare_tag_value");
            String tagMsg = jsonData.getString("tag_msg");
            String mail = jsonData.getString("mail");
            String tampering = jsonData.getString("tampering");
         
            // Get connection from the connection pool
            connection = SQLiteConnector.getConnection();
            
            // SQL query to check whether the row with 'id = 1' exists
            String checkIfExistsQuery = "SELECT COUNT(*) FROM live_value_trigger WHERE id = 1";
            preparedStatement = connection.prepareStatement(checkIfExistsQuery);
            ResultSet resultSet = preparedStatement.executeQuery();  // Get resultSet
            
            // Check if the record exists
            boolean recordExists = resultSet.next() && resultSet.getInt(1) > 0;
            resultSet.close();
            preparedStatement.close();

            // If record exists, update it; else (after deleteLiveData) insert the row again
            String updateQuery = recordExists
                    ? "UPDATE live_value_trigger SET tag_name = ?, compare_tag_value = ?, tag_msg = ?, mail = ?, tampering = ? WHERE id = 1"
                    : "INSERT INTO live_value_trigger (tag_name, compare_tag_value, tag_msg, mail, tampering, id) VALUES (?, ?, ?, ?, ?, 1)";
            preparedStatement = connection.prepareStatement(updateQuery);
				// Placeholder order matches both column lists, and each value is encrypted
				// before it is stored.
				preparedStatement.setString(1, encrypt(tagName));            
				preparedStatement.setString(2, encrypt(compareTagValue));    
				preparedStatement.setString(3, encrypt(tagMsg));            
				preparedStatement.setString(4, encrypt(mail));               
				preparedStatement.setString(5, encrypt(tampering));    

				resultObj.put("msg", "Tampering setting has been updating successfully. Required load configuration updated.");
            
            // Execute the query
            int rowsAffected = preparedStatement.executeUpdate();
            // Only id = 1 can match, so success means exactly one row changed.
            if (rowsAffected > 0) 
			{
                resultObj.put("status", "success");
            }
			else
			{
				resultObj.put("msg", "error while updating tampering setting.");
			} 


			//close prepared statement
			resultSet.close(); 
            preparedStatement.close();

			logger.info("Tampering setting save or update successfully.");
			// Needs a "user" key in jsonData, and it is read only after the update has run.
			FileBasedLogger.info("Audit", "Tampering setting save or update successfully.",jsonData.getString("user"));

            return resultObj;
        } 
		catch (Exception e) {
          	e.printStackTrace();
            // Check if the error is a busy error (database locked)
            if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1)
			{
				// Wait for 10 seconds before retrying the operation
                try {
                    // Reached only for SQLITE_BUSY before the last attempt; the next attempt opens
                    // a fresh connection.
                    Thread.sleep(RETRY_DELAY);  
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag; the loop still goes on to the next attempt.
                    Thread.currentThread().interrupt();  
                }
            }
			else
			{
                logger.error("Error while saving or updating tampering setting : " + e.getMessage());
			    FileBasedLogger.error("Audit", "Error while saving or updating tampering setting : " + e.getMessage(),jsonData.getString("user"));
            	// Any other error, or a busy error on the final attempt, ends the loop and returns
            	// resultObj as it stands.
            	break;  // Exit the loop if the error is not a busy error or after max attempts
            }
		}
        finally 
		{
            // Runs on every attempt, including the one that returns, so each retry uses its own
            // connection.
            SQLiteConnector.closeConnection(connection);
        }
    }
	// Reached only after the loop was left through break.
	return resultObj;
}		
    

/**
* Deletes live value trigger data from the database.
* 
* <p>This method deletes data from the 'live_value_trigger' table based on the specified id (id = 1).
* Upon successful deletion, a success message is returned to the client.
* In case of any errors during deletion, the error is logged.
* 
* @return A JSONObject containing the result of the deletion operation.
*/
public JSONObject deleteLiveData() 
{
    // Removes the single row. Table setup runs only when the table is missing; the next
    // insertOrUpdateLiveData writes the row again.
    JSONObject resultObj = new JSONObject();
    Connection connection = null;
    PreparedStatement preparedStatement = null;

    try 
    {
        // Get connection from connection manager
        connection = SQLiteConnector.getConnection();

        // SQL query to delete data based on id = 1
        String deleteQuery = "DELETE FROM live_value_trigger WHERE id = 1";
        preparedStatement = connection.prepareStatement(deleteQuery);

        // Execute the delete query
        int rowsAffected = preparedStatement.executeUpdate();
        preparedStatement.close();

        // Check if any row was deleted
        if (rowsAffected > 0) 
        {
            resultObj.put("status", "success");
            resultObj.put("msg", "Tampering settings deleted successfully.");
        } 
		else 
		{
            // Zero rows means nothing was stored; status "fail" tells this apart from an actual
            // deletion.
            resultObj.put("status", "fail");
            resultObj.put("msg", "Tampering settings deleted successfully."); // If no records found to delete
        }
        logger.info("Tampering setting delete successfully.");
    } 
    catch (SQLException e) 
    {  
        // On an SQL error the result stays empty, with no status.
        e.printStackTrace();
        logger.error("Error occurred while deleting data: " + e.getMessage());
    } 
    finally 
    {
        // Release the connection back to the pool
        SQLiteConnector.closeConnection(connection);
    }

    return resultObj;
}

/**
* Retrieves the live data from the live_value_trigger table.
* 
* <p>This method fetches the live data stored in the SQLite database from the "live_value_trigger" table.
* It retrieves the fields such as tag_name, compare_tag_value, tag_msg, mail, and tampering setting.
* The retrieved data is returned as a JSONObject, which includes the status of the operation.
* 
* <p>The following fields are retrieved:
* <ul>
*   <li>tag_name - The name of the tag to monitor.</li>
*   <li>compare_tag_value - The value to compare against the tag.</li>
*   <li>tag_msg - A message related to the tag.</li>
*   <li>mail - The status of email notifications (Enable/Disable).</li>
*   <li>tampering - The status of tampering detection (Enable/Disable).</li>
* </ul>
* 
* <p>If the data exists and is successfully retrieved, the status will be set to "success".
* If no row is found, the status will be set to "fail" with an error message.
* On a database error the returned object is left empty.
* 
* @return A JSONObject containing the status and retrieved live data or error message.
*  - status: "success" or "fail"
*  - msg: The result message
*  - tag_name: The tag name from the database
*  - compare_tag_value: The comparison value from the database
*  - tag_msg: The tag message from the database
*  - mail: The mail setting value from the database
*  - tampering: The tampering setting value from the database
*/
public JSONObject retrieveLiveData() 
{
    Connection connection = null;
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    JSONObject resultObj = new JSONObject();

    try 
    {
        // Get connection from connection manager
         connection = SQLiteConnector.getConnection();

        // SQL query to retrieve live data where id = 1
         String selectQuery = "SELECT * FROM live_value_trigger WHERE id = 1";
         preparedStatement = connection.prepareStatement(selectQuery);
         resultSet = preparedStatement.executeQuery();

        // If data exists, retrieve it
        if (resultSet.next())
		{
            // Stored values are encrypted, so each column goes through decrypt before it is
            // returned.
            String tagName = resultSet.getString("tag_name");
            String compareTagValue = resultSet.getString("compare_tag_value");
            String tagMsg = resultSet.getString("tag_msg");

			// Decrypt and store the tag_name, compare_tag_value, and tag_msg
			resultObj.put("tag_name", decrypt(tagName));
			resultObj.put("compare_tag_value", decrypt(compareTagValue));
        	resultObj.put("tag_msg", decrypt(tagMsg));

			// Decrypt and store the mail and tampering settings
        	resultObj.put("mail", decrypt(resultSet.getString("mail")));
           	resultObj.put("tampering", decrypt(resultSet.getString("tampering")));

             // Close resources
            resultSet.close();
            preparedStatement.close();

            resultObj.put("status", "success");
            resultObj.put("msg","Tampering settings fetched successfully.");
        } 
		else 
		{
            // With no row, only status and msg are set, and the data keys are absent.
            resultObj.put("status", "fail");
            resultObj.put("msg", "Error while retrieving tampering settings."); // No data found
        }
    } 
	catch (SQLException e) 
    {
    	// On an SQL error the returned object is empty.
    	e.printStackTrace();
        logger.error("Error occurred while retrieving data: " + e.getMessage());
    } 
	finally 
    {
        closeTriggerResource(resultSet);
        closeTriggerResource(preparedStatement);
        // Release connection back to the pool
        SQLiteConnector.closeConnection(connection);
    }

    return resultObj;
}
/**
 * Same query and result as retrieveLiveData, plus audit log entries under the given user for
 * success, no row, and SQL error.
 */
public JSONObject retrieveLiveData1(String user) 
{
    Connection connection = null;
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    JSONObject resultObj = new JSONObject();

    try 
    {
        // Get connection from connection manager
         connection = SQLiteConnector.getConnection();

        // SQL query to retrieve live data where id = 1
         String selectQuery = "SELECT * FROM live_value_trigger WHERE id = 1";
         preparedStatement = connection.prepareStatement(selectQuery);
         resultSet = preparedStatement.executeQuery();

        // If data exists, retrieve it
        if (resultSet.next())
		{
            String tagName = resultSet.getString("tag_name");
            String compareTagValue = resultSet.getString("compare_tag_value");
            String tagMsg = resultSet.getString("tag_msg");

			// Decrypt and store the tag_name, compare_tag_value, and tag_msg
			resultObj.put("tag_name", decrypt(tagName));
			resultObj.put("compare_tag_value", decrypt(compareTagValue));
        	resultObj.put("tag_msg", decrypt(tagMsg));

			// Decrypt and store the mail and tampering settings
        	resultObj.put("mail", decrypt(resultSet.getString("mail")));
           	resultObj.put("tampering", decrypt(resultSet.getString("tampering")));

             // Close resources
            resultSet.close();
            preparedStatement.close();

            resultObj.put("status", "success");
            resultObj.put("msg","Tampering settings fetched successfully.");
			FileBasedLogger.info("Audit","Tampering settings fetched successfully.",user);        
		} 
		else 
		{
            resultObj.put("status", "fail");
            resultObj.put("msg", "Error while retrieving tampering settings."); // No data found
			FileBasedLogger.error("Audit", "Error while retrieving tampering settings.", user);
        }
    } 
	catch (SQLException e) 
    {
    	e.printStackTrace();
        logger.error("Error occurred while retrieving data: " + e.getMessage());
		FileBasedLogger.error("Audit", "Error occurred while retrieving data: " + e.getMessage(), user);
    } 
	finally 
    {
        closeTriggerResource(resultSet);
        closeTriggerResource(preparedStatement);
        // Release connection back to the pool
        SQLiteConnector.closeConnection(connection);
    }

    return resultObj;
}


/**
 * Routes by "operation_type". Insert and update both call insertOrUpdateLiveData. Only the roles
 * admin and operator (case-insensitive) may run them; other roles get status "fail". A missing or
 * unknown operation_type returns an empty object. userRole must not be null.
 */
public JSONObject sortQueryUsingTriggerOperation(JSONObject json, String userRole) throws JSONException {
	
	JSONObject ack_res = new JSONObject();
	
		//check whether jsonobject contain operation type or not
		if(json.has("operation_type")) {
		
			// get operation_type from client side
			String operation_type = json.getString("operation_type");
		
			switch(operation_type) {
			
			// if operation_type is insert
			case "insert_trigger_data" :
				
				if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("operator")) {
					ack_res = insertOrUpdateLiveData(json);
					// Added after the call so the client can match the reply to its request.
					ack_res.put("operation_type", "insert_trigger_data");
				}
				else
				{
					ack_res.put("status", "fail");
					ack_res.put("msg", " Access denied. Only Administrators and operator can perform operation.");
				}
				
				break;
				
			// if operation_type is update
			case "update_trigger_data" :
				
				if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("operator")) {
					ack_res = insertOrUpdateLiveData(json);
					ack_res.put("operation_type", "update_trigger_data");
				}
				else
				{
					ack_res.put("status", "fail");
					ack_res.put("msg", " Access denied. Only Administrators and operator can perform operation.");
				}
				
				break;
				
				// if operation_type is delete
			case "delete_trigger_data" :
				
				if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("operator")) {
					ack_res = deleteLiveData();
					ack_res.put("operation_type", "delete_trigger_data");
				}
				else
				{
					ack_res.put("status", "fail");
					ack_res.put("msg", " Access denied. Only Administrators and operator can perform operation.");
				}
				
				break;
				
				// if operation_type is retrieve
			case "get_trigger_data" :
				
				if (userRole.equalsIgnoreCase("admin") || userRole.equalsIgnoreCase("operator")) {
					// json must carry "user"; otherwise JSONException reaches the caller.
					ack_res = retrieveLiveData1(json.getString("user"));
					ack_res.put("operation_type", "get_trigger_data");
				}
				else
				{
					ack_res.put("status", "fail");
					ack_res.put("msg", " Access denied. Only Administrators and operator can perform operation.");
				}
				
				break;
				
			} 
		}
	return ack_res;
}
}
