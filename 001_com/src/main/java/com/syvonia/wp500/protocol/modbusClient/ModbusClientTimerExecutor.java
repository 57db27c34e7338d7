/*
 * A timer task that, on each run, resolves the configured host, opens a fresh Modbus TCP master
 * connection with a 10 s timeout and logs whether it connected; the connection is neither stored
 * nor closed here.
 */
package com.syvonia.wp500.protocol.modbusClient;

import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ModbusClientTimerExecutor extends TimerTask {
	private static Logger logger = Logger.getLogger(ModbusClientTimerExecutor.class);
	private ModbusClient modbusClientData;
	private ArrayList<ModbusClient> connectionArryList = new ArrayList<>();
	private boolean flag = true;
	private String clientId;
	private String clientName;
	private String hostIp;
	private String portNo;

	/**
	 * Must be called before the task runs; otherwise hostIp is null and run only logs the
	 * resulting exception.
	 */
	public void setModbusClientData(ModbusClient modbusClientData) {
		this.modbusClientData = modbusClientData;
		this.hostIp = modbusClientData.getHostIp();
		this.portNo = modbusClientData.getPortNo();
	}

	public void run() {
		try {
			InetAddress addr = InetAddress.getByName(this.hostIp.trim());
			TCPMasterConnection connection = new TCPMasterConnection(addr);
			connection.setPort(Integer.parseInt(this.portNo));
			connection.setTimeout(10000);
			connection.connect();
			logger.info("TCP MODBUS for " + this.hostIp + " is Connected: " + connection.isConnected());
		} catch (Exception e) {
			logger.error("Error occurred while establishing TCP MODBUS connection: " + e.getMessage(), e);
		}

	}
}
