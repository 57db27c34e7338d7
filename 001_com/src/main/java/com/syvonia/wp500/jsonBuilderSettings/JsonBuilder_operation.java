/*
 * Stores, edits, lists and deletes JSON publishing settings in the SQLite table jsonbuilder, and
 * checks a JSON template against a shared tag map. Every column value goes through the inherited
 * encrypt before it is written or used as a key, and through decrypt when it is read back. Lookups
 * by json_string_name therefore match only when encrypt gives the same text for the same name.
 * Each method opens its own connection from SQLiteConnector and closes it in finally. Insert,
 * update and the list-returning read retry on SQLITE_BUSY, sleeping between attempts, and the
 * constructor creates the table first so that any instance can query it.
 */
package com.syvonia.wp500.jsonBuilderSettings;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.protocol.jsonbuillder.JSONBuilder;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Extends Security to use its encrypt and decrypt on every stored field.
 */
public class JsonBuilder_operation extends Security {
	private static Logger logger = Logger.getLogger(JsonBuilder_operation.class);

	public JsonBuilder_operation() {

		// Runs on every construction. CREATE TABLE IF NOT EXISTS makes repeat calls harmless, and
		// SQL errors are only logged, so construction does not fail on them.
		createJsonBuilderTable();
	}

	private static JsonBuilder_operation instance = null;

	/**
	 * Builds the instance lazily on the first call; later calls return the same object.
	 */
	public static JsonBuilder_operation getInstance() {
		if (instance == null) {
			instance = new JsonBuilder_operation();
		}
		return instance;
	}

	// SQLite error code that indicates "database is locked"
	private static final int SQLITE_BUSY = 5; // Error code for SQLITE_BUSY

	// Adjust retry settings as needed
	private static final int RETRY_COUNT = 5;
	/**
	 * In milliseconds. The last attempt never sleeps, so five attempts wait at most 4 × 10 s = 40
	 * s before giving up.
	 */
	private static final int RETRY_DELAY = 10000; // 10 seconds

	public void createJsonBuilderTable() {
		Connection connection = null; // Declare the Connection object
		try {
			connection = SQLiteConnector.getConnection();
			Statement statement = connection.createStatement();
			// The id column is only a row key. The code looks rows up by json_string_name, and
			// every other column holds encrypted text, including json_interval, which readers turn
			// back into a number or a string.
			String sql = "CREATE TABLE IF NOT EXISTS jsonbuilder (id INTEGER PRIMARY KEY AUTOINCREMENT" // PRIMARY KEY
																										// id to avoid
																										// duplicate
																										// value
					+ " ,json_string_name TEXT" + // json_string_name
					" ,json_interval TEXT, " + // json_interval
					"broker_ip_address TEXT ," + // broker_ip_address
					"broker_type TEXT , " + // broker_type
					"publish_topic_name TEXT ," + // publish_topic_name
					"publishing_status text ," + // publishing_status
					"store_n_forward text ," + // store_n_forward
					"json_string TEXT )"; // json_string

			statement.execute(sql);
			statement.close();

		} catch (SQLException e) {
			e.printStackTrace();
			logger.debug("Error while creating Jsonbuilder table : " + e);
			FileBasedLogger.error("Application", "Error while creating Jsonbuilder table : " + e, "system");
		} finally {
			// Released in finally, so the connection is closed even when the CREATE fails.
			SQLiteConnector.closeConnection(connection);
		}
	}

