/*
 * Plain data holder for one configured Modbus read query: the device and slave it targets, the
 * function code, the data type, the starting register address and the register count, plus a
 * status string.
 */
package com.syvonia.wp500.protocol.modbusClient;

public class ModbusQueries {
	private int id;
	/**
	 * The same key name that TcpModbusExecuter reads from each query's JSON to group queries into
	 * one timer per device.
	 */
	private String device_name;
	private String queries_name;
	private int slave_id;
	private String function_code;
	private String data_type;
	/**
	 * Held as long, so values outside the int range are kept without overflow; no range check is
	 * made here.
	 */
	private long start_address;
	private long no_of_register;
	private String status;
	
	public ModbusQueries() {
		super();
	}

	/**
	 * Copies each argument as given; no field is validated or trimmed, so a padded device name
	 * stays padded here.
	 */
	public ModbusQueries(int id, String device_name, String queries_name, int slave_id, String function_code,
			String data_type, long start_address, long no_of_register, String status) {
		super();
		this.id = id;
		this.device_name = device_name;
		this.queries_name = queries_name;
		this.slave_id = slave_id;
		this.function_code = function_code;
		this.data_type = data_type;
		this.start_address = start_address;
		this.no_of_register = no_of_register;
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDevice_name() {
		return device_name;
	}

	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}

	public String getQueries_name() {
		return queries_name;
	}

	public void setQueries_name(String queries_name) {
		this.queries_name = queries_name;
	}

	public int getSlave_id() {
		return slave_id;
	}

	public void setSlave_id(int slave_id) {
		this.slave_id = slave_id;
	}

	public String getFunction_code() {
		return function_code;
	}

	public void setFunction_code(String function_code) {
		this.function_code = function_code;
	}

	public String getData_type() {
		return data_type;
	}

	public void setData_type(String data_type) {
		this.data_type = data_type;
	}

	public long getStart_address() {
		return start_address;
	}

	public void setStart_address(long start_address) {
		this.start_address = start_address;
	}

	public long getNo_of_register() {
		return no_of_register;
	}

	public void setNo_of_register(long no_of_register) {
		this.no_of_register = no_of_register;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Lists every field in declaration order, which puts a whole query on one log line.
	 */
	@Override
	public String toString() {
		return "ModbusQueries [id=" + id + ", device_name=" + device_name + ", queries_name=" + queries_name
				+ ", slave_id=" + slave_id + ", function_code=" + function_code + ", data_type=" + data_type
				+ ", start_address=" + start_address + ", no_of_register=" + no_of_register + ", status=" + status
				+ "]";
	}

}
