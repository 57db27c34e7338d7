/*
 * Turns NTP off and on, sets a manual time and reads the time settings through FileReaderUtil,
 * checking the clock by running timedatectl status directly. The two state files listed in FILES
 * are saved before each test and written back after it, so every test starts from the same clock
 * and service state and a manual date in 2030 does not carry into later tests.
 */
package com.syvonia.wp500.linx_command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.DeviceTestSupport;
import com.syvonia.wp500.util.LiveDataOperations;

import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Time settings with the timedatectl and systemctl stand-ins first on PATH (the device clock is their state). */
class TimeSettingsTest {

	/**
	 * Saved by keep into saved before each test and written back by restore after it.
	 */
	private static final Path[] FILES = { Path.of("/var/lib/wp500-device/timedatectl"),
			Path.of("/var/lib/wp500-device/systemctl/systemd-timesyncd.service") };
	private Map<Path, byte[]> saved;
	private final FileReaderUtil util = FileReaderUtil.getInstance();

	@BeforeEach
	void keep() throws Exception {
		saved = DeviceTestSupport.save(FILES);
	}

	@AfterEach
	void restore() throws Exception {
		DeviceTestSupport.putBack(saved);
	}

	/**
	 * Returns the whole standard output of timedatectl status; readAllBytes blocks until the
	 * process closes its output, so no waitFor is needed.
	 */
	private static String deviceClock() throws Exception {
		Process p = new ProcessBuilder("timedatectl", "status").start();
		return new String(p.getInputStream().readAllBytes());
	}

	@Test
	void ntpOffManualTimeAndNtpOnAgain() throws Exception {
		assertEquals("success", util.update_ntp(new JSONObject().put("ntp_client", "0"), "tester").getString("status"));
		JSONObject details = util.get_ntp_details("tester");
		assertEquals("inactive", details.getString("ntp_service"));
		assertEquals("no", details.getString("system_clock_synchronized"));

		// Manual time is sent as "yyyy-MM-dd HH:mm:ss"; only the date, hour and minute are checked
		// in the clock output.
		JSONObject time = new JSONObject().put("time", "2030-01-02 03:04:05");
		assertEquals("success", util.setManulTime(time, "tester").getString("status"));
		assertTrue(deviceClock().contains("2030-01-02 03:04"));

		assertEquals("success", util.update_ntp(new JSONObject().put("ntp_client", "1"), "tester").getString("status"));
		assertEquals("active", util.get_ntp_details("tester").getString("ntp_service"));
		assertEquals("yes", util.get_ntp_details("tester").getString("system_clock_synchronized"));

		JSONObject ntp = util.get_ntp(new JSONObject());
		assertEquals("success", ntp.getString("status"));
		// The interval must be all digits, and the live time must be two digits, two digits, a
		// four-digit year, then hours, minutes and seconds.
		assertTrue(ntp.getString("ntp_interval").matches("\\d+"));
		assertTrue(LiveDataOperations.getInstance().getliveDateTimeLinux(new JSONObject()).getString("system_time")
				.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	void manualTimeIsRefusedWhileNtpRunsOrUnreadable() throws Exception {
		// With NTP active a manual time must be refused; NTP is then turned off so the later
		// failures come from the input alone: an unparsable time, and a missing time key with its
		// own message.
		util.update_ntp(new JSONObject().put("ntp_client", "1"), "tester");
		JSONObject time = new JSONObject().put("time", "2030-01-02 03:04:05");
		assertEquals("fail", util.setManulTime(time, "tester").getString("status"));
		util.update_ntp(new JSONObject().put("ntp_client", "0"), "tester");
		assertEquals("fail", util.setManulTime(new JSONObject().put("time", "soon"), "tester").getString("status"));
		assertEquals("Time value not found in JSON format.", util.setManulTime(new JSONObject(), "tester").getString("msg"));
	}
}
