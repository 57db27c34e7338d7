/*
 * Refreshes tag values from OPC UA servers on each run. It loads all tags stored for "wp500" and
 * takes each one that has both tag_name and pv_address. For each such tag it tries every client in
 * OpcClientExecutorClass.connections, reading only addresses that App.simpleServer's namespace
 * reports as present. The result goes into Service.variableTagMap as a Tag: 200 marks a good read,
 * after which no more clients are tried, and 504 marks a bad status, after which the next client
 * is tried. An error with one client is logged and the loop moves on. An error outside the loops,
 * such as a result with no "data" array, ends the run.
 */
package com.syvonia.wp500.tag;

import com.syvonia.wp500.App;
import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.opc_ua_client.ClientClass;
import com.syvonia.wp500.opc_ua_client.OpcClientExecutorClass;
import com.syvonia.wp500.protocol.startan.Tag;
import com.syvonia.wp500.services.Service;

import java.util.Map;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.json.JSONArray;
import org.json.JSONObject;

public class TagMappingTimer extends TimerTask {

	private static Logger logger = Logger.getLogger(TagMappingTimer.class);

	/**
	 * Splits the address on '$'. The first part becomes the namespace index. The second becomes a
	 * numeric identifier when it parses as an int, otherwise a string identifier. For example,
	 * "2$1005" gives NodeId(2, 1005) and "2$Temp" gives NodeId(2, "Temp"). An address with no '$',
	 * or with a non-numeric first part, fails again inside the catch, so the exception reaches the
	 * caller.
	 */
	public NodeId getNodeId(String nodeId) {
		String node_name[] = nodeId.split("\\$");

		NodeId node_id = null;
		try {
			node_id = new NodeId(Integer.parseInt(node_name[0]), Integer.parseInt(node_name[1]));
		} catch (Exception e) {
			node_id = new NodeId(Integer.parseInt(node_name[0]), node_name[1]);
		}

		return node_id;
	}

	public void run() {
		try {
			JSONObject allTags = TagValueSettingsOperations.getInstance().getAllTags("wp500");
			JSONArray tagArray = allTags.getJSONArray("data");

			if (tagArray.length() > 0) {

				for (int i = 0; i < tagArray.length(); i++) {
					JSONObject tagObject = tagArray.getJSONObject(i);

					if (tagObject.has("tag_name") && tagObject.has("pv_address")) {
						String tag_name = tagObject.getString("tag_name");
						String pv_address = tagObject.getString("pv_address");

						// Every tag is read through the clients in turn until one gives a good
						// value. A later good read replaces an earlier bad one in variableTagMap.
						for (Map.Entry<String, ClientClass> entry : OpcClientExecutorClass.connections.entrySet()) {
							String key = entry.getKey();
							OpcUaClient opc = entry.getValue().getClient();

							if (opc != null) {
								// Tags with an empty address are kept but never read.
								if (pv_address != null && !pv_address.isEmpty()) {
									try {
										if (App.simpleServer.getName_space().isNodeAvil(pv_address)) {
											NodeId node_id = getNodeId(pv_address);

											try {
												// Blocks until the connect attempt finishes. A
												// failure is only logged and the read is still
												// attempted; if that read throws, it lands in the
												// catch below.
												opc.connect().get();
											} catch (Exception e) {
												logger.error("Error while connecting opc : " + e);
												FileBasedLogger.error("Application",
														"Error while connecting opc : " + e, "system");
											}

											DataValue dataValue = opc.getAddressSpace().getVariableNode(node_id)
													.readValue();
											if (dataValue.getStatusCode().isGood()) {
												Object value = dataValue.getValue().getValue();
												Service.variableTagMap.put(tag_name,
														new Tag(tag_name, value, 0, 200, 0));
												break;
											} else {
												// A bad status still stores whatever value came
												// back, flagged 504, and the loop goes on to the
												// next client.
												Object value = dataValue.getValue().getValue();
												Service.variableTagMap.put(tag_name,
														new Tag(tag_name, value, 0, 504, 0));
											}
										}

									} catch (Exception e) {
										e.printStackTrace();
										logger.error("Error while reading value from opc node  : " + e);
										FileBasedLogger.error("Application",
												"Error while reading value from opc node  : " + e, "system");
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while tag initalization : " + e);
			FileBasedLogger.error("Application", "Error while tag initalization : " + e, "sytem");
		}
	}

}
