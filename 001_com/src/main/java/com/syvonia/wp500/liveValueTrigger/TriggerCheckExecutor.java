/*
 * Reads the single stored trigger row once per run and, when tampering is enabled and a compare
 * value is set, starts a Timer that runs a TriggerCheckTimer every minute on that row. Each
 * started Timer is kept in a list so cancelAlarmTimer can stop them all and empty it.
 */
package com.syvonia.wp500.liveValueTrigger;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class TriggerCheckExecutor implements Runnable {

	private static Logger logger = Logger.getLogger(TriggerCheckExecutor.class);
	
   private  LiveValueTriggerOperation op = LiveValueTriggerOperation.getInstance();
   private  ArrayList<Timer> triggerTimerList = new ArrayList<>();
    
   @Override
    public void run() 
	{
		// A failed read returns an empty object and a missing row lacks the tampering key, so
		// getString throws and the catch below starts no timer.
		try
		{
			// Retrieve live data from the database
			JSONObject retrieveLiveData = op.retrieveLiveData();
	
			// Extract values from the retrieved live data
			String status = retrieveLiveData.getString("status");
			String tamperingStatus = retrieveLiveData.getString("tampering");
			String compareTagValue = retrieveLiveData.getString("compare_tag_value");

			if (status.equals("success") && tamperingStatus.equalsIgnoreCase("enable") && !compareTagValue.isEmpty()) 
			{
				TriggerCheckTimer triggerCheckTimer = new TriggerCheckTimer();
				triggerCheckTimer.setDataObj(retrieveLiveData);
				Timer triggerTimer = new Timer();
				// The first check runs after 60000 ms and then every 60000 ms, using the row as
				// read here.
				triggerTimer.scheduleAtFixedRate(triggerCheckTimer, 60000, 60000);
				triggerTimerList.add(triggerTimer);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.error(" Error while getting trigger value from db : " + e );
		}

	}


	public void cancelAlarmTimer(String user) 
	{
		try
		{
			if (!triggerTimerList.isEmpty())
			{
				
				List<Timer> timersCopy = new ArrayList<>(triggerTimerList);  // Create a copy of the list

				for (Timer t : timersCopy) 
				{
					if (t != null) 
					{
						t.cancel();
						logger.info("triggerTimerList timer canceled.");
					}
				}
			}
		
			// Clearing after cancelling lets the next run start a fresh timer without keeping
			// stopped ones.
			triggerTimerList.clear();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			FileBasedLogger.error("Application", "Error while canceling trigger timer : " + e, user);
			logger.error("Error while canceling trigger timer : " + e);
		}
	}



}
