/*
 * Keeps network alerts in two database tables with the same twelve columns: active_threat for
 * unacknowledged alerts and threat_logs for acknowledged ones. New alerts come in through
 * insertOrUpdateData, which upserts by threat_id and retries while the database reports busy.
 * Acknowledging runs acknowlegeThreats → retrieveActiveThreatData → insertThreatLogData →
 * deleteThreatById, which copies each row into threat_logs and then removes it from active_threat.
 * The remaining methods read the tables into JSON objects with status, msg and data keys, or count
 * rows in one-day windows. Most methods open a connection from the connector and close it in
 * finally, but insertThreatLogData and deleteThreatById use the connection passed to them.
 * createTableSnort has to run before anything reads or writes the tables.
 */
package com.syvonia.wp500.snort.snortDBOperation;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.snort.ActiveThreats;
import com.syvonia.wp500.sql_lite_db.FileIntegrityAndSnortDBConnector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created single instance that holds no per-call state. Every method works only on its
 * arguments and the database, so one instance serves all callers.
 */
public class SnortSettings {

	private static Logger logger = Logger.getLogger(SnortSettings.class);

	/**
	 * Created on the first getInstance call. There is no locking, so the null check and the
	 * assignment are not atomic.
	 */
	private static SnortSettings instance;

	/**
	 * Error code checked in the catch block of insertOrUpdateData. Only this code triggers a
	 * retry; any other SQLException ends that call after logging.
	 */
	private static final int SQLITE_BUSY = 5;

	/**
	 * Attempt budget for insertOrUpdateData. With the delay below, a database that stays busy
	 * holds the caller for up to nine sleeps of 10 s, about 90 s, before the final attempt's error
	 * is logged.
	 */
	private static final int RETRY_COUNT = 10;
	private static final int RETRY_DELAY = 10000; // milliseconds
	private SnortSettings() {
		// private constructor to prevent instantiation
	}

	/**
	 * Returns the shared instance and creates it on first use. The private constructor leaves this
	 * method as the only way to get one.
	 */
	public static SnortSettings getInstance() {
		if (instance == null) {
			instance = new SnortSettings();
		}
		return instance;
	}
	/**
	 * Creates both tables, each on its own connection. If the first creation fails it is only
	 * logged, so the second still runs.
	 */
	public void createTableSnort() {
		// Create the active snort table
		createActiveThreatTable();
		// Create the snort logs table
		createThreatLogTable();

	}

