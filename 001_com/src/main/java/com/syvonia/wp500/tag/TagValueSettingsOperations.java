/*
 * Stores tags, each a tag name mapped to a pv_address, in an SQLite table named tag, with both
 * columns passed through the inherited encrypt before writing and through decrypt after reading.
 * One shared instance, obtained through getInstance, creates the table when it is first built.
 * Each public method then opens its own connection from SQLiteConnector and closes it in a finally
 * block. Outcomes come back as a JSONObject with "status" and "msg" keys rather than as thrown
 * exceptions. Lookups compare encrypt(tagName) with stored values, so a row is found only when
 * encrypt gives the same text for the same name each time.
 */
package com.syvonia.wp500.tag;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagValueSettingsOperations extends Security {
	private static Logger logger = Logger.getLogger(TagValueSettingsOperations.class);
	private static TagValueSettingsOperations instance = null;
	/**
	 * SQLite's busy result code, reported when another connection holds the database lock; every
	 * retry loop compares getErrorCode() against it.
	 */
	private static final int SQLITE_BUSY = 5; // SQLITE_BUSY error code
	/**
	 * Counts total attempts, not extra ones: a database that stays busy costs 4 sleeps of 10 s, so
	 * 40 s in all, because no sleep follows the last attempt.
	 */
	private static final int RETRY_COUNT = 5;
	private static final int RETRY_DELAY = 10000; // 10 seconds in milliseconds

	// Private constructor; makes sure the tag table exists
	private TagValueSettingsOperations() {
		// Building the instance creates the table, so the first getInstance call has the table in
		// place before any query runs.
		createTagTable();
	}

	// Public method to provide access to the singleton instance
	public static TagValueSettingsOperations getInstance() {
		// The instance is created lazily, on the first call.
		if (instance == null) {
			instance = new TagValueSettingsOperations();
		}
		return instance;
	}

	public void createTagTable() {
		// Each pass opens and closes its own connection; CREATE TABLE IF NOT EXISTS leaves an
		// existing table untouched.
		for (int i = 0; i < RETRY_COUNT; i++) {
			Connection connection = SQLiteConnector.getConnection();
			try {
				Statement statement = connection.createStatement();
				String sql = "CREATE TABLE IF NOT EXISTS tag (tag_name TEXT PRIMARY KEY, pv_address TEXT)";
				statement.execute(sql);
				statement.close();
			} catch (SQLException e) {
				// A busy error on any pass but the last sleeps and tries again; any other error,
				// or busy on the last pass, is logged and ends the loop.
				if (e.getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ex) {
						// Restores the interrupt flag so code further up can still see the
						// interruption; the loop itself carries on.
						Thread.currentThread().interrupt();
					}
				} else {
					logger.error("Error while creating tag table : " + e);
					FileBasedLogger.error("Application", "Error while creating tag table : " + e, "system");
					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
	}

	/**
	 * Expects string keys "tag_name" and "pv_address". A missing key makes getString throw
	 * JSONException, which is not an SQLException, so the method returns Fail at once without
	 * retrying.
	 */
	public JSONObject insertTag(JSONObject tag, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();

		// Retry loop for inserting the tag
		for (int i = 0; i < RETRY_COUNT; i++) {
			Connection connection = null;
			PreparedStatement statement = null;

			try {
				connection = SQLiteConnector.getConnection();

				String tagName = tag.getString("tag_name");
				String pvAddress = tag.getString("pv_address");

				// Check if the tag already exists
				if (isTagExists(connection, tagName)) {
					// A duplicate name returns Fail without writing; the return still passes
					// through finally, so the connection is closed.
					resultObj.put("status", "Fail");
					resultObj.put("msg", "Tag with the same name already exists.");
					logger.info("Got Tag with the same name already exists. ");
					FileBasedLogger.info("Application", "Got Tag with the same name already exists. ", user);
					return resultObj;
				}

				String sql = "INSERT INTO tag (tag_name, pv_address) VALUES (?, ?)";
				statement = connection.prepareStatement(sql);
				// Both values are stored encrypted, and every lookup encrypts the name the same
				// way before comparing.
				statement.setString(1, encrypt(tagName));
				statement.setString(2, encrypt(pvAddress));

				statement.executeUpdate();

				resultObj.put("msg", "Tag inserted successfully.");
				resultObj.put("status", "Success");

				// Exit the retry loop if successful
				break;
			} catch (Exception e) {
				logger.error("Error occurred while inserting tag : " + e);
				FileBasedLogger.error("Application", "Error occurred while inserting tag : " + e, user);

				resultObj.put("status", "Fail");
				resultObj.put("msg", "Failed to insert tag.");
				e.printStackTrace();

				// Check for SQLITE_BUSY error
				if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY
						&& i != RETRY_COUNT - 1) {
					// Retry after delay
					try {
						// Only a busy SQLException before the last attempt reaches this sleep;
						// once the loop runs out, the Fail result set in the catch is what
						// returns.
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				} else {
					logger.error("Error occurred while inserting tag : " + e);
					FileBasedLogger.error("Application", "Error occurred while inserting tag : " + e, user);
					resultObj.put("status", "Fail");
					resultObj.put("msg", "Failed to insert tag.");
					break;
				}
			} finally {
				// The finally block runs on break and on return, so each attempt's connection is
				// closed whichever way it ends.
				SQLiteConnector.closeConnection(connection);
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						e.printStackTrace();
						logger.error("Error while inserting tag : " + e);
						FileBasedLogger.error("Application", "Error occurred while inserting tag : " + e, user);
					}
				}
			}

		}
		return resultObj;
	}

	/**
	 * Runs on the caller's connection and leaves it open, so insertTag and saveBulkTags can reuse
	 * it. Its SQLException propagates to the caller, which decides whether to retry.
	 */
	private boolean isTagExists(Connection connection, String tagName) throws SQLException {
		// SQL query to count the number of tags with the given name
		String sql = "SELECT COUNT(*) FROM tag WHERE tag_name = ?";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, encrypt(tagName));

			try (ResultSet resultSet = statement.executeQuery()) {
				// COUNT(*) always yields exactly one row, so one next() reaches it; because
				// tag_name is the primary key, the count is 0 or 1.
				resultSet.next();
				int count = resultSet.getInt(1);

				// If count is greater than 0, the tag exists
				return count > 0;
			}
		}
	}

	/**
	 * Changes only pv_address for an existing name. When no row matches, rowsAffected is 0 and the
	 * result is Fail with a not-found message, and the loop still ends because that is not an
	 * error.
	 */
	public JSONObject updateTag(String tagName, String newPvAddress, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();

		for (int i = 0; i < RETRY_COUNT; i++) {
			Connection connection = null;

			try {
				connection = SQLiteConnector.getConnection();

				String sql = "UPDATE tag SET pv_address = ? WHERE tag_name = ?";
				PreparedStatement statement = connection.prepareStatement(sql);
				statement.setString(1, encrypt(newPvAddress));
				statement.setString(2, encrypt(tagName));

				int rowsAffected = statement.executeUpdate();
				statement.close();

				if (rowsAffected > 0) {
					resultObj.put("msg", "Tag updated successfully.");
					resultObj.put("status", "Success");
					logger.info("Updated tag Successfully.");
					FileBasedLogger.info("Application", "Updated tag Successfully.", user);
				} else {
					resultObj.put("msg", "No tag found for the given tag_name.");
					resultObj.put("status", "Fail");
					logger.info("Not found any tag for the given tag_name.");
					FileBasedLogger.info("Application", "Not found any tag for the given tag_name.", user);
				}

				// Exit the retry loop if successful
				break;
			} catch (Exception e) {

				// Check for SQLITE_BUSY error
				if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY
						&& i != RETRY_COUNT - 1) {
					// Retry after delay
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				} else {
					logger.error("Error occurred while updating tag : " + e);
					FileBasedLogger.error("Application", "Error occurred while updating tag : " + e, user);
					resultObj.put("status", "Fail");
					resultObj.put("msg", "Failed to update tag.");
					e.printStackTrace();
					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
		return resultObj;
	}

	/**
	 * Makes a single attempt: any exception, including a busy database, is reported as Fail. A
	 * name that matches no row also gives Fail.
	 */
	public JSONObject deleteTag(String tagName, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		Connection connection = null;

		try {
			connection = SQLiteConnector.getConnection();

			String sql = "DELETE FROM tag WHERE tag_name = ?";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, encrypt(tagName));

			int rowsAffected = statement.executeUpdate();
			statement.close();

			if (rowsAffected > 0) {
				resultObj.put("msg", "Tag deleted successfully.");
				resultObj.put("status", "Success");
				logger.info("Deleted Tag successfully.");
				FileBasedLogger.info("Application", "Deleted Tag successfully.", user);
			} else {
				resultObj.put("msg", "No tag found for the given tag name.");
				resultObj.put("status", "Fail");
				logger.info("Not found any tag for the given tag name.");
				FileBasedLogger.info("Application", "Not found any tag for the given tag name.", user);
			}
		} catch (Exception e) {
			logger.error("Error occurred while deleting tag : " + e);
			FileBasedLogger.error("Application", "Error occurred while deleting tag : " + e, user);

			resultObj.put("status", "Fail");
			resultObj.put("msg", "Failed to delete tag.");
		} finally {
			SQLiteConnector.closeConnection(connection);
		}

		return resultObj;
	}

	/**
	 * On success "data" holds one object per row with the decrypted tag_name and pv_address. The
	 * query has no ORDER BY, so the order is whatever SQLite returns.
	 */
	public JSONObject getAllTags(String user) throws JSONException {
		JSONObject resultObj = new JSONObject();

		// Retry loop for fetching all tags
		for (int i = 0; i < RETRY_COUNT; i++) {
			// A fresh array is made on each attempt, so rows read before a busy error are not
			// counted twice when the pass is repeated.
			JSONArray tagsArray = new JSONArray();
			Connection connection = null;

			try {
				connection = SQLiteConnector.getConnection();

				String sql = "SELECT * FROM tag";
				PreparedStatement statement = connection.prepareStatement(sql);
				ResultSet resultSet = statement.executeQuery();

				while (resultSet.next()) {
					JSONObject tag = new JSONObject();

					tag.put("tag_name", decrypt(resultSet.getString("tag_name")));
					tag.put("pv_address", decrypt(resultSet.getString("pv_address")));

					tagsArray.put(tag);
				}

				resultObj.put("data", tagsArray);
				resultObj.put("status", "Success");
				resultObj.put("msg", "Successfully fetched tags.");

				resultSet.close();
				statement.close();

				// Exit the retry loop if successful
				break;
			} catch (SQLException | JSONException e) {
				e.printStackTrace();

				// Check for SQLITE_BUSY error
				if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY
						&& i != RETRY_COUNT - 1) {
					// Retry after delay
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				} else {
					e.printStackTrace();
					// On final failure "data" still holds whatever rows this pass read before the
					// error, which may be none.
					resultObj.put("data", tagsArray);
					resultObj.put("status", "Fail");
					resultObj.put("msg", "Failed to fetch tags.");

					logger.error("Error occurred while fetching tags: " + e);
					FileBasedLogger.error("Application", "Error occurred while fetching tags: " + e, user);
					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}

		}
		return resultObj;
	}

	/**
	 * Inserts or updates each entry of data's "bulk_data" array, of the form
	 * {"bulk_data":[{"tag_name":..,"pv_address":..},..]}. Each entry is checked with isTagExists
	 * and then goes to the private updateTag or insertTag, all on one shared connection.
	 */
	public JSONObject saveBulkTags(JSONObject data, String user) throws JSONException {
	    JSONObject resultObj = new JSONObject();

	    // Retry loop for saving bulk tags
	    for (int i = 0; i < RETRY_COUNT; i++) {
	        Connection connection = null;

	        try {
	            connection = SQLiteConnector.getConnection();

	            // Without "bulk_data", the request is reported as "fail".
	            if (data.has("bulk_data")) {
	                JSONArray bulk_data = data.getJSONArray("bulk_data");
	                int failedCount = 0;

	                for (int j = 0; j < bulk_data.length(); j++) {
	                    // Errors are caught per entry, so one bad entry is logged and skipped
	                    // while the rest are still saved. A busy error ends this pass and
	                    // triggers the outer retry.
	                    try {

	                        JSONObject tag = bulk_data.getJSONObject(j);
	                        String tagName = tag.getString("tag_name");
	                        String pvAddress = tag.getString("pv_address");

	                        if (isTagExists(connection, tagName)) {
	                            // Update tag if it exists
	                            updateTag(connection, tagName, pvAddress);
	                        } else {
	                            // Insert tag if it does not exist
	                            insertTag(connection, tagName, pvAddress);
	                        }
	                    } catch (JSONException e) {
	                        logger.error("Error occurred while processing JSON data : ", e);
	                        FileBasedLogger.error("Application",
	                                "Error occurred while inserting bulk tag : " + e, user);
	                    } catch (SQLException e) {
	                        // A busy error leaves the entry loop and reaches the outer catch,
	                        // which sleeps and starts the whole array again from entry 0.
	                        if (e.getErrorCode() == SQLITE_BUSY) {
	                            throw e;
	                        }
	                        logger.error("SQL error : ", e);
	                        FileBasedLogger.error("Application",
	                                "Error occurred while inserting bulk tag : " + e, user);
	                        // Only non-busy SQL errors are counted; JSON and other errors are
	                        // logged and skipped without counting. With 3 entries where one lacks
	                        // pv_address, the result is still "success"; one SQL error gives
	                        // "Failed to insert/update 1 bulk data entries."
	                        failedCount++;
	                    } catch (Exception e) {
	                        logger.error("Unexpected error : ", e);
	                        FileBasedLogger.error("Application",
	                                "Error occurred while inserting bulk tag : " + e, user);
	                    }
	                }

	                if (failedCount > 0) {
	                    // Entries processed before and after the failure have already been
	                    // attempted, so "fail" here does not mean nothing was written.
	                    resultObj.put("status", "fail");
	                    resultObj.put("msg", "Failed to insert/update " + failedCount + " bulk data entries.");
	                    break;
	                }

	                // "success" is reported only when no entry failed with an SQL error above. Status
	                // values in this method are lower-case, unlike the other methods.
	                resultObj.put("status", "success");
	                resultObj.put("msg", "Successfully inserted/updated all bulk data.");
	                logger.info("Successfully inserted/updated all bulk data.");
	                FileBasedLogger.info("Audit", "Successfully inserted/updated all bulk data.",
	                		user);
	            } else {
	                // A request without "bulk_data" is not retried: the break below ends the loop
	                // after this branch.
	                resultObj.put("status", "fail");
	                resultObj.put("msg", "Failed to insert/update bulk data. ");
	            }
	            // Exit the retry loop if successful
	            break;
	        } catch (Exception e) {
	            e.printStackTrace();

	            // Check for SQLITE_BUSY error
	            if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY
	                    && i != RETRY_COUNT - 1) {
	                // Retry after delay
	                try {
	                    // Busy errors reach this sleep from two places: one thrown while getting
	                    // the connection, or one rethrown by the entry loop.
	                    Thread.sleep(RETRY_DELAY);
	                } catch (InterruptedException ex) {
	                    Thread.currentThread().interrupt();
	                }
	            } else {
	                logger.error("Failed to connect to the database : ", e);
	                FileBasedLogger.error("Application", "Error occurred while inserting bulk tag : " + e, user);
	                resultObj.put("status", "fail");
	                resultObj.put("msg", "Failed to insert/update bulk data. ");
	                break;
	            }
	        } finally {
	            SQLiteConnector.closeConnection(connection);
	        }

	    }

	    return resultObj;
	}

