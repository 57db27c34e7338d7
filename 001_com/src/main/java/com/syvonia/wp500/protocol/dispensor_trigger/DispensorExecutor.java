/*
 * Starts one repeating timer per dispenser record whose broker reports MQTT status "enable" and
 * whose own status is "Enable". Each timer runs an EachDispExecuteTask built with that broker's
 * publish topic and time format. The timers are kept in a list so cancelDispTriggerTimers can stop
 * them all. A second call to run without a cancel first would add a further set of timers beside
 * the first.
 */
package com.syvonia.wp500.protocol.dispensor_trigger;

import com.syvonia.wp500.dispensorSettings.Dispensor;
import com.syvonia.wp500.dispensorSettings.DispensorTriggerDb_Operations;
import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.mqttSettings.MQTT_opertions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class DispensorExecutor implements Runnable {

	private static Logger logger = Logger.getLogger(DispensorExecutor.class);

	private DispensorTriggerDb_Operations disp = DispensorTriggerDb_Operations.getInstance();
	private MQTT_opertions mqtt = MQTT_opertions.getInstance();
	/**
	 * Holds every timer started by run; each Timer owns a background thread that keeps running
	 * until cancel is called on it.
	 */
	private ArrayList<Timer> dispTimerList = new ArrayList<>();

	public DispensorExecutor() {
	}

	public void run() {
		try {
			ArrayList<Dispensor> allDispenserData = disp.getAllDispenserData();
			if (!allDispenserData.isEmpty()) {
				// The index i counts every record, not only enabled ones, so skipped records still
				// leave a one-second gap in the start stagger.
				for (int i = 0; i < allDispenserData.size(); i++) {
					try {
						EachDispExecuteTask dispTask = new EachDispExecuteTask();
						Dispensor dispensor = allDispenserData.get(i);
						if (MQTT_opertions.getInstance().getmqttStatus(dispensor.getBroker_ip_address().trim())
								.equalsIgnoreCase("enable")) {
							if (dispensor.getStatus().equalsIgnoreCase("Enable")) {
								String broker_ip_address = dispensor.getBroker_ip_address();
								dispTask.setPublish_topic(mqtt.getPublishTopicName(broker_ip_address));
								dispTask.setEachDisp(dispensor);
								dispTask.setTimeFormat(MQTT_opertions.getInstance()
										.getTimeFormat(broker_ip_address).trim());
								Timer dispTimer = new Timer();
								// The first run comes after i seconds and then repeats every 3
								// seconds; the record at index 2 first runs at 2000 ms, then at
								// 5000 ms, 8000 ms and so on.
								dispTimer.scheduleAtFixedRate(dispTask, i * 1000, 3000);
								dispTimerList.add(dispTimer);

								logger.debug("Each Disp Execute Task Data : " + dispensor);
							}
						} else {
							logger.debug("Status of ip" + dispensor.getBroker_ip_address() + " is :"
									+ MQTT_opertions.getInstance().getmqttStatus(dispensor.getBroker_ip_address().trim()));
						}

					} catch (Exception e) {
						// Because each record has its own catch, one bad record, such as a null
						// broker address or status, is logged without stopping the loop over the
						// rest.
						e.printStackTrace();
						logger.error("Error while Starting Each DISP Task : " + e);
						FileBasedLogger.error("Application", "Error while Starting Each DISP Task : " + e, "system");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while Starting Each Disp Task : " + e);
			FileBasedLogger.error("Application", "Error while Starting Each Disp Task : " + e, "system");
		}
	}

	// This method is responsible for canceling disp trigger timers
	public void cancelDispTriggerTimers(String user) {
		try {
			if (!dispTimerList.isEmpty()) {
				dispTimerList.forEach(new Consumer<Timer>() {

					@Override
					public void accept(Timer t) {
						if (t != null) {
							t.cancel();
							logger.info("Dispensor timer cancel.");
						}
					}
				});
			}
			// Cleared even when it was already empty; a cancelled Timer cannot be scheduled again,
			// so a later run must create new ones.
			dispTimerList.clear();
		} catch (Exception e) {
			e.printStackTrace();
			FileBasedLogger.error("Application", "Error while canceling Dispensor Trigger Timers : " + e, user);
			logger.error("Error while canceling Dispensor Trigger Timers : " + e);
		}
	}// cancelDispTriggerTimers--end
}// class--end
