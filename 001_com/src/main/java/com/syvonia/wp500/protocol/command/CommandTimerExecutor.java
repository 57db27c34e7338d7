/*
 * Periodic TimerTask that builds one JSON message from the current values of a command's tags and
 * publishes it over MQTT. On each tick, if the command is enabled, it looks up each configured tag
 * in Service.variableTagMap and adds unit id, asset id, a time stamp, the subscribe topic and the
 * broker IP. It wraps all of these under "write_ver" and publishes to the publish topic through
 * the broker's client in MqttExecutor.serverlistMap. The setters must be called before scheduling,
 * because run dereferences commandData and copies the topic names and time format into the
 * message.
 */
package com.syvonia.wp500.protocol.command;

import com.syvonia.wp500.commandSettings.Command;
import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.protocol.mqtt.MqttExecutor;
import com.syvonia.wp500.protocol.startan.Tag;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.util.Util;

import java.text.SimpleDateFormat;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommandTimerExecutor extends TimerTask {
	private static Logger logger = Logger.getLogger(CommandTimerExecutor.class);
	private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	private Command commandData;
	private String publishTopicName;
	private String subcribeTopicName;
	private String time_format;
	
	public Command getCommandData() {
		return commandData;
	}

	public void setCommandData(Command commandData) {
		this.commandData = commandData;
	}

	public String getPublishTopicName() {
		return publishTopicName;
	}

	public void setPublishTopicName(String publishTopicName) {
		this.publishTopicName = publishTopicName;
	}
	
	public void setTimeFormat(String time_format) {
		this.time_format= time_format;
	}
	
	public void setSubcribeTopicName(String subcribeTopicName) {
		this.subcribeTopicName = subcribeTopicName;
	}

	@Override
	public void run() {
		// Catching every exception matters: an exception escaping a TimerTask's run kills the
		// Timer thread and cancels all later ticks.
		try {
			
			String commandStatus = commandData.getCommand_status();
			
			// A disabled command makes each tick a no-op, but the timer keeps firing.
			if(commandStatus.equalsIgnoreCase("enable"))
			{
				JSONObject commandObj = new JSONObject();
				JSONObject finalSendObj = new JSONObject();
				
				JSONArray commandTag = commandData.getCommand_tag();
				
					// collect current values of the configured tags; unknown tags are skipped
					for (int i = 0; i < commandTag.length(); i++) {					
						String key = commandTag.getString(i).trim();
						
						if(Service.variableTagMap.containsKey(key)) {
							try {
								// A failing tag is skipped on its own, so the remaining tags are
								// still sent.
								Tag tag = Service.variableTagMap.get(key);
								finalSendObj.put(key,tag.getValue());
								
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							logger.debug(key+" - not found in TagMap.");
						}
					}
					
					// Metadata is added only after this check, so a tick with no matching tag
					// publishes nothing. For tags ["T1","X"] with only T1 present, the payload is
					// {"write_ver":{"T1":value,"unit_id":…,"asset_id":…,"date_time":…,"topic":…,"ip_address":…}}.
					if(finalSendObj.length() > 0)
					{
						finalSendObj.put("unit_id", commandData.getUnit_id());
						finalSendObj.put("asset_id", commandData.getAsset_id());
						finalSendObj.put("date_time", Util.checkISToUTC(time_format));
						finalSendObj.put("topic", subcribeTopicName);
						finalSendObj.put("ip_address",commandData.getBroker_ip());
						
						commandObj.put("write_ver", finalSendObj);
						
						// The client is looked up by the exact, untrimmed broker IP. If none is
						// registered or it is disconnected, this tick's values are dropped, not
						// queued.
						if(MqttExecutor.serverlistMap.containsKey(commandData.getBroker_ip()) && MqttExecutor.serverlistMap.get(commandData.getBroker_ip()).isConnected())
							publish(MqttExecutor.serverlistMap.get(commandData.getBroker_ip()),publishTopicName,commandObj.toString());
					}
			}		
			
		} catch (Exception e) {
			e.printStackTrace();
			FileBasedLogger.error("Application","Error while command timer: "+e, "system");
		}
	}
	
	/**
	 * Publishes with QoS 2 (exactly-once delivery), encoding the payload with the platform default
	 * charset. The connection is checked again because it can drop after the caller's check. All
	 * errors are logged and swallowed, so run carries on.
	 */
	private void publish(MqttClient client, String topic, String content) {

		MqttMessage message = new MqttMessage();
		message.setPayload(content.getBytes());
		message.setQos(2);
		try {

			if (client.isConnected()) {
				client.publish(topic, message);
			}
			
		} catch (MqttPersistenceException e) {
			e.printStackTrace();
			logger.error("Error publish function of command : "+e);
			FileBasedLogger.error("Application","Error publish function of command : "+e, "system");
		} catch (MqttException e) {
			e.printStackTrace();
			logger.error("Error publish function of command : "+e);
			FileBasedLogger.error("Application","Error publish function of command : "+e, "system");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error publish function of command : "+e);
			FileBasedLogger.error("Application","Error publish function of command : "+e, "system");
		}
	}
}
