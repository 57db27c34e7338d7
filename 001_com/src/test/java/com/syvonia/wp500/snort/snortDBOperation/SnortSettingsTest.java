/*
 * Checks the SnortSettings threat views against rows inserted straight into active_threat and
 * threat_logs. It covers acknowledging, listing, counting, date-range and per-day queries, removal
 * of old logs, and fail replies. Before each test createTableSnort is called, leftovers with the
 * three test ids are removed, and two active threats plus one old log row are inserted. The same
 * removal runs after each test.
 */
package com.syvonia.wp500.snort.snortDBOperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.sql_lite_db.FileIntegrityAndSnortDBConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The threat views over active_threat and threat_logs, on rows of this test dated in 2100
 * (and one log row of 2001 for the clean-up).
 */
class SnortSettingsTest {

	/**
	 * HIGH is inserted with priority 1 and MEDIUM with priority 2 into active_threat; OLD goes
	 * into threat_logs dated 2001.
	 */
	private static final String HIGH = "1:2999101:1", MEDIUM = "1:2999102:1", OLD = "1:2999103:1";
	private final SnortSettings snort = SnortSettings.getInstance();

	@BeforeEach
	void rows() throws Exception {
		snort.createTableSnort();
		// Running the removal first means rows left by an aborted run cannot clash with the
		// inserts.
		cleanUp();
		insert("active_threat", HIGH, "2100-01-01 10:00:00", "1");
		insert("active_threat", MEDIUM, "2100-01-02 11:00:00", "2");
		insert("threat_logs", OLD, "2001-01-01 10:00:00", "3");
	}

	@AfterEach
	void cleanUp() throws Exception {
		try (Connection c = FileIntegrityAndSnortDBConnector.getConnection()) {
			for (String table : new String[] { "active_threat", "threat_logs" }) {
				// The table name comes only from the fixed array above, and the three ids are
				// bound as parameters.
				PreparedStatement del = c.prepareStatement("DELETE FROM " + table + " WHERE threat_id IN (?, ?, ?)");
				del.setString(1, HIGH);
				del.setString(2, MEDIUM);
				del.setString(3, OLD);
				del.executeUpdate();
			}
		}
	}

	@Test
	void acknowledgedThreatMovesToLogsAndViewsCountIt() throws Exception {
		// threats_ids is given as a JSON array here, and as the text of a JSON array in the other
		// test.
		JSONObject ack = snort.acknowlegeThreats(new JSONObject().put("threats_ids", new JSONArray().put(HIGH))
				.put("ack_at", "2100-01-03 09:00:00").put("ack_by", "admin"), "admin");
		assertEquals("success", ack.getString("status"));
		assertFalse(ids(snort.getAllActiveThreatsList("admin")).contains(HIGH));
		JSONObject logged = find(snort.getAllThreatLogs("admin").getJSONArray("data"), HIGH);
		assertEquals("admin", logged.getString("ack_by"));
		assertEquals("2100-01-03 09:00:00", logged.getString("ack_at"));
		// The logged row keeps the inserted fields. srcPort, inserted as the text 51234, comes
		// back under src_port as a number.
		assertEquals(51234, logged.getInt("src_port"));
		assertEquals("Attempted Information Leak", logged.getString("classification"));

		// The latest view puts the newest first. After HIGH is acknowledged, MEDIUM, dated
		// 2100-01-02, heads it, and this view uses camelCase keys such as destPort.
		JSONObject latest = snort.getLatestFiveActiveThreats("admin").getJSONArray("data").getJSONObject(0);
		assertEquals(MEDIUM, latest.getString("threat_id"));
		assertEquals(22, latest.getInt("destPort"));

		JSONObject count = snort.getThreatsCount("admin");
		// last_update is expected to be the newest active timestamp, MEDIUM's 2100-01-02 11:00:00.
		assertEquals(count.getInt("active_threats_count") + count.getInt("threats_log_count"), count.getInt("total_count"));
		assertEquals("2100-01-02 11:00:00", count.getString("last_update"));
		assertEquals("success", count.getString("status_service"));

		JSONObject range = new JSONObject().put("start_time", "2100-01-01 00:00:00").put("end_time", "2100-01-02 23:59:59");
		// Each range query reads only its own table: MEDIUM is still active, while HIGH is now in
		// the logs.
		assertEquals("[" + MEDIUM + "]", ids(snort.getThreatsDataBetweenTowDates(new JSONObject(range.toString())
				.put("threats_type", "active_threat"), "admin")).toString());
		assertEquals("[" + HIGH + "]", ids(snort.getThreatsDataBetweenTowDates(new JSONObject(range.toString())
				.put("threats_type", "threat_logs"), "admin")).toString());

		// The end time is midnight of 2100-01-02, yet MEDIUM at 11:00 that day is counted, so
		// whole days are expected to be counted up to the end date.
		JSONObject days = new JSONObject().put("start_time", "2100-01-01 00:00:00").put("end_time", "2100-01-02 00:00:00");
		assertEquals("{\"2100-01-01\":1,\"2100-01-02\":1}",
				snort.countThreatsPerDayForBothTable(days, "admin").getJSONObject("data").toString());
		JSONObject priorities = snort.countThreatsPriorityPerDayForBothTable(days, "admin").getJSONObject("data");
		// Priority counts are keyed by day and then by priority text, with zero for a priority
		// absent that day: 2100-01-01 holds only HIGH, so 1 counts one and 2 counts zero.
		assertEquals(1, priorities.getJSONObject("2100-01-01").getInt("1"));
		assertEquals(0, priorities.getJSONObject("2100-01-01").getInt("2"));
		assertEquals(1, priorities.getJSONObject("2100-01-02").getInt("2"));

		// OLD, dated 2001, must be removed, while HIGH, dated 2100 and logged through the
		// acknowledgement, stays.
		snort.cleanOldThreatLogs();
		List<String> logs = ids(snort.getAllThreatLogs("admin"));
		assertTrue(logs.contains(HIGH) && !logs.contains(OLD), logs.toString());
	}

