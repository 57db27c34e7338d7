/*
 * Starts a repeating SnortTimer task on its own java.util.Timer each time run is called, and lets
 * callers cancel every timer started so far.
 */
package com.syvonia.wp500.snort;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class SnortExecutor implements Runnable {
	
	private Logger logger = Logger.getLogger(SnortExecutor.class);
	/**
	 * Each call to run adds one Timer, so cancelSnortTimer stops all of them.
	 */
	private ArrayList<Timer> timerList = new ArrayList<Timer>();

    @Override
    public void run() {
    	try {
    		logger.info("Snort application started.");
    		FileBasedLogger.info("Security", "Snort application started.", "system");
    		SnortTimer timerSnort = new SnortTimer();
    		Timer th = new Timer();
    		// The first run comes after one second, then every 5*60*1000 = 300000 ms. At a fixed
    		// rate, delayed runs are caught up rather than shifted.
    		th.scheduleAtFixedRate(timerSnort, 1000,5*60*1000);
    		timerList.add(th);
    	}catch (Exception e) {
    		e.printStackTrace();
		}
    }
    
    public void cancelSnortTimer(final String user) {    	
    	try {
    	   if (!timerList.isEmpty()) {
	        timerList.forEach(new Consumer<Timer>() {
				@Override
				public void accept(Timer t) {
					if (t != null) {
						t.cancel();
					}
					logger.info("Snort timer cancel.");
					FileBasedLogger.info("Security", "Snort timer cancel.", user);
				}
			});
    	   }
		// Clearing the list means a second cancel finds it empty and logs nothing.
		timerList.clear();
    	}catch(Exception e) {
    		logger.error("Error while cancel snort timer : "+e);
    		FileBasedLogger.error("Security", "Error while cancel snort timer : "+e, user);
    		e.printStackTrace();
    	}
    }
}
