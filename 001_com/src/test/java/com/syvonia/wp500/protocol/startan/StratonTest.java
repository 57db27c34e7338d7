package com.syvonia.wp500.protocol.startan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.GatewayTestSupport;
import com.syvonia.wp500.commandSettings.Command;
import com.syvonia.wp500.commandSettings.CommandDbOperations;
import com.syvonia.wp500.mqttSettings.MQTT_opertions;
import com.syvonia.wp500.opc_ua_client.OpcClientExecutorClass;
import com.syvonia.wp500.opc_ua_server.WP500Namespace;
import com.syvonia.wp500.protocol.mqtt.MQTTService;
import com.syvonia.wp500.protocol.command.CommandWriteExecutor;
import com.syvonia.wp500.protocol.mqtt.MqttExecutor;
import com.syvonia.wp500.protocol.startanWebSocket.StartanWebExecutor;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;
import com.syvonia.wp500.util.LiveDataOperations;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorraVo.StartanSubscribeWebExecutor;

/**
 * Straton values and writes against the Straton stand-in (stubs/straton): its t5cgi
 * is on the PATH through stubs/device/bin, its websocket server is started here.
 */
class StratonTest {
	/**
	 * The gateway's config file, rewritten in place by setConfig and written back from
	 * configBefore after all tests.
	 */
	private static final Path CONFIG = Paths.get("/usr/bin/serverConfig.properties");
	private static final Path STORE = Paths.get("/var/lib/wp500-device/straton/variables.json");
	private static String configBefore;
	private static Process t5ws;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Saved before any change so that stopStandIn can write the original text back.
		configBefore = Files.readString(CONFIG);
		t5ws = new ProcessBuilder("/usr/bin/python3", "../stubs/straton/t5ws").inheritIO().start();
		// Port 11231 accepting a connection counts as ready; a refused connect throws, and await
		// retries until its deadline.
		await("the Straton websocket server", () -> {
			try (Socket socket = new Socket("127.0.0.1", 11231)) {
				return true;
			}
		});
		// A gateway started here reads the Straton values once (hourly), so that only the module
		// under test moves them; the modules that the tests start read every second.
		setConfig("straton_interval", "3600");
		GatewayTestSupport.start();
		setConfig("straton_interval", "1");
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		// The config is restored before the server is stopped, and runs even if tests left other
		// keys changed.
		Files.writeString(CONFIG, configBefore);
		t5ws.destroy();
	}

	@Test
	void cgiModeServesStratonValuesOnOpcUa() throws Exception {
		setVariable("app.PROBE_CGI", "1");
		StartanExecutor cgi = new StartanExecutor();
		cgi.run();
		try {
			assertReadEachTick("PROBE_CGI");
		} finally {
			// The finally stops the module even when the assertion fails, so it does not keep
			// polling into later tests.
			stop("PROBE_CGI", () -> cgi.cancelStartonTimers("system"));
		}
	}

	@Test
	void wsReadModeServesStratonValuesOnOpcUa() throws Exception {
		setVariable("app.PROBE_WS_READ", "1");
		StartanWebExecutor wsRead = new StartanWebExecutor();
		wsRead.run();
		try {
			assertReadEachTick("PROBE_WS_READ");
		} finally {
			stop("PROBE_WS_READ", () -> wsRead.cancelStartonWebSocketTasks("system"));
		}
	}

	@Test
	void wsSubModeServesStratonValuesOnOpcUa() throws Exception {
		setVariable("app.PROBE_WS_SUB", "1");
		StartanSubscribeWebExecutor wsSub = new StartanSubscribeWebExecutor();
		wsSub.run();
		try {
			assertReadEachTick("PROBE_WS_SUB");
		} finally {
			stop("PROBE_WS_SUB", wsSub::disconnectAllClients);
		}
	}

	@Test
	void wsSubModeServesStratonValuesAfterReconnects() throws Exception {
		// Starting from "0" gives the module the variable before the oversized values are written.
		setVariable("app.PROBE_WS_RECONNECT", "0");
		StartanSubscribeWebExecutor wsSub = new StartanSubscribeWebExecutor();
		wsSub.run();
		try {
			for (int round = 1; round <= 3; round++) {
				// A reply over the client's 64 KiB text limit ends the connection through onError,
				// which reconnects (again on each such reply until the value shrinks).
				setVariable("app.PROBE_WS_RECONNECT", "x".repeat(70000));
				// Leaves time for the oversized reply to arrive and end the connection before the
				// value is made small again.
				Thread.sleep(1500);
				String value = String.valueOf(round);
				setVariable("app.PROBE_WS_RECONNECT", value);
				// Round 1 waits for "1", round 2 for "2", round 3 for "3"; by the comment above,
				// each can only arrive over a client reconnected after the oversized reply.
				await("PROBE_WS_RECONNECT = " + value,
						() -> value.equals(Service.variableTagMap.get("PROBE_WS_RECONNECT").getValue()));
			}
		} finally {
			stop("PROBE_WS_RECONNECT", wsSub::disconnectAllClients);
		}
		// Each run ended with its own connection, the last one through disconnect().
		await("no client run left", () -> Thread.getAllStackTraces().values().stream()
				.noneMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("dorraVo.ChunkWebSocketClient"))));
	}

	@Test
	void mqttWriteChangesTheStratonVariableAndPublishesTheReply() throws Exception {
		StartanExecutor cgi = new StartanExecutor();
		cgi.run();
		// Waits for the first read so that PRICE exists in the store and tag map before any write.
		await("PRICE read", () -> Service.variableTagMap.containsKey("PRICE"));
		String priceBefore = store().getString("app.PRICE");
		CommandDbOperations commandDb = CommandDbOperations.getInstance();
		List<Command> commandBefore = commandDb.getAllCommandData();
		// Command row id 1 is replaced by one that maps tag Price over MQTT to localhost; the rows
		// saved just above are reinserted in the finally.
		commandDb.deleteCommandData(new JSONObject().put("id", "1"), "tester");
		commandDb.insertCommandData(commandRow("U1", "A1", "mqtt", "localhost", 5, new JSONArray().put("Price"), "enable"),
				"tester");
		MQTT_opertions.getInstance().insertMqttData(new JSONObject().put("broker_ip_address", "localhost")
				.put("port_number", 1883).put("username", "").put("password", "").put("subscribe_topic", "straton/write")
				.put("publish_topic", "straton/ack").put("prefix", "straton-test").put("file_name", "")
				.put("enable", "Disable").put("publishing_format", "json").put("time_format", "UTC"), "tester");
		PublishRecorder broker = new PublishRecorder();
		// The recorder takes the place of the localhost client, so replies are captured without a
		// network publish; put returns the previous client, which the finally puts back.
		MqttClient clientBefore = MqttExecutor.serverlistMap.put("localhost", broker);
		try {
			setConfig("straton_protocol", "cgi");
			// The tag is given as "Price" and must land in the store's app.PRICE.
			String price = "[{\"tag_name\":\"Price\",\"value\":\"12.5\"}]";
			arrive(price);
			await("cgi write", () -> store().getString("app.PRICE").equals("12.5"));
			// The expected ack is the topic, a space and {"ack":"Yes","data":<request>}, e.g.
			// "straton/ack " followed by an object whose data is the Price payload string.
			await("ack", () -> broker.sent.contains("straton/ack " + new JSONObject().put("ack", "Yes").put("data", price)));

			// Nozzle has no Straton variable, so the reply is an error naming the missing key
			// instead of an ack.
			arrive("[{\"tag_name\":\"Nozzle\",\"value\":\"3\"}]");
			await("Key not found", () -> broker.sent.contains(
					"straton/ack " + new JSONObject().put("error", "Key not found").put("missing_key", "Nozzle")));

			// PLC names are upper case: the websocket write must accept "Price" for PRICE too. Run
			// in this thread, so that the ws_read restart that ends it is done before the cancel.
			setConfig("straton_protocol", "ws");
			CommandWriteExecutor wsWrite = new CommandWriteExecutor();
			wsWrite.setWriteResp("[{\"tag_name\":\"Price\",\"value\":\"13.75\"}]");
			// run is called directly, so the write and its ack are done before the next line and
			// need no await.
			wsWrite.run();
			assertEquals("13.75", store().getString("app.PRICE"));
			assertTrue(broker.sent.contains(
					"straton/ack " + new JSONObject().put("ack", "Yes").put("data", wsWrite.getWriteResp())));
		} finally {
			// Both cancels run because the cgi module was started above and, by the comment above,
			// the websocket write restarts ws_read.
			cgi.cancelStartonTimers("system");
			new StartanWebExecutor().cancelStartonWebSocketTasks("system");
			if (clientBefore == null) {
				MqttExecutor.serverlistMap.remove("localhost");
			} else {
				MqttExecutor.serverlistMap.put("localhost", clientBefore);
			}
			// Removes the row inserted above by matching the encrypted form of its prefix.
			sql("DELETE FROM mqtt WHERE prefix = ?", Security.encrypt("straton-test"));
			commandDb.deleteCommandData(new JSONObject().put("id", "1"), "tester");
			// Every restored row gets id 1 from commandRow, whatever id it had before.
			for (Command c : commandBefore) {
				commandDb.insertCommandData(commandRow(c.getUnit_id(), c.getAsset_id(), c.getBroker_type(),
						c.getBroker_ip(), c.getInterval(), c.getCommand_tag(), c.getCommand_status()), "tester");
			}
			setVariable("app.PRICE", priceBefore);
		}
	}

	@Test
	void stratonStatusReturnsAndStoresTheAppNameAndVersion() throws Exception {
		String name = store().getString("sys.appname");
		String version = store().getString("sys.appversion");
		StratonStatusFetcher fetcher = StratonStatusFetcher.getInstance();
		// Emptying the table makes storedDetails read the row the fetcher writes.
		sql("DELETE FROM straton_details");
		try {
			JSONObject status = fetcher.getStratonStatus("tester");
			// The whole status object is the failure message, so a failed fetch shows its reply.
			assertEquals(true, status.get("status"), status.toString());
			assertEquals(name, status.getString("sys.appname"));
			assertEquals(version, status.getString("sys.appversion"));
			assertEquals(List.of(name, version), storedDetails());

			setVariable("sys.appversion", version + ".1");
			assertEquals(version + ".1", fetcher.getStratonStatus("tester").getString("sys.appversion"));
			// storedDetails reads only the first row, so this passes only if the fetch changed
			// that row to the new version.
			assertEquals(List.of(name, version + ".1"), storedDetails());
		} finally {
			setVariable("sys.appversion", version);
			sql("DELETE FROM straton_details");
		}
	}

	@Test
	void liveDataListsTheStratonValues() throws Exception {
		StartanExecutor cgi = new StartanExecutor();
		cgi.run();
		try {
			await("PRICE read", () -> Service.variableTagMap.containsKey("PRICE"));
			JSONArray live = LiveDataOperations.getInstance().getLivedata(new JSONObject()).getJSONArray("result");
			JSONObject price = null;
			// The last PRICE entry wins; with none, price stays null and the next line throws,
			// failing the test.
			for (int i = 0; i < live.length(); i++) {
				if (live.getJSONObject(i).getString("tag_name").equals("PRICE")) {
					price = live.getJSONObject(i);
				}
			}
			assertEquals(store().getString("app.PRICE"), price.getString("value"));
			assertEquals(0, price.getInt("error"));
			JSONArray names = LiveDataOperations.getInstance().getOnlyVariableList(new JSONObject()).getJSONArray("result");
			assertTrue(names.toList().containsAll(List.of("PRICE", "YEAR", "MINUTES")), names.toString());
		} finally {
			cgi.cancelStartonTimers("system");
		}
	}

	/** The variable reaches Service.variableTagMap and the OPC UA server, and a change the next tick. */
	private static void assertReadEachTick(String name) throws Exception {
		// Before the first read the tag map has no entry and get returns null; the resulting
		// exception is swallowed by await and the check retried.
		await(name + " = 1", () -> "1".equals(opcValue(name)) && "1".equals(Service.variableTagMap.get(name).getValue()));
		// With straton_interval at 1, the change must show up within await's 15 s.
		setVariable("app." + name, "2");
		await(name + " = 2", () -> "2".equals(opcValue(name)) && "2".equals(Service.variableTagMap.get(name).getValue()));
	}

	/** Stops a Straton module and removes the variable from the stand-in and the tag map. */
	private static void stop(String name, Runnable stop) throws Exception {
		// The module is stopped first, so no read that is still running can put the name back
		// after it is removed.
		stop.run();
		setVariable("app." + name, null);
		Service.variableTagMap.remove(name);
	}

	private static Object opcValue(String name) throws Exception {
		// Uses the client registered under "wp500"; connect().get() blocks until the client is
		// connected.
		OpcUaClient client = OpcClientExecutorClass.connections.get("wp500").getClient();
		client.connect().get();
		// Node ids are the name prefixed with "Starton." in the WP500 namespace, e.g.
		// Starton.PROBE_CGI.
		NodeId node = new NodeId(client.getNamespaceTable().getIndex(WP500Namespace.NAMESPACE_URI), "Starton." + name);
		// A max age of 0 asks the server for a current value rather than a cached one.
		return client.readValue(0, TimestampsToReturn.Neither, node).get().getValue().getValue();
	}

	private static void arrive(String payload) {
		// Calls the MQTT callback directly, as if straton/write had delivered the payload, with no
		// broker involved.
		new MQTTService().messageArrived("straton/write", new MqttMessage(payload.getBytes()));
	}

	private static JSONObject commandRow(String unit, String asset, String type, String ip, int interval, JSONArray tags,
			String status) {
		// The key is spelled "intrval" as the command code reads it, and the interval is sent as a
		// string.
		return new JSONObject().put("id", "1").put("unit_id", unit).put("asset_id", asset).put("broker_type", type)
				.put("broker_ip", ip).put("intrval", String.valueOf(interval)).put("command_tag", tags)
				.put("command_status", status);
	}

	private static List<String> storedDetails() throws Exception {
		try (Connection connection = SQLiteConnector.getConnection();
				ResultSet row = connection.createStatement()
						.executeQuery("SELECT app_name, app_version FROM straton_details")) {
			assertTrue(row.next(), "a straton_details row");
			// Both columns are stored encrypted and decrypted here for comparison.
			return List.of(Security.decrypt(row.getString(1)), Security.decrypt(row.getString(2)));
		}
	}

	private static void sql(String sql, String... params) throws Exception {
		try (Connection connection = SQLiteConnector.getConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are 1-based.
				statement.setString(i + 1, params[i]);
			}
			statement.executeUpdate();
		}
	}

	private static JSONObject store() throws Exception {
		return new JSONObject(Files.readString(STORE));
	}

	/** Changes the stand-in's variable store as its runtime would (null removes the variable). */
	private static void setVariable(String name, String value) throws Exception {
		JSONObject store = store();
		store.put(name, value);
		// The new store is written to a sibling file, e.g. variables.json.test, and moved over the
		// old one, so readers never see a half-written file.
		Path tmp = Paths.get(STORE + ".test");
		Files.writeString(tmp, store.toString());
		Files.move(tmp, STORE, StandardCopyOption.ATOMIC_MOVE);
	}

	private static void setConfig(String key, String value) throws Exception {
		// (?m) lets ^ and $ match each line, so only the line starting with key= changes, e.g.
		// straton_interval=3600 becomes straton_interval=1; a missing key leaves the file
		// unchanged.
		Files.writeString(CONFIG, Files.readString(CONFIG).replaceAll("(?m)^" + key + "=.*$", key + "=" + value));
	}

	private static void await(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
			}
			// A false result after the deadline fails with the description.
			assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** An MQTT client as the broker list holds it, recording what is published to it. */
	private static class PublishRecorder extends MqttClient {
		/**
		 * Thread-safe, since await reads the list while gateway code may be publishing to it.
		 */
		final List<String> sent = new CopyOnWriteArrayList<>();

		PublishRecorder() throws MqttException {
			// The paho constructor does not connect; the URI and client id only satisfy it.
			super("tcp://127.0.0.1:1883", "straton-test", new MemoryPersistence());
		}

		@Override
		public boolean isConnected() {
			// Always reporting connected means code that checks the client before publishing goes
			// ahead.
			return true;
		}

		@Override
		public void publish(String topic, MqttMessage message) {
			// Records each publish as "topic payload", the form the tests search for.
			sent.add(topic + " " + new String(message.getPayload()));
		}
	}
}
