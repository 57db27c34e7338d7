/*
 * Exercises, on the live device, the system and overview reports, the process list split by an
 * allowed-command file, the MQTT status probe, and the file manager's listing and deletion of
 * device files with their rows in the file_integrity table. Each test undoes what it changes in
 * finally blocks: the process command file is rewritten from the bytes read first, and every file
 * and integrity row created for the file manager test is removed whether or not assertions pass.
 * The helpers files, delete and integrityRows wrap fileManger calls and a row count, so each
 * assertion reads as one operation.
 */
package com.syvonia.wp500.linx_command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.DeviceTestSupport;
import com.syvonia.wp500.snort.ProcessListReader;
import com.syvonia.wp500.sql_lite_db.FileIntegrityAndSnortDBConnector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SystemAndFilesTest {

	@Test
	void systemOverviewAndProcessInformationComeFromTheDevice() throws Exception {
		JSONObject info = LinuxCommad.getInstance().getSystemInfo();
		assertEquals("success", info.getString("status"));
		assertTrue(info.getJSONObject("ram_information").getLong("TotalMemory") > 0);
		// The disk list must hold the root mount, found by comparing each entry's MountedOn value
		// with "/".
		assertTrue(info.getJSONObject("disk_information").getJSONArray("diskInfo").toList().stream()
				.anyMatch(disk -> "/".equals(((Map<?, ?>) disk).get("MountedOn"))));
		assertFalse(info.getJSONObject("task_user_information").getJSONArray("taskDetails").isEmpty());
		assertFalse(info.getJSONObject("cpu_running_task_information").getJSONArray("cpuRunningOperations").isEmpty());

		JSONObject overview = FileReaderUtil.getInstance().getOverviewInfo("tester");
		assertEquals("success", overview.getString("status"));
		// The overview values are checked against the raw key=value lines of the boot environment
		// file under the test state directory and of the hardware status file.
		List<String> bootEnv = Files.readAllLines(DeviceTestSupport.STATE.resolve("fw_env"));
		assertTrue(bootEnv.contains("FW_REV=" + overview.getString("FW_REV")));
		assertTrue(bootEnv.contains("TAS_SERIAL_NO=" + overview.getString("TAS_SERIAL_NO")));
		assertTrue(Files.readAllLines(Paths.get("/etc/hwstatus/hwstatus.dat"))
				.contains("MAC_ID0=" + overview.getString("MAC_ID0")));

		Path commands = Paths.get("/usr/bin/process_command.json");
		// Keeps the original bytes so the finally block can put the file back exactly after it is
		// overwritten with a one-entry allow list.
		byte[] shipped = Files.readAllBytes(commands);
		// Starts a process whose command line equals the only allowed entry written below, so the
		// white list must hold exactly one process with this PID.
		Process allowed = new ProcessBuilder("sleep", "31.5").start();
		try {
			Files.writeString(commands, "{\"specificCommands\": [\"sleep 31.5\"]}");
			JSONObject list = ProcessListReader.getInstance()
					.getProcessList(new JSONObject().put("process_type", "process_list"), "tester");
			JSONArray white = list.getJSONArray("white_list_process");
			assertEquals(1, white.length());
			assertEquals(String.valueOf(allowed.pid()), white.getJSONObject(0).getString("PID"));
			// The test JVM itself is not in the allow list, so its own PID must be among the
			// black-listed processes.
			assertTrue(list.getJSONArray("black_list_process").toList().stream()
					.anyMatch(p -> String.valueOf(ProcessHandle.current().pid()).equals(((Map<?, ?>) p).get("PID"))));

			// The process_count variant returns counts instead of arrays; with the JVM running,
			// the black-list count is at least one and exitCode is 0.
			JSONObject count = ProcessListReader.getInstance()
					.getProcessList(new JSONObject().put("process_type", "process_count"), "tester");
			assertTrue(count.getInt("black_list_process") > 0);
			assertEquals(0, count.getInt("exitCode"));
		} finally {
			allowed.destroy();
			Files.write(commands, shipped);
		}

		JSONObject mqtt = FileReaderUtil.getInstance().getMqttConnectionStatus(new JSONObject().put("ip_address", "127.0.0.9"));
		assertEquals("false", mqtt.getString("connection_status"));
	}

	/**
	 * Returns the names listed for one *_file_list operation as plain Java objects, so contains
	 * can be checked with String names.
	 */
	private static List<Object> files(String operation) {
		return FileReaderUtil.getInstance().fileManger(new JSONObject().put("operation_type", operation), "tester")
				.getJSONArray("files").toList();
	}

	/**
	 * Sends one delete operation with the file name under its operation-specific key, such as
	 * straton_file_name.
	 */
	private static JSONObject delete(String operation, String key, String name) {
		return FileReaderUtil.getInstance()
				.fileManger(new JSONObject().put("operation_type", operation).put(key, name), "tester");
	}

	/**
	 * Counts file_integrity rows whose filename equals the absolute path string, the same form
	 * used when the rows are inserted.
	 */
	private static int integrityRows(Path file) throws Exception {
		try (Connection connection = FileIntegrityAndSnortDBConnector.getConnection();
				PreparedStatement count = connection.prepareStatement("SELECT COUNT(*) FROM file_integrity WHERE filename = ?")) {
			count.setString(1, file.toString());
			try (ResultSet rows = count.executeQuery()) {
				return rows.getInt(1);
			}
		}
	}

	@Test
	void fileManagerListsAndDeletesDeviceFilesWithTheirIntegrityRows() throws Exception {
		// Three files sit in the directories the lists cover, a .txt beside the certificate must
		// be left out of the certificate list, and oldadmintest.cod ends in the deleted name, so
		// its row must survive the delete of admintest.cod.
		Path cod = Paths.get("/etc/wp500cfg/t5cod/admintest.cod");
		Path swu = Paths.get("/data/firmware-file/admintest.swu");
		Path crt = Paths.get("/usr/bin/crt_files/admintest.crt");
		Path other = Paths.get("/usr/bin/crt_files/admintest.txt");
		Path longer = Paths.get("/etc/wp500cfg/t5cod/oldadmintest.cod");
		List<Path> added = List.of(cod, swu, crt, other, longer);
		try (Connection connection = FileIntegrityAndSnortDBConnector.getConnection()) {
			// The table is created if missing with filename as primary key, so INSERT OR REPLACE
			// keeps one row per path even if an earlier run left rows behind.
			connection.createStatement().execute(
					"CREATE TABLE IF NOT EXISTS file_integrity (filename TEXT PRIMARY KEY, hash TEXT, permissions TEXT)");
			for (Path file : added) {
				Files.writeString(file, "content");
				PreparedStatement row = connection.prepareStatement("INSERT OR REPLACE INTO file_integrity VALUES (?, 'h', 'rw')");
				row.setString(1, file.toString());
				row.executeUpdate();
			}
		}
		try {
			assertTrue(files("straton_file_list").contains("admintest.cod"));
			assertTrue(files("firmware_file_list").contains("admintest.swu"));
			List<Object> crtFiles = files("ssl_certificate_file_list");
			assertTrue(crtFiles.contains("admintest.crt"));
			assertFalse(crtFiles.contains("admintest.txt"));

			assertEquals("success", delete("straton_file_delete", "straton_file_name", "admintest.cod").getString("status"));
			assertEquals("success", delete("firmware_file_delete", "firmware_file_name", "admintest.swu").getString("status"));
			assertEquals("success", delete("crt_file_delete", "crt_file_name", "admintest.crt").getString("status"));
			for (Path file : List.of(cod, swu, crt)) {
				assertFalse(Files.exists(file));
				assertEquals(0, integrityRows(file), "integrity row of " + file);
			}
			// Only the deleted files lose their rows; the .txt and the longer-named .cod keep
			// exactly one row each.
			assertEquals(1, integrityRows(other));
			assertEquals(1, integrityRows(longer));

			// Deleting a file that is already gone reports fail.
			assertEquals("fail", delete("straton_file_delete", "straton_file_name", "admintest.cod").getString("status"));
			// A name that climbs out of crt_files through ".." must be refused, and the database
			// file it points at must still exist afterwards.
			assertEquals("fail", delete("crt_file_delete", "crt_file_name", "../crt_files/../wp_500DbFile.db").getString("status"));
			assertTrue(Files.exists(Paths.get("/usr/bin/wp_500DbFile.db")));
		} finally {
			// Cleanup covers all five paths whichever assertion failed; deleteIfExists tolerates
			// files the test has already removed.
			try (Connection connection = FileIntegrityAndSnortDBConnector.getConnection()) {
				for (Path file : added) {
					Files.deleteIfExists(file);
					PreparedStatement row = connection.prepareStatement("DELETE FROM file_integrity WHERE filename = ?");
					row.setString(1, file.toString());
					row.executeUpdate();
				}
			}
		}
	}
}
