/*
 * Holds one MQTT publishing configuration: broker address and port, credentials, client id,
 * publish and subscribe topics, a prefix, file type and name, publishing and time formats, and an
 * enable flag. Getters and setters store values as given, without checks. All fields are null
 * until set, except the port.
 */
package com.syvonia.wp500.mqttSettings;

public class MQTT {
	private String broker_ip_address;
	/**
	 * The only numeric field; it is 0 until set and has no range check.
	 */
	private int port_number;
	private String username;
	private String password;
	private String client_id;
	private String publish_topic;
	private String subscribe_topic;
	private String prefix;
	private String file_type;
	private String file_name;
	private String publishing_format;
	private String time_format;
	/**
	 * A string rather than a boolean, so the values it accepts are decided by the code that reads
	 * it.
	 */
	private String enable;

	public String getBroker_ip_address() {
		return broker_ip_address;
	}

	public void setBroker_ip_address(String broker_ip_address) {
		this.broker_ip_address = broker_ip_address;
	}

	public int getPort_number() {
		return port_number;
	}

	public void setPort_number(int port_number) {
		this.port_number = port_number;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getClient_id() {
		return client_id;
	}

	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}

	public String getPublish_topic() {
		return publish_topic;
	}

	public void setPublish_topic(String publish_topic) {
		this.publish_topic = publish_topic;
	}

	public String getSubscribe_topic() {
		return subscribe_topic;
	}

	public void setSubscribe_topic(String subscribe_topic) {
		this.subscribe_topic = subscribe_topic;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getFile_type() {
		return file_type;
	}

	public void setFile_type(String file_type) {
		this.file_type = file_type;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public String getPublishing_format() {
		return publishing_format;
	}

	public void setPublishing_format(String publishing_format) {
		this.publishing_format = publishing_format;
	}

	public String getTime_format() {
		return time_format;
	}

	public void setTime_format(String time_format) {
		this.time_format = time_format;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}
}
