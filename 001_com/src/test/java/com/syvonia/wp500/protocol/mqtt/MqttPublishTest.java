/*
 * Tests the gateway's MQTT side from end to end. Settings are stored through ConfigQueries, each
 * module is run on its own thread, and a test client subscribed to the broker collects what the
 * gateway publishes. A broker on 1883 serves the whole class, while the store-and-forward test
 * starts its own on 1884 so it can stop it. Each helper that adds a row, a tag or a subscriber
 * records a cleanup, and after each test the started modules are stopped, the cleanups run and the
 * store-and-forward table is emptied. Connection state is read from the LED text and from the
 * status report of FileReaderUtil.
 */
package com.syvonia.wp500.protocol.mqtt;

import static com.syvonia.wp500.protocol.mqtt.MqttTestBroker.await;
import static com.syvonia.wp500.protocol.mqtt.MqttTestBroker.clearLed;
import static com.syvonia.wp500.protocol.mqtt.MqttTestBroker.led;
import static com.syvonia.wp500.protocol.mqtt.MqttTestBroker.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.linx_command.FileReaderUtil;
import com.syvonia.wp500.protocol.alarm.AlarmExecutor;
import com.syvonia.wp500.protocol.command.CommandExecutor;
import com.syvonia.wp500.protocol.dispensor_trigger.DispensorExecutor;
import com.syvonia.wp500.protocol.jsonbuillder.JSONBuilderExecutor;
import com.syvonia.wp500.protocol.startan.Tag;
import com.syvonia.wp500.query_sort.ConfigQueries;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.store_and_forword.StoreAndForwordDbOperations;
import com.syvonia.wp500.store_and_forword.StoreAndForwordExecutor;
import com.syvonia.wp500.store_and_forword.StoreForword;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MQTT publishing, commands, dispensers, store and forward and the connection status:
 * settings go in through ConfigQueries, the modules start as Service starts them, and a plain
 * paho client reads what the gateway publishes to Debian's mosquitto.
 */
class MqttPublishTest {

	private static final String IP = "127.0.0.1";
	private static Process mainBroker;

	private final ConfigQueries queries = ConfigQueries.getInstance();
	private final StoreAndForwordDbOperations saf = StoreAndForwordDbOperations.getInstance();
	/**
	 * Each module started through start, to be stopped after the test.
	 */
	private final List<Runnable> modules = new ArrayList<>();
	/**
	 * Cleanups run in list order once the modules are stopped; subscribe puts its own at the
	 * front.
	 */
	private final List<Runnable> cleanups = new ArrayList<>();

	@BeforeAll
	static void startBroker() throws Exception {
		mainBroker = MqttTestBroker.start(1883);
	}

	@AfterAll
	static void stopBroker() throws Exception {
		MqttTestBroker.stop(mainBroker);
	}

	@AfterEach
	void stopModulesAndRemoveSettings() {
		// Modules are stopped first so no timer keeps running while its settings are removed.
		modules.forEach(this::stop);
		cleanups.forEach(Runnable::run);
		// Also clears the rows written while a broker could not be reached.
		saf.deleteAllStoreForwordData();
	}

	private JSONObject call(String protocol, String operation, String role, JSONObject body) {
		// Works on a copy made through toString, so the object the caller keeps, such as the data
		// a cleanup deletes later, never gains the protocol, operation and user keys.
		return queries.sortQueryUingProtocol(new JSONObject(body.toString()).put("protocol_type", protocol)
				.put("operation_type", operation).put("user", "tester"), "tester", role);
	}

	private JSONObject brokerRow() {
		// Returns the row stored with this class's prefix, or null when there is none.
		JSONArray rows = call("mqtt", "get_query", "admin", new JSONObject()).getJSONArray("result");
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("prefix").equals("publish-test")) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	private void addBroker(int port, String format, String topic) {
		JSONObject row = new JSONObject().put("broker_ip_address", IP).put("port_number", port).put("username", "wp500")
				.put("password", "wp500pass").put("subscribe_topic", topic + "/sub").put("publish_topic", topic + "/pub")
				.put("prefix", "publish-test").put("file_type", "TCP").put("file_name", "").put("enable", "Enable")
				.put("publishing_format", format).put("time_format", "IST");
		assertEquals("Success", call("mqtt", "add_query", "admin", row).getString("status"));
		// The cleanup fetches the row only when it runs, so it deletes the row with any updates
		// the test made.
		cleanups.add(() -> call("mqtt", "delete_query", "admin", brokerRow()));
	}

