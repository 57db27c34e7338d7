/*
 * Stores one SMTP configuration row in an SQLite table. Each setting value is encrypted with the
 * inherited encrypt method before it is written and decrypted when it is read. The shared instance
 * creates the table before its instance methods insert, update, delete or read the row; the two
 * static readers do not need the instance. Each operation opens its own connection and closes it
 * in a finally block. Insert, update and the readers retry up to five times, ten seconds apart,
 * while SQLite reports busy, and results come back as JSON with a success or fail status.
 */
package com.syvonia.wp500.smtpSettings;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class performs Database related operations like 
 * create smtp_Setting/insert/update/delete/retrieve settings.
 */
public class SmtpDbOperation extends Security {
	private static Logger logger = Logger.getLogger(SmtpDbOperation.class);
	/**
	 * Fixed key of the only row: the table's CHECK constraint rejects any other id, and update and
	 * delete target this value.
	 */
	public static final int ID = 1;
	private static SmtpDbOperation instance = null;
	/**
	 * SQLite's busy result code, compared with SQLException.getErrorCode() to decide whether a
	 * failed attempt is retried.
	 */
	private static final int SQLITE_BUSY = 5;
	private static final int RETRY_COUNT = 5;
	/**
	 * With RETRY_COUNT, an operation that keeps finding the database busy makes five attempts with
	 * four pauses between them, about 40 seconds of waiting before the fifth failure is reported.
	 */
	private static final int RETRY_DELAY = 10000; // 10 seconds

	/**
	 * Private, so instances come only from getInstance; building one runs CREATE TABLE IF NOT
	 * EXISTS, which does nothing when the table already exists.
	 */
	private SmtpDbOperation() {
		createSmtpTable();
	}

	/**
	 * Returns the shared instance, creating it (and the table) on first use.
	 * 
	 * @return the shared SmtpDbOperation instance
	 */
	public static SmtpDbOperation getInstance() {
		// The first call builds the instance and so creates the table; later calls return the same
		// object without touching the database.
		if (instance == null) {
			instance = new SmtpDbOperation();
		}
		return instance;
	}

	/**
	 * create table smtp_setting
	 */
	public void createSmtpTable() {
		Connection connection = SQLiteConnector.getConnection();
		// id is INTEGER PRIMARY KEY with CHECK (id = 1), so the table holds at most one row; the
		// other columns are TEXT because ports are also stored as encrypted text.
		try {
			// SQL statement to create the SMTP setting table
			String createTableSQL = "CREATE TABLE IF NOT EXISTS smtp_setting " + "(id INTEGER PRIMARY KEY CHECK (id = 1),"
					+ "from_email_id TEXT," + "password TEXT," + "host TEXT," + "smtp_type TEXT," + "ssl_socket_factory_port TEXT,"
					+ "ssl_port TEXT," + "ssl_smtp_type TEXT," + "tls_port TEXT," + "tls_auth TEXT," + "tls_enable TEXT," + "cc TEXT,"
					+ "bcc TEXT," + "to_email_id TEXT" + ")";

			// Use PreparedStatement to execute the table creation
			PreparedStatement preparedStatement = connection.prepareStatement(createTableSQL);
			preparedStatement.executeUpdate();
			preparedStatement.close();
		} catch (SQLException e) {
			// Failures are logged, not thrown, so the constructor and getInstance still complete
			// when the table cannot be created.
			e.printStackTrace();
			logger.error("Error creating SMTP setting table : " + e);
			FileBasedLogger.error("Application", "Error creating SMTP setting table : " + e, "system");
		} finally {
			// The connection is released whether or not the statement ran.
			SQLiteConnector.closeConnection(connection);
		}
	}

