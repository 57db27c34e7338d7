/*
 * Runs command settings through ConfigQueries: it clears row id 1, adds a row as an engineer,
 * reads it back as an operator and through CommandDbOperations, and checks that the raw column is
 * not plain text. A viewer's read and an operator's add must both get a message starting with
 * "Access denied".
 */
package com.syvonia.wp500.query_sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.commandSettings.Command;
import com.syvonia.wp500.commandSettings.CommandDbOperations;

import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CommandSettingsTest {

	/**
	 * Every request targets row id 1, so delete, add and get all act on the same row.
	 */
	private static JSONObject request(String operation) {
		return new JSONObject().put("protocol_type", "command").put("operation_type", operation).put("id", "1");
	}

	@Test
	void commandSettingsAreStoredEncryptedAndReadBackByRole() throws Exception {
		ConfigQueries queries = ConfigQueries.getInstance();
		// Deleting first means the add starts without a row id 1, whatever earlier tests left.
		queries.sortQueryUingProtocol(request("delete_query"), "tester", "admin");

		JSONObject add = request("add_query").put("unit_id", "U1").put("asset_id", "A1").put("broker_type", "mqtt")
				.put("broker_ip", "127.0.0.1").put("intrval", "5").put("command_tag", new JSONArray().put("Price"))
				.put("command_status", "enable");
		assertEquals("success", queries.sortQueryUingProtocol(add, "tester", "engineer").getString("status"));

		JSONObject stored = queries.sortQueryUingProtocol(request("get_query"), "tester", "operator")
				.getJSONObject("result");
		assertEquals("U1", stored.getString("unit_id"));
		// The interval was sent as the string "5" and reads back as the number 5.
		assertEquals(5, stored.getInt("intrval"));
		// command_tag comes back as JSON text, not as an array.
		assertEquals("[\"Price\"]", stored.getString("command_tag"));

		// Takes the first row, which is the one added above since id 1 was cleared first.
		Command runtime = CommandDbOperations.getInstance().getAllCommandData().get(0);
		assertEquals("127.0.0.1", runtime.getBroker_ip());
		assertEquals("Price", runtime.getCommand_tag().getString(0));

		try (Connection connection = SQLiteConnector.getConnection();
				ResultSet row = connection.createStatement().executeQuery("SELECT unit_id FROM command")) {
			row.next();
			// Only checks that the plain value U1 does not appear in the stored text.
			assertFalse(row.getString(1).contains("U1"), "values are stored encrypted");
		}

		assertTrue(queries.sortQueryUingProtocol(request("get_query"), "tester", "viewer").getString("msg")
				.startsWith("Access denied"));
		assertTrue(queries.sortQueryUingProtocol(add, "tester", "operator").getString("msg").startsWith("Access denied"));
	}
}