	private void updateBroker(String key, Object value) {
		// Sends the whole stored row back with one key changed.
		assertEquals("Success", call("mqtt", "update_query", "admin", brokerRow().put(key, value)).getString("status"));
	}

	private void addJsonBuilder(String name, String interval, JSONObject jsonString) {
		// For add_query the payload goes under the key Data, while the cleanup sends the bare data
		// object to delete_query.
		JSONObject data = new JSONObject().put("json_string_name", name).put("json_interval", interval)
				.put("broker_ip_address", IP).put("broker_type", "mqtt").put("publish_topic_name", "unused")
				.put("publishing_status", "enable").put("store_n_forward", "enable").put("json_string", jsonString);
		assertEquals("success",
				call("json_builder", "add_query", "admin", new JSONObject().put("Data", data)).getString("status"));
		cleanups.add(() -> call("json_builder", "delete_query", "admin", data));
	}

	private void addDispenser(String serial) {
		JSONObject row = new JSONObject().put("station_name", "ST").put("serial_number", serial).put("side", "A")
				.put("trigger_tag", "D_TRG").put("trigger_value", "0").put("status", "Enable")
				.put("start_pressesure", "D_SP").put("end_pressure", "D_EP").put("tempreture", "D_TEMP")
				.put("total", "D_TOT").put("quantity", "D_QTY").put("unit_price", "D_PRICE").put("broker_ip_address", IP)
				.put("unit_id", "U8");
		assertEquals("success", call("dispenser", "add_query", "admin", row).getString("status"));
		cleanups.add(() -> {
			// Deletes every dispenser row with this serial number, not only the one just added.
			JSONArray rows = call("dispenser", "get_query", "admin", new JSONObject()).getJSONArray("result");
			for (int i = 0; i < rows.length(); i++) {
				if (rows.getJSONObject(i).getString("serial_number").equals(serial)) {
					call("dispenser", "delete_query", "admin", rows.getJSONObject(i));
				}
			}
		});
	}

	private void addSingleRow(String protocol, String tagKey, String statusKey, String... tagNames) {
		JSONObject id = new JSONObject().put("id", "1");
		// Removes any row already stored under id 1 before adding one with that id.
		call(protocol, "delete_query", "admin", id);
		JSONObject row = new JSONObject().put("id", "1").put("unit_id", "U").put("asset_id", "A")
				.put("broker_type", "mqtt").put("broker_ip", IP).put("intrval", "1").put(tagKey, new JSONArray(tagNames))
				.put(statusKey, "enable");
		assertEquals("success", call(protocol, "add_query", "admin", row).getString("status"));
		cleanups.add(() -> call(protocol, "delete_query", "admin", id));
	}

	private void tag(String name, Object value) {
		// A new Tag replaces any earlier one of the same name; the cleanup removes the name
		// whatever value it holds by then.
		Service.variableTagMap.put(name, new Tag(name, value, 0, 0, 0));
		cleanups.add(() -> Service.variableTagMap.remove(name));
	}

	private BlockingQueue<String> subscribe(int port, String topic) throws Exception {
		BlockingQueue<String> received = MqttTestBroker.queue();
		MqttClient client = MqttTestBroker.subscribe(port, topic, received);
		// Put at the front so the client disconnects before any other cleanup runs; any error is
		// ignored.
		cleanups.add(0, () -> {
			try {
				client.disconnectForcibly(100, 100);
				client.close();
			} catch (Exception e) {
				// the broker may be gone already
			}
		});
		return received;
	}

	/** Starts a module the way Service.startService does. */
	private <T extends Runnable> T start(T module) throws InterruptedException {
		// Joining means run has returned before the test goes on, while the module's timers keep
		// working until it is stopped.
		Thread thread = new Thread(module);
		thread.start();
		thread.join();
		modules.add(module);
		return module;
	}

