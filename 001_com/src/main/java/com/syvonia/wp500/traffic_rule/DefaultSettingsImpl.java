/*
 * Holds one shared instance, created on the first getInstance call and returned by every later
 * call.
 */
package com.syvonia.wp500.traffic_rule;

import org.apache.log4j.Logger;

public class DefaultSettingsImpl {
	private static Logger logger = Logger.getLogger(DefaultSettingsImpl.class);
	private static DefaultSettingsImpl instance =null;
	public static DefaultSettingsImpl getInstance() {
		if(instance==null) {
			instance = new DefaultSettingsImpl();
		}
		return instance;
	}

	private void insertDefaultBasicSettings() {
	}
	
}
