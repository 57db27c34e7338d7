/*
 * Builds a hash baseline of every file found under one fixed directory tree and later checks the
 * tree against it, reporting new, modified, permission-changed and deleted files. Each file's
 * SHA-1 digest and ls-style permission string come from running sha1sum and ls -l as child
 * processes. A single directory walk hands each file to a task on a thread pool sized to the
 * processor count. A second table holds acknowledged files: acknowledging rewrites a file's
 * baseline row to its current state, and a later detected change to that file removes it from the
 * acknowledged set again. Database operations retry while the database is busy, and the last check
 * report is kept in memory so the next report can show how each count changed.
 */
package com.syvonia.wp500.fileHashSettings;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.sql_lite_db.FileIntegrityAndSnortDBConnector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one instance is created lazily through getInstance. Creating it makes both tables and
 * rebuilds the baseline, so the first getInstance call runs a full walk of the tree before it
 * returns.
 */
public class FileIntegrityMonitorOperation {
    private static Logger logger = Logger.getLogger(FileIntegrityMonitorOperation.class);
    /**
     * Set only inside getInstance and never reset, so the constructor's baseline rebuild runs once
     * per class load.
     */
    private static FileIntegrityMonitorOperation instance = null;

    /**
     * Root of every walk and the boundary used by isUnderMonitoredDirectory; the trailing slash
     * makes no difference there because the path is parsed and normalized.
     */
    private static final String DIRECTORYPATH = "/media/rfs/rw/upperdir/";
    /**
     * Exact path strings excluded from hashing. generateChecksum returns null for them, so the
     * baseline save leaves them out, and the check counts them as seen without comparing them. The
     * list is filled once by the static block and only read afterwards.
     */
    private static final List<String> SKIP_PATHS = new ArrayList<>();

    /**
     * Compared with SQLException.getErrorCode() to detect a busy database, the only error the
     * retry loops wait out; any other SQL error ends a loop at once.
     */
    private static final int SQLITE_BUSY = 5;
    /**
     * Upper bound on attempts per operation. A wait follows each busy failure except the last, so
     * a database that stays busy costs at most nine waits, about 90 seconds, before the call gives
     * up.
     */
    private static final int RETRY_COUNT =10 ;
    /**
     * Milliseconds passed to Thread.sleep between attempts, so ten seconds.
     */
    private static final int RETRY_DELAY = 10000; 

    /**
     * Copy of the most recent completed check result, shared by all callers.
     * logFileIntegrityReport diffs against it and checkFileIntegrity replaces it after each
     * report, so it stays null until the first check that produces counts.
     */
    private static JSONObject lastReport = null;


    static {
        SKIP_PATHS.add("/media/rfs/rw/upperdir/etc/localtime");
        SKIP_PATHS.add("/media/rfs/rw/upperdir/etc/systemd/system/sysinit.target.wants/run-postinsts.service");
    }