	/** Stops a module the way Service.stopService does. */
	private void stop(Runnable module) {
		// Each branch calls that module's own cancel method as the user tester; any other Runnable
		// is left as it is.
		if (module instanceof MqttExecutor) {
			((MqttExecutor) module).cancelConnection("tester");
		} else if (module instanceof JSONBuilderExecutor) {
			((JSONBuilderExecutor) module).cancelAllJSONBuilderTimers("tester");
		} else if (module instanceof DispensorExecutor) {
			((DispensorExecutor) module).cancelDispTriggerTimers("tester");
		} else if (module instanceof AlarmExecutor) {
			((AlarmExecutor) module).cancelAlarmTimer("tester");
		} else if (module instanceof CommandExecutor) {
			((CommandExecutor) module).cancelCommandTimers("tester");
		} else if (module instanceof StoreAndForwordExecutor) {
			((StoreAndForwordExecutor) module).cancelStoreAndForwordTimers("tester");
		}
	}

	private MqttExecutor connect() throws Exception {
		// Cleared first so that an old 1 from an earlier connection cannot end the wait.
		clearLed();
		MqttExecutor mqtt = start(new MqttExecutor());
		await("LED told connected", () -> led().startsWith("1"));
		return mqtt;
	}

	private static JSONObject status() {
		// Reports connection_status true or false for the broker at IP.
		return FileReaderUtil.getInstance().getMqttConnectionStatus(new JSONObject().put("ip_address", IP));
	}

	private JSONArray stored() {
		return saf.getStoreForwordData(new JSONObject()).getJSONArray("result");
	}

	private static boolean threadNamed(String name) {
		// True while any live thread has exactly this name.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name));
	}

	@Test
	void enabledBrokerIsConnectedSubscribedAndReportedConnected() throws Exception {
		addBroker(1883, "array", "g3");
		addSingleRow("command", "command_tag", "command_status", "G3_NONE");
		BlockingQueue<String> published = subscribe(1883, "g3/pub");
		MqttExecutor mqtt = connect();
		assertEquals("true", status().getString("connection_status"));

		// the subscription: an inbound write naming an unknown tag is answered on the publish topic
		MqttClient writer = MqttTestBroker.subscribe(1883, "g3/none", MqttTestBroker.queue());
		// The write is sent with QoS 1 and is not retained.
		writer.publish("g3/sub", "[{\"tag_name\":\"G3_UNKNOWN\",\"value\":\"1\"}]".getBytes(), 1, false);
		writer.disconnect();
		writer.close();
		assertTrue(next(published, "G3_UNKNOWN").contains("Key not found"));

		// Cancelling the connection makes the report say false again.
		stop(mqtt);
		assertEquals("false", status().getString("connection_status"));
	}

	@Test
	void jsonBuilderPublishesTagValuesAsArrayAndAsSingleMessages() throws Exception {
		addBroker(1883, "array", "g5");
		tag("G5_FLOW", 12.5);
		tag("G5_PRESS", 3);
		// Builder g5-a nests a tag inside an array, while g5-b names only a tag that is not in the
		// map.
		addJsonBuilder("g5-a", "1", new JSONObject().put("unit_id", "U5").put("asset_id", "A5").put("flow", "G5_FLOW")
				.put("p", new JSONArray().put(new JSONObject().put("press", "G5_PRESS"))));
		addJsonBuilder("g5-b", "1", new JSONObject().put("unit_id", "U5").put("asset_id", "B5").put("flow", "G5_NONE"));
		BlockingQueue<String> published = subscribe(1883, "g5/pub");
		connect();

		JSONBuilderExecutor builder = start(new JSONBuilderExecutor());
		// In the array format both builders' payloads come as one JSON array, each wrapped in
		// read_ver, with tag names replaced by their values.
		JSONArray array = new JSONArray(next(published, "read_ver"));
		assertEquals(2, array.length());
		JSONObject a = array.getJSONObject(0).getJSONObject("read_ver");
		assertEquals(12.5, a.getDouble("flow"));
		assertEquals(3, a.getJSONArray("p").getJSONObject(0).getInt("press"));
		assertEquals("A5", a.getString("asset_id"));
		// A date_time field is added to each payload.
		assertTrue(a.has("date_time"));
		JSONObject b = array.getJSONObject(1).getJSONObject("read_ver");
		assertEquals("B5", b.getString("asset_id"));
		assertFalse(b.has("flow"), "an unknown tag is left out");

		stop(builder);
		// The builder is started again after the format change, and clearing the queue drops the
		// messages already received.
		updateBroker("publishing_format", "single");
		published.clear();
		start(new JSONBuilderExecutor());
		Set<String> assets = new HashSet<>();
		// In the single format each payload is its own object; array messages still on the way
		// start with [ and are skipped until both asset ids have come.
		while (assets.size() < 2) {
			String message = next(published, "read_ver");
			if (message.startsWith("{")) {
				assets.add(new JSONObject(message).getJSONObject("read_ver").getString("asset_id"));
			}
		}
	}

