/*
 * Measures one fill cycle at a dispenser by polling its trigger tag in the shared
 * Service.variableTagMap each time the timer fires. When the tag value stops matching
 * trigger_value, the start time is recorded. When it matches again, the task packs several items
 * into a JSON object under "disp_ver": the elapsed time, the current pressure, temperature, total,
 * price and quantity tag values, and a computed amount. That message is published through the
 * broker's MqttClient from MqttExecutor.serverlistMap. It is written to the store-and-forward
 * table instead when the client is missing or disconnected, or when the publish fails. start_date
 * and start_date_count carry the cycle state from one run to the next.
 */
package com.syvonia.wp500.protocol.dispensor_trigger;

import com.syvonia.wp500.dispensorSettings.Dispensor;
import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.protocol.mqtt.MqttExecutor;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.store_and_forword.StoreAndForwordDbOperations;
import com.syvonia.wp500.store_and_forword.StoreForword;
import com.syvonia.wp500.util.Util;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.json.JSONObject;

public class EachDispExecuteTask extends TimerTask {

	private static Logger logger = Logger.getLogger(EachDispExecuteTask.class);
	/**
	 * Used only from this task's timer thread, in run and the private helpers it calls;
	 * SimpleDateFormat is not thread-safe, so it should not be shared between tasks.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	private Dispensor eachDisp;
	private String publish_topic, time_format;
	/**
	 * start_date is set when a cycle begins and cleared to null once its message is built;
	 * end_date is the moment the trigger value matched again.
	 */
	private LocalDateTime start_date, end_date;

	public String getPublish_topic() {
		return publish_topic;
	}

	public void setTimeFormat(String time_format) {
		this.time_format = time_format;
	}

	public void setPublish_topic(String publish_topic) {
		this.publish_topic = publish_topic;
	}

	public Dispensor getEachDisp() {
		return eachDisp;
	}

	public void setEachDisp(Dispensor eachDisp) {
		this.eachDisp = eachDisp;
	}

	/**
	 * start_date_count is 0 while waiting for a cycle to begin and 1 while one is open;
	 * total_fill_time holds the last cycle's length in whole seconds.
	 */
	private int start_date_count = 0, total_fill_time;
	private double amount;

