/*
 * Runnable that reads the alarm configurations and acts only on the first one. If MQTT is enabled
 * for that entry's broker and a publish topic is found, it schedules an AlarmTimerExecutor on a
 * new java.util.Timer. Each timer it creates is kept in alarmTimerList so that cancelAlarmTimer
 * can stop them; each successful run call adds one more timer.
 */
package com.syvonia.wp500.protocol.alarm;

import com.syvonia.wp500.alarmSettings.Alaram;
import com.syvonia.wp500.alarmSettings.AlarmDbOperation;
import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.mqttSettings.MQTT_opertions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.log4j.Logger;

public class AlarmExecutor implements Runnable {

	
	private static Logger logger = Logger.getLogger(AlarmExecutor.class);

	
	private AlarmDbOperation almDb =AlarmDbOperation.getInstance();
	/**
	 * Filled by run and emptied by cancelAlarmTimer.
	 */
	private ArrayList<Timer> alarmTimerList=new ArrayList<Timer>();
	private 	MQTT_opertions mqtt = MQTT_opertions.getInstance();
	@Override
	public void run() {
		
		try {
			ArrayList<Alaram> allAlarmData = almDb.getAllAlarmData();
			
			if(!allAlarmData.isEmpty()) {
				// Only the first configuration entry is used; any further entries are ignored.
				Alaram alaram = allAlarmData.get(0);
						if (MQTT_opertions.getInstance().getmqttStatus(alaram.getBroker_ip().trim()).equalsIgnoreCase("enable")) {
							int interval=alaram.getInterval();
 							String publishTopicName = mqtt.getPublishTopicName(alaram.getBroker_ip());
							
							if (!(publishTopicName.equals(""))) {
								

								// The task gets the alarm data, the topic and the time format
								// before it is scheduled, because its run method reads all three.
								AlarmTimerExecutor alm = new AlarmTimerExecutor();
								alm.setAlarmData(alaram);
								alm.setPublish_topic_name(publishTopicName);
								alm.setTimeFormat(MQTT_opertions.getInstance().getTimeFormat( alaram.getBroker_ip().trim()));
								
								Timer alramTimer = new Timer();
								try {
									// The first tick comes after 5 s, then one every interval
									// seconds; for example, interval 10 gives a 10000 ms period.
									// Timer rejects a period of 0 or less, so the timer, whose
									// thread is already running, is cancelled before the exception
									// is rethrown to the outer catch.
									alramTimer.scheduleAtFixedRate(alm, 5000, interval * 1000);
								} catch (RuntimeException e) {
									alramTimer.cancel();
									throw e;
								}
								alarmTimerList.add(alramTimer);
								
								logger.debug("Alarm timer started successfully.");
							} else {
								logger.info(String.format("Publish topic name not found for broker IP: %s", alaram.getBroker_ip()));
								FileBasedLogger.info("Application",String.format("Publish topic name not found for broker IP: %s", alaram.getBroker_ip()),"system");

							}
						}else {
							logger.debug("Status of ip"+alaram.getBroker_ip()+" is :"+MQTT_opertions.getInstance().getmqttStatus(alaram.getBroker_ip().trim()));
						}
			
			}else {
				logger.info("No alarm configuration data found.");
			}
			} catch (Exception e) {
					e.printStackTrace();
					FileBasedLogger.error("Application","Error while starting alarm Timer : " +e,"system");
					logger.error("Error while starting alarm Timer : " +e);
				}
	}

	/**
	 * Cancels every stored timer while iterating over a copy, then clears the list so a later run
	 * starts from an empty list. The user argument is used only in the error log.
	 */
	public void cancelAlarmTimer(String user) {
		try {
	        if (!alarmTimerList.isEmpty()) {
	            List<Timer> timersCopy = new ArrayList<>(alarmTimerList);
	            for (Timer t : timersCopy) {
	                if (t != null) {
	                    t.cancel();
	                    logger.info("alarmTimer timer canceled.");
	                }
	            }
	        }
	        alarmTimerList.clear();
	        
	     
		} catch (Exception e) {
			e.printStackTrace();
			FileBasedLogger.error("Application","Error while canceling alarm timer : " +e,user);
			logger.error("Error while canceling alarm timer : " +e);
		}
	}

}
