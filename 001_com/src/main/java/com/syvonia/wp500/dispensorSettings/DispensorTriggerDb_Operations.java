/*
 * Stores dispenser trigger settings in a SQLite table named dispenser, encrypting every column
 * except id with the inherited encrypt on the way in and decrypting with decrypt on the way out.
 * One shared instance is obtained through getInstance, and its constructor creates the table, so
 * the table exists before any other call runs. Insert and update first look up the encrypted
 * serial number and side to keep that pair unique, then write all fourteen text columns, while
 * delete works by numeric id. Insert, update and the list-returning read make up to five attempts
 * when SQLite reports busy, and the JSON read and delete try once. The JSON methods report their
 * outcome through "status" and "msg" keys and write audit entries under the caller's user name.
 */
package com.syvonia.wp500.dispensorSettings;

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

public class DispensorTriggerDb_Operations extends Security {
	private static Logger logger = Logger.getLogger(DispensorTriggerDb_Operations.class);
	/**
	 * Built lazily by getInstance on first use, which also runs the table creation in the
	 * constructor.
	 */
	private static DispensorTriggerDb_Operations instance = null;
	private final static int SQLITE_BUSY = 5; // SQLITE_BUSY error code
	/**
	 * Counts attempts, not retries: five attempts means at most four waits of RETRY_DELAY, so up
	 * to 40 seconds of sleeping before giving up.
	 */
	private final static int RETRY_COUNT = 5;
	private final static int RETRY_DELAY = 10000; // 10 seconds in milliseconds

	/**
	 * Private so that instances come only from getInstance; table creation here means a caller
	 * never needs to create the table separately.
	 */
	private DispensorTriggerDb_Operations() {
		super();
		createDispenserTable();

	}

	/**
	 * Returns the same object on every call once the first call has stored it in the static field.
	 */
	public static DispensorTriggerDb_Operations getInstance() {
		if (instance == null) {
			instance = new DispensorTriggerDb_Operations();
		}
		return instance;
	}

