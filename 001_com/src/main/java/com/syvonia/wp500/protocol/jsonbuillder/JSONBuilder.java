/*
 * Plain mutable record of one JSON publishing setup. It holds a named JSON string, the broker it
 * goes to (type, IP address and topic), an interval, a publishing status and store_n_forward.
 * Every value is a String, including the interval and the flags, and nothing is parsed or checked
 * here.
 */
package com.syvonia.wp500.protocol.jsonbuillder;

public class JSONBuilder {
	private String json_string_name;
	private String json_string;
	private String broker_type;
	private String broker_ip_address;
	private String publish_topic_name;
	/**
	 * Stored as a String, so a non-numeric value is accepted and returned as it was set.
	 */
	private String json_interval;
	private String publishing_status;
	/**
	 * Also a String rather than a boolean; whatever text is set is returned unchanged.
	 */
	private String store_n_forward;

	public String getJson_string_name() {
		return json_string_name;
	}

	public void setJson_string_name(String json_string_name) {
		this.json_string_name = json_string_name;
	}

	public String getJson_string() {
		return json_string;
	}

	public void setJson_string(String json_string) {
		this.json_string = json_string;
	}

	public String getBroker_type() {
		return broker_type;
	}

	public void setBroker_type(String broker_type) {
		this.broker_type = broker_type;
	}

	public String getBroker_ip_address() {
		return broker_ip_address;
	}

	public void setBroker_ip_address(String broker_ip_address) {
		this.broker_ip_address = broker_ip_address;
	}

	public String getPublish_topic_name() {
		return publish_topic_name;
	}

	public void setPublish_topic_name(String publish_topic_name) {
		this.publish_topic_name = publish_topic_name;
	}

	public String getJson_interval() {
		return json_interval;
	}

	public void setJson_interval(String json_interval) {
		this.json_interval = json_interval;
	}

	public String getPublishing_status() {
		return publishing_status;
	}

	public void setPublishing_status(String publishing_status) {
		this.publishing_status = publishing_status;
	}

	public String getStore_n_forward() {
		return store_n_forward;
	}

	public void setStore_n_forward(String store_n_forward) {
		this.store_n_forward = store_n_forward;
	}
}
