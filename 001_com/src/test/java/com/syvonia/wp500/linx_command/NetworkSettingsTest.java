/*
 * Checks that settings written through FileReaderUtil, LinuxCommad and ServerXmlModifier reach
 * config.ini, the config_setting row with id 1 and Tomcat's server.xml. The settings covered are
 * LAN ports, NTP, services and the web server address. Bad addresses must be refused without
 * writing anything. Before each test, both files and every column of that row after the first are
 * saved; after each test they are written back, so the tests can change live settings.
 */
package com.syvonia.wp500.linx_command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.ssl_certificate_manager.ServerXmlModifier;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Network settings with the ifconfig and systemctl stand-ins first on PATH. */
class NetworkSettingsTest {

	/**
	 * The config.ini path is taken from FileReaderUtil, so the test reads the same file the code
	 * writes.
	 */
	private static final Path CONFIG = Path.of(FileReaderUtil.CONFIG_PATH);
	private static final Path SERVER_XML = Path.of("/opt/apache-tomcat-9.0.85/conf/server.xml");
	private final FileReaderUtil util = FileReaderUtil.getInstance();
	private String config, serverXml;
	private JSONObject row;

	@BeforeEach
	void keep() throws Exception {
		config = Files.readString(CONFIG);
		serverXml = Files.readString(SERVER_XML);
		row = new JSONObject();
		// Snapshots the row as strings keyed by column name, starting at column 2, so the restore
		// never touches column 1.
		try (Connection c = SQLiteConnector.getConnection(); Statement s = c.createStatement();
				ResultSet r = s.executeQuery("SELECT * FROM config_setting WHERE id = 1")) {
			// The row with id 1 must exist; without it, reading the columns throws.
			r.next();
			for (int i = 2; i <= r.getMetaData().getColumnCount(); i++) {
				row.put(r.getMetaData().getColumnName(i), r.getString(i));
			}
		}
	}

	@AfterEach
	void restore() throws Exception {
		Files.writeString(CONFIG, config);
		Files.writeString(SERVER_XML, serverXml);
		try (Connection c = SQLiteConnector.getConnection()) {
			for (String column : row.keySet()) {
				// Column names come from the database's own metadata. Each saved value is written
				// back as a string.
				var update = c.prepareStatement("UPDATE config_setting SET " + column + " = ? WHERE id = 1");
				update.setString(1, row.getString(column));
				update.executeUpdate();
			}
		}
	}

	private static String stored(String column) throws Exception {
		try (Connection c = SQLiteConnector.getConnection(); Statement s = c.createStatement();
				ResultSet r = s.executeQuery("SELECT " + column + " FROM config_setting WHERE id = 1")) {
			// Returns null when the row is missing.
			return r.next() ? r.getString(1) : null;
		}
	}

	@Test
	void lanNtpAndServiceSettingsReachConfigIniAndDb() throws Exception {
		// Each triple is the lan_type, the key to set and its value. Every request also sets that
		// type's dhcp key to 0 and its subnet to 255.255.0.0.
		String[][] updates = { { "lan1", "lan1_ipaddr", "10.20.30.40" }, { "lan2", "lan2_ipaddr", "10.20.40.40" },
				{ "ntp", "ntp_server1", "127.0.0.1" }, { "general", "enable_ftp", "1" }, { "snort", "snort_mode", "1" },
				{ "redundancy_setting", "partner_ip", "127.0.0.2" } };
		for (String[] u : updates) {
			JSONObject json = new JSONObject().put("lan_type", u[0]).put(u[1], u[2]).put(u[0] + "_dhcp", "0")
					.put(u[0] + "_subnet", "255.255.0.0");
			assertEquals("success", util.UpdateLanConfiguration(json, "tester").getString("status"), u[0]);
			assertTrue(Files.readString(CONFIG).matches("(?s).*\\b" + u[1] + " *= *" + u[2] + "\\b.*"), u[1]);
			assertEquals(u[2], stored(u[1]), u[1]);
		}
		// eth_type 1 returns eth1 keys, which must reflect the lan1 settings made above.
		JSONObject dhcp = util.getDhcpSettingIp(new JSONObject().put("eth_type", 1), "tester");
		assertEquals("10.20.30.40", dhcp.getString("eth1_ipaddr"), "ifconfig shows the port's address");
		assertEquals("255.255.0.0", dhcp.getString("eth1_subnet"));
		assertEquals("0", dhcp.getString("eth1_dhcp"), "the port's DHCP mode from config.ini");

		JSONObject lan0 = new JSONObject().put("lan_type", "lan0").put("lan0_dhcp", "0").put("lan0_ipaddr", "10.9.8.7")
				.put("lan0_subnet", "255.255.255.0").put("lan0_ip_bind", "1");
		// A lan0 change answers with a message naming the new address.
		assertTrue(util.UpdateLanConfiguration(lan0, "tester").getString("msg").contains("10.9.8.7"));
		JSONObject shown = util.getEthernetDetails1(new JSONObject(), "tester");
		assertEquals("10.9.8.7", shown.getJSONObject("lan0").getString("lan0_ipaddr"));
		assertEquals("1", shown.getJSONObject("lan0").getString("lan0_ip_bind"));
		// With lan0_ip_bind set to 1, the web server reports lan0 as its bound LAN.
		assertEquals("lan0", ServerXmlModifier.getInstance().getWebServerIp().getString("lan_type"));
		// This call writes the lan0 values into config.ini, checked by the two matches below.
		LinuxCommad.getInstance().changeIPAddressOfLAN(new JSONObject().put("lan0_dhcp", "1").put("lan0_ipaddr", "10.9.8.6"));
		String lan = Files.readString(CONFIG);
		assertTrue(lan.matches("(?s).*\\blan0_dhcp *= *1\\b.*"), "lan0_dhcp");
		assertTrue(lan.matches("(?s).*\\blan0_ipaddr *= *10.9.8.6\\b.*"), "lan0_ipaddr");

		assertEquals("success", ServerXmlModifier.getInstance().setIpToXml(new JSONObject().put("lan_type", "Any"))
				.getString("status"));
		assertTrue(Files.readString(SERVER_XML).contains("address=\"0.0.0.0\""));
		assertEquals("Any", ServerXmlModifier.getInstance().getWebServerIp().getString("lan_type"));
	}

	@Test
	void badAddressesAreRefusedAndUnknownPortsFail() throws Exception {
		JSONObject badIp = new JSONObject().put("lan_type", "lan2").put("lan2_ipaddr", "300.1.1.1").put("lan2_subnet",
				"255.255.255.0");
		JSONObject refused = util.UpdateLanConfiguration(badIp, "tester");
		// 300 is outside the 0–255 octet range, so the address is refused with a message naming
		// the port.
		assertEquals("Invalid IP address format for lan2", refused.getString("msg"));
		assertEquals("fail", refused.getString("status"));
		JSONObject badMask = new JSONObject().put("lan_type", "lan2").put("lan2_ipaddr", "10.1.1.1").put("lan2_subnet",
				"255.0.255.0");
		assertEquals("Invalid subnet mask format for lan2", util.UpdateLanConfiguration(badMask, "tester").getString("msg"));
		// config.ini still equals the snapshot from keep, so neither refused request wrote to it.
		assertEquals(config, Files.readString(CONFIG), "nothing written");
		// eth_type 7 names no port, so the request fails.
		assertEquals("fail", util.getDhcpSettingIp(new JSONObject().put("eth_type", 7), "tester").getString("status"));
	}
}
