package com.syvonia.wp500.opc_ua_apis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.App;
import com.syvonia.wp500.GatewayTestSupport;
import com.syvonia.wp500.opc_Settings.OpcClientSettingsOperations;
import com.syvonia.wp500.opc_entity.OpcNode;
import com.syvonia.wp500.opc_ua_client.ClientClass;
import com.syvonia.wp500.opc_ua_client.OpcClientExecutorClass;
import com.syvonia.wp500.protocol.opc.ThirdPartyExecutor;
import com.syvonia.wp500.protocol.startan.Tag;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * OPC UA client settings, the third-party connections and browse/read, with the
 * gateway's own OPC UA server as the third-party server.
 */
class OpcClientTest {
	private static final String PREFIX = "g13opc";
	private static final String URL = "opc.tcp://127.0.0.1:12686";
	private final OpcClientSettingsOperations settings = OpcClientSettingsOperations.getInstance();
	private final OPCUARequester requester = OPCUARequester.getInstance();
	private ThirdPartyExecutor executor;

	/**
	 * Wraps the settings under "data"; ActionType is Enable or Disable, and prefix is the key of
	 * both the setting and its connection.
	 */
	private static JSONObject setting(String url, String action, String prefix) {
		return new JSONObject().put("data", new JSONObject().put("endUrl", url).put("Username", "WP500")
				.put("Password", "<password>").put("Security", "None").put("ActionType", action).put("prefix", prefix));
	}

	/**
	 * Node ids are written as namespace index, "$" and identifier, e.g. "0$2258", or "Objects" for
	 * the top folder.
	 */
	private static OpcNode node(String opcName, String nodeId) {
		OpcNode node = new OpcNode();
		node.setOpcname(opcName);
		node.setNodeid(nodeId);
		return node;
	}

	@AfterEach
	void removeSettingsAndConnections() {
		if (executor != null) {
			// Cancels the executor's timers before the settings and connections are removed.
			executor.cancelOPCTimers("tester");
		}
		for (String prefix : new String[] { PREFIX, PREFIX + "off", PREFIX + "down", PREFIX + "sec" }) {
			settings.deleteOpcClientSetting(prefix, "tester");
			// remove returns the client only if one was connected, and that client is then
			// disconnected.
			ClientClass client = OpcClientExecutorClass.connections.remove(prefix);
			if (client != null) {
				client.getClient().disconnect();
			}
		}
	}

	@Test
	void enabledServerIsConnectedBrowsedAndRead() throws Exception {
		// Starts the gateway so its OPC UA server is listening for the clients below.
		GatewayTestSupport.start();
		// Inserted as disabled and then enabled by update, so the listed row must show Enable.
		assertEquals("Success", settings.insertOpcClientSetting(setting(URL, "Disable", PREFIX), "tester").getString("status"));
		assertEquals("Success", settings.updateOpcClientSettingByPrefix(setting(URL, "Enable", PREFIX), "tester").getString("status"));
		settings.insertOpcClientSetting(setting(URL + "/off", "Disable", PREFIX + "off"), "tester");
		// Port 1 on loopback has no server here, so this enabled setting must never get a
		// connection.
		settings.insertOpcClientSetting(setting("opc.tcp://127.0.0.1:1", "Enable", PREFIX + "down"), "tester");
		// the server offers no Basic256Sha256 endpoint, so a client that asks for one gets none
		JSONObject secure = setting(URL + "/", "Enable", PREFIX + "sec");
		secure.getJSONObject("data").put("Security", "Basic256Sha256");
		settings.insertOpcClientSetting(secure, "tester");
		JSONArray listed = settings.getAllOpcClientSettings("tester").getJSONArray("data");
		JSONObject mine = null;
		for (int i = 0; i < listed.length(); i++) {
			if (listed.getJSONObject(i).getString("prefix").equals(PREFIX)) {
				mine = listed.getJSONObject(i);
			}
		}
		assertEquals(URL + " Enable", mine.getString("endUrl") + " " + mine.getString("ActionType"));

		// Publishes one variable with value 21.5 in the Starton folder, which the browse and read
		// below must find.
		App.simpleServer.getName_space().addStartonDataOnOpcUaServer(Map.of("g13value", new Tag("g13value", 21.5, 0, 200, 0)));
		executor = new ThirdPartyExecutor();
		executor.run();
		// Waits up to 30 seconds in 200 ms steps for the enabled prefix to connect, failing with
		// its name if it does not.
		long deadline = System.currentTimeMillis() + 30000;
		while (!OpcClientExecutorClass.connections.containsKey(PREFIX)) {
			assertTrue(System.currentTimeMillis() < deadline, "no connection for " + PREFIX);
			Thread.sleep(200);
		}
		JSONArray names = requester.getOpcClientList("tester").getJSONArray("data");
		assertTrue(names.toList().contains(PREFIX), names.toString());
		// Only connected prefixes are listed, so the disabled one must be missing.
		assertFalse(names.toList().contains(PREFIX + "off"));

		String top = requester.getOPCNodes(node(PREFIX, "Objects"), "tester").get("data").toString();
		assertTrue(top.contains("\"browsename\":\"Objects\""), top);
		// The namespace index is read from the server, so node ids are built from it, e.g. index +
		// "$Starton".
		int ns = App.simpleServer.getName_space().getNamespaceIndex().intValue();
		// "data" holds Jackson nodes, which org.json writes as text
		JSONArray starton = new JSONArray(
				requester.getOPCNodes(node(PREFIX, ns + "$Starton"), "tester").get("data").toString());
		JSONObject variable = null;
		for (int i = 0; i < starton.length(); i++) {
			if (starton.getJSONObject(i).getString("browsename").equals("g13value")) {
				variable = starton.getJSONObject(i);
			}
		}
		assertEquals(ns + "$Starton.g13value", variable.getString("nodeid"));
		assertEquals("Variable", variable.getString("type"));
		JSONObject value = new JSONObject(
				requester.getOPCNodeValue(node(PREFIX, variable.getString("nodeid")), "tester").get("data").toString());
		assertEquals(21.5, value.getDouble("value"));
		assertEquals("Double", value.getString("dataType"));
		assertEquals("good", value.getString("status"));
		// A node in namespace 0 can be read as well.
		assertEquals("success", requester.getOPCNodeValue(node(PREFIX, "0$2258"), "tester").getString("status"));
		assertFalse(OpcClientExecutorClass.connections.containsKey(PREFIX + "down"));
		assertFalse(OpcClientExecutorClass.connections.containsKey(PREFIX + "sec"));
	}

	@Test
	void unknownSettingsAndConnectionsAreRefused() {
		// Update and delete of an unknown prefix report "Fail" with a capital F, while a second
		// setting with an already used URL is refused with lowercase "fail".
		assertEquals("Fail", settings.updateOpcClientSettingByPrefix(setting(URL, "Enable", PREFIX), "tester").getString("status"));
		assertEquals("Fail", settings.deleteOpcClientSetting(PREFIX, "tester").getString("status"));
		assertEquals("Success", settings.insertOpcClientSetting(setting(URL, "Enable", PREFIX), "tester").getString("status"));
		assertEquals("fail", settings.insertOpcClientSetting(setting(URL, "Enable", PREFIX + "off"), "tester").getString("status"));
		// An unknown prefix reads as fail and browses as an empty array.
		assertEquals("fail", requester.getOPCNodeValue(node("none", "0$2258"), "tester").getString("status"));
		assertEquals("[]", requester.getOPCNodes(node("none", "Objects"), "tester").get("data").toString());
	}
}
