/*
 * Stores event records in a SQLite table named event and reads them back as JSON. The name, type
 * and message columns pass through the encrypt and decrypt methods inherited from Security, while
 * date_time stays plain text. One shared instance is built on the first getInstance call, and its
 * constructor creates the table if it is absent, so the table exists before any other method here
 * runs. Each method takes its own connection from SQLiteConnector and closes it in a finally
 * block. Reads return either every row or one page of 100 rows, and maintainsOnly7DaysData deletes
 * rows whose date_time text sorts before the day seven days back.
 */
package com.syvonia.wp500.events;

import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsDbOperation extends Security {

    private static Logger logger = Logger.getLogger(EventsDbOperation.class);

    /**
     * Set once by getInstance and then reused for the life of the class.
     */
    private static EventsDbOperation instance = null;

    private EventsDbOperation() {
       createEventTable();
    }

    public static EventsDbOperation getInstance() {
        if (instance == null) {
            instance = new EventsDbOperation();
        }

        return instance;
    }

    /**
     * Errors are logged and swallowed, so if the create fails, getInstance still returns an
     * instance and each later query fails inside its own catch block.
     */
    private void createEventTable() {
        Connection connection = SQLiteConnector.getConnection();
        try {
            Statement statement = connection.createStatement();

            // SQLite fills id on insert; date_time is TEXT, so any comparison against it is a
            // string comparison.
            String sql = "CREATE TABLE IF NOT EXISTS event (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "date_time TEXT, "  + "event_name TEXT, " + "event_type TEXT, " + "msg TEXT)";
            statement.execute(sql);

            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error(" Error occurred while creating event table : " + e);
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
    }

    public void insertEvent(String dateTime, String eventName, String eventType, String message) {

        Connection connection = null;
        try {
            connection = SQLiteConnector.getConnection();
            String sql = "INSERT INTO event (date_time, event_name, event_type, msg) VALUES (?, ?, ?, ?)";
            PreparedStatement statement = connection.prepareStatement(sql);

            // date_time is stored as received and never encrypted, which is what lets the delete
            // in maintainsOnly7DaysData compare it as text.
            statement.setString(1, dateTime);
            // The other three columns hold encrypt output, so every reader must pass them through
            // decrypt.
            statement.setString(2, encrypt(eventName));
            statement.setString(3, encrypt(eventType));
            statement.setString(4, encrypt(message));


            statement.executeUpdate();

            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error(" Error occurred while inserting event : " + e);
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
    }

    /**
     * Returns an object with "data" holding one JSON object per row and "status" set to "success";
     * on any exception "status" is "fail" and "data" is normally absent.
     */
    public JSONObject getAllEvents() throws JSONException {

        Connection connection = null;
        JSONObject result = new JSONObject();
        try {
             connection = SQLiteConnector.getConnection();
            String sql = "SELECT * FROM event";
            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(sql);

            JSONArray eventArray = new JSONArray();

            while (resultSet.next()) {
                // A JSONException while building one row drops only that row, and the loop carries
                // on with the next.
                try {
                    JSONObject json = new JSONObject();
                    int id = resultSet.getInt("id");
                    String dateTime = resultSet.getString("date_time");
                    String eventName = resultSet.getString("event_name");
                    String eventType = resultSet.getString("event_type");
                    String message = resultSet.getString("msg");


                    json.put("date_time", dateTime);
                    json.put("event_name", decrypt(eventName));
                    json.put("event_type", decrypt(eventType));
                    json.put("msg", decrypt(message));

                    eventArray.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached only after the whole result set has been read, so "data" and "success" are
            // set together.
            result.put("data", eventArray);

            result.put("status", "success");

            statement.close();

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Error while retrieving events : " + e);
            result.put("status", "fail");
        } finally {
            SQLiteConnector.closeConnection(connection);
        }


        return result;
    }

    /**
     * Writes "total_pages" and "result" into the caller's own json object and returns it; if
     * anything fails, such as a missing or non-numeric "page_no", the object comes back without
     * those keys.
     */
    public JSONObject getMultipleEventData(JSONObject json) {
        Connection connection = null;
        try {
            String pageNo = json.getString("page_no");
            int PAGE_SIZE = 100;
            // page_no is taken as zero-based and made one-based here, so "0" asks for the first
            // page and a negative value is later clamped to page 1.
            int pageNumber = Integer.parseInt(pageNo) + 1;

            // Step 1: Get total number of records
            connection = SQLiteConnector.getConnection();
            String countQuery = "SELECT COUNT(*) AS total FROM event";
            Statement countStmt = connection.createStatement();
            ResultSet countRs = countStmt.executeQuery(countQuery);
            countRs.next();
            // COUNT(*) always yields exactly one row, so the result of next() is not checked.
            int totalRecords = countRs.getInt("total");
            countStmt.close();

            // Step 2: Calculate total pages
            int totalPages = (int) Math.ceil((double) totalRecords / PAGE_SIZE);

            // Step 3: Handle page number boundaries
            pageNumber = Math.max(1, Math.min(pageNumber, totalPages));

            // Step 4: Calculate offset
            int startRow = (pageNumber - 1) * PAGE_SIZE;
            // Example with 250 rows: totalPages is 3, a page_no of "5" becomes 6 and is clamped to
            // 3, startRow is 200 and endRow is min(300, 250) = 250, so 50 rows are fetched. With
            // no rows totalPages is 0, the clamp still gives page 1, and endRow is 0, so the page
            // is empty.
            int endRow = Math.min(startRow + PAGE_SIZE, totalRecords);

            // Step 5: Fetch page data
            String sql = "SELECT * FROM event LIMIT ?, ?";
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setInt(1, startRow);
            // SQLite reads "LIMIT a, b" as offset a and row count b, so this asks for endRow -
            // startRow rows after skipping startRow rows.
            statement.setInt(2, endRow - startRow);

            ResultSet resultSet = statement.executeQuery();

            JSONArray dataArray = new JSONArray();

            while (resultSet.next()) {

                JSONObject eventJson = new JSONObject();
                int id = resultSet.getInt("id");
                String dateTime = resultSet.getString("date_time");
                String eventName = resultSet.getString("event_name");
                String eventType = resultSet.getString("event_type");
                String message = resultSet.getString("msg");

                eventJson.put("date_time", dateTime);
                eventJson.put("event_name", decrypt(eventName));
                eventJson.put("event_type", decrypt(eventType));
                eventJson.put("msg", decrypt(message));

                dataArray.put(eventJson);
            }

            statement.close();

            json.put("total_pages", totalPages);
            json.put("result", dataArray);

        } catch (Exception e) {
            e.printStackTrace();
            logger.error(" Error occurred while getting event data from db : " + e);
        } finally {
            SQLiteConnector.closeConnection(connection);
        }

        return json;
    }

    /**
     * Deletes every row whose date_time compares below the cutoff; the number deleted is printed
     * to standard output, and errors are logged, never thrown.
     */
    public void maintainsOnly7DaysData() {
        Connection connection = null;
        try {
            connection = SQLiteConnector.getConnection();
            // The comparison is lexicographic on text, so a row dated on the cutoff day itself is
            // equal to or sorts after the bare "yyyy-MM-dd" string and is kept.
            String sql = "DELETE FROM event WHERE date_time < ?";
            PreparedStatement statement = connection.prepareStatement(sql);

            // LocalDate.now uses the JVM's default time zone, so the cutoff day follows the device
            // clock and zone.
            LocalDate currentDate = LocalDate.now();
            LocalDate sevenDaysAgo = currentDate.minusDays(7);
            // Date.valueOf takes the date alone, so the cutoff is the start of that day. It is
            // bound as "yyyy-MM-dd" text, the form date_time starts with.
            Date sevenDaysAgoDate = Date.valueOf(sevenDaysAgo);

            statement.setString(1, sevenDaysAgoDate.toString());

            int rowsAffected = statement.executeUpdate();

            statement.close();

            System.out.println(rowsAffected + " old event(s) deleted.");
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("Error while deleting old events: " + e);
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
    }
}
