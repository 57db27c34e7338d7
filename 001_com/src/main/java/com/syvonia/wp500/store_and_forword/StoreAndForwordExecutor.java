/*
 * Starts a repeating job that republishes stored records, and can later stop it. run creates a
 * Timer that first runs StoreAndForwordTimer after 100 ms and then every 60 000 ms (1000*60), and
 * keeps that Timer in safTimerList. cancelStoreAndForwordTimers cancels each kept Timer and
 * empties the list. storeForwardPublishedFlag is shared with the timer task, which sets it after a
 * successful publish.
 */
package com.syvonia.wp500.store_and_forword;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class StoreAndForwordExecutor implements Runnable{
	
	private Logger logger = Logger.getLogger(StoreAndForwordExecutor.class);
	/**
	 * Each call to run adds one Timer here, so two calls leave two timers running the task side by
	 * side.
	 */
	private ArrayList<Timer> safTimerList = new ArrayList<Timer>();
	public static volatile boolean storeForwardPublishedFlag = false;
	
	@Override
	public void run() 
	{
		try 
		{
			StoreAndForwordTimer  safTimerobj = new StoreAndForwordTimer();
			Timer safTimer = new Timer();
			safTimer.scheduleAtFixedRate(safTimerobj, 100,1000*60);
			safTimerList.add(safTimer);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.error("Error while starting Store and Forword Timer : "+e);
			FileBasedLogger.error("Application", "Error while starting Store and Forword Timer : "+e, "system");
		}
	}
	
	public void cancelStoreAndForwordTimers(String user){
		try 
		{
			if(!safTimerList.isEmpty()){
				safTimerList.forEach(new Consumer<Timer>() {
					@Override
					public void accept(Timer t) {
						if(t != null){
							t.cancel();
							logger.info("Store And Forword timer cancel.");
						}
						
					}
				});
			}
			// Emptying the list after cancelling means a second cancel call finds nothing left to
			// cancel.
			safTimerList.clear();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			FileBasedLogger.error("Application", "Error while canceling store and forword Timer : "+e, user);
			logger.error("Error while canceling store and forword Timer : "+e);
		}
		
	}
}
