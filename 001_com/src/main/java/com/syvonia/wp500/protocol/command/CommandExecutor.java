/*
 * Reads the stored command configurations and schedules a repeating publish task for the first one
 * only. The task is scheduled only if MQTT is enabled for that command's broker and both topic
 * names are known. It then runs a CommandTimerExecutor on a new Timer: the first tick comes after
 * 5 seconds, then one every interval seconds. Each started Timer is kept in commandTimerList so
 * that cancelCommandTimers can later stop all of them. Failures while starting are logged and not
 * rethrown.
 */
package com.syvonia.wp500.protocol.command;

import com.syvonia.wp500.commandSettings.Command;
import com.syvonia.wp500.commandSettings.CommandDbOperations;
import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.mqttSettings.MQTT_opertions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.log4j.Logger;

public class CommandExecutor implements Runnable {

	private static Logger logger = Logger.getLogger(CommandExecutor.class);
	private CommandDbOperations commandDB = CommandDbOperations.getInstance();
	private MQTT_opertions mqtt = MQTT_opertions.getInstance();
	private ArrayList<Timer> commandTimerList = new ArrayList<Timer>();
	
	@Override
	public void run() {
		try {
			 
			 ArrayList<Command> allCommandData = commandDB.getAllCommandData();
			 if(!allCommandData.isEmpty())
			 {
				 Command command = allCommandData.get(0);
				 // Only the first record is looked at; any further records in the list are
				 // ignored.
				 if(MQTT_opertions.getInstance().getmqttStatus(command.getBroker_ip().trim()).equalsIgnoreCase("enable"))
				 {
					 String broker_ip  		= command.getBroker_ip();
					 String publishTopicName  = mqtt.getPublishTopicName(broker_ip);
					 String subcribeTopicName = mqtt.getSubcribeTopicName(broker_ip);
						 
					 // Both topic names must be non-empty, otherwise no timer is created for this
					 // run.
					 if(!publishTopicName.equals("") && !subcribeTopicName.equals(""))
					 {
						 CommandTimerExecutor com1 = new CommandTimerExecutor();
						 com1.setCommandData(command);
						 com1.setPublishTopicName(publishTopicName);
						 com1.setSubcribeTopicName(subcribeTopicName);
						 com1.setTimeFormat(MQTT_opertions.getInstance().getTimeFormat(broker_ip.trim()));
						 Timer commandTimer = new Timer();
						 try {
							 // The interval is stored in seconds: an interval of 10 gives a period
							 // of 10000 ms, with the first tick at 5000 ms. An interval of zero or
							 // less makes scheduleAtFixedRate throw IllegalArgumentException. The
							 // new Timer's thread is then cancelled before rethrowing, so it does
							 // not linger, and the outer catch logs the error.
							 commandTimer.scheduleAtFixedRate(com1, 5000, command.getInterval()*1000);
						 } catch (IllegalArgumentException e) {
							 commandTimer.cancel();
							 throw e;
						 }
						 commandTimerList.add(commandTimer);
						 logger.debug("Command timer started successfully.");
					 }
					 else{
						 logger.info(String.format("Publish topic name not found for broker IP: %s",command.getBroker_ip()));
					 }
				 }
				 else
				 {
					 logger.debug("Status of ip" +command.getBroker_ip() + " is :"+MQTT_opertions.getInstance().getmqttStatus(command.getBroker_ip().trim()));
				 }
			 }
			 else
			 {
				 logger.info("Command Configuration Not Found.");
			 }

		} catch (Exception e) {
			logger.debug("Error while starting command timer: ",e);
			FileBasedLogger.error("Application","Error while starting command timer: "+e.getMessage(),"system");
		}
	}
	
	/**
	 * Stops every timer started by run. The user value is used only to tag the file log entry on
	 * failure.
	 */
	public void cancelCommandTimers(String user) {
		try {
			if(!commandTimerList.isEmpty()) {
				List<Timer> timersCopy = new ArrayList<>(commandTimerList);
				for (Timer t : timersCopy)
				{
				    if(t!=null)
				    {
				    	t.cancel();
				    	logger.info("CommandTimer timer is canceled.");
				    }
				}
			}
			// Clearing the list even when it was already empty means a later run starts with no
			// old entries.
			commandTimerList.clear();
		}catch (Exception e) {
			e.printStackTrace();
			FileBasedLogger.error("Application","Error while canceling Command Timer : "+e, user);
			logger.error("Error while canceling Command Timer : "+e);
		}
	}

}
