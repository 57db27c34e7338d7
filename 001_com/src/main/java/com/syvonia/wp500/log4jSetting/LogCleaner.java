/*
 * Keeps the .log files directly inside /data/log/ under a size cap by deleting the oldest ones.
 * The single static method sums the sizes of the matching files and returns early when the
 * directory is missing, holds no matching files, or is already within the cap. Otherwise it
 * deletes files in order of last modification until the running total drops to the cap or the
 * files run out.
 */
package com.syvonia.wp500.log4jSetting;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class LogCleaner {

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes, compared with <=, so a folder of exactly this size is
     * left alone.
     */
    private static final long MAX_LOG_FOLDER_SIZE = 20 * 1024 * 1024; // 20MB in bytes
    private static final String LOG_DIRECTORY_PATH = "/data/log/";
    private static final Logger logger = Logger.getLogger(LogCleaner.class);

    public static void cleanLogFiles() {
        File logDirectory = new File(LOG_DIRECTORY_PATH);

        if (!logDirectory.exists() || !logDirectory.isDirectory()) {
            logger.warn("Log directory does not exist or is not a directory: " + LOG_DIRECTORY_PATH);
            return;
        }

        // Only names ending in .log in this directory are listed; subdirectories are not searched,
        // and other files neither count toward the total nor get deleted.
        File[] logFiles = logDirectory.listFiles((dir, name) -> name.endsWith(".log"));

        if (logFiles == null || logFiles.length == 0) {
            logger.info("No log files found to clean.");
            return;
        }

        long totalSize = Arrays.stream(logFiles).mapToLong(File::length).sum();

        if (totalSize <= MAX_LOG_FOLDER_SIZE) {
            logger.info("Log folder size is within the limit. No cleanup needed.");
            return;
        }

        // Sort log files by last modified date
        Arrays.sort(logFiles, Comparator.comparingLong(File::lastModified));

        // Delete oldest files first until size is within limit
        for (File file : logFiles) {
            if (totalSize <= MAX_LOG_FOLDER_SIZE) {
                break;
            }
            long fileSize = file.length();
            // A file that cannot be deleted keeps its size in the total, so the loop moves on to
            // the next-oldest file.
            if (file.delete()) {
                totalSize -= fileSize;
            } else {
                logger.warn("Failed to delete log file: " + file.getName());
            }
        }
    }
}
