/*
 * Runs one file integrity check as user "system", for use as a scheduled task.
 */
package com.syvonia.wp500.fileHashSettings;

import org.apache.log4j.Logger;

public class FileIntegrityTask implements Runnable {

    private static Logger logger = Logger.getLogger(FileIntegrityTask.class);
    private FileIntegrityMonitorOperation fileIntegrityMonitorOperation = FileIntegrityMonitorOperation.getInstance();

    @Override
    public void run() {
       try {
           fileIntegrityMonitorOperation.checkFileIntegrity("system");
       }catch (Exception e){
           logger.error("Error in FileIntegrityTask: " + e.getMessage());
       }
    }
}
