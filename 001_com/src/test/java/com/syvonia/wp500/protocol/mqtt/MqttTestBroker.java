/*
 * Starts a local MQTT broker process for tests unless something already accepts connections on the
 * port, subscribes a paho client whose messages land in a blocking queue, and reads or clears a
 * file holding an LED state. Callers pair start with stop, and stop does nothing for the null that
 * start returns when a broker was already listening. Both next and await poll against a wall-clock
 * deadline and fail the test once it passes.
 */
package com.syvonia.wp500.protocol.mqtt;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Test support: Debian's mosquitto as stubs/mosquitto/broker runs it, a plain paho subscriber, the
 * LED stand-in's state and polling with a deadline.
 */
final class MqttTestBroker {

	static final String USER = "wp500";
	static final String PASSWORD = "wp500pass";
	private static final Path LED = Paths.get("/var/lib/wp500-device/led");

	private MqttTestBroker() {
	}

	static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Starts the broker on port and returns its process, or null when one already listens. */
	static Process start(int port) throws Exception {
		if (listening(port)) {
			return null;
		}
		// The broker's stdout and stderr go into one per-port log, e.g. port 1883 writes
		// /tmp/wp500-mosquitto-1883.log; the broker path is relative, so it resolves against the
		// working directory.
		Process broker = new ProcessBuilder("../stubs/mosquitto/broker", String.valueOf(port)).redirectErrorStream(true)
				.redirectOutput(new File("/tmp/wp500-mosquitto-" + port + ".log")).start();
		// Returns only once the port accepts connections, or fails the test after await's 20 s.
		await("broker on port " + port, () -> listening(port));
		return broker;
	}

	static void stop(Process broker) throws Exception {
		if (broker != null) {
			broker.destroy();
			// Waits for the exit so that a later start's listening check does not see the old
			// process.
			broker.waitFor();
		}
	}

	static MqttClient subscribe(int port, String topic, BlockingQueue<String> received) throws Exception {
		MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, MqttClient.generateClientId(),
				new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(USER);
		options.setPassword(PASSWORD.toCharArray());
		client.connect(options);
		// QoS 2; each payload is decoded with the platform charset and added to the caller's queue
		// from paho's callback thread.
		client.subscribe(topic, 2, (t, message) -> received.add(new String(message.getPayload())));
		return client;
	}

	static BlockingQueue<String> queue() {
		return new LinkedBlockingQueue<>();
	}

	/** The next message of the queue that contains text, within 15 s. */
	static String next(BlockingQueue<String> received, String text) throws InterruptedException {
		// The 15 s budget covers the whole search, so each poll waits only for the time left;
		// messages without the text are taken off the queue and dropped.
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			String message = received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (message != null && message.contains(text)) {
				return message;
			}
		}
		// fail always throws; its generic return type lets the call stand as the return value.
		return fail("no message with " + text);
	}

	static void clearLed() throws Exception {
		Files.createDirectories(LED.getParent());
		// An empty file reads as the same empty string that led() returns when the file is missing
		// or unreadable.
		Files.writeString(LED, "");
	}

	static String led() {
		try {
			return Files.readString(LED).trim();
		} catch (Exception e) {
			return "";
		}
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before the deadline, so a condition that is already true passes
		// at once; otherwise it is retried every 100 ms for 20 s.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}
}
