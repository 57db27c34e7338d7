/*
 * Builds a minimal SWUpdate image in memory and drops it in the firmware upload directory. It then
 * checks that executeFirmwareUpdate starts the updater, that the updater's lines match between the
 * status file and getFirmwareStatus, and that the installed version and an audit entry are
 * recorded. Finally, it checks that a file name reaching outside the directory is refused and that
 * a corrupt image produces the updater's error.
 */
package com.syvonia.wp500.firmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.DeviceTestSupport;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FirmwareUpdateTest {

	/** One entry of a cpio (newc) archive, the container of an SWUpdate image. */
	private static void entry(ByteArrayOutputStream out, String name, byte[] data) {
		// The name is NUL-terminated, and the namesize field counts that NUL.
		byte[] nameBytes = (name + "\0").getBytes(StandardCharsets.US_ASCII);
		// 070701 is the newc magic. It is followed by thirteen eight-digit hex fields: inode, mode
		// (octal 0100644, a regular rw-r--r-- file), uid, gid, nlink, mtime, filesize, four device
		// numbers, namesize and check.
		StringBuilder header = new StringBuilder("070701");
		for (long field : new long[] { 1, 0100644, 0, 0, 1, 0, data.length, 0, 0, 0, 0, nameBytes.length, 0 }) {
			header.append(String.format("%08X", field));
		}
		out.writeBytes(header.toString().getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(nameBytes);
		// The header is 6 + 13 × 8 = 110 bytes, and header plus name is padded to a multiple of 4.
		// For sw-description (15 bytes with NUL), 125 bytes get 3 padding bytes to reach 128.
		out.writeBytes(new byte[(4 - (110 + nameBytes.length) % 4) % 4]);
		out.writeBytes(data);
		// File data is padded to a multiple of 4. The outer % 4 makes the padding 0 when the
		// length is already aligned.
		out.writeBytes(new byte[(4 - data.length % 4) % 4]);
	}

	private static List<Object> statusLines() {
		try {
			return FirmwareUpdate.getInstance().getFirmwareStatus("tester").getJSONArray("firmware_status").toList();
		} catch (RuntimeException e) {
			return List.of();
		}
	}

	@Test
	void firmwareUpdateRunsTheUpdaterAndReportsItsLines() throws Exception {
		Path image = Paths.get("/data/firmware-file/admintest.swu");
		ByteArrayOutputStream swu = new ByteArrayOutputStream();
		entry(swu, "sw-description", "software = { version = \"9.9.1\"; };\n".getBytes(StandardCharsets.US_ASCII));
		// The TRAILER!!! entry marks the end of a cpio archive.
		entry(swu, "TRAILER!!!", new byte[0]);
		Files.write(image, swu.toByteArray());
		Path audit = Paths.get("/data/logs/Audit.log");
		// Baseline count of audit lines naming the version, so the later wait needs a new one.
		long audited = DeviceTestSupport.lines(audit, "version 9.9.1");
		try {
			JSONObject started = FirmwareUpdate.getInstance().executeFirmwareUpdate(new JSONObject().put("file_name", "admintest.swu"), "tester");
			assertEquals("success", started.getString("status"));
			assertEquals("Firmware updating is in progress. please wait.", started.getString("msg"));
			Path statusFile = Paths.get("/data/FirmwareStatus/firmware-update-log.txt");
			// Waits until the status file holds the success line exactly once.
			DeviceTestSupport.await("the success line", 10, () -> DeviceTestSupport.lines(statusFile, "SWUpdate was successful !") == 1);
			assertTrue(statusLines().contains("[verify] sw-description found, image version 9.9.1"));
			// getFirmwareStatus must return the status file's lines unchanged and in order.
			assertEquals(statusLines(), List.copyOf(Files.readAllLines(statusFile)));
			List<String> installed = Files.readAllLines(DeviceTestSupport.STATE.resolve("firmware"));
			assertTrue(installed.contains("image=admintest.swu") && installed.contains("version=9.9.1"), installed.toString());
			DeviceTestSupport.await("the verify line in the audit log", 5,
					() -> DeviceTestSupport.lines(audit, "version 9.9.1") > audited);

			assertEquals("Invalid firmware file name.", FirmwareUpdate.getInstance()
					.executeFirmwareUpdate(new JSONObject().put("file_name", "../log/WP500.log"), "tester").getString("msg"));
			// Overwrites the image with text that is not cpio, so the second run must fail
			// verification.
			Files.writeString(image, "not an image");
			FirmwareUpdate.getInstance().executeFirmwareUpdate(new JSONObject().put("file_name", "admintest.swu"), "tester");
			DeviceTestSupport.await("the updater's error", 10, () -> statusLines().stream()
					.anyMatch(l -> ((String) l).startsWith("ERROR: verify failed: admintest.swu is not a cpio")));
			// The earlier run's success line must be gone, so the status list holds only the
			// failed run's lines.
			assertFalse(statusLines().contains("SWUpdate was successful !"));
		} finally {
			Files.deleteIfExists(image);
		}
	}
}
