/*
 * Writes log entries as JSON lines to one file per component under /data/logs without blocking the
 * caller. info, warn, debug and error build a LogEntry and offer it to a queue bounded at 10000
 * entries. A single worker thread, started in the static initializer, takes entries one at a time
 * and appends them. Before each append, a file that has reached 10 MB loses its first 50 lines.
 * Entries that don't fit in the queue are printed to standard error and dropped, and shutdown
 * stops the worker.
 */
package com.syvonia.wp500.fileLogSetting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class FileBasedLogger {

    private static final String LOG_DIR = "/data/logs";
    private static final int QUEUE_CAPACITY = 10000;
    private static final BlockingQueue<LogEntry> logQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    private static final ExecutorService logExecutor = Executors.newSingleThreadExecutor();
    /**
     * In megabytes; writeLogToFile multiplies it out to 10 * 1024 * 1024 = 10485760 bytes.
     */
    private static final long MAX_FILE_SIZE_MB = 10;
    private static final int LINES_TO_REMOVE = 50;

    private static Logger logger = Logger.getLogger(FileBasedLogger.class);

    static {
        initializeLogDirectory();
        logExecutor.execute(() -> {
            while (true) {
                try {
                    // take blocks while the queue is empty, so the worker idles instead of
                    // spinning.
                    LogEntry logEntry = logQueue.take();
                    writeLogToFile(logEntry);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("Failed to write log entry: " + e.getMessage());
                }
            }
        });
    }

    private static void initializeLogDirectory() {
        File logDir = new File(LOG_DIR);
        if (!logDir.exists()) {
            boolean created = logDir.mkdirs();
            if (!created) {
                logger.error("Failed to create log directory: " + LOG_DIR);
            }
        }
    }

    public static void writeLogToFile(LogEntry logEntry) {
        // The component string is used as the file name, so "Audit" goes to /data/logs/Audit.log.
        String fileName = String.format("%s/%s.log", LOG_DIR, logEntry.getComponent());
        File logFile = new File(fileName);

        // Only 50 lines go per trim, so a file at the limit stays close to it and is trimmed again
        // on later writes for as long as it remains over.
        if (logFile.exists() && logFile.length() >= (MAX_FILE_SIZE_MB * 1024 * 1024)) {
            logger.info("Log file '" + logFile.getName() + "' has reached the maximum size of " + MAX_FILE_SIZE_MB + " MB. Initiating trimming process...");
            // These messages go through the queue like any other entry, so this same worker writes
            // them later instead of recursing into this method.
            FileBasedLogger.info("Application", "Log file '" + logFile.getName() + "' has reached the maximum size of " + MAX_FILE_SIZE_MB + " MB. Initiating trimming process...", "system");
            trimLogFile(logFile, LINES_TO_REMOVE);
            logger.info("Trimming process completed for log file '" + logFile.getName() + "'. " + LINES_TO_REMOVE + " old lines removed successfully.");
            FileBasedLogger.info("Application", "Trimming process completed for log file '" + logFile.getName() + "'. " + LINES_TO_REMOVE + " old lines removed successfully.", "system");
        } else {
            logger.debug("Log file '" + logFile.getName() + "' is within the size limit (" + logFile.length() + " bytes). No trimming required.");
        }


        // Opens in append mode, creating the file if absent, and closes it again after each entry.
        try (FileWriter fileWriter = new FileWriter(logFile, true);
             PrintWriter printWriter = new PrintWriter(fileWriter)) {
            printWriter.println(logEntry.toJson().toString());
        } catch (IOException e) {
            System.err.println("Error writing log to file: " + e.getMessage());
            logger.error("Error writing log to file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static void log(String component, String level, String message, String user) {
        // In the usual stack layout, index 0 is getStackTrace, 1 is this method, 2 is info, warn,
        // debug or error, and 3 is the code that called that method, which is what LogEntry
        // records.
        StackTraceElement callerInfo = Thread.currentThread().getStackTrace()[3];
        LogEntry logEntry = new LogEntry(component, level, message, user, callerInfo);
        // offer returns false at once when the queue is full rather than making the caller wait.
        boolean offered = logQueue.offer(logEntry);
        if (!offered) {
            System.err.println("Log queue is full. Dropping log entry: " + logEntry.toJson().toString());
        }
    }

    public static void info(String component, String message, String user) {
        log(component, "INFO", message, user);
    }

    public static void warn(String component, String message, String user) {
        log(component, "WARN", message, user);
    }

    public static void debug(String component, String message, String user) {
        log(component, "DEBUG", message, user);
    }

    public static void error(String component, String message, String user) {
        log(component, "ERROR", message, user);
    }

    /**
     * A plain shutdown does not interrupt the worker blocked in take, so this waits the full 5
     * seconds and then shutdownNow interrupts it; entries still queued are not written.
     */
    public static void shutdown() {
        logExecutor.shutdown();
        try {
            if (!logExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                logExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            logExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Copies every line after the first linesToRemove into a ".tmp" file beside the log, deletes
     * the log, and renames the copy into its place.
     */
    private static void trimLogFile(File logFile, int linesToRemove) {
        File tempFile = new File(logFile.getParent(), logFile.getName() + ".tmp");
        boolean renamingSuccessful = false;
        try (BufferedReader reader = new BufferedReader(new FileReader(logFile));
             BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile))) {

            String line;
            int linesSkipped = 0;


            // A file shorter than linesToRemove stops at end of file and leaves the copy empty.
            while (linesSkipped < linesToRemove && (line = reader.readLine()) != null) {
                linesSkipped++;
            }


            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.newLine();
            }


            if (!logFile.delete()) {
                throw new IOException("Failed to delete original log file.");
            }


            if (!tempFile.renameTo(logFile)) {
                throw new IOException("Failed to rename temp file to original log file.");
            }

            renamingSuccessful = true;
        } catch (IOException e) {
            logger.error("Error occurred during log file trimming: " + e.getMessage());
            e.printStackTrace();


            // With both files present the original is untouched, so the copy is discarded; if the
            // original is already gone, the copy is kept as the only remaining content.
            if (tempFile.exists() && logFile.exists()) {
                if (!tempFile.delete()) {
                    logger.error("Failed to delete temporary file after error.");
                }
            }


            if (!renamingSuccessful) {
                logger.error(logFile.exists() ? "Recovery attempt: Keeping the original file as-is."
                        : "Recovery attempt: Keeping the remaining log content in " + tempFile.getPath());

            }
        } finally {

            // Success is judged from the files on disk: no temp file and a log file present.
            if (!tempFile.exists() && logFile.exists()) {
                logger.info("Log file size reduced successfully");
                FileBasedLogger.info("Application", "Log file size reduced successfully", "system");
            } else if (tempFile.exists() && logFile.exists()) {
                if (!tempFile.delete()) {
                    logger.error("Failed to delete temporary file during final cleanup.");
                }
            }
        }
    }

}
