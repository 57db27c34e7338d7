/*
 * Turns the stored JSON builder entries into periodic MQTT publishing jobs, one per broker. run
 * groups the JSON template strings of every enabled entry into an array keyed by broker IP. For
 * each broker whose MQTT status is enabled, it builds a JSONExecuteTask carrying that array plus
 * the broker's topic, format and time format, and schedules it on its own Timer. Created timers
 * are kept in jsonTimerList so cancelAllJSONBuilderTimers can stop them; run never cancels earlier
 * timers, so calling it twice without cancelling first leaves two sets running.
 */
package com.syvonia.wp500.protocol.jsonbuillder;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.jsonBuilderSettings.JsonBuilder_operation;
import com.syvonia.wp500.mqttSettings.MQTT_opertions;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Timer;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONBuilderExecutor implements Runnable {
	
	private static Logger logger = Logger.getLogger(JSONBuilderExecutor.class);
	private JsonBuilder_operation jsonbuilder= JsonBuilder_operation.getInstance();
	/**
	 * Every Timer that run has started, each with its own background thread; emptied only by
	 * cancelAllJSONBuilderTimers.
	 */
	private ArrayList<Timer> jsonTimerList = new ArrayList<Timer>();
	/**
	 * Shared interval in seconds for all brokers, taken from the first entry in the list whether
	 * or not that entry is enabled.
	 */
	private String jsonBuilderInterval;
	
	@Override
	public void run() {
		try{
			JSONObject ip_wise_json = new JSONObject();
			ArrayList<JSONBuilder> jsonBuilderDataList = jsonbuilder.getAllJsonBuilderData();
			if(!(jsonBuilderDataList.isEmpty())){
				
				for(int i=0;i<jsonBuilderDataList.size();i++){
					try{
						JSONBuilder json = jsonBuilderDataList.get(i);
						String broker_ip_address = json.getBroker_ip_address();
						if(i==0)
							jsonBuilderInterval = json.getJson_interval();
						if(json.getPublishing_status().equalsIgnoreCase("enable")){
							// Two enabled entries for the same IP end up in one array, so that
							// broker gets a single task that publishes both.
							if(ip_wise_json.has(broker_ip_address)){
								ip_wise_json.getJSONArray(broker_ip_address).put(json.getJson_string());
							}else{
								JSONArray ip_add_wise_array = new JSONArray();
								ip_wise_json.put(broker_ip_address,ip_add_wise_array.put(json.getJson_string()));
							}
						}
							
					}catch(Exception e) {
						e.printStackTrace();
						logger.error("Error while starting timer of json : "+e);
						FileBasedLogger.error("Application", "Error while starting timer of json : " +e, "system");
					}
				}
					
				logger.debug(" Size of broker : "+ip_wise_json.length());
				
				if(ip_wise_json.length() > 0){
					List<String> brokerIpAddresses = MQTT_opertions.getInstance().getBrokerIpAddresses();
					// The index i also sets the start delay below, so brokers are staggered one
					// second apart in list order.
					for(int i=0;i<brokerIpAddresses.size();i++){
						String ip = brokerIpAddresses.get(i);
						try{
							if(MQTT_opertions.getInstance().getmqttStatus(ip.trim()).equalsIgnoreCase("enable")){
								// Throws when no enabled entry named this IP; the catch below
								// swallows it, so such a broker gets no timer.
								JSONArray jsonStringArray = ip_wise_json.getJSONArray(ip);
								JSONExecuteTask jsonTask = new JSONExecuteTask();
								jsonTask.setBroker_ip(ip);
								jsonTask.setPublish_topic_name(MQTT_opertions.getInstance().getPublishTopicName(ip.trim()));
								jsonTask.setPublishing_format(MQTT_opertions.getInstance().getpublishingFormat(ip.trim()));
								jsonTask.setTime_format(MQTT_opertions.getInstance().getTimeFormat(ip.trim()));
								jsonTask.setJsonStringArray(jsonStringArray);
								
								// An empty interval string schedules nothing for this broker, and
								// a value that is not an integer falls back to 60 seconds.
								if(!jsonBuilderInterval.isEmpty()){
									int interval;
									try{
										interval = Integer.parseInt(jsonBuilderInterval);
										 logger.debug("JsonBuilder String interval :" +interval);
									}catch(NumberFormatException e){
										interval = 60;
										e.printStackTrace();
										logger.error(" Unable to parse json interval time "+ jsonBuilderInterval);
										FileBasedLogger.error("Application", " Unable to parse json interval time " +jsonBuilderInterval, "system");
									}
									Timer jsonTimer = new Timer();
									
									try{
										// Delay and period are in milliseconds. For example,
										// broker index 2 with interval "30" first runs after 2000
										// ms and then every 30000 ms. A zero or negative interval
										// makes this call throw.
										jsonTimer.scheduleAtFixedRate(jsonTask, i*1000, interval*1000); 
									}catch(IllegalArgumentException e){
										// The new timer's thread is already running and the timer
										// is not yet in jsonTimerList, so it is cancelled here or
										// it could never be stopped.
										jsonTimer.cancel();
										throw e;
									}
									 jsonTimerList.add(jsonTimer);
								}
								}else{
									logger.debug("Status of ip" +ip + " is :" +MQTT_opertions.getInstance().getmqttStatus(ip.trim()));
								}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
	
			}
		
		}catch(Exception e){
			logger.error("Error in Json builder Thread : " + e);
			FileBasedLogger.error("Application", "Error in Json builder Thread : " + e, "system");
		}
	}
	public void cancelAllJSONBuilderTimers(String user) {
	    try {
	        // Iterates a copy so the loop is not disturbed if the shared list changes; each
	        // Timer.cancel also discards the task scheduled on it.
	        List<Timer> timersCopy = new ArrayList<>(jsonTimerList); // Work on a safe copy
	        for (Timer t : timersCopy) {
	            if (t != null) {
	                t.cancel();
	                logger.info("JsonBuilder timer canceled.");
	                FileBasedLogger.info("Application", "All JSON builder timers canceled successfully.", user);
	            }
	        }
	        jsonTimerList.clear(); // Safe to clear original list after copying
	        logger.info("All JSON builder timers canceled successfully.");
	    } catch (ConcurrentModificationException cme) {
	        logger.warn("ConcurrentModificationException occurred while canceling timers. This might be due to simultaneous modification of the list.", cme);
	        FileBasedLogger.error("Application", "ConcurrentModificationException occurred while canceling timers. This might be due to simultaneous modification of the list : " + cme, user);
	    } catch (Exception e) {
	        logger.error("Error while canceling JSON builder timers : ", e);
	        FileBasedLogger.error("Application", "Error while canceling JSON builder timers : " + e, user);
	    }
	}

}
