/*
 * Holds one command configuration: unit and asset ids, broker type and address, an int interval, a
 * JSON array of command tags and a status. CommandDbOperations.getAllCommandData fills it, parsing
 * the stored interval text to an int and the tag text to a JSONArray.
 */
package com.syvonia.wp500.commandSettings;

import org.json.JSONArray;

public class Command {
	private String unit_id;
	private String asset_id;
	private String broker_type;
	private String broker_ip;
	private int interval;
	/**
	 * The getter returns this same JSONArray object, so changes made through it show here.
	 */
	private JSONArray command_tag;
	private String command_status;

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

	public JSONArray getCommand_tag() {
		return command_tag;
	}

	public void setCommand_tag(JSONArray command_tag) {
		this.command_tag = command_tag;
	}

	public String getCommand_status() {
		return command_status;
	}

	public void setCommand_status(String command_status) {
		this.command_status = command_status;
	}
}
