/*
 * Keeps MQTT broker connections alive for each stored MQTT configuration using two java.util.Timer
 * jobs. A slow pass opens a connection through MQTTService for each enabled configuration whose
 * broker address has no client in serverlistMap. It also drops the map entry when the stored
 * client is disconnected. A 30-second check drops disconnected clients from the same map and runs
 * the LED script, so a later slow pass reconnects them. Both timers go into mqttTimerList, so
 * cancelConnection can stop them before disconnecting and clearing every client.
 */
package com.syvonia.wp500.protocol.mqtt;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.led_script.LEDShellScript;
import com.syvonia.wp500.mqttSettings.MQTT;
import com.syvonia.wp500.mqttSettings.MQTT_opertions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttExecutor implements Runnable {

	private static Logger logger = Logger.getLogger(MqttExecutor.class);
	private MQTT_opertions mqtt_opertions = MQTT_opertions.getInstance();
	/**
	 * Shared program-wide and keyed by broker IP address; a missing key is what makes the next
	 * pass build a new connection.
	 */
	public static HashMap<String, MqttClient> serverlistMap = new HashMap<String, MqttClient>();
	/**
	 * Calling run() again without cancelConnection adds more timers, and the earlier ones keep
	 * running.
	 */
	private ArrayList<Timer> mqttTimerList = new ArrayList<>();
	private LEDShellScript led = LEDShellScript.getInstance();

	@Override
	public void run() {
		final ArrayList<MQTT> allMqttData = mqtt_opertions.getAllMqttData();

		if (!allMqttData.isEmpty()) {
			logger.info("Total query of MQTT are  : " + allMqttData.size());
			Timer mqttTimer = new Timer();
			// Starts after 1 second and repeats every 120 seconds on the timer's single thread.
			// With the 5-second pause per entry, 30 entries take about 150 seconds, so late runs
			// then start back to back rather than overlapping.
			mqttTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					for (int i = 0; i < allMqttData.size(); i++) {
						try {
							final MQTT mqtt = allMqttData.get(i);
							if (mqtt == null || mqtt.getBroker_ip_address() == null || mqtt.getEnable() == null) {
								logger.error("MQTT data or required fields are null for index: " + i);
								continue;
							}

							MqttClient client = serverlistMap.get(mqtt.getBroker_ip_address());
							if (client == null) {
								if (mqtt.getEnable().equalsIgnoreCase("Enable")) {
									MQTTService mqttService = new MQTTService();
									mqttService.setMqttData(mqtt);
									mqttService.doConnection();
								}
							} else {
								logger.info("Connected MQTT broker size : " + serverlistMap.size());
								// A dead client is only removed here; the empty lookup on the
								// following pass builds a new MQTTService for it.
								if (!client.isConnected()) {
									serverlistMap.remove(mqtt.getBroker_ip_address());
									logger.info("ipAddress is removed-----" + ">" + mqtt.getBroker_ip_address());
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							logger.error("Error while connecting broker : " + e);
						}
						try {
							// Applies after every entry, including skipped and failed ones.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}, 1000, 120000);

			mqttTimerList.add(mqttTimer);
		}

		Timer connectionCheckTimer = new Timer();
		// Runs at once and then every 30 seconds, independent of the slower loop above.
		connectionCheckTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
				// iterate over a copy so that entries can be removed from the map
				new HashMap<>(serverlistMap).forEach((ip, client) -> {
					if (client != null) {
						if (!client.isConnected()) {
							logger.info("MQTT client " + ip + " is not connected. Attempting to reconnect...");
							serverlistMap.remove(ip);
							logger.info("ipAddress is removed-----" + ">" + ip);
							LEDShellScript.getInstance().runMqttShellScript("-1", "0");
						}
					}
				});
				} catch (Exception e) {
					logger.error("Error while checking MQTT connections : " + e);
				}
			}
		}, 0, 30000);

		mqttTimerList.add(connectionCheckTimer);

	}

	/**
	 * Timers are cancelled first so no further pass starts. A failing disconnect is caught per
	 * client so the others are still tried, and the map is cleared afterwards; the user is used
	 * only for the file log.
	 */
	public void cancelConnection(String user) {
		try {
			cancelMqttTimer();
			new HashMap<>(serverlistMap).forEach((x, y) -> {
				try {
					if (y != null && y.isConnected()) {
						y.disconnect();
						logger.info("Mqtt Client " + y.getServerURI() + " diconnected successfully.");
					}
				} catch (MqttException e1) {
					e1.printStackTrace();
				}
			});

			serverlistMap.clear();
		} catch (Exception e) {
			FileBasedLogger.error("Application", "Error while cancel Mqtt Timers : " + e, user);
			logger.error("Error while cancel Timers : ", e);
		}
	}
	
	private void cancelMqttTimer() {
		try {
			if (!mqttTimerList.isEmpty()) {
				mqttTimerList.forEach(new Consumer<Timer>() {
					@Override
					public void accept(Timer t) {
						if (t != null) {
							t.cancel();
						}
					}
				});
			}
			mqttTimerList.clear();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while canceling Mqtt Timers : " + e);
		}
	}

}
