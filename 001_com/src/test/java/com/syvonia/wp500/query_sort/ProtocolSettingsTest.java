/*
 * Drives the mqtt, json_builder, dispenser and alarm settings handlers through
 * ConfigQueries.sortQueryUingProtocol and checks each reply's status or message and the rows read
 * back. Every request goes through call, which stamps protocol, operation and user onto a copy of
 * the body and passes a role. find then picks one stored row out of a get_query result by a single
 * key. Tests that add rows key them by their own loopback address, name or serial number and
 * delete them again. The role test checks both the refusal messages and that a refused add stores
 * nothing.
 */
package com.syvonia.wp500.query_sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.jsonBuilderSettings.JsonBuilder_operation;
import com.syvonia.wp500.protocol.startan.Tag;
import com.syvonia.wp500.services.Service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The mqtt, json_builder, dispenser and alarm settings through ConfigQueries.sortQueryUingProtocol.
 */
class ProtocolSettingsTest {

	private final ConfigQueries queries = ConfigQueries.getInstance();

	/**
	 * The body is copied through its JSON text before protocol_type, operation_type and user are
	 * added, so the caller's object stays unchanged and can be sent again. The role test relies on
	 * this when it sends the same broker row to every protocol and operation.
	 */
	private JSONObject call(String protocol, String operation, String role, JSONObject body) {
		return queries.sortQueryUingProtocol(new JSONObject(body.toString()).put("protocol_type", protocol)
				.put("operation_type", operation).put("user", "tester"), "tester", role);
	}