	/**
	 * Expects the settings under json1's "Data" object and inserts one row unless a row with the
	 * same encrypted name already exists. The status is "success" after the insert, and "Fail" on
	 * a duplicate name or on an SQL error that is not retried. If "Data" is absent, every attempt
	 * is skipped and an empty object is returned. A missing field inside Data throws JSONException
	 * to the caller.
	 */
	public JSONObject insertJSONBuilderData(JSONObject json1, String userName) throws JSONException {
		JSONObject resultObj = new JSONObject();
		logger.info("JsonString---->" + json1);

		// Define the number of retry attempts
		for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
			Connection connection = null;
			try {
				if (!json1.has("Data")) {
					continue;
				}
				JSONObject json2 = json1.getJSONObject("Data");
				// Retrieve string fields
				Object json_String = (Object) json2.get("json_string");
				// Open a connection to the local SQLite database
				connection = SQLiteConnector.getConnection();
				// Check if the json string name already exists in the database
				String json_String_name = json2.getString("json_string_name");
				String selectSql = "SELECT * FROM jsonbuilder" + " WHERE json_string_name = ?";
				PreparedStatement selectStmt = connection.prepareStatement(selectSql);
				// The name is encrypted before the comparison because stored names are encrypted.
				selectStmt.setString(1, encrypt(json_String_name));
				ResultSet resultSet = selectStmt.executeQuery();
				// JSON string name already exists
				if (resultSet.next()) {
					resultObj.put("status", "Fail");
					resultObj.put("msg",
							"JSON String setting with the same JSON string name already exists. Please choose a different name.");
					// Retry if within attempts
					if (attempt != RETRY_COUNT - 1) {
						continue;
					}
				} else {
					// SQL statement to insert data into the 'jsonbuilder' table
					String sql = "INSERT INTO jsonbuilder(" + "json_string_name ," + "json_interval ,"
							+ "broker_ip_address," + "broker_type," + "publish_topic_name ," + "publishing_status, "
							+ "store_n_forward, " + "json_string ) Values" + "(?, ?, ?, ?, ?, ?, ?,?)";

					// Create a prepared statement with the SQL template
					PreparedStatement preparedStatement = connection.prepareStatement(sql);

					// Set values for each placeholder in the SQL statement
					preparedStatement.setString(1, encrypt(json2.getString("json_string_name")));
					preparedStatement.setString(2, encrypt(json2.getString("json_interval")));
					preparedStatement.setString(3, encrypt(json2.getString("broker_ip_address")));
					preparedStatement.setString(4, encrypt(json2.getString("broker_type")));
					preparedStatement.setString(5, encrypt(json2.getString("publish_topic_name")));
					preparedStatement.setString(6, encrypt(json2.getString("publishing_status")));
					preparedStatement.setString(7, encrypt(json2.getString("store_n_forward")));
					preparedStatement.setString(8, encrypt(json_String.toString()));

					preparedStatement.executeUpdate();
					preparedStatement.close();
					resultObj.put("status", "success");
					resultObj.put("msg", " JSON String setting has been saved successfully.");
					logger.info("JSON string setting has been saved successfully.");
					FileBasedLogger.info("Audit", "JSON string setting has been saved successfully.", userName);
					// Ends the retry loop once the row is written.
					break;
				}
			} catch (SQLException e) {
				// Handle database errors
				e.printStackTrace();
				// Only SQLITE_BUSY on a non-final attempt is retried, after the delay. Any other
				// error, or busy on the fifth attempt, sets Fail and ends the loop. Example: busy
				// on attempts 0 to 3 sleeps four times, then busy on attempt 4 returns Fail.
				if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
					try {
						// Wait for a specified delay before retrying
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ex) {
						// Restores the interrupt flag so callers can still see the interruption.
						// The loop then moves to the next attempt without the full delay.
						Thread.currentThread().interrupt();
					}
				} else {
					logger.error("Error occurred while save Jsonbuilder data : " + e);
					FileBasedLogger.error("Audit", "Error occurred while save Jsonbuilder data : " + e, userName);
					// Handle database errors
					resultObj.put("status", "Fail");
					resultObj.put("msg", "Failed to save JSON String setting.");
					break;
				}
			} finally {
				// Close the database connection
				SQLiteConnector.closeConnection(connection);
			}
		}
		// Holds whatever the last attempt put; it is empty if no attempt reached a put.
		return resultObj;
	}

	/**
	 * Overwrites every setting column of the row whose encrypted name matches
	 * Data.json_string_name. The name is the key and is not changed here. The status is "Success"
	 * when at least one row changed, "Fail" when none matched, and "failed" after an SQL error
	 * that is not retried. A missing Data object or field throws JSONException out of the method.
	 */
	public JSONObject updateJsonBuilderData(JSONObject json1, String userName) throws JSONException {
		JSONObject resultObj = new JSONObject();

		// Number of retries for the operation
		int maxRetries = 5;

		for (int i = 0; i < maxRetries; i++) {
			Connection connection = null;
			try {
				// Opened before the JSON is read; if reading throws, the finally block still
				// closes it.
				connection = SQLiteConnector.getConnection();

				// Extract JSON data from the request
				JSONObject json2 = json1.getJSONObject("Data");

				// Retrieve JSON Builder setting fields from the JSON request
				String json_string_name = json2.getString("json_string_name");
				String json_interval = json2.getString("json_interval");
				String broker_ip_address = json2.getString("broker_ip_address");
				String broker_type = json2.getString("broker_type");
				String publish_topic_name = json2.getString("publish_topic_name");
				String publishing_status = json2.getString("publishing_status");
				String store_n_forward = json2.getString("store_n_forward");
				Object json_string = (Object) json2.get("json_string");

				// SQL statement to update JSON Builder data based on the key (json_string_name)
				String sql = "UPDATE jsonbuilder SET json_interval = ?, broker_ip_address = ?,"
						+ "broker_type = ?, publish_topic_name = ?, " + "publishing_status = ?, store_n_forward = ?,"
						+ " json_string = ? " + "WHERE json_string_name = ?";

				// Create a prepared statement with the SQL template
				PreparedStatement preparedStatement = connection.prepareStatement(sql);
				preparedStatement.setString(1, encrypt(json_interval));
				preparedStatement.setString(2, encrypt(broker_ip_address));
				preparedStatement.setString(3, encrypt(broker_type));
				preparedStatement.setString(4, encrypt(publish_topic_name));
				preparedStatement.setString(5, encrypt(publishing_status));
				preparedStatement.setString(6, encrypt(store_n_forward));
				preparedStatement.setString(7, encrypt(json_string.toString()));
				preparedStatement.setString(8, encrypt(json_string_name));

				int rowsAffected = preparedStatement.executeUpdate();
				preparedStatement.close();

				// Handle the number of rows affected
				if (rowsAffected > 0) {
					resultObj.put("status", "Success");
					resultObj.put("msg", "JSON String setting updated successfully.");
					logger.info("JSON String setting updated successfully.");
					FileBasedLogger.info("Audit", "JSON String setting updated successfully.", userName);
				} else {
					resultObj.put("status", "Fail");
					resultObj.put("msg", "Failed to update JSON String setting. Please Check.");
					FileBasedLogger.info("Audit", "Failed to update JSON String setting. Please Check.", userName);
				}

				break;
			} catch (SQLException e) {
				// Handle database errors
				e.printStackTrace();
				// Uses the same rule as insert: only SQLITE_BUSY before the fifth attempt waits
				// and loops again.
				if (e.getErrorCode() == SQLITE_BUSY && i != maxRetries - 1) {
					try {
						// Wait for a specified delay before retrying
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				} else {
					logger.error("Error occurred While Updating JsonBuilder Data : " + e);
					FileBasedLogger.error("Audit", "Error occurred While Updating JsonBuilder Data : " + e, userName);
					resultObj.put("status", "failed");
					resultObj.put("msg", "Failed to update JSON String setting data. Please check.");
					break;
				}
			} finally {
				// Close the database connection
				SQLiteConnector.closeConnection(connection);
			}
		}
		return resultObj;
	}
	// Method to delete JSON Builder details

	public JSONObject deleteJsonBuilderData(JSONObject json1, String userName) throws JSONException {
		JSONObject resultObj = new JSONObject();
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();
			// Extract the prefix to delete from the JSON object
			String prefixToDelete = json1.getString("json_string_name");

			String sql = "DELETE FROM jsonbuilder WHERE json_string_name = ?";
			PreparedStatement pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, encrypt(prefixToDelete));

			int rowsAffected = pstmt.executeUpdate();

			// Handle the number of rows affected
			if (rowsAffected > 0) {
				resultObj.put("status", "success");
				resultObj.put("msg", "JSON String setting deleted successfully.");
				logger.info("Deleted JSON string settings successfully.");
				FileBasedLogger.info("Audit", "Deleted JSON string settings successfully.", userName);
			} else {
				resultObj.put("status", "failed");
				resultObj.put("msg", "Failed to delete JSON String setting.");
				logger.info("Failed to delete JSON string setting.");
				FileBasedLogger.info("Audit", "Failed to delete JSON string setting.", userName);
			}

			pstmt.close();
		} catch (SQLException e) {
			// Handle database errors
			e.printStackTrace();
			logger.error("Error occurred While deleting JSON builder data : " + e);
			FileBasedLogger.error("Audit", "Error occurred While deleting JSON builder data : " + e, userName);
			resultObj.put("status", "failed");
			resultObj.put("msg", "Failed to delete  JSON String setting.");
		} finally {
			// Close the database connection
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}

	/**
	 * Returns every row, decrypted, in a "result" array; the json parameter is not read.
	 * json_interval is parsed with Integer.parseInt, so a stored interval that does not decrypt to
	 * a whole number throws NumberFormatException. Neither catch block takes it, so it leaves the
	 * method.
	 */
	public JSONObject getAllJsonBuilderData(JSONObject json, String userName) {
		JSONObject resultObj = new JSONObject();
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();
			String sql = "SELECT * FROM jsonbuilder";
			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(sql);

			JSONArray jsonBuilderDataArray = new JSONArray();

			while (resultSet.next()) {
				JSONObject jsonData = new JSONObject();

				String json_string_name = resultSet.getString("json_string_name");
				jsonData.put("json_string_name", decrypt(json_string_name));
				String json_interval = resultSet.getString("json_interval");
				jsonData.put("json_interval", Integer.parseInt(decrypt(json_interval)));
				String broker_ip_address = resultSet.getString("broker_ip_address");
				jsonData.put("broker_ip_address", decrypt(broker_ip_address));
				String broker_type = resultSet.getString("broker_type");
				jsonData.put("broker_type", decrypt(broker_type));
				String publish_topic_name = resultSet.getString("publish_topic_name");
				jsonData.put("publish_topic_name", decrypt(publish_topic_name));
				String publishing_status = resultSet.getString("publishing_status");
				jsonData.put("publishing_status", decrypt(publishing_status));
				String store_n_forward = resultSet.getString("store_n_forward");
				jsonData.put("store_n_forward", decrypt(store_n_forward));
				String json_string = resultSet.getString("json_string");
				jsonData.put("json_string", decrypt(json_string));

				jsonBuilderDataArray.put(jsonData);
			}

			resultSet.close();
			statement.close();

			// This inner catch covers put failures after the rows were read. The outer catch
			// covers SQL and JSON errors while reading and sets status Fail.
			try {
				resultObj.put("status", "success");
				resultObj.put("msg", "Successfully fetched all JSON String setting.");
				resultObj.put("result", jsonBuilderDataArray);
				logger.info("All JSON string setting fetched successfully.");
				FileBasedLogger.info("Audit", "All JSON string setting fetched successfully.", userName);
			} catch (JSONException e) {
				e.printStackTrace();
				logger.error("Error occurred While Fetching JSON Builder Data : " + e);
				FileBasedLogger.error("Audit", "Error occurred While Fetching JSON Builder Data : " + e, userName);
			}

		} catch (SQLException | JSONException e) {
			// Handle database errors
			e.printStackTrace();
			try {
				resultObj.put("status", "Fail");
				resultObj.put("msg", "Failed to fetch JSON String setting. ");
			} catch (JSONException e1) {
				e1.printStackTrace();
				FileBasedLogger.error("Audit", "Error occurred While Fetching JSON Builder Data : " + e, userName);
			}
		} finally {
			// Close the database connection
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}

	/**
	 * Reads broker_ip_address from every row of the separate mqtt table, decrypts each value and
	 * returns them as the "result" array; json is not read. Those values must have been stored
	 * with the same encrypt. An empty table gives an empty array with status success.
	 */
	public JSONObject getBrokerIpDetailsFromMqtt(JSONObject json) throws JSONException {
		JSONObject resultObj = new JSONObject();
		Connection connection = null;

		try {
			connection = SQLiteConnector.getConnection();
			String sql = "SELECT broker_ip_address FROM mqtt";
			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(sql);

			// Collect all the broker_ip_address values
			JSONArray brokerIpAddresses = new JSONArray();

			while (resultSet.next()) {
				String brokerIpAddress = resultSet.getString("broker_ip_address");
				brokerIpAddresses.put(decrypt(brokerIpAddress)); // Add each address to the array
			}

			resultSet.close();
			statement.close();

			// Put the array into the result object
			resultObj.put("result", brokerIpAddresses);
			resultObj.put("status", "success");
			resultObj.put("msg", "Successfully fetched all broker Ip's.");
			logger.debug("All broker Ip's fetched successfully.");

		} catch (SQLException e) {
			e.printStackTrace();
			FileBasedLogger.error("Application", "Error occurred while fetching all broker Ip's : " + e, "system");
			logger.error("Error occurred while fetching all broker Ip's : " + e);
			resultObj.put("status", "Fail");
			resultObj.put("msg", "Failed to fetched all broker Ip's.");
		} finally {
			// Close the database connection
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}

	/**
	 * Loads all rows into JSONBuilder objects and keeps json_interval as decrypted text rather
	 * than a number. It retries up to five times on SQLITE_BUSY. On any other error it logs and
	 * returns the list it holds, which may be empty or may hold the rows read before the failure.
	 */
	public ArrayList<JSONBuilder> getAllJsonBuilderData() {
		ArrayList<JSONBuilder> jsonBuilderDataList = new ArrayList<JSONBuilder>();

		// Number of retries for the operation
		int maxRetries = 5;

		for (int i = 0; i < maxRetries; i++) {
			Connection connection = null;
			try {
				connection = SQLiteConnector.getConnection();
				// Cleared at the start of each attempt so that rows read before a busy failure are
				// not added twice on the retry.
				jsonBuilderDataList.clear();
				String sql = "SELECT * FROM jsonbuilder";
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(sql);

				while (resultSet.next()) {
					JSONBuilder json = new JSONBuilder();

					String json_string_name = resultSet.getString("json_string_name");
					json.setJson_string_name(decrypt(json_string_name));
					String json_interval = resultSet.getString("json_interval");
					json.setJson_interval(decrypt(json_interval));
					String broker_ip_address = resultSet.getString("broker_ip_address");
					json.setBroker_ip_address(decrypt(broker_ip_address));
					String broker_type = resultSet.getString("broker_type");
					json.setBroker_type(decrypt(broker_type));
					String publish_topic_name = resultSet.getString("publish_topic_name");
					json.setPublish_topic_name(decrypt(publish_topic_name));
					String publishing_status = resultSet.getString("publishing_status");
					json.setPublishing_status(decrypt(publishing_status));
					String store_n_forward = resultSet.getString("store_n_forward");
					json.setStore_n_forward(decrypt(store_n_forward));
					String json_string = resultSet.getString("json_string");
					json.setJson_string(decrypt(json_string));

					jsonBuilderDataList.add(json);
				}

				resultSet.close();
				statement.close();
				break;
			} catch (Exception e) {
				// Handle database errors
				e.printStackTrace();
				// The catch takes any Exception, so the instanceof check limits retries to
				// SQLITE_BUSY. A decrypt failure or any other error ends the loop at once.
				if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && i != maxRetries - 1) {
					try {
						// Wait for a specified delay before retrying
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				} else {
					e.printStackTrace();
					logger.error("Error while fetching JsonBuilder data : " + e);
					FileBasedLogger.error("Application", "Error while fetching JsonBuilder data : " + e, "system");
					break;
				}
			} finally {
				// Close the database connection
				SQLiteConnector.closeConnection(connection);
			}
		}
		return jsonBuilderDataList;
	}

	/**
	 * Checks that json1.json_string is valid JSON and that each value under an object key names a
	 * key of Service.variableTagMap, skipping five identifier keys. It starts from a success
	 * result and overwrites it with fail when a check fails. Example:
	 * {"CUSTID":"c1","t":"T1","o":{"v":"T2"}} with only T1 in the map skips c1, accepts T1 and
	 * reports 'T2'.
	 */
	public JSONObject validateJsonString(JSONObject json1) {
		JSONObject resultObj = new JSONObject();

		try {
			// Initialize the result object with default values
			resultObj.put("status", "success");
			resultObj.put("msg", "Validation successful");
			resultObj.put("result", true);

			// StringBuilder to accumulate missing tags message
			StringBuilder missingTagsMessage = new StringBuilder();

			// Extract the 'json_string' from the provided JSON object
			if (json1.has("json_string")) {
				String jsonString = json1.getString("json_string");

				// Checked first so that text which is neither a JSON object nor an array is
				// reported as invalid. A bare string or number fails here.
				if (isJsonValid(jsonString)) {
					// Parse the JSON content
					Object jsonContent = parseJsonWithDuplicates(jsonString);

					// Validate JSON content
					validateJsonContent(jsonContent, missingTagsMessage);

					// A non-empty builder means at least one value is missing from the tag map.
					// The message lists every missing value, comma separated, for example 'T2',
					// 'T3'.
					if (missingTagsMessage.length() > 0) {
						resultObj.put("status", "fail");
						resultObj.put("msg", "In STRATON, the following tags are not present: "
								+ missingTagsMessage.toString() + ". Please correct them.");
						resultObj.put("result", false);
					}
				} else {
					// Invalid JSON string
					resultObj.put("status", "fail");
					resultObj.put("msg", "The provided 'json_string' is not a valid JSON object or array.");
					resultObj.put("result", false);
				}
			} else {
				// 'json_string' field is missing in the input JSON
				resultObj.put("status", "fail");
				resultObj.put("msg", "'json_string' field is missing in the input JSON.");
				resultObj.put("result", false);
			}

		} catch (Exception e) {
			// General exception handling
			resultObj.put("status", "fail");
			resultObj.put("msg", "An error occurred during validation: " + e.getMessage());
			resultObj.put("result", false);
			// Every exception is caught so that the method always returns a result object, with
			// the exception message shown in msg.
			FileBasedLogger.error("Application", "Error while validating json string: " + e.getLocalizedMessage(), "system");
			logger.error("Error while validating json string: " + e.getLocalizedMessage());
		}
		return resultObj;
	}

	/**
	 * Returns true if the text parses as a JSON object, or failing that as an array; it returns
	 * false only when both parses fail.
	 */
	private boolean isJsonValid(String jsonString) {
		try {
			new JSONObject(jsonString);
		} catch (JSONException ex) {
			try {
				new JSONArray(jsonString);
			} catch (JSONException ex1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first JSON value read from the text. For input that passed isJsonValid, this is
	 * a JSONObject or a JSONArray.
	 */
	private Object parseJsonWithDuplicates(String jsonString) throws JSONException {
		// Use JSONTokener to parse JSON from string
		JSONTokener tokener = new JSONTokener(new StringReader(jsonString));
		Object jsonContent = tokener.nextValue();
		return jsonContent;
	}

	/**
	 * Walks objects and arrays recursively; any other value is ignored here. A plain string placed
	 * directly in an array, as in ["T2"], is therefore never checked against the tag map.
	 */
	private void validateJsonContent(Object jsonContent, StringBuilder missingTagsMessage) {
		if (jsonContent instanceof JSONObject) {
			validateObject((JSONObject) jsonContent, missingTagsMessage);
		} else if (jsonContent instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) jsonContent;
			for (int i = 0; i < jsonArray.length(); i++) {
				validateJsonContent(jsonArray.get(i), missingTagsMessage);
			}
		}
	}

	/**
	 * For each key, a nested object or array recurses, and any other value is converted with
	 * toString() and looked up in Service.variableTagMap. Misses are appended in quotes. A number
	 * 5 is looked up as "5", and a JSON null as "null".
	 */
	private void validateObject(JSONObject jsonObject, StringBuilder missingTagsMessage) {
		// Iterate over keys and values in the object
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = jsonObject.get(key);

			// Check for unwanted keys
			if ("unit_id".equalsIgnoreCase(key) || "asset_id".equalsIgnoreCase(key)
					|| "EQUIPID".equalsIgnoreCase(key) || "MSGTYP".equalsIgnoreCase(key)
					|| "CUSTID".equalsIgnoreCase(key)) {
				continue; // Skip these keys
			}

			// Handle the value based on its type
			if (value instanceof JSONObject || value instanceof JSONArray) {
				validateJsonContent(value, missingTagsMessage);
			} else {
				// Check if the value exists as a tag in the variable tag map
				if (!Service.variableTagMap.containsKey(value.toString())) {
					// Adds the separator only before the second and later entries, which gives
					// 'A', 'B'.
					if (missingTagsMessage.length() > 0) {
						missingTagsMessage.append(", ");
					}
					missingTagsMessage.append("'").append(value.toString()).append("'");
				}
			}
		}
	}
}