	@Test
	void alarmPublishesItsTagValues() throws Exception {
		addBroker(1883, "array", "g6");
		tag("G6_ALM", 1);
		addSingleRow("alarm", "alarm_tag", "alarm_status", "G6_ALM", "G6_NONE");
		BlockingQueue<String> published = subscribe(1883, "g6/pub");
		connect();
		start(new AlarmExecutor());
		// The alarm payload under alarm_ver is keyed by tag name and carries the unit and asset
		// ids from the row; the tag that is not in the map, G6_NONE, is left out.
		JSONObject alarm = new JSONObject(next(published, "alarm_ver")).getJSONObject("alarm_ver");
		assertEquals(1, alarm.getInt("G6_ALM"));
		assertFalse(alarm.has("G6_NONE"));
		assertEquals("U", alarm.getString("unit_id"));
		assertEquals("A", alarm.getString("asset_id"));
	}

	@Test
	void commandStatusIsPublished() throws Exception {
		addBroker(1883, "array", "g7");
		tag("G7_PRICE", "95.5");
		addSingleRow("command", "command_tag", "command_status", "G7_PRICE");
		BlockingQueue<String> published = subscribe(1883, "g7/pub");
		connect();
		start(new CommandExecutor());
		// The payload under write_ver carries the tag value as text, the broker's subscribe topic
		// and its address.
		JSONObject command = new JSONObject(next(published, "write_ver")).getJSONObject("write_ver");
		assertEquals("95.5", command.getString("G7_PRICE"));
		assertEquals("g7/sub", command.getString("topic"));
		assertEquals(IP, command.getString("ip_address"));
	}

	@Test
	void dispenserReportsAFillWhenTheTriggerReturns() throws Exception {
		addBroker(1883, "array", "g8");
		addDispenser("G8-SN");
		// The trigger starts at 1, which differs from the row's trigger_value of 0.
		tag("D_TRG", 1);
		tag("D_QTY", 2.5);
		tag("D_PRICE", 4);
		tag("D_TEMP", 21.5);
		BlockingQueue<String> published = subscribe(1883, "g8/pub");
		connect();
		start(new DispensorExecutor());
		// the first tick names its timer thread after the serial number and sees the fill start
		await("first dispenser tick", () -> threadNamed("G8-SN"));
		// Gives the first tick time to read the trigger at 1 before it drops to the trigger value
		// 0 and the fill is reported.
		Thread.sleep(300);
		tag("D_TRG", 0);
		JSONObject fill = new JSONObject(next(published, "disp_ver")).getJSONObject("disp_ver");
		// amount is quantity times unit price: 2.5 × 4 = 10.0.
		assertEquals(10.0, fill.getDouble("amount"));
		assertEquals("2.5", fill.getString("quantity"));
		assertEquals(21.5, fill.getDouble("temp"));
		assertEquals("0.0", fill.getString("start_pressure"), "a tag not in the map reports 0.0");
		assertEquals("G8-SN", fill.getString("serial_number"));
		assertTrue(fill.getInt("fill_time") >= 0);
	}

