/*
 * Runs FileIntegrityTask on one background thread, once at start and then every 20 minutes, and
 * stops that thread on shutdown.
 */
package com.syvonia.wp500.fileHashSettings;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class FileIntegrityScheduler {

    private static Logger logger = Logger.getLogger(FileIntegrityTask.class);

    private final ScheduledExecutorService serviceTask = Executors.newSingleThreadScheduledExecutor();

    public FileIntegrityScheduler(){
        logger.info("FileIntegrityScheduler initialized.");
    }

    public void startFileIntegrityTask(){
         FileIntegrityTask task = new FileIntegrityTask();
         // The first run has no delay. At a fixed rate, a run that overruns delays the next one
         // instead of overlapping it, and each call to this method adds another schedule.
         serviceTask.scheduleAtFixedRate(task, 0,20, TimeUnit.MINUTES);
    }

    public void shutdown() {
        logger.info("Shutting down FileIntegrityScheduler...");
        serviceTask.shutdown();

        try {
            // Gives a running check up to 5 seconds to finish before interrupting it.
            if (!serviceTask.awaitTermination(5, TimeUnit.SECONDS)) {
                logger.warn("FileIntegrityScheduler did not terminate within the specified time. Forcing shutdown...");
                serviceTask.shutdownNow();
            }
        } catch (InterruptedException e) {
            logger.error("Shutdown interrupted: " + e.getMessage());
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }

        logger.info("FileIntegrityScheduler shut down successfully.");
    }
}
