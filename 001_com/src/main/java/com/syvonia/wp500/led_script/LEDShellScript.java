/*
 * Runs mqtt_led.sh with the state and LED name as two separate arguments and waits for it to
 * finish. The exit code is only logged at debug level, and failures are logged but never thrown to
 * the caller.
 */
package com.syvonia.wp500.led_script;

import org.apache.log4j.Logger;

/**
 * Tells the device's LED script the MQTT connection state ("1" connected, "-1" lost).
 */
public class LEDShellScript {
	private static Logger logger = Logger.getLogger(LEDShellScript.class);
	private static LEDShellScript instance = null;

	public static synchronized LEDShellScript getInstance() {
		if (instance == null) {
			instance = new LEDShellScript();
		}
		return instance;
	}

	public void runMqttShellScript(String state, String led) {
		try {
			Process process = new ProcessBuilder("mqtt_led.sh", state, led).start();
			int exitCode = process.waitFor();
			logger.debug("LED script " + state + " " + led + " ended with " + exitCode);
		} catch (Exception e) {
			logger.error("Unable to run the LED script: " + e.getMessage());
		}
	}
}
