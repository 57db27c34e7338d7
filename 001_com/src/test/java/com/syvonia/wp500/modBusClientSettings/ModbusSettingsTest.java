/*
 * Saves, updates, lists and removes Modbus client settings and their register queries, and reads
 * register values through the debug query. Both operation classes take a JSON request and answer
 * with a status, so status() routes each request by whether its operation name contains "Query".
 * Rows under the two device names used are removed after each test, the queries one id at a time
 * until myQuery finds none, so a failed run cannot make the next insert fail as a duplicate. The
 * second test pins the refused values: name length, IPv4 form, port range, duplicate devices,
 * unknown ids and register input.
 */
package com.syvonia.wp500.modBusClientSettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Modbus client and query settings and the debug view. */
class ModbusSettingsTest {
	private static final String DEVICE = "c9.meter";
	/**
	 * 21 characters long; inserting a client under this name must fail, while the 8-character
	 * DEVICE is accepted.
	 */
	private static final String LONG_NAME = "c9.name-of-21-chars.x";
	private final ModbusClientsDbOperation clients = ModbusClientsDbOperation.getInstance();
	private final ModbusQueriessDbOperation queries = ModbusQueriessDbOperation.getInstance();

	private static JSONObject client(String operation, String device, String ip, String port, String status) {
		return new JSONObject().put("operation_type", operation).put("device_name", device).put("hostIp", ip)
				.put("portNo", port).put("status", status);
	}

	/**
	 * Builds a query of 4 holding registers read as non-swapped floats; the start address is a
	 * string so a non-numeric value can be sent.
	 */
	private static JSONObject query(String operation, String start) {
		return new JSONObject().put("operation_type", operation).put("device_name", DEVICE).put("queries_name", "q1")
				.put("slave_id", "1").put("function_code", "read_holding_registers").put("data_type", "non_swap_float")
				.put("start_address", start).put("no_of_register", "4").put("status", "enable");
	}

