package com.syvonia.wp500.query_sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.DeviceTestSupport;
import com.syvonia.wp500.IptablesSetting.IptableSettingsOperations;
import com.syvonia.wp500.IptablesSetting.IptablesManager;
import com.syvonia.wp500.linx_command.FileReaderUtil;
import com.syvonia.wp500.linx_command.LinuxCommad;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Firewall settings with the iptables stand-in first on PATH; its rule table is read back through the code. */
class FirewallTest {

	private static final Path[] FILES = { Path.of("/var/lib/wp500-device/iptables.json"),
			Path.of(IptablesManager.RULES_PATH), Path.of(IptablesManager.SAVE_PATH) };
	private Map<Path, byte[]> saved;
	private final ConfigTraficRule rules = ConfigTraficRule.getInstance();

	@BeforeEach
	void clean() throws Exception {
		saved = DeviceTestSupport.save(FILES);
		for (Path p : FILES) {
			Files.deleteIfExists(p);
		}
		// Runs after the files are deleted so that the lan0 general setting is gone too.
		general("delete", "lan0", "admin");
	}

	@AfterEach
	void restore() throws Exception {
		general("delete", "lan0", "admin");
		DeviceTestSupport.putBack(saved);
	}

	/**
	 * Every rule is on lan0 with action accept; its name picks it out for update and delete.
	 */
	private JSONObject rule(String op, String name, String protocol, String toPort) {
		JSONObject json = new JSONObject().put("operation_type", op).put("name", name).put("iface", "lan0")
				.put("protocol", protocol).put("toPort", toPort).put("action", "accept");
		return rules.sortQueryUingTraficRule(json, "tester");
	}

	private JSONObject general(String op, String iface, String role) {
		JSONObject json = new JSONObject().put("operation_type", op).put("interface", iface).put("input", "DROP")
				.put("rule_drop", "1");
		return rules.sortQueryUingTraficRuleByGenralSetting(json, "tester", role);
	}

	private static JSONArray table() {
		// The result is a JSON array serialized as a string, so it is parsed again here.
		return new JSONArray(LinuxCommad.getInstance().getListOfFirewallSettigs(new JSONObject()).getString("result"));
	}