	/**
	 * Creates active_threat if it is absent. SQL errors are printed and logged but not thrown, so
	 * callers cannot tell whether the table exists.
	 */
	private void createActiveThreatTable() {
		Connection connection = null;
		try {

			connection = FileIntegrityAndSnortDBConnector.getConnection(); // Establish connection to the database

			// Create the query to create a new table
			Statement statement = connection.createStatement();
			String sql1 = "CREATE TABLE IF NOT EXISTS active_threat (threat_id VARCHAR(255) NOT NULL, timeStamp DATETIME, priority VARCHAR(255), alertMessage VARCHAR(255), protocolType VARCHAR(255), srcIp VARCHAR(255), srcPort VARCHAR(255), destIp VARCHAR(255), destPort VARCHAR(255), ack_at DATETIME, ack_by VARCHAR(255))";
			// threat_id is NOT NULL but has no unique or primary key constraint, so one row per id
			// holds only through the count check in insertOrUpdateData. IF NOT EXISTS leaves an
			// existing table as it is, even if its columns differ.
			String sql = "CREATE TABLE IF NOT EXISTS active_threat (threat_id VARCHAR(255) NOT NULL, timeStamp DATETIME, priority VARCHAR(255), alertMessage VARCHAR(255), protocolType VARCHAR(255), srcIp VARCHAR(255), srcPort VARCHAR(255), destIp VARCHAR(255), destPort VARCHAR(255), ack_at DATETIME, ack_by VARCHAR(255), classification VARCHAR(255) )";

			statement.execute(sql); // Execute the query to create the table

			statement.close(); // Close the statement

		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while creating ActiveSnortTable : " + e);
			FileBasedLogger.error("Security", "Error while creating ActiveSnortTable : " + e, "system");

		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection); // Close the database connection
		}
	}

	/**
	 * Moves one active alert into threat_logs, stamped with the acknowledgement time and user,
	 * then deletes the active row. The read, the insert and the delete all run on one connection.
	 * Every failure, including a missing row, reaches the caller as an IllegalStateException that
	 * acknowlegeThreats counts as one unacknowledged id.
	 */
	public void retrieveActiveThreatData(String threatIdToRetrieve,String ack_at, String ack_by, String user) {
		Connection connection = null;
		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection(); // Establish connection to the database

			// Create the query to select the data from the table
			String selectQuery = "SELECT * FROM active_threat WHERE threat_id = ?";

			// Prepare the statement with the query
			PreparedStatement statement = connection.prepareStatement(selectQuery);

			// Set the parameter for the query
			statement.setString(1, threatIdToRetrieve);

			// Execute the query and get the result set
			ResultSet resultSet = statement.executeQuery();

			// Retrieve the data from the result set; an id that is not active has no row to move
			if (!resultSet.next()) {
				// An unknown or already acknowledged id ends up here. Through the catch below it
				// becomes an IllegalStateException, so acknowledging an id twice marks the second
				// request as failed.
				throw new SQLException("No active threat with id : " + threatIdToRetrieve);
			}
			// The stored timestamp was converted by insertOrUpdateData when it was written, so it
			// is passed on unchanged and not run through convertTimeFormat again.
			String timeStamp = resultSet.getString("timeStamp");
			String priority = resultSet.getString("priority");
			String alertMessage = resultSet.getString("alertMessage");
			String protocolType = resultSet.getString("protocolType");
			String srcIp = resultSet.getString("srcIp");
			String srcPort = resultSet.getString("srcPort");
			String destIp = resultSet.getString("destIp");
			String destPort = resultSet.getString("destPort");
			// ack_at and ack_by are not read from the active row. They come from the method
			// arguments and replace whatever the active row held.
			String classification = resultSet.getString("classification");

			// Closed before the insert so that the next statements on the same connection do not
			// run with an open cursor.
			resultSet.close(); // Close the result set
			statement.close(); // Close the statement

			// Move the active threat data into the threat logs
			int insertThreatLogData = insertThreatLogData(threatIdToRetrieve, timeStamp, priority, alertMessage, protocolType, srcIp, srcPort, destIp, destPort, ack_at, ack_by, classification, connection, user);
			// insertThreatLogData returns 0 both when its insert affected no row and when it
			// caught and logged its own SQLException, so this branch covers both cases.
			if (insertThreatLogData == 1) {
				logger.info("Successfully acknoleged Threats id : " + threatIdToRetrieve);
				FileBasedLogger.info("Audit", "Successfully acknoleged Threats id : " + threatIdToRetrieve, user);
				// The delete runs only after a log row was written. An active row is therefore not
				// removed unless its copy is already in threat_logs.
				int deleteThreatById = deleteThreatById(threatIdToRetrieve, connection, user);
				// A count above one is possible because threat_id is not unique. It matches
				// neither branch and passes without an audit line.
				if (deleteThreatById == 1) {
					logger.info("Deleted Threats from Activee_threats table : " + threatIdToRetrieve);
					FileBasedLogger.info("Audit", "Deleted Threats from Activee_threats table : " + threatIdToRetrieve, user);
				} else if (deleteThreatById == 0) {
					// A zero count means the row disappeared between the select and the delete. It
					// is turned into a failure even though the log row was already inserted.
					throw new SQLException("No active threat deleted for id : " + threatIdToRetrieve);
				}
			} else {
				logger.info("Somthing wrong issue with inserting data into log threats : " + threatIdToRetrieve);
				FileBasedLogger.info("Audit", "Somthing wrong issue with inserting data into log threats : " + threatIdToRetrieve, user);
				// Raised after the audit line so the failure still reaches the catch below and
				// then the caller.
				throw new SQLException("No threat log row inserted for id : " + threatIdToRetrieve);
			}

		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while retrieving active threat data : " + e);
			FileBasedLogger.error("Security", "Error while retrieving active threat data : " + e, user);
			// Wrapped as unchecked so acknowlegeThreats can catch it per id and go on with the
			// remaining ids.
			throw new IllegalStateException("Error while retrieving active threat data : " + e, e);
		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection); // Close the database connection
		}
	}

	/**
	 * Creates threat_logs with the same columns as active_threat, in the same order. That is why
	 * retrieveActiveThreatData can copy a row across field by field.
	 */
	private void createThreatLogTable() {

		Connection connection = null;
		try {

			connection = FileIntegrityAndSnortDBConnector.getConnection(); // Establish connection to the database

			// Create the query to create a new table
			Statement statement = connection.createStatement();
			String sql1 = "CREATE TABLE IF NOT EXISTS threat_logs (threat_id VARCHAR(255) NOT NULL, timeStamp DATETIME, priority VARCHAR(255), alertMessage VARCHAR(255), protocolType VARCHAR(255), srcIp VARCHAR(255), srcPort VARCHAR(255), destIp VARCHAR(255), destPort VARCHAR(255), ack_at DATETIME, ack_by VARCHAR(255))";
			// Same twelve columns as active_threat. A column added to one table also needs adding
			// here, and to the inserts and readers below.
			String sql = "CREATE TABLE IF NOT EXISTS threat_logs (threat_id VARCHAR(255) NOT NULL, timeStamp DATETIME, priority VARCHAR(255), alertMessage VARCHAR(255), protocolType VARCHAR(255), srcIp VARCHAR(255), srcPort VARCHAR(255), destIp VARCHAR(255), destPort VARCHAR(255), ack_at DATETIME, ack_by VARCHAR(255), classification VARCHAR(255) )";

			statement.execute(sql); // Execute the query to create the table

			statement.close(); // Close the statement

		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while creating ActiveSnortTable : " + e);
			FileBasedLogger.error("Security", "Error while creating ActiveSnortTable : " + e, "system");

		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection); // Close the database connection
		}
	}

	// Function to clean up old entries from the threat_logs table
	public void cleanOldThreatLogs() {
		// Deletes log rows older than midnight one year back. The delete compares text, which
		// works because the zero-padded yyyy-MM-dd HH:mm:ss layout written by convertTimeFormat
		// sorts in time order. Errors are logged only.
		Connection connection = null;

		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection(); // Establish connection to the database

			// Create the query to delete old entries
			String deleteQuery = "DELETE FROM threat_logs WHERE timeStamp < ?";

			// Calculate the date one year ago with format yyyy-MM-dd HH:mm:ss
			LocalDate oneYearAgo = LocalDate.now().minusYears(1);
			// Run on any day of year Y, the cutoff is 00:00:00 on the same month and day of Y-1.
			// minusYears moves 29 February to 28 February, so nothing is skipped in leap years.
			String formattedDate = oneYearAgo.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

			// Prepare the statement with the query
			PreparedStatement statement = connection.prepareStatement(deleteQuery);

			// Set the parameter for the query
			statement.setString(1, formattedDate);

			// Execute the query to delete old entries
			statement.executeUpdate();

			statement.close(); // Close the statement

		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while cleaning old threat logs : " + e);
			FileBasedLogger.error("Security", "Error while cleaning old threat logs : " + e, "system");
		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection); // Close the database connection
		}
	}

	/**
	 * Turns a year-less alert time such as "01/02-03:04:05.678901" into "<year>-01-02 03:04:05",
	 * using the current year, or the previous year when the alert's month is later than the
	 * current month. The fraction after the first dot is dropped before parsing. Returns null when the
	 * remaining text does not match MM/dd-HH:mm:ss. A null argument is not caught and throws.
	 */
	public static String convertTimeFormat(String inputTime) {

		// Input and output format patterns
		String inputFormat = "yyyy/MM/dd-HH:mm:ss";
		// Same layout as cleanOldThreatLogs and the daily counters use. Those methods compare
		// these strings as text, so a change here has to be matched there.
		String outputFormat = "yyyy-MM-dd HH:mm:ss";

		// Create SimpleDateFormat objects for input and output formats
		SimpleDateFormat inputFormatter = new SimpleDateFormat(inputFormat);
		// New formatters are built on every call, so concurrent callers never share one
		// formatter's mutable parse state.
		SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat);

		// The formatters are lenient by default. An out-of-range field such as month 13 rolls over
		// into a later date instead of raising ParseException, so null only comes back for text
		// that does not fit the numeric layout.
		try {
			// Parse input time string, ignoring the fractional seconds
			String time = inputTime.split("\\.")[0];
			// The clock is read once, so the year and month cannot straddle midnight
			LocalDate today = LocalDate.now();
			// Example: "01/02-03:04:05.678901" in a year Y while the current month is March gives
			// time "01/02-03:04:05" and parses as "Y/01/02-03:04:05". Month 1 is not later than 3,
			// so the result is "Y-01-02 03:04:05".
			Date date = inputFormatter.parse(today.getYear() + "/" + time);
			// A month later than the current one belongs to the previous year
			if (date.toInstant().atZone(ZoneId.systemDefault()).getMonthValue() > today.getMonthValue()) {
				// Example: in January, "12/31-23:59:59" first parses as December of the current
				// year. Month 12 is later than 1, so it is parsed again with year Y-1 and dated in
				// the year just ended. The month is read in the system zone, the same zone the
				// formatter parsed in.
				date = inputFormatter.parse((today.getYear() - 1) + "/" + time);
			}

			// Format the parsed date in the desired output format
			return outputFormatter.format(date);

		} catch (ParseException e) {
			// A parse failure is logged and the method falls through to null. Callers then store a
			// null timestamp.
			e.printStackTrace();
			logger.error("Error while date time parsing : " + e);
			FileBasedLogger.error("Security", "Error while date time parsing : " + e, "system");

		}
		// If parsing fails, return null
		return null;
	}

	/**
	 * Upserts an alert by threat_id. A count query picks update or insert, the raw timestamp is
	 * converted with convertTimeFormat, and an ActiveThreats thread is started only for a newly
	 * inserted id. Busy errors are retried; other failures are logged and dropped, so the caller
	 * gets no result.
	 */
	public void insertOrUpdateData(String threat_id, String timeStamp, String priority, String alertMessage,
			String protocolType, String srcIp, String srcPort, String destIp, String destPort, String ack_at,
			String ack_by, String classification) {

		// COUNT(*) without GROUP BY always returns exactly one row, so the result set can be
		// advanced once without checking.
		String selectSql = "SELECT COUNT(*) FROM active_threat WHERE threat_id = ?";
		String insertSql = "INSERT INTO active_threat (threat_id, timeStamp, priority, alertMessage, protocolType, srcIp, srcPort, destIp, destPort, ack_at, ack_by, classification) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Every column except threat_id is overwritten, including ack_at and ack_by, with whatever
		// the caller passes. A repeated alert therefore replaces the earlier row's values.
		String updateSql = "UPDATE active_threat SET timeStamp = ?, priority = ?, alertMessage = ?, protocolType = ?, srcIp = ?, srcPort = ?, destIp = ?, destPort = ?, ack_at = ?, ack_by = ?, classification = ? "
				+ "WHERE threat_id = ?";

		// Each attempt gets a fresh connection. finally runs after the catch block, so a busy
		// attempt's connection stays open through the sleep and is closed before the next attempt
		// opens another.
		for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
			Connection connection = null;
			try {
				connection = FileIntegrityAndSnortDBConnector.getConnection();
				PreparedStatement selectStatement = connection.prepareStatement(selectSql);
				PreparedStatement insertStatement = connection.prepareStatement(insertSql);
				PreparedStatement updateStatement = connection.prepareStatement(updateSql);

				selectStatement.setString(1, threat_id);

				ResultSet resultSet = selectStatement.executeQuery();

				// Safe without checking the return value because of the single aggregate row
				// described above.
				resultSet.next();
				int rowCount = resultSet.getInt(1);

				// Greater than zero rather than equal to one, so if duplicates exist the update
				// rewrites all rows with that id.
				if (rowCount > 0) {
					// Converted here at write time. The stored year depends on the current date at
					// the moment of the call, not on when the alert happened.
					updateStatement.setString(1, convertTimeFormat(timeStamp));
					updateStatement.setString(2, priority);
					updateStatement.setString(3, alertMessage);
					updateStatement.setString(4, protocolType);
					updateStatement.setString(5, srcIp);
					updateStatement.setString(6, srcPort);
					updateStatement.setString(7, destIp);
					updateStatement.setString(8, destPort);
					updateStatement.setString(9, ack_at);
					updateStatement.setString(10, ack_by);
					updateStatement.setString(11, classification);
					updateStatement.setString(12, threat_id);
					// Updating an existing id starts no ActiveThreats thread.
					updateStatement.executeUpdate();
				} else {
					insertStatement.setString(1, threat_id);
					insertStatement.setString(2, convertTimeFormat(timeStamp));
					insertStatement.setString(3, priority);
					insertStatement.setString(4, alertMessage);
					insertStatement.setString(5, protocolType);
					insertStatement.setString(6, srcIp);
					insertStatement.setString(7, srcPort);
					insertStatement.setString(8, destIp);
					insertStatement.setString(9, destPort);
					insertStatement.setString(10, ack_at);
					insertStatement.setString(11, ack_by);
					insertStatement.setString(12, classification);
					// A busy error here lands in the catch before the thread below is started, so
					// a retried attempt does not start a second thread for the same id.
					insertStatement.executeUpdate();
					// Started only after the insert succeeded. It gets the first eleven values
					// without classification, and the timestamp is converted once more for it.
					ActiveThreats insertThread = new ActiveThreats(threat_id, convertTimeFormat(timeStamp), priority, alertMessage, protocolType, srcIp, srcPort, destIp, destPort, ack_at, ack_by);
					// Not joined. The thread runs on after this method returns and after the
					// connection is closed in finally.
					insertThread.start();
				}
				// Leaves the retry loop after a successful update or insert, so a completed write
				// is never repeated.
				break;
			} catch (SQLException e) {
				// Example: a busy error on the tenth attempt (attempt 9) fails the second test and
				// goes to the else branch, so it is logged and the loop stops instead of sleeping
				// once more.
				if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
					try {
						// Blocks the calling thread for the full delay, with no backoff between
						// attempts.
						Thread.sleep(RETRY_DELAY); // Wait for a while before retrying
					} catch (InterruptedException ie) {
						// Restores the interrupt flag for callers. The loop still goes on to the
						// next attempt.
						Thread.currentThread().interrupt();
					}
				} else {
					// Non-busy errors, and a busy error on the last attempt, are logged under the
					// system user and end the loop without signalling the caller.
					e.printStackTrace();
					logger.error("Error while inserting data : " + e);
					FileBasedLogger.error("Security", "Error while inserting data : " + e, "system");
					break;
				}
			} finally {
				// Runs after the sleep in the catch, once per attempt.
				FileIntegrityAndSnortDBConnector.closeConnection(connection);
			}
		}
	}

