/*
 * Collects the key names looked up in the properties file, for example STRATON_INTERVAL read
 * through ConfigClass.readConfigName. Each constant holds a key, not a value.
 */
package com.syvonia.wp500.util;

public interface Config {
	
	//MQTT
	public final static String MQTT_IP_ADDRESS		= "mqtt_ip_address";
	public final static String MQTT_PORT_NUMBER	    = "mqtt_port_number";
	public static final String MQTT_USERNAME 		= "mqtt_username";
	public static final String MQTT_PASSWORD 		= "mqtt_password";
	public static final String MQTT_PUBLISH_TOPIC   = "mqtt_publish_topic";
	public static final String MQTT_SUBSCRIBE_TOPIC = "mqtt_subscribe_topic";
	// MQTT type
	public static final String MQTT_TYPE			= "mqtt_type";
	/**
	 * The key text is "build_mode", not "build_type", so search the properties file for that
	 * string.
	 */
	public static final String BUILD_TYPE			= "build_mode";
	
	//STRATON
	public static final String STRATON_TYPE			= "straton_protocol";
	public final static String STRATON_INTERVAL     = "straton_interval";
}
