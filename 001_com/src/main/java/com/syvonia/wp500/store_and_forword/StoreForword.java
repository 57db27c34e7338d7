/*
 * Holds one stored record for StoreAndForwordTimer. The timer publishes data_string to
 * publish_topic on the client chosen by broker_ip_address, and then passes id to deleteEventById.
 */
package com.syvonia.wp500.store_and_forword;

public class StoreForword {
	
	/**
	 * Row key. After a successful publish it is passed to deleteEventById so the record is not
	 * sent again.
	 */
	private int id;
	/**
	 * Used only in log messages, never for ordering or filtering.
	 */
	private String date_time;
	/**
	 * Its bytes become the MQTT message payload.
	 */
	private String data_string;
	/**
	 * Used as the key into MqttExecutor.serverlistMap to pick the client to publish on.
	 */
	private String broker_ip_address;
	private String publish_topic;
	
	public StoreForword() {
		super();
	}
	
	public StoreForword(int id, String date_time, String data_string, String broker_ip_address,
			String publish_topic) {
		super();
		this.id = id;
		this.date_time = date_time;
		this.data_string = data_string;
		this.broker_ip_address = broker_ip_address;
		this.publish_topic = publish_topic;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getDate_time() {
		return date_time;
	}
	public void setDate_time(String date_time) {
		this.date_time = date_time;
	}
	public String getData_string() {
		return data_string;
	}
	public void setData_string(String data_string) {
		this.data_string = data_string;
	}
	public String getBroker_ip_address() {
		return broker_ip_address;
	}
	public void setBroker_ip_address(String broker_ip_address) {
		this.broker_ip_address = broker_ip_address;
	}
	public String getPublish_topic() {
		return publish_topic;
	}
	public void setPublish_topic(String publish_topic) {
		this.publish_topic = publish_topic;
	}

	@Override
	public String toString() {
		return "StoreForword [id=" + id + ", date_time=" + date_time + ", data_string=" + data_string
				+ ", broker_ip_address=" + broker_ip_address + ", publish_topic=" + publish_topic + "]";
	}
	
}
