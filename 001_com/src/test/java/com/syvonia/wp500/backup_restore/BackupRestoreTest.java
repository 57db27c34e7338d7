/*
 * Three tests of backup and restore that run against the real device files. Before each test, the
 * files a restore rewrites are saved, missing Tomcat keystore and certificate files are created
 * with placeholder text, and a current backup key is stored. After each test, the saved bytes are
 * written back, files that were absent are deleted, and the test certificate is removed. The first
 * test changes files, a user and config.ini after a backup and checks that restore puts each back
 * and reboots. The second checks key refusals and a backup without certificate files. The third
 * checks that the file integrity tables are emptied.
 */
package com.syvonia.wp500.backup_restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.DeviceTestSupport;
import com.syvonia.wp500.configFileDbSettings.ConfigFileDbOperation;
import com.syvonia.wp500.sql_lite_db.Db_opertions;
import com.syvonia.wp500.sql_lite_db.FileIntegrityAndSnortDBConnector;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;
import com.syvonia.wp500.ssl_certificate_manager.ServerXmlModifier;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BackupRestoreTest {

	private static final Path T5 = Paths.get("/etc/wp500cfg/t5cod/t5.cod");
	private static final Path CONF = Paths.get("/opt/apache-tomcat-9.0.85/conf");
	private static final Path CONFIG_INI = Paths.get("/etc/wp500cfg/config.ini");
	private static final Path CRT_FILES = Paths.get("/usr/bin/crt_files");
	/**
	 * A test-only certificate placed in the real crt_files folder; it is deleted after each test.
	 */
	private static final Path CRT = CRT_FILES.resolve("admintest-backup.crt");
	/**
	 * The first test inserts this user before the backup and expects the restore to bring back its
	 * row and its system account in the operator group.
	 */
	private static final String USER = "wp5rst";

	/** Device files the restore writes, as they were before the test (null: absent). */
	private Map<Path, byte[]> saved;

	@BeforeEach
	void saveDeviceFiles() throws Exception {
		// Files that are absent now are recorded as null, so putBack deletes them afterwards,
		// including the placeholders created just below.
		saved = DeviceTestSupport.save(T5, CONF.resolve("keystore.jks"), CONF.resolve("certificate.crt"), CONF.resolve("server.xml"), CONFIG_INI);
		for (String name : List.of("keystore.jks", "certificate.crt")) {
			if (!Files.exists(CONF.resolve(name))) {
				Files.writeString(CONF.resolve(name), "tomcat " + name);
			}
		}
		// A device in use holds a backup key (a restored backup may predate the key table)
		BackupKeyDbOperation.getInstance().createBackupKeyTable();
		BackupKeyDbOperation.getInstance().updateKey();
	}

	@AfterEach
	void putDeviceFilesBack() throws Exception {
		DeviceTestSupport.putBack(saved);
		// CRT is not in saved, so it is deleted separately; deleteIfExists also covers tests that
		// never create it.
		Files.deleteIfExists(CRT);
	}

	private static JSONObject restore(JSONObject request) {
		return Restore.getInstance().restoreBackupFile("tester", request);
	}

	/**
	 * The first test compares config.ini after the restore with this value from row id 1.
	 */
	private static String rtuNameInDb() throws Exception {
		try (Connection connection = SQLiteConnector.getConnection();
				ResultSet row = connection.createStatement().executeQuery("SELECT rtu_name FROM config_setting WHERE id = 1")) {
			return row.getString(1);
		}
	}

	@Test
	void backupThenRestorePutsFilesDatabaseUsersAndConfigBack() throws Exception {
		Files.writeString(T5, "t5 at backup");
		Files.writeString(CRT, "crt at backup");
		ConfigFileDbOperation.getInstance();
		String rtuName = rtuNameInDb();
		// Inserted before the backup so that it is part of the backed-up database; it is deleted
		// after the backup, so only the restore can bring it back.
		Db_opertions.getInstance().insertUserData(SQLiteConnector.getConnection(), USER, "Rst#2026pass", "Re", "Store", "operator",
				"rst@example.com", "tester");
		try {
			JSONObject backup = Backup.getInstance().getBackupFile("tester");
			assertEquals("success", backup.getString("status"));
			String key = backup.getString("backup_key");
			assertTrue(Files.size(Paths.get("/data/wp500_backup/encryptedfile.enc")) > 1000);
			BackupKeyDbOperation keys = BackupKeyDbOperation.getInstance();
			// The key returned by getBackupFile must equal the one stored in the key table.
			assertEquals(key, keys.sortQueryDbOperation(new JSONObject().put("operation_type", "get_backup_key")).getString("key"));

			Files.writeString(T5, "t5 changed");
			Files.delete(CRT);
			assertTrue(RestoreUser.getInstance().deleteUserByUsername(USER));
			// Example: the line "rtu_name = X" becomes "rtu_name = changed", other lines are kept,
			// and the lines are joined with "\n" plus a final newline. The restore must write back
			// the line that matches the database's rtu_name.
			Files.writeString(CONFIG_INI, Files.readAllLines(CONFIG_INI).stream()
					.map(l -> l.startsWith("rtu_name =") ? "rtu_name = changed" : l).collect(Collectors.joining("\n", "", "\n")));
			// The count is taken before the restore because the reboot is awaited below rather
			// than checked at once.
			long reboots = DeviceTestSupport.reboots();

			JSONObject restored = restore(new JSONObject().put("backup_key", key));
			assertEquals("success", restored.getString("status"));
			assertTrue(restored.getString("msg").startsWith("Backup has been successfully restored. System is rebooting."),
					restored.getString("msg"));
			assertEquals("t5 at backup", Files.readString(T5));
			assertEquals("crt at backup", Files.readString(CRT));
			assertEquals("operator", RestoreUser.getInstance().getUserRoleByUsername(USER));
			assertTrue(DeviceTestSupport.run("id", "-nG", USER).contains("operator"));
			assertTrue(Files.readAllLines(CONFIG_INI).contains("rtu_name = " + rtuName));
			assertEquals("0.0.0.0", ServerXmlModifier.getInstance().getConnectorAddress());
			DeviceTestSupport.await("the reboot after the restore", 5, () -> DeviceTestSupport.reboots() > reboots);

			// Renewing the key must store a different 44-character key, so the key used for this
			// backup no longer matches the table.
			assertEquals("success", keys.sortQueryDbOperation(new JSONObject().put("operation_type", "update_backup_key"))
					.getString("status"));
			String renewed = keys.sortQueryDbOperation(new JSONObject().put("operation_type", "get_backup_key")).getString("key");
			assertNotEquals(key, renewed);
			assertEquals(44, renewed.length());
		} finally {
			// run ignores the exit status, so the test does not fail when userdel finds no
			// account; the database row is removed next.
			DeviceTestSupport.run("userdel", "-r", USER);
			RestoreUser.getInstance().deleteUserByUsername(USER);
		}
	}

	@Test
	void restoreRefusesBadKeysAndRestoresABackupWithoutCrtFiles() throws Exception {
		// An empty request gets the not-found message, which is distinct from the not-valid
		// message given for a key that is present.
		assertEquals("Backup key is not found.", restore(new JSONObject()).getString("msg"));

		// Every file in crt_files is moved to a temporary directory so the backup is taken from an
		// empty folder. The finally block moves each file back by name and then deletes the
		// emptied directory.
		Path aside = Files.createTempDirectory("crt_files");
		List<Path> crtFiles;
		try (Stream<Path> listing = Files.list(CRT_FILES)) {
			crtFiles = listing.collect(Collectors.toList());
		}
		for (Path file : crtFiles) {
			Files.move(file, aside.resolve(file.getFileName()));
		}
		try {
			// rm -rf does not fail when the directory is missing.
			DeviceTestSupport.run("rm", "-rf", "/data/wp500_backup/backup");
			Files.writeString(T5, "t5 at backup");
			String key = Backup.getInstance().getBackupFile("tester").getString("backup_key");
			Files.writeString(T5, "t5 changed");

			// A newly generated key and an arbitrary string are both refused with the same
			// message, and the check on T5 shows that neither restored anything.
			assertEquals("Backup key is not valid.", restore(new JSONObject().put("backup_key", Backup.generateKey())).getString("msg"));
			assertEquals("Backup key is not valid.", restore(new JSONObject().put("backup_key", "not a key")).getString("msg"));
			assertEquals("t5 changed", Files.readString(T5));

			// Only the key from this backup restores T5.
			assertEquals("success", restore(new JSONObject().put("backup_key", key)).getString("status"));
			assertEquals("t5 at backup", Files.readString(T5));
		} finally {
			for (Path file : crtFiles) {
				Files.move(aside.resolve(file.getFileName()), file);
			}
			Files.delete(aside);
		}
	}

	@Test
	void restoreClearsTheFileIntegrityTablesInTheirOwnDatabase() throws Exception {
		// For each table, keeps every row present before the clearing, including the test row, so
		// that finally can re-insert the rows that were there before.
		Map<String, List<String[]>> rows = new LinkedHashMap<>();
		try (Connection connection = FileIntegrityAndSnortDBConnector.getConnection(); Statement sql = connection.createStatement()) {
			for (String table : List.of("file_integrity", "file_acknowledge")) {
				// Created if missing, with three columns, so that the three-value insert below
				// fits.
				sql.execute("CREATE TABLE IF NOT EXISTS " + table + " (filename TEXT PRIMARY KEY, hash TEXT, permissions TEXT)");
				// INSERT OR REPLACE keeps reruns from failing on the filename primary key.
				sql.execute("INSERT OR REPLACE INTO " + table + " VALUES ('/etc/admintest', 'h', 'rw')");
				List<String[]> kept = new ArrayList<>();
				try (ResultSet row = sql.executeQuery("SELECT filename, hash, permissions FROM " + table)) {
					while (row.next()) {
						kept.add(new String[] { row.getString(1), row.getString(2), row.getString(3) });
					}
				}
				rows.put(table, kept);
			}
		}
		try {
			RestoreUser.getInstance().deleteAllRecordsFromTables();
			try (Connection connection = FileIntegrityAndSnortDBConnector.getConnection(); Statement sql = connection.createStatement()) {
				for (String table : rows.keySet()) {
					// Each table must be completely empty, not merely missing the test row; the
					// table name is given as the failure message.
					assertEquals(0, sql.executeQuery("SELECT COUNT(*) FROM " + table).getInt(1), table);
				}
			}
		} finally {
			try (Connection connection = FileIntegrityAndSnortDBConnector.getConnection()) {
				for (Map.Entry<String, List<String[]>> table : rows.entrySet()) {
					for (String[] row : table.getValue()) {
						// The test row is skipped, so only rows that existed before the test come
						// back.
						if (!row[0].equals("/etc/admintest")) {
							// INSERT OR REPLACE lets the re-insert succeed even if some rows
							// survived the clearing.
							PreparedStatement insert = connection.prepareStatement("INSERT OR REPLACE INTO " + table.getKey() + " VALUES (?, ?, ?)");
							for (int i = 0; i < 3; i++) {
								insert.setString(i + 1, row[i]);
							}
							insert.executeUpdate();
						}
					}
				}
			}
		}
	}
}
