/*
 * Manages a SQLite table of certificate stores and carries out JSON requests against it. Each row
 * maps a store name to a private key file name and a certificate file name. Requests enter through
 * sortQueryDbOperation, which picks an insert, update, listing, delete or apply method by
 * operation_type and tags the reply with that name; each reply is a JSONObject with status and
 * msg. Construction creates the table before seeding one default row. Except the String lookup,
 * database methods open a fresh connection per attempt, retry up to five times on a busy database
 * with a ten-second pause, and close the connection in finally; delete and apply also work on
 * store directories under /data/, and a successful apply copies two files into the server's conf
 * directory and schedules a reboot.
 */
package com.syvonia.wp500.IdentityStore;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDbSetting {
    private Logger logger=Logger.getLogger(StoreDbSetting.class);
    /**
     * Holds the object built by the first getInstance call; later calls return that same object.
     */
    private static StoreDbSetting instance = null;
    /**
     * Compared with SQLException.getErrorCode() to tell a locked database from other failures;
     * only this code leads to a retry.
     */
    private static  final int SQLITE_BUSY = 5;
    /**
     * With five attempts and a 10,000 ms pause, a database that stays busy costs at most four
     * pauses, 40 seconds in all, before the fifth failure is reported.
     */
    private static  final int RETRY_COUNT=5;
    private static  final int RETRY_DELAY=10000; // 10sec

    /**
     * The order matters: insertStoreIdentity queries store_identity, so the table has to exist
     * first. Both steps can be repeated, since the table is created only if missing and the seed
     * row is written only if its name is absent, so building another object leaves existing rows
     * as they are.
     */
    public StoreDbSetting() {
        createStoreTable();
        insertStoreIdentity();
    }
    /**
     * Creates the object lazily on the first call, which also runs the table setup and seeding
     * through the constructor.
     */
    public static StoreDbSetting getInstance() {
        if (instance == null) {
            instance = new StoreDbSetting();
        }
        return instance;
    }
    public void createStoreTable(){
        // Each attempt takes its own connection, and the finally block closes it whether the
        // attempt breaks out of the loop or continues to the next one.
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = SQLiteConnector.getConnection();
            String storeTable = "CREATE TABLE IF NOT EXISTS store_identity (" +
                    "store_name TEXT NOT NULL PRIMARY KEY, " +
                    "private_key_file_path TEXT NOT NULL, " +
                    "cer_file_path TEXT NOT NULL);";
            try {
                PreparedStatement ps = connection.prepareStatement(storeTable);
                ps.execute();
                ps.close();
                logger.debug("Table store_identity created successfully.");
                break;
            } catch (SQLException e) {
                logger.error("Error while creating store_identity table: " + e);
                e.printStackTrace();
                // A busy error on any attempt but the last sleeps and tries again; on attempt 4,
                // the fifth, it falls through to the audit log like any other error. If the sleep
                // is interrupted the flag is set again and the loop goes on; later Thread.sleep
                // calls then throw at once, so the remaining retries run with no pause.
                if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                        continue;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        continue;
                    }
                }
                e.printStackTrace();
                logger.error("Error while creating store_identity table: " + e);
                // Any non-busy error, or a busy one on the last attempt, ends the loop here;
                // nothing is thrown, so the constructor carries on to the seeding step.
                FileBasedLogger.error("Audit", "Error while creating store_identity table: " + e, "system");
                break;
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
    }
    /**
     * Seeds one fixed row whose key and certificate fields hold bare file names; applyStoreData
     * later resolves such names inside /data/ followed by the store name.
     */
    public void insertStoreIdentity() {
        String storeName = "WP500CertificateStore";
        String privateKeyFilePath = "WP500Private.pem";
        String cerFilePath = "WP500Certificate.pem";
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = SQLiteConnector.getConnection();

            String checkQuery = "SELECT COUNT(*) FROM store_identity WHERE store_name = ?";
            String insertQuery = "INSERT INTO store_identity (store_name, private_key_file_path, cer_file_path) VALUES (?, ?, ?)";

            try {
                PreparedStatement checkPs = connection.prepareStatement(checkQuery);
                checkPs.setString(1, storeName);
                ResultSet resultSet = checkPs.executeQuery();
                // COUNT(*) without GROUP BY always yields exactly one row, so next() is called
                // without checking its result.
                resultSet.next();
                int count = resultSet.getInt(1);
                resultSet.close();
                checkPs.close();

                // Check then insert: the row is written only when the count is 0, so repeated
                // startups keep the existing row, including any paths changed since through
                // updateStore.
                if (count == 0) {
                    PreparedStatement ps = connection.prepareStatement(insertQuery);
                    ps.setString(1, storeName);
                    ps.setString(2, privateKeyFilePath);
                    ps.setString(3, cerFilePath);
                    ps.executeUpdate();
                    ps.close();
                    logger.info("Record inserted successfully into store_identity table.");
                } else {
                    logger.info("Record already exists in store_identity table. No action taken.");
                }
                break;
            } catch (SQLException e) {
                if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                        continue;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        continue;
                    }
                }
                e.printStackTrace();
                logger.error("Error while inserting record into store_identity table: " + e);
                FileBasedLogger.error("Audit", "Error while inserting record into store_identity table: " + e, "system"); break;
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
    }

    /**
     * Expects store_name, private_key_file_path, cer_file_path and user in data. org.json's
     * getString throws JSONException when a key is missing; only SQLException is caught here, so
     * that exception leaves the method after finally closes the connection.
     */
    public JSONObject insertStore(JSONObject data) {
        JSONObject result = new JSONObject();
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = SQLiteConnector.getConnection();
            String checkQuery = "SELECT COUNT(*) FROM store_identity WHERE store_name = ?";
            String query = "INSERT INTO store_identity (store_name, private_key_file_path, cer_file_path) VALUES (?, ?, ?)";
            try {
                PreparedStatement checkPs = connection.prepareStatement(checkQuery);
                checkPs.setString(1, data.getString("store_name"));
                ResultSet rs = checkPs.executeQuery();

                // A count above 0 means the name is taken, and the reply is "fail" with no insert.
                // store_name is also the primary key, so an insert that got past this check with a
                // duplicate would fail with a constraint error, which is not the busy code, and be
                // reported as "error".
                if (rs.next() && rs.getInt(1) > 0) {
                    result.put("status", "fail");
                    result.put("msg", "Store name already exists.");
                    logger.info("Store name already exists.");
                    FileBasedLogger.info("Application", "Attempt to insert duplicate store name.", data.getString("user"));
                    break;
                }
                rs.close();
                checkPs.close();
                PreparedStatement ps = connection.prepareStatement(query);
                ps.setString(1, data.getString("store_name"));
                ps.setString(2, data.getString("private_key_file_path"));
                ps.setString(3, data.getString("cer_file_path"));
                int rowsInserted = ps.executeUpdate();
                ps.close();
                // executeUpdate returns the number of rows written; a single-tuple INSERT that
                // succeeds gives 1, so "success" follows from the statement completing.
                if (rowsInserted > 0) {
                    result.put("status", "success");
                    result.put("msg", "Store inserted successfully.");
                    logger.info("Store data inserted successfully.");
                    FileBasedLogger.info("Application", "Store data inserted successfully.",data.getString("user"));
                } else {
                    result.put("status", "fail");
                    result.put("msg", "Failed to insert store.");
                    logger.info("Failed to insert store data.");
                    FileBasedLogger.info("Application", "Failed to insert store data.",data.getString("user"));
                }
                break;
            } catch (SQLException e) {
                // Same busy retry rule as createStoreTable; a final failure returns status "error"
                // carrying the driver's message.
                if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                        continue;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        continue;
                    }
                }
                e.printStackTrace();
                logger.error("Error inserting store: " + e);
                FileBasedLogger.error("Application", "Error while inserting store data: ", data.getString("user"));
                result.put("status", "error");
                result.put("msg", "Exception occurred: " + e.getMessage());
                break;
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
        return result;
    }

    /**
     * Rewrites both file fields of the row named by store_name, which serves only as the key and
     * is never changed. Both fields are written as given, so a caller must send both even when
     * only one changes. A name with no row matches nothing, giving 0 rows and "fail" rather than
     * an insert.
     */
    public JSONObject updateStore(JSONObject data) {
        JSONObject result = new JSONObject();
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = SQLiteConnector.getConnection();
            String query = "UPDATE store_identity SET private_key_file_path = ?, cer_file_path = ? WHERE store_name = ?";

            try {
                PreparedStatement ps = connection.prepareStatement(query);
                ps.setString(1, data.getString("private_key_file_path"));
                ps.setString(2, data.getString("cer_file_path"));
                ps.setString(3, data.getString("store_name"));

                int rowsUpdated = ps.executeUpdate();
                ps.close();

                if (rowsUpdated > 0) {
                    result.put("status", "success");
                    result.put("msg", "Store updated successfully.");
                    logger.info("store data updated successfully.");
                    FileBasedLogger.info("Application", "store data updated successfully.",data.getString("user"));
                } else {
                    result.put("status", "fail");
                    result.put("msg", "Store not found.");
                    logger.info("Faield to update store data.");
                    FileBasedLogger.info("Application", "Failed to update store data.",data.getString("user"));
                }
                break;
            } catch (SQLException e) {
                if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                        continue;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        continue;
                    }
                }
                e.printStackTrace();
                logger.error("Error updating store: " + e);
                FileBasedLogger.error("Application", "Error while update store data.",data.getString("user"));
                result.put("status", "error");
                result.put("msg", "Exception occurred: " + e.getMessage());
                break;
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
        return result;
    }


    public JSONObject deleteStore(JSONObject data) {
        JSONObject result = new JSONObject();
        // Both keys are read up front, so a request missing either throws JSONException before any
        // file or row is touched.
        String storeName = data.getString("store_name");
        String user = data.getString("user");
        // The path is "/data/" plus File.separator plus the name, so on Unix a store named A gives
        // /data//A; the canonical form taken in isWithinBase folds the double slash into /data/A.
        String storeDirectoryPath = "/data/"+File.separator + storeName;
        File directory = new File(storeDirectoryPath);
        // The store must be registered, and its directory must exist and be fully removed before
        // the database row is touched. If it is unregistered, missing or only partly deleted, the
        // row stays and the caller gets "error". No path here deletes the row alone.
        if (isWithinBase("/data/", directory) && directory.exists()
                && "success".equals(getStoreByName(data).optString("status")) && deleteDirectory(directory)) {
            // Reached only when all four checks passed; && stops at the first false, so a name
            // that leaves /data/ is never looked up and an unregistered store never has files
            // removed.
            for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
                Connection connection = SQLiteConnector.getConnection();
                String query = "DELETE FROM store_identity WHERE store_name = ?";
                try {
                    PreparedStatement ps = connection.prepareStatement(query);
                    ps.setString(1, storeName);

                    int rowsDeleted = ps.executeUpdate();
                    ps.close();

                    // Zero rows here means no row matched at delete time although the lookup found
                    // one just before; the directory is already gone when this "fail" is returned.
                    if (rowsDeleted > 0) {
                        result.put("status", "success");
                        result.put("msg", "Store deleted successfully.");
                        FileBasedLogger.info("Application", "Store data deleted successfully.",user);
                    } else {
                        result.put("status", "fail");
                        result.put("msg", "Store not found in database.");
                        FileBasedLogger.info("Application", "Store not found in database.",user);
                    }
                    break;

                } catch (SQLException e) {
                    if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                        try {
                            Thread.sleep(RETRY_DELAY);
                            continue;
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            continue;
                        }
                    }
                    e.printStackTrace();
                    logger.error("Error deleting store from database: " + e);
                    FileBasedLogger.error("Application", "Error while deleting store data from database.",user);
                    result.put("status", "error");
                    result.put("msg", "Exception occurred: " + e.getMessage());
                    break;
                } finally {
                    SQLiteConnector.closeConnection(connection);
                }
            }
        } else {
            // All four failing checks share this one reply, so the message names the directory
            // even when the store is simply unregistered or the path leaves /data/.
            result.put("status", "error");
            result.put("msg", "Failed to delete directory for store: " + storeName);
            FileBasedLogger.error("Application", "Failed to delete directory for store.",user);
        }

        return result;
    }

    /**
     * Resolves both paths with getCanonicalFile, which removes . and .. parts and follows symbolic
     * links, then compares whole components with Path.startsWith. For example, base /data/ and
     * target /data//../etc resolve to /data and /etc, so the result is false; /data2/x is false
     * because data2 is not the component data; a target equal to the base, as from an empty store
     * name, is refused by the equals test. An IOException during resolution counts as outside.
     */
    private static boolean isWithinBase(String baseDir, File target) {
        try {
            Path basePath = new File(baseDir).getCanonicalFile().toPath();
            Path targetPath = target.getCanonicalFile().toPath();
            return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes depth first, children before their parent, because File.delete removes a directory
     * only when it is empty. The first entry that cannot be deleted stops the walk and returns
     * false, so entries already removed stay gone and the rest stay in place. listFiles gives null
     * on an I/O error; the children are then skipped and the directory's own delete decides the
     * result.
     */
    private boolean deleteDirectory(File directory) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!deleteDirectory(file)) {
                        return false;
                    }
                }
            }
        }
        return directory.delete();
    }

    /**
     * Lookup by the store_name key of a request object, with the same busy retry as the writes. It
     * returns the three columns with "success", "fail" when no row matches, or "error";
     * deleteStore acts only when status is "success".
     */
    public JSONObject getStoreByName(JSONObject data){
        JSONObject result = new JSONObject();
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = SQLiteConnector.getConnection();
            String query = "SELECT * FROM store_identity WHERE store_name = ?";
            try {
                PreparedStatement ps = connection.prepareStatement(query);
                ps.setString(1, data.getString("store_name"));

                ResultSet rs = ps.executeQuery();

                if (rs.next()) {
                    result.put("store_name", rs.getString("store_name"));
                    result.put("private_key_file_path", rs.getString("private_key_file_path"));
                    result.put("cer_file_path", rs.getString("cer_file_path"));
                    result.put("status", "success");
                    result.put("msg", "Store retrieved successfully.");
                } else {
                    result.put("status", "fail");
                    result.put("msg", "Store not found.");
                }
                rs.close();
                ps.close();
                break;
            } catch (SQLException e) {
                if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                        continue;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        continue;
                    }
                }
                e.printStackTrace();
                logger.error("Error retrieving store: " + e);
                result.put("status", "error");
                result.put("msg", "Exception occurred: " + e.getMessage());
                break;
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
        return result;
    }

    public JSONObject getAllStores() {
        JSONObject result = new JSONObject();
        JSONArray storeArray = new JSONArray();

        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = SQLiteConnector.getConnection();
            // Emptied at the start of every attempt so rows read before a busy error are not added
            // a second time on the retry.
            storeArray.clear();
            String query = "SELECT * FROM store_identity";

            try {
                PreparedStatement ps = connection.prepareStatement(query);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    JSONObject storeData = new JSONObject();
                    storeData.put("store_name", rs.getString("store_name"));
                    storeData.put("private_key_file_path", rs.getString("private_key_file_path"));
                    storeData.put("cer_file_path", rs.getString("cer_file_path"));

                    storeArray.put(storeData);
                }
                rs.close();
                ps.close();
                // An empty table still gives status "success", but with no resultArray key, so
                // callers have to check for the key before reading it.
                if (storeArray.length() > 0) {
                    result.put("status", "success");
                    result.put("resultArray", storeArray);
                    result.put("msg", "Stores retrieved successfully.");
                } else {
                    result.put("status", "success");
                    result.put("msg", "No stores found.");
                }
                break;
            } catch (SQLException e) {
                if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                        continue;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        continue;
                    }
                }
                e.printStackTrace();
                logger.error("Error retrieving all stores: " + e);
                result.put("status", "error");
                result.put("msg", "Exception occurred: " + e.getMessage());
                break;
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
        return result;
    }

    public JSONObject getAllStoreNames() {
        JSONObject result = new JSONObject();
        JSONArray storeNameArray = new JSONArray();

        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = SQLiteConnector.getConnection();
            // Cleared per attempt for the same reason as in getAllStores, so a retry starts from
            // an empty list.
            storeNameArray.clear();
            String query = "SELECT store_name FROM store_identity";
            try {
                PreparedStatement ps = connection.prepareStatement(query);
                ResultSet rs = ps.executeQuery();

                while (rs.next()) {
                    storeNameArray.put(rs.getString("store_name"));
                }
                rs.close();
                ps.close();

                // As in getAllStores, an empty table gives "success" with no storeNames key.
                if (storeNameArray.length() > 0) {
                    result.put("status", "success");
                    result.put("storeNames", storeNameArray);
                    result.put("msg", "Store names retrieved successfully.");
                } else {
                    result.put("status", "success");
                    result.put("msg", "No store names found.");
                }

                break;
            } catch (SQLException e) {
                if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                        continue;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        continue;
                    }
                }
                e.printStackTrace();
                logger.error("Error retrieving store names: " + e);
                result.put("status", "error");
                result.put("msg", "Exception occurred: " + e.getMessage());
                break;
            } finally {
                SQLiteConnector.closeConnection(connection);
            }
        }
        return result;
    }

    /**
     * Single attempt with no busy retry, so a locked database gives "error" at once. Adds no msg
     * on success. Closing the statement also closes its ResultSet under JDBC rules. applyStoreData
     * uses this overload and tests for the two path keys rather than for status.
     */
    public JSONObject getStoreByName(String storeName) {
        JSONObject storeData = new JSONObject();
        Connection connection = SQLiteConnector.getConnection();
        String query = "SELECT store_name, private_key_file_path, cer_file_path FROM store_identity WHERE store_name = ?";
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            ps.setString(1, storeName);

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                storeData.put("store_name", rs.getString("store_name"));
                storeData.put("private_key_file_path", rs.getString("private_key_file_path"));
                storeData.put("cer_file_path", rs.getString("cer_file_path"));
                storeData.put("status", "success");
            } else {
                storeData.put("status", "fail");
                storeData.put("msg", "No store found with the given name.");
            }
            ps.close();
        } catch (SQLException e) {
            logger.error("Error retrieving store: " + e);
            storeData.put("status", "error");
            storeData.put("msg", "Exception occurred: " + e.getMessage());
        } finally {
            SQLiteConnector.closeConnection(connection);
        }
        return storeData;
    }

    /**
     * Copies a registered store's certificate and key into the server's conf directory under fixed
     * names and, when both copies succeed, schedules a reboot through rebootSystem.
     */
    public JSONObject applyStoreData(JSONObject data) {
        JSONObject result = new JSONObject();
        String storeName;
        if (data.has("store_name")) {
            storeName = data.getString("store_name");
            JSONObject storeData = getStoreByName(storeName);
            // Both keys are present only when the lookup found a row; an unknown store or a
            // database error leaves them out and gives "incomplete".
            if(storeData.has("private_key_file_path") && storeData.has("cer_file_path")) {
                // Stored values are file names joined under the store directory; for store A with
                // cer_file_path cert.pem the source is /data/A/cert.pem.
                String crtSrcPath = "/data/" + storeName + "/" + storeData.getString("cer_file_path");
                String prtSrcPath = "/data/" + storeName + "/" + storeData.getString("private_key_file_path");
                String filepath = "/opt/apache-tomcat-9.0.85/conf/";
                String destinationFilePathCrt = filepath + "certificate.pem";
                String destinationFilePathPrt = filepath + "private.pem";
                String storeDirPath = "/data/" + storeName;
                // Same containment rule as deleteStore, applied three times: the store directory
                // must sit below /data/, and each file below that store directory. A cer_file_path
                // of ../B/cert.pem resolves to /data/B/cert.pem, outside /data/A, so neither file
                // is copied.
                boolean inStore = isWithinBase("/data/", new File(storeDirPath))
                        && isWithinBase(storeDirPath, new File(crtSrcPath))
                        && isWithinBase(storeDirPath, new File(prtSrcPath));
                // When inStore is false, && skips both copies. The two copies run independently,
                // so if the certificate copies and the key does not, the new certificate stays in
                // conf while the reply is "error".
                boolean success_crt = inStore && copyAndRenameFile(crtSrcPath, destinationFilePathCrt);
                boolean success_prt = inStore && copyAndRenameFile(prtSrcPath, destinationFilePathPrt);
                if (success_crt && success_prt) {
                    result.put("status", "success");
                    result.put("msg", "Certificate and private key have been successfully updated. The system will now use the new files.");
                    // The reply returned is the object built by rebootSystem, which carries its
                    // own success message in place of the two values set just above.
                    result = rebootSystem();
                } else {
                    result.put("status", "error");
                    result.put("msg", "An error occurred while updating the certificate and private key files. Please try again or check file permissions.");
                }
            }else {
                result.put("status", "incomplete");
                result.put("msg", "The required store data is incomplete. Ensure both the private and certificate file are available for the store.");
            }
        }
        else {
            result.put("status", "fail");
            result.put("msg", "The 'store_name' field is missing in the input. Please provide a valid store name to proceed.");
        }

        return result;
    }

    /**
     * Copies source to destination under the destination's name, overwriting any existing file
     * through REPLACE_EXISTING. A missing source returns false before anything is written; missing
     * parent directories are created first, and an IOException from the copy also returns false.
     * Messages go to standard error because the method is static and the class logger is an
     * instance field.
     */
    public static boolean copyAndRenameFile(String sourceFilePath, String destinationFilePath) {
        try {
            Path source = new File(sourceFilePath).toPath();
            Path destination = new File(destinationFilePath).toPath();
            if (!Files.exists(source)) {
                System.err.println("Source file does not exist: " + sourceFilePath);
                return false;
            }
            File destinationDir = new File(destinationFilePath).getParentFile();
            if (!destinationDir.exists()) {
                destinationDir.mkdirs();
            }
            Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            System.err.println("Error while copying file: " + e.getMessage());
            return false;
        }
    }

    /**
     * Starts a background thread that waits 5,000 ms, runs the reboot command and waits for it to
     * exit, logging exit value 0 as a reboot and any other value as a failure. The method does not
     * wait for the thread: it fills in "success" right after start() and returns, so the reply
     * says a reboot was scheduled, not that it happened.
     */
    public JSONObject rebootSystem() throws JSONException {
        JSONObject rebootStatus = new JSONObject();
        Thread rebootThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    Process process = Runtime.getRuntime().exec("reboot");
                    int exitValue = process.waitFor();
                    if (exitValue == 0) {
                        logger.info("Rebooting the system.");
                        FileBasedLogger.info("Application", "Rebooting the system.","system");
                    } else {
                        logger.error("Failed to reboot the system.");
                        FileBasedLogger.error("Application", "Failed to reboot the system.","system");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("Error occurred while rebooting the system."+e.getMessage());
                    FileBasedLogger.error("Application", "Error occurred while rebooting the system."+e.getMessage(),"system");
                    try {
                        rebootStatus.put("status", "error");
                        rebootStatus.put("msg", "Error occurred while rebooting the system.");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        rebootThread.start();
        try {
            rebootStatus.put("status", "success");
            rebootStatus.put("msg", "Store data applied successfully."+
                    "System is Rebooting. Please wait !!!");
        } catch (JSONException ex) {
            logger.error("Error occurred while rebooting the system."+ex.getMessage());
            FileBasedLogger.error("Application", "Error occurred while rebooting the system."+ex.getMessage(),"system");
            rebootStatus.put("status", "fail");
            rebootStatus.put("msg", "Failed to reboot the system.");
        }
        return  rebootStatus;
    }


    /**
     * Dispatches on operation_type and tags the reply with the same operation name. A missing or
     * unrecognized type returns an empty object. Only the JSONObject getStoreByName overload is
     * reached from here, through deleteStore.
     */
    public JSONObject sortQueryDbOperation(JSONObject data) throws JSONException {
        JSONObject ack_res =new JSONObject();
        if(data.has("operation_type")) {
            String operation_type = data.getString("operation_type");
            // A switch on a String compares with equals, so operation names must match exactly,
            // including case.
            switch (operation_type) {
                case "add_store_data":
                    ack_res=insertStore(data);
                    ack_res.put("operation","add_store_data");
                    break;
                case "update_store_data":
                    ack_res=updateStore(data);
                    ack_res.put("operation","update_store_data");
                    break;
                case "get_store_all_data":
                        ack_res=getAllStores();
                        ack_res.put("operation","get_store_all_data");
                    break;
                case "get_store_list":
                    ack_res=getAllStoreNames();
                    ack_res.put("operation","get_store_list");
                    break;
                case "apply_store":
                    // The operation tag is put after the call returns, so on success it is added
                    // to the object rebootSystem built.
                    ack_res=applyStoreData(data);
                    ack_res.put("operation","apply_store");
                    break;
                case "delete_store":
                    ack_res=deleteStore(data);
                    ack_res.put("operation","delete_store");
                    break;
                }
        }
        return  ack_res;
    }
}