//Insert the data into threats log table
	public int insertThreatLogData(String threatId, String timeStamp, String priority, String alertMessage,
			String protocolType, String srcIp, String srcPort, String destIp, String destPort, String ackAt,
			String ackBy, String classification, Connection connection, String user) {
		// Writes one threat_logs row on the caller's connection and leaves it open. Returns the
		// affected row count, or 0 after catching and logging an SQLException, so the caller has
		// to check for 1.
		int executeUpdate = 0;
		try {
			// SQL query to insert data into the threat_logs table
			String insertQuery1 = "INSERT INTO threat_logs (threat_id, timeStamp, priority, alertMessage, protocolType, srcIp, srcPort, destIp, destPort, ack_at, ack_by) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// Twelve parameters in table column order, matching the setString indexes below.
			String insertQuery = "INSERT INTO threat_logs (threat_id, timeStamp, priority, alertMessage, protocolType, srcIp, srcPort, destIp, destPort, ack_at, ack_by, classification) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			// Prepare the statement with the query
			PreparedStatement statement = connection.prepareStatement(insertQuery);

			// Set the parameters for the query
			statement.setString(1, threatId);
			// Stored as given. retrieveActiveThreatData passes the already converted value from
			// active_threat.
			statement.setString(2, timeStamp);
			statement.setString(3, priority);
			statement.setString(4, alertMessage);
			statement.setString(5, protocolType);
			statement.setString(6, srcIp);
			statement.setString(7, srcPort);
			statement.setString(8, destIp);
			statement.setString(9, destPort);
			statement.setString(10, ackAt);
			statement.setString(11, ackBy);

			statement.setString(12, classification);

			// Execute the query to insert the data
			executeUpdate = statement.executeUpdate();

			statement.close(); // Close the statement

			// Logged after every executeUpdate that did not throw, whatever count it returned.
			logger.info("Data inserted into threat_logs table successfully. threat id : " + threatId);
			FileBasedLogger.info("Audit",
					"Data inserted into threat_logs table successfully. threat id : " + threatId, user);

		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while inserting data into threat_logs table : " + e);
			FileBasedLogger.error("Security", "Error while inserting data into threat_logs table : " + e, user);

		}
		// Still 0 when the prepare or execute failed, because the assignment above never ran.
		return executeUpdate;
	}

	// Function to acknowledge the threat and insert data into threats_log table
	public JSONObject acknowlegeThreats(JSONObject json, String user) throws JSONException {
		// Acknowledges a batch of ids given in json. Each id is handled on its own, so earlier ids
		// stay acknowledged even when a later one fails and the response says fail. Every
		// exception is caught and turned into the fail object.
		JSONObject resultObj = new JSONObject();
		try {
			// All three keys are required. A request missing any of them is rejected before any id
			// is touched.
			if (json.has("threats_ids") && json.has("ack_at") && json.has("ack_by")) {
				String ack_at = json.getString("ack_at");
				String ack_by = json.getString("ack_by");
				JSONArray threats_ids;
				try {
					// Accepts either a JSON array or a string that holds array text, such as
					// "[\"a\",\"b\"]". The fallback parses that string into an array.
					threats_ids = json.getJSONArray("threats_ids");
				} catch (Exception e) {
					// If the string is not valid array text, the JSONException reaches the outer
					// catch and the whole request fails before any id is processed.
					threats_ids = new JSONArray(json.getString("threats_ids"));
				}

				// Turns false on the first failed id but does not stop the loop, so the other ids
				// are still tried.
				boolean allAcknowledged = true;
				for (int i = 0; i < threats_ids.length(); i++) {
					// Converted with toString, so a numeric id such as 7 is looked up as the text
					// "7".
					String threats_id = threats_ids.get(i).toString();

					try {
						retrieveActiveThreatData(threats_id, ack_at, ack_by, user);
					} catch (IllegalStateException e) {
						allAcknowledged = false;
					}
				}
				if (!allAcknowledged) {
					// Thrown inside the try so the outer catch builds the fail response. The ids
					// that succeeded are not rolled back.
					throw new JSONException("Some threats were not acknowledged.");
				}
			} else {
				logger.error("Some input not found.");
				FileBasedLogger.error("Security", "Some input not found.", user);
				throw new JSONException("Some input not found.");
			}
			// Reached only when every id succeeded. An empty threats_ids array also ends here with
			// success.
			resultObj.put("status", "success");
			resultObj.put("msg", "Successfully  acknowleged threats.");
			logger.info("Acknowleged threats successfully.");
			FileBasedLogger.info("Audit", "Acknowleged threats successfully.", user);
		} catch (Exception e) {
			e.printStackTrace();
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to acknowleged threats.");
			logger.error("Failed to acknowledge threats : " + e);
			FileBasedLogger.error("Security", "Failed to acknowledge threats : " + e, user);
		}
		return resultObj;
	}

	// get list of all the active threats
	public JSONObject getAllActiveThreatsList(String user) {
		// Reads every active row into JSON with snake_case keys. Failures are logged and reported
		// as a fail object instead of thrown.
		JSONObject resultObj = new JSONObject();
		Connection connection = null;
		// Stays null until the query has run, so a failure while connecting or preparing yields a
		// null data value in the fail response.
		JSONArray resultArray = null;
		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			String selectSQL = "SELECT * FROM active_threat";

			PreparedStatement preparedStatement = connection.prepareStatement(selectSQL);

			ResultSet resultSet = preparedStatement.executeQuery();
			resultArray = new JSONArray();

			while (resultSet.next()) {
				JSONObject threat = new JSONObject();

				String threatId = resultSet.getString("threat_id");
				String timeStamp = resultSet.getString("timeStamp");
				String priority = resultSet.getString("priority");
				String alertMessage = resultSet.getString("alertMessage");
				String protocolType = resultSet.getString("protocolType");
				String srcIp = resultSet.getString("srcIp");
				String srcPort = resultSet.getString("srcPort");
				String destIp = resultSet.getString("destIp");
				String destPort = resultSet.getString("destPort");
				String ackAt = resultSet.getString("ack_at");
				String ackBy = resultSet.getString("ack_by");
				String classification = resultSet.getString("classification");

				// Keys are snake_case here, unlike the camelCase keys of
				// getLatestFiveActiveThreats and the timestamp-range readers.
				threat.put("threat_id", threatId);
				threat.put("timestamp", timeStamp);
				threat.put("priority", priority);
				threat.put("alert_message", alertMessage);
				threat.put("protocol_type", protocolType);
				threat.put("src_ip", srcIp);
				// Ports are stored as text and parsed here. A null or non-numeric port throws
				// NumberFormatException, the catch below turns the whole listing into fail, and
				// the rows gathered so far are kept in data.
				threat.put("src_port", Integer.parseInt(srcPort));
				threat.put("dest_ip", destIp);
				threat.put("dest_port", Integer.parseInt(destPort));
				threat.put("ack_at", ackAt);
				threat.put("ack_by", ackBy);
				threat.put("classification", classification);

				resultArray.put(threat);
			}

			// Reached only after every row was read. An empty table gives success with an empty
			// array.
			resultObj.put("status", "success");
			resultObj.put("data", resultArray);
			resultObj.put("msg", "Active threat successfully fetched.");

			logger.info("Active threat successfully fetched.");
			FileBasedLogger.info("Audit", "Active threat successfully fetched.", user);

		} catch (Exception e) {
			e.printStackTrace();

			logger.error("Error occurred while getting all threats records : " + e);
			FileBasedLogger.error("Security", "Error occurred while getting all threats records : " + e, user);
			resultObj.put("status", "fail");
			resultObj.put("data", resultArray);
			resultObj.put("msg", "Failed to fetch active threat list.");

		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}
		return resultObj;
	}

	// Function to delete a record from active_threat table by threat ID
	public int deleteThreatById(String threatId, Connection connection, String user) {
		// Deletes by id on the caller's connection, which it does not close. Returns the number of
		// rows removed: 0 when the id is absent or when the delete failed and was logged here.
		int executeUpdate = 0;
		try {
			// SQL query to delete a record from the active_threat table by threat ID
			String deleteQuery = "DELETE FROM active_threat WHERE threat_id = ?";

			// Prepare the statement with the query
			PreparedStatement statement = connection.prepareStatement(deleteQuery);

			// Set the threat ID parameter for the query
			statement.setString(1, threatId);

			// Execute the query to delete the record
			executeUpdate = statement.executeUpdate();

			statement.close(); // Close the statement

		} catch (SQLException e) {
			e.printStackTrace();
			// Uses the Audit category for the error, while the other failures in this class use
			// Security.
			FileBasedLogger.error("Audit", "Error while deleting record from active_threat table : " + e, user);
			logger.error("Error while deleting record from active_threat table : " + e);
		}
		return executeUpdate;
	}

	// get all the threat logs
	public JSONObject getAllThreatLogs(String user) {
		// Same row mapping as getAllActiveThreatsList, applied to threat_logs.
		JSONObject resultObj = new JSONObject();
		Connection connection = null;
		// Created before the try, so a failure returns an empty or partly filled array instead of
		// null.
		JSONArray resultArray = new JSONArray();
		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			String selectSQL = "SELECT * FROM threat_logs";

			PreparedStatement preparedStatement = connection.prepareStatement(selectSQL);

			ResultSet resultSet = preparedStatement.executeQuery();

			while (resultSet.next()) {
				JSONObject threatLog = new JSONObject();

				String threatId = resultSet.getString("threat_id");
				String timeStamp = resultSet.getString("timeStamp");
				String priority = resultSet.getString("priority");
				String alertMessage = resultSet.getString("alertMessage");
				String protocolType = resultSet.getString("protocolType");
				String srcIp = resultSet.getString("srcIp");
				String srcPort = resultSet.getString("srcPort");
				String destIp = resultSet.getString("destIp");
				String destPort = resultSet.getString("destPort");
				String ackAt = resultSet.getString("ack_at");
				String ackBy = resultSet.getString("ack_by");
				String classification = resultSet.getString("classification");

				threatLog.put("threat_id", threatId);
				threatLog.put("timestamp", timeStamp);
				threatLog.put("priority", priority);
				threatLog.put("alert_message", alertMessage);
				threatLog.put("protocol_type", protocolType);
				threatLog.put("src_ip", srcIp);
				// The same port parsing applies: one bad port turns the whole response into fail,
				// with the earlier rows left in data.
				threatLog.put("src_port", Integer.parseInt(srcPort));
				threatLog.put("dest_ip", destIp);
				threatLog.put("dest_port", Integer.parseInt(destPort));
				threatLog.put("ack_at", ackAt);
				threatLog.put("ack_by", ackBy);
				threatLog.put("classification", classification);
				resultArray.put(threatLog);
			}

			resultObj.put("status", "success");
			resultObj.put("data", resultArray);
			resultObj.put("msg", "Threat logs successfully fetched.");

			logger.info("Threat logs successfully fetched.");
			FileBasedLogger.info("Audit", "Threat logs successfully fetched.", user);

		} catch (Exception e) {
			e.printStackTrace();

			logger.error("Error occurred while getting threat logs records : " + e);
			FileBasedLogger.error("Security", "Error occurred while getting threat logs records : " + e, user);
			resultObj.put("status", "fail");
			resultObj.put("data", resultArray);
			resultObj.put("msg", "Error while fetching threat logs.");

		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}
		return resultObj;
	}

	public JSONObject getThreatsCount(String user) {

		// Each value comes from its own query on a separate connection. The numbers are taken at
		// slightly different moments and need not add up if rows move in between.
		JSONObject resultObj = new JSONObject();
		try {
			resultObj.put("active_threats_count", getActiveThreatsCount(user));
			resultObj.put("threats_log_count", getThreatLogsCount(user));
			// The total is computed with two more queries instead of reusing the two counts above.
			resultObj.put("total_count", (getActiveThreatsCount(user) + getThreatLogsCount(user)));
			// Returns null when the table is empty or the lookup fails.
			resultObj.put("last_update", getLatestActiveThreatTimestamp(user));
			// "success" only when the service reports active, otherwise "fail".
			resultObj.put("status_service", isServiceRunning(user));
			resultObj.put("status", "success");
			resultObj.put("msg", "Fetched threats count successfully.");
		} catch (Exception e) {
			// On an error the object is returned with whatever keys were set before it, without
			// status or msg.
			e.printStackTrace();
			logger.error("Error occurred while getting count of Threats : " + e);
			FileBasedLogger.error("Security", "Error occurred while getting count of Threats : " + e, user);
		}
		return resultObj;
	}

	/**
	 * Returns the largest stored timestamp of active_threat by text order, which matches time
	 * order for the stored layout. Any failure is logged and gives null.
	 */
	public String getLatestActiveThreatTimestamp(String user) {
		Connection connection = null;
		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			String selectSQL = "SELECT timeStamp FROM active_threat ORDER BY timeStamp DESC LIMIT 1";

			PreparedStatement preparedStatement = connection.prepareStatement(selectSQL);

			ResultSet resultSet = preparedStatement.executeQuery();

			// No need to iterate over the result set, as only one row will be returned
			return resultSet.getString("timeStamp");

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while getting the latest active threat timestamp : " + e);
			FileBasedLogger.error("Security", "Error while getting the latest active threat timestamp : " + e, user);
		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}
		return null;
	}

	/**
	 * Counts active rows. A failure is logged and returns 0, the same value an empty table gives.
	 */
	public int getActiveThreatsCount(String user) {
		int count = 0;
		Connection connection = null;
		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			String countSQL = "SELECT COUNT(*) AS threat_count FROM active_threat";

			PreparedStatement preparedStatement = connection.prepareStatement(countSQL);

			ResultSet resultSet = preparedStatement.executeQuery();

			if (resultSet.next()) {
				count = resultSet.getInt("threat_count");
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while getting count of active threats : " + e);
			FileBasedLogger.error("Security", "Error while getting count of active threats : " + e, user);
		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}
		return count;
	}

	/**
	 * Counts threat_logs rows with the same fallback to 0 on failure.
	 */
	public int getThreatLogsCount(String user) {
		int count = 0;
		Connection connection = null;
		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			String countSQL = "SELECT COUNT(*) AS log_count FROM threat_logs";

			PreparedStatement preparedStatement = connection.prepareStatement(countSQL);

			ResultSet resultSet = preparedStatement.executeQuery();

			if (resultSet.next()) {
				count = resultSet.getInt("log_count");
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while getting count of threat logs : " + e);
			FileBasedLogger.error("Security", "Error while getting count of threat logs : " + e, user);
		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}
		return count;
	}

	// get latest 5 threats records
	public JSONObject getLatestFiveActiveThreats(String user) throws JSONException {
		// Returns up to five active rows, newest first, with camelCase keys. Failures give a fail
		// object with whatever rows were already read.
		JSONObject resultObj = new JSONObject();
		Connection connection = null;
		JSONArray resultArray = new JSONArray();
		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			// Ordered by text, which is time order for the stored layout. Rows with a null
			// timestamp sort last in descending order.
			String selectSQL = "SELECT * FROM active_threat ORDER BY timeStamp DESC LIMIT 5";

			PreparedStatement preparedStatement = connection.prepareStatement(selectSQL);

			ResultSet resultSet = preparedStatement.executeQuery();

			while (resultSet.next()) {
				JSONObject threat = new JSONObject();

				threat.put("threat_id", resultSet.getString("threat_id"));
				threat.put("timeStamp", resultSet.getString("timeStamp"));
				threat.put("priority", resultSet.getString("priority"));
				threat.put("alertMessage", resultSet.getString("alertMessage"));
				threat.put("protocolType", resultSet.getString("protocolType"));
				threat.put("srcIp", resultSet.getString("srcIp"));
				// A non-numeric or null port ends the loop through the catch, and the response
				// turns into fail.
				threat.put("srcPort", Integer.parseInt(resultSet.getString("srcPort")));
				threat.put("destIp", resultSet.getString("destIp"));
				threat.put("destPort", Integer.parseInt(resultSet.getString("destPort")));
				threat.put("ack_at", resultSet.getString("ack_at"));
				threat.put("ack_by", resultSet.getString("ack_by"));
				threat.put("classification", resultSet.getString("classification"));

				resultArray.put(threat);
			}

			resultObj.put("status", "success");
			resultObj.put("data", resultArray);
			resultObj.put("msg", " Fetched latest five threats successfully.");
			logger.info("Fetched latest five threats successfully.");
			FileBasedLogger.info("Audit", "Fetched latest five threats successfully.", user);

		} catch (Exception e) {
			e.printStackTrace();
			resultObj.put("status", "fail");
			resultObj.put("data", resultArray);
			resultObj.put("msg", "Failed to fetch latest five threats.");
			FileBasedLogger.error("Audit", "Error occurred while getting latest five active threats : " + e, user);
			logger.error("Error occurred while getting latest five active threats : " + e);
		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}
		return resultObj;
	}

	/**
	 * BETWEEN includes both ends and compares text, so startTime and endTime must use the stored
	 * layout. Any error is logged and rethrown as an unchecked exception.
	 */
	public JSONArray getActiveThreatsBetweenTimestamps(String startTime, String endTime) {
		Connection connection = null;
		JSONArray resultArray = new JSONArray();
		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			// Both bounds are bound as text and compared with the stored strings.
			String selectSQL = "SELECT * FROM active_threat WHERE timeStamp BETWEEN ? AND ?";

			PreparedStatement preparedStatement = connection.prepareStatement(selectSQL);

			preparedStatement.setString(1, startTime);
			preparedStatement.setString(2, endTime);

			ResultSet resultSet = preparedStatement.executeQuery();

			while (resultSet.next()) {
				JSONObject threat = new JSONObject();

				threat.put("threat_id", resultSet.getString("threat_id"));
				threat.put("timeStamp", resultSet.getString("timeStamp"));
				threat.put("priority", resultSet.getString("priority"));
				threat.put("alertMessage", resultSet.getString("alertMessage"));
				threat.put("protocolType", resultSet.getString("protocolType"));
				threat.put("srcIp", resultSet.getString("srcIp"));
				threat.put("srcPort", Integer.parseInt(resultSet.getString("srcPort")));
				threat.put("destIp", resultSet.getString("destIp"));
				threat.put("destPort", Integer.parseInt(resultSet.getString("destPort")));
				threat.put("ack_at", resultSet.getString("ack_at"));
				threat.put("ack_by", resultSet.getString("ack_by"));
				threat.put("classification", resultSet.getString("classification"));
				resultArray.put(threat);

			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while getting active threats between timestamps : " + e);
			FileBasedLogger.error("Security", "Error while getting active threats between timestamps : " + e, "system");
			// Rethrown unchecked so getActiveThreatsBetweenTwoDate can turn it into a fail
			// response.
			throw new IllegalStateException("Error while getting active threats between timestamps : " + e, e);
		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}
		return resultArray;
	}

	/**
	 * Same as getActiveThreatsBetweenTimestamps but reads threat_logs. BETWEEN includes both
	 * bounds, and any error is rethrown unchecked.
	 */
	public JSONArray getThreatLogsBetweenTimestamps(String startTime, String endTime) {
		JSONArray threatLogs = new JSONArray();
		Connection connection = null;

		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			// Same bound rules as the active-table query: text comparison, inclusive at both ends.
			String selectSQL = "SELECT * FROM threat_logs WHERE timeStamp BETWEEN ? AND ?";

			PreparedStatement preparedStatement = connection.prepareStatement(selectSQL);

			preparedStatement.setString(1, startTime);
			preparedStatement.setString(2, endTime);

			ResultSet resultSet = preparedStatement.executeQuery();

			while (resultSet.next()) {
				JSONObject threatLog = new JSONObject();
				threatLog.put("threat_id", resultSet.getString("threat_id"));
				threatLog.put("timeStamp", resultSet.getString("timeStamp"));
				threatLog.put("priority", resultSet.getString("priority"));
				threatLog.put("alertMessage", resultSet.getString("alertMessage"));
				threatLog.put("protocolType", resultSet.getString("protocolType"));
				threatLog.put("srcIp", resultSet.getString("srcIp"));
				threatLog.put("srcPort", Integer.parseInt(resultSet.getString("srcPort")));
				threatLog.put("destIp", resultSet.getString("destIp"));
				threatLog.put("destPort", Integer.parseInt(resultSet.getString("destPort")));
				threatLog.put("ack_at", resultSet.getString("ack_at"));
				threatLog.put("ack_by", resultSet.getString("ack_by"));
				threatLog.put("classification", resultSet.getString("classification"));
				threatLogs.put(threatLog);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while getting threat logs between timestamps : " + e);
			FileBasedLogger.error("Application", "Error while getting threat logs between timestamps : " + e, "system");
			throw new IllegalStateException("Error while getting threat logs between timestamps : " + e, e);
		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}
		return threatLogs;
	}


	/**
	 * Wraps getActiveThreatsBetweenTimestamps. A missing start_time or end_time, or a query error,
	 * gives status fail with an empty data array.
	 */
	public JSONObject getActiveThreatsBetweenTwoDate(JSONObject obj, String user) throws JSONException {

		JSONObject resultObj = new JSONObject();
		try {
			String startTime = obj.getString("start_time");
			String endTime = obj.getString("end_time");

			JSONArray activeThreats = getActiveThreatsBetweenTimestamps(startTime, endTime);

			resultObj.put("data", activeThreats);
			resultObj.put("status", "success");
			resultObj.put("msg", "Active threats fetched successfully.");
		} catch (Exception e) {
			logger.error("Error while fetcheing active threats between two dates : " + e);
			FileBasedLogger.error("Security", "Error while fetcheing active threats between two dates : " + e, user);
			e.printStackTrace();
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to fetch active threats.");
			resultObj.put("data", new JSONArray());
		}

		return resultObj;
	}

	/**
	 * Same wrapper for threat_logs. It reports under the active-threat log message but sets its
	 * own msg text.
	 */
	public JSONObject getThreatsLogsBetweenTwoDate(JSONObject obj, String user) throws JSONException {

		JSONObject resultObj = new JSONObject();
		try {
			String startTime = obj.getString("start_time");
			String endTime = obj.getString("end_time");

			JSONArray activeThreats = getThreatLogsBetweenTimestamps(startTime, endTime);

			resultObj.put("data", activeThreats);
			resultObj.put("status", "success");
			resultObj.put("msg", "Threats logs fetched successfully.");
		} catch (Exception e) {
			logger.error("Error while fetcheing active threats between two dates : " + e);
			FileBasedLogger.error("Security", "Error while fetcheing active threats between two dates : " + e, user);
			e.printStackTrace();
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to fetch threats logs.");
			resultObj.put("data", new JSONArray());
		}

		return resultObj;
	}

	/**
	 * Routes by threats_type without regard to case, so "Active_Threat" selects the active table.
	 * An unknown type returns the fail object filled in first.
	 */
	public JSONObject getThreatsDataBetweenTowDates(JSONObject json, String user) {
		JSONObject resultObj = new JSONObject();
		try {
			// If threats_type is missing, getString throws before the puts below, so the catch
			// returns an empty object with no status.
			String threats_type = json.getString("threats_type");
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to fetch threats.");
			resultObj.put("data", new JSONArray());

			if (threats_type.equalsIgnoreCase("active_threat")) {
				return getActiveThreatsBetweenTwoDate(json, user);
			} else if (threats_type.equalsIgnoreCase("threat_logs")) {
				return getThreatsLogsBetweenTwoDate(json, user);
			} else {
				FileBasedLogger.info("Security", "Failed to fetch threats.", user);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FileBasedLogger.error("Security", "Error occurred while fetching threats : " + e, user);
			logger.error("Error occurred while fetching threats : " + e);
		}
		return resultObj;
	}

	/**
	 * Counts active rows per window starting at startTime and stepping one day, until the window
	 * start passes endTime. Windows keep startTime's clock time, and keys are yyyy-MM-dd. Example:
	 * start at noon on day 1 and end at midnight of day 3 gives windows from noon on day 1 and
	 * noon on day 2. Noon on day 3 is past the end, so there are two keys.
	 */
	public Map<String, Integer> countThreatsPerDayFromActiveThreats(String startTime, String endTime) {
		// A HashMap, so the keys come back in no particular order.
		Map<String, Integer> threatCounts = new HashMap<>();
		Connection connection = null;

		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			String selectSQL = "SELECT COUNT(*) FROM active_threat WHERE timeStamp BETWEEN ? AND ?";
			PreparedStatement preparedStatement = connection.prepareStatement(selectSQL);

			// Parse the start and end times to LocalDateTime objects
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			// Both bounds have to match yyyy-MM-dd HH:mm:ss exactly. Otherwise the parse error is
			// caught and an empty map is returned.
			LocalDateTime startDateTime = LocalDateTime.parse(startTime, formatter);
			LocalDateTime endDateTime = LocalDateTime.parse(endTime, formatter);

			// Inclusive test, so a window still starts when its start equals endTime.
			while (!startDateTime.isAfter(endDateTime)) {
				preparedStatement.setString(1, startDateTime.format(formatter));
				// The upper bound is the start of the next window. BETWEEN includes it, so a row
				// stamped exactly there falls in both windows.
				preparedStatement.setString(2, startDateTime.plusDays(1).format(formatter));

				ResultSet resultSet = preparedStatement.executeQuery();
				if (resultSet.next()) {
					// COUNT(*) returns one row per window, so days with no rows are stored as 0.
					threatCounts.put(startDateTime.toLocalDate().toString(), resultSet.getInt(1));
				}

				startDateTime = startDateTime.plusDays(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" Error occurred while counting threats per day : " + e);
			FileBasedLogger.error("Security", " Error occurred while counting threats per day : " + e, "system");

		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}

		return threatCounts;
	}

	/**
	 * Counts threat_logs rows per one-day window with the same stepping and yyyy-MM-dd keys as
	 * countThreatsPerDayFromActiveThreats, but each window is half-open, so the next window's
	 * start is excluded.
	 */
	public Map<String, Integer> countThreatsPerDayFromThreatsLog(String startTime, String endTime) {
		Map<String, Integer> threatCounts = new HashMap<>();
		Connection connection = null;

		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			// Rows are grouped by calendar date inside each one-day window, and the counts of all
			// groups returned are summed.
			String selectSQL = "SELECT DATE(timeStamp) AS date, COUNT(*) AS count FROM threat_logs WHERE timeStamp >= ? AND timeStamp < ? GROUP BY date";

			// Prepared once and bound again for each window.
			PreparedStatement preparedStatement = connection.prepareStatement(selectSQL);

			// Parse the start and end times to LocalDateTime objects
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			LocalDateTime startDateTime = LocalDateTime.parse(startTime, formatter);
			LocalDateTime endDateTime = LocalDateTime.parse(endTime, formatter);

			while (!startDateTime.isAfter(endDateTime)) {
				preparedStatement.setString(1, startDateTime.format(formatter));
				preparedStatement.setString(2, startDateTime.plusDays(1).format(formatter));

				ResultSet resultSet = preparedStatement.executeQuery();
				while (resultSet.next()) {
					// merge adds up the groups of a window that crosses midnight under that
					// window's start date. A window with no rows returns no group and leaves no
					// key, unlike the active-table version, which stores 0.
					threatCounts.merge(startDateTime.toLocalDate().toString(), resultSet.getInt("count"), Integer::sum);
				}

				// Move to the next day
				startDateTime = startDateTime.plusDays(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while counting threats per day : " + e);
			FileBasedLogger.error("Security", "Error while counting threats per day : " + e, "system");
		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}

		return threatCounts;
	}

	// Get Threat Count From Threat Table and Threat Logs
	public LinkedHashMap<String, Integer> countThreatsPerDayForBothTable(String startTime, String endTime, String user) {
		LinkedHashMap<String, Integer> threatCounts = new LinkedHashMap<>();
		Connection connection = null;
		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			// Query for active_threat table
			String selectActiveSQL = "SELECT DATE(timeStamp) AS date, COUNT(*) AS count FROM active_threat WHERE timeStamp >= ? AND timeStamp < ? GROUP BY date";
			// Both statements are prepared once and bound again on each pass of the loop.
			PreparedStatement activeStatement = connection.prepareStatement(selectActiveSQL);

			// Query for threat_logs table
			String selectLogsSQL = "SELECT DATE(timeStamp) AS date, COUNT(*) AS count FROM threat_logs WHERE timeStamp >= ? AND timeStamp < ? GROUP BY date";
			PreparedStatement logsStatement = connection.prepareStatement(selectLogsSQL);

			// Parse the start and end times to LocalDateTime objects
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			LocalDateTime startDateTime = LocalDateTime.parse(startTime, formatter);
			LocalDateTime endDateTime = LocalDateTime.parse(endTime, formatter);

			while (!startDateTime.isAfter(endDateTime)) {
				String startDateStr = startDateTime.format(formatter);
				String endDateStr = startDateTime.plusDays(1).format(formatter);

				// Set parameters for the active_threat query
				activeStatement.setString(1, startDateStr);
				activeStatement.setString(2, endDateStr);

				// Set parameters for the threat_logs query
				logsStatement.setString(1, startDateStr);
				logsStatement.setString(2, endDateStr);

				// Get results from both queries
				ResultSet activeResultSet = activeStatement.executeQuery();
				// Two result sets are open on the same connection at once and are read one after
				// the other below.
				ResultSet logsResultSet = logsStatement.executeQuery();

				int totalCount = 0;
				// With GROUP BY, a day with no rows yields no result row. The loop then leaves
				// totalCount at 0, and that day is still listed.
				while (activeResultSet.next()) {
					totalCount += activeResultSet.getInt("count");
				}
				while (logsResultSet.next()) {
					totalCount += logsResultSet.getInt("count");
				}
				// Put once per window. Each day key appears once, even when the window covers two
				// calendar dates.
				threatCounts.put(startDateTime.toLocalDate().toString(), totalCount);

				// Move to the next day
				startDateTime = startDateTime.plusDays(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error occurred while counting threats per day : " + e);
			FileBasedLogger.error("Security", "Error occurred while counting threats per day : " + e, user);
			// Rethrown so countThreatsPerDayForBothTable(JSONObject, String) reports fail with an
			// empty map.
			throw new IllegalStateException("Error occurred while counting threats per day : " + e, e);
		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}

		return threatCounts;
	}

// Get The priority threats count day wise
	public void countPriorityThreatsByDay(String startTime, String endTime) {
		Connection connection = null;

		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			// Define the SQL query to count priority threats day-wise between start and end
			// times
			String selectSQL = "SELECT DATE(timeStamp) AS date, priority, COUNT(*) AS priority_count "
					+ "FROM active_threat " + "WHERE timeStamp BETWEEN ? AND ? " + "GROUP BY date, priority";

			// Bound as given, so startTime and endTime must use the stored layout.
			PreparedStatement preparedStatement = connection.prepareStatement(selectSQL);
			preparedStatement.setString(1, startTime);
			preparedStatement.setString(2, endTime);

			// Execute the query
			ResultSet resultSet = preparedStatement.executeQuery();

			// Iterate through the results and read the counts
			while (resultSet.next()) {
				String date = resultSet.getString("date");
				int priority = resultSet.getInt("priority");
				int priorityCount = resultSet.getInt("priority_count");
			}

		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while counting priority threats : " + e);
			FileBasedLogger.error("Security", "Error while counting priority threats : " + e, "system");
		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}
	}

	/**
	 * Counts active rows per source address in an inclusive text range. Rows with a null address
	 * are grouped together under a null key. Errors are logged and return an empty or partial map.
	 */
	public Map<String, Integer> countSrcIPOccurrences(String startTime, String endTime) {
		Connection connection = null;
		Map<String, Integer> srcIpCounts = new HashMap<>();

		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			// Define the SQL query to count occurrences of src_ip between start and end
			// times
			String selectSQL = "SELECT srcIp, COUNT(*) AS count " + "FROM active_threat "
					+ "WHERE timeStamp BETWEEN ? AND ? " + "GROUP BY srcIp";

			PreparedStatement preparedStatement = connection.prepareStatement(selectSQL);
			preparedStatement.setString(1, startTime);
			preparedStatement.setString(2, endTime);

			// Execute the query
			ResultSet resultSet = preparedStatement.executeQuery();

			// Iterate through the results and store the counts
			while (resultSet.next()) {
				String srcIp = resultSet.getString("srcIp");
				int count = resultSet.getInt("count");
				srcIpCounts.put(srcIp, count);
				// Each pair is also printed to standard output, besides being stored in the map.
				System.out.println("src_ip = " + srcIp + " count = " + count);

			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while counting src_ip occurrences : " + e);
			FileBasedLogger.error("Security", "Error while counting src_ip occurrences : " + e, "system");
		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}

		return srcIpCounts;
	}

	/**
	 * Same grouping as countSrcIPOccurrences, keyed by destination address.
	 */
	public Map<String, Integer> countDestIPOccurrences(String startTime, String endTime) {
		Connection connection = null;
		Map<String, Integer> destIpCounts = new HashMap<>();

		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			// Define the SQL query to count occurrences of destIp between start and end
			// times
			String selectSQL = "SELECT destIp, COUNT(*) AS count " + "FROM active_threat "
					+ "WHERE timeStamp BETWEEN ? AND ? " + "GROUP BY destIp";

			PreparedStatement preparedStatement = connection.prepareStatement(selectSQL);
			preparedStatement.setString(1, startTime);
			preparedStatement.setString(2, endTime);

			// Execute the query
			ResultSet resultSet = preparedStatement.executeQuery();

			// Iterate through the results and store the counts
			while (resultSet.next()) {
				String destIp = resultSet.getString("destIp");
				int count = resultSet.getInt("count");
				destIpCounts.put(destIp, count);

			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Error while counting destIp occurrences : " + e);
			FileBasedLogger.error("Security", "Error while counting destIp occurrences : " + e, "system");
		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}

		return destIpCounts;
	}

	/**
	 * JSON wrapper for the per-day totals of both tables. Any exception, including the rethrown
	 * IllegalStateException, gives fail with an empty map in data.
	 */
	public JSONObject countThreatsPerDayForBothTable(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		try {
			// start_time and end_time are read here. A missing key throws JSONException before any
			// query runs.
			Map<String, Integer> countThreatsPerDayForBothTable = countThreatsPerDayForBothTable(
					json.getString("start_time"), json.getString("end_time"), user);
			resultObj.put("data", countThreatsPerDayForBothTable);
			resultObj.put("status", "success");
			resultObj.put("msg", "Successfully fetched data. ");
		} catch (Exception e) {
			e.printStackTrace();
			resultObj.put("data", new HashMap<String, Integer>());
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to  fetched data. ");
			logger.error("Error occured during getting ip count from table : " + e);
			FileBasedLogger.error("Security", "Error occured during getting ip count from table : " + e, user);
		}

		return resultObj;
	}

	/**
	 * For each one-day window, counts priorities 1, 2 and 3 in both tables and adds the two counts
	 * per priority. Rows with any other priority value are not counted. Errors are rethrown
	 * unchecked.
	 */
	public LinkedHashMap<String, Map<Integer, Integer>> countThreatsPriorityPerDayForBothTable(String startTime,
			String endTime, String user) {
		LinkedHashMap<String, Map<Integer, Integer>> threatCounts = new LinkedHashMap<>();
		Connection connection = null;
		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();

			// Parse the start and end times to LocalDateTime objects
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			LocalDateTime startDateTime = LocalDateTime.parse(startTime, formatter);
			LocalDateTime endDateTime = LocalDateTime.parse(endTime, formatter);

			while (!startDateTime.isAfter(endDateTime)) {
				String startDateStr = startDateTime.format(formatter);
				String endDateStr = startDateTime.plusDays(1).format(formatter);

				// Initialize the map for priorities
				Map<Integer, Integer> priorityCounts = new HashMap<>();

				// Query for active_threat table for each priority
				for (int priority = 1; priority <= 3; priority++) {
					// Prepared inside the priority loop, so each day runs six prepares and six
					// queries. A three-day range runs eighteen of each.
					String selectSQL = "SELECT COUNT(*) AS count FROM active_threat WHERE timeStamp BETWEEN ? AND ? AND priority = ?";
					PreparedStatement preparedStatement = connection.prepareStatement(selectSQL);
					preparedStatement.setString(1, startDateStr);
					preparedStatement.setString(2, endDateStr);
					// The priority is bound as an integer while the column is declared VARCHAR, so
					// the match depends on how the database compares the two.
					preparedStatement.setInt(3, priority);

					// Execute the query
					ResultSet resultSet = preparedStatement.executeQuery();

					// Get the count for the current priority
					int totalCount = 0;
					if (resultSet.next()) {
						totalCount = resultSet.getInt("count");
					}

					// for logs table each priority
					String selectSQL_log = "SELECT COUNT(*) AS count FROM threat_logs WHERE timeStamp BETWEEN ? AND ? AND priority = ?";
					PreparedStatement preparedStatement_log = connection.prepareStatement(selectSQL_log);
					preparedStatement_log.setString(1, startDateStr);
					preparedStatement_log.setString(2, endDateStr);
					preparedStatement_log.setInt(3, priority);

					// Execute the query
					ResultSet resultSet_log = preparedStatement_log.executeQuery();

					// Get the count for the current priority
					if (resultSet_log.next()) {
						totalCount += resultSet_log.getInt("count");
					}

					// Put the count for the current priority in the map
					priorityCounts.put(priority, totalCount);
				}

				// Put the map of priority counts for the current date in the threatCounts map
				threatCounts.put(startDateTime.toLocalDate().toString(), priorityCounts);

				// Move to the next day
				startDateTime = startDateTime.plusDays(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while counting threats per day : " + e);
			FileBasedLogger.error("Security", "Error while counting threats per day : " + e, user);
			throw new IllegalStateException("Error while counting threats per day : " + e, e);
		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}

		return threatCounts;
	}

	/**
	 * JSON wrapper for the per-priority daily counts. A failure gives fail with an empty map.
	 */
	public JSONObject countThreatsPriorityPerDayForBothTable(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		try {
			Map<String, Map<Integer, Integer>> countThreatsPriorityPerDayForBothTable = countThreatsPriorityPerDayForBothTable(
					json.getString("start_time"), json.getString("end_time"), user);
			resultObj.put("status", "success");
			resultObj.put("msg", "Priority count fetched successfully.");
			resultObj.put("data", countThreatsPriorityPerDayForBothTable);
			logger.info(user + " - Fetched priority count successfully.");
			FileBasedLogger.info("Audit", "Priority count fetched successfully.", user);

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error occurred while getting priority ciount day wise : " + e);
			FileBasedLogger.error("Security", "Error occurred while getting priority ciount day wise : " + e, user);
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to fetch priority count day wise. ");
			resultObj.put("data", new HashMap<Integer, Integer>());

		}
		return resultObj;
	}

	/**
	 * Asks systemctl whether the service named below is active. Returns "success" only when the
	 * command exits with 0 and its trimmed output is exactly "active"; otherwise, or on any I/O or
	 * interrupt error, it returns "fail".
	 */
	private String isServiceRunning(String user) {
		try {
			// Command to check the status of the snort_wp500 service
			String serviceName = "snort_wp500.service";
			String command = "systemctl is-active " + serviceName;

			// Execute the command
			Process process = Runtime.getRuntime().exec(command);

			// Read the output of the command
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder output = new StringBuilder();
			String line;
			// Standard output is read to the end before waitFor, so the child cannot block on a
			// full output pipe while this thread waits. Lines are joined with no separator.
			while ((line = reader.readLine()) != null) {
				output.append(line);
			}

			// Wait for the process to complete and get the exit code
			int exitCode = process.waitFor();

			// If the exit code is 0 and the output is "active", the service is
			// running
			if (exitCode == 0 && output.toString().trim().equals("active")) {
				return "success";
			} else {
				return "fail";
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			FileBasedLogger.error("Security",
					"Error occured while checking snort service is running or not : " + e.getLocalizedMessage(), user);
			// The check failing and the service being inactive give the same "fail", so callers
			// cannot tell them apart.
			return "fail";
		}
	}

}
