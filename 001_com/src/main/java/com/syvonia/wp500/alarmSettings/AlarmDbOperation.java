/*
 * Stores a single alarm configuration in the SQLite table alarm and offers insert, update, delete
 * and read operations that report status and msg in a JSON object. Constructing an instance
 * creates the table. Each method opens its own connection from SQLiteConnector and closes it in
 * finally. Every column except id passes through encrypt, inherited from Security, before it is
 * written, and through decrypt after it is read. Insert, update and the list-returning read retry
 * while the driver reports SQLITE_BUSY, sleeping RETRY_DELAY between attempts; delete and the JSON
 * read make one attempt only.
 */
package com.syvonia.wp500.alarmSettings;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmDbOperation extends Security {

	private static Logger logger = Logger.getLogger(AlarmDbOperation.class);

	/**
	 * Lazily built shared instance returned by getInstance; the public constructor can still build
	 * more instances, and each one runs createAlarmTable again.
	 */
	private static AlarmDbOperation instance = null;

	/**
	 * Compared with SQLException.getErrorCode to tell a busy database from other failures; only
	 * this code leads to another attempt.
	 */
	private static final int SQLITE_BUSY = 5;
	/**
	 * Counts attempts, not retries: with 5, a database that stays busy gets at most 4 sleeps
	 * before the method gives up.
	 */
	private static final int RETRY_COUNT = 5;
	/**
	 * Milliseconds passed to Thread.sleep, so an operation that stays busy waits 4 × 10 s = 40 s
	 * in total before it reports failure.
	 */
	private static final int RETRY_DELAY = 10000;

	/**
	 * Running the CREATE TABLE here means the table exists before any other method of the instance
	 * is called.
	 */
	public AlarmDbOperation() {
		createAlarmTable();
	}

	public static AlarmDbOperation getInstance() {
		if (instance == null) {
			instance = new AlarmDbOperation();
		}
		return instance;
	}

	// Method to create the alarm table if it doesn't exist
	public void createAlarmTable() {
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();
			// Creating a statement object that we can use for running various SQL
			// statements commands against the database.
			Statement statement = connection.createStatement();

			// Create the alarm table if it doesn't exist
			String sql = "CREATE TABLE IF NOT EXISTS alarm (id INTEGER PRIMARY KEY CHECK (id = 1), unit_id TEXT, asset_id TEXT, broker_type TEXT, broker_ip TEXT, intrval TEXT, alarm_tag TEXT, alarm_status TEXT)";
			// The CHECK (id = 1) limits the table to one row, so an insert with any other id, or a
			// second insert with id 1, fails with a constraint error. IF NOT EXISTS leaves an
			// existing table and its schema unchanged.
			statement.execute(sql);

			statement.close();
			logger.debug("Alarm table created successfully.");
		} catch (SQLException e) {
			// The error is logged and not rethrown, so construction succeeds even when the table
			// could not be created; later calls then fail with their own SQL errors.
			e.printStackTrace();
			FileBasedLogger.error("Application", "Error while creating alarm table : " + e, "system");
			logger.debug("Error while creating alarm table : " + e);
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
	}

	// Method to insert alarm
	public JSONObject insertAlarmData(JSONObject json, String user) throws JSONException {
		// The JSON fields are read inside the loop on every attempt. A missing key or a non-array
		// alarm_tag throws JSONException, which is not caught here, so it leaves the method after
		// finally closes the connection.
		JSONObject resultObj = new JSONObject();
		for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
			Connection connection = null;
			try {
				connection = SQLiteConnector.getConnection();
				String id = json.getString("id");
				String unit_id = json.getString("unit_id");
				String asset_id = json.getString("asset_id");
				String broker_type = json.getString("broker_type");
				String broker_ip = json.getString("broker_ip");
				String parsedValue = json.getString("intrval");
				JSONArray alarm_tag = json.getJSONArray("alarm_tag");
				String alarm_status = json.getString("alarm_status");

				String sql = "INSERT INTO alarm (id, unit_id, asset_id, broker_type, broker_ip, intrval, alarm_tag, alarm_status)"
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

				PreparedStatement statement = connection.prepareStatement(sql);
				// id is bound unencrypted, and update and delete match it with WHERE id = ?
				// against the plain value they receive.
				statement.setString(1, id); // id
				statement.setString(2, encrypt(unit_id)); // unit_id
				statement.setString(3, encrypt(asset_id)); // asset_id
				statement.setString(4, encrypt(broker_type)); // broker_type
				statement.setString(5, encrypt(broker_ip)); // broker_ip
				statement.setString(6, encrypt(parsedValue)); // intrval
				// alarm_tag is stored as the array's JSON text, for example ["a","b"], and then
				// encrypted; the list-returning read parses it back into a JSONArray.
				statement.setString(7, encrypt(alarm_tag.toString())); // alarm_tag
				statement.setString(8, encrypt(alarm_status)); // alarm_status

				statement.executeUpdate();
				statement.close();

				resultObj.put("status", "success");
				resultObj.put("msg", "Alarm configuration settings have been saved successfully.");

				logger.info("Saved alarm configuration setting successfully.");
				FileBasedLogger.info("Audit", "Saved alarm configuration setting successfully.", user);
				break;
			} catch (SQLException e) {
				// Only a busy error leads to another attempt; any other SQLException, such as the
				// constraint failure when the row already exists, fails at once.
				if (e.getErrorCode() == SQLITE_BUSY) {
					// On the last attempt no sleep follows; the fail result is set, and the loop
					// ends at its bound.
					if (attempt == RETRY_COUNT - 1) {
						e.printStackTrace();
						resultObj.put("status", "fail");
						resultObj.put("msg", "Failed to save alarm configuration settings.");
						logger.error("Failed to insert alarm configuration data: " + e);
						FileBasedLogger.error("Audit", "Failed to insert alarm configuration data: " + e, user);
					} else {
						try {
							// The finally block runs after this sleep, so a new connection is
							// opened only on the next pass of the loop.
							Thread.sleep(RETRY_DELAY);
						} catch (InterruptedException ie) {
							// This restores the interrupt flag and the loop goes on; any later
							// sleep then throws at once, so the remaining attempts run without a
							// delay.
							Thread.currentThread().interrupt();
						}
					}
				} else {
					e.printStackTrace();
					resultObj.put("status", "fail");
					resultObj.put("msg", "Failed to save alarm configuration settings.");
					logger.error("Failed to insert alarm configuration data: " + e);
					FileBasedLogger.error("Audit", "Failed to insert alarm configuration data: " + e, user);
					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
		return resultObj;
	}

	// Method to update alarm
	public JSONObject updateAlarmData(JSONObject json, String user) throws JSONException {
		// Unlike the insert, this catch takes any Exception, so a missing JSON key or a failure in
		// encrypt produces a fail result instead of a thrown exception.
		JSONObject resultObj = new JSONObject();
		for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
			Connection connection = null;
			try {
				connection = SQLiteConnector.getConnection();
				String id = json.getString("id");
				String unit_id = json.getString("unit_id");
				String asset_id = json.getString("asset_id");
				String broker_type = json.getString("broker_type");
				String broker_ip = json.getString("broker_ip");
				String parsedValue = json.getString("intrval");
				JSONArray alarm_tag = json.getJSONArray("alarm_tag");
				String alarm_status = json.getString("alarm_status");

				String sql = "UPDATE alarm SET unit_id = ?, asset_id = ?, broker_type = ?, broker_ip = ?, intrval = ?, alarm_tag = ?, alarm_status = ? WHERE id = ?";

				PreparedStatement statement = connection.prepareStatement(sql);
				statement.setString(1, encrypt(unit_id)); // unit_id
				statement.setString(2, encrypt(asset_id)); // asset_id
				statement.setString(3, encrypt(broker_type)); // broker_type
				statement.setString(4, encrypt(broker_ip)); // broker_ip
				statement.setString(5, encrypt(parsedValue)); // intrval
				statement.setString(6, encrypt(alarm_tag.toString())); // alarm_tag
				statement.setString(7, encrypt(alarm_status)); // alarm_status
				// id fills the eighth placeholder because it sits after the seven SET columns in
				// the SQL.
				statement.setString(8, id); // id

				// The affected-row count is checked. A count of 0 means no row has that id.
				int rowsAffected = statement.executeUpdate();
				statement.close();

				if (rowsAffected > 0) {
					resultObj.put("status", "success");
					resultObj.put("msg", "Alarm configuration settings updated successfully.");

					logger.info("Update alarm configuration settings successfully.");
					FileBasedLogger.info("Audit", "Update alarm configuration settings successfully.", user);
				} else {
					resultObj.put("status", "fail");
					resultObj.put("msg", "Failed to update alarm configuration settings.");
					logger.error("Not found alarm configuration settings to update.");
					FileBasedLogger.error("Audit", "Not found alarm configuration settings to update.", user);
				}
				// The loop stops whether or not a row matched, so an update that changes zero rows
				// is not retried.
				break;
			} catch (Exception e) {
				// Because the catch takes any Exception, the busy test must check the type and
				// cast before it reads the error code.
				if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY) {
					if (attempt == RETRY_COUNT - 1) {
						e.printStackTrace();
						resultObj.put("status", "fail");
						resultObj.put("msg", "Failed to update alarm configuration settings.");
						logger.error("Error occurred while updating alarm configuration data : " + e);
						FileBasedLogger.error("Audit", "Error occurred while updating alarm configuration data : " + e,
								user);
					} else {
						try {
							Thread.sleep(RETRY_DELAY);
						} catch (InterruptedException ie) {
							Thread.currentThread().interrupt();
						}
					}
				} else {
					e.printStackTrace();
					resultObj.put("status", "fail");
					resultObj.put("msg", "Failed to update alarm configuration settings.");
					logger.error("Error occurred while updating alarm configuration data : " + e);
					FileBasedLogger.error("Audit", "Error occurred while updating alarm configuration data : " + e,
							user);
					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
		return resultObj;
	}

	// Method to delete alarm
	public JSONObject deleteAlarmData(JSONObject json, String user) throws JSONException {
		// One attempt with no busy retry, so a busy database gives a fail result at once. Only
		// SQLException is caught, so a missing id throws JSONException after the connection is
		// closed.
		JSONObject resultObj = new JSONObject();
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();
			String id = json.getString("id");
			String sql = "DELETE FROM alarm WHERE id = ?";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, id);

			int rowsAffected = statement.executeUpdate();
			statement.close();
			// Zero affected rows means no row had that id; this is reported as fail but logged at
			// info level.
			if (rowsAffected > 0) {
				resultObj.put("msg", "Alarm configuration settings deleted successfully.");
				resultObj.put("status", "success");
				logger.info("Delete alarm configuration settings successfully. ");
				FileBasedLogger.info("Audit", "Alarm configuration settings deleted successfully.", user);
			} else {
				resultObj.put("status", "fail");
				resultObj.put("msg", "Failed to find alarm configuration settings.");
				logger.info("Not found alarm configuration settings.");
				FileBasedLogger.info("Audit", "Failed to find alarm configuration settings.", user);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to delete alarm configuration settings.");
			logger.error("Error occurred while deleting alarm configuration settings id : " + e);
			FileBasedLogger.error("Audit", "Error occurred while deleting alarm configuration settings id : " + e, user);
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}

	// Method to fetch all alarm
	public JSONObject getAllAlarmData(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		Connection connection = SQLiteConnector.getConnection();
		try {
			String sql = "SELECT * FROM alarm";
			PreparedStatement statement = connection.prepareStatement(sql);

			ResultSet resultSet = statement.executeQuery();
			// One object is filled from the rows. The table check allows at most one row, so the
			// result holds that row, or is an empty object when the table is empty.
			JSONObject alarmData = new JSONObject();
			while (resultSet.next()) {
				alarmData.put("id", resultSet.getString("id"));
				alarmData.put("unit_id", decrypt(resultSet.getString("unit_id")));
				alarmData.put("asset_id", decrypt(resultSet.getString("asset_id")));
				alarmData.put("broker_type", decrypt(resultSet.getString("broker_type")));
				alarmData.put("broker_ip", decrypt(resultSet.getString("broker_ip")));
				// intrval is returned as a number, so a stored "30" becomes 30. Text that is not a
				// number throws NumberFormatException, which the catch below turns into a fail
				// result.
				alarmData.put("intrval", Integer.parseInt(decrypt(resultSet.getString("intrval"))));
				// Unlike the list-returning read, alarm_tag is returned here as the decrypted JSON
				// text, not as an array.
				alarmData.put("alarm_tag", decrypt(resultSet.getString("alarm_tag")));
				alarmData.put("alarm_status", decrypt(resultSet.getString("alarm_status")));

			}
			Object msg = "Successfully retrieved all alarm configuration settings.";
			resultObj.put("result", alarmData);
			resultObj.put("status", "success");
			resultObj.put("msg", msg);

			logger.info("Successfully fetched all alarm configuration settings.");
			FileBasedLogger.info("Audit", "Successfully fetched all alarm configuration settings.", user);
			resultSet.close();
			statement.close();
		} catch (Exception e) {
			e.printStackTrace();
			resultObj.put("status", "fail");
			resultObj.put("msg", "Error occurred while retrieving alarm configuration settings.");
			logger.error("Error occurred while fetching alarm configuration settings : " + e);
			FileBasedLogger.info("Audit", "Error occurred while fetching alarm configuration settings : " + e, user);
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}

	/**
	 * Returns the stored alarms as Alaram objects, with no status wrapper. Errors are only logged,
	 * so an empty list can mean either an empty table or a failure.
	 */
	public ArrayList<Alaram> getAllAlarmData() throws JSONException {
		Connection connection = null;
		ArrayList<Alaram> alaramData = new ArrayList<>();
		for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
			try {
				connection = SQLiteConnector.getConnection();
				// The list is cleared at the start of each attempt, so rows added before a busy
				// failure are not added twice on the retry.
				alaramData.clear();
				String sql = "SELECT * FROM alarm";
				PreparedStatement statement = connection.prepareStatement(sql);

				ResultSet resultSet = statement.executeQuery();
				while (resultSet.next()) {
					Alaram alm = new Alaram();
					alm.setUnit_id(decrypt(resultSet.getString("unit_id")));
					alm.setAsset_id(decrypt(resultSet.getString("asset_id")));
					alm.setBroker_type(decrypt(resultSet.getString("broker_type")));
					alm.setBroker_ip(decrypt(resultSet.getString("broker_ip")));
					alm.setInterval(Integer.parseInt(decrypt(resultSet.getString("intrval"))));
					// Parses the JSON array text that insert and update wrote, so a stored tag
					// that is not a valid array throws JSONException.
					alm.setAlarmTag(new JSONArray(decrypt(resultSet.getString("alarm_tag"))));
					alm.setAlarm_status(decrypt(resultSet.getString("alarm_status")));
					alaramData.add(alm);
				}
				resultSet.close();
				statement.close();
				break;
			} catch (Exception e) {
				e.printStackTrace();
				// A non-SQL exception, such as NumberFormatException from intrval or JSONException
				// from the tag, ends the loop with no retry and returns the rows added before the
				// failure.
				if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY) {
					if (attempt == RETRY_COUNT - 1) {
						e.printStackTrace();
						logger.error("Error while fetching alarm configuration settings : " + e);
						FileBasedLogger.error("Application", "Error while fetching alarm configuration settings : " + e,
								"system");
					} else {
						try {
							Thread.sleep(RETRY_DELAY);
						} catch (InterruptedException ie) {
							Thread.currentThread().interrupt();
						}
					}
				} else {
					e.printStackTrace();
					logger.error("Error while fetching alarm configuration settings : " + e);
					FileBasedLogger.error("Application", "Error while fetching alarm configuration settings : " + e,
							"system");
					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
		return alaramData;
	}

}
