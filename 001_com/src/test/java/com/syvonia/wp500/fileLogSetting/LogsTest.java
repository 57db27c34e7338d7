/*
 * Exercises the log paths end to end. The paged JSON component log goes through LogFileReader;
 * application and system log files go through FileReaderUtil; the events table goes through
 * EventsDbOperation; and size-based pruning goes through LogCleaner. Each test writes data marked
 * by a per-run nonce or held in its own file, and deletes or restores it in a finally block, so
 * the tests do not depend on their order.
 */
package com.syvonia.wp500.fileLogSetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.DeviceTestSupport;
import com.syvonia.wp500.events.EventsDbOperation;
import com.syvonia.wp500.linx_command.FileReaderUtil;
import com.syvonia.wp500.log4jSetting.LogCleaner;
import com.syvonia.wp500.security.Security;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LogsTest {

	/**
	 * The nanoTime in hex makes markers and event names unique to this run, so searches cannot
	 * match leftovers from earlier runs.
	 */
	private static final String NONCE = Long.toHexString(System.nanoTime());

	/**
	 * keyValues alternates key and value. An odd count throws on keyValues[i + 1]. Every request
	 * targets the AdminTest log.
	 */
	private static JSONObject page(String... keyValues) {
		JSONObject request = new JSONObject().put("log_type", "AdminTest");
		for (int i = 0; i < keyValues.length; i += 2) {
			request.put(keyValues[i], keyValues[i + 1]);
		}
		return LogFileReader.getInstance().readLogFileManger(request);
	}

	@Test
	void componentLogIsWrittenPagedFilteredAndSearched() throws Exception {
		Path log = Paths.get("/data/logs/AdminTest.log");
		// Deleting first makes the line count below start from zero.
		Files.deleteIfExists(log);
		try {
			// 105 entries, of which only the last is logged as alice, so the alice search has
			// exactly one hit.
			for (int i = 0; i < 105; i++) {
				FileBasedLogger.info("AdminTest", "entry " + i, i == 104 ? "alice" : "bob");
			}
			// Waits for all 105 lines to appear. A read failure, such as the file not existing
			// yet, counts as not ready.
			DeviceTestSupport.await("105 log lines", 5, () -> {
				try {
					return Files.readAllLines(log).size() == 105;
				} catch (Exception e) {
					return false;
				}
			});
			// one record over two lines
			Files.writeString(log, "{\"timestamp\":\"2020-01-01 08:00:00\",\"level\":\"WARN\",\n\"message\":\"old entry\",\"user\":\"carol\"}\n",
					StandardOpenOption.APPEND);

			JSONObject first = page("page_no", "1");
			// 105 single-line entries plus the two-line record make 106 records. At 100 per page
			// that gives two pages, the second holding 6.
			assertEquals(2, first.getInt("pageCount"));
			assertEquals(100, first.getJSONArray("dataArray").length());
			// The two-line record is parsed as one record and is listed first, ahead of entry 104.
			assertEquals("old entry", first.getJSONArray("dataArray").getJSONObject(0).getString("message"));
			JSONObject newest = first.getJSONArray("dataArray").getJSONObject(1);
			assertEquals("entry 104", newest.getString("message"));
			assertEquals("INFO", newest.getString("level"));
			// The logger records the calling class, here LogsTest, as className.
			assertEquals(getClass().getSimpleName(), newest.getString("className"));
			assertEquals(6, page("page_no", "2").getJSONArray("dataArray").length());

			// The search ignores case: ALICE finds the entry logged for alice.
			JSONArray alice = page("page_no", "1", "search_key", "ALICE").getJSONArray("dataArray");
			assertEquals(1, alice.length());
			assertEquals("entry 104", alice.getJSONObject(0).getString("message"));
			// Only the record dated in 2020 falls inside the date range, so one page holds it.
			JSONObject year2020 = page("page_no", "1", "start_date", "2020-01-01 00:00:00", "end_date", "2020-12-31 23:59:59");
			assertEquals(1, year2020.getInt("pageCount"));
			assertEquals("carol", year2020.getJSONArray("dataArray").getJSONObject(0).getString("user"));
			assertEquals(1, page("page_no", "1", "start_date", "2020-01-01 00:00:00", "end_date", "2020-12-31 23:59:59",
					"search_key", "carol").getJSONArray("dataArray").length());
			// Date range and search combine. The bob entries are all dated now, so none fall in
			// 2020 and there are zero pages.
			assertEquals(0, page("page_no", "1", "start_date", "2020-01-01 00:00:00", "end_date", "2020-12-31 23:59:59",
					"search_key", "bob").getInt("pageCount"));

			assertEquals("'page_no' must be a valid integer.", page("page_no", "one").getString("error"));
			// A log_type containing a path to another directory is refused before any file is
			// read.
			assertEquals("Invalid 'log_type'.", LogFileReader.getInstance()
					.readLogFileManger(new JSONObject().put("log_type", "../log/WP500").put("page_no", "1")).getString("error"));
			assertTrue(page("page_no", "1", "start_date", "yesterday", "end_date", "today").has("error"));
		} finally {
			Files.deleteIfExists(log);
		}
	}

	@Test
	void applicationAndSystemLogsAreListedAndRead() throws Exception {
		FileReaderUtil util = FileReaderUtil.getInstance();
		// Writes a line carrying the nonce to the application log so the searches below can find
		// it.
		Logger.getLogger(LogsTest.class).info("admin test marker " + NONCE);

		List<Object> logFiles = new JSONObject(util.getLogFileList(new JSONObject()).toString()).getJSONArray("result").toList();
		assertTrue(logFiles.contains("WP500.log"), logFiles.toString());
		JSONArray found = util.getLogFileData(new JSONObject().put("log_type", "application").put("file_name", "WP500.log")
				.put("search", "MARKER " + NONCE)).getJSONArray("result");
		assertEquals(1, found.length());
		// The line must have the form date, time, level padded to five characters, simple class
		// name, then the message.
		assertTrue(found.getString(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d INFO  LogsTest - admin test marker \\w+"));
		assertTrue(util.getLogFileData(new JSONObject().put("log_type", "application").put("file_name", "WP500.log"))
				.getJSONArray("result").toList().contains(found.getString(0)));

		// A required_line far above any real count keeps the day's result from being cut short.
		JSONObject today = util.application_log_reder(new JSONObject().put("date", LocalDate.now().toString())
				.put("start_time", "00:00:00").put("end_time", "23:59:59").put("required_line", 1_000_000));
		assertTrue(today.getJSONArray("result").toList().contains(found.getString(0)));

		Path messages = Paths.get("/var/log/messages");
		// Saves the system log's bytes so the finally block can put it back exactly.
		byte[] before = Files.readAllBytes(messages);
		try {
			// The 120 filler lines make the file at least 122 lines long, so the first 100 and
			// last 100 lines checked below are different slices.
			Files.writeString(messages, "Mar  1 00:00:00 wp500 admintest: filler\n".repeat(120) + "Feb 28 23:58:01 wp500 admintest: first " + NONCE + "\nFeb 28 23:59:01 wp500 admintest: second "
					+ NONCE + "\n", StandardOpenOption.APPEND);
			JSONObject range = new JSONObject().put("log_type", "system").put("start_month", "Feb 28").put("start_time", "23:58")
					.put("end_month", "Feb 28").put("end_time", "23:59");
			// Both lines fall in the range, so the end minute 23:59 includes 23:59:01.
			assertEquals(2, util.getLogFileData(range).getJSONArray("result").length());
			JSONArray second = util.getLogFileData(range.put("search", "second")).getJSONArray("result");
			assertEquals(1, second.length());
			assertTrue(second.getString(0).startsWith("Feb 28 23:59:01"));
			List<String> all = Files.readAllLines(messages);
			// load_system_log must return exactly the file's last 100 lines, in file order.
			assertEquals(all.subList(all.size() - 100, all.size()),
					util.getLogFileData(new JSONObject().put("log_type", "load_system_log")).getJSONArray("result").toList());
			List<String> head = Files.readAllLines(messages).stream().limit(100).collect(Collectors.toList());
			// systeam_log_reader with an empty request must return the file's first 100 lines.
			assertEquals(head, util.systeam_log_reader(new JSONObject()).getJSONArray("result").toList());
		} finally {
			Files.write(messages, before);
		}
	}

	/**
	 * Returns the msg of every event with this name, in the order getAllEvents lists them. toList
	 * turns each JSON object into a Map, hence the casts.
	 */
	private static List<Object> events(String name) throws Exception {
		return EventsDbOperation.getInstance().getAllEvents().getJSONArray("data").toList().stream()
				.filter(e -> name.equals(((Map<?, ?>) e).get("event_name"))).map(e -> ((Map<?, ?>) e).get("msg"))
				.collect(Collectors.toList());
	}

	@Test
	void eventsAreStoredPagedAndKeptForSevenDays() throws Exception {
		EventsDbOperation events = EventsDbOperation.getInstance();
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		String name = "admintest-" + NONCE;
		// One event is dated ten days back, so the seven-day pruning must remove it while keeping
		// the current one.
		events.insertEvent(LocalDateTime.now().minusDays(10).format(format), name, "security", "old");
		events.insertEvent(LocalDateTime.now().format(format), name, "security", "new");
		try {
			assertEquals(List.of("old", "new"), events(name));
			// Page numbers start at 0, so the last page is total_pages - 1. The newest event is
			// expected at its end.
			int pages = events.getMultipleEventData(new JSONObject().put("page_no", "0")).getInt("total_pages");
			JSONArray last = events.getMultipleEventData(new JSONObject().put("page_no", String.valueOf(pages - 1)))
					.getJSONArray("result");
			JSONObject newest = last.getJSONObject(last.length() - 1);
			assertEquals(name, newest.getString("event_name"));
			assertEquals("new", newest.getString("msg"));

			events.maintainsOnly7DaysData();
			assertEquals(List.of("new"), events(name));
		} finally {
			try (Connection connection = SQLiteConnector.getConnection();
					PreparedStatement delete = connection.prepareStatement("DELETE FROM event WHERE event_name = ?")) {
				// The delete matches on Security.encrypt(name), because that is the form in which
				// event_name is stored.
				delete.setString(1, Security.encrypt(name));
				delete.executeUpdate();
			}
		}
	}

	@Test
	void logCleanerDeletesTheOldestLogsBeyondTwentyMegabytes() throws Exception {
		Path old = Paths.get("/data/log/admintest-old.log");
		Path recent = Paths.get("/data/log/admintest-new.log");
		try {
			try (RandomAccessFile file = new RandomAccessFile(old.toFile(), "rw")) {
				// setLength makes a 15 MB file and, below, a 10 MB file. Together they make 25 MB,
				// over the twenty megabytes in the test's name.
				file.setLength(15L * 1024 * 1024);
			}
			try (RandomAccessFile file = new RandomAccessFile(recent.toFile(), "rw")) {
				file.setLength(10L * 1024 * 1024);
			}
			// An mtime far in the past makes this file the oldest. Removing its 15 MB leaves the
			// 10 MB file, which must survive.
			assertTrue(old.toFile().setLastModified(1_000_000_000_000L));
			LogCleaner.cleanLogFiles();
			assertFalse(Files.exists(old));
			assertTrue(Files.exists(recent));
		} finally {
			Files.deleteIfExists(old);
			Files.deleteIfExists(recent);
		}
	}
}
