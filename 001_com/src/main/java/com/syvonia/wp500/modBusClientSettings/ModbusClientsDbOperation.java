/*
 * Stores Modbus client settings (device name, host IP, port, status) in a SQLite table and answers
 * JSON requests against it. sortQueryDbOperation reads operation_type, routes the request to the
 * insert, update, delete or read methods, and tags the reply with the same operation_type. Every
 * column value passes through the inherited encrypt before it is written or used in a WHERE
 * clause, and through decrypt when read back, so lookups by device_name match only if encrypt
 * gives the same output for the same input. Each method opens its own connection from
 * SQLiteConnector and closes it in a finally block.
 */
package com.syvonia.wp500.modBusClientSettings;

import com.syvonia.wp500.protocol.modbusClient.ModbusClient;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModbusClientsDbOperation extends Security {
	
	private static Logger logger = Logger.getLogger(ModbusClientsDbOperation.class);
	
	 /**
	  * Created lazily by getInstance; the constructor runs createModbusClientsTable, so the table
	  * exists before the first operation made through the instance.
	  */
	 private static ModbusClientsDbOperation instance = null;
	 /*constructor will be private*/
	    private ModbusClientsDbOperation() {
	        // Create modbus_clients table when an instance is first created
	    	createModbusClientsTable();
	    }
	    
	  // Static method to get the singleton instance
	    public static ModbusClientsDbOperation getInstance() {
	        // The first call builds the instance and creates the table; later calls return the
	        // same object without touching the database.
	        if (instance == null) {
	        	// First time instantiation
	        	instance = new ModbusClientsDbOperation();
	        }
	        return instance;
	    }

	    /**
	     * Uses CREATE TABLE IF NOT EXISTS, so calling it again on an existing table changes
	     * nothing. Every column except the auto-increment id is TEXT, matching the encrypted
	     * strings written to it. An SQLException is printed and logged but not rethrown, so
	     * construction still completes if the table cannot be created.
	     */
	    public void createModbusClientsTable() {
	        // Obtain a new connection for this operation
	        Connection connection = SQLiteConnector.getConnection();
	        try {
	            // Create a statement
	            Statement statement = connection.createStatement();
	            // SQL query to create modbus_clients table
	            String sql = "CREATE TABLE IF NOT EXISTS modbus_clients (id INTEGER PRIMARY KEY AUTOINCREMENT, device_name TEXT, HostIp TEXT, portNo TEXT, status TEXT)";
	            // Execute the SQL query to create table if not already created
	            statement.execute(sql);
	            // Close statement (connection is closed in finally)
	            statement.close();
	            System.out.println("Modbus clients table created successfully.");
	        } catch (SQLException e) {
	            e.printStackTrace();
	            logger.error("Error while creating modbus clients table: " + e);
	        } finally {
	            SQLiteConnector.closeConnection(connection);
	        }
	    }

	    /**
	     * Checks name length, IP format and port range in that order, stops at the first failure
	     * with a fail reply, then rejects a duplicate device name before inserting. json.getString
	     * throws JSONException for a missing key and Integer.parseInt throws NumberFormatException
	     * for a non-numeric port; neither is caught here, so both reach the caller. Early returns
	     * still pass through finally, so the connection is closed on each path.
	     */
	    public JSONObject insertModbusClient(JSONObject json) {
	        JSONObject resultObj = new JSONObject();
	        Connection connection = SQLiteConnector.getConnection();
	        PreparedStatement preparedStatement = null;
	        try {
	        	 // Check if the device name exceeds the maximum length
	            String deviceName = json.getString("device_name");
	            // A name of 21 or more characters is rejected; for example, a 25-character name
	            // returns fail before any database query runs.
	            if (deviceName.length() > 20) {
	                // Construct JSON response if device name exceeds maximum length
	                resultObj.put("status", "fail");
	                resultObj.put("msg", "Device name exceeds maximum length (100 characters). Modbus client setting not saved.");
	                return resultObj;
	            }
	            
	         // Validate host IP address format
	            String hostIp = json.getString("hostIp");
	            if (!isValidIpAddress(hostIp)) {
	                // Construct JSON response if host IP address format is invalid
	                resultObj.put("status", "fail");
	                resultObj.put("msg", "Invalid host IP address format. Modbus client setting not saved.");
	                return resultObj;
	            }
	            
	         // Validate port number range (1-65535)
	            String portNo = json.getString("portNo");
	            // Example: "502" passes, while "0" and "70000" fail; the check happens before any
	            // database call.
	            if (Integer.parseInt(portNo) < 1 || Integer.parseInt(portNo) > 65535) {
	                // Construct JSON response if port number is outside the valid range
	                resultObj.put("status", "fail");
	                resultObj.put("msg", "Invalid port number. Port number must be in the range 1-65535. Modbus client setting not saved.");
	                return resultObj;
	            }
	            
	         // Check if device name already exists
	            String checkSql = "SELECT COUNT(*) FROM modbus_clients WHERE device_name = ?";
	            preparedStatement = connection.prepareStatement(checkSql);
	            // Compared in encrypted form, the same form the insert below writes, so a
	            // plaintext name already stored encrypted is found.
	            preparedStatement.setString(1, encrypt(deviceName));
	            ResultSet resultSet = preparedStatement.executeQuery();
	            // COUNT(*) always yields one row, so next() is true and the count decides; a count
	            // of 1 or more means the name is taken and nothing is inserted.
	            if (resultSet.next() && resultSet.getInt(1) > 0) {
	                // Device name already exists, return error response
	                resultObj.put("status", "fail");
	                resultObj.put("msg", "Device name already exists. Modbus client setting not saved.");
	                
	            }else {
	            	 String insertSql = "INSERT INTO modbus_clients (device_name, HostIp, portNo, status) VALUES (?, ?, ?, ?)";
	 	            preparedStatement = connection.prepareStatement(insertSql);
	 	            preparedStatement.setString(1, encrypt(deviceName));
	 	            preparedStatement.setString(2, encrypt(hostIp));
	 	            preparedStatement.setString(3, encrypt(portNo));
	 	            // Status is stored as given; unlike updateModbusClient, an empty status is not
	 	            // rejected here.
	 	            preparedStatement.setString(4, encrypt(json.getString("status")));
	 	             

	 	            // Execute the insert statement
	 	            preparedStatement.executeUpdate();

	 	            // Construct JSON response
	 	            resultObj.put("status", "success");
	 	            resultObj.put("msg", "Modbus client setting saved successfully.");
	                System.out.println("Modbus client inserted successfully.");
	            }


	            // preparedStatement now refers to the insert statement when the insert branch ran,
	            // otherwise to the count statement, and that one is closed here.
	            preparedStatement.close(); // Close the PreparedStatement object
	            resultSet.close(); // Close the ResultSet
	        } catch (SQLException e) {
	            e.printStackTrace();
	            resultObj.put("status", "fail");
	            resultObj.put("msg", "Failed to save Modbus client setting. Please try again.");
	            logger.error("Error while inserting modbus client: " + e);
	        } finally {
	            SQLiteConnector.closeConnection(connection);
	        }
	        return resultObj;
	    }
	    
	    // Method to validate IP address format
	    private boolean isValidIpAddress(String ipAddress) {
	        String ipPattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	                           "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	                           "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	                           "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
	        return Pattern.matches(ipPattern, ipAddress);
	    }


	    /**
	     * Deletes every row whose stored name equals the encrypted input; the row count from
	     * executeUpdate separates a removed client (success) from no match (fail), and no match is
	     * not treated as an error.
	     */
	    public JSONObject deleteModbusClient(JSONObject json) {
	        JSONObject resultObj = new JSONObject();
	        Connection connection = SQLiteConnector.getConnection();
	        PreparedStatement preparedStatement = null;
	        try {
	            String sql = "DELETE FROM modbus_clients WHERE device_name = ?";
	            preparedStatement = connection.prepareStatement(sql);
	            preparedStatement.setString(1, encrypt(json.getString("device_name")));
	            int rowsDeleted = preparedStatement.executeUpdate();

	            if (rowsDeleted > 0) {
	                resultObj.put("status", "success");
	                resultObj.put("msg", "Modbus client deleted successfully.");
	            } else {
	                resultObj.put("status", "fail");
	                resultObj.put("msg", "No Modbus client found with the given device name.");
	            }
	        } catch (SQLException e) {
	            e.printStackTrace();
	            resultObj.put("status", "fail");
            	resultObj.put("msg", "Failed to delete Modbus client. Please try again.");
	            logger.error("Error while deleting modbus client: " + e);
	        } finally {
	            SQLiteConnector.closeConnection(connection);
	        }
	        return resultObj;
	    }
	    
	    /**
	     * Checks IP, port and a non-empty status, then overwrites those three columns on rows
	     * matching the encrypted device_name. The device name is the key and is never changed, and
	     * zero affected rows gives a fail reply rather than inserting a new client. Missing keys
	     * and a non-numeric port throw out of the method, as in insertModbusClient.
	     */
	    public JSONObject updateModbusClient(JSONObject json) {
	        JSONObject resultObj = new JSONObject();
	        Connection connection = SQLiteConnector.getConnection();
	        PreparedStatement preparedStatement = null;
	        try {
	            // Check if the host IP address format is valid
	            String hostIp = json.getString("hostIp");
	            if (!isValidIpAddress(hostIp)) {
	                // Construct JSON response if host IP address format is invalid
	                resultObj.put("status", "fail");
	                resultObj.put("msg", "Invalid host IP address format. Modbus client not updated.");
	                return resultObj;
	            }

	            // Check if the port number is within the valid range
	            String portNo = json.getString("portNo");
	            if (Integer.parseInt(portNo) < 1 || Integer.parseInt(portNo) > 65535) {
	                // Construct JSON response if port number is outside of the valid range
	                resultObj.put("status", "fail");
	                resultObj.put("msg", "Invalid port number. Port number must be in the range 1-65535. Modbus client not updated.");
	                return resultObj;
	            }

	            // Check if the status is blank
	            String status = json.getString("status");
	            // Only the empty string is rejected; a status made only of spaces passes.
	            if (status.isEmpty()) {
	                // Construct JSON response if status is blank
	                resultObj.put("status", "fail");
	                resultObj.put("msg", "Status cannot be empty. Modbus client not updated.");
	                return resultObj;
	            }

	            // Construct SQL statement for updating Modbus client
	            String sql = "UPDATE modbus_clients SET HostIp = ?, portNo = ?, status = ? WHERE device_name = ?";
	            preparedStatement = connection.prepareStatement(sql);
	            preparedStatement.setString(1, encrypt(hostIp));
	            preparedStatement.setString(2, encrypt(portNo));
	            preparedStatement.setString(3, encrypt(status));
	            preparedStatement.setString(4, encrypt(json.getString("device_name")));

	            // Execute the SQL statement for updating Modbus client
	            int rowsUpdated = preparedStatement.executeUpdate();

	            // Construct JSON response based on the update result
	            if (rowsUpdated > 0) {
	                resultObj.put("status", "success");
	                resultObj.put("msg", "Modbus client updated successfully.");
	            } else {
	                resultObj.put("status", "fail");
	                resultObj.put("msg", "No Modbus client found with the given device_name.");
	            }
	        } catch (SQLException e) {
	            e.printStackTrace();
	            resultObj.put("status", "fail");
	            resultObj.put("msg", "Failed to update Modbus client. Please try again.");
	            logger.error("Error while updating modbus client: " + e);
	        } finally {
	            SQLiteConnector.closeConnection(connection);
	        }
	        return resultObj;
	    }



	    /**
	     * Returns each row as a ModbusClient with decrypted fields. On SQLException the error is
	     * only printed, so the caller gets an empty list, or the rows read before the failure,
	     * with no sign of the error.
	     */
	    public  ArrayList<ModbusClient> getAllModbusClients() {
	        ArrayList<ModbusClient> clientsList = new ArrayList<>();
	        Connection connection = SQLiteConnector.getConnection();
	        Statement statement = null;
	        ResultSet resultSet = null;
	        try {
	            statement = connection.createStatement();
	            String sql = "SELECT * FROM modbus_clients";
	            resultSet = statement.executeQuery(sql);

	            while (resultSet.next()) {
	                ModbusClient client = new ModbusClient();
	                client.setDeviceName(decrypt(resultSet.getString("device_name")));
	                client.setHostIp(decrypt(resultSet.getString("HostIp")));
	                client.setPortNo(decrypt(resultSet.getString("portNo")));
	                client.setStatus(decrypt(resultSet.getString("status")));
	               
	                clientsList.add(client);
	            }
	        } catch (SQLException e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                if (resultSet != null) {
	                    resultSet.close();
	                }
	                if (statement != null) {
	                    statement.close();
	                }
	                // Resources are closed in reverse order of opening: result set, statement,
	                // then connection.
	                SQLiteConnector.closeConnection(connection);
	            } catch (SQLException e) {
	                e.printStackTrace();
	            }
	        }
	        return clientsList;
	    }
	    
	       /**
	        * JSON form of getAllModbusClients used by the dispatcher: each row becomes an object
	        * in dataArray with the keys device_name, hostIp, portNo and status. An empty table
	        * still gives status success with an empty dataArray; on SQLException the reply has no
	        * dataArray key.
	        */
	       public  JSONObject getAllModbusClients1() {
	    	  JSONObject resultObj = new JSONObject();
	        Connection connection = SQLiteConnector.getConnection();
	        Statement statement = null;
	        ResultSet resultSet = null;
	        try {
	            statement = connection.createStatement();
	            String sql = "SELECT * FROM modbus_clients";
	            resultSet = statement.executeQuery(sql);
	        	JSONArray resultArry=new JSONArray();
	            while (resultSet.next()) {
	            	JSONObject clientObj=new JSONObject();
	            	clientObj.put("device_name",decrypt(resultSet.getString("device_name")));
	            	clientObj.put("hostIp",decrypt(resultSet.getString("HostIp")));
	                clientObj.put("portNo",decrypt(resultSet.getString("portNo")));
	                clientObj.put("status",decrypt(resultSet.getString("status")));

	                resultArry.put(clientObj);
	            }
	         // Add the success message and the (possibly empty) client array
	            resultObj.put("status", "success");
	            resultObj.put("msg", "Successfully retrieved all Modbus clients.");
	            resultObj.put("dataArray",resultArry);
	        } catch (SQLException e) {
	            e.printStackTrace();
	            // Construct JSON error message
	            resultObj.put("status", "fail");
	            resultObj.put("msg", "Failed to retrieve Modbus clients. Please try again.");
	        } finally {
	            try {
	                if (resultSet != null) {
	                    resultSet.close();
	                }
	                if (statement != null) {
	                    statement.close();
	                }
	                SQLiteConnector.closeConnection(connection);
	            } catch (SQLException e) {
	                e.printStackTrace();
	            }
	        }
	        return resultObj;
	    }
	       
	       /**
	        * Returns only the decrypted device names under resultArray, in the order SQLite
	        * returns the rows.
	        */
	       public  JSONObject getDeviceNamesFromTable() {
	    	    JSONArray deviceNamesArray = new JSONArray();
	    	    JSONObject resultObj = new JSONObject();
	    	    Connection connection = SQLiteConnector.getConnection();
	    	    PreparedStatement preparedStatement = null;
	    	    
	    	    try {
	    	        String sql = "SELECT device_name FROM modbus_clients";
	    	        preparedStatement = connection.prepareStatement(sql);
	    	        ResultSet resultSet = preparedStatement.executeQuery();
	    	        
	    	        while (resultSet.next()) {
	    	            String deviceName = decrypt(resultSet.getString("device_name"));
	    	            deviceNamesArray.put(deviceName);
	    	        }
	    	        
	    	        // On SQLException this key is never set, so a fail reply carries only status
	    	        // and msg.
	    	        resultObj.put("resultArray", deviceNamesArray);
	    	        resultObj.put("status", "success");
	    	        resultObj.put("msg", "Device names retrieved successfully.");
	    	        
	    	    } catch (SQLException e) {
	    	        e.printStackTrace();
	    	        resultObj.put("status", "fail");
	    	        resultObj.put("msg", "Failed to retrieve device names from the table: " );
	    	    } finally {
	    	        SQLiteConnector.closeConnection(connection);
	    	    }
	    	    
	    	    return resultObj;
	    	}
	       
	   
	       /**
	        * Looks up a client by encrypted device_name and copies its decrypted fields to the top
	        * level of the reply. The outcome is written under "Status" with a capital S, a
	        * separate key from "status", which holds the client's own status value.
	        */
	       public  JSONObject getModbusClientsByDevice(JSONObject json) {
	    	    JSONObject resultObj = new JSONObject();
	    	    Connection connection = SQLiteConnector.getConnection();
	    	    PreparedStatement preparedStatement = null;
	    	    ResultSet resultSet = null;
	    	    try {
	    	        String sql = "SELECT * FROM modbus_clients WHERE device_name = ?";
	    	        preparedStatement = connection.prepareStatement(sql);
	    	        preparedStatement.setString(1, encrypt(json.getString("device_name")));
	    	      
	    	        resultSet = preparedStatement.executeQuery();

	    	        // Copy the fields of the matching Modbus client into the response
	    	        while (resultSet.next()) {
	    	            // If several rows share the name, each pass overwrites the same four keys,
	    	            // so the last row returned wins.
	    	            resultObj.put("device_name", decrypt(resultSet.getString("device_name")));
	    	            resultObj.put("hostIp", decrypt(resultSet.getString("HostIp")));
	    	            resultObj.put("portNo", decrypt(resultSet.getString("portNo")));
	    	            resultObj.put("status", decrypt(resultSet.getString("status")));   
	    	        }

	    	        // Construct the JSON response indicating success
	    	        if (resultObj.length() > 0) {
	    	            // resultObj can be non-empty here only if the loop ran, since nothing else
	    	            // is put before this check; one matching row gives four keys and therefore
	    	            // a success reply.
	    	            resultObj.put("Status", "success");
	    	            resultObj.put("msg", "Successfully retrieved Modbus client(s) for device: ");
	    	        } else {
	    	            // If no Modbus clients are found with the device name, construct a failure message
	    	            resultObj.put("Status", "fail");
	    	            resultObj.put("msg", "No Modbus client found for device: ");
	    	        }
	    	    } catch (SQLException e) {
	    	        e.printStackTrace();
	    	        // Construct the JSON error message
	    	        resultObj.put("Status", "fail");
	    	        resultObj.put("msg", "Failed to retrieve Modbus clients. Please try again.");
	    	    } finally {
	    	        try {
	    	            if (resultSet != null) {
	    	                resultSet.close();
	    	            }
	    	            if (preparedStatement != null) {
	    	                preparedStatement.close();
	    	            }
	    	            SQLiteConnector.closeConnection(connection);
	    	        } catch (SQLException e) {
	    	            e.printStackTrace();
	    	        }
	    	    }
	    	    return resultObj;
	    	}
	       
	/**
	 * Routes a request by operation_type to one handler and stamps that handler's reply with the
	 * same operation_type. A missing operation_type, or a value that matches no case, leaves
	 * ack_res as the empty JSONObject created above. JSONException from a handler's missing keys
	 * passes straight through to the caller.
	 */
	public JSONObject sortQueryDbOperation(JSONObject json) throws JSONException {
		JSONObject ack_res = new JSONObject();
		if (json.has("operation_type")) {
			String operation_type = json.getString("operation_type");
			switch (operation_type) {
			case "insert_modbusClient_data":
				ack_res = insertModbusClient(json);
				ack_res.put("operation_type","insert_modbusClient_data");
				break;
			case "update_modbusClient_data":
				ack_res = updateModbusClient(json);
				ack_res.put("operation_type","update_modbusClient_data");
				break;
			case "delete_modbusClient_data":
				ack_res = deleteModbusClient(json);
				ack_res.put("operation_type", "delete_modbusClient_data");
				break;
			case "get_modbusClient_data":
				ack_res = getAllModbusClients1();
				// org.json's put returns the object it was called on, so this assignment leaves
				// ack_res pointing at the reply built by getAllModbusClients1.
				ack_res = ack_res.put("operation_type", "get_modbusClient_data");
				break;
			case "get_modbus_clients_data_by_device":
				ack_res = getModbusClientsByDevice(json);
				ack_res = ack_res.put("operation_type", "get_modbus_clients_data_by_device");
				break;

			case "get_device_list":
				ack_res = getDeviceNamesFromTable();
				ack_res = ack_res.put("operation_type", "get_device_list");
				break;
			}
		}
        return ack_res;
	}
}
