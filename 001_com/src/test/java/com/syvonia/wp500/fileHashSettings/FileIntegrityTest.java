/*
 * Drives the file integrity monitor with a known set of changes. Setup records a checksum baseline
 * over three fixture files, then creates one file, rewrites one, tightens one file's mode and
 * deletes one, so each test starts with exactly one change of each kind. One test reads the
 * scheduled report out of Security.log; the other calls check, acknowledge, list and rebaseline
 * directly. Teardown deletes the directory tree and the database rows for its paths, so nothing
 * from one test reaches the next.
 */
package com.syvonia.wp500.fileHashSettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.GatewayTestSupport;
import com.syvonia.wp500.sql_lite_db.FileIntegrityAndSnortDBConnector;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * File integrity checks over fixture files in /media/rfs/rw/upperdir/: after a baseline, a new, a modified,
 * a permission-changed and a deleted file are reported.
 */
class FileIntegrityTest {

	private static final Path DIR = Paths.get("/media/rfs/rw/upperdir/wp500-fi-test");
	/**
	 * NEW is left out of the baseline loop and written only after the baseline, which is why it is
	 * reported as a new file.
	 */
	private static final String NEW = DIR + "/new.txt", MODIFIED = DIR + "/modified.txt", PERM = DIR + "/perm.txt",
			DELETED = DIR + "/deleted.txt";
	private FileIntegrityMonitorOperation monitor;

	@BeforeEach
	void baselineThenChange() throws Exception {
		GatewayTestSupport.start();
		monitor = FileIntegrityMonitorOperation.getInstance();
		Files.createDirectories(DIR);
		// Only these three files exist when the baseline is taken.
		for (String f : new String[] { MODIFIED, PERM, DELETED }) {
			Files.writeString(Paths.get(f), "baseline\n");
			// An explicit mode is set so that the later change to rw------- is a real difference
			// whatever the umask was.
			Files.setPosixFilePermissions(Paths.get(f), PosixFilePermissions.fromString("rw-r--r--"));
		}
		// The baseline must be saved before any file changes, or the changes would become part of
		// it.
		assertEquals("success", monitor.saveFileChecksumsToDB("test").getString("status"));
		Files.writeString(Paths.get(NEW), "new\n");
		Files.writeString(Paths.get(MODIFIED), "changed\n");
		Files.setPosixFilePermissions(Paths.get(PERM), PosixFilePermissions.fromString("rw-------"));
		Files.delete(Paths.get(DELETED));
	}

	@AfterEach
	void removeFixture() throws Exception {
		try (Stream<Path> files = Files.walk(DIR)) {
			// Reverse path order visits children before their parent, so every file is removed
			// before its directory is deleted.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		try (Connection c = FileIntegrityAndSnortDBConnector.getConnection()) {
			for (String table : new String[] { "file_integrity", "file_acknowledge" }) {
				// The table name comes from the fixed array above. The LIKE pattern DIR + "/%"
				// limits the delete to rows for fixture paths.
				PreparedStatement del = c.prepareStatement("DELETE FROM " + table + " WHERE filename LIKE ?");
				del.setString(1, DIR + "/%");
				del.executeUpdate();
			}
		}
	}

	@Test
	void schedulerCheckReportsEachKindOfChange() throws Exception {
		Path log = Paths.get("/data/logs/Security.log");
		// Starts reading at the log's current size, so reports written before this test are
		// ignored. A missing log starts at 0.
		long start = Files.exists(log) ? Files.size(log) : 0;
		FileIntegrityScheduler scheduler = new FileIntegrityScheduler();
		scheduler.startFileIntegrityTask();
		String report = "";
		// The scheduler gets 20 seconds to log a report with all four counts equal to one.
		long deadline = System.currentTimeMillis() + 20000;
		try {
			while (!allCountsOne(report) && System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
				// The log is reopened on every poll and reread from the start offset, so lines
				// appended since the last poll are seen.
				try (RandomAccessFile in = new RandomAccessFile(log.toFile(), "r")) {
					in.seek(start);
					String line;
					while ((line = in.readLine()) != null) {
						// The latest matching line is kept until one has all counts at one. After
						// that, the line is no longer overwritten, even if later reports follow.
						if (line.contains("File Integrity Check Report") && !allCountsOne(report)) {
							report = line;
						}
					}
				}
			}
		} finally {
			// Shutting down in finally stops the scheduler even when the deadline passes or the
			// read throws.
			scheduler.shutdown();
		}
		assertTrue(allCountsOne(report), report);
	}

	/** The logged report counts one new, one modified, one permission-changed and one deleted file. */
	private static boolean allCountsOne(String report) {
		// Each pattern accepts two wordings of a count label. The \b after the 1 rejects counts
		// such as 12, so "Modified files: 1," passes and "Modified files: 12," does not.
		return Stream.of("New files( added)?", "(Files that were modified|Modified files)",
				"(Files with permission changes|Files with changed permissions)", "(Files deleted|Deleted files)")
				.allMatch(count -> report.matches(".*" + count + ": 1\\b.*"));
	}

	@Test
	void acknowledgeAndRebaselineClearTheReport() throws Exception {
		JSONObject check = monitor.checkFileIntegrity("admin");
		// Each list must hold exactly the one fixture path for its kind.
		assertEquals(List.of(NEW), check.getJSONArray("new_file").toList());
		assertEquals(List.of(MODIFIED), check.getJSONArray("file_modified").toList());
		assertEquals(List.of(PERM), check.getJSONArray("permission_modified").toList());
		assertEquals(List.of(DELETED), check.getJSONArray("file_deleted").toList());

		// Acknowledges the modified file so the next check leaves it out.
		assertEquals("success", monitor.fileAcknowledge(new JSONObject().put("file_name", MODIFIED), "admin").getString("status"));
		// A name that leaves the fixture directory through .. is refused, as is a request with no
		// file_name.
		assertEquals("fail", monitor.fileAcknowledge(new JSONObject().put("file_name", DIR + "/../../../../etc/passwd"), "admin")
				.getString("status"));
		assertEquals("fail", monitor.fileAcknowledge(new JSONObject(), "admin").getString("status"));
		// The list call waits 30 s unless interrupted; an interrupt ends the wait and the query runs.
		Thread.currentThread().interrupt();
		assertTrue(monitor.getFileAcknowledgeList("admin").getJSONArray("file_acknowledge_list").toList().contains(MODIFIED));
		check = monitor.checkFileIntegrity("admin");
		// The acknowledged modification disappears from the report, while the unacknowledged
		// deletion is still listed.
		assertFalse(check.getJSONArray("file_modified").toList().contains(MODIFIED));
		assertTrue(check.getJSONArray("file_deleted").toList().contains(DELETED));

		// A new baseline absorbs every remaining change.
		assertEquals("success", monitor.saveFileChecksumsToDB("admin").getString("status"));
		check = monitor.checkFileIntegrity("admin");
		for (String kind : new String[] { "new_file", "file_modified", "permission_modified", "file_deleted" }) {
			// Matching on the directory name checks that no fixture path is left in any of the
			// four lists.
			assertFalse(check.getJSONArray(kind).toString().contains("wp500-fi-test"), kind + " " + check);
		}
	}
}