	@Override
	public void run() {
		try {
			// Renames the Timer's thread to the dispenser serial number on every run, so that
			// thread can be told apart from the other dispenser timers.
			Thread.currentThread().setName(eachDisp.getSerial_number());
			// End of a cycle: the tag value, compared as text ignoring case, equals trigger_value
			// while a cycle is open. A missing map, tag or value makes the condition false instead
			// of throwing.
			if (Service.variableTagMap != null
					&& Service.variableTagMap.get(eachDisp.getTrigger_tag()) != null
					&& Service.variableTagMap.get(eachDisp.getTrigger_tag()).getValue() != null
					&& String.valueOf(Service.variableTagMap.get(eachDisp.getTrigger_tag()).getValue())
							.equalsIgnoreCase(eachDisp.getTrigger_value()) && start_date_count != 0) {
				if (start_date != null) {
					try {
						// Cleared first so the cycle closes even if building the message below
						// fails; the next cycle then needs the tag to leave trigger_value again.
						start_date_count = 0;
						JSONObject trigger = new JSONObject();
						end_date = Util.getCurrentISTDateTime();
						DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
						Duration duration = Duration.between(start_date, end_date);
						// Math.abs keeps the length non-negative even if the clock moved back
						// between start and end.
						total_fill_time = (int) Math.abs(duration.getSeconds());

						// For 3725 s: seconds = 5 and minutes = 62, which then becomes hours = 1
						// and minutes = 2, giving "01:02:05".
						int seconds = total_fill_time % 60; // Calculate seconds
						int minutes = total_fill_time / 60; // Calculate total minutes
						int hours = 0; // Default to 0 if less than an hour

						if (minutes >= 60) { // If minutes are 60 or more, calculate hours
							hours = minutes / 60; // Calculate hours
							minutes %= 60; // Remaining minutes
						}

						// hours % 24 wraps cycles of a day or more: 90000 s (25 h) shows as
						// "01:00:00", while fill_time still reports 90000.
						String fill_min_sec = String.format("%02d:%02d:%02d", hours % 24, // Ensure hours does not exceed
																							// 24-hour format
								minutes, seconds);

						try {
							trigger.put("start_date_time", start_date.format(formatter));
							trigger.put("end_date_time", end_date.format(formatter));
							trigger.put("station_name", eachDisp.getStation_name());
							trigger.put("serial_number", eachDisp.getSerial_number());
							trigger.put("side", eachDisp.getSide());
							trigger.put("trigger_tag", eachDisp.getTrigger_tag());
							trigger.put("trigger_value", eachDisp.getTrigger_value());
							trigger.put("unit_id", eachDisp.getUnit_id());
							// The 100 ms pause comes after end_date is taken, so the tag values
							// read below are sampled a little later than the reported end time.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							logger.error("Error while excuting DISP setting : " + e);
							FileBasedLogger.error("Application", "Error while excuting DISP setting : " + e, "system");
						}
						// Each value starts at 0.0 and keeps it when its tag is absent from the
						// map, because the resulting NullPointerException is caught by that
						// value's own try block.
						Object start_pressure = 0.0, end_pressure = 0.0, temp = 0.0, total = 0.0,
								unit_price = 0.0, quantity = 0.0;

						// Attempt to retrieve start_pressure value
						try {
							start_pressure = Service.variableTagMap.get(eachDisp.getStart_pressesure()).getValue();
						} catch (Exception e) {
							logger.error("Failed to retrieve start_pressure value", e); // Log the error
							FileBasedLogger.error("Application",
									"start_pressure tag :"
											+ eachDisp.getStart_pressesure()
											+ " please check its value : " + e,
									"system");
						}

						// Attempt to retrieve end_pressure value
						try {
							end_pressure = Service.variableTagMap.get(eachDisp.getEnd_pressure()).getValue();
						} catch (Exception e) {
							logger.error("Failed to retrieve end_pressure value", e); // Log the error
							FileBasedLogger.error("Application",
									"end_pressure tag : " + eachDisp.getEnd_pressure()
											+ " please check its value : " + e,
									"system");
						}

						// Attempt to retrieve temp (temperature) value
						try {
							temp = Service.variableTagMap.get(eachDisp.getTempreture()).getValue();
						} catch (Exception e) {
							logger.error("Failed to retrieve temperature value", e); // Log the error
							FileBasedLogger.error("Application", "temp tag : "
									+ eachDisp.getTempreture() + " please check its value : " + e,
									"system");
						}

						// Attempt to retrieve total value
						try {
							total = Service.variableTagMap.get(eachDisp.getTotal()).getValue();
						} catch (Exception e) {
							logger.error("Failed to retrieve total value", e); // Log the error
							FileBasedLogger.error("Application",
									"total tag : " + eachDisp.getTotal() + " please check its value : " + e,
									"system");
						}

						// Attempt to retrieve unit_price value
						try {
							unit_price = Service.variableTagMap.get(eachDisp.getUnit_price()).getValue();
						} catch (Exception e) {
							logger.error("Failed to retrieve unit_price value", e); // Log the error
							FileBasedLogger.error("Application",
									"unit_price tag : "
											+ eachDisp.getUnit_price()
											+ " please check its value : " + e,
									"system");
						}

						// Attempt to retrieve quantity value
						try {
							quantity = Service.variableTagMap.get(eachDisp.getQuantity()).getValue();
						} catch (Exception e) {
							logger.error("Failed to retrieve quantity value", e); // Log the error
							FileBasedLogger.error("Application",
									"quantity tag : " + eachDisp.getQuantity() + " please check its value : " + e,
									"system");
						}

						logger.debug("trigger_tag name : " + eachDisp.getStart_pressesure() + "start_pressure : "
								+ start_pressure + " end_pressure :" + end_pressure + " temp : " + temp + " total : "
								+ total + " unit_price : " + unit_price + " quantity : " + quantity + " fill_min_sec : "
								+ fill_min_sec);
						// Pressures, price and quantity are sent as strings, while temp and total
						// keep the tag value's own object type.
						trigger.put("start_pressure", String.valueOf(start_pressure));
						trigger.put("end_pressure", String.valueOf(end_pressure));
						trigger.put("temp", temp);
						trigger.put("total", total);
						trigger.put("unit_price", String.valueOf(unit_price));
						trigger.put("quantity", String.valueOf(quantity));

						try {
							// For example, unit_price "95.5" and quantity "2" give 191.0. A failed
							// parse leaves amount at 0.0.
							amount = 0.0;
							amount = Double.parseDouble(String.valueOf(unit_price))
									* Double.parseDouble(String.valueOf(quantity));
						} catch (NumberFormatException e) {
							logger.error("Failed to parse unit_price or quantity as double values", e); // Log the error
							FileBasedLogger.error("Application",
									"Error parsing values. unit_price: " + unit_price + ", quantity: " + quantity
											+ ", error: " + e,
									"system");
						} catch (Exception e) {
							logger.error("Unexpected error during amount calculation", e); // Log the error
							FileBasedLogger.error("Application",
									"Unexpected error occurred. unit_price: " + unit_price + ", quantity: " + quantity
											+ ", error: " + e,
									"system");
						}
						trigger.put("amount", amount);
						trigger.put("fill_time", total_fill_time);
						trigger.put("fill_time_min_sec", fill_min_sec);
						// date_time is the string from Util.checkISToUTC(time_format), reordered
						// by formatDate from dd-MM-yyyy to yyyy-MM-dd; if it does not parse, it is
						// sent as returned.
						trigger.put("date_time", formatDate(Util.checkISToUTC(time_format)));

						// Together with start_date_count = 0 this closes the cycle; a new one
						// starts only when the else-if branch below sets both again.
						start_date = null;
						JSONObject triggerObj = new JSONObject();
						// Clients are looked up by broker address; with no client or a
						// disconnected one, the message goes straight to the store-and-forward
						// table with a dd-MM-yyyy HH:mm:ss timestamp taken from the local clock.
						MqttClient mqttClient = MqttExecutor.serverlistMap.get(eachDisp.getBroker_ip_address());
						if (mqttClient != null && mqttClient.isConnected()) {
							triggerObj.put("disp_ver", trigger);
							publish(mqttClient, publish_topic, triggerObj.toString(), eachDisp.getBroker_ip_address());
							logger.debug(
									"Succeefully published disp trigger msg : " + triggerObj.toString());
						} else {
							triggerObj.put("disp_ver", trigger);
							StoreForword s = new StoreForword();
							s.setDate_time(sdf.format(new Date()));
							s.setData_string(triggerObj.toString());
							s.setBroker_ip_address(eachDisp.getBroker_ip_address());
							s.setPublish_topic(publish_topic);
							logger.debug(
									" Disp Trigger  Msg not Published deu to Client Disconnected so inserting into db : "
											+ s);
							StoreAndForwordDbOperations.getInstance().addStoreForwordData(s);
						}

					} catch (Exception e) {
						// A failure here is not retried: the cycle was already closed, so that
						// fill's message is not sent later.
						logger.error("Error disp trigger : " + e);
						FileBasedLogger.error("Application", "Error disp trigger : " + e, "system");
					}
				}
			} else if (start_date_count == 0 && Service.variableTagMap != null
					&& Service.variableTagMap.get(eachDisp.getTrigger_tag()) != null
					&& Service.variableTagMap.get(eachDisp.getTrigger_tag()).getValue() != null
					&& !String.valueOf(Service.variableTagMap.get(eachDisp.getTrigger_tag()).getValue())
							.equalsIgnoreCase(String.valueOf(eachDisp.getTrigger_value()))) {
				start_date = Util.getCurrentISTDateTime();
				start_date_count = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while disp trigger timer : " + e);
			FileBasedLogger.error("Application", "Error while disp trigger timer : " + e, "system");
		}
	}

	// Publishes the message, or stores it for later sending if the client is disconnected
	private void publish(MqttClient client, String topic, String content, String ip) {
		MqttMessage message = new MqttMessage();
		message.setPayload(content.getBytes());
		// QoS 2 asks the broker for exactly-once delivery; isConnected is checked again because
		// the connection can drop after the caller's own check.
		message.setQos(2);
		try {
			if (client.isConnected()) {
				client.publish(topic, message);
			} else {
				storeForLater(content, ip, topic);
			}
		} catch (MqttPersistenceException e) {
			e.printStackTrace();
			FileBasedLogger.error("Application", "Error while disp trigger publishing : " + e, "system");
			storeForLater(content, ip, topic);
		} catch (MqttException e) {
			e.printStackTrace();
			FileBasedLogger.error("Application", "Error while disp trigger publishing : " + e, "system");
			storeForLater(content, ip, topic);
		} catch (Exception e) {
			e.printStackTrace();
			FileBasedLogger.error("Application", "Error while disp trigger publishing : " + e, "system");
			storeForLater(content, ip, topic);
		}
	}

	// Queues a message that could not be published so it can be sent later
	private void storeForLater(String content, String ip, String topic) {
		// The record keeps the raw payload, broker address and topic, stamped with the time it was
		// queued, not with the fill time.
		StoreForword s = new StoreForword();
		s.setDate_time(sdf.format(new Date()));
		s.setData_string(content);
		s.setBroker_ip_address(ip);
		s.setPublish_topic(topic);
		StoreAndForwordDbOperations.getInstance().addStoreForwordData(s);
	}

	// This method is responsible for changing date format
	public static String formatDate(String dateTime) {
		try {
			// Define the input and output formats
			SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Parse the input date-time string into a Date object
			Date date = inputFormat.parse(dateTime);

			// Format the Date object into the desired output date-time format
			return outputFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			FileBasedLogger.error("Application", "Error while formating date : " + e, "system");
		}
		// Reached only when parsing fails, including on null input, so the caller gets back the
		// string it passed in.
		return dateTime;

	}
}