	/**
	 * Returns the first query row of DEVICE in the full list, or null when there is none.
	 */
	private JSONObject myQuery() {
		JSONArray all = queries.sortQueryDbOperation(new JSONObject().put("operation_type", "get_modbusQuery_data"))
				.getJSONArray("resultArray");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("device_name").equals(DEVICE)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	@AfterEach
	void removeRows() {
		clients.sortQueryDbOperation(client("delete_modbusClient_data", DEVICE, "", "", ""));
		clients.sortQueryDbOperation(client("delete_modbusClient_data", LONG_NAME, "", "", ""));
		// Deletes one row per pass and reads the list again, stopping when no row of DEVICE is
		// left.
		for (JSONObject row = myQuery(); row != null; row = myQuery()) {
			queries.sortQueryDbOperation(new JSONObject().put("operation_type", "delete_modbusQuery_data").put("id", row.getInt("id")));
		}
	}

	private String status(JSONObject request) {
		// Operations whose name contains "Query" go to the query class, all others to the client
		// class.
		JSONObject reply = request.getString("operation_type").contains("Query") ? queries.sortQueryDbOperation(request)
				: clients.sortQueryDbOperation(request);
		return reply.getString("status");
	}

	@Test
	void clientAndQuerySettingsAreSavedListedAndRemoved() {
		assertEquals("success", status(client("insert_modbusClient_data", DEVICE, "127.0.0.1", "502", "enable")));
		assertEquals("success", status(client("update_modbusClient_data", DEVICE, "127.0.0.2", "1502", "disable")));
		JSONObject byDevice = clients.sortQueryDbOperation(client("get_modbus_clients_data_by_device", DEVICE, "", "", ""));
		// This reply holds its result under "Status" with a capital S, unlike the other replies.
		assertEquals("success", byDevice.getString("Status"));
		assertEquals("127.0.0.2:1502 disable",
				byDevice.getString("hostIp") + ":" + byDevice.getString("portNo") + " " + byDevice.getString("status"));
		assertTrue(clients.sortQueryDbOperation(new JSONObject().put("operation_type", "get_modbusClient_data"))
				.getJSONArray("dataArray").toString().contains("\"device_name\":\"" + DEVICE + "\""));
		assertTrue(clients.sortQueryDbOperation(new JSONObject().put("operation_type", "get_device_list"))
				.getJSONArray("resultArray").toList().contains(DEVICE));

		assertEquals("success", status(query("insert_modbusQuery_data", "11")));
		int id = myQuery().getInt("id");
		assertEquals("success", status(query("update_modbusQuery_data", "21").put("id", id)));
		assertEquals("21", myQuery().getString("start_address"));
		JSONObject debug = queries.sortQueryDbOperation(query("get_modbusDebugQuery_data", "21"));
		assertEquals("success", debug.getString("status"));
		// Four registers read as floats give two values, each two registers wide: addresses 21 and
		// 23, both 0 here.
		assertEquals("[{\"address\":21,\"value\":0},{\"address\":23,\"value\":0}]",
				debug.getJSONArray("register_values").toString());

		assertEquals("success", status(new JSONObject().put("operation_type", "delete_modbusQuery_data").put("id", id)));
		assertEquals("success", status(client("delete_modbusClient_data", DEVICE, "", "", "")));
		assertEquals("fail", clients.sortQueryDbOperation(client("get_modbus_clients_data_by_device", DEVICE, "", "", ""))
				.getString("Status"));
	}

	@Test
	void settingsChecksRefuseBadValues() {
		// Refused inserts: a name too long, an octet over 255, only three octets, port 0 and port
		// 65536; an update of a device not yet saved also fails, while port 65535 is accepted.
		assertEquals("fail", status(client("insert_modbusClient_data", LONG_NAME, "127.0.0.1", "502", "enable")));
		assertEquals("fail", status(client("insert_modbusClient_data", DEVICE, "256.0.0.1", "502", "enable")));
		assertEquals("fail", status(client("insert_modbusClient_data", DEVICE, "127.0.0", "502", "enable")));
		assertEquals("fail", status(client("insert_modbusClient_data", DEVICE, "127.0.0.1", "0", "enable")));
		assertEquals("fail", status(client("insert_modbusClient_data", DEVICE, "127.0.0.1", "65536", "enable")));
		assertEquals("fail", status(client("update_modbusClient_data", DEVICE, "127.0.0.1", "502", "enable")));
		assertEquals("success", status(client("insert_modbusClient_data", DEVICE, "127.0.0.1", "65535", "enable")));
		// A second insert for the same device is refused.
		assertEquals("fail", status(client("insert_modbusClient_data", DEVICE, "127.0.0.1", "502", "enable")));
		assertEquals("fail", status(client("update_modbusClient_data", DEVICE, "1.2.3.4.5", "502", "enable")));
		assertEquals("fail", status(client("update_modbusClient_data", DEVICE, "127.0.0.1", "65536", "enable")));
		// An update with an empty status is refused.
		assertEquals("fail", status(client("update_modbusClient_data", DEVICE, "127.0.0.1", "502", "")));
		assertEquals("fail", status(client("delete_modbusClient_data", "c9.none", "", "", "")));

		// Id -1 matches no row, so update and delete fail; the debug read refuses 70000 registers
		// and a non-numeric start address.
		assertEquals("fail", status(query("update_modbusQuery_data", "1").put("id", -1)));
		assertEquals("fail", status(new JSONObject().put("operation_type", "delete_modbusQuery_data").put("id", -1)));
		assertEquals("fail", status(query("get_modbusDebugQuery_data", "1").put("no_of_register", "70000")));
		assertEquals("fail", status(query("get_modbusDebugQuery_data", "one")));
		// An unknown operation returns an empty object, not a fail status.
		assertEquals("{}", clients.sortQueryDbOperation(new JSONObject().put("operation_type", "drop_all")).toString());
	}
}
