/*
 * Queries the Straton runtime status by running the t5cgi command through bash and returns the
 * status variables as a JSON object. It also records the application name and version, encrypted,
 * in a one-row SQLite table. getStratonStatus uses the private check methods to choose between
 * inserting the first row and updating it when the stored values differ. The insert and the update
 * retry while SQLite reports the database as busy. The instance creates the table when getInstance
 * first builds it, so the table exists before any query.
 */
package com.syvonia.wp500.protocol.startan;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StratonStatusFetcher extends Security {
	private static StratonStatusFetcher instance = null;
	private static Logger logger = Logger.getLogger(StratonStatusFetcher.class);
	private static final int SQLITE_BUSY = 5; // SQLite error code for "database is locked"
	private static final int RETRY_COUNT = 5; // Number of retries
	/**
	 * With 5 attempts, a busy database gets at most 4 waits of 10 seconds, about 40 seconds,
	 * before the last failure is logged.
	 */
	private static final int RETRY_DELAY = 10000; // Delay between retries in milliseconds

	public static StratonStatusFetcher getInstance() {
		if (instance == null) {
			instance = new StratonStatusFetcher();
		}
		return instance;
	}

	private StratonStatusFetcher() {
		createStratonDetailsTable();
	}

	/**
	 * On error 200 with OK, the result holds every variable by name plus msg, message and status,
	 * which ends as boolean true because the later put replaces the string. Otherwise status is
	 * false. Unreadable output, or a missing sys.appname or sys.appversion, ends in the catch with
	 * status fail; the user goes only to the file log.
	 */
	public JSONObject getStratonStatus(String user) throws JSONException {
		String QUERY_STRING = "t5wcmd=status";
		JSONObject resultObj = new JSONObject();
		try {
			boolean isNewDataInserted = false;

			ProcessBuilder processBuilder = new ProcessBuilder("bash", "-c",
					"QUERY_STRING=\"" + QUERY_STRING + "\" t5cgi");
			Process process = processBuilder.start();

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// skip the header lines up to the first empty line
			while ((line = reader.readLine()) != null && !line.isEmpty()) {
			}

			// The remaining lines are joined without line breaks; if no blank line ever appears
			// the string stays empty and new JSONObject throws, giving the fail result.
			StringBuilder jsonBuilder = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				jsonBuilder.append(line);
			}

			String jsonString = jsonBuilder.toString();
			JSONObject jsonObject = new JSONObject(jsonString);

			String cmd = jsonObject.getString("cmd");
			int error = jsonObject.getInt("error");
			String errorTxt = jsonObject.getString("errorTxt");

			if (error == 200 && "OK".equals(errorTxt)) {
				JSONArray dataArray = jsonObject.getJSONArray("data");
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject dataObject = dataArray.getJSONObject(i);
					String name = dataObject.getString("name");
					String value = dataObject.getString("value");
					int access = dataObject.getInt("access");
					int errorData = dataObject.getInt("error");
					int extError = dataObject.getInt("extError");

					// Only name and value are kept, but the other fields are still read, so a
					// variable lacking one of them throws.
					resultObj.put(name, value);
				}

				String appName = resultObj.getString("sys.appname");
				String appVersion = resultObj.getString("sys.appversion");

				// An empty or ? value in either field skips the table entirely while the status is
				// still reported as connected.
				if (appName != null && !appName.isEmpty() && !appName.equals("?")
						&& (appVersion != null && !appVersion.isEmpty() && !appVersion.equals("?"))) {
					// The existence check counts all rows regardless of its arguments, so once the
					// single row exists this never inserts again and changes go through the update
					// path.
					if (!checkStratonDetailsExist(appName, appVersion)) {
						insertStratonDetails(appName, appVersion);
						isNewDataInserted = true;
					}
					if (isNewDataInserted) {
						logger.info(
								"New Straton details inserted : App Name - " + appName + ", App Version - " + appVersion);
						FileBasedLogger.info("Application",
								"New Straton details inserted : App Name - " + appName + ", App Version - "
										+ appVersion,
								user);
					} else {
						// Matching compares encrypted values, so it relies on encrypt giving the
						// same output for the same input; otherwise every call would look like a
						// change and rewrite the row.
						if (!checkStratonDetailsMatch(appName, appVersion)) {
							// If not matched, log "Straton details changed" and update the table
							logger.info(
									"Straton details changed : App Name - " + appName + ", App Version - " + appVersion);
							FileBasedLogger.info("Application",
									"Straton details changed : App Name - " + appName + ", App Version - " + appVersion,
									user);
							updateStratonDetails(appName, appVersion);
						}
					}
				}
				resultObj.put("status", "success");
				resultObj.put("msg", "Straton details fetched successfully.");
				resultObj.put("status", true);
				resultObj.put("message", "Straton is connected successfully.");
			} else {
				resultObj.put("status", false);
				resultObj.put("message", "Straton is disconnected.");
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			resultObj.put("status", "fail");
			resultObj.put("msg", "Error while fetching Straton details.");
			logger.error(" Error occurred while fetching Straton details : " + e);
		}
		return resultObj;
	}

	/**
	 * True when the table holds any row; false when it is empty or the query fails, and a failed
	 * query leads the caller to try an insert.
	 */
	private boolean checkStratonDetailsExist(String appName, String appVersion) {
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();
			String sql = "SELECT COUNT(*) FROM straton_details";
			try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
					ResultSet resultSet = preparedStatement.executeQuery()) {
				if (resultSet.next()) {
					int count = resultSet.getInt(1);
					return count > 0;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while checking Straton details: " + e.getMessage());
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return false;
	}

	/**
	 * True only if the stored row equals the encrypted name and version; an SQL error also returns
	 * false, which makes the caller update.
	 */
	private boolean checkStratonDetailsMatch(String appName, String appVersion) {
		Connection connection = SQLiteConnector.getConnection();
		try {
			String sql = "SELECT COUNT(*) FROM straton_details WHERE app_name = ? AND app_version = ?";
			try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
				// Encrypt the app details before querying
				String encryptedAppName = encrypt(appName);
				String encryptedAppVersion = encrypt(appVersion);

				preparedStatement.setString(1, encryptedAppName);
				preparedStatement.setString(2, encryptedAppVersion);

				try (ResultSet resultSet = preparedStatement.executeQuery()) {
					if (resultSet.next()) {
						int count = resultSet.getInt(1);
						return count > 0;
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("SQL Error: " + e.getMessage());
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return false;
	}

	public void createStratonDetailsTable() {
		Connection connection = SQLiteConnector.getConnection();
		try {
			Statement statement = connection.createStatement();
			// The CHECK on id limits the table to one row with id 1, the row the update below
			// targets.
			String sql = "CREATE TABLE IF NOT EXISTS straton_details (id INTEGER PRIMARY KEY CHECK (id = 1), app_name TEXT, app_version TEXT)";
			statement.execute(sql);
			statement.close();
			logger.info("Straton details table created successfully.");
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while creating Straton details table : " + e);
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
	}

	/**
	 * The id is left to SQLite, which assigns 1 in an empty table; a second insert violates the id
	 * check, which is not a busy error, so it ends without retry.
	 */
	public void insertStratonDetails(String appName, String appVersion) {
		for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
			String sql = "INSERT INTO straton_details (app_name, app_version) VALUES (?, ?)";
			Connection connection = null;

			try {
				connection = SQLiteConnector.getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(sql);

				preparedStatement.setString(1, encrypt(appName));
				preparedStatement.setString(2, encrypt(appVersion));

				int rowsAffected = preparedStatement.executeUpdate();
				if (rowsAffected > 0) {
					logger.info("Straton details inserted successfully.");
				}
				return; // Exit the loop if successful
			} catch (SQLException e) {
				e.printStackTrace();
				// Check if the error code indicates that the database is busy
				if (e.getErrorCode() == SQLITE_BUSY && attempt != (RETRY_COUNT - 1)) {
					try {
						Thread.sleep(RETRY_DELAY); // Wait before retrying
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt(); // Restore interrupted status
					}
				} else {
					logger.error("Error while inserting Straton details : " + e);
					e.printStackTrace();
					break; // Exit the loop if it's not a transient error
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
	}

	/**
	 * Rewrites the row with id 1; if that row is absent nothing changes and nothing is logged, yet
	 * the method still returns without retrying.
	 */
	public void updateStratonDetails(String appName, String appVersion) {
		Connection connection = null;

		for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
			try {
				connection = SQLiteConnector.getConnection();
				String updateSql = "UPDATE straton_details SET app_name = ?, app_version = ? WHERE id = 1";
				PreparedStatement updateStatement = connection.prepareStatement(updateSql);
				updateStatement.setString(1, encrypt(appName));
				updateStatement.setString(2, encrypt(appVersion));
				int rowsAffected = updateStatement.executeUpdate();
				updateStatement.close();

				if (rowsAffected > 0) {
					logger.info("Straton details changed : App Name - " + appName + ", App Version - " + appVersion);
				}

				return; // Exit the loop if successful

			} catch (SQLException e) {
				e.printStackTrace();

				// Check if the error code indicates that the database is busy
				if (e.getErrorCode() == SQLITE_BUSY && attempt != (RETRY_COUNT - 1)) {
					try {
						Thread.sleep(RETRY_DELAY); // Wait before retrying
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt(); // Restore interrupted status
					}
				} else {
					e.printStackTrace();
					logger.error("Error while updating Straton details : " + e);
					break; // Exit the loop if it's not a transient error
				}

			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
	}

}
