/*
 * Keeps MQTT broker settings in a SQLite table named mqtt and lists certificate file names from a
 * fixed folder. Each column value is passed through the inherited encrypt before it is written and
 * through decrypt after it is read, so every lookup by broker address encrypts its argument and
 * compares it with the stored text. Most methods open a fresh SQLiteConnector connection for each
 * attempt and close it in finally or try-with-resources, and most of them retry when SQLite
 * reports the busy code. Methods that face users return a JSONObject with status and msg keys,
 * plus result for listings, and write audit entries through FileBasedLogger tagged with the
 * calling user.
 */
package com.syvonia.wp500.mqttSettings;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No encrypt or decrypt methods are declared here, so every call to them below resolves through
 * the Security superclass.
 */
public class MQTT_opertions extends Security {
	
	private Logger logger = Logger.getLogger(MQTT_opertions.class);
	
	/**
	 * Holds the object that getInstance creates lazily; the public constructor can still build
	 * separate objects, and each of those reruns createMqttTable.
	 */
	private static MQTT_opertions instance = null;
	
	/**
	 * The directory scanned by getCrtCertificatesFromfolers; only bare file names from it are
	 * returned, never full paths.
	 */
	private static final String FOLDERPATH="/usr/bin/crt_files";

	/**
	 * Compared with SQLException.getErrorCode to tell SQLite's busy condition apart from other
	 * failures; only this code earns another attempt, and any other code ends the retry loop.
	 */
	private static final int SQLITE_BUSY = 5;

	/**
	 * A count of total attempts, not of extra retries: with 5, a busy database is tried at most 5
	 * times and slept on at most 4 times, because the last attempt always goes to the error
	 * branch.
	 */
	private static final int RETRY_COUNT = 5;

	/**
	 * The pause in milliseconds between attempts; four sleeps of 10000 ms mean a caller can block
	 * for about 40 seconds before it sees a busy failure.
	 */
	private static final int RETRY_DELAY = 10000; // 10 seconds

	public MQTT_opertions() {
		// Creating the table here means any method on a new object can expect the mqtt table to
		// exist, unless that creation failed and was only logged.
		createMqttTable();
	}

	public static MQTT_opertions getInstance() {
		if (instance == null) {
			instance = new MQTT_opertions();
		}
		return instance;
	}

	/**
	 * Ensures the mqtt table exists, using one connection that is closed in finally.
	 */
	public void createMqttTable() {
		Connection connection = SQLiteConnector.getConnection();
		try {
			Statement statement = connection.createStatement();
			// All columns are TEXT because they hold encrypted strings, the port included. UNIQUE
			// on broker_ip_address allows at most one row per stored address, which the single-row
			// lookups by address rely on. IF NOT EXISTS makes repeated construction harmless, but
			// it never alters an existing table, so column changes made here do not reach
			// databases that already have one.
			String sql = "CREATE TABLE IF NOT EXISTS mqtt (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "broker_ip_address TEXT UNIQUE, " + "port_number TEXT, " + "username TEXT, " + "password TEXT, "
					+ "subscribe_topic TEXT, " + "publish_topic TEXT, " + "prefix TEXT, " + "file_type TEXT, "
					+ "file_name TEXT, " + "enable TEXT, " + "publishing_format TEXT, " + "time_format TEXT, "
					+ "client_id TEXT" + ")";

			statement.execute(sql);
			statement.close();

			logger.info("creating mqtt table : ");

		} catch (SQLException e) {
			// The failure is logged at debug level and swallowed, so construction still completes
			// without the table.
			logger.debug("Error while creating mqtt table : " + e);
			e.printStackTrace();
		} finally {
			// Close the connection
			SQLiteConnector.closeConnection(connection);
		}
	}

