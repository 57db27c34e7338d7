/*
 * Runs the Rsyslog handler against the real /etc/rsyslog.conf. Updating the forwarding address
 * rewrites the config line, reading returns it, and switching status comments the line out or back
 * in and restarts rsyslog. Restarts are counted from systemctl.log under DeviceTestSupport.STATE.
 * The config bytes, stored address and status are saved first and put back in finally, so the
 * device is left as it was.
 */
package com.syvonia.wp500.rsyslogSettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.DeviceTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RsyslogTest {

	/**
	 * keyValues must alternate key and value; the loop steps by two and reads i + 1 as the value.
	 */
	private static JSONObject call(String role, String operation, String... keyValues) {
		JSONObject request = new JSONObject().put("operation_type", operation);
		for (int i = 0; i < keyValues.length; i += 2) {
			request.put(keyValues[i], keyValues[i + 1]);
		}
		return Rsyslog.getInstance().rsyslogManger(request, "tester", role);
	}

	@Test
	void forwardingAddressIsUpdatedReadAndSwitched() throws Exception {
		Path conf = Paths.get("/etc/rsyslog.conf");
		byte[] shipped = Files.readAllBytes(conf);
		Rsyslog rsyslog = Rsyslog.getInstance();
		JSONObject stored = rsyslog.getIpAndPort();
		String status = call("admin", "get_rsyslog_status").getString("rsyslog_status");
		Path systemctl = DeviceTestSupport.STATE.resolve("systemctl.log");
		try {
			Files.writeString(conf, "# forwarding\n*.* @@127.0.0.1:514\n");
			assertEquals("success", call("admin", "update_rsyslog", "rsyslog_ip", "127.0.0.2", "rsyslog_port", "1514").getString("status"));
			assertTrue(Files.readAllLines(conf).contains("*.* @@127.0.0.2:1514"));
			JSONObject read = call("operator", "get_rsyslog");
			assertEquals("127.0.0.2", read.getString("rsyslog_ip"));
			// get_rsyslog answers the port as a number, while getIpAndPort gives it as text.
			assertEquals(1514, read.getInt("rsyslog_port"));
			assertEquals("1514", rsyslog.getIpAndPort().getString("rsyslog_port"));

			// Baseline restart count: each status switch must add exactly one restart line, so
			// disable gives restarts + 1 and enable gives restarts + 2.
			long restarts = DeviceTestSupport.lines(systemctl, "restart rsyslog");
			assertEquals("success", call("engineer", "update_rsyslog_status", "rsyslog_status", "disable").getString("status"));
			// Disabling keeps the forwarding line but prefixes it with #, and enabling removes
			// that prefix again.
			assertTrue(Files.readAllLines(conf).contains("#*.* @@127.0.0.2:1514"));
			assertEquals("DISABLE", call("operator", "get_rsyslog_status").getString("rsyslog_status"));
			assertEquals(restarts + 1, DeviceTestSupport.lines(systemctl, "restart rsyslog"), "disabling stops the forwarding");
			assertEquals("success", call("admin", "update_rsyslog_status", "rsyslog_status", "enable").getString("status"));
			assertTrue(Files.readAllLines(conf).contains("*.* @@127.0.0.2:1514"));
			assertEquals("ENABLE", call("admin", "get_rsyslog_status").getString("rsyslog_status"));
			assertEquals(restarts + 2, DeviceTestSupport.lines(systemctl, "restart rsyslog"));

			assertEquals("Invalid user role.", call("viewer", "get_rsyslog").getString("msg"));
			JSONObject denied = call("operator", "update_rsyslog", "rsyslog_ip", "127.0.0.3", "rsyslog_port", "514");
			assertEquals("Permission denied for this operation.", denied.getString("msg"));
			assertEquals("fail", denied.getString("status"));
			// A host name instead of an IP address is refused, and the config line must keep the
			// last accepted address.
			assertEquals("fail", call("admin", "update_rsyslog", "rsyslog_ip", "loghost", "rsyslog_port", "514").getString("status"));
			assertTrue(Files.readAllLines(conf).contains("*.* @@127.0.0.2:1514"));

			// a config file that cannot be read fails the update and leaves the table as it was
			Files.delete(conf);
			// A directory at the config path cannot be read as a file; the check below shows the
			// stored address stayed 127.0.0.2.
			Files.createDirectory(conf);
			assertEquals("fail", call("admin", "update_rsyslog", "rsyslog_ip", "127.0.0.3", "rsyslog_port", "514").getString("status"));
			assertEquals("127.0.0.2", rsyslog.getIpAndPort().getString("rsyslog_ip"));
		} finally {
			// deleteIfExists removes either the original file or the directory put in its place,
			// before the shipped bytes are written back.
			Files.deleteIfExists(conf);
			Files.write(conf, shipped);
			rsyslog.updateRsyslogTable(stored.optString("rsyslog_ip", null), stored.optString("rsyslog_port", null), "tester");
			// The status was read in upper case, such as ENABLE, but updateRsyslogStatus is given
			// lower case.
			rsyslog.updateRsyslogStatus(status.toLowerCase());
		}
	}
}
