/*
 * Tests the WireGuard service on the device: it generates a key pair, writes the wg0 config as a
 * list of lines and reads it back, brings the tunnel up twice and down, and checks the interface
 * listing each time. The tunnel is taken down before and after the test. The config file's earlier
 * bytes are written back afterwards, or the file is deleted if it did not exist.
 */
package com.syvonia.wp500.wireguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.DeviceTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WireGuardServiceTest {

	/**
	 * A fixed base64 peer public key, written into the config and expected again in the info
	 * listing.
	 */
	private static final String PEER = "AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE=";

	/**
	 * Fails the test at once if the info call does not succeed, and returns the listing's lines.
	 */
	private static List<Object> info(WireGuardService wireGuard) {
		JSONObject info = wireGuard.getWireGuardInfo("tester");
		assertEquals("success", info.getString("status"));
		return info.getJSONArray("wireguard_info").toList();
	}

	@Test
	void keysConfigAndTunnelUpDownAndInfo() throws Exception {
		Path config = Paths.get("/etc/wireguard/wg0.conf");
		byte[] shipped = Files.exists(config) ? Files.readAllBytes(config) : null;
		WireGuardService wireGuard = WireGuardService.getWireguardInstance();
		// Makes sure the tunnel is down, so the first activation starts from a stopped interface.
		wireGuard.deActivateWireGuard("tester");
		try {
			JSONObject keys = wireGuard.genrateKeys();
			assertEquals("success", keys.getString("status"));
			String privateKey = keys.getString("private_key");
			String publicKey = keys.getString("public_key");
			// A 32-byte key in base64 is 44 characters, including one padding sign.
			assertEquals(44, privateKey.length());
			// wg pubkey derives the public key from the private one; trim drops its trailing
			// newline.
			assertEquals(publicKey, DeviceTestSupport.run("bash", "-c", "echo " + privateKey + " | wg pubkey").trim());

			JSONArray lines = new JSONArray(List.of("[Interface]", "PrivateKey = " + privateKey, "Address = 10.8.0.2/24",
					"ListenPort = 51820", "", "[Peer]", "PublicKey = " + PEER, "AllowedIPs = 10.8.0.0/24", "Endpoint = 127.0.0.1:51821"));
			assertEquals("success", wireGuard.writeBackUpdatedLinesInWG0Files(new JSONObject().put("data", lines), "tester")
					.getString("status"));
			// Reading gives back the same lines in the same order, including the empty line
			// between the sections.
			assertEquals(lines.toList(), wireGuard.readWG0File("tester").getJSONArray("data").toList());

			// The second pass activates a tunnel that is already up, and that must still succeed.
			for (int activation = 1; activation <= 2; activation++) {
				JSONObject up = wireGuard.activateWireGuard("tester");
				assertEquals("success", up.getString("status"), "activation " + activation + ": " + up);
				List<Object> info = info(wireGuard);
				// The lines follow wg show's layout, with detail lines indented by two spaces.
				assertTrue(info.containsAll(List.of("interface: wg0", "  public key: " + publicKey, "  listening port: 51820",
						"peer: " + PEER, "  endpoint: 127.0.0.1:51821", "  allowed ips: 10.8.0.0/24")), info.toString());
				// The device state file for wg0 records the Address from the config.
				assertTrue(Files.readAllLines(DeviceTestSupport.STATE.resolve("wireguard/wg0")).contains("Address=10.8.0.2/24"));
			}

			assertEquals("success", wireGuard.deActivateWireGuard("tester").getString("status"));
			assertFalse(info(wireGuard).contains("interface: wg0"));
			// Deactivating a tunnel that is already down answers "fail".
			assertEquals("fail", wireGuard.deActivateWireGuard("tester").getString("status"));
		} finally {
			wireGuard.deActivateWireGuard("tester");
			if (shipped == null) {
				Files.deleteIfExists(config);
			} else {
				Files.write(config, shipped);
			}
		}
	}
}