	/**
	 * IF NOT EXISTS makes repeated calls harmless, and existing rows are kept. Errors are logged
	 * and swallowed, so construction still completes if the table cannot be created.
	 */
	public void createDispenserTable() {
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();
			Statement statement = connection.createStatement();
			// Every value column is TEXT because the stored values are encrypted strings. Column
			// names such as start_pressesure and tempreture are spelled the same way in the JSON
			// keys and the other queries, so a rename must change all of them together.
			String sql = "CREATE TABLE IF NOT EXISTS dispenser (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "station_name TEXT, " + "serial_number TEXT , " + "side TEXT, " + "trigger_tag TEXT, "
					+ "trigger_value TEXT, " + "status TEXT, " + "start_pressesure TEXT, " + "end_pressure TEXT, "
					+ "tempreture TEXT, " + "total TEXT, " + "quantity TEXT, " + "unit_price TEXT, "
					+ "broker_ip_address TEXT, " + "unit_id TEXT" + ")";
			statement.execute(sql);
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.debug("Error while creating dispensor table : " + e);
			FileBasedLogger.error("Application", "Error while creating dispensor table : " + e, "system");

		} finally {
			// Runs on both success and failure, so the connection is handed back even when the
			// CREATE fails.
			SQLiteConnector.closeConnection(connection);
		}
	}

	/**
	 * Each attempt opens its own connection and closes it in finally. A successful insert returns
	 * from inside the loop; a non-busy error or a busy error on the last attempt records a failure
	 * and breaks out.
	 */
	public JSONObject insertDispenserData(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = null;
			try {
				connection = SQLiteConnector.getConnection();
				// Both values are encrypted before the lookup because the table holds only
				// encrypted text, so the query compares stored ciphertext with the freshly
				// encrypted input.
				boolean serialNumberExists = checkSerialNumberExists(encrypt(json.getString("serial_number")),
						encrypt(json.getString("side")), connection);
				// When the pair already exists, the result holds status success with the duplicate
				// message, and no row is written.
				if (serialNumberExists) {
					resultObj.put("status", "success");
					resultObj.put("msg",
							"Serial number and side already exists in the database. Please use a different serial number and side.");
				} else {

					// The fourteen placeholders follow the column list in order, and the setString
					// calls below use indexes 1 to 14 in that same order.
					String sql = "INSERT INTO dispenser (station_name, serial_number, side, trigger_tag, trigger_value, status, start_pressesure, end_pressure, tempreture, total, quantity, unit_price, broker_ip_address, unit_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,?)";
					PreparedStatement statement = connection.prepareStatement(sql);

					// A missing key makes getString throw JSONException, which is not an
					// SQLException, so it fails at once without a retry.
					statement.setString(1, encrypt(json.getString("station_name")));
					statement.setString(2, encrypt(json.getString("serial_number")));
					statement.setString(3, encrypt(json.getString("side")));
					statement.setString(4, encrypt(json.getString("trigger_tag")));
					statement.setString(5, encrypt(json.getString("trigger_value")));
					statement.setString(6, encrypt(json.getString("status")));
					statement.setString(7, encrypt(json.getString("start_pressesure")));
					statement.setString(8, encrypt(json.getString("end_pressure")));
					statement.setString(9, encrypt(json.getString("tempreture")));
					statement.setString(10, encrypt(json.getString("total")));
					statement.setString(11, encrypt(json.getString("quantity")));
					statement.setString(12, encrypt(json.getString("unit_price")));
					statement.setString(13, encrypt(json.getString("broker_ip_address")));
					statement.setString(14, encrypt(json.getString("unit_id")));

					statement.executeUpdate();
					statement.close();
					resultObj.put("status", "success");
					resultObj.put("msg", "Dispenser trigger setting saved successfully.");
					logger.info("Saved dispenser trigger setting successfully.");
					FileBasedLogger.info("Audit", "Saved dispenser trigger setting successfully.", user);
					// The return leaves the loop; the finally block still closes this attempt's
					// connection.
					return resultObj;
        }
			} catch (Exception e) {
				e.printStackTrace();
                // Gives up unless the error is an SQLException with code 5 and attempts remain.
                // Example: busy on attempts 0 to 3 means sleeping and looping, and busy on attempt
                // 4 (RETRY_COUNT - 1) means failing and breaking.
                if (!(e instanceof SQLException) || ((SQLException) e).getErrorCode() != SQLITE_BUSY
                        || attempt == RETRY_COUNT - 1) {
					resultObj.put("status", "fail");
					resultObj.put("msg", "Failed to save Dispenser Trigger setting. Please try again.");
					logger.error("Error occurred while inserting Dispenser Trigger data : " + e);
					FileBasedLogger.error("Audit", "Error occurred while inserting Dispenser Trigger data : " + e,
							user);
					break;
				}
                try {
                    // Wait a while before retrying
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag that sleep cleared so callers can still see it;
                    // the loop then goes on to its next attempt.
                    Thread.currentThread().interrupt();
                }
            } finally {
				// Closing in finally means each retry starts with a fresh connection and none is
				// left open after return or break.
				SQLiteConnector.closeConnection(connection);
			}
        }
        return resultObj;
	}

	/**
	 * The first parameter is matched against the serial_number column, whatever its name says.
	 * COUNT(*) always yields one row, so count is 0 only when no record has that pair.
	 */
	private boolean checkSerialNumberExists(String station_name, String side, Connection connection)
			throws SQLException {
		String sql = "SELECT COUNT(*) AS count FROM dispenser WHERE serial_number = ? AND side = ?";
		PreparedStatement statement = connection.prepareStatement(sql);
		statement.setString(1, station_name);
		statement.setString(2, side);
		ResultSet resultSet = statement.executeQuery();
		int count = 0;
		if (resultSet.next()) {
			count = resultSet.getInt("count");
		}
		resultSet.close();
		statement.close();
		return count > 0;
	}

	// Method to check if a serial number already exists in the database for a
