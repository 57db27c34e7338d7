/*
 * Keeps the remote-logging target and an on/off status for rsyslog in two places: a single-row
 * SQLite table and the forwarding line in the rsyslog config file. rsyslogManger is the entry
 * point and checks the caller's role first. It then does one of four things: rewrites the
 * "@@ip:port" part of the forwarding line and stores the same values in the table; reads the
 * address back from the file; reads the stored status; or comments out or uncomments the
 * forwarding line, restarts the service and stores the new status. Table writes retry while SQLite
 * reports busy, and stored values pass through the encrypt and decrypt methods inherited from
 * Security. Each file edit reads the whole file into memory and writes it back in one pass.
 */
package com.syvonia.wp500.rsyslogSettings;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Rsyslog extends Security{

    private static Logger logger = Logger.getLogger(Rsyslog.class);
    private static Rsyslog instance = null;

    /**
     * Every file reader and writer in this class uses this one path.
     */
    private static String configFile = "/etc/rsyslog.conf";  // change this to your actual .conf file
     /**
      * Compared with SQLException.getErrorCode() to decide whether a failed table write is
      * retried.
      */
     private static final int SQLITE_BUSY = 5; // Error code for SQLITE_BUSY
    private static final int RETRY_COUNT = 5;
    /**
     * With five attempts, a table write can wait through four delays, up to 40 seconds, before
     * giving up.
     */
    private static final int RETRY_DELAY = 10000; // Delay in milliseconds

    public static Rsyslog getInstance() {
        // Built on the first call, and building it also creates the table and tries to seed its
        // row.
        if (instance == null) {
            instance = new Rsyslog();
        }
        return instance;
    }

    private Rsyslog() {
        // Runs during construction, so the table exists before any other method of the instance is
        // used.
        createRsyslogTable();
    }

    public void createRsyslogTable() {
        // Each attempt opens its own connection, and the finally block closes it, so a retry never
        // reuses a connection that failed.
        for (int i = 0; i < RETRY_COUNT; i++) {
            Connection connection = SQLiteConnector.getConnection();
            Statement statement;
            try {
                statement = connection.createStatement();

                // Create table
                String createTableSql = "CREATE TABLE IF NOT EXISTS rsyslog_info (id INTEGER PRIMARY KEY CHECK (id = 1) , ip TEXT, port TEXT, rsyslog_status TEXT )";
                // The CHECK on id allows only the row with id 1, which every other query here
                // reads or updates.
                statement.execute(createTableSql);

                // Insert data
                String insertDataSql = "INSERT INTO rsyslog_info (id, rsyslog_status) VALUES (?, ?)";
                // Seeds the row with a disabled status and no ip or port. If the row already
                // exists, the insert fails with a constraint error rather than SQLITE_BUSY, so the
                // else branch logs it and the loop ends with the stored row unchanged.
                PreparedStatement preparedStatement = connection.prepareStatement(insertDataSql);
                preparedStatement.setInt(1, 1);
                preparedStatement.setString(2, encrypt("disable"));
                preparedStatement.executeUpdate();
                preparedStatement.close();
                statement.close();
                break;
            } catch (SQLException e) {
                e.printStackTrace();
                // Only a busy error on an attempt other than the last sleeps and loops again; any
                // other error, or a busy error on the fifth attempt, is logged and ends the loop.
                if (e.getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    e.printStackTrace();
                    logger.error("Error while creating table rsyslog_info and inserting data : " + e.getMessage());
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
    }

    public void updateRsyslogTable(String ip, String port, String user) {
        for (int i = 0; i < RETRY_COUNT; i++) {
            Connection connection = SQLiteConnector.getConnection();
            PreparedStatement preparedStatement;
            try {
                // The update touches only row 1 and does not check the row count, so if the row is
                // missing it changes nothing and raises no error.
                String updateSql = "UPDATE rsyslog_info SET ip = ?, port = ? WHERE id = 1";
                preparedStatement = connection.prepareStatement(updateSql);
                preparedStatement.setString(1, encrypt(ip));
                preparedStatement.setString(2, encrypt(port));
                preparedStatement.executeUpdate();
                preparedStatement.close();
                break;
            } catch (SQLException e) {
                e.printStackTrace();
                if (e.getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    e.printStackTrace();
                    logger.error("Error while updating ip and port in rsyslog_info table : " + e);
                    // Only a failure that ends the retries reaches the audit log; busy retries are
                    // only printed.
                    FileBasedLogger.error("Audit","Error while updating ip and port in rsyslog_info table : " + e,user);
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
    }

    public JSONObject updateRsyslogStatus(String newStatus) {
        JSONObject resultObj = new JSONObject();
        for (int i = 0; i < RETRY_COUNT; i++) {
            Connection connection = SQLiteConnector.getConnection();
            PreparedStatement preparedStatement;
            try {
                String updateSql = "UPDATE rsyslog_info SET rsyslog_status = ? WHERE id = 1";
                preparedStatement = connection.prepareStatement(updateSql);
                // The status string is stored as given, so any value rsyslogManger passes in, not
                // only enable or disable, is kept.
                preparedStatement.setString(1, encrypt(newStatus));
                int rowsUpdated = preparedStatement.executeUpdate();
                preparedStatement.close();
                // Zero rows updated means row 1 is missing; this is reported as fail rather than
                // error.
                if (rowsUpdated > 0) {
                    resultObj.put("status", "success");
                    resultObj.put("msg", "rsyslog_status updated successfully.");
                } else {
                    resultObj.put("status", "fail");
                    resultObj.put("msg", "Error while updating rsyslog_status.");
                }
                break;
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                // JSON errors and non-busy SQL errors are not retried; they end the loop with
                // status error.
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && i != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    e.printStackTrace();
                    try {
                        resultObj.put("status", "error");
                        resultObj.put("msg", "Error while updating rsyslog_status.");
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                    break;
                }
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
        return resultObj;
    }

    public JSONObject getRsyslogStatus(String user) {
        Connection connection = SQLiteConnector.getConnection();
        JSONObject resultObj = new JSONObject();
        try {
            String query = "SELECT rsyslog_status FROM rsyslog_info WHERE id = ?";
            PreparedStatement preparedStatement = connection.prepareStatement(query);
            preparedStatement.setInt(1, 1);

            ResultSet resultSet = preparedStatement.executeQuery();

            String rsyslogStatus = null;
            if (resultSet.next()) {
                rsyslogStatus = resultSet.getString("rsyslog_status");
                resultObj.put("status", "success");
                // The decrypted value is upper-cased, so callers see the status in capitals
                // whatever case it was stored in.
                resultObj.put("rsyslog_status", decrypt(rsyslogStatus).toUpperCase());
                resultObj.put("msg", "Rsyslog status retrieved successfully.");
            } else {
                // A table without row 1 gives status fail and no rsyslog_status key.
                resultObj.put("status", "fail");
                resultObj.put("msg", "No rsyslog_status found.");
            }

            resultSet.close();
            preparedStatement.close();
        } catch (SQLException | JSONException e) {
            // Errors go to both logs, but the reply keeps only the keys put before the failure,
            // possibly none.
            e.printStackTrace();
            logger.error("Error occurred while fetching Rsyslog Status : " + e.getMessage());
            FileBasedLogger.error("Audit","Error occurred while fetching Rsyslog Status : " + e.getMessage(),user);

        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return resultObj;
    }

    public JSONObject getIpAndPort() {
        // Reads the address from the table; rsyslogManger's get_rsyslog reads it from the config
        // file instead.
        Connection connection = SQLiteConnector.getConnection();
        JSONObject resultObj = new JSONObject();
        try {
            String query = "SELECT ip, port FROM rsyslog_info WHERE id = ?";
            PreparedStatement preparedStatement = connection.prepareStatement(query);
            preparedStatement.setInt(1, 1);

            ResultSet resultSet = preparedStatement.executeQuery();

            String ipAddress = null;
            String port = null;
            if (resultSet.next()) {
                ipAddress = resultSet.getString("ip");
                port = resultSet.getString("port");
                resultObj.put("status", "success");
                // Both values come back as decrypted strings, whereas readFileIpPort returns the
                // port as a number.
                resultObj.put("rsyslog_ip", decrypt(ipAddress));
                resultObj.put("rsyslog_port", decrypt(port));
                resultObj.put("msg", "Successfully fetched ip and port.");
            } else {
                resultObj.put("status", "error");
                resultObj.put("msg", "Failed to fetch ip and port.");
            }
            resultSet.close();
            preparedStatement.close();
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            // On failure the partly filled reply is returned without any log entry.
            return resultObj;
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return resultObj;
    }

    public JSONObject rsyslogManger(JSONObject json, String user, String userRole) throws JSONException {
        JSONObject resultObj = new JSONObject();

        // Roles are compared case-insensitively, and any role other than admin, operator or
        // engineer is refused before the request is read.
        if (!userRole.equalsIgnoreCase("admin") && !userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("engineer")) {
            resultObj.put("status", "fail");
            resultObj.put("msg", "Invalid user role.");
            return resultObj;
        }

        // A request without operation_type, or with an unknown one, returns the empty object.
        if (json.has("operation_type")) {
            String operationType = json.getString("operation_type");

            // Operators are limited to the two read operations here, so the later role checks only
            // need to pick out admin and engineer.
            if (userRole.equalsIgnoreCase("operator")) {
                if (!operationType.equals("get_rsyslog") && !operationType.equals("get_rsyslog_status")) {
                    resultObj.put("status", "fail");
                    resultObj.put("msg", "Permission denied for this operation.");
                    return resultObj;
                }
            }

            if (operationType.equals("update_rsyslog")) {
                if ((userRole.equalsIgnoreCase("admin")) || (userRole.equalsIgnoreCase("engineer"))) {
                    try {
                        String ip = json.getString("rsyslog_ip");
                        String port = json.getString("rsyslog_port");
                        // Checked here as well as inside updateRsyslogFile, so an invalid pair
                        // gets a fail reply instead of the silent return there.
                        if (!isValidEndpoint(ip, port)) {
                            resultObj.put("status", "fail");
                            resultObj.put("msg", "Failed to update IP and port in rsyslog file.");
                            logger.error("Invalid IP or port for rsyslog file.");
                            FileBasedLogger.error("Audit","Invalid IP or port for rsyslog file.",user);
                            return resultObj;
                        }
                        // The file is written before the table. A file failure ends here, so the
                        // table keeps its values and the update fails.
                        updateRsyslogFile(ip, port, user);
                        updateRsyslogTable(ip, port, user);
                        resultObj.put("status", "success");
                        resultObj.put("msg", "Successfully updated IP and port in rsyslog file.");
                        logger.info("Successfully updated IP and port in rsyslog file.");
                        FileBasedLogger.info("Audit","Successfully updated IP and port in rsyslog file.",user);
                    } catch (JSONException | UncheckedIOException e) {
                        e.printStackTrace();
                        resultObj.put("status", "fail");
                        resultObj.put("msg", "Failed to update IP and port in rsyslog file.");
                        logger.error("Error occurred while updating rsyslog file: " + e);
                        FileBasedLogger.error("Audit","Error occurred while updating rsyslog file: " + e,user);
                    }
                } else {
                    resultObj.put("status", "fail");
                    resultObj.put("msg", "Permission denied for this operation.");
                }
            } else if (operationType.equals("get_rsyslog")) {
                // The address is read from the config file, not from the table, so it reflects
                // manual edits to the file.
                JSONObject resultIpPort = readFileIpPort(user);
                return resultIpPort;
            } else if (operationType.equals("get_rsyslog_status")) {
                JSONObject resultStatus = getRsyslogStatus(user);
                return resultStatus;
            } else if (operationType.equals("update_rsyslog_status")) {
                if ((userRole.equalsIgnoreCase("admin")) || (userRole.equalsIgnoreCase("engineer"))) {
                String newStatus = json.getString("rsyslog_status");

                // Enabling uncomments the forward line and restarts the service. Disabling
                // comments it out and restarts the service. Any other value leaves the file alone but is
                // still stored as the status.
                if (newStatus.equalsIgnoreCase("enable")) {
                    enableRsyslog();
                    restartRsyslog();
                } else if (newStatus.equalsIgnoreCase("disable")) {
                    disableRsyslog();
                    restartRsyslog();
                }
                // File and restart errors are only logged inside those methods, so the status is
                // stored whether or not they succeeded.
                JSONObject resultStatus = updateRsyslogStatus(newStatus);
                return resultStatus;
                } else {
                    resultObj.put("status", "success");
                    resultObj.put("msg", "Permission denied for this operation.");
                }
            }
        }
        return resultObj;
    }

    public static void restartRsyslog() {
        String command = "systemctl restart rsyslog";
        try {
            // Runs the command through bash -c and blocks in waitFor until systemctl exits. A
            // nonzero exit code is only logged and is not reported to the caller.
            ProcessBuilder processBuilder = new ProcessBuilder("bash", "-c", command);
            Process process = processBuilder.start();

            // Wait for the process to complete
            int exitCode = process.waitFor();

            if (exitCode == 0) {
                logger.info("Rsyslog service restarted successfully.");
            } else {
                logger.error("Error restarting rsyslog service. Exit code: " + exitCode);
            }
        } catch (IOException | InterruptedException e) {
            logger.error("Exception while restarting rsyslog service: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static boolean isValidEndpoint(String ip, String port) {
        return ip != null && port != null
                && ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")
                && port.matches("\\d+");
    }

    public static void updateRsyslogFile(String newIP, String newPort, String user) {
        // Invalid input leaves the file untouched and returns without throwing.
        if (!isValidEndpoint(newIP, newPort)) {
            logger.error("Invalid IP or port for rsyslog file.");
            FileBasedLogger.error("Audit","Invalid IP or port for rsyslog file.",user);
            return;
        }
        try {
            // Read the existing file content
            File file = new File(configFile);
            StringBuilder content = new StringBuilder();
            try (BufferedReader fileReader = new BufferedReader(new FileReader(configFile))) {
                String line;

                while ((line = fileReader.readLine()) != null) {
                    if (line.contains("*.*")) {
                        // Replace IP and port using regular expression
                        line = line.replaceAll("(.*@@)\\d+\\.\\d+\\.\\d+\\.\\d+:(\\d+)(.*)", "$1" + Matcher.quoteReplacement(newIP + ":" + newPort) + "$3");
                    }
                    // readLine drops line endings and each line is written back with "\n", so a
                    // last line without a break gains one and CRLF endings become LF.
                    content.append(line).append("\n");
                }
            }

            // Write the modified content back to the file
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                // The writer truncates the file when it opens, so the new content fully replaces
                // the old; a read failure happens before this point and leaves the file as it was.
                writer.write(content.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("Error occurred while updating rsyslog file : "+e);
            FileBasedLogger.error("Audit","Error occurred while updating rsyslog file : "+e,user);
            // Rethrown unchecked so rsyslogManger can catch it before the table update runs.
            throw new UncheckedIOException(e);
        }
    }

    public static String extractIP(Pattern pattern, String line) {
        // Returns group 1 of the first match, or an empty string when the line has none; the
        // pattern must define at least one group.
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    public static int extractPort(Pattern pattern, String line) {
        // Returns group 2 of the first match parsed as an int, or 0 when there is no match; the
        // pattern must define two groups.
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(2));
        }
        return 0;
    }

    public JSONObject readFileIpPort(String user) {
        JSONObject resultObj = new JSONObject();

        // Group 1 captures the dotted address and group 2 the port, which is what extractIP and
        // extractPort expect.
        Pattern pattern = Pattern.compile("@@(\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d+)");

        try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Commented lines such as "#*.* @@..." also contain these markers, so a disabled
                // target is still reported. Each qualifying line overwrites status and msg, so the
                // last such line in the file decides them, and a file with none gives an empty
                // object.
                if (line.contains("*.*") || line.contains("@@")) {

                    String extractedIP = extractIP(pattern, line);
                    int extractedPort = extractPort(pattern, line);

                    if (!extractedIP.isEmpty()) {
                        resultObj.put("rsyslog_ip", extractedIP);
                        resultObj.put("rsyslog_port", extractedPort);
                        logger.debug("rsyslog_ip: " + extractedIP + " rsyslog_port: " + extractedPort);
                        resultObj.put("status", "success");
                        resultObj.put("msg", "Successfully read IP and port from rsyslog file.");
                    } else {
                        resultObj.put("status", "failed");
                        resultObj.put("msg", "Failed to extract IP and port from rsyslog file.");
                    }
                }
            }
        } catch (IOException | JSONException e) {
            try {
                // Read and JSON failures set status fail; if setting that fails too, only the
                // stack trace is printed.
                resultObj.put("status", "fail");
                resultObj.put("msg", "Failed to read text from rsyslog file. ");
                logger.error("Error while reading rsyslog file : " + e.getMessage());
                FileBasedLogger.error("Audit","Error while reading rsyslog file : " + e.getMessage(),user);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return resultObj;
    }

    public static void disableRsyslog() {
        try {
            // Read the content of the .conf file
            File file = new File(configFile);
            StringBuilder stringBuilder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Find the line starting with "*.* @@"
                    if (line.trim().startsWith("*.* @@")) {
                        // Add a "#" at the beginning of the line
                        line = "#" + line;
                    }
                    // The match uses the trimmed line, but the "#" goes before any leading spaces.
                    // A line already starting with "#" does not match, so repeated calls never add
                    // a second one.
                    stringBuilder.append(line).append("\n");
                }
            }

            // Write the modified content back to the file
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                // Errors are logged and swallowed, so callers cannot tell whether the line was
                // commented out.
                writer.write(stringBuilder.toString());
            }
            logger.debug("Modified .conf file successfully.");
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("Error while disable rsyslog : " + e);
        }
    }

    public static void enableRsyslog() {
        try {
            // Read the content of the .conf file
            File file = new File(configFile);
            StringBuilder stringBuilder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Find the commented-out line starting with "#*.* @@"
                    if (line.trim().startsWith("#*.* @@")) {
                        // remove "#" at the beginning of the line
                        line = line.substring(1);
                    }
                    // substring(1) removes the line's first character, which is the "#" that
                    // disableRsyslog puts at the very start.
                    stringBuilder.append(line).append("\n");
                }
            }

            // Write the modified content back to the file
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                // This method and disableRsyslog only toggle lines with exactly one space between
                // "*.*" and "@@"; other spellings stay as they are.
                writer.write(stringBuilder.toString());
            }
            logger.debug("Modified .conf file successfully.");
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("Error while enable rsyslog : " + e);
        }
    }

}
