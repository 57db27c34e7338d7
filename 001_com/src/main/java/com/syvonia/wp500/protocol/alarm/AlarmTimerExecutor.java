/*
 * TimerTask that, on each tick, builds a JSON message from the current values of the tags named in
 * the alarm configuration, looked up in Service.variableTagMap. It publishes the message with QoS
 * 1 through that broker's client in MqttExecutor.serverlistMap. The alarm data, topic and time
 * format must be set before scheduling, as AlarmExecutor does. Every exception inside run is
 * caught, because an uncaught exception in a TimerTask would end the Timer thread and stop all
 * later ticks.
 */
package com.syvonia.wp500.protocol.alarm;

import com.syvonia.wp500.alarmSettings.Alaram;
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

public class AlarmTimerExecutor extends TimerTask {
	
	private static Logger logger = Logger.getLogger(AlarmTimerExecutor.class);
	
	private	SimpleDateFormat	sdf          = new SimpleDateFormat( "dd-MM-yyyy HH:mm:ss" );
		
			private Alaram alarmData ;
			private String publish_topic_name;
			private String time_format;
			public String getPublish_topic_name() {
				return publish_topic_name;
			}
			public void setPublish_topic_name(String publish_topic_name) {
				this.publish_topic_name = publish_topic_name;
			}
			public void setTimeFormat(String time_format) {
				this.time_format =time_format;
			}
			public Alaram getAlarmData() {
				return alarmData;
			}


			public void setAlarmData(Alaram alarmData) {
				this.alarmData = alarmData;
			}
			@Override
			public void run() {
				
				try {
					String alarmStatus=alarmData.getAlarm_status();
					// Checked on every tick. When the status is not "enable" (case-insensitive),
					// nothing is sent, but the timer keeps running.
					if (alarmStatus.equalsIgnoreCase("enable")) {
						JSONObject alarmObj = new JSONObject();
						JSONObject finalSendObj = new JSONObject();

						
						
						JSONArray alarmTag =  alarmData.getAlarmTag();
						for (int i = 0; i < alarmTag.length(); i++) {
							// Keys are trimmed before lookup. A missing tag is skipped with a
							// debug log, and a failure reading one tag's value does not stop the
							// other tags from being added.
							String key =  alarmTag.getString(i).trim();
							if (Service.variableTagMap.containsKey(key)) {
								try {
									Tag tag = Service.variableTagMap.get(key);
									finalSendObj.put(key, tag.getValue());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else {
								logger.debug(key +" - not found in TagMap.");
							}
						}								
						// A message is sent only when at least one tag was found. The metadata is
						// added after this test, so it cannot make an otherwise empty message go
						// out. The message shape is {"alarm_ver":{tag values..., "unit_id",
						// "asset_id", "date_time"}}.
						if (finalSendObj.length() > 0) {
							finalSendObj.put("unit_id", alarmData.getUnit_id()); 
							finalSendObj.put("asset_id", alarmData.getAsset_id());
							finalSendObj.put("date_time", Util.checkISToUTC(time_format));
							alarmObj.put("alarm_ver", finalSendObj);
							
						
							// Publishes only when a client exists for the broker IP and is
							// connected; otherwise that tick's message is dropped without retry.
							if (MqttExecutor.serverlistMap.containsKey(alarmData.getBroker_ip())
									&& MqttExecutor.serverlistMap.get(alarmData.getBroker_ip()).isConnected()) {
								publish(MqttExecutor.serverlistMap.get(alarmData.getBroker_ip()), publish_topic_name, alarmObj.toString());
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					FileBasedLogger.error("Application","Error while publishing alarm massages :  " +e,"system");
					logger.error("Error while publishing alarm massages :  " +e);
				}
			}
			
			/**
			 * QoS 1 asks the broker for at-least-once delivery. getBytes() encodes with the
			 * platform default charset. The connection is checked again just before publishing,
			 * and every exception is logged and swallowed so the timer keeps ticking.
			 */
			private void publish(  MqttClient client,String topic, String content) {
				
			MqttMessage message   = new MqttMessage();
			message.setPayload( content.getBytes() );
			message.setQos( 1 );
				try {
					if (client.isConnected()) {
						client.publish( topic, message );
					}
				} catch (MqttPersistenceException e) {
					e.printStackTrace();
					logger.error("Error publish function of alarm : "+e);
					FileBasedLogger.error("Application","Error publish function of alarm : "+e,"system");
				} catch (MqttException e) {
					e.printStackTrace();
					logger.error("Error publish function of alarm : "+e);
					FileBasedLogger.error("Application","Error publish function of alarm : "+e,"system");
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Error publish function of alarm : "+e);
					FileBasedLogger.error("Application","Error publish function of alarm : "+e,"system");
				}
			}
		}