	@Test
	void rulesAndGeneralSettingsReachIptables() throws Exception {
		assertEquals("success", rule("add_ip", "web", "tcp", "80").getString("status"));
		assertEquals("success", rule("add_ip", "tmp rule", "udp", "161").getString("status"));
		// The rule is found by name, and its port changes from 80 to 8080.
		assertEquals("success", rule("update_ip", "web", "tcp", "8080").getString("status"));
		assertEquals("success", rule("delete_ip", "tmp rule", "", "").getString("status"));
		JSONArray listed = rules.getALLDataOFFirewallSettings("tester").getJSONArray("ip_tables");
		// After "tmp rule" is deleted, only the web rule is listed.
		assertEquals(1, listed.length());
		assertEquals("8080", listed.getJSONObject(0).getString("toPort"));

		assertEquals("success", general("add", "lan0", "engineer").getString("status"));
		assertEquals("DROP", general("get", "lan0", "operator").getString("input"));
		assertEquals("success", rules.sortQueryUingTraficRule(new JSONObject().put("operation_type", "apply_command"), "tester")
				.getString("status"));
		JSONArray table = table();
		assertEquals(3, table.length()); // INVALID drop, web, lan0 catch-all
		assertEquals("8080", table.getJSONObject(1).getString("port"));
		assertTrue(Files.readString(Path.of(IptablesManager.SAVE_PATH)).contains("--comment \"web\" -j ACCEPT"));

		LinuxCommad linux = LinuxCommad.getInstance();
		JSONObject add = new JSONObject().put("port_num", 502).put("protocol", "tcp").put("ip_address", "");
		assertEquals("success", linux.addFirewallSettings(add, "tester").getString("status"));
		// The added rule comes after the three rules written by apply_command, at index 3.
		assertEquals("502", table().getJSONObject(3).getString("port"));
		assertEquals("success", general("apply", "lan0", "admin").getString("status"));
		assertEquals(4, table().length(), "apply replaces its own rules and keeps others");
		assertTrue(FileReaderUtil.getInstance().fetchFirewallSettings(new JSONObject()).toString().contains("lan0"));
		assertTrue(linux.getListOfFirewallSettingsOfIPTables().getString("result").contains("\"destination\":\"anywhere\",\"extra\":\"tcp dpt:8080 /* web */\""));
		assertEquals("success", linux.deleteOneFirewallSettings(new JSONObject().put("chain_num", 1), "tester")
				.getString("status"));
		assertEquals("8080", table().getJSONObject(1).getString("port"), "the kept rule 1 was deleted");

		IptableSettingsOperations basic = IptableSettingsOperations.getInstnce();
		JSONObject setting = new JSONObject().put("direction", "in").put("lan_type", "lan0").put("protocol", "tcp")
				.put("to_port", "60502").put("action", "ACCEPT").put("comment", "firewall test");
		// The insert reports "Success" with a capital S, unlike the other operations.
		assertEquals("Success", basic.insertIptableSetting(setting).getString("status"));
		// Stays -1 if no row has port 60502; the row is looked up by port since the insert's reply
		// is not used for the id.
		int id = -1;
		for (Object o : basic.getAllIptableSettings("tester").getJSONArray("data")) {
			if (((JSONObject) o).getString("to_port").equals("60502")) {
				id = ((JSONObject) o).getInt("id");
			}
		}
		// Updates take a data array of id and action pairs, here one pair changing the row to
		// DROP.
		JSONObject change = new JSONObject().put("data", new JSONArray().put(new JSONObject().put("id", id).put("action", "DROP")));
		assertEquals("success", basic.updateIptableCommands(change, "tester").getString("status"));
		assertEquals("DROP", basic.getIptableSettingById(id).getString("action"));
		assertEquals("Success", basic.deleteIptableSetting(id).getString("status"));
	}

	@Test
	void refusedRulesAndSettingsReportFail() throws Exception {
		assertEquals("fail", rule("add_ip", "", "tcp", "80").getString("status"));
		// Protocol "all" is accepted when the rule is stored.
		assertEquals("success", rule("add_ip", "snmp", "all", "161").getString("status"));
		// Second add with the same name; the protocol differs but is not what is checked.
		assertEquals("fail", rule("add_ip", "snmp", "udp", "161").getString("status"), "names are unique");
		// Applying fails because of the snmp rule added above with protocol all and a port.
		assertEquals("fail", rules.sortQueryUingTraficRule(new JSONObject().put("operation_type", "apply_command"), "tester")
				.getString("status"), "iptables refuses --dport without -p tcp|udp");
		assertEquals("fail", rule("delete_ip", "nope", "", "").getString("status"));
		// Position 99 does not exist in the table, so the delete fails.
		assertEquals("fail", LinuxCommad.getInstance().deleteOneFirewallSettings(new JSONObject().put("chain_num", 99), "t")
				.getString("status"));

		assertTrue(general("add", "lan1", "operator").getString("msg").startsWith("Access denied"));
		assertTrue(general("get", "lan1", "viewer").getString("msg").startsWith("Access denied"));
		assertEquals("Invalid interface specified.", general("add", "lan9", "admin").getString("msg"));
		// The first add creates the lan1 setting, so the second one updates it and gets the update
		// message.
		general("add", "lan1", "admin");
		assertEquals("General setting updated successfully.", general("add", "lan1", "admin").getString("msg"));
		try (Connection c = SQLiteConnector.getConnection();
				ResultSet row = c.createStatement().executeQuery("SELECT id FROM general_setting")) {
			assertTrue(row.next());
			// The lan1 setting has id 2 in general_setting, and the query checks only the first
			// row.
			assertEquals(2, row.getInt(1), "lan1 is kept under id 2");
		}
	}
}
