/*
 * Runs the Snort alert path once against real files and services. An alert line is appended to
 * today's alert file under /var/log/snort and SnortExecutor.run is called. The test then polls
 * until the threat is in active_threat and its mail has reached a local aiosmtpd sink. The SMTP
 * settings row points at the sink only for the test, and the original row, alert file and
 * directory are restored in finally. The order matters: the sink must accept connections and the
 * settings must be stored before run is called.
 */
package com.syvonia.wp500.snort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.GatewayTestSupport;
import com.syvonia.wp500.smtpSettings.SmtpDbOperation;
import com.syvonia.wp500.snort.snortDBOperation.SnortSettings;
import com.syvonia.wp500.sql_lite_db.FileIntegrityAndSnortDBConnector;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A Snort alert line in today's alert file is stored in active_threat by SnortExecutor's
 * timer and mailed, through the SMTP settings, to an aiosmtpd sink started here.
 */
class SnortThreatMonitorTest {

	/**
	 * Threat id written into the alert line; it is used to find the stored row and the mail, and
	 * to delete the row afterwards.
	 */
	private static final String ID = "1:2999001:3";

	@Test
	void alertLineIsStoredAsActiveThreatAndMailed() throws Exception {
		GatewayTestSupport.start();
		// A free port is found by binding port 0 and closing the socket again; the sink then binds
		// that port.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File mails = File.createTempFile("smtp-sink", ".txt");
		ProcessBuilder pb = new ProcessBuilder("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + port);
		pb.environment().put("PYTHONUNBUFFERED", "1");
		// Unbuffered Python output lets the polling loop read received mails from the temp file
		// while the sink is still running.
		Process sink = pb.redirectErrorStream(true).redirectOutput(mails).start();

		// The alert directory is named after today's date as yyyyMMdd, and it is created below if
		// it does not exist yet.
		Path dir = Paths.get("/var/log/snort", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
		Path alert = dir.resolve("alert");
		boolean dirExisted = Files.exists(dir);
		byte[] before = Files.exists(alert) ? Files.readAllBytes(alert) : null;
		// The current SMTP row is saved before deleteSmtpSetting replaces it, so restoreSmtpRow
		// can put it back.
		List<String> savedSmtp = saveSmtpRow();
		SmtpDbOperation smtp = SmtpDbOperation.getInstance();
		SnortExecutor executor = new SnortExecutor();
		try {
			waitForPort(port);
			smtp.deleteSmtpSetting("test");
			assertEquals("success", smtp.insertSmtpSetting(new JSONObject().put("from_email_id", "gw@wp500.test")
					.put("password", "x").put("host", "127.0.0.1").put("smtp_type", "tls").put("email_cc", "")
					.put("email_bcc", "").put("to_email_id", "ops@wp500.test").put("tls_port", port)
					.put("tls_auth", "false").put("tls_enable", "false"), "test").getString("status"));

			Files.createDirectories(dir);
			// The line is appended to any existing content. Its MM/dd-time stamp with microseconds
			// must be stored as today's full date plus 10:11:12, and priority 2 must appear as
			// Medium in the mail.
			Files.writeString(alert, (before == null ? "" : new String(before)) + LocalDate.now()
					.format(DateTimeFormatter.ofPattern("MM/dd")) + "-10:11:12.123456  [**] [" + ID
					+ "] ET SCAN test [**] [Classification: Attempted Information Leak] [Priority: 2] {TCP} "
					+ "10.0.0.5:51234 -> 10.0.0.1:22\n");
			// run is called directly on this thread; cancelSnortTimer in finally stops the
			// executor's timer.
			executor.run();

			JSONObject threat = null;
			String mail = "";
			long deadline = System.currentTimeMillis() + 20000;
			// Polls every 200 ms, for up to 20 seconds, until both the stored threat and a mail
			// containing the id have appeared.
			while ((threat == null || !mail.contains(ID)) && System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
				JSONArray active = SnortSettings.getInstance().getAllActiveThreatsList("test").getJSONArray("data");
				for (int i = 0; i < active.length(); i++) {
					if (ID.equals(active.getJSONObject(i).getString("threat_id"))) {
						threat = active.getJSONObject(i);
					}
				}
				mail = Files.readString(mails.toPath());
			}
			assertNotNull(threat, "threat stored");
			assertEquals(LocalDate.now() + " 10:11:12", threat.getString("timestamp"));
			assertEquals("2", threat.getString("priority"));
			assertEquals("ET SCAN test", threat.getString("alert_message"));
			assertEquals("Attempted Information Leak", threat.getString("classification"));
			assertEquals("TCP", threat.getString("protocol_type"));
			assertEquals("10.0.0.5", threat.getString("src_ip"));
			assertEquals(51234, threat.getInt("src_port"));
			assertEquals("10.0.0.1", threat.getString("dest_ip"));
			assertEquals(22, threat.getInt("dest_port"));

			// fw_printenv prints NAME=value, so the serial number is the part after the =.
			String serial = new String(new ProcessBuilder("fw_printenv", "TAS_SERIAL_NO").start().getInputStream()
					.readAllBytes()).trim().split("=")[1];
			assertTrue(mail.contains("Subject: Threat Alert TAS Serial No: " + serial), mail);
			assertTrue(mail.contains("To: ops@wp500.test"), mail);
			assertTrue(mail.contains("<span style=\"color:orange;\">Medium</span>"), mail);
		} finally {
			executor.cancelSnortTimer("test");
			sink.destroy();
			mails.delete();
			// A saved alert file gets its old bytes back. Otherwise the file is deleted, and so is
			// the directory, but only if this test created it.
			if (before != null) {
				Files.write(alert, before);
			} else {
				Files.deleteIfExists(alert);
				if (!dirExisted) {
					Files.deleteIfExists(dir);
				}
			}
			try (Connection c = FileIntegrityAndSnortDBConnector.getConnection();
					PreparedStatement del = c.prepareStatement("DELETE FROM active_threat WHERE threat_id = ?")) {
				del.setString(1, ID);
				del.executeUpdate();
			}
			smtp.deleteSmtpSetting("test");
			restoreSmtpRow(savedSmtp);
		}
	}

	/**
	 * Returns as soon as a connection succeeds; after 10 seconds it returns without error, and the
	 * checks that follow fail instead.
	 */
	private static void waitForPort(int port) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	/** The single SMTP settings row as stored (encrypted), or null when there is none. */
	private static List<String> saveSmtpRow() throws Exception {
		// Every column is read as a string so the row can be written back unchanged.
		try (Connection c = SQLiteConnector.getConnection();
				ResultSet rs = c.createStatement().executeQuery("SELECT * FROM smtp_setting")) {
			if (!rs.next()) {
				return null;
			}
			List<String> row = new ArrayList<>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.add(rs.getString(i));
			}
			return row;
		}
	}

	/**
	 * Null means no row was saved, so nothing is inserted. Otherwise values are inserted by column
	 * position with one placeholder each, so three columns give ?,?,?.
	 */
	private static void restoreSmtpRow(List<String> row) throws Exception {
		if (row == null) {
			return;
		}
		try (Connection c = SQLiteConnector.getConnection();
				PreparedStatement ins = c.prepareStatement("INSERT INTO smtp_setting VALUES (" + "?,".repeat(row.size() - 1) + "?)")) {
			for (int i = 0; i < row.size(); i++) {
				ins.setString(i + 1, row.get(i));
			}
			ins.executeUpdate();
		}
	}
}