	/**
	 * Linear search over the result rows. optString gives an empty string for a missing key, so a
	 * row without the key never matches a non-empty value. A null return means no row matched,
	 * which the tests assert after deletes and refused adds.
	 */
	private static JSONObject find(JSONArray rows, String key, String value) {
		for (int i = 0; i < rows.length(); i++) {
			if (value.equals(rows.getJSONObject(i).optString(key))) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	static JSONObject mqttRow(String ip) {
		return new JSONObject().put("broker_ip_address", ip).put("port_number", 1883).put("username", "wp500")
				.put("password", "wp500pass").put("subscribe_topic", "set/sub").put("publish_topic", "set/pub")
				.put("prefix", "settings-" + ip).put("file_type", "TCP").put("file_name", "").put("enable", "Enable")
				.put("publishing_format", "array").put("time_format", "IST");
	}

	@Test
	void mqttSettingsAndCertificateListAreStoredAndReadBack() throws Exception {
		JSONObject row = mqttRow("127.0.0.21");
		assertEquals("Success", call("mqtt", "add_query", "engineer", row).getString("status"));
		// The identical row is sent again, now as admin, so the refusal can only come from the
		// stored duplicate and not from the role.
		assertEquals("fail", call("mqtt", "add_query", "admin", row).getString("status"), "prefix is unique");
		// The stored row is looked up by prefix because its id only exists once the row is stored;
		// that id then drives the update, the re-read and the delete below.
		JSONObject stored = find(call("mqtt", "get_query", "operator", new JSONObject()).getJSONArray("result"),
				"prefix", "settings-127.0.0.21");
		assertEquals(1883, stored.getInt("port_number"));
		assertEquals("wp500pass", stored.getString("password"));

		// The row is sent back exactly as it was read, id included, and then re-read by that id,
		// so the change must land on the same row.
		stored.put("publish_topic", "set/pub2").put("publishing_format", "single");
		assertEquals("Success", call("mqtt", "update_query", "admin", stored).getString("status"));
		JSONObject updated = find(call("mqtt", "get_query", "admin", new JSONObject()).getJSONArray("result"), "id",
				stored.getString("id"));
		assertEquals("set/pub2", updated.getString("publish_topic"));
		assertEquals("single", updated.getString("publishing_format"));

		// get_crt_files lists the fixed directory /usr/bin/crt_files, created here if absent; a
		// .crt and a .txt file are written so the test can check that only the .crt name is
		// listed.
		Path crt = Paths.get("/usr/bin/crt_files/settings-test.crt");
		Path other = Paths.get("/usr/bin/crt_files/settings-test.txt");
		Files.createDirectories(crt.getParent());
		Files.writeString(crt, "x");
		Files.writeString(other, "x");
		try {
			JSONArray files = call("mqtt", "get_crt_files", "operator", new JSONObject()).getJSONArray("result");
			assertTrue(files.toList().contains("settings-test.crt"));
			assertFalse(files.toList().contains("settings-test.txt"));
		} finally {
			Files.delete(crt);
			Files.delete(other);
		}

		assertEquals("Success", call("mqtt", "delete_query", "engineer", stored).getString("status"));
		assertEquals(null, find(call("mqtt", "get_query", "admin", new JSONObject()).getJSONArray("result"), "id",
				stored.getString("id")));
	}

	@Test
	void jsonBuilderSettingsBrokerIpsAndValidationWork() {
		// The json_builder entry names this broker address, and get_broker_ip is expected to list
		// it. The broker row is added first and removed in finally.
		JSONObject broker = mqttRow("127.0.0.22");
		call("mqtt", "add_query", "admin", broker);
		// For add and update the entry is sent wrapped under Data, but delete gets the bare entry.
		// json_interval goes as text and json_string as a nested object.
		JSONObject data = new JSONObject().put("json_string_name", "settings-jb").put("json_interval", "5")
				.put("broker_ip_address", "127.0.0.22").put("broker_type", "mqtt").put("publish_topic_name", "set/pub")
				.put("publishing_status", "enable").put("store_n_forward", "enable")
				.put("json_string", new JSONObject().put("unit_id", "U1").put("asset_id", "A1").put("flow", "SET_FLOW"));
		try {
			// Status casing differs between this handler's operations (success, Fail, Success),
			// and each assertion matches its own spelling exactly.
			assertEquals("success", call("json_builder", "add_query", "engineer", new JSONObject().put("Data", data))
					.getString("status"));
			assertEquals("Fail", call("json_builder", "add_query", "admin", new JSONObject().put("Data", data))
					.getString("status"), "names are unique");
			data.put("json_interval", "7");
			assertEquals("Success", call("json_builder", "update_query", "admin", new JSONObject().put("Data", data))
					.getString("status"));
			// The interval sent as the text 7 comes back as a number. json_string comes back as
			// JSON text that has to be parsed again to reach flow.
			JSONObject stored = find(call("json_builder", "get_query", "operator", new JSONObject())
					.getJSONArray("result"), "json_string_name", "settings-jb");
			assertEquals(7, stored.getInt("json_interval"));
			assertEquals("SET_FLOW", new JSONObject(stored.getString("json_string")).getString("flow"));

			assertTrue(call("json_builder", "get_broker_ip", "operator", new JSONObject()).getJSONArray("result")
					.toList().contains("127.0.0.22"));

			JsonBuilder_operation builder = JsonBuilder_operation.getInstance();
			// SET_FLOW is put into the shared Service.variableTagMap only for the validation
			// checks and removed in finally, so other tests don't see it. A text that also names
			// the unregistered SET_NONE must be refused with a message quoting that name, and text
			// that is not JSON must be refused as well.
			Service.variableTagMap.put("SET_FLOW", new Tag("SET_FLOW", 1, 0, 0, 0));
			String known = "{\"unit_id\":\"U1\",\"asset_id\":\"A1\",\"a\":[{\"f\":\"SET_FLOW\"}]}";
			assertTrue(builder.validateJsonString(new JSONObject().put("json_string", known)).getBoolean("result"));
			JSONObject missing = builder.validateJsonString(
					new JSONObject().put("json_string", "{\"unit_id\":\"U1\",\"f\":\"SET_FLOW\",\"g\":\"SET_NONE\"}"));
			assertFalse(missing.getBoolean("result"));
			assertTrue(missing.getString("msg").contains("'SET_NONE'"));
			assertFalse(builder.validateJsonString(new JSONObject().put("json_string", "{nope")).getBoolean("result"));

			assertEquals("success", call("json_builder", "delete_query", "admin", data).getString("status"));
		} finally {
			// The tag and the broker row are cleaned up even when an assertion above failed; the
			// broker is found again by its prefix because its id was never read here.
			Service.variableTagMap.remove("SET_FLOW");
			JSONObject row = find(call("mqtt", "get_query", "admin", new JSONObject()).getJSONArray("result"),
					"prefix", "settings-127.0.0.22");
			call("mqtt", "delete_query", "admin", row);
		}
	}

	@Test
	void dispenserSettingsAreStoredAndReadBack() {
		// Dispenser rows are read back by serial_number. The second add of this same row is
		// expected to be refused on the serial number and side pair, going by the message it
		// checks.
		JSONObject row = new JSONObject().put("station_name", "S1").put("serial_number", "SET-SN").put("side", "A")
				.put("trigger_tag", "T").put("trigger_value", "0").put("status", "Enable").put("start_pressesure", "SP")
				.put("end_pressure", "EP").put("tempreture", "TE").put("total", "TO").put("quantity", "Q")
				.put("unit_price", "UP").put("broker_ip_address", "127.0.0.23").put("unit_id", "U1");
		// A successful add is recognised by its message text, not by a status field.
		assertEquals("Dispenser trigger setting saved successfully.",
				call("dispenser", "add_query", "engineer", row).getString("msg"));
		assertTrue(call("dispenser", "add_query", "admin", row).getString("msg").startsWith("Serial number and side"));
		JSONObject stored = find(call("dispenser", "get_query", "operator", new JSONObject()).getJSONArray("result"),
				"serial_number", "SET-SN");
		assertEquals("UP", stored.getString("unit_price"));

		stored.put("trigger_value", "1");
		// The update sends the row as read, id included, and the re-read by that id must show
		// trigger_value 1.
		assertEquals("success", call("dispenser", "update_query", "admin", stored).getString("status"));
		assertEquals("1", find(call("dispenser", "get_query", "admin", new JSONObject()).getJSONArray("result"),
				"id", stored.getString("id")).getString("trigger_value"));

		assertEquals("success", call("dispenser", "delete_query", "admin", stored).getString("status"));
		// Deleting the already deleted row must answer fail, so delete is expected to report
		// whether a row was actually removed.
		assertEquals("fail", call("dispenser", "delete_query", "admin", stored).getString("status"));
	}

	@Test
	void alarmSettingsAreStoredAndReadBack() {
		// The alarm settings are held under id 1. A row left by an earlier run is deleted first
		// and that reply is ignored, so the add below starts from an empty state.
		JSONObject id = new JSONObject().put("id", "1");
		call("alarm", "delete_query", "admin", id);
		JSONObject row = new JSONObject().put("id", "1").put("unit_id", "U1").put("asset_id", "A1")
				.put("broker_type", "mqtt").put("broker_ip", "127.0.0.24").put("intrval", "10")
				.put("alarm_tag", new JSONArray().put("ALM1")).put("alarm_status", "enable");
		assertEquals("success", call("alarm", "add_query", "admin", row).getString("status"));
		assertEquals("fail", call("alarm", "add_query", "admin", row).getString("status"), "one row only");

		row.put("intrval", "3").put("alarm_tag", new JSONArray().put("ALM1").put("ALM2"));
		assertEquals("success", call("alarm", "update_query", "engineer", row).getString("status"));
		// get_query answers a single object, not an array. intrval comes back as a number, and the
		// alarm_tag array comes back as its JSON text.
		JSONObject stored = call("alarm", "get_query", "operator", id).getJSONObject("result");
		assertEquals(3, stored.getInt("intrval"));
		assertEquals("[\"ALM1\",\"ALM2\"]", stored.getString("alarm_tag"));

		assertEquals("success", call("alarm", "delete_query", "engineer", id).getString("status"));
		// After the delete, get_query still answers, but with an empty result object.
		assertEquals(0, call("alarm", "get_query", "admin", id).getJSONObject("result").length());
		// With no row left, update has nothing to change and must answer fail.
		assertEquals("fail", call("alarm", "update_query", "engineer", row).getString("status"), "no row to update");
	}

	@Test
	void settingsAreRefusedForRolesTheCodeRefuses() {
		JSONObject broker = mqttRow("127.0.0.25");
		// Every write operation of all four handlers is sent as operator and get_query as viewer,
		// all with the same broker row as body. The refusal must come before any use of the body's
		// fields.
		for (String protocol : new String[] { "mqtt", "json_builder", "dispenser", "alarm" }) {
			for (String operation : new String[] { "add_query", "update_query", "delete_query" }) {
				assertTrue(call(protocol, operation, "operator", broker).getString("msg").startsWith("Access denied"),
						protocol + " " + operation);
			}
			assertTrue(call(protocol, "get_query", "viewer", broker).getString("msg").startsWith("Access denied"));
		}
		assertTrue(call("mqtt", "get_crt_files", "viewer", broker).getString("msg").startsWith("Access denied"));
		// A refused request answers status fail as well as the Access denied message.
		assertEquals("fail", call("mqtt", "add_query", "operator", broker).getString("status"));
		assertTrue(call("json_builder", "get_broker_ip", "viewer", broker).getString("msg").startsWith("Access denied"));
		// alarm add is for admin only, its update and delete also for engineer
		assertTrue(call("alarm", "add_query", "engineer", broker).getString("msg").startsWith("Access denied"));
		assertEquals(null, find(call("mqtt", "get_query", "admin", new JSONObject()).getJSONArray("result"),
				"prefix", "settings-127.0.0.25"), "a refused add stores nothing");
	}
}
