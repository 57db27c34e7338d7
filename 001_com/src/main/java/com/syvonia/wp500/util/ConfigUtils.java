package com.syvonia.wp500.util;

import org.apache.log4j.Logger;

/**
 * Utility class for reading configuration values
 * Handles default values and error conditions
 */
public class ConfigUtils {
	private static final Logger logger = Logger.getLogger(ConfigUtils.class);
	/**
	 * Resolved when the class loads, so the config path is fixed from then on.
	 */
	private static ConfigClass configInstance = ConfigClass.getInstance();
	// Default interval (used if config is missing or invalid)
	private static final int DEFAULT_INTERVAL = 5;
	
	/**
	 * Gets the Straton interval from config
	 * Handles default values and error conditions
	 * 
	 * @return The configured interval, or the default value if not configured
	 */
	public static int getStratonInterval() {
		// A missing key gives null, and parseInt(null) throws NumberFormatException, so it falls
		// back to the default.
		String stratonInterval = configInstance.readConfigName(Config.STRATON_INTERVAL);
		try {
			int interval = Integer.parseInt(stratonInterval);
			// Zero and negatives are rejected: "0" or "-3" yields 5, "10" yields 10.
			if (interval > 0) {
				return interval;
			} else {
				logger.warn("Straton interval value is invalid (<= 0). Using default value: " + DEFAULT_INTERVAL);
			}
		} catch (NumberFormatException e) {
			logger.warn("Straton interval value is not a valid integer. Using default value: " + DEFAULT_INTERVAL, e);
		} catch (Exception e) {
			logger.error("Unexpected error while reading Straton interval. Using default value: " + DEFAULT_INTERVAL, e);
		}
		return DEFAULT_INTERVAL;
	}
}
