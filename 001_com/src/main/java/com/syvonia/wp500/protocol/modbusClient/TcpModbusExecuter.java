/*
 * Loads all configured Modbus queries as a JSON array, groups them by trimmed device name, and
 * starts one java.util.Timer per device that runs a ModbusClass over that device's query array
 * every 5 s. Timers are kept in the static conn_timers list so that cancelTimers can stop them
 * all. ModbusConnections is the shared map from device name to connection that
 * ModbusClientExecutor fills. Calling run again without calling cancelTimers first adds a second
 * timer for each device.
 */
package com.syvonia.wp500.protocol.modbusClient;

import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.syvonia.wp500.modBusClientSettings.ModbusQueriessDbOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class TcpModbusExecuter implements Runnable {
	static final Logger logger = Logger.getLogger(TcpModbusExecuter.class.getName());
	private JSONArray queryList;
	private String query_string;
	public static ArrayList<Timer> conn_timers = new ArrayList<>();
	public static HashMap<String, TCPMasterConnection> ModbusConnections = new HashMap<>();
	public static ConcurrentHashMap<String, Double> tagHashmap = new ConcurrentHashMap<>();

	public TcpModbusExecuter() {
	}

	/**
	 * Cancels every tracked timer and then empties the list, so a later run starts with no timers.
	 */
	public void cancelTimers() {
		try {
			conn_timers.forEach(new Consumer<Timer>() {
				public void accept(Timer timer) {
					timer.cancel();
				}
			});
			conn_timers.clear();
			logger.info("TCP Modbus timer cancelled");
		} catch (Exception e) {
			logger.error("problem to cancel TCP Modbus timer", e);
		}

	}

	public void run() {
		try {
			JSONArray array = ModbusQueriessDbOperation.getInstance().getAllModbusQueriesAsJsonArray();
			if (array != null) {
				logger.info("Total Modbus tcp Query Count :" + array.length());
				JSONObject query_list_resp_device_name = new JSONObject();
				int i;
				if (array != null) {
					// Grouping example: queries with device names "A", " A " and "B" yield {A:
					// [q1, q2], B: [q3]} because names are trimmed. A query without device_name
					// makes getString throw, which ends run before any timer is scheduled.
					for (i = 0; i < array.length(); ++i) {
						if (array.getJSONObject(i) != null) {
							if (query_list_resp_device_name.has(array.getJSONObject(i).getString("device_name").trim())) {
								query_list_resp_device_name.getJSONArray(array.getJSONObject(i).getString("device_name").trim())
										.put(array.getJSONObject(i));
							} else {
								query_list_resp_device_name
										.put(array.getJSONObject(i).getString("device_name").trim(),
												(new JSONArray()).put(array.getJSONObject(i)));
							}
						}
					}
				}

				if (query_list_resp_device_name.length() != 0) {
					for (i = 0; i < query_list_resp_device_name.names().length(); ++i) {
						logger.info("Modbus_TCP_#########" + query_list_resp_device_name.names().getString(i));
						Timer timer2 = new Timer("Modbus_TCP_" + query_list_resp_device_name.names().getString(i));
						conn_timers.add(timer2);
						String conn_per = "true";
						ModbusClass mod = new ModbusClass(
								query_list_resp_device_name.getJSONArray(query_list_resp_device_name.names().getString(i)),
								conn_per);
						// The first run comes after 500 ms, then every 5000 ms measured from the
						// scheduled start, so a slow run is followed by catch-up runs.
						timer2.scheduleAtFixedRate(mod, 500L, 5000L);
					}
				}
			} else {
				logger.info("modQuery getAll Response is NUll");
			}

			logger.info("TCP Modbus loaded successfully");
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("TCP Modbus not loaded Successfully please check configured mod queries: " + e);
		}

	}
}
