/*
 * Starts one named timer per stored third-party OPC UA client setting; each timer keeps a
 * connection registered in the shared OpcClientExecutorClass.connections map under the setting's
 * prefix. On each tick it either creates and registers a ClientClass when the prefix has none, or
 * checks the registered one with Browse.isConnected. A connection found down is removed, so the
 * following tick reconnects it. cancelOPCTimers stops every timer created this way.
 */
package com.syvonia.wp500.protocol.opc;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.opc_Settings.OpcClientSettingsOperations;
import com.syvonia.wp500.opc_ua_apis.Browse;
import com.syvonia.wp500.opc_ua_client.ClientClass;
import com.syvonia.wp500.opc_ua_client.OpcClientExecutorClass;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ThirdPartyExecutor implements Runnable {
	private static Logger logger = Logger.getLogger(ThirdPartyExecutor.class);
	private OpcClientSettingsOperations opc = OpcClientSettingsOperations.getInstance();
	private ArrayList<Timer> opcTimerList = new ArrayList<>();

	@Override
	public void run() {
		try {
			JSONObject allOpcClientSettings = opc.getAllOpcClientSettings("wp500");
			JSONArray data = allOpcClientSettings.getJSONArray("data");
			// Each setting needs all six keys; a missing one makes getString throw, which ends the
			// loop in the catch below while timers already made for earlier settings keep running.
			for (int i = 0; i < data.length(); i++) {
				JSONObject eachOpc = data.getJSONObject(i);
				String endUrl = eachOpc.getString("endUrl");
				String username = eachOpc.getString("Username");
				String password = eachOpc.getString("Password");
				String security = eachOpc.getString("Security");
				String actionType = eachOpc.getString("ActionType");
				String prefix = eachOpc.getString("prefix");

				// The prefix names the timer thread and is the key in the connections map, so two
				// settings with the same prefix share one connection slot.
				Timer opcTimer = new Timer(prefix);
				// First tick after 5 seconds, then every 120 seconds.
				opcTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						// ActionType is captured when the timer is created, so a setting that is
						// not Enable still gets a timer that does nothing on each tick.
						if (actionType.equalsIgnoreCase("Enable")) {
							if (!OpcClientExecutorClass.connections.containsKey(prefix)) {
								ClientClass clientClass = new ClientClass(endUrl, username, password, security,
										prefix);
								if (clientClass.setThirdPartyOpcClient()) {
									logger.info("Conneted to server : " + endUrl);
									FileBasedLogger.info("Application", " Conneted to server : " + endUrl, "system");
									OpcClientExecutorClass.connections.put(prefix, clientClass);
								} else {
									logger.info("Not Conneted to server : " + endUrl);
									FileBasedLogger.info("Application", "Not Conneted to server : " + endUrl, "system");
								}
							} else {
								boolean connected = Browse.isConnected(OpcClientExecutorClass.connections.get(prefix));
								if (connected) {
									logger.info(endUrl + " - already connected.");
									FileBasedLogger.info("Application", endUrl + " - already connected.", "system");
								} else {
									logger.info(endUrl + " - server not connected.");
									FileBasedLogger.info("Application", endUrl + " - server not connected.", "system");
									OpcClientExecutorClass.connections.remove(prefix);
								}
							}
						}
					}
				}, 5000, 120000);
				opcTimerList.add(opcTimer);
			}
		} catch (Exception e) {
			logger.error("Error while conneting thirdparty opc ua client.");
			FileBasedLogger.error("Application", "Error while conneting thirdparty opc ua client.", "system");
			e.printStackTrace();
		}
	}
	
	public void cancelOPCTimers(String user) {
		try {
			if (!opcTimerList.isEmpty()) {
				opcTimerList.forEach(timer -> {
					if(timer != null) {
						timer.cancel();
					}
				});
			}
		}catch(Exception e) {
			e.printStackTrace();
			 FileBasedLogger.error("Application", "Error while cancel opcua timer : "+e, user);
		}
	}
}
