/*
 * Runs daily cleanup of stored data. run starts a Timer that checks the clock every 60 seconds,
 * and when local time reads 06:00 it calls maintainsOnly30DaysData. Timers are kept in timerList
 * so cancelTimerOfOldRemoval can stop them. Each call to run adds one more timer.
 */
package com.syvonia.wp500.util;

import com.syvonia.wp500.events.EventsDbOperation;
import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.store_and_forword.StoreAndForwordDbOperations;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class OldDataRemoval  implements Runnable{
	
	private static Logger logger = Logger.getLogger(OldDataRemoval.class);
	
	private EventsDbOperation event                 = EventsDbOperation.getInstance();
	private StoreAndForwordDbOperations store 		= StoreAndForwordDbOperations.getInstance();
	private ArrayList<Timer> timerList 				= new ArrayList<>();
	
	
	@Override
	public void run() {
		
		Timer timerRemoval = new Timer();
		// Delay 0 makes the first check immediate. The one-minute period matches the HH:mm
		// granularity, so only one tick per day sees 06:00.
		timerRemoval.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {

				// checked every minute; old data is removed once a day at 06:00
				if(mathchTimer().equals("06:00")) {
				store.maintainsOnly30DaysData();
				}
			}
		}, 0, 60000);
		timerList.add(timerRemoval);
	}

	
	/**
	 * Formats the current time in the default time zone as hours and minutes, for example 6:00 in
	 * the morning gives "06:00".
	 */
	public String mathchTimer() {
		
		Date date=new Date();//returns the date along with time 
        DateFormat format = new SimpleDateFormat("HH:mm");// formatting it as hour:minute
		String cTime= format.format(date);
		
		return cTime;
	}
	
	
	public void cancelTimerOfOldRemoval(final String user) {
		
		try {
			
			if(!timerList.isEmpty()) {
				
				timerList.forEach(new Consumer<Timer>() {

					@Override
					public void accept(Timer t) {
						
						if(t!=null) {
							t.cancel();
							logger.info("OldRemoval timer cancel.");
						}
						
					}
				});
			}
			
			// Emptying the list after cancelling leaves no stopped timers behind for a later run.
			timerList.clear();
			
		} catch (Exception e) {
			FileBasedLogger.error("Application","Error while canceling timer of removal old data : "+e,user);
			logger.error("Error while canceling timer of removal old data : "+e);
			e.printStackTrace();
		}
		
	}
	
	

}
