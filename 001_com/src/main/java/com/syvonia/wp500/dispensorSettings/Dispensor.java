/*
 * Holds one dispenser record as fourteen string fields with plain getters and setters and no
 * constructor, so each field is null until set. Values such as pressures, temperature, price and
 * quantity are kept as text and never parsed or checked here. Any conversion or validation is left
 * to the code that reads them.
 */
package com.syvonia.wp500.dispensorSettings;

public class Dispensor {
	private String unit_id;
	private String station_name;
	private String serial_number;
	private String side;
	private String broker_ip_address;
	private String trigger_tag;
	private String trigger_value;
	private String start_pressesure;
	private String end_pressure;
	private String tempreture;
	/**
	 * total, unit_price and quantity are independent fields; nothing here computes or checks one
	 * from the others.
	 */
	private String total;
	private String unit_price;
	private String quantity;
	/**
	 * Any string is accepted; no set of allowed values is enforced.
	 */
	private String status;

	public String getUnit_id() {
		return unit_id;
	}

	public void setUnit_id(String unit_id) {
		this.unit_id = unit_id;
	}

	public String getStation_name() {
		return station_name;
	}

	public void setStation_name(String station_name) {
		this.station_name = station_name;
	}

	public String getSerial_number() {
		return serial_number;
	}

	public void setSerial_number(String serial_number) {
		this.serial_number = serial_number;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public String getBroker_ip_address() {
		return broker_ip_address;
	}

	public void setBroker_ip_address(String broker_ip_address) {
		this.broker_ip_address = broker_ip_address;
	}

	public String getTrigger_tag() {
		return trigger_tag;
	}

	public void setTrigger_tag(String trigger_tag) {
		this.trigger_tag = trigger_tag;
	}

	public String getTrigger_value() {
		return trigger_value;
	}

	public void setTrigger_value(String trigger_value) {
		this.trigger_value = trigger_value;
	}

	public String getStart_pressesure() {
		return start_pressesure;
	}

	public void setStart_pressesure(String start_pressesure) {
		this.start_pressesure = start_pressesure;
	}

	public String getEnd_pressure() {
		return end_pressure;
	}

	public void setEnd_pressure(String end_pressure) {
		this.end_pressure = end_pressure;
	}

	public String getTempreture() {
		return tempreture;
	}

	public void setTempreture(String tempreture) {
		this.tempreture = tempreture;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getUnit_price() {
		return unit_price;
	}

	public void setUnit_price(String unit_price) {
		this.unit_price = unit_price;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