	@Test
	void payloadsKeptWhileTheBrokerIsDownAreReplayedAndCleanedUp() throws Exception {
		// Nothing may already listen on 1884, or stopping this test's broker would not take the
		// gateway's broker away.
		assertFalse(MqttTestBroker.listening(1884));
		Process broker = MqttTestBroker.start(1884);
		try {
			addBroker(1884, "array", "g9");
			// The builder runs every 2 and the dispenser gives one fill, both while the broker is
			// down.
			addJsonBuilder("g9", "2", new JSONObject().put("unit_id", "U9").put("asset_id", "A9").put("f", "G9_FLOW"));
			addDispenser("G9-SN");
			tag("G9_FLOW", 7);
			tag("D_TRG", 1);
			tag("D_QTY", 1);
			tag("D_PRICE", 2);
			MqttExecutor mqtt = connect();
			assertEquals("true", status().getString("connection_status"));

			// Only this test's broker is stopped; the class broker on 1883 keeps running.
			MqttTestBroker.stop(broker);
			await("LED told the connection is lost", () -> led().startsWith("-1"));
			assertEquals("false", status().getString("connection_status"));

			// Payloads made while the broker is down are written to the store-and-forward table.
			JSONBuilderExecutor builder = start(new JSONBuilderExecutor());
			DispensorExecutor dispenser = start(new DispensorExecutor());
			await("first dispenser tick", () -> threadNamed("G9-SN"));
			Thread.sleep(300);
			tag("D_TRG", 0);
			await("stored payloads", () -> stored().toString().contains("disp_ver"));
			stop(builder);
			stop(dispenser);
			JSONArray kept = stored();
			assertTrue(kept.toString().contains("read_ver"));
			// Each kept row records the topic and the broker it was meant for.
			assertEquals("g9/pub", kept.getJSONObject(0).getString("publish_topic"));
			assertEquals(IP, kept.getJSONObject(0).getString("broker_ip"));
			// Page 0 holds every row, and there is one page in all.
			JSONObject page = saf.getMultipleStoreForwordData(new JSONObject().put("page_no", "0"));
			assertEquals(1, page.getInt("total_pages"));
			assertEquals(kept.length(), page.getJSONArray("result").length());

			// A new broker on the same port; the variable is reassigned so the finally block stops
			// this one.
			broker = MqttTestBroker.start(1884);
			BlockingQueue<String> published = subscribe(1884, "g9/pub");
			// The old executor is cancelled and a new one connects to the restarted broker.
			stop(mqtt);
			connect();
			// The store-and-forward executor sends the kept payloads to the broker, and the rows
			// it replayed are then deleted.
			start(new StoreAndForwordExecutor());
			next(published, "disp_ver");
			await("replayed rows deleted", () -> stored().length() == 0);
		} finally {
			MqttTestBroker.stop(broker);
		}

		// Stops every module now so that none of them acts on the rows inserted below.
		modules.forEach(this::stop);
		// Rows carry their time in this pattern; one row is 40 days old and one is 1 day old.
		DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
		for (int days : new int[] { 40, 1 }) {
			saf.addStoreForwordData(new StoreForword(0, LocalDateTime.now().minusDays(days).format(format),
					"{\"days\":" + days + "}", IP, "g9/pub"));
		}
		// Drops the row older than 30 days and keeps the one from yesterday.
		saf.maintainsOnly30DaysData();
		JSONArray left = stored();
		assertEquals(1, left.length());
		assertEquals("{\"days\":1}", left.getJSONObject(0).getString("data_string"));
		assertEquals("1 records deleted.", saf.deleteAllStoreForwordData().getString("msg"));
		assertEquals(0, stored().length());
	}

	@Test
	void brokerRefusingOrDownIsNoticedAndSingleEntriesAreKept() throws Exception {
		addBroker(1883, "single", "down");
		// The broker refuses the login because the password is wrong.
		updateBroker("password", "wrong");
		clearLed();
		MqttExecutor mqtt = start(new MqttExecutor());
		await("LED told of the refused login", () -> led().startsWith("-1"));
		JSONObject status = status();
		assertEquals("false", status.getString("connection_status"));
		// After a refused login the report has no entry for this address.
		assertEquals("Not Found provided ip_address.", status.getString("msg"));
		// Cancelled before the port changes; the second executor is stopped after the test.
		stop(mqtt);

		// Port 1885 must be free so that the connection fails.
		assertFalse(MqttTestBroker.listening(1885));
		updateBroker("port_number", 1885);
		tag("DOWN_FLOW", 5);
		addJsonBuilder("down-a", "1", new JSONObject().put("unit_id", "U").put("asset_id", "A").put("f", "DOWN_FLOW"));
		addJsonBuilder("down-b", "1", new JSONObject().put("unit_id", "U").put("asset_id", "B").put("f", "DOWN_FLOW"));
		clearLed();
		start(new MqttExecutor());
		await("LED told of the missing broker", () -> led().startsWith("-1"));
		start(new JSONBuilderExecutor());
		// With no broker to reach, both builders' payloads go to the store-and-forward table.
		await("both entries stored", () -> stored().length() >= 2);
		// new JSONObject would throw on an array, so parsing the first row as an object shows that
		// the entries are stored one by one.
		JSONObject first = new JSONObject(stored().getJSONObject(0).getString("data_string"));
		assertNotNull(first.getJSONObject("read_ver").getString("asset_id"), "single entries are kept one by one");
	}
}
