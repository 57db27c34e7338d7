/*
 * Holds one alarm configuration: unit and asset ids, broker type and address, an int interval, a
 * JSON array of alarm tags and a status string. There are plain getters and setters with no
 * checks, and interval is 0 until it is set.
 */
package com.syvonia.wp500.alarmSettings;

import org.json.JSONArray;

public class Alaram {
	private String unit_id;
	private String asset_id;
	private String broker_type;
	private String broker_ip;
	private int interval;
	/**
	 * The getter returns this same JSONArray object, so changes made through it show here.
	 */
	private JSONArray alarmTag;
	private String alarm_status;

	public String getUnit_id() {
		return unit_id;
	}

	public void setUnit_id(String unit_id) {
		this.unit_id = unit_id;
	}

	public String getAsset_id() {
		return asset_id;
	}

	public void setAsset_id(String asset_id) {
		this.asset_id = asset_id;
	}

	public String getBroker_type() {
		return broker_type;
	}

	public void setBroker_type(String broker_type) {
		this.broker_type = broker_type;
	}

	public String getBroker_ip() {
		return broker_ip;
	}

	public void setBroker_ip(String broker_ip) {
		this.broker_ip = broker_ip;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public JSONArray getAlarmTag() {
		return alarmTag;
	}

	public void setAlarmTag(JSONArray alarmTag) {
		this.alarmTag = alarmTag;
	}

	public String getAlarm_status() {
		return alarm_status;
	}

	public void setAlarm_status(String alarm_status) {
		this.alarm_status = alarm_status;
	}
}