	/**
	 * insert the smtp setting data in smtp_setting table.
	 * 
	 * @param jsonObject the SMTP settings to store
	 * @param user the user performing the operation
	 * @return the result object
	 * @throws JSONException
	 */
	public JSONObject insertSmtpSetting(JSONObject jsonObject, String user) throws JSONException {

		JSONObject resultObj = new JSONObject();

		// Each attempt takes a fresh connection. The loop ends by break on success or on an error
		// that is not retried, and it goes round again only after a busy error that is not on the
		// last attempt.
		for (int retryCount = 0; retryCount < RETRY_COUNT; retryCount++) {
			Connection connection = SQLiteConnector.getConnection();
			try {

				// Fields of the mode that is not selected keep these defaults and are not bound;
				// their placeholders get encrypted empty strings below.
				int ssl_socket_factory_port = 0;
				int ssl_port = 0;
				String ssl_smtp_type = "";
				int tls_port = 0;
				String tls_auth = "";
				String tls_enable = "";
				String email_cc = "";
				String email_bcc = "";

				// A missing key makes getString or getInt throw JSONException, which is not caught
				// here and leaves the method after finally closes the connection; email_cc,
				// email_bcc and to_email_id must be present even when empty.
				String from_email_id = jsonObject.getString("from_email_id");
				String password = jsonObject.getString("password");
				String host = jsonObject.getString("host");
				String smtp_type = jsonObject.getString("smtp_type");
				email_cc = jsonObject.getString("email_cc");
				email_bcc = jsonObject.getString("email_bcc");
				String to_email_id = jsonObject.getString("to_email_id");

				// smtp_type is matched case-insensitively, so "SSL" and "ssl" both read the SSL
				// keys; the TLS keys are read only in TLS mode.
				if ("ssl".equalsIgnoreCase(smtp_type)) {
					ssl_socket_factory_port = jsonObject.getInt("ssl_socket_factory_port");
					ssl_port = jsonObject.getInt("ssl_port");
					ssl_smtp_type = jsonObject.getString("ssl_smtp_type");
				} else if ("tls".equalsIgnoreCase(smtp_type)) {
					tls_port = jsonObject.getInt("tls_port");
					tls_auth = jsonObject.getString("tls_auth");
					tls_enable = jsonObject.getString("tls_enable");
				}

				// SQL statement to insert smtp setting data
				String insertSQL = "INSERT INTO smtp_setting "
						+ "(from_email_id, password, host, smtp_type, ssl_socket_factory_port, ssl_port, "
						+ "ssl_smtp_type, tls_port, tls_auth, tls_enable, cc, bcc, to_email_id) VALUES "
						+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

				// Use PreparedStatement to execute the insertion
				PreparedStatement preparedStatement = connection.prepareStatement(insertSQL);
				// Every value passes through encrypt before binding, so the stored columns hold
				// only encrypted text.
				preparedStatement.setString(1, encrypt(from_email_id));
				preparedStatement.setString(2, encrypt(password));
				preparedStatement.setString(3, encrypt(host));
				preparedStatement.setString(4, encrypt(smtp_type));

				// Numbers become strings before encryption; for example, an SSL port of 465 is
				// stored as the encryption of "465", while the three TLS columns receive encrypted
				// empty strings.
				if ("ssl".equalsIgnoreCase(smtp_type)) {
					preparedStatement.setString(5, encrypt(String.valueOf(ssl_socket_factory_port)));
					preparedStatement.setString(6, encrypt(String.valueOf(ssl_port)));
					preparedStatement.setString(7, encrypt(ssl_smtp_type));
					preparedStatement.setString(8, encrypt(""));
					preparedStatement.setString(9, encrypt(""));
					preparedStatement.setString(10, encrypt(""));
				} else if ("tls".equalsIgnoreCase(smtp_type)) {
					preparedStatement.setString(5, encrypt(""));
					preparedStatement.setString(6, encrypt(""));
					preparedStatement.setString(7, encrypt(""));
					preparedStatement.setString(8, encrypt(String.valueOf(tls_port)));
					preparedStatement.setString(9, encrypt(tls_auth));
					preparedStatement.setString(10, encrypt(tls_enable));
				}
				// Either branch stores encrypted text; an empty cc is written as an encrypted
				// empty string.
				if (email_cc.isEmpty()) {
					preparedStatement.setString(11, encrypt(""));
				} else {
					preparedStatement.setString(11, encrypt(email_cc));
				}
				if (email_bcc.isEmpty()) {
					preparedStatement.setString(12, encrypt(""));
				} else {
					preparedStatement.setString(12, encrypt(email_bcc));
				}
				preparedStatement.setString(13, encrypt(to_email_id));

				// id is not in the column list, so SQLite assigns it: 1 when the table is empty,
				// which passes the CHECK. If a row already exists, the new id would be 2 and the
				// CHECK fails; that SQLException is not a busy error, so it is reported as fail
				// without a retry.
				preparedStatement.executeUpdate();
				preparedStatement.close();

				// The audit entry naming the acting user is written only after the row is stored.
				resultObj.put("status", "success");
				resultObj.put("msg", "SMTP setting has been saved successfully.");
				FileBasedLogger.info("Audit", "SMTP setting has been saved successfully.", user);

				logger.info("Inserted SMTP setting successfully.");
				break; // If successful, break out of loop
			} catch (SQLException e) {
				e.printStackTrace();
				// A busy error leads to a ten-second sleep and another attempt unless this was the
				// fifth try; any other SQLException, or a busy error on the last try, fills a fail
				// result and stops the loop.
				if (e.getErrorCode() == SQLITE_BUSY && retryCount != (RETRY_COUNT - 1)) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						// The interrupt flag is restored instead of being dropped, and the loop
						// moves on to the next attempt.
						Thread.currentThread().interrupt();
					}
					// Continue to retry
				} else {
					e.printStackTrace();
					resultObj.put("status", "fail");
					resultObj.put("msg", "Error while saving SMTP settings.");

					logger.error("Error while inserting SMTP setting data : " + e);
					FileBasedLogger.error("Audit", "Error while inserting SMTP setting data : " + e, user);

					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
		// On the fifth attempt a busy error no longer retries, so a returned object always carries
		// a status.
		return resultObj;
	}

	/**
	 * update smtp setting data
	 * 
	 * @param jsonObject the SMTP settings to store
	 * @param user the user performing the operation
	 * @return the result object
	 * @throws JSONException
	 */
	public JSONObject updateSmtpSetting(JSONObject jsonObject, String user) throws JSONException {

		JSONObject resultObj = new JSONObject();

		// Reads, binds and retries the same way insertSmtpSetting does, but rewrites the existing
		// row instead of adding one.
		for (int retryCount = 0; retryCount < RETRY_COUNT; retryCount++) {
			Connection connection = SQLiteConnector.getConnection();
			try {
				int ssl_socket_factory_port = 0;
				int ssl_port = 0;
				String ssl_smtp_type = "";
				int tls_port = 0;
				String tls_auth = "";
				String tls_enable = "";
				String email_cc = "";
				String email_bcc = "";

				String from_email_id = jsonObject.getString("from_email_id");
				String password = jsonObject.getString("password");
				String host = jsonObject.getString("host");
				String smtp_type = jsonObject.getString("smtp_type");
				email_cc = jsonObject.getString("email_cc");
				email_bcc = jsonObject.getString("email_bcc");
				String to_email_id = jsonObject.getString("to_email_id");

				if ("ssl".equalsIgnoreCase(smtp_type)) {
					ssl_socket_factory_port = jsonObject.getInt("ssl_socket_factory_port");
					ssl_port = jsonObject.getInt("ssl_port");
					ssl_smtp_type = jsonObject.getString("ssl_smtp_type");
				} else if ("tls".equalsIgnoreCase(smtp_type)) {
					tls_port = jsonObject.getInt("tls_port");
					tls_auth = jsonObject.getString("tls_auth");
					tls_enable = jsonObject.getString("tls_enable");
				}

				// The WHERE clause limits the change to the row with id 1, the only row the table
				// allows.
				String sql = "UPDATE smtp_setting SET from_email_id=?, password=?, host=?, smtp_type=?, ssl_socket_factory_port=?, "
						+ "ssl_port=?, ssl_smtp_type=?, tls_port=?, tls_auth=?, tls_enable=?, cc=?, bcc=?, to_email_id=? WHERE id=?";

				PreparedStatement statement = connection.prepareStatement(sql);
				// JDBC binds parameters by index, so binding the id (parameter 14) before the
				// others has no effect on the result.
				statement.setInt(14, ID);

				// Set the values for the prepared statement
				statement.setString(1, encrypt(from_email_id));
				statement.setString(2, encrypt(password));
				statement.setString(3, encrypt(host));
				statement.setString(4, encrypt(smtp_type));

				if ("ssl".equalsIgnoreCase(smtp_type)) {
					statement.setString(5, encrypt(String.valueOf(ssl_socket_factory_port)));
					statement.setString(6, encrypt(String.valueOf(ssl_port)));
					statement.setString(7, encrypt(ssl_smtp_type));
					statement.setString(8, encrypt(""));
					statement.setString(9, encrypt(""));
					statement.setString(10, encrypt(""));
				} else if ("tls".equalsIgnoreCase(smtp_type)) {
					statement.setString(5, encrypt(""));
					statement.setString(6, encrypt(""));
					statement.setString(7, encrypt(""));
					statement.setString(8, encrypt(String.valueOf(tls_port)));
					statement.setString(9, encrypt(tls_auth));
					statement.setString(10, encrypt(tls_enable));
				}
				if (email_cc.isEmpty()) {
					statement.setString(11, encrypt(""));
				} else {
					statement.setString(11, encrypt(email_cc));
				}
				if (email_bcc.isEmpty()) {
					statement.setString(12, encrypt(""));
				} else {
					statement.setString(12, encrypt(email_bcc));
				}
				statement.setString(13, encrypt(to_email_id));

				int rowsUpdated = statement.executeUpdate();
				statement.close();
				// Zero updated rows means no settings row exists yet. This is reported as fail,
				// and the loop stops without retrying because no SQL error occurred.
				if (rowsUpdated > 0) {
					resultObj.put("status", "success");
					resultObj.put("msg", "SMTP setting updated successfully.");

					logger.info("Updated SMTP setting successfully.");
					FileBasedLogger.info("Audit", "Updated SMTP setting successfully.", user);

					break;
				} else {
					resultObj.put("status", "fail");
					resultObj.put("msg", "SMTP setting not found or not updated.");

					logger.info("Not found SMTP settings.");
					FileBasedLogger.info("Audit", "SMTP setting not found or not updated.", user);

					break;
				}

			} catch (SQLException e) {
				e.printStackTrace();
				// Same busy rule as insert: up to five attempts, ten seconds apart, then fail.
				if (e.getErrorCode() == SQLITE_BUSY && retryCount != (RETRY_COUNT - 1)) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
					// Continue to retry
				} else {
					e.printStackTrace();
					resultObj.put("status", "fail");
					resultObj.put("msg", "Error while saving or updating smtp setting.");

					logger.error("Error occurred while updating SMTP setting data : " + e);
					FileBasedLogger.error("Audit", "Error occurred while updating SMTP setting data : " + e, user);

					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
		return resultObj;
	}

	/**
	 * delete smtp setting data
	 * 
	 * @param user the user performing the operation
	 * @return the result object
	 * @throws JSONException if an error occurs while creating the JSON object
	 */
	public JSONObject deleteSmtpSetting(String user) throws JSONException {
		// Unlike the other operations, this one makes a single attempt, so a busy database is
		// reported as fail at once.
		JSONObject resultObj = new JSONObject();
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();

			// SQL statement for deleting the single SMTP setting row by ID
			String sql = "DELETE FROM smtp_setting WHERE id = ?";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setInt(1, ID);

			int rowsDeleted = statement.executeUpdate();
			statement.close();

			// Zero deleted rows means nothing was stored; this is reported as fail and logged as
			// an audit error.
			if (rowsDeleted > 0) {
				resultObj.put("status", "success");
				resultObj.put("msg", "All SMTP settings deleted successfully.");

				logger.info("Deleted All SMTP settings successfully.");
				FileBasedLogger.info("Audit", "All SMTP settings deleted successfully.", user);

			} else {
				logger.info("Failed To delete all SMTP settings.");

				resultObj.put("status", "fail");
				resultObj.put("msg", "Failed to delete all smtp settings.");

				FileBasedLogger.error("Audit", "Failed To delete all SMTP settings.", user);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			resultObj.put("status", "fail");
			resultObj.put("msg", "Error while deleting SMTP settings.");

			logger.error(" Error occurred while deleting SMTP settings : " + e);
			FileBasedLogger.error("Audit", "Error occurred while deleting SMTP settings : " + e, user);
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}

	/**
	 * retrieve the smtp setting data
	 * 
	 * @return the decrypted settings with status and message
	 * @throws JSONException
	 */
	public JSONObject getSmtpSetting() throws JSONException {

		JSONObject resultObj = new JSONObject();

		// Reads with the same busy-retry loop as the writers.
		for (int retryCount = 0; retryCount < RETRY_COUNT; retryCount++) {
			Connection connection = SQLiteConnector.getConnection();
			try {

				// SQL statement to select smtp setting data
				String sql = "SELECT * FROM smtp_setting";
				PreparedStatement statement = connection.prepareStatement(sql);
				ResultSet resultSet = statement.executeQuery();
				// Only the first row is read; the id CHECK already keeps the table to one row.
				if (resultSet.next()) { // If data is found
					// Retrieve values from the result set

					String from_email_id = resultSet.getString("from_email_id");
					String password = resultSet.getString("password");
					String host = resultSet.getString("host");
					String smtp_type = resultSet.getString("smtp_type");

					String ssl_socket_factory_port = resultSet.getString("ssl_socket_factory_port");
					String ssl_port = resultSet.getString("ssl_port");
					String ssl_smtp_type = resultSet.getString("ssl_smtp_type");

					String tls_port = resultSet.getString("tls_port");
					String tls_auth = resultSet.getString("tls_auth");
					String tls_enable = resultSet.getString("tls_enable");

					String cc = resultSet.getString("cc");
					String bcc = resultSet.getString("bcc");

					String to_email_id = resultSet.getString("to_email_id");

					// Each column is decrypted before it goes into the result, so callers receive
					// plaintext values, the password among them.
					resultObj.put("from_email_id", decrypt(from_email_id));
					resultObj.put("password", decrypt(password));
					resultObj.put("host", decrypt(host));
					resultObj.put("smtp_type", decrypt(smtp_type));

					// Port columns hold encrypted text. A non-empty decrypted value is parsed into
					// an int, so a stored "587" comes back as the number 587, while the unused
					// mode's empty value stays an empty string. Callers therefore see either type
					// under the same key.
					if (!decrypt(ssl_socket_factory_port).equals("")) {
						resultObj.put("ssl_socket_factory_port", Integer.parseInt(decrypt(ssl_socket_factory_port)));
					} else {
						resultObj.put("ssl_socket_factory_port", decrypt(ssl_socket_factory_port));
					}
					if (!decrypt(ssl_port).equals("")) {
						resultObj.put("ssl_port", Integer.parseInt(decrypt(ssl_port)));
					} else {
						resultObj.put("ssl_port", decrypt(ssl_port));
					}

					resultObj.put("ssl_smtp_type", decrypt(ssl_smtp_type));

					if (!decrypt(tls_port).equals("")) {
						resultObj.put("tls_port", Integer.parseInt(decrypt(tls_port)));
					} else {
						resultObj.put("tls_port", decrypt(tls_port));
					}

					resultObj.put("tls_auth", decrypt(tls_auth));
					resultObj.put("tls_enable", decrypt(tls_enable));
					resultObj.put("cc", decrypt(cc));
					resultObj.put("bcc", decrypt(bcc));
					resultObj.put("to_email_id", decrypt(to_email_id));

					resultObj.put("status", "success");
					resultObj.put("msg", "SMTP settings fetched successfully.");

					logger.info("Fetched SMTP settings successfully.");

				} else {
					// An empty table still counts as success here, with from_email_id set to an
					// empty string and no other setting keys.
					resultObj.put("status", "success");
					resultObj.put("msg", "No SMTP setting data found.");
					resultObj.put("from_email_id", "");

					logger.info("SMTP setting data not found.");

				}
				// The statement is closed before the break, and finally closes the connection on
				// every attempt.
				statement.close();
				break; // If successful, break out of loop
			} catch (SQLException e) {
				e.printStackTrace();
				// A busy error sleeps and retries; any other SQLException, or a busy error on the
				// fifth attempt, gives fail.
				if (e.getErrorCode() == SQLITE_BUSY && retryCount != (RETRY_COUNT - 1)) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
					// Continue to retry
				} else {
					e.printStackTrace();
					resultObj.put("status", "fail");
					resultObj.put("msg", "Error while retrieving SMTP setting.");

					logger.error("Error occurred while retrieving SMTP setting data : " + e);
					FileBasedLogger.error("Application", "Error occurred while retrieving SMTP setting data : " + e, "system");

					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
		return resultObj;

	}

	/**
	 * retrieve the smtp setting data
	 * 
	 * @return the decrypted settings with status
	 * @throws JSONException
	 */
	public static JSONObject getSmtpData() throws JSONException {

		// Static reader that returns the same decrypted keys as getSmtpSetting, but with no
		// message and no info log on success.
		JSONObject resultObj = new JSONObject();

		for (int retryCount = 0; retryCount < RETRY_COUNT; retryCount++) {
			Connection connection = SQLiteConnector.getConnection();
			try {
				// SQL statement to select smtp setting data
				String sql = "SELECT * FROM smtp_setting";
				PreparedStatement statement = connection.prepareStatement(sql);
				ResultSet resultSet = statement.executeQuery();
				// Only the first row is used; with the id CHECK there is at most one.
				if (resultSet.next()) { // If data is found
					// Retrieve values from the result set

					String from_email_id = resultSet.getString("from_email_id");
					String password = resultSet.getString("password");
					String host = resultSet.getString("host");
					String smtp_type = resultSet.getString("smtp_type");

					String ssl_socket_factory_port = resultSet.getString("ssl_socket_factory_port");
					String ssl_port = resultSet.getString("ssl_port");
					String ssl_smtp_type = resultSet.getString("ssl_smtp_type");

					String tls_port = resultSet.getString("tls_port");
					String tls_auth = resultSet.getString("tls_auth");
					String tls_enable = resultSet.getString("tls_enable");

					String cc = resultSet.getString("cc");
					String bcc = resultSet.getString("bcc");

					String to_email_id = resultSet.getString("to_email_id");

					resultObj.put("from_email_id", decrypt(from_email_id));
					resultObj.put("password", decrypt(password));
					resultObj.put("host", decrypt(host));
					resultObj.put("smtp_type", decrypt(smtp_type));

					// Ports of the unused mode are stored empty
					if (!decrypt(ssl_socket_factory_port).equals("")) {
						// Parsing happens only after the empty check, so Integer.parseInt never
						// receives the unused mode's empty value.
						resultObj.put("ssl_socket_factory_port", Integer.parseInt(decrypt(ssl_socket_factory_port)));
					} else {
						resultObj.put("ssl_socket_factory_port", decrypt(ssl_socket_factory_port));
					}

					if (!decrypt(ssl_port).equals("")) {
						resultObj.put("ssl_port", Integer.parseInt(decrypt(ssl_port)));
					} else {
						resultObj.put("ssl_port", decrypt(ssl_port));
					}

					resultObj.put("ssl_smtp_type", decrypt(ssl_smtp_type));

					if (!decrypt(tls_port).equals("")) {
						resultObj.put("tls_port", Integer.parseInt(decrypt(tls_port)));
					} else {
						resultObj.put("tls_port", decrypt(tls_port));
					}

					resultObj.put("tls_auth", decrypt(tls_auth));
					resultObj.put("tls_enable", decrypt(tls_enable));
					resultObj.put("cc", decrypt(cc));
					resultObj.put("bcc", decrypt(bcc));
					resultObj.put("to_email_id", decrypt(to_email_id));

					resultObj.put("status", "success");

				} else {
					// Unlike getSmtpSetting, an empty table is reported as fail here.
					resultObj.put("status", "fail");
					resultObj.put("msg", "No SMTP setting data found.");

				}
				statement.close();

				break; // If successful, break out of loop

			} catch (SQLException e) {
				e.printStackTrace();
				// Same retry rule: sleep ten seconds on busy unless this is the fifth attempt,
				// otherwise report fail and stop.
				if (e.getErrorCode() == SQLITE_BUSY && retryCount != (RETRY_COUNT - 1)) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
					// Continue to retry
				} else {
					e.printStackTrace();
					resultObj.put("status", "fail");
					resultObj.put("msg", "Error while retrieving SMTP setting data.");

					logger.error("Error while retrieving SMTP setting data : " + e);
					FileBasedLogger.error("Application", "Error while retrieving SMTP setting data : " + e, "system");
					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
		return resultObj;

	}

	/**
	 * retrieve the smtp setting data with all values as strings
	 * 
	 * @return the decrypted settings with status and message
	 * @throws JSONException
	 */
	public static JSONObject getSmtpDataForSmtp() throws JSONException {

		// Same query and decryption as getSmtpData, except that port values stay as decrypted
		// strings and are never parsed into ints.
		JSONObject resultObj = new JSONObject();

		for (int retryCount = 0; retryCount < RETRY_COUNT; retryCount++) {
			Connection connection = SQLiteConnector.getConnection();
			try {
				// SQL statement to select smtp setting data
				String sql = "SELECT * FROM smtp_setting";
				PreparedStatement statement = connection.prepareStatement(sql);
				ResultSet resultSet = statement.executeQuery();
				if (resultSet.next()) { // If data is found
					// Retrieve values from the result set

					String from_email_id = resultSet.getString("from_email_id");
					String password = resultSet.getString("password");
					String host = resultSet.getString("host");
					String smtp_type = resultSet.getString("smtp_type");

					String ssl_socket_factory_port = resultSet.getString("ssl_socket_factory_port");
					String ssl_port = resultSet.getString("ssl_port");
					String ssl_smtp_type = resultSet.getString("ssl_smtp_type");

					String tls_port = resultSet.getString("tls_port");
					String tls_auth = resultSet.getString("tls_auth");
					String tls_enable = resultSet.getString("tls_enable");

					String cc = resultSet.getString("cc");
					String bcc = resultSet.getString("bcc");

					String to_email_id = resultSet.getString("to_email_id");

					System.out.println("fromEmailId ::  " + from_email_id);

					resultObj.put("from_email_id", decrypt(from_email_id));
					resultObj.put("password", decrypt(password));
					resultObj.put("host", decrypt(host));
					resultObj.put("smtp_type", decrypt(smtp_type));

					// Either branch puts the decrypted text unchanged, so a port stored as "465"
					// comes back as the string "465" rather than a number.
					if (!decrypt(ssl_socket_factory_port).equals("")) {
						resultObj.put("ssl_socket_factory_port", decrypt(ssl_socket_factory_port));
					} else {
						resultObj.put("ssl_socket_factory_port", decrypt(ssl_socket_factory_port));
					}
					if (!decrypt(ssl_port).equals("")) {
						resultObj.put("ssl_port", decrypt(ssl_port));
					} else {
						resultObj.put("ssl_port", decrypt(ssl_port));
					}

					resultObj.put("ssl_smtp_type", decrypt(ssl_smtp_type));

					if (!decrypt(tls_port).equals("")) {
						resultObj.put("tls_port", decrypt(tls_port));
					} else {
						resultObj.put("tls_port", decrypt(tls_port));
					}

					resultObj.put("tls_auth", decrypt(tls_auth));
					resultObj.put("tls_enable", decrypt(tls_enable));
					resultObj.put("cc", decrypt(cc));
					resultObj.put("bcc", decrypt(bcc));
					resultObj.put("to_email_id", decrypt(to_email_id));

					// Success here carries a message, unlike getSmtpData.
					resultObj.put("status", "success");
					resultObj.put("msg", "SMTP settings fetched successfully.");

				} else {
					// An empty table gives fail, as in getSmtpData, but with its own message and
					// an info log.
					resultObj.put("status", "fail");
					resultObj.put("msg", "SMTP setting data not found.");

					logger.info("No SMTP setting data found.");

				}
				statement.close();
				break; // If successful, break out of loop

			} catch (SQLException e) {
				// Here every SQLException is logged before the retry decision, including busy
				// errors that will be retried.
				logger.error("Error while retrieving SMTP setting data : " + e);
				FileBasedLogger.error("Application", "Error while retrieving SMTP setting data : " + e, "system");
				e.printStackTrace();
				// A busy error before the fifth attempt sleeps and retries; otherwise the result
				// becomes fail without a second log entry.
				if (e.getErrorCode() == SQLITE_BUSY && retryCount != (RETRY_COUNT - 1)) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
					// Continue to retry
				} else {
					e.printStackTrace();
					resultObj.put("status", "fail");
					resultObj.put("msg", "Error while retrieving SMTP setting.");

					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
		// As in the other readers, the fifth attempt cannot retry, so the returned object always
		// has a status.
		return resultObj;
		
	}
}