	/**
	 * Inserts one settings row from the request JSON after checking that the prefix is not already
	 * taken. A required key missing from the JSON throws JSONException, which is not caught here
	 * and leaves the method on the first attempt, with finally still closing the connection.
	 */
	public JSONObject insertMqttData(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		for (int retry = 0; retry < RETRY_COUNT; retry++) {
			Connection connection = null;
			try {
				connection = SQLiteConnector.getConnection();
				
				//check for duplicates
				String prefixToInsert = json.getString("prefix");
				
				// client_id is optional; when it is absent, an empty string is encrypted and
				// stored instead.
				String client_id = "";
				if(json.has("client_id"))
					client_id = json.getString("client_id");
				
				String checkDuplicateSql = "SELECT COUNT(*) as count FROM mqtt WHERE prefix = ?";
				PreparedStatement checkDuplicateStmt = connection.prepareStatement(checkDuplicateSql);
				// The prefix is compared in encrypted form, so a match is found only when encrypt
				// gives the same output each time for the same input.
				checkDuplicateStmt.setString(1, encrypt(prefixToInsert));

				ResultSet resultSet = checkDuplicateStmt.executeQuery();
				int rowCount = resultSet.getInt("count");
				checkDuplicateStmt.close();
				// An existing row with the same prefix gives status fail, and no insert is done.
				if (rowCount > 0) {
					// If the prefix already exists, return a message
					// indicating the duplication
					
					resultObj.put("status", "fail");
					resultObj.put("msg", "Prefix already exists in the database : " + prefixToInsert);
				} else {
					String sql = "INSERT INTO mqtt (broker_ip_address, port_number, username, password, subscribe_topic, publish_topic, prefix, "
								+ "file_type, file_name, enable, publishing_format, time_format, client_id) "
								+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

					 PreparedStatement statement = connection.prepareStatement(sql);
				        statement.setString(1, encrypt(json.getString("broker_ip_address")));
				        // The port is read as a number and stored as its decimal text, for example
				        // 1883 becomes "1883" before encryption; both getAllMqttData methods turn
				        // it back with Integer.parseInt.
				        statement.setString(2, encrypt(String.valueOf(json.getInt("port_number"))));
				        statement.setString(3, encrypt(json.getString("username")));
				        statement.setString(4, encrypt(json.getString("password")));
				        statement.setString(5, encrypt(json.getString("subscribe_topic")));
				        statement.setString(6, encrypt(json.getString("publish_topic")));
				        statement.setString(7, encrypt(json.getString("prefix")));
				        // file_type is optional on insert and defaults to an encrypted empty
				        // string, while file_name on the next line is required.
				        statement.setString(8,  json.has("file_type") ? encrypt(json.getString("file_type")) : encrypt("") );
				        statement.setString(9, encrypt(json.getString("file_name")));
				        statement.setString(10, encrypt(json.getString("enable")));
				        statement.setString(11, encrypt(json.getString("publishing_format")));
				        statement.setString(12, encrypt(json.getString("time_format")));
				        statement.setString(13, encrypt(client_id));
	
				        // A second row whose encrypted broker address equals an existing one
				        // breaks the UNIQUE column; that error is not the busy code, so it ends in
				        // the generic fail result.
				        statement.executeUpdate();
				        statement.close();

					logger.info("MQTT server setting has been saved successfully.");
					FileBasedLogger.info("Audit", "MQTT server setting has been saved successfully.", user);

					resultObj.put("msg", "MQTT server setting has been saved successfully.");
					resultObj.put("status", "Success");
				}

				resultSet.close();

				// Returning from inside try still runs finally, so the connection is closed before
				// the caller receives the result.
				return resultObj;
			} catch (SQLException e) {
				e.printStackTrace();
				// A busy error retries only when this is not the last attempt, so the final
				// attempt always reports failure instead of sleeping.
				if (e.getErrorCode() == SQLITE_BUSY && retry != RETRY_COUNT - 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						// Restoring the interrupt flag makes each later Thread.sleep throw at
						// once, so the remaining attempts run without any pause.
						Thread.currentThread().interrupt();
					}
				} else {
					// Handle other SQLExceptions
					logger.error("Error while inserting mqtt details : " + e);
					FileBasedLogger.error("Audit", "Error while inserting mqtt details : " + e, user);

					resultObj.put("status", "fail");
					resultObj.put("msg", "Failed to insert MQTT server settings. Please check your input and try again.");
					// Leaving the loop here is the only way to reach the final return, which hands
					// back the fail result built just above.
					break;
				}
			} finally {
				// Close the connection
				SQLiteConnector.closeConnection(connection);
			}
		}