    /**
     * Table creation must come before the save, because saveFileChecksumsToDB deletes from and
     * inserts into file_integrity; the save's log entries are attributed to "system".
     */
    private FileIntegrityMonitorOperation() {
        createTableIfNotExists();
        createTableFileAcknowledge();
        saveFileChecksumsToDB("system");
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static FileIntegrityMonitorOperation getInstance() {
        if (instance == null) {
            instance = new FileIntegrityMonitorOperation();
        }
        return instance;
    }

    /**
     * IF NOT EXISTS lets repeated startups leave an existing table and its rows untouched.
     * filename is the primary key, so each path has at most one row; the INSERT OR REPLACE
     * statements elsewhere rely on this to overwrite rather than duplicate. An SQL error is only
     * logged, and the connection is closed in every case.
     */
    private void createTableIfNotExists() {
        // Establish a connection to the database
        Connection connection = FileIntegrityAndSnortDBConnector.getConnection();
        try (Statement statement = connection.createStatement()) {
            String sql = "CREATE TABLE IF NOT EXISTS file_integrity (filename TEXT PRIMARY KEY, hash TEXT, permissions TEXT)";
            statement.execute(sql);
        } catch (SQLException e) {
            logger.debug("Error while creating file integrity table : " + e);
            FileBasedLogger.error("Security","Error while creating file integrity table : " + e ,"system");
        }finally{
        	// Close the database connection 
        	FileIntegrityAndSnortDBConnector.closeConnection(connection);
        }
    }

    /**
     * Same columns as file_integrity, so an acknowledged row stores the same fields; this class
     * reads back only the filename column.
     */
    private void createTableFileAcknowledge() {
        // Establish a connection to the database
        Connection connection = FileIntegrityAndSnortDBConnector.getConnection();
        try (Statement statement = connection.createStatement()) {
            String sql = "CREATE TABLE IF NOT EXISTS file_acknowledge (filename TEXT PRIMARY KEY, hash TEXT, permissions TEXT)";
            statement.execute(sql);
        } catch (SQLException e) {
            logger.debug("Error while creating file acknowledge table : " + e);
            FileBasedLogger.error("Security", "Error while creating file acknowledge table : " + e ,"system");
        }finally{
        	// Close the database connection 
        	FileIntegrityAndSnortDBConnector.closeConnection(connection);
        }
    }

    // Method to save file names, checksums, and permissions to the database within a transaction
    public JSONObject saveFileChecksumsToDB(String user) {
        // Returns an object with status and msg. On success, file_integrity holds one row for each
        // file that this walk both hashed and read permissions for. The user argument is used only
        // to attribute log entries.
        JSONObject resultObj = new JSONObject();

        // Each attempt takes a fresh connection and redoes the delete and the full walk from the
        // start. A busy error sleeps and loops; success or any other error breaks out.
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = FileIntegrityAndSnortDBConnector.getConnection();
            try {
                // With auto-commit off, the delete and every insert take effect together at the
                // commit below.
                connection.setAutoCommit(false);
                // The baseline is the tree as it is now: rows of files that are gone are dropped.
                connection.createStatement().executeUpdate("DELETE FROM file_integrity");
                String sql = "INSERT OR REPLACE INTO file_integrity (filename, hash, permissions) VALUES (?, ?, ?)";
                try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                    // A new pool for each attempt, sized to the processor count, so each file's
                    // two child processes run on a worker rather than on the walking thread.
                    ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
                    try {
                        Files.walkFileTree(Paths.get(DIRECTORYPATH), new SimpleFileVisitor<Path>() {
                            @Override
                            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                                // visitFile only queues the work and returns, so the walk can
                                // finish well before the hashes do. The wait in the finally block
                                // is what holds the commit back until every insert has run.
                                executor.submit(() -> {
                                    try {
                                        String filename = file.toString();
                                        String checksum = generateChecksum(filename);
                                        String permissionsStr = getFilePermissions(filename);

                                        // A file whose digest or permissions could not be read
                                        // gets no row, so the next check reports it as new if it
                                        // can be read then.
                                        if (checksum != null && permissionsStr != null) {
                                            // The statement is shared by all worker threads
                                            synchronized (pstmt) {
                                                pstmt.setString(1, filename);
                                                pstmt.setString(2, checksum);
                                                pstmt.setString(3, permissionsStr);
                                                pstmt.executeUpdate();
                                            }
                                        }
                                    } catch (IOException | SQLException e) {
                                        // One file's failure is logged and swallowed inside its
                                        // task, so it never reaches the outer catch and does not
                                        // fail the save.
                                        logger.error("Error processing file: " + file + " - " + e.getMessage());
                                        FileBasedLogger.error("Security", "Error while processing file Integrity : " + file+ " - " + e.getMessage(),user);
                                    }
                                });
                                return FileVisitResult.CONTINUE;
                            }
                        });
                    } finally {
                        // shutdown lets queued tasks finish but accepts no new ones, and
                        // awaitTermination with Long.MAX_VALUE nanoseconds waits in effect without
                        // limit. Because this runs in finally, the pool is also drained when the
                        // walk throws, before the error reaches the catch below.
                        executor.shutdown();
                        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                    }
                }

                // The commit runs only after every worker has finished, so all rows written by the
                // tasks are included.
                connection.commit();
                logger.debug("File checksums saved to database successfully.");
                resultObj.put("status", "success");
                resultObj.put("msg", "File integrity save completed successfully.");
                break;
            } catch (SQLException | IOException | InterruptedException e) {
                // Only a busy error with attempts left is retried. The last attempt, any other SQL
                // error, an I/O error from the walk (such as one SimpleFileVisitor's default
                // visitFileFailed rethrows for an unreadable entry) or an interrupt produces the
                // fail result.
                if (e instanceof SQLException && ((SQLException) e).getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored rather than dropped, and the loop still
                        // goes on to its next attempt.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error occurred while saving hash into to db: " + e.getMessage());
                    FileBasedLogger.error("Security", "Error occurred while saving hash into to db: " + e.getMessage(),user);
                    resultObj.put("status", "fail");
                    resultObj.put("msg", "Error occurred while saving file integrity.");
                    break;
                }
            } finally {
                // Closed after every attempt whatever the outcome, so a retry never reuses a
                // connection.
                FileIntegrityAndSnortDBConnector.closeConnection(connection);
            }
        }
        return resultObj;
    }

    // Method to check file integrity and populate JSON results
    public JSONObject checkFileIntegrity(String user) {
        // Walks the tree once and compares each file with its baseline row, then lists as deleted
        // every baseline row whose path the walk did not reach. The result carries four filename
        // arrays with their counts, total_file_count, status and msg. status is fail when any
        // single file errored, but the lists are still filled. Example: baseline {a, b, c} and
        // tree {a, b changed, d} give new [d], modified [b], deleted [c] and total_file_count 3.
        JSONObject resultObj = new JSONObject();
        // These arrays are appended from worker threads, and each put is synchronized on the array
        // itself.
        JSONArray newFileArray = new JSONArray();
        JSONArray fileModifyArray = new JSONArray();
        JSONArray filePermissionArray = new JSONArray();
        JSONArray fileDeleteArray = new JSONArray();

        // Retries cover only SQL errors thrown on this thread, which come from the two reads
        // before the walk; errors inside file tasks are handled per file and never restart the
        // check.
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = FileIntegrityAndSnortDBConnector.getConnection();
            try {
                // Every visited path ends up in this set, whether it was skipped, compared or
                // failed. The deleted-file pass relies on this, so a file that merely failed to
                // hash is not reported as deleted.
                Set<String> encounteredFiles = ConcurrentHashMap.newKeySet();
                // Set by any failed task. It does not stop the walk; it only turns the final
                // status into fail.
                AtomicBoolean fileErrors = new AtomicBoolean(false);

                // Both lists are read once, before the walk, so acknowledgments deleted during
                // this check do not change acknowledgeFileList.
                List<String> dbFiles = getFilesFromDB(connection);
                List<String> acknowledgeFileList = getfileAcknowledgeFromDB(connection);

                // All tasks share this one connection for their lookups and acknowledgment
                // deletes. It is closed only in the outer finally, after the pool has drained.
                ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
                try {
                    Files.walkFileTree(Paths.get(DIRECTORYPATH), new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                            executor.submit(() -> {
                                try {
                                    String filename = file.toString();
                                    // Skipped paths are marked as seen so they never appear as
                                    // deleted, and they are neither hashed nor compared.
                                    if (SKIP_PATHS.contains(filename)) {
                                        encounteredFiles.add(filename);
                                        return;
                                    }

                                    String checksum = generateChecksum(filename);
                                    // Turning a missing digest into an exception sends the file to
                                    // the catch below, where it is marked seen and the whole check
                                    // is marked failed, instead of being treated as new.
                                    if (checksum == null) {
                                        throw new IOException("Checksum could not be calculated for " + filename);
                                    }
                                    String storedChecksum = getFileChecksumFromDB(filename, connection);
                                    String storedPermissions = getFilePermissionsFromDB(filename, connection);

                                    // No stored row means a new file. If that file was
                                    // acknowledged, its acknowledgment is dropped so it no longer
                                    // counts as accepted.
                                    if (storedChecksum == null) {
                                        if (acknowledgeFileList.contains(filename)) {
                                            removeFileFromAcknowledgment(filename, connection);
                                        }
                                        synchronized (newFileArray) { newFileArray.put(filename); }
                                    } else if (!checksum.contains(storedChecksum)) {
                                        if (acknowledgeFileList.contains(filename)) {
                                            removeFileFromAcknowledgment(filename, connection);
                                        }
                                        synchronized (fileModifyArray) { fileModifyArray.put(filename); }
                                    }

                                    // Permissions are read again for every file, new ones
                                    // included. They are compared only when a baseline row
                                    // supplies stored permissions, so a new file is never also
                                    // listed under permission_modified.
                                    String currentPermissions = getFilePermissions(filename);

                                    if (storedPermissions != null && currentPermissions != null) {
                                        // Example: stored "rw-r--r--" and current "rwxr-xr-x"
                                        // differ, so the file is listed under permission_modified.
                                        // A file can appear there and under file_modified at the
                                        // same time.
                                        if (!storedPermissions.equals(currentPermissions)) {
                                        	if (acknowledgeFileList.contains(filename)) {
                                                removeFileFromAcknowledgment(filename, connection);
                                            }
                                        	synchronized (filePermissionArray) { filePermissionArray.put(filename); }
                                        }
                                    } 

                                    // A file is added here if its task gets this far. If the
                                    // hash or permission lookup throws first, the file is added
                                    // in the catch below and the check is marked failed.
                                    encounteredFiles.add(filename);
                                } catch (SQLException | IOException | IllegalStateException e) {
                                    // IllegalStateException comes from the two lookup helpers
                                    // wrapping an SQL error; all three exception kinds are handled
                                    // the same way for the file.
                                    e.printStackTrace();
                                    FileBasedLogger.error("Security", "Error occurred while checking file integrity : " + file + " - " + e.getMessage(), user);
                                    encounteredFiles.add(file.toString());
                                    fileErrors.set(true);
                                }
                            });

                            return FileVisitResult.CONTINUE;
                        }
                    });
                } catch (IOException e) {
                    // Only a failure of the walking thread itself lands here, such as an entry the
                    // default visitFileFailed rethrows. Tasks already queued still run to
                    // completion in the finally below.
                    e.printStackTrace();
                    logger.debug("Error walking through files: " + e.getMessage());
                    FileBasedLogger.error("Security", "Error occurred while checking file integrity : " + e.getMessage(),user);
                    resultObj.put("status", "fail");
                    resultObj.put("msg", "Error occurred while checking file integrity.");
                } finally {
                    try {
                        // The wait matters because the result arrays and encounteredFiles are read
                        // right afterwards; reading them earlier would miss files still being
                        // processed.
                        executor.shutdown();
                        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        FileBasedLogger.error("Security", "Error occurred while checking file integrity : " + e.getMessage(),user);
                        logger.debug("Interrupted while awaiting executor termination: " + e.getMessage());
                        resultObj.put("status", "fail");
                        resultObj.put("msg", "Error occurred while checking file integrity.");
                    }
                }

                // A failed walk or wait leaves the fail status set above and ends the check here.
                if (resultObj.has("status")) {
                    break;
                }

                // Each baseline filename is compared with every seen path. A row with no equal
                // path was not reached by the walk and is reported as deleted, whether or not it
                // was acknowledged.
                for (String filename : dbFiles) {
                    boolean found = false;
                    for (String encounteredFileName : encounteredFiles) {
                        if (filename.equals(encounteredFileName)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                    	fileDeleteArray.put(filename);
                    }
                }

                // Counts every visited path, including skipped and failed ones.
                resultObj.put("total_file_count", encounteredFiles.size());
                resultObj.put("new_file", newFileArray);
                resultObj.put("file_modified", fileModifyArray);
                resultObj.put("permission_modified", filePermissionArray);
                resultObj.put("file_deleted", fileDeleteArray);
                resultObj.put("count_deleted_file", fileDeleteArray.length());
                resultObj.put("count_modified_file", fileModifyArray.length());
                resultObj.put("count_new_file", newFileArray.length());
                resultObj.put("count_permission_file", filePermissionArray.length());
                // status and msg are written after all the counts, so a fail status here still
                // comes with full lists.
                resultObj.put("status", fileErrors.get() ? "fail" : "success");
                resultObj.put("msg", fileErrors.get() ? "Error occurred while checking file integrity." : "File integrity check completed successfully.");
                break;

            } catch (SQLException e) {
                e.printStackTrace();
                // The SQL errors that reach here come from the reads before the walk, so the
                // result arrays are still empty when an attempt is retried.
                if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.debug("SQL Error: " + e.getMessage());
                    FileBasedLogger.error("Security", "Error occurred while checking file integrity : " + e.getMessage(),user);
                    resultObj.put("status", "fail");
                    resultObj.put("msg", "Error occurred while checking file integrity.");
                    break;
                }
            } finally {
                FileIntegrityAndSnortDBConnector.closeConnection(connection);
            }
        }
        
        // Only a completed comparison puts count_new_file in the result, so early failures neither
        // log a report nor replace lastReport; a check with per-file errors still does both.
        if (resultObj.has("count_new_file")) {
            logFileIntegrityReport(resultObj,user);
            // The copy is made through the JSON text, so later changes to the returned object do
            // not alter the stored report.
            lastReport = new JSONObject(resultObj.toString());
        }

        return resultObj;
    }

    /**
     * Runs ls -l on the path and returns the first field of the first output line without its
     * leading file-type character; for example "-rw-r--r-- 1 root root 12 ..." gives "rw-r--r--".
     * Returns null if ls prints nothing, and the process's error output is not read here.
     */
    public static String getFilePermissions(String filename) throws IOException {
        String[] command = {"ls", "-l", filename};
        Process process = Runtime.getRuntime().exec(command);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Both branches return on the first line read, so only that line is examined; a
                // line starting with another type letter, such as a symbolic link's "l", is
                // trimmed the same way.
                if (line.startsWith("-")) {
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 1) {
                        return parts[0].substring(1); // Return the permission string without the first character
                    }
                } else {
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 1) {
                        return parts[0].substring(1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when there is no row. An SQL error is logged and thrown as
     * IllegalStateException.
     */
    private String getFilePermissionsFromDB(String filename, Connection connection) {
        String sql = "SELECT permissions FROM file_integrity WHERE filename = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, filename);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("permissions");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            FileBasedLogger.error("Security", "Error while getting file permission from db :" + e.getMessage(),"system");
            throw new IllegalStateException(e);
        }
        
        return null;
    }

    /**
     * Returns null when there is no row. An SQL error is logged and thrown as
     * IllegalStateException. The check treats a null stored hash as a new file.
     */
    private String getFileChecksumFromDB(String filename, Connection connection) {
        String sql = "SELECT hash FROM file_integrity WHERE filename = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, filename);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("hash");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            FileBasedLogger.error("Security", "Error while getting file checksum from db :" + e.getMessage(),"system");
            throw new IllegalStateException(e);
        }
        return null;
    }

    /**
     * Reads every baseline filename; an SQL error propagates so checkFileIntegrity can retry the
     * attempt.
     */
    private List<String> getFilesFromDB(Connection connection) throws SQLException {
        List<String> filenames = new ArrayList<>();
        String sql = "SELECT filename FROM file_integrity";
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                filenames.add(rs.getString("filename"));
            }
        }
        return filenames;
    }

    /**
     * Same as getFilesFromDB but for file_acknowledge; the caller uses the result only for
     * membership tests.
     */
    private List<String> getfileAcknowledgeFromDB(Connection connection) throws SQLException {
        List<String> filenames = new ArrayList<>();
        String sql = "SELECT filename FROM file_acknowledge";
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                filenames.add(rs.getString("filename"));
            }
        }
        return filenames;
    }

    // Method to generate the SHA1 checksum of a file
    public static String generateChecksum(String filePath) {
        // Returns the hex SHA-1 digest that sha1sum prints for the path. Returns null for a
        // skipped path, a non-zero exit, or a failure to start or wait for the process. Error
        // output is merged into standard output and read fully before waitFor, so the child does
        // not block on a full pipe; any error text it prints is discarded by the exit-code check.
        if (SKIP_PATHS.contains(filePath)) {
            return null;
        }
        try {
            // Create the process to run sha1sum command
            ProcessBuilder pb = new ProcessBuilder("sha1sum", filePath);
            pb.redirectErrorStream(true); // Redirect error stream to output stream
            Process process = pb.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder checksumStringBuilder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                checksumStringBuilder.append(line);
            }

            // Wait for the process to finish
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                logger.debug("Calculating checksum for file: " + filePath);
                logger.debug("Error calculating checksum. Exit code: " + exitCode);
                return null;
            }

            // Parse the checksum from the output
            String output = checksumStringBuilder.toString();
            // sha1sum prints the digest, whitespace, then the path, so the first
            // whitespace-separated token is the digest.
            String[] parts = output.split("\\s+");
            if (parts.length >= 1) {
                String checksum = parts[0];
                return checksum;
            } else {
                logger.error("Invalid output format: " + output);
                return null;
            }
        } catch (IOException | InterruptedException e) {
            logger.error("Error calculating checksum: " + e.getMessage(), e);
            FileBasedLogger.error("Security", "Error while calculating file checksum: " + e.getMessage(), "system");
            return null;
        }
    }

    /**
     * Reads "file_name" from the request. For a path inside the monitored tree, it stores the
     * file's current digest and permissions both in file_acknowledge and as the new baseline row
     * in file_integrity, so the next check sees the file as unchanged. A path outside the tree, or
     * the root itself, fails at once without retry.
     */
    public JSONObject fileAcknowledge(JSONObject json, String user) {
        JSONObject resultObj = new JSONObject();

        // Each attempt prepares both statements on a fresh connection. A busy error waits and
        // retries; any other SQL error ends the loop with fail.
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = FileIntegrityAndSnortDBConnector.getConnection();
            PreparedStatement pstmtFileAcknowledge = null;
            PreparedStatement pstmtFileIntegrity = null;

            try {
                String sqlFileAcknowledge = "INSERT OR REPLACE INTO file_acknowledge (filename, hash, permissions) VALUES (?, ?, ?)";
                String sqlFileIntegrity = "INSERT OR REPLACE INTO file_integrity (filename, hash, permissions) VALUES (?, ?, ?)";
                pstmtFileAcknowledge = connection.prepareStatement(sqlFileAcknowledge);
                pstmtFileIntegrity = connection.prepareStatement(sqlFileIntegrity);
                try {
                    String filename = json.getString("file_name");
                    // Validation runs before any process is started or row is written, so a
                    // rejected name touches neither table.
                    if (!isUnderMonitoredDirectory(filename)) {
                        logger.error("File is outside the monitored directory: " + filename);
                        FileBasedLogger.error("Security", "File is outside the monitored directory: " + filename, user);
                        resultObj.put("status", "fail");
                        resultObj.put("msg", "Invalid file name.");
                        break;
                    }
                    // Either value can be null here, for example a null digest for a skipped path,
                    // and is stored as it is.
                    String checksum = generateChecksum(filename);
                    String permissionsStr = getFilePermissions(filename.toString());

                    // The acknowledge row is written first, then the baseline row. Both use INSERT
                    // OR REPLACE, so acknowledging a file again overwrites its earlier rows.
                    pstmtFileAcknowledge.setString(1, filename);
                    pstmtFileAcknowledge.setString(2, checksum);
                    pstmtFileAcknowledge.setString(3, permissionsStr);
                    pstmtFileAcknowledge.executeUpdate();

                    pstmtFileIntegrity.setString(1, filename);
                    pstmtFileIntegrity.setString(2, checksum);
                    pstmtFileIntegrity.setString(3, permissionsStr);
                    pstmtFileIntegrity.executeUpdate();

                    resultObj.put("status", "success");
                    resultObj.put("msg", "file acknowledgment done.");
                    logger.info("Acknowledgment completed for file: " + filename);
                    FileBasedLogger.info("Security", "Acknowledgment completed for file: " + filename, user);
                } catch (IOException | JSONException e) {
                    logger.error("Error occurred during file acknowledgment process." + e.getLocalizedMessage());
                    FileBasedLogger.error("Security","Error occurred during file acknowledgment process : " + e.getMessage(),user);
                    resultObj.put("status", "fail");
                    resultObj.put("msg", "Error occurred during file acknowledgment process.");
                    // continue starts the next attempt at once, with no delay; if every attempt
                    // ends here, the fail result from the last one is returned. A missing
                    // "file_name" key raises JSONException and also takes this path.
                    continue;
                }
                // Reached only after both writes succeed, and ends the loop.
                break;
            } catch (SQLException e) {
                if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error occurred during file acknowledgment process." + e.getMessage());
                    FileBasedLogger.error("Security", "Error occurred during file acknowledgment process : " + e.getMessage(),user);
                    resultObj.put("status", "fail");
                    resultObj.put("msg", "Error occurred during file acknowledgment process.");
                    break;
                }
            } finally {
                FileIntegrityAndSnortDBConnector.closeConnection(connection);
            }
        }
        return resultObj;
    }

    /**
     * Accepts only a path strictly below the root, after making both paths absolute and removing
     * "." and ".." segments. For example, "/media/rfs/rw/upperdir/etc/x" passes, while
     * "/media/rfs/rw/upperdir/../x" normalizes to "/media/rfs/rw/x" and fails, as does the root
     * itself. Path.startsWith compares whole name elements, so a sibling such as
     * "/media/rfs/rw/upperdirX/a" also fails. A relative name is resolved against the working
     * directory first.
     */
    private static boolean isUnderMonitoredDirectory(String filename) {
        if (filename == null || filename.isEmpty()) {
            return false;
        }
        try {
            Path base = Paths.get(DIRECTORYPATH).toAbsolutePath().normalize();
            Path target = Paths.get(filename).toAbsolutePath().normalize();
            return target.startsWith(base) && !target.equals(base);
        } catch (java.nio.file.InvalidPathException e) {
            return false;
        }
    }

    /**
     * Returns the acknowledged filenames under file_acknowledge_list with status success, after a
     * fixed 30-second pause; an interrupt during the pause is printed and the read goes ahead. An
     * empty list and a non-empty list differ only in msg. If the read fails with a non-busy error,
     * or on the last attempt, the returned object is empty and has no status key.
     */
    public JSONObject getFileAcknowledgeList(String user) {
        JSONObject resultObj = new JSONObject();

        try {
            Thread.sleep(30000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            Connection connection = FileIntegrityAndSnortDBConnector.getConnection();
            try {
                JSONArray resultArray = new JSONArray();
                String sql = "SELECT filename FROM file_acknowledge";

                try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                    while (rs.next()) {
                        resultArray.put(rs.getString("filename"));
                    }
                }
                if (resultArray.isEmpty()) {
                    resultObj.put("file_acknowledge_list", new JSONArray());
                    resultObj.put("status", "success");
                    resultObj.put("msg", "file acknowledge list is empty.");
                } else {
                    resultObj.put("file_acknowledge_list", resultArray);
                    resultObj.put("status", "success");
                    resultObj.put("msg", "file acknowledge list fetch successfully.");

                }
                logger.info("file acknowledge list fetch successfully.");
                FileBasedLogger.info("Security", "File acknowledge list fetch successfully.", user);
                break;
            } catch (SQLException e) {
                if (e.getErrorCode() == SQLITE_BUSY && attempt != RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Error while fetching file acknowledge list. : " + e);
                    FileBasedLogger.error("Security", "Error while fetching file acknowledge list : " + e,user);
                    break;
                }
            } finally {
                FileIntegrityAndSnortDBConnector.closeConnection(connection);
            }
        }
        return resultObj;
    }

    /**
     * Deletes the acknowledgment row for one path on the caller's connection. A blank name is
     * ignored and a missing row only logs a warning. An SQL error is logged and rethrown, so the
     * calling check task marks the file as failed.
     */
    private void removeFileFromAcknowledgment(String filename, Connection connection) throws SQLException {
        if (filename == null || filename.trim().isEmpty()) {
            logger.warn("Filename is null or empty. Skipping acknowledgment removal.");
            return;
        }

        String sql = "DELETE FROM file_acknowledge WHERE filename = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, filename);
            int rowsAffected = pstmt.executeUpdate();
            if (rowsAffected > 0) {
                logger.info("Acknowledgment file removed successfully: " + filename);
            } else {
                logger.warn("Acknowledgment file not found in database: " + filename);
            }
        } catch (SQLException e) {
            logger.error("Error removing acknowledgment for file: " + filename, e);
            throw e;
        }
    }
    
    // Method to log the file integrity report
    private void logFileIntegrityReport(JSONObject currentReport, String user) {
        // Writes the same summary to both logs, in one of two forms chosen by lastReport: the
        // plain counts when no earlier report exists, and otherwise each count with its difference
        // from the last report.
        if (lastReport == null) {
            // First report generated
            String message = "File Integrity Check Report: This is the first time the system has checked for changes. Summary of the current file status: " +
                             "New files: " + currentReport.getInt("count_new_file") + ", " +
                             "Modified files: " + currentReport.getInt("count_modified_file") + ", " +
                             "Files with changed permissions: " + currentReport.getInt("count_permission_file") + ", " +
                             "Deleted files: " + currentReport.getInt("count_deleted_file") + ", " +
                             "Total files processed: " + currentReport.getInt("total_file_count") + ".";

            logger.info(message);
            FileBasedLogger.info("Security", message, user);
        } else {
            // Compare current report with the last one
            StringBuilder message = new StringBuilder("File Integrity Check Report: Here's the latest update since the last check:\n");

            // Differences in counts
            int newFilesDelta = currentReport.getInt("count_new_file") - lastReport.getInt("count_new_file");
            int modifiedFilesDelta = currentReport.getInt("count_modified_file") - lastReport.getInt("count_modified_file");
            int permissionModifiedDelta = currentReport.getInt("count_permission_file") - lastReport.getInt("count_permission_file");
            int deletedFilesDelta = currentReport.getInt("count_deleted_file") - lastReport.getInt("count_deleted_file");

            // Example: 3 new files last time and 5 now gives "New files added: 5 (Change: +2)". An
            // unchanged count shows "+0", and a drop shows the negative number with its own minus
            // sign. The total is shown without a difference.
            message.append("New files added: ").append(currentReport.getInt("count_new_file"))
                   .append(" (Change: ").append(newFilesDelta >= 0 ? "+" : "").append(newFilesDelta).append(").\n");
            message.append("Files that were modified: ").append(currentReport.getInt("count_modified_file"))
                   .append(" (Change: ").append(modifiedFilesDelta >= 0 ? "+" : "").append(modifiedFilesDelta).append(").\n");
            message.append("Files with permission changes: ").append(currentReport.getInt("count_permission_file"))
                   .append(" (Change: ").append(permissionModifiedDelta >= 0 ? "+" : "").append(permissionModifiedDelta).append(").\n");
            message.append("Files deleted: ").append(currentReport.getInt("count_deleted_file"))
                   .append(" (Change: ").append(deletedFilesDelta >= 0 ? "+" : "").append(deletedFilesDelta).append(").\n");
            message.append("Total files processed so far: ").append(currentReport.getInt("total_file_count")).append(".");

            logger.info(message.toString());
            FileBasedLogger.info("Security", message.toString(), user);
        }
    }

    
    /**
     * Appends the path of every visited file to fileNameList.txt in the working directory, one per
     * line. The file is created when absent and never truncated, so each call adds the full list
     * again. Lines appear in whatever order the tasks take the lock, not in walk order. Per-file
     * write errors are only logged and the call still reports success; a walk error or an
     * interrupt gives fail.
     */
    public JSONObject saveFileChecksumsToFile() {
        JSONObject resultObj = new JSONObject();
        final Path logFilePath = Paths.get("fileNameList.txt");

        // Create the log file if it does not exist
        try {
            if (!Files.exists(logFilePath)) {
                Files.createFile(logFilePath);
            }
        } catch (IOException e) {
            logger.error("Error creating or accessing the log file: " + logFilePath + " - " + e.getMessage());
            resultObj.put("status", "fail");
            resultObj.put("msg", "Failed to create or access the log file.");
            return resultObj;
        }

        try {
            ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            try {
                Files.walkFileTree(Paths.get(DIRECTORYPATH), new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        executor.submit(() -> {
                            try {
                                String filename = file.toString();

                                // Synchronize file writes for thread safety
                                synchronized (logFilePath) {
                                    // Files.write with APPEND alone fails on a missing file, which
                                    // is why the file is created beforehand. Locking on the shared
                                    // path object keeps lines from different tasks from
                                    // interleaving.
                                    Files.write(logFilePath, (filename + System.lineSeparator()).getBytes(),
                                                StandardOpenOption.APPEND);
                                }
                            } catch (IOException e) {
                                logger.error("Error writing filename to log file: " + file + " - " + e.getMessage());
                            }
                        });
                        return FileVisitResult.CONTINUE;
                    }
                });
            } finally {
                // Draining the pool before reporting success ensures every queued write has run.
                executor.shutdown();
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            }

            logger.debug("All filenames saved to the log file successfully.");
            resultObj.put("status", "success");
            resultObj.put("msg", "Filenames saved to the log file successfully.");

        } catch (Exception e) {
            logger.error("Error occurred while saving filenames to the log file: " + e.getMessage());
            resultObj.put("status", "fail");
            resultObj.put("msg", "Error occurred while saving filenames to the log file.");
        }

        return resultObj;
    }


}
