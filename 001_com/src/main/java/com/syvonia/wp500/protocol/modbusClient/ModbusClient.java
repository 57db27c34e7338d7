/*
 * Plain mutable description of one Modbus client entry: an id, a device name, a host IP, a port
 * and a status, each a String that starts null.
 */
package com.syvonia.wp500.protocol.modbusClient;

public class ModbusClient {
	private String clientId;
	private String deviceName;
	private String hostIp;
	/**
	 * The port is kept as text, so no numeric or range check happens here.
	 */
	private String portNo;
	private String status;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public String getPortNo() {
		return portNo;
	}

	public void setPortNo(String portNo) {
		this.portNo = portNo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
