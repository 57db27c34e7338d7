package com.syvonia.wp500;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Reads what the device stand-ins of stubs/device/bin record under /var/lib/wp500-device, runs
 * device commands and waits for what the gateway does in its background threads.
 */
public final class DeviceTestSupport {

	public static final Path STATE = Paths.get("/var/lib/wp500-device");

	private DeviceTestSupport() {
	}

	/** Lines of a file that contain the text (0 when the file is missing). */
	public static long lines(Path file, String containing) {
		try {
			return Files.exists(file) ? Files.readAllLines(file).stream().filter(l -> l.contains(containing)).count() : 0;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static long reboots() {
		return lines(STATE.resolve("reboot.log"), "reboot");
	}

	/** Polls every 100 ms until the condition holds; fails after the deadline. */
	public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	/** The files as they are now (null: absent), for putBack. */
	public static Map<Path, byte[]> save(Path... files) throws IOException {
		Map<Path, byte[]> saved = new LinkedHashMap<>();
		for (Path file : files) {
			saved.put(file, Files.exists(file) ? Files.readAllBytes(file) : null);
		}
		return saved;
	}

	/** Writes the saved files back and deletes those that were absent. */
	public static void putBack(Map<Path, byte[]> saved) throws IOException {
		for (Map.Entry<Path, byte[]> file : saved.entrySet()) {
			if (file.getValue() == null) {
				Files.deleteIfExists(file.getKey());
			} else {
				Files.write(file.getKey(), file.getValue());
			}
		}
	}

	/** Runs a command (stand-ins first on PATH) and returns its output with stderr. */
	public static String run(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}
}
