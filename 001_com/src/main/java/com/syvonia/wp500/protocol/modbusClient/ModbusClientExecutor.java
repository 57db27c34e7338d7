/*
 * Runs as a background loop that keeps a Modbus TCP master connection open for each enabled
 * client. Client records are loaded from ModbusClientsDbOperation into the shared static list
 * whenever flag is true. Each pass then looks up the client's entry in
 * TcpModbusExecuter.ModbusConnections, keyed by device name, and reconnects an enabled client
 * whose entry is missing or disconnected. setConection opens the socket and puts it into that
 * shared map under the same device name.
 */
package com.syvonia.wp500.protocol.modbusClient;

import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.syvonia.wp500.modBusClientSettings.ModbusClientsDbOperation;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ModbusClientExecutor implements Runnable {
	private static Logger logger = Logger.getLogger(ModbusClientExecutor.class);
	private ModbusClientsDbOperation modbusClientsDbOperation = ModbusClientsDbOperation.getInstance();
	/**
	 * Shared static list of client records; it is cleared and refilled only when flag is true.
	 */
	public static List<ModbusClient> connectionArryList = new ArrayList<>();
	private static TCPMasterConnection connection;
	/**
	 * Starts true so the first pass loads the client list; setting it true again makes the next
	 * pass reload it.
	 */
	public static volatile boolean flag = true;

	public ModbusClientExecutor() {
	}

	public void run() {
		while (true) {
			try {
				// At most one pass a second: with no client, or only disabled ones, nothing else
				// in a pass sleeps.
				Thread.sleep(1000L);
				if (flag) {
					this.updateConnectionList();
					flag = false;
				}

				if (!connectionArryList.isEmpty()) {
					for (ModbusClient client : connectionArryList) {
						String deviceName = client.getDeviceName();
						TCPMasterConnection existing = TcpModbusExecuter.ModbusConnections.get(deviceName);
						if (existing == null || !existing.isConnected()) {
							logger.info(client.getHostIp() + " Modbus connection is not connected and retrying..");
							if (client.getStatus().equalsIgnoreCase("enable")) {
								if (existing != null) {
									existing.close();
								}
								this.setConection(client.getHostIp(), client.getDeviceName(), client.getPortNo());
								Thread.sleep(2000L);
							} else {
								logger.info("Client name :" + client.getClientId() + " status :" + client.getStatus());
							}

							logger.info("Is connected or Not >>>>" + (connection != null && connection.isConnected()));
						} else {
							// A healthy connection holds the loop for 10 s before the next client
							// is checked, so with three connected clients a full pass takes about
							// 31 s, counting the 1 s sleep.
							Thread.sleep(10000L);
						}
					}
				}
			} catch (InterruptedException e) {
				// Restoring the interrupt status and returning ends the loop; any other exception
				// is logged and the loop carries on.
				Thread.currentThread().interrupt();
				logger.error("Thread interrupted while sleeping: " + e.getMessage(), e);
				return;
			} catch (Exception e) {
				logger.error("Error occurred: " + e.getMessage(), e);
			}
		}
	}

	private void updateConnectionList() {
		// Clearing first means a failing or null database result leaves the list empty, so no
		// client is checked until the next reload.
		connectionArryList.clear();

		try {
			ArrayList<ModbusClient> allModbusClientData = this.modbusClientsDbOperation.getAllModbusClients();
			if (!allModbusClientData.isEmpty()) {
				for (int i = 0; i < allModbusClientData.size(); i++) {
					ModbusClient modbusClient = allModbusClientData.get(i);
					connectionArryList.add(modbusClient);
				}
			}
		} catch (Exception e) {
			logger.error("Error occurred while updating connection list: " + e.getMessage(), e);
		}

	}

	public void setConection(String ipAddress, String clientName, String port) {
		logger.info("Setting TCP MODBUS connection for IP:" + ipAddress);

		try {
			InetAddress addr = InetAddress.getByName(ipAddress.trim());
			connection = new TCPMasterConnection(addr);
			connection.setPort(Integer.parseInt(port));
			connection.setTimeout(10000);
			// The map entry is written only after connect() returns; if connect() throws, the old
			// entry stays and the next pass retries.
			connection.connect();
			logger.info("TCP MODBUS for " + ipAddress + " is Connected: " + connection.isConnected());
			// Keyed by the name the caller passes, which run supplies as the device name so its
			// lookup at the top of the loop finds it.
			TcpModbusExecuter.ModbusConnections.put(clientName, connection);
		} catch (Exception e) {
			logger.error("Error occurred while establishing connection: " + e.getLocalizedMessage());
		}

	}

}
