/*
 * Keeps general settings (input, rule_drop, interface) in the SQLite table general_setting. Each
 * value is passed through the inherited encrypt before it is written and through decrypt after it
 * is read. A lazily built single instance creates the table in its constructor, and callers then
 * save by id (insert and update both upsert), read one, all or by interface, or delete every row.
 * Each method opens its own connection from SQLiteConnector, closes it in a finally block and
 * reports a JSON object with a status of "success" or "fail" plus a msg. All but the create and
 * delete methods retry when SQLite reports it is busy.
 */
package com.syvonia.wp500.IptablesSetting;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenralSettingsOperation extends Security {
	private static Logger logger = Logger.getLogger(GenralSettingsOperation.class);

	/**
	 * Holds the object built by the first getInstance call; the private constructor leaves
	 * getInstance as the only way to get one.
	 */
	private static GenralSettingsOperation instance = null;

	private static final int SQLITE_BUSY = 5; // SQLite error code for busy
	private static final int RETRY_COUNT = 5; // Number of attempts
	/**
	 * With 5 attempts and a pause before each retry, a call that stays busy sleeps at most 4 times
	 * (40000 ms) before the fifth attempt reports fail.
	 */
	private static final int RETRY_DELAY = 10000; // Delay between retries in milliseconds

	/**
	 * Creating the table here means an object from getInstance can rely on general_setting
	 * existing, unless creation failed and was only logged.
	 */
	private GenralSettingsOperation() {
		createGeneralSettingTable();
	}

	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static GenralSettingsOperation getInstance() {
		if (instance == null) {
			instance = new GenralSettingsOperation();
		}
		return instance;
	}

	/**
	 * CREATE TABLE IF NOT EXISTS makes a repeat call on an existing table a no-op; SQL errors go
	 * to both loggers and are not thrown, so callers get no signal of failure.
	 */
	public void createGeneralSettingTable() {

		Connection connection = SQLiteConnector.getConnection();

		try {
			// Create the general_setting table if it doesn't exist
			String createTableSQL = "CREATE TABLE IF NOT EXISTS general_setting (" + "id INTEGER PRIMARY KEY,"
					+ "input TEXT," + "rule_drop TEXT," + "interface TEXT" + ")";
			PreparedStatement preparedStatement = connection.prepareStatement(createTableSQL);
			preparedStatement.executeUpdate();
			preparedStatement.close();
			logger.debug("General_setting table created or already exists.");
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error creating general_setting table: " + e);
			FileBasedLogger.error("Network", "Error creating general_setting table: " + e, "system");
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
	}

	/**
	 * The id is bound as a parameter while tableName is joined into the SQL text; every caller
	 * here passes the literal "general_setting". A SQLException goes to the caller's retry loop.
	 */
	private boolean isRecordExists(Connection connection, String tableName, int id) throws SQLException {
		// Construct the query to check for the existence of a record with the given ID
		String query = "SELECT * FROM " + tableName + " WHERE id = ?";

		try (PreparedStatement statement = connection.prepareStatement(query)) {
			// Set the ID parameter in the prepared statement
			statement.setInt(1, id);

			try (ResultSet resultSet = statement.executeQuery()) {
				// If there's at least one row in the result set, the record exists
				return resultSet.next();
			}
		}
	}

	/**
	 * The json must hold input, rule_drop and interface, otherwise getString throws JSONException,
	 * which leaves the method after finally has closed the connection. When the row exists, the
	 * result is whatever updateGeneralSetting returns.
	 */
	public JSONObject insertGeneralSetting(JSONObject json, int id, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();

		for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {

			Connection connection = SQLiteConnector.getConnection();
			try {

				// The id picks update or insert and keys a new row. An existing row goes to
				// updateGeneralSetting, which opens its own connection while this one stays open.
				if (isRecordExists(connection, "general_setting", id)) {

					resultObj = updateGeneralSetting(json, id, user);
				} else {

					String input = json.getString("input");
					String rule_drop = json.getString("rule_drop");
					String interface1 = json.getString("interface");

					// Insert the record into the general_setting table
					String sql = "INSERT INTO general_setting (input,rule_drop,interface,id) VALUES (?, ?, ?, ?)";
					PreparedStatement statement = connection.prepareStatement(sql);

					// Each value is encrypted before binding, so the row holds only the encrypted
					// forms of what the caller passed.
					statement.setString(1, encrypt(input));
					statement.setString(2, encrypt(rule_drop));
					statement.setString(3, encrypt(interface1));
					statement.setInt(4, id);

					statement.executeUpdate();
					statement.close();
					resultObj.put("status", "success");
					resultObj.put("msg", "General setting has been saved successfully.");
					logger.debug("Inserted General setting successfully.");
				}
			} catch (SQLException e) {
				e.printStackTrace();
				// Only a busy error with attempts left is retried: for example, busy on attempts 0
				// to 3 sleeps and continues, while busy on attempt 4 or any other SQL error
				// records fail and breaks.
				if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {

					try {
						Thread.sleep(RETRY_DELAY); // Wait before retrying
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt(); // Restore the interrupted status
					}
					// continue skips the return below, so the next attempt opens a fresh
					// connection after finally has closed this one.
					continue;
				} else {
					resultObj.put("status", "fail");
					resultObj.put("msg", "Failed to save general setting data. An error occurred during the process.");
					logger.error("Error occurred while inserting general setting data : " + e);
					FileBasedLogger.error("Network", "Error occurred while inserting general setting data : " + e,
							user);
					break; // Exit the retry loop if the exception is not about the database being busy
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
			// Reached by the first attempt that does not retry, so a success returns at once.
			return resultObj;
		}
		// Only reached through the break in the failure branch, since the last attempt never
		// continues.
		return resultObj;
	}

	/**
	 * Returns the first row the query yields; with no WHERE or ORDER BY, which row that is when
	 * several ids are stored is left to SQLite.
	 */
	public JSONObject getGeneralSetting() throws JSONException {

		JSONObject resultObj = new JSONObject();

		for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {

			Connection connection = SQLiteConnector.getConnection();

			try {

				String sql = "SELECT * FROM general_setting";

				PreparedStatement statement = connection.prepareStatement(sql);

				ResultSet resultSet = statement.executeQuery();

				if (resultSet.next()) {

					String input = resultSet.getString("input");
					String rule_drop = resultSet.getString("rule_drop");
					String interface1 = resultSet.getString("interface");

					resultObj.put("status", "success");
					resultObj.put("input", decrypt(input));

					resultObj.put("rule_drop", decrypt(rule_drop));

					resultObj.put("interface", decrypt(interface1));
				} else {

					// An empty table is reported as fail without logging, unlike the SQL error
					// path.
					resultObj.put("status", "fail");
					resultObj.put("msg", "No general setting data found.");
				}
				statement.close();
			} catch (SQLException e) {
				e.printStackTrace();
				if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {

					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
					continue;
				} else {
					e.printStackTrace();
					resultObj.put("status", "fail");
					resultObj.put("msg", "Error while retrieving general setting data.");
					logger.error("Error occurred while retrieving general setting data: " + e);
					FileBasedLogger.error("Network", "Error occurred while retrieving general setting data: " + e,
							"system");
					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
			return resultObj;
		}
		return resultObj;
	}

	/**
	 * Puts every row, decrypted, into data; an empty table still gives success with an empty
	 * array.
	 */
	public JSONObject getAllGeneralSettings() throws JSONException {
		JSONObject resultObj = new JSONObject();

		for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
			Connection connection = SQLiteConnector.getConnection();

			// Made anew for each attempt, so rows read before a busy error are not repeated in the
			// retried result.
			JSONArray settingsArray = new JSONArray();
			try {

				String sql = "SELECT * FROM general_setting";

				PreparedStatement statement = connection.prepareStatement(sql);

				ResultSet resultSet = statement.executeQuery();

				while (resultSet.next()) {
					JSONObject settingObj = new JSONObject();

					String input = resultSet.getString("input");
					String rule_drop = resultSet.getString("rule_drop");
					String interface1 = resultSet.getString("interface");

					settingObj.put("input", decrypt(input));
					settingObj.put("rule_drop", decrypt(rule_drop));
					settingObj.put("interface", decrypt(interface1));

					settingsArray.put(settingObj);
				}
				resultObj.put("status", "success");
				resultObj.put("msg", "No general setting data found.");
				resultObj.put("data", settingsArray);

				statement.close();
			} catch (SQLException e) {
				e.printStackTrace();
				if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {

					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
					continue;
				} else {
					e.printStackTrace();
					// On final failure, data carries the rows read before the error, possibly
					// none.
					resultObj.put("data", settingsArray);
					resultObj.put("status", "fail");
					resultObj.put("msg", "Error while retrieving general setting data.");
					logger.error("Error while retrieving general setting data: " + e);
					FileBasedLogger.error("Network", "Error while retrieving general setting data: " + e, "system");
					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
			return resultObj;
		}
		return resultObj;
	}

	/**
	 * Works as an upsert: an existing id is updated and a missing one is inserted with the same
	 * encrypted values. As in insert, a missing json key throws JSONException out of the method.
	 */
	public JSONObject updateGeneralSetting(JSONObject json, int id, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();

		for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
			Connection connection = SQLiteConnector.getConnection();

			try {

				if (isRecordExists(connection, "general_setting", id)) {
					String input = json.getString("input");
					String rule_drop = json.getString("rule_drop");
					String interface1 = json.getString("interface");

					String sql = "UPDATE general_setting SET input=?, rule_drop=?, interface=? WHERE id=?";
					PreparedStatement statement = connection.prepareStatement(sql);

					statement.setString(1, encrypt(input));
					statement.setString(2, encrypt(rule_drop));
					statement.setString(3, encrypt(interface1));

					statement.setInt(4, id);
					int updatedRows = statement.executeUpdate();
					statement.close();

					// The existence check has just found the row, so 0 here means it was removed
					// between that check and the UPDATE.
					if (updatedRows > 0) {
						resultObj.put("status", "success");
						resultObj.put("msg", "General setting updated successfully.");

						logger.debug("General setting updated successfully.");
					} else {
						resultObj.put("status", "fail");
						resultObj.put("msg", "General setting are not found or not updated.");

						logger.debug("Genral settings not found or updated.");
					}
				} else {
					String input = json.getString("input");
					String rule_drop = json.getString("rule_drop");
					String interface1 = json.getString("interface");

					String sql = "INSERT INTO general_setting (input, rule_drop,interface,id) VALUES (?, ?, ?, ?)";
					PreparedStatement statement = connection.prepareStatement(sql);

					statement.setString(1, encrypt(input));
					statement.setString(2, encrypt(rule_drop));
					statement.setString(3, encrypt(interface1));
					statement.setInt(4, id);

					statement.executeUpdate();
					statement.close();

					resultObj.put("status", "success");
					resultObj.put("msg", "General setting has been saved successfully.");

					logger.info("Genral settings has been saved successfully.");
				}
			} catch (SQLException e) {
				e.printStackTrace();
				if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {

					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
					continue;
				} else {
					e.printStackTrace();
					resultObj.put("status", "fail");
					resultObj.put("msg", "Error while updating general setting data");
					logger.error("Error occurred while updating general setting data : " + e);
					FileBasedLogger.error("Network", "Error occurred while updating general setting data : " + e,
							user);
					break; // Exit the retry loop if the exception is not about the database being busy
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
			return resultObj;
		}
		return resultObj;
	}

	/**
	 * Removes every row rather than one id and makes a single attempt with no busy retry; an empty
	 * table gives deletedRows 0 and so a fail status.
	 */
	public JSONObject deleteGeneralSetting(String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();

			String sql = "DELETE FROM general_setting";
			PreparedStatement statement = connection.prepareStatement(sql);
			int deletedRows = statement.executeUpdate();
			statement.close();

			if (deletedRows > 0) {
				resultObj.put("status", "success");
				resultObj.put("msg", "All general settings deleted successfully.");
				logger.info("Deleted All general settings.");
				FileBasedLogger.info("Network", "Deleted All general settings.", user);
			} else {
				logger.info("Failed to delete all general settings.");
				FileBasedLogger.info("Network", "Failed to delete all general settings.", user);
				resultObj.put("status", "fail");
				resultObj.put("msg", "Failed to delete general settings.");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			resultObj.put("status", "fail");
			resultObj.put("msg", "Error while deleting general settings.");
			logger.error("Error occurred while deleting general settings : " + e);
			FileBasedLogger.error("Network", "Error occurred while deleting general settings : " + e, user);

		} finally {

			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}

	/**
	 * The argument is encrypted and compared with the stored interface column, so the match is
	 * made on the encrypted text; the first matching row is then decrypted. A row is found only
	 * when encrypt yields the same text it produced when the row was saved.
	 */
	public JSONObject getGeneralSettingByInterface(String interface1) throws JSONException {
		JSONObject resultObj = new JSONObject();

		for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
			Connection connection = SQLiteConnector.getConnection();
			// Declared outside the try so finally can close the result set on both the success and
			// the error path.
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			try {
				String sql = "SELECT * FROM general_setting WHERE interface = ?";

				statement = connection.prepareStatement(sql);

				// Passing plain text here would not match, because writes store only encrypted
				// values.
				statement.setString(1, encrypt(interface1));

				resultSet = statement.executeQuery();

				if (resultSet.next()) {
					String input = resultSet.getString("input");
					String rule_drop = resultSet.getString("rule_drop");
					String interfacename = resultSet.getString("interface");

					resultObj.put("input", decrypt(input));
					resultObj.put("rule_drop", decrypt(rule_drop));
					resultObj.put("interface", decrypt(interfacename));
					resultObj.put("status", "success");
					resultObj.put("msg", "Successfully fetched data for interface. ");
				} else {

					resultObj.put("status", "fail");
					resultObj.put("msg", "No general setting data found for interface. ");
				}
				statement.close();
			} catch (SQLException e) {
				e.printStackTrace();
				if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {

					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
					continue;
				} else {
					e.printStackTrace();
					resultObj.put("status", "fail");
					resultObj.put("msg", "Error while retrieving general setting data.");
					logger.error("Error while retrieving general setting data: " + e);
					FileBasedLogger.error("Network", "Error while retrieving general setting data: " + e, "system");
					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
				// A null check is needed because the result set stays null when prepareStatement
				// or executeQuery throws.
				if (resultSet != null) {
					try {
						resultSet.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			return resultObj;
		}
		return resultObj;
	}

}