		return resultObj;

	}

	/**
	 * Overwrites every column of the row whose id matches, the prefix included. Unlike
	 * insertMqttData, it does not check for a duplicate prefix before writing.
	 */
	public JSONObject updateMqttData(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		for (int retry = 0; retry < RETRY_COUNT; retry++) {
			Connection connection = null;
			try {
				connection = SQLiteConnector.getConnection();
				
				String client_id = "";
				if(json.has("client_id"))
					client_id = json.getString("client_id");
				
				String sql = "UPDATE mqtt SET broker_ip_address = ?, port_number = ?, username = ?, password = ?, subscribe_topic = ?, publish_topic = ?, "
						+ "file_type = ?, enable = ?, file_name = ?, publishing_format = ?, time_format = ?, client_id = ? , prefix = ?" + "WHERE id = ?";

				 PreparedStatement statement = connection.prepareStatement(sql);
				
			        statement.setString(1, encrypt(json.getString("broker_ip_address")));
			        statement.setString(2, encrypt(String.valueOf(json.getInt("port_number"))));
			        statement.setString(3, encrypt(json.getString("username")));
			        statement.setString(4, encrypt(json.getString("password")));
			        statement.setString(5, encrypt(json.getString("subscribe_topic")));
			        statement.setString(6, encrypt(json.getString("publish_topic")));
			        // On update, file_type is required and file_name is optional, the reverse of
			        // insert.
			        statement.setString(7,  encrypt(json.getString("file_type")));
			        statement.setString(8, encrypt(json.getString("enable")));
			        statement.setString(9, json.has("file_name") ? encrypt(json.getString("file_name")) : encrypt(""));
			        statement.setString(10, encrypt(json.getString("publishing_format")));
			        statement.setString(11, encrypt(json.getString("time_format")));
			        statement.setString(12, encrypt(client_id));
			        statement.setString(13, encrypt(json.getString("prefix")));
			        // The id arrives as a string, for example "3" becomes 3, which matches the
			        // string ids emitted by getAllMqttData(JSONObject). A non-numeric id throws
			        // NumberFormatException, which is not caught.
			        statement.setInt(14, Integer.parseInt(json.getString("id")));
			        int rowsAffected = statement.executeUpdate();
	                statement.close();

				// Zero affected rows means no row has that id; the result is then status Fail,
				// with nothing written.
				if (rowsAffected > 0) {
					logger.info("Mqtt Data updated successfully.");
					FileBasedLogger.info("Audit", "Mqtt Data updated successfully.", user);

					resultObj.put("msg", "MQTT server settings have been successfully updated.");
					resultObj.put("status", "Success");
				} else {
					logger.info("No rows updated. Mqtt Data with the given prefix not found.");
					FileBasedLogger.info("Audit", "No rows updated. Mqtt Data with the given id not found.", user);

					resultObj.put("msg", "No Mqtt server settings found for the given prefix.");
					resultObj.put("status", "Fail");
				}

				return resultObj;
			} catch (SQLException e) {
				e.printStackTrace();
				if (e.getErrorCode() == SQLITE_BUSY && retry != RETRY_COUNT - 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
				} else {
					// Handle other SQLExceptions
					logger.error("Error while updating mqtt details : " + e);
					FileBasedLogger.error("Audit", "Error while updating mqtt details : " + e, user);

					resultObj.put("status", "fail");
					resultObj.put("msg", "Failed to update Mqtt server settings.");
					break;
				}
			} finally {
				// Close the connection
				SQLiteConnector.closeConnection(connection);
			}

		}

		return resultObj;

	}

	/**
	 * Deletes the row whose id is given in the request, or reports that none matched.
	 */
	public JSONObject deleteMqttData(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();

		for (int retry = 0; retry < RETRY_COUNT; retry++) {
			Connection connection = null;
			PreparedStatement pstmt = null;
			try {
				connection = SQLiteConnector.getConnection();
				
				// Without an id the result is Fail and the table is never touched, although a
				// connection has already been opened and is closed in finally.
				if (json.has("id")) {
					int prefixToDelete = Integer.parseInt(json.getString("id"));

					String sql = "DELETE FROM mqtt WHERE id = ?";
					 pstmt = connection.prepareStatement(sql);
					pstmt.setInt(1, prefixToDelete);
					int rowsAffected = pstmt.executeUpdate();

					if (rowsAffected > 0) {
						logger.info("Deleted MQTT server setting successfully.");
						FileBasedLogger.info("Audit", "Deleted MQTT server setting successfully.", user);
						resultObj.put("msg", "MQTT server setting deleted successfully.");
						resultObj.put("status", "Success");

					} else {
						// Data not found
						logger.info("id not found: " + prefixToDelete);
						FileBasedLogger.info("Audit", "id not found: " + prefixToDelete, user);
						resultObj.put("msg", "id data not found.");
						resultObj.put("status", "Fail");

					}

					// The loop ends after one attempt whether a row was found or not; only a busy
					// error loops again.
					break;
				} else {
					// "id" field not found in JSON
					resultObj.put("status", "Fail");
					resultObj.put("msg", "Prefix data not found in the request.");
					break;
				}
			} catch (SQLException e) {
				e.printStackTrace();
				if (e.getErrorCode() == SQLITE_BUSY && retry != RETRY_COUNT - 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
				} else {
					// Handle other SQLExceptions
					logger.error("Error while deleting MQTT details: " + e);
					FileBasedLogger.error("Audit", "Error while deleting MQTT details: " + e, user);
					// Status strings differ between methods ("Success", "success", "fail", "Fail",
					// "Error"), so callers that test status must match the exact text each method
					// uses.
					resultObj.put("status", "Error");
					resultObj.put("msg", "Failed to delete MQTT server settings.");
					break;
				}
			} finally {
				// Close the statement and connection
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				SQLiteConnector.closeConnection(connection);
			}
		}

		return resultObj;
	}

	/**
	 * Builds the JSON listing of all rows, decrypted, in a single attempt with no busy retry; the
	 * request JSON is read only for its user key.
	 */
	public JSONObject getAllMqttData(JSONObject json) throws JSONException {

		JSONObject resultObj = new JSONObject();
		Connection connection = null;
		try {
			connection = SQLiteConnector.getConnection();

			String sql = "SELECT * FROM mqtt";

			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(sql);
			JSONArray mqttDataArray = new JSONArray();

			while (resultSet.next()) {
				JSONObject jsonData = new JSONObject();
				
				// The id is sent as a string, for example 3 becomes "3", so a client can pass it
				// straight back to update or delete, which parse it from a string.
				String id = String.valueOf(resultSet.getInt("id"));
				jsonData.put("id", id);

				String broker_ip_address = resultSet.getString("broker_ip_address");
				jsonData.put("broker_ip_address", decrypt(broker_ip_address));

				String port_number = resultSet.getString("port_number");
				// This reverses the insert path: decrypt, then parse the port text back into an
				// int.
				jsonData.put("port_number", Integer.parseInt(decrypt(port_number)));

				String username = resultSet.getString("username");
				jsonData.put("username", decrypt(username));

				String password = resultSet.getString("password");
				jsonData.put("password", decrypt(password));

				String subscribe_topic = resultSet.getString("subscribe_topic");
				jsonData.put("subscribe_topic", decrypt(subscribe_topic));

				String publish_topic = resultSet.getString("publish_topic");
				jsonData.put("publish_topic", decrypt(publish_topic));

				String prefix = resultSet.getString("prefix");
				jsonData.put("prefix", decrypt(prefix));

				String file_type = resultSet.getString("file_type");
				jsonData.put("file_type", decrypt(file_type));

				String enable = resultSet.getString("enable");
				jsonData.put("enable", decrypt(enable));

				String file_name = resultSet.getString("file_name");
				jsonData.put("file_name", decrypt(file_name));

				String publishing_format = resultSet.getString("publishing_format");
				jsonData.put("publishing_format", decrypt(publishing_format));

				String time_format = resultSet.getString("time_format");
				jsonData.put("time_format", decrypt(time_format));
				
				String client_id = resultSet.getString("client_id");
				jsonData.put("client_id", decrypt(client_id));

				mqttDataArray.put(jsonData);
			}

			resultSet.close();
			statement.close();

			resultObj.put("status", "success");
			resultObj.put("msg", "Successfully fetched all MQTT server settings.");
			resultObj.put("result", mqttDataArray);

			// The request must carry a user key. Without it, the call ends in a JSONException,
			// because the catch block reads the same key again.
			FileBasedLogger.info("Audit", "Successfully fetched all MQTT server settings.", json.getString("user"));

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while fetching mqtt settings : " + e);
			FileBasedLogger.error("Audit", "Error while fetching mqtt settings : " + e, json.getString("user"));

			resultObj.put("status", "fail");
			resultObj.put("msg", " Error while executing command.");
			resultObj.put("result", "[]");
		} finally {
			// Close the connection
			SQLiteConnector.closeConnection(connection);
		}

		return resultObj;
	}
	
	/**
	 * Lists the certificate file names found in FOLDERPATH; the request JSON is not read.
	 */
	public JSONObject getCrtCertificatesFromfolers(JSONObject json) throws JSONException {

	     JSONObject resultObj = new JSONObject();
		try {
			JSONArray fileListArray = new JSONArray();

			File folder = new File(FOLDERPATH);

			// A missing folder, or a path that is not a directory, still gives status success with
			// an empty array.
			if (folder.isDirectory()) {
				File[] files = folder.listFiles();

				// listFiles returns null on an I/O error, which also leaves the array empty.
				if (files != null) {
					for (File file : files) {
						// The check lower-cases the name, but the original name is added, so
						// "Broker.PEM" is listed as "Broker.PEM". listFiles gives no order
						// guarantee, so the array order may vary.
						if ((file.isFile() && file.getName().toLowerCase().endsWith(".crt"))|| file.getName().toLowerCase().endsWith(".pem")) {
							fileListArray.put(file.getName());
						}
					}
				}
			}
			resultObj.put("msg", "Successfully fetched crt files.");
			resultObj.put("status", "success");
			resultObj.put("result", fileListArray);
		}
		 catch (Exception e) {
				e.printStackTrace();
				logger.error("Error while getting crt file from folder : " + e);
				
				resultObj.put("msg", "Failed to fetch crt files.");
				resultObj.put("status", "Fail");
				logger.error("Error while fetching list of crt files : " + e);
			} 

	    return resultObj;
	}
	
	
	/**
	 * Returns the rows as MQTT objects for in-process use, with busy retry and no audit logging.
	 */
	public ArrayList<MQTT> getAllMqttData() {

		Connection connection = null;
		ArrayList<MQTT> mqttDataList = new ArrayList<>();
		for (int retry = 0; retry < RETRY_COUNT; retry++) {
			try {
				connection = SQLiteConnector.getConnection();
				// The list is cleared at the start of each attempt, so rows read before a busy
				// failure are not repeated when the query is retried.
				mqttDataList.clear();

				String sql = "SELECT * FROM mqtt";

				Statement statement = connection.createStatement();

				ResultSet resultSet = statement.executeQuery(sql);

				while (resultSet.next()) {
					MQTT mq = new MQTT();

					resultSet.getInt("id");
					String broker_ip_address = resultSet.getString("broker_ip_address");
					mq.setBroker_ip_address(decrypt(broker_ip_address));

					String port_number = resultSet.getString("port_number");
					// The stored port text is decrypted and parsed back into an int, as in the
					// JSON listing.
					mq.setPort_number(Integer.parseInt(decrypt(port_number)));

					String username = resultSet.getString("username");
					mq.setUsername(decrypt(username));

					String password = resultSet.getString("password");
					mq.setPassword(decrypt(password));

					String subscribe_topic = resultSet.getString("subscribe_topic");
					mq.setSubscribe_topic(decrypt(subscribe_topic));

					String publish_topic = resultSet.getString("publish_topic");
					mq.setPublish_topic(decrypt(publish_topic));

					String prefix = resultSet.getString("prefix");
					mq.setPrefix(decrypt(prefix));

					String file_type = resultSet.getString("file_type");
					mq.setFile_type(decrypt(file_type));

					String file_name = resultSet.getString("file_name");
					mq.setFile_name(decrypt(file_name));

					String enable = resultSet.getString("enable");
					mq.setEnable(decrypt(enable));

					String publishing_format = resultSet.getString("publishing_format");
					mq.setPublishing_format(decrypt(publishing_format));

					String time_format = resultSet.getString("time_format");
					mq.setTime_format(decrypt(time_format));
					
					String client_id = resultSet.getString("client_id");
					mq.setClient_id(decrypt(client_id));

					mqttDataList.add(mq);

				}

				resultSet.close();
				statement.close();

				return mqttDataList;
			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && retry != RETRY_COUNT - 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
				} else {
					// Handle other exceptions
					e.printStackTrace();
					logger.error("Error while fetching mqtt details : " + e);
					break;
				}
			} finally {
				// Close the connection
				SQLiteConnector.closeConnection(connection);
			}
		}

		return mqttDataList;
	}

	/**
	 * Returns the decrypted publish topic stored for the given broker address.
	 */
	public String getPublishTopicName(String targetBrokerIpAddress) {

		Connection connection = null;

		String query = "";
		for (int retry = 0; retry < RETRY_COUNT; retry++) {
			try {
				connection = SQLiteConnector.getConnection();

				String sql = "SELECT * FROM mqtt WHERE broker_ip_address = ?";

				// Create a PreparedStatement
				PreparedStatement statement = connection.prepareStatement(sql);

				// Set the parameter for the prepared statement
				statement.setString(1, encrypt(targetBrokerIpAddress));

				// Execute the query
				ResultSet resultSet = statement.executeQuery();
				String publish_topic = resultSet.getString("publish_topic");
				query = decrypt(publish_topic);
				return query;
			} catch (SQLException e) {
				e.printStackTrace();
				if (e.getErrorCode() == SQLITE_BUSY && retry != RETRY_COUNT - 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
				} else {
					// Handle other SQLExceptions
					e.printStackTrace();
					logger.error("Error while querying mqtt table : " + e);
					FileBasedLogger.error("Application", "Error while querying mqtt table : " + e, "system");
					// Unlike the sibling lookups, which break and return query, this branch
					// returns the empty string directly.
					return "";
				}
			} finally {
				// Close the connection
				SQLiteConnector.closeConnection(connection);
			}
		}

		return query;
	}

	/**
	 * Returns the decrypted publishing format for a broker address, or an empty string when none
	 * is found. Try-with-resources closes the ResultSet, the statement and then the connection by
	 * calling Connection.close, not SQLiteConnector.closeConnection.
	 */
	public String getpublishingFormat(String targetBrokerIpAddress) {
		
		String query = "";
		
		for (int retry = 0; retry < RETRY_COUNT; retry++) {
			
			 try (Connection connection = SQLiteConnector.getConnection()) {
			        
			        String sql = "SELECT * FROM mqtt WHERE broker_ip_address = ?";
			        
			        try (PreparedStatement statement = connection.prepareStatement(sql)) {
			            
			            statement.setString(1, encrypt(targetBrokerIpAddress));
			            
			            try (ResultSet resultSet = statement.executeQuery()) {
			                
			                // When no row matches, query keeps its empty default, and that is
			                // returned at once without a retry.
			                if (resultSet.next()) {
			                    String publishingFormat = resultSet.getString("publishing_format");
			                    query = decrypt(publishingFormat);
			                } 
			                return query;
			            } 
			        } 

			    } catch (SQLException e) {
			        if (e.getErrorCode() == SQLITE_BUSY && retry != RETRY_COUNT - 1) {
			            try {
			                Thread.sleep(RETRY_DELAY);
			            } catch (InterruptedException ie) {
			                Thread.currentThread().interrupt();
			            }
			        } else {
			            logger.error("Error while querying mqtt table: " + e.getMessage());
			            break; 
			        }
			    }
		}
		return query;
	}
	
	/**
	 * Returns the decrypted time format for a broker address; it has the same shape and closing
	 * order as getpublishingFormat, and gives an empty string when nothing matches.
	 */
	public String getTimeFormat(String targetBrokerIpAddress) {
		
		String query = "";

	    for (int retry = 0; retry < RETRY_COUNT; retry++) {
	        try (Connection connection = SQLiteConnector.getConnection()) {
	            String sql = "SELECT * FROM mqtt WHERE broker_ip_address = ?";
	            
	            try (PreparedStatement statement = connection.prepareStatement(sql)) {
	                statement.setString(1, encrypt(targetBrokerIpAddress));

	                try (ResultSet resultSet = statement.executeQuery()) {
	                    if (resultSet.next()) {
	                        String time_format = resultSet.getString("time_format");
	                        query = decrypt(time_format);
	                    }
	                    return query;
	                }
	            }
	            
	        } catch (SQLException e) {
	            if (e.getErrorCode() == SQLITE_BUSY && retry != RETRY_COUNT - 1) {
	                try {
	                    Thread.sleep(RETRY_DELAY);
	                } catch (InterruptedException ie) {
	                    Thread.currentThread().interrupt();
	                }
	            } else {
	                // Handle other SQLExceptions
	                logger.error("Error while querying mqtt table: " + e.getMessage());
	                break;
	            }
	        }
	    }
	    
	    return query;
	}

	/**
	 * Returns the decrypted subscribe topic for a broker address, or an empty string after a
	 * non-busy error or when retries run out.
	 */
	public String getSubcribeTopicName(String targetBrokerIpAddress) {

		Connection connection = null;
		String query = "";
		for (int retry = 0; retry < RETRY_COUNT; retry++) {
			try {
				connection = SQLiteConnector.getConnection();
				
				String sql = "SELECT * FROM mqtt WHERE broker_ip_address = ?";

				// Create a PreparedStatement
				PreparedStatement statement = connection.prepareStatement(sql);

				// Set the parameter for the prepared statement
				statement.setString(1, encrypt(targetBrokerIpAddress));

				ResultSet resultSet = statement.executeQuery();

				String subscribe_topic = resultSet.getString("subscribe_topic");
				query = decrypt(subscribe_topic);
				
				return query;
			} catch (SQLException e) {
				if (e.getErrorCode() == SQLITE_BUSY && retry != RETRY_COUNT - 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
				} else {
					// Handle other SQLExceptions
					logger.error("Error while querying mqtt table: " + e);
					FileBasedLogger.error("Application", "Error while querying mqtt table: " + e, "system");
					e.printStackTrace();
					break;
				}
			} finally {
				// Close the connection
				SQLiteConnector.closeConnection(connection);
			}
		}

		return query;

	}

	/**
	 * Returns the decrypted value of the enable column for a broker address, or an empty string
	 * after a failure.
	 */
	public String getmqttStatus(String targetBrokerIpAddress) {
		Connection connection = null;
		String query = "";
		for (int retry = 0; retry < RETRY_COUNT; retry++) {
			try {
				connection = SQLiteConnector.getConnection();
				
				String sql = "SELECT * FROM mqtt WHERE broker_ip_address = ?";

				// Create a PreparedStatement
				PreparedStatement statement = connection.prepareStatement(sql);

				// Set the parameter for the prepared statement
				statement.setString(1, encrypt(targetBrokerIpAddress));

				ResultSet resultSet = statement.executeQuery();

				String subscribe_topic = resultSet.getString("enable");
				query = decrypt(subscribe_topic);
				
				return query;
			} catch (SQLException e) {
				if (e.getErrorCode() == SQLITE_BUSY && retry != RETRY_COUNT - 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
				} else {
					// Handle other SQLExceptions
					logger.error("Error while querying mqtt table: " + e);
					FileBasedLogger.error("Application", "Error while querying mqtt table: " + e, "system");
					e.printStackTrace();
					break;
				}
			} finally {
				// Close the connection
				SQLiteConnector.closeConnection(connection);
			}
		}

		return query;

	}

	/**
	 * Returns every stored broker address, decrypted, in the order the query yields them; an empty
	 * table or a non-busy failure gives an empty list.
	 */
	public List<String> getBrokerIpAddresses() {
		List<String> brokerIpAddresses = new ArrayList<>();

		for (int retry = 0; retry < RETRY_COUNT; retry++) {
			Connection connection = null;
			Statement fetchStatement = null;

			try {
				connection = SQLiteConnector.getConnection();
				// Clearing the list on each attempt keeps addresses read before a busy failure
				// from being added twice.
				brokerIpAddresses.clear();

				String fetchSql = "SELECT broker_ip_address FROM mqtt";
				fetchStatement = connection.createStatement();

				ResultSet resultSet = fetchStatement.executeQuery(fetchSql);

				while (resultSet.next()) {
					String brokerIpAddress = resultSet.getString("broker_ip_address");
					brokerIpAddresses.add(decrypt(brokerIpAddress));
				}

				// Return the result if the query is successful
				return brokerIpAddresses;
			} catch (SQLException e) {
				if (e.getErrorCode() == SQLITE_BUSY && retry != RETRY_COUNT - 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
				} else {
					// Handle other SQLExceptions
					e.printStackTrace();
					logger.error("Error while querying mqtt table: " + e);
					FileBasedLogger.error("Application", "Error while querying mqtt table: " + e, "system");

					break;
				}
			} finally {
				// Close the statement and connection
				if (fetchStatement != null) {
					try {
						fetchStatement.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				SQLiteConnector.closeConnection(connection);
			}
		}

		return brokerIpAddresses;
	}

}