// Method to update a tag if it exists
	private void updateTag(Connection connection, String tagName, String pvAddress) throws SQLException {
		// Prepare SQL statement for updating the tag
		String sql = "UPDATE tag SET pv_address = ? WHERE tag_name = ?";
		// Uses the caller's connection and does not report zero matched rows to it, only logs
		// them. saveBulkTags calls it only after isTagExists has found the name.
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, encrypt(pvAddress));
			statement.setString(2, encrypt(tagName));

			// Execute the SQL update statement
			int rowsAffected = statement.executeUpdate();

			if (rowsAffected > 0) {
				logger.info("Tag updated successfully for tag name : " + tagName);
			} else {
				logger.info("No rows updated. Tag with the given tag_name not found.");
			}
		}
	}

	// Method to insert a new tag
	private void insertTag(Connection connection, String tagName, String pvAddress) throws SQLException {
		// Prepare SQL statement for inserting the new tag
		String sql = "INSERT INTO tag (tag_name, pv_address) VALUES (?, ?)";
		// Any SQLException, such as a primary-key clash, propagates to saveBulkTags, which counts
		// it as a failed entry or retries if the database is busy.
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, encrypt(tagName));
			statement.setString(2, encrypt(pvAddress));

			// Execute the SQL insert statement
			statement.executeUpdate();
		}
	}

}