// different record
	private boolean checkSerialNumberExists1(String serial_number, String side, int currentId, Connection connection)
			throws SQLException {
		// Prepare SQL query to check if serial number and side exist for a different
// record ID
		String sql = "SELECT COUNT(*) AS count FROM dispenser WHERE serial_number = ? AND side = ? AND id != ?";
		PreparedStatement statement = connection.prepareStatement(sql);
		statement.setString(1, serial_number);
		statement.setString(2, side);
		// Excluding the record's own id lets an update keep its current serial number and side.
		// Example: row 7 holds S/A and is updated to S/A again; only row 7 matches, it is
		// excluded, the count is 0 and the update goes ahead.
		statement.setInt(3, currentId);
		ResultSet resultSet = statement.executeQuery();
		int count = 0;
		if (resultSet.next()) {
			count = resultSet.getInt("count");
		}
		resultSet.close();
		statement.close();
		return count > 0; // Return true if serial number exists for a different record, false otherwise
	}

	/**
	 * Follows the same retry pattern as insert, but a duplicate pair or an unknown id returns fail
	 * directly from inside the loop.
	 */
	public JSONObject updateDispenserData(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = null;
			try {
				connection = SQLiteConnector.getConnection();
				// The id arrives as a string, matching how the JSON read emits it: "12" parses to
				// 12, while "abc" throws NumberFormatException, which fails at once because it is
				// not an SQLException.
				int id = Integer.parseInt(json.getString("id"));
				String serial_number = encrypt(json.getString("serial_number"));
				String side = encrypt(json.getString("side"));

				// Check if the serial number and side already exist for a different record ID
              boolean serialNumberExists = checkSerialNumberExists1(serial_number, side, id, connection);

              if (serialNumberExists) {
					resultObj.put("status", "fail");
					resultObj.put("msg",
							"Serial number and side already exist in the database. Please use a different serial number and side.");
					return resultObj;
              } else {

					String station_name = encrypt(json.getString("station_name"));
					String trigger_tag = encrypt(json.getString("trigger_tag"));
					String parsedValue = encrypt(json.getString("trigger_value"));
					String status = encrypt(json.getString("status"));
					String start_pressure = encrypt(json.getString("start_pressesure"));
					String end_pressure = encrypt(json.getString("end_pressure"));
					String temperature = encrypt(json.getString("tempreture"));
					String total = encrypt(json.getString("total"));
					String quantity = encrypt(json.getString("quantity"));
					String unit_price = encrypt(json.getString("unit_price"));
					String broker_ip_address = encrypt(json.getString("broker_ip_address"));
					String unit_id = encrypt(json.getString("unit_id"));

					// Placeholder order differs from the insert: serial_number and side are 13 and
					// 14 and the WHERE id is 15, and the setter indexes below follow this order.
					String sql = "UPDATE dispenser SET station_name = ?, trigger_tag = ?, trigger_value = ?, status = ?, start_pressesure = ?, end_pressure = ?, tempreture = ?, total = ?, quantity = ?, unit_price = ?, broker_ip_address = ?, unit_id = ?, serial_number = ?, side = ? WHERE id = ?";

					PreparedStatement statement = connection.prepareStatement(sql);
					statement.setString(1, station_name);
					statement.setString(2, trigger_tag);
					statement.setString(3, parsedValue);
					statement.setString(4, status);
					statement.setString(5, start_pressure);
					statement.setString(6, end_pressure);
					statement.setString(7, temperature);
					statement.setString(8, total);
					statement.setString(9, quantity);
					statement.setString(10, unit_price);
					statement.setString(11, broker_ip_address);
					statement.setString(12, unit_id);
					statement.setString(13, serial_number);
					statement.setString(14, side);
					statement.setInt(15, id);

					// Zero affected rows means no record has that id, because the duplicate check
					// does not confirm the id exists.
					if (statement.executeUpdate() == 0) {
						statement.close();
						resultObj.put("status", "fail");
						resultObj.put("msg", "Failed to update dispenser trigger setting.");
						return resultObj;
					}
					statement.close();
					resultObj.put("status", "success");
					resultObj.put("msg", "Dispenser Trigger setting has been updated successfully.");
					logger.info("Updated dispenser trigger setting successfully.");
					FileBasedLogger.info("Audit", "Updated dispenser trigger setting successfully.", user);
					return resultObj;

              }
			} catch (Exception e) {
				e.printStackTrace();
                if (!(e instanceof SQLException) || ((SQLException) e).getErrorCode() != SQLITE_BUSY
                        || attempt == RETRY_COUNT - 1) {
					logger.error("Error occurred while updating Dispenser Trigger data : " + e);
					FileBasedLogger.error("Audit", "Error occurred while updating Dispenser Trigger data : " + e, user);
					resultObj.put("status", "fail");
					resultObj.put("msg", "Failed to update dispenser trigger setting.");
					break;
				}
                try {
                    // Wait a while before retrying
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            } finally {
				SQLiteConnector.closeConnection(connection);
			}
        }
        return resultObj;
	}

	/**
	 * Single attempt with no busy retry; any failure, including a non-numeric id, lands in the
	 * catch and yields status fail.
	 */
	public JSONObject deleteDispenserData(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();

			// Extract the ID from the JSON
			int id = Integer.parseInt(json.getString("id"));

			// SQL query to delete the record with the given ID
			String sql = "DELETE FROM dispenser WHERE id = ?";

			// Prepare the delete statement
			PreparedStatement pstmt = connection.prepareStatement(sql);
			// Deleting by primary key affects at most one row, so rowsAffected is 0 or 1.
			pstmt.setInt(1, id);

			// Execute the delete statement
			int rowsAffected = pstmt.executeUpdate();

			// Check if any row was affected, indicating a successful delete
			if (rowsAffected > 0) {
				resultObj.put("msg", "Dispenser Trigger setting deleted successfully.");
				resultObj.put("status", "success");
				logger.info("Deleted dispenser trigger setting successfully.");
				FileBasedLogger.info("Audit", "Dispenser Trigger setting deleted successfully.", user);
			} else {
				// Zero rows is reported as fail and logged at info level, not treated as an
				// exception.
				resultObj.put("status", "fail");
				resultObj.put("msg", "Error occurred while deleting Dispenser Trigger setting or ID not found.");
				logger.info("Error while deleting dispenser trigger setting.");
				FileBasedLogger.info("Audit",
						"Error occurred while deleting Dispenser Trigger setting or ID not found.", user);
			}

			pstmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error occurred while deleting Dispenser Trigger setting: " + e);
			FileBasedLogger.error("Audit", "Error occurred while deleting Dispenser Trigger setting: " + e, user);
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to delete Dispenser Trigger setting.");
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}

	/**
	 * Reads every row in one attempt and returns them under "result" in a JSON array.
	 */
	public JSONObject getAllDispenserData(JSONObject json, String user) {
		JSONObject resultObj = new JSONObject();
		// The connection is taken before the try, so the finally block that closes it covers
		// everything inside the try.
		Connection connection = SQLiteConnector.getConnection();
		try {
			String sql = "SELECT * FROM dispenser";
			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(sql);
			JSONArray dispenserDataArray = new JSONArray();
            while (resultSet.next()) {
				JSONObject jsonData = new JSONObject();
				int id = resultSet.getInt("id");

				// The id is emitted as a string because update and delete read it back with
				// getString and parse it.
				jsonData.put("id", String.valueOf(id));

				String station_name = resultSet.getString("station_name");
				// Each column is decrypted on its own, and the JSON keys reuse the column names so
				// the objects can be fed straight back into insert or update.
				jsonData.put("station_name", decrypt(station_name));

				String serial_number = resultSet.getString("serial_number");
				jsonData.put("serial_number", decrypt(serial_number));

				String side = resultSet.getString("side");
				jsonData.put("side", decrypt(side));

				String trigger_tag = resultSet.getString("trigger_tag");
				jsonData.put("trigger_tag", decrypt(trigger_tag));

				String stringValue = resultSet.getString("trigger_value");
				jsonData.put("trigger_value", decrypt(stringValue));

				String status = resultSet.getString("status");
				jsonData.put("status", decrypt(status));

				String start_pressesure = resultSet.getString("start_pressesure");
				jsonData.put("start_pressesure", decrypt(start_pressesure));

				String end_pressure = resultSet.getString("end_pressure");
				jsonData.put("end_pressure", decrypt(end_pressure));

				String tempreture = resultSet.getString("tempreture");
				jsonData.put("tempreture", decrypt(tempreture));

				String total = resultSet.getString("total");
				jsonData.put("total", decrypt(total));

				String quantity = resultSet.getString("quantity");
				jsonData.put("quantity", decrypt(quantity));

				String unit_price = resultSet.getString("unit_price");
				jsonData.put("unit_price", decrypt(unit_price));

				String broker_ip_address = resultSet.getString("broker_ip_address");
				jsonData.put("broker_ip_address", decrypt(broker_ip_address));

				String unit_id = resultSet.getString("unit_id");
				jsonData.put("unit_id", decrypt(unit_id));

				dispenserDataArray.put(jsonData);
			}
            resultSet.close();
			statement.close();
			// This inner try lets a failure while building the success result be logged without
			// reaching the outer handler that would set status fail.
			try {
				resultObj.put("status", "success");
				resultObj.put("msg", "Successfully retrieved all Dispenser Trigger settings.");
				resultObj.put("result", dispenserDataArray);
				logger.info("All dispenser trigger setting fetched successfully.");
				FileBasedLogger.info("Audit", "All dispenser trigger setting fetched successfully.", user);
			} catch (Exception e) {
				logger.error("Error occurred while fetching Dispensor Trigger setting : " + e);
				FileBasedLogger.info("Audit", "Error occurred while fetching Dispensor Trigger setting : " + e, user);
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				resultObj.put("status", "fail");
				resultObj.put("msg", "Failed to retrieve Dispenser data.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return resultObj;
	}

	/**
	 * Produces Dispensor objects with the same busy-retry pattern as insert; a successful read
	 * returns from inside the loop.
	 */
	public ArrayList<Dispensor> getAllDispenserData() {
		ArrayList<Dispensor> dispList = new ArrayList<>();
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = SQLiteConnector.getConnection();
            // Emptying the list at the start of each attempt keeps rows read before a busy error
            // from being duplicated when the next attempt reads them again.
            dispList.clear();
			try {
				String sql = "SELECT * FROM dispenser";
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(sql);
                while (resultSet.next()) {
					Dispensor disp = new Dispensor();

					String station_name = resultSet.getString("station_name");
					// Setters receive decrypted values; the id column is read by SELECT * but not
					// copied into the object.
					disp.setStation_name(decrypt(station_name));

					String serial_number = resultSet.getString("serial_number");
					disp.setSerial_number(decrypt(serial_number));

					String side = resultSet.getString("side");
					disp.setSide(decrypt(side));

					String trigger_tag = resultSet.getString("trigger_tag");
					disp.setTrigger_tag(decrypt(trigger_tag));

					String trigger_value = resultSet.getString("trigger_value");
					disp.setTrigger_value(decrypt(trigger_value));

					String status = resultSet.getString("status");
					disp.setStatus(decrypt(status));

					String start_pressesure = resultSet.getString("start_pressesure");
					disp.setStart_pressesure(decrypt(start_pressesure));

					String end_pressure = resultSet.getString("end_pressure");
					disp.setEnd_pressure(decrypt(end_pressure));

					String tempreture = resultSet.getString("tempreture");
					disp.setTempreture(decrypt(tempreture));

					String total = resultSet.getString("total");
					disp.setTotal(decrypt(total));

					String quantity = resultSet.getString("quantity");
					disp.setQuantity(decrypt(quantity));

					String unit_price = resultSet.getString("unit_price");
					disp.setUnit_price(decrypt(unit_price));

					String broker_ip_address = resultSet.getString("broker_ip_address");
					disp.setBroker_ip_address(decrypt(broker_ip_address));

					String unit_id = resultSet.getString("unit_id");
					disp.setUnit_id(decrypt(unit_id));

					dispList.add(disp);
				}
                resultSet.close();
				statement.close();
				return dispList;
			} catch (Exception e) {
				e.printStackTrace();
                // The same give-up rule as insert: only a busy SQLException before the last
                // attempt leads to a sleep and another pass.
                if (!(e instanceof SQLException) || ((SQLException) e).getErrorCode() != SQLITE_BUSY
                        || attempt == RETRY_COUNT - 1) {
					e.printStackTrace();
					logger.error("Error while get all dispenser data : " + e);
					FileBasedLogger.error("Application", "Error while get all dispenser data : " + e, "system");
					break;
				}
                try {
                    // Wait a while before retrying
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            } finally {
				SQLiteConnector.closeConnection(connection);
			}
        }
        // Reached only after a break, and it returns the list as it stood when the error hit,
        // which holds any rows added before it.
        return dispList;
	}

}
