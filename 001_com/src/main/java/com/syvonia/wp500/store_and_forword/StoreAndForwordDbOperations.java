/*
 * Stores outgoing messages in one SQLite table and serves reads, deletions and age-based cleanup
 * of that table; each row holds timestamp text, a payload, a broker address and a publish topic.
 * Callers reach it through one lazily created instance, and its constructor makes sure the table
 * exists before any other call. Several operations open a fresh connection per attempt and, on
 * SQLite busy errors, sleep and retry up to a fixed count before logging and giving up; the rest
 * try once. The ordering and cleanup queries expect date_time text to be day-first (dd-MM-yyyy
 * HH:mm:ss) and slice it with substr into year-first form. Paged and full reads write rows as JSON
 * arrays into the caller's JSONObject, and helper methods insert bulk or back-dated rows and check
 * that cleanup left nothing older than its cutoff.
 */
package com.syvonia.wp500.store_and_forword;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreAndForwordDbOperations {

	private static Logger logger = Logger.getLogger(StoreAndForwordDbOperations.class);
	/**
	 * Holds the single instance built by getInstance.
	 */
	private static StoreAndForwordDbOperations instance;

	/**
	 * Shared across calls and used only by addMultipleRecord to stamp rows year-first.
	 */
	private static SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * SQLite's result code for a busy database, compared with SQLException.getErrorCode() to
	 * decide whether to retry.
	 */
	private static final int SQLITE_BUSY = 5;
	private static final int RETRY_COUNT = 10;
	/**
	 * In milliseconds for Thread.sleep, so each retry waits 10 seconds.
	 */
	private static final int RETRY_DELAY = 10000;

	/**
	 * Set to true by the first call to addStoreForwordData so the insertion-initiated message is
	 * logged once. This class never sets it back to false; being public and volatile lets any
	 * thread read or clear it.
	 */
	public static volatile boolean storeForwardDataFlag = false;
	
	/**
	 * Private, so instances come only from getInstance. The table is created here, so a caller
	 * holding the instance can assume CREATE TABLE IF NOT EXISTS has already run or that its
	 * failure was logged.
	 */
	private StoreAndForwordDbOperations() {
		createTable();
	}

	/**
	 * Builds the instance lazily; the second null check inside the class lock stops two threads
	 * that both saw null from each constructing one.
	 */
	public static StoreAndForwordDbOperations getInstance() {
		if (instance == null) {
			synchronized (StoreAndForwordDbOperations.class) {
				if (instance == null) {
					instance = new StoreAndForwordDbOperations();
				}
			}
		}
		return instance;
	}

	/**
	 * Creates the table if it is absent. id is AUTOINCREMENT, so deleted ids are not reused, and
	 * date_time is plain TEXT, so its format is whatever writers put in.
	 */
	private void createTable() {
		// Up to RETRY_COUNT attempts. Only the busy code is retried, each time after RETRY_DELAY,
		// so a locked database can hold the caller for about 9 × 10 s = 90 s before it gives up.
		for (int i = 0; i < RETRY_COUNT; i++) {
			Connection connection = null;
			try {
				connection = SQLiteConnector.getConnection();
				Statement statement = connection.createStatement();
				String sql = "CREATE TABLE IF NOT EXISTS storeandforword ("
						+ "id INTEGER PRIMARY KEY AUTOINCREMENT, " + "date_time TEXT, " + "data_string TEXT, "
						+ "broker_ip TEXT, " + "publish_topic TEXT)";
				statement.execute(sql);
				statement.close();
				// Success ends the loop; without this break the statement would run RETRY_COUNT
				// times.
				break;
			} catch (SQLException e) {
				e.printStackTrace();
				// The last attempt is not retried even when busy, so it falls through to the error
				// log and stops.
				if (e.getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ex) {
						// Restores the interrupt flag; the loop still goes on to the next attempt.
						Thread.currentThread().interrupt();
					}
				} else {
					e.printStackTrace();
					logger.error("Error while creating store and forword table : " + e);
					FileBasedLogger.error("Application", "Error while creating store and forword table : " + e,
							"system");
					break;
				}
			} finally {
				// Runs after every attempt, whether it succeeded or not, so each retry opens a
				// fresh connection.
				SQLiteConnector.closeConnection(connection);
			}
		}
	}

	/**
	 * Inserts one record with the event's own date_time text, so the caller decides its format;
	 * the substr-based ordering and cleanup read it as dd-MM-yyyy HH:mm:ss. Busy errors are
	 * retried as in createTable, and on any other error the record is logged and dropped.
	 */
	public void addStoreForwordData(StoreForword evnt) {
		for (int i = 0; i < RETRY_COUNT; i++) {
			Connection connection = null;
			try {

				 // Checked and set before the insert runs, so the first-time message is logged
				 // even if that insert then fails.
				 if (!storeForwardDataFlag) {
			            // Log the message only once
			            String message = "StoreForward data insertion process initiated at " + evnt.getDate_time() + ".";
			            logger.info(message);
			            FileBasedLogger.info("Application", message, "system");
			            
			            storeForwardDataFlag = true;
				  }
				
				connection = SQLiteConnector.getConnection();
				String sql = "INSERT INTO storeandforword (date_time, data_string, broker_ip, publish_topic) VALUES (?, ?, ?, ?)";
				PreparedStatement statement = connection.prepareStatement(sql);

				statement.setString(1, evnt.getDate_time());
				statement.setString(2, evnt.getData_string());
				statement.setString(3, evnt.getBroker_ip_address());
				statement.setString(4, evnt.getPublish_topic());
				statement.executeUpdate();
				statement.close();

				logger.info("StoreForword data inserted successfully : " + evnt.getDate_time());
				break;
			
			} catch (SQLException e) {
				e.printStackTrace();
				if (e.getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				} else {
					e.printStackTrace();
					logger.error("Error while inserting event : " + e);
					FileBasedLogger.error("Application", "Error while inserting event : " + e, "system");
					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}

	}

	/**
	 * Returns up to 25 newest records by their rebuilt timestamp. On a non-busy error or after the
	 * last retry it returns whatever list it holds, possibly empty, and does not throw.
	 */
	public List<StoreForword> fetchLatestEvents() {
		List<StoreForword> evntList = new ArrayList<>();
		for (int i = 0; i < RETRY_COUNT; i++) {
			Connection connection = null;
			try {
				connection = SQLiteConnector.getConnection();
				// Cleared on every attempt so rows read before a busy error are not added twice
				// when the query is retried.
				evntList.clear();
				// At most 25 rows are returned, ordered by the date and time rebuilt from the day-first date_time text.
				String sql = "SELECT * FROM storeandforword ORDER BY substr(date_time, 7, 4) || substr(date_time, 4, 2) || substr(date_time, 1, 2) || substr(date_time, 12, 8) DESC LIMIT 25";
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(sql);

				while (resultSet.next()) {
					int id = resultSet.getInt("id");
					String date_time = resultSet.getString("date_time");
					String data_string = resultSet.getString("data_string");
					String broker_ip_address = resultSet.getString("broker_ip");
					String publish_topic = resultSet.getString("publish_topic");

					StoreForword evnt = new StoreForword(id, date_time, data_string, broker_ip_address, publish_topic);
					evntList.add(evnt);
				}
				statement.close();
				break;

			} catch (SQLException e) {
				e.printStackTrace();
				if (e.getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				} else {
					e.printStackTrace();
					logger.error("Error while fetching latest events : " + e);
					FileBasedLogger.error("Application", "Error while fetching latest events : " + e, "system");
					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
		return evntList;
	}

	/**
	 * Returns true only when a row with this id was removed. A missing id, a non-busy error or an
	 * interrupt during the retry wait each give false.
	 */
	public boolean deleteEventById(int id) {
		boolean flag = false;
		
		for (int i = 0; i < RETRY_COUNT; i++) {
			Connection connection = null;
			try {
				connection = SQLiteConnector.getConnection();
				String sql = "DELETE FROM storeandforword WHERE id = ?";
				PreparedStatement statement = connection.prepareStatement(sql);
				statement.setInt(1, id);
				int rowsAffected = statement.executeUpdate();
				statement.close();

				// Zero rows means the id was absent, for example already deleted, so deleting the
				// same id a second time returns false.
				if (rowsAffected <= 0)
					return false;
				return true;
			} catch (SQLException e) {
				if (e.getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
						// Unlike the other retry loops, an interrupt here stops retrying and
						// returns false at once.
						return flag;
					}
				} else {
					e.printStackTrace();
					logger.error("Error while deleting Store and forword : " + e);
					FileBasedLogger.error("Application", "Error while deleting Store and forword : " + e, "system");
					break;
				}
			} finally {
				SQLiteConnector.closeConnection(connection);
			}
		}
		return flag;
	}

	/**
	 * Reads every row in one attempt, with no busy retry, and adds them as a result array to the
	 * passed object, which is also the return value; the id column is left out. Any exception is
	 * logged and the object comes back without result.
	 */
	public JSONObject getStoreForwordData(JSONObject js) {
		Connection connection = null;
		try {

			connection = SQLiteConnector.getConnection();
			String sql = "SELECT * FROM storeandforword";
			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(sql);
			JSONArray jsarr = new JSONArray();
			while (resultSet.next()) {
				JSONObject js1 = new JSONObject();

				String date_time = resultSet.getString("date_time");
				js1.put("date_time", date_time);

				String data_string = resultSet.getString("data_string");
				js1.put("data_string", data_string);

				String broker_ip = resultSet.getString("broker_ip");
				js1.put("broker_ip", broker_ip);

				String publish_topic = resultSet.getString("publish_topic");
				js1.put("publish_topic", publish_topic);

				jsarr.put(js1);
			}
			statement.close();

			js.put("result", jsarr);

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while getting store and forword data from db : " + e);
			FileBasedLogger.error("Application", "Error while getting store and forword data from db : " + e, "system");
			return js;
		} finally {
			SQLiteConnector.closeConnection(connection);
		}
		return js;
	}

	/**
	 * Returns one page of up to 100 rows. page_no is read as a zero-based string, made one-based,
	 * then clamped into 1..totalPages. Example: with 250 rows, page_no "2" gives requested page 3,
	 * totalPages 3, startRow 200 and endRow 250, so LIMIT 200, 50; page_no "9" is also clamped to
	 * page 3.
	 */
	public JSONObject getMultipleStoreForwordData(JSONObject js) throws JSONException {
		 Connection connection = null;	
		 
		 for (int i = 0; i < RETRY_COUNT; i++) {
			 	try {
				// A missing page_no throws JSONException and a non-numeric one
				// NumberFormatException. Neither is an SQLException, so both go straight to the
				// fail response without a retry.
				String pageNo = js.getString("page_no");
				int itemsPerPage = 100;
				int requestedPage = Integer.parseInt(pageNo) + 1;
				connection = SQLiteConnector.getConnection();
	
				// Get total number of records to calculate total pages
				String countQuery = "SELECT COUNT(*) AS total FROM storeandforword";
				Statement countStatement = connection.createStatement();
				ResultSet countResult = countStatement.executeQuery(countQuery);
	
				countResult.next();
				int totalRecords = countResult.getInt("total");
				countStatement.close();
	
				// Calculate total pages
				int totalPages = (int) Math.ceil((double) totalRecords / itemsPerPage);
	
				// Ensure the page number is within valid range
				requestedPage = Math.max(1, Math.min(requestedPage, totalPages));
				
				// Calculate start and end indices for pagination
				int startRow = (requestedPage - 1) * itemsPerPage;
				// With no rows totalPages is 0, so the clamp gives page 1, startRow 0 and endRow
				// 0. The query then asks for zero rows, and the response is an empty result with
				// status success.
				int endRow = Math.min(startRow + itemsPerPage, totalRecords);
	
				// Query to fetch paginated data
				String sql = "SELECT * FROM storeandforword LIMIT ?, ?";
				PreparedStatement statement = connection.prepareStatement(sql);
				// SQLite's LIMIT offset, count form: the first value skips startRow rows and the
				// second is the page size, which is below 100 only on the last page.
				statement.setInt(1, startRow);
				statement.setInt(2, endRow - startRow);
	
				ResultSet resultSet = statement.executeQuery();
				JSONArray jsarr = new JSONArray();
	
				while (resultSet.next()) {
					JSONObject js1 = new JSONObject();
	
					String date_time = resultSet.getString("date_time");
					js1.put("date_time", date_time);
	
					String data_string = resultSet.getString("data_string");
					js1.put("data_string", data_string);
	
					String broker_ip = resultSet.getString("broker_ip");
					js1.put("broker_ip", broker_ip);
	
					String publish_topic = resultSet.getString("publish_topic");
					js1.put("publish_topic", publish_topic);
	
					jsarr.put(js1);
				}
	
				statement.close();
				// These puts replace any values the caller's object already held under the same
				// keys.
				js.put("result", jsarr);
				js.put("total_pages", totalPages); // Include total pages in response
				js.put("status", "success");
				js.put("msg", "Successfully retrieved store forward data.");
				break;
	
			} catch (Exception e) {
				 e.printStackTrace();
			    if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				} else {
					 e.printStackTrace();
					 js.put("status", "fail");
					 js.put("msg", "Failed to retrieved store forward data.");
					 logger.error("Error occurred while getting store forward data from db : " + e);
					 FileBasedLogger.error("Application", "Error occurred while getting store forward data from db : " + e, "system");
					 break;
				}
			}finally {
				// Closes this attempt's connection; the variable is declared outside the loop but
				// reassigned on each attempt.
				SQLiteConnector.closeConnection(connection);
			}
		}
		 
		 return js;
	}

	 /**
	  * Writes 570 identical rows over one connection, each with the fixed payload in row, the
	  * broker and topic strings above, and the current time formatted by inputFormat. It returns
	  * null on every path.
	  */
	 public JSONObject addMultipleRecord(JSONObject js) {
	        
	        Connection connection = null;
	        
	            String stnId = "mqtt.broker.example";
	            String keyF = "CLIENT/DEMO";
	            String row = "[{\"read_ver\": {\"unit_id\": \"C02025\", \"asset_id\": \"C02025_D1\", \"A_B_STATUS\": \"16448\", \"A_LASTFILLQTY\": \"8.23\", \"A_LASTFILLPRICE\": \"723.42\", \"A_FM_MASSTOTAL\": \"1608327.50\", \"A_DISPMETEREDTOTAL\": \"608304.69\", \"A_GASRATE\": \"87.90\", \"A_CURRENTFILLQTY\": \"8.23\", \"A_CURRENTFILLPRICE\": \"723.54\", \"A_PRESS_1\": \"196.63\", \"A_PRESS_2\": \"0.00\", \"A_GASFLORATE\": \"0.00\", \"B_LASTFILLQTY\": \"3.03\", \"B_LASTFILLPRICE\": \"266.34\", \"B_FM_MASSTOTAL\": \"2713765.75\", \"B_DISPMETEREDTOTAL\": \"712669.56\", \"B_GASRATE\": \"87.90\", \"B_CURRENTFILLQTY\": \"3.03\", \"B_CURRENTFILLPRICE\": \"266.26\", \"B_PRESS_1\": \"204.90\", \"B_PRESS_2\": \"0.00\", \"B_GASFLORATE\": \"0.00\", \"A_TRG\": \"0\", \"B_TRG\": \"0\", \"COMMSTS\": \"1\", \"date_time\": \"19-07-2023 12:37:26\"}}, {\"read_ver\": {\"unit_id\": \"C02025\", \"asset_id\": \"C02025_D2\", \"A_B_STATUS\": \"16448\", \"A_LASTFILLQTY\": \"2.80\", \"A_LASTFILLPRICE\": \"246.12\", \"A_FM_MASSTOTAL\": \"1689351.25\", \"A_DISPMETEREDTOTAL\": \"825247.62\", \"A_GASRATE\": \"87.90\", \"A_CURRENTFILLQTY\": \"2.80\", \"A_CURRENTFILLPRICE\": \"246.12\", \"A_PRESS_1\": \"153.02\", \"A_PRESS_2\": \"0.00\", \"A_GASFLORATE\": \"0.00\", \"B_LASTFILLQTY\": \"2.37\", \"B_LASTFILLPRICE\": \"208.32\", \"B_FM_MASSTOTAL\": \"1045032.50\", \"B_DISPMETEREDTOTAL\": \"542095.25\", \"B_GASRATE\": \"87.90\", \"B_CURRENTFILLQTY\": \"2.37\", \"B_CURRENTFILLPRICE\": \"208.32\", \"B_PRESS_1\": \"224.96\", \"B_PRESS_2\": \"0.00\", \"B_GASFLORATE\": \"0.00\", \"A_TRG\": \"0\", \"B_TRG\": \"0\", \"COMSTS\": \"1\", \"date_time\": \"19-07-2023 12:37:26\"}}, {\"read_ver\": {\"unit_id\": \"C02025\", \"asset_id\": \"C02025_C1\", \"PTSUC\": \"27.60\", \"TTS1IN\": \"29.69\", \"PTS1OUT1\": \"27.50\", \"TTS1OUT2\": \"101.86\", \"PTS2OUT\": \"27.34\", \"TTS2OUT\": \"115.31\", \"PTS3OUT\": \"208.78\", \"TTS3OUT\": \"77.65\", \"TTAFTCLR\": \"38.28\", \"PTCPOIL\": \"1.10\", \"TTCPOIL\": \"74.17\", \"ENGOILPT\": \"0.04\", \"ENGOILSPTT\": \"8.34\", \"ENGSUCGASPT\": \"1.40\", \"PTHIGBAN\": \"218.19\", \"PTMEDBAN\": \"219.64\", \"PTLOWBAN\": \"218.95\", \"ENGEXHTTT\": \"340.64\", \"FMCNGSUC\": \"0.00\", \"FZCNGSUC\": \"893525.62\", \"FMCNGDIS\": \"0.00\", \"FZCNGDIS\": \"7080116.50\", \"FMCNG\": \"0.00\", \"FZCNG\": \"362490.44\", \"COMPGD01\": \"4.97\", \"COMPGD02\": \"12.35\", \"RUNMIN\": \"0\", \"RUNSEC\": \"0\", \"CTRLAIRPT\": \"8.09\", \"DISPPT\": \"-0.09\", \"BUSCASPT\": \"3.81\", \"BUSDISPPT\": \"-1.30\", \"MOBBNKPT\": \"-1.64\", \"ENGJKTWTRTT\": \"90.13\", \"ENGLTAWTRTT\": \"45.95\", \"PCKGINTT\": \"-62.43\", \"TRUNHR\": \"12133\", \"TRUNMIN\": \"19\", \"TRUNSEC\": \"4\", \"Comp_Digitalbits0\": \"32770\", \"Comp_Digitalbits1\": \"63445\", \"Comp_Digitalbits2\": \"4098\", \"Comp_Digitalbits3\": \"17464\", \"CPCOMMST\": \"1\", \"date_time\": \"19-07-2023 12:37:26\"}}, {\"read_ver\": {\"unit_id\": \"C02025\", \"asset_id\": \"C02025_M\", \"MDMSGNLSTG\": \"-71\", \"date_time\": \"19-07-2023 12:37:26\"}}]";
	            try {
	                // Get a new database connection
	                connection = SQLiteConnector.getConnection();

	                // Check if the connection is not null
	                if (connection != null) {
	                    // Each pass prepares and closes its own statement; the count is fixed and
	                    // not taken from js.
	                    for (int k = 0; k < 570; k++) {
	                        // SQL query to insert a new record
	                        String sql = "INSERT INTO storeandforword (date_time, data_string, broker_ip, publish_topic) VALUES (?, ?, ?, ?)";
	                        PreparedStatement statement = connection.prepareStatement(sql);

	                        // Set the parameter values for the statement
	                        statement.setString(1, inputFormat.format(new Date()));
	                        statement.setString(2, row);
	                        statement.setString(3, stnId);
	                        statement.setString(4, keyF);

	                        // Execute the statement
	                        statement.executeUpdate();
	                        statement.close();
	                    }
	                }

	          } catch (SQLException e) {
	            			e.printStackTrace();
	            			logger.error("Error while inserting event : " + e);
	            			FileBasedLogger.error("Application", "Error while inserting event : " + e, "system");
	                    return null;
	        } finally {
	            SQLiteConnector.closeConnection(connection);
	        }

			return null;

	        
	}

	 
	 /**
	  * Deletes rows whose calendar date, with the time ignored, falls before the date 30 days ago.
	  * Both sides go through strftime('%s') as midnight epoch seconds, so a row on the cutoff date
	  * itself is kept. It makes one attempt and logs SQL errors.
	  */
	 public void maintainsOnly30DaysDataOld() {
		    Connection connection = null;
		    try {
		        connection = SQLiteConnector.getConnection();
		        // substr turns dd-MM-yyyy text into yyyy-MM-dd. Text that does not form a valid
		        // date makes strftime return NULL, and such rows are never deleted.
		        String sql = "DELETE FROM storeandforword WHERE strftime('%s', substr(date_time, 7, 4) || '-' || substr(date_time, 4, 2) || '-' || substr(date_time, 1, 2)) < strftime('%s', ?)";
		        PreparedStatement statement = connection.prepareStatement(sql);

		        // Get the current date
		        LocalDate currentDate = LocalDate.now();

		        // Subtract 30 days from the current date
		        LocalDate sevenDaysAgo = currentDate.minusDays(30);

		        // Convert sevenDaysAgo to java.sql.Date using valueOf method
		        java.sql.Date sevenDaysAgoDate = java.sql.Date.valueOf(sevenDaysAgo);

		        // Set the date parameter for the prepared statement
		        statement.setString(1, sevenDaysAgoDate.toString());

		        // Execute the delete statement
		        int rowsAffected = statement.executeUpdate();
		        statement.close();

		        logger.info(rowsAffected + " old store forword(s) deleted.");

		    } catch (SQLException e) {
		        e.printStackTrace();
		        logger.error("Error while deleting old store forword : " + e);
		        FileBasedLogger.error("Application", "Error while deleting old store forword : " + e, "system");
		    } finally {
		        SQLiteConnector.closeConnection(connection);
		    }
		}
	 
	 /**
	  * Removes rows stamped before midnight 30 days ago: it counts them first, returns early when
	  * there are none, then deletes with the same predicate and cutoff. Example: run at any time
	  * on day D, the cutoff is 00:00:00 on D−30, so a row at 23:59:59 on D−31 is removed and one
	  * at 00:00:00 on D−30 is kept, since the test is strictly less than.
	  */
	 public void maintainsOnly30DaysData() {
		    Connection connection = null;
		    String sql;
		    
		    logger.debug("Starting 30-day data maintenance");
		    
		    try {
		        connection = SQLiteConnector.getConnection();
		        
		        // Get current time minus 30 days with time reset to 00:00:00
		        LocalDateTime cutoff = LocalDateTime.now()
		            .minusDays(30)
		            .truncatedTo(ChronoUnit.DAYS);
		        
		        // Uses the same yyyy-MM-dd HH:mm:ss layout the query builds from the stored text,
		        // so strftime parses both sides alike.
		        String formattedCutoff = cutoff.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		        
		        logger.info("Data retention cutoff : " + formattedCutoff);

		        // Count records to be deleted (dd-MM-yyyy HH:mm:ss format)
		        sql = "SELECT COUNT(*) FROM storeandforword WHERE strftime('%s', (" +
		              "    substr(date_time, 7, 4) || '-' || " +    // yyyy
		              "    substr(date_time, 4, 2) || '-' || " +    // MM
		              "    substr(date_time, 1, 2) || ' ' || " +    // dd
		              "    substr(date_time, 12, 8)" +              // HH:mm:ss
		              ")) < strftime('%s', ?)";
		        
		        // Rows whose text does not parse give NULL from strftime, fail the comparison, and
		        // are neither counted nor deleted.
		        try (PreparedStatement checkStmt = connection.prepareStatement(sql)) {
		            checkStmt.setString(1, formattedCutoff);
		            ResultSet rs = checkStmt.executeQuery();
		            int oldCount = rs.getInt(1);
		            rs.close();

		            if (oldCount == 0) {
		                logger.info("No records older than 30 days found");
		                // Returning inside try still runs finally, so on this path too the
		                // connection is closed and the completion message is logged.
		                return;
		            }
		            logger.info("Identified records for deletion : " + oldCount);
		        }

		        // Perform deletion with dynamic date conversion
		        sql = "DELETE FROM storeandforword WHERE strftime('%s', (" +
		              "    substr(date_time, 7, 4) || '-' || " +    // yyyy
		              "    substr(date_time, 4, 2) || '-' || " +    // MM
		              "    substr(date_time, 1, 2) || ' ' || " +    // dd
		              "    substr(date_time, 12, 8)" +              // HH:mm:ss
		              ")) < strftime('%s', ?)";
		        
		        // An old-stamped row added between the count and this delete is removed as well,
		        // so deletedCount can differ from oldCount.
		        try (PreparedStatement deleteStmt = connection.prepareStatement(sql)) {
		            deleteStmt.setString(1, formattedCutoff);
		            int deletedCount = deleteStmt.executeUpdate();
		            
		            logger.info("Successfully deleted records : " + deletedCount);
		        }

		    } catch (SQLException e) {
		        logger.error("Database maintenance failed : " + e.getMessage() + e.getSQLState()) ;
		        // The file log records only the SQLite error code; the message and SQL state go to
		        // the main logger.
		        FileBasedLogger.error("Database", "30-day cleanup error: " + e.getErrorCode(), "system");
		    } finally {
		        SQLiteConnector.closeConnection(connection);
		        logger.debug("Maintenance completed");
		    }
		}
	 
	 /**
	  * Empties the whole table in one attempt and reports the row count. Unlike the other readers
	  * it builds its own response object and does not fill one from the caller.
	  */
	 public JSONObject deleteAllStoreForwordData() {
		    Connection connection = null;
		    JSONObject response = new JSONObject();
		    
		    try {
		        connection = SQLiteConnector.getConnection();
		        String sql = "DELETE FROM storeandforword";
		        PreparedStatement statement = connection.prepareStatement(sql);
		        
		        // Execute the delete statement
		        int rowsDeleted = statement.executeUpdate();
		        statement.close();
		        
		        // Prepare response JSON
		        response.put("status", "success");
		        // On an empty table this reads 0 records deleted, with status success.
		        response.put("msg", rowsDeleted + " records deleted.");

		    } catch (SQLException e) {
		        e.printStackTrace();
		        logger.error("Error while deleting records: " + e);
		        FileBasedLogger.error("Application", "Error while deleting records: " + e, "system");
		        
		        response.put("status", "fail");
		        response.put("msg", "Error while deleting records: " + e.getMessage());
		        
		        return response;
		    } finally {
		        SQLiteConnector.closeConnection(connection);
		    }

		    return response;
		}
	 
		 /**
		  * Inserts 45 back-dated rows, one per day from 1 to 45 days ago at the current time of
		  * day, in the dd-MM-yyyy HH:mm:ss layout the cleanup queries slice. If
		  * maintainsOnly30DaysData runs next, the 15 rows from 31 to 45 days old fall before the
		  * midnight cutoff and are removed, and the 30 newer ones stay.
		  */
		 public void insertOldTestData() {
			    Connection connection = null;
			    final String METHOD_NAME = "insertOldTestData";
			    
			    logger.info("Inserting 1.5 months of test data for verification...");

			    try {
			        connection = SQLiteConnector.getConnection();
			        String sql = "INSERT INTO storeandforword (date_time, data_string, broker_ip, publish_topic) VALUES (?, ?, ?, ?)";
			        // One prepared statement serves all 45 rows; each pass overwrites all four
			        // parameters before it executes.
			        PreparedStatement statement = connection.prepareStatement(sql);

			        LocalDateTime now = LocalDateTime.now();
			        int totalDays = 45;
			        int recordsInserted = 0;

			        // Create records starting 1 day ago and going back to 45 days
			        for (int daysOld = 1; daysOld <= totalDays; daysOld++) {
			            String dateTime = now.minusDays(daysOld)
			                               .format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"));
			            
			            String jsonData = String.format("{\"test\":\"Day_%d_data\",\"value\":%d}", 
			                            daysOld, daysOld * 100);
			            
			            statement.setString(1, dateTime);
			            statement.setString(2, jsonData);
			            // Broker and topic carry the day count, so each row can be told apart.
			            statement.setString(3, "192.168.1." + daysOld);
			            statement.setString(4, "test_topic_" + daysOld);
			            statement.executeUpdate();
			            
			            recordsInserted++;
			            // Logs only every tenth row, at 10, 20, 30 and 40 days.
			            if (daysOld % 10 == 0) {
			                logger.debug("Inserted record from " + dateTime + " (" + daysOld + " days old)");
			            }
			        }

			        statement.close();
			        logger.info("Successfully inserted " + recordsInserted + " test records spanning " + totalDays + " days");

			    } catch (SQLException e) {
			        logger.error("DATABASE ERROR: Failed to insert test data", e);
			        FileBasedLogger.error("Application", 
			            "Test Data Insertion Failed | " + e.getMessage(), "system");
			    } finally {
			        SQLiteConnector.closeConnection(connection);
			    }
			}

			/**
			 * Runs the same predicate and cutoff as maintainsOnly30DaysData and returns true when
			 * no row older than the cutoff remains. SQL errors, including failure to connect,
			 * propagate to the caller, and finally closes the connection with conn.close() and not
			 * through the connector.
			 */
			public boolean verifyOldDataDeleted() throws SQLException {
			    Connection conn = SQLiteConnector.getConnection();
			    try {
			        String sql = "SELECT COUNT(*) FROM storeandforword WHERE strftime('%s', substr(date_time, 7, 4) || '-' || substr(date_time, 4, 2) || '-' || substr(date_time, 1, 2) || ' ' || substr(date_time, 12, 8)) < strftime('%s', ?)";
			        PreparedStatement stmt = conn.prepareStatement(sql);
			        // The cutoff is computed again here, so it matches the cleanup run only when
			        // both fall on the same day.
			        stmt.setString(1, LocalDateTime.now().minusDays(30).truncatedTo(ChronoUnit.DAYS)
			                          .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
			        ResultSet rs = stmt.executeQuery();
			        int count = rs.getInt(1);
			        rs.close();
			        stmt.close();
			        logger.info("Old records remaining: " + count);
			        return count == 0;
			    } finally {
			        conn.close();
			    }
			}


}