	@Test
	void stoppedServiceAndBadRequestsAnswerFail() throws Exception {
		// With the service stopped, getThreatsCount must report status_service fail; the service
		// is started again in finally.
		new ProcessBuilder("systemctl", "stop", "snort_wp500.service").start().waitFor();
		try {
			assertEquals("fail", snort.getThreatsCount("admin").getString("status_service"));
		} finally {
			new ProcessBuilder("systemctl", "start", "snort_wp500.service").start().waitFor();
		}
		JSONObject unknownType = snort.getThreatsDataBetweenTowDates(new JSONObject().put("threats_type", "other")
				.put("start_time", "2100-01-01 00:00:00").put("end_time", "2100-01-02 00:00:00"), "admin");
		assertEquals("fail", unknownType.getString("status"));
		JSONObject noEnd = new JSONObject().put("start_time", "2100-01-01 00:00:00");
		assertEquals("fail", snort.getThreatsDataBetweenTowDates(new JSONObject(noEnd.toString())
				.put("threats_type", "active_threat"), "admin").getString("status"));
		assertEquals("fail", snort.countThreatsPerDayForBothTable(noEnd, "admin").getString("status"));
		assertEquals("fail", snort.countThreatsPriorityPerDayForBothTable(noEnd, "admin").getString("status"));

		// One id is unknown, so the reply is fail, yet the known MEDIUM is expected to have moved
		// to the logs anyway.
		JSONObject partly = snort.acknowlegeThreats(new JSONObject().put("threats_ids", "[\"1:0:0\", \"" + MEDIUM + "\"]")
				.put("ack_at", "2100-01-03 09:00:00").put("ack_by", "admin"), "admin");
		assertEquals("fail", partly.getString("status"), "1:0:0 is not an active threat");
		assertTrue(ids(snort.getAllThreatLogs("admin")).contains(MEDIUM));
	}

	/**
	 * Every column except the id, time and priority is fixed, matching the values the tests
	 * assert.
	 */
	private static void insert(String table, String id, String time, String priority) throws Exception {
		try (Connection c = FileIntegrityAndSnortDBConnector.getConnection(); PreparedStatement ins = c.prepareStatement(
				"INSERT INTO " + table + " (threat_id, timeStamp, priority, alertMessage, protocolType, srcIp, srcPort, "
						+ "destIp, destPort, ack_at, ack_by, classification) VALUES (?, ?, ?, 'ET SCAN test', 'TCP', "
						+ "'10.0.0.5', '51234', '10.0.0.1', '22', '', '', 'Attempted Information Leak')")) {
			ins.setString(1, id);
			ins.setString(2, time);
			ins.setString(3, priority);
			ins.executeUpdate();
		}
	}

	private static List<String> ids(JSONObject reply) {
		// Fails with the full reply as its message unless status is success, and only then
		// collects the threat ids from data.
		assertEquals("success", reply.getString("status"), reply.toString());
		List<String> ids = new ArrayList<>();
		JSONArray data = reply.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			ids.add(data.getJSONObject(i).getString("threat_id"));
		}
		return ids;
	}

	private static JSONObject find(JSONArray data, String id) {
		for (int i = 0; i < data.length(); i++) {
			if (id.equals(data.getJSONObject(i).getString("threat_id"))) {
				return data.getJSONObject(i);
			}
		}
		// A missing id fails the test and shows the whole data array.
		throw new AssertionError(id + " not in " + data);
	}
}
