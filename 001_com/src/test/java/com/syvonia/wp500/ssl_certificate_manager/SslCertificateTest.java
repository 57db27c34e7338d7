/*
 * Checks on a running device that the SSL certificate generator writes a keystore and PEM files,
 * and that applying them copies those files into the server's conf directory and then reboots the
 * device. It also checks that named certificate stores can be added, updated, listed, applied and
 * deleted through the store settings' request dispatcher. Before each test the server's four
 * certificate files are saved, and afterwards they are written back, so applying a certificate
 * does not leave the device changed. Each test removes its own generated directory, store
 * directory and database row in a finally block, whatever its assertions did.
 */
package com.syvonia.wp500.ssl_certificate_manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.DeviceTestSupport;
import com.syvonia.wp500.IdentityStore.StoreDbSetting;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SslCertificateTest {

	/**
	 * The directory the server reads its certificate files and server.xml from; applying a
	 * certificate or a store writes into it.
	 */
	private static final Path CONF = Paths.get("/opt/apache-tomcat-9.0.85/conf");
	/**
	 * Where the generator writes its output; the test deletes it before starting, so the first
	 * apply call finds nothing to apply.
	 */
	private static final Path GENERATED = Paths.get("/ssl-certificates");
	/**
	 * The four names that are saved and restored around each test, and compared byte for byte
	 * between the two directories after applying.
	 */
	private static final List<String> FILES = List.of("keystore.jks", "certificate.crt", "private.pem", "certificate.pem");

	/** Tomcat's certificate files as they were before the test (null: absent). */
	private Map<Path, byte[]> saved;

	@BeforeEach
	void saveTomcatFiles() throws Exception {
		// Runs before each test, so putTomcatFilesBack has the earlier contents to restore even
		// when an assertion fails halfway.
		saved = DeviceTestSupport.save(FILES.stream().map(CONF::resolve).toArray(Path[]::new));
	}

	@AfterEach
	void putTomcatFilesBack() throws Exception {
		// Runs after every test, pass or fail, and undoes what applySSLCertificate or apply_store
		// copied in.
		DeviceTestSupport.putBack(saved);
	}

	@Test
	void certificateIsGeneratedWithKeytoolAndOpensslThenApplied() throws Exception {
		SSLCertificateGenerator ssl = SSLCertificateGenerator.getInstance();
		DeviceTestSupport.run("rm", "-rf", GENERATED.toString());
		try {
			// With the generated directory just removed, applying returns this message instead of
			// a status.
			assertEquals("Regenerating the SSL certificate 1st.", ssl.applySSLCertificate("tester").getString("message"));

			JSONObject request = new JSONObject().put("validity", 365).put("commonName", "first").put("organization", "Plant")
					.put("organizationalUnit", "Line 7").put("location", "Town").put("state", "ST").put("country", "IN");
			// Generating twice, with different common names, lets the check below show that the
			// applied keystore keeps only one private key entry.
			ssl.generate_ssl_certificte(request, "tester");
			// put changes the same request object, so this call sends every field of the first
			// call plus the new common name and the DNS and IP lists.
			JSONObject generated = ssl.generate_ssl_certificte(request.put("commonName", "wp500.local")
					.put("dnsNames", new JSONArray().put("wp500.local")).put("ipAddresses", new JSONArray().put("127.0.0.1")), "tester");
			assertTrue(generated.getBoolean("status-keystoreAndCertificateGenerated"), generated.toString());
			// openssl prints the subject and the subjectAltName extension in its own layout ("CN =
			// …", "DNS:…", "IP Address:…"), and the assertions below match that layout.
			String certificate = DeviceTestSupport.run("openssl", "x509", "-in", GENERATED.resolve("certificate.pem").toString(), "-noout",
					"-subject", "-ext", "subjectAltName");
			assertTrue(certificate.contains("CN = wp500.local") && certificate.contains("OU = Line 7"), certificate);
			assertTrue(certificate.contains("DNS:wp500.local") && certificate.contains("IP Address:127.0.0.1"), certificate);
			assertTrue(Files.readString(GENERATED.resolve("private.pem")).contains("PRIVATE KEY"));

			// The reboot count is read before applying, so await can tell that a new reboot
			// happened.
			long reboots = DeviceTestSupport.reboots();
			JSONObject applied = ssl.applySSLCertificate("tester");
			assertEquals("success", applied.getString("status"));
			DeviceTestSupport.await("the reboot after applying", 10, () -> DeviceTestSupport.reboots() > reboots);
			// After applying, each of the four files in the conf directory must equal the
			// generated one byte for byte.
			for (String name : FILES) {
				assertArrayEquals(Files.readAllBytes(GENERATED.resolve(name)), Files.readAllBytes(CONF.resolve(name)), name);
			}
			// Tomcat opens the applied keystore with server.xml's keystorePass; it holds the second key only
			String serverXml = Files.readString(CONF.resolve("server.xml"));
			// (?s) lets .* span newlines, and because the leading .* is greedy, the last
			// keystorePass attribute in server.xml is the one that gets captured.
			String entries = DeviceTestSupport.run("keytool", "-list", "-keystore", CONF.resolve("keystore.jks").toString(), "-storepass",
					serverXml.replaceAll("(?s).*keystorePass=\"([^\"]*)\".*", "$1"));
			// Splitting with limit -1 keeps trailing empty parts, so the part count minus one is
			// the number of occurrences; for example, "x PrivateKeyEntry y" splits into 2 parts,
			// which means 1 entry.
			assertEquals(1, entries.split("PrivateKeyEntry", -1).length - 1, entries);

			// A request with only a validity and no name fields must be refused with status false.
			JSONObject incomplete = ssl.generate_ssl_certificte(new JSONObject().put("validity", 365), "tester");
			assertFalse(incomplete.getBoolean("status"));
		} finally {
			DeviceTestSupport.run("rm", "-rf", GENERATED.toString());
		}
	}

	/**
	 * Builds a request for the store dispatcher with a fixed store name and user, then adds
	 * keyValues as alternating key and value. For example, ("key.pem" path, "cert.pem" path) adds
	 * two fields. An odd number of arguments makes keyValues[i + 1] throw.
	 */
	private static JSONObject store(String operation, String... keyValues) {
		JSONObject request = new JSONObject().put("operation_type", operation).put("store_name", "AdminTestStore").put("user", "tester");
		for (int i = 0; i < keyValues.length; i += 2) {
			request.put(keyValues[i], keyValues[i + 1]);
		}
		return StoreDbSetting.getInstance().sortQueryDbOperation(request);
	}

	@Test
	void certificateStoresAreKeptAppliedAndDeleted() throws Exception {
		// The store's directory; its files are named in the requests by file name only, and
		// applying reads their contents from here.
		Path dir = Paths.get("/data/AdminTestStore");
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("key.pem"), "store key");
		Files.writeString(dir.resolve("cert.pem"), "store certificate");
		Files.writeString(dir.resolve("cert2.pem"), "renewed store certificate");
		try {
			assertEquals("success", store("add_store_data", "private_key_file_path", "key.pem", "cer_file_path", "cert.pem").getString("status"));
			// Adding a store name that already exists is refused with this message.
			assertEquals("Store name already exists.",
					store("add_store_data", "private_key_file_path", "key.pem", "cer_file_path", "cert.pem").getString("msg"));
			assertEquals("success", store("update_store_data", "private_key_file_path", "key.pem", "cer_file_path", "cert2.pem").getString("status"));
			// Rows are compared as whole maps, so a row matches only if it has exactly these three
			// keys and values; it must show cert2.pem after the update.
			assertTrue(store("get_store_all_data").getJSONArray("resultArray").toList().contains(
					Map.of("store_name", "AdminTestStore", "private_key_file_path", "key.pem", "cer_file_path", "cert2.pem")));
			List<Object> names = store("get_store_list").getJSONArray("storeNames").toList();
			// The listing holds the built-in WP500CertificateStore next to the new store.
			assertTrue(names.contains("AdminTestStore") && names.contains("WP500CertificateStore"), names.toString());

			long reboots = DeviceTestSupport.reboots();
			JSONObject applied = store("apply_store");
			assertEquals("success", applied.getString("status"));
			// Applying copies the updated certificate and the key into the conf directory;
			// @AfterEach restores the earlier files.
			assertEquals("renewed store certificate", Files.readString(CONF.resolve("certificate.pem")));
			assertEquals("store key", Files.readString(CONF.resolve("private.pem")));
			DeviceTestSupport.await("the reboot after applying the store", 10, () -> DeviceTestSupport.reboots() > reboots);

			// Deleting removes both the store's row and its directory; after that, a second
			// delete, an apply and an update each report the store as missing.
			assertEquals("success", store("delete_store").getString("status"));
			assertFalse(Files.exists(dir));
			assertFalse(store("get_store_list").getJSONArray("storeNames").toList().contains("AdminTestStore"));
			assertEquals("error", store("delete_store").getString("status"));
			assertEquals("incomplete", store("apply_store").getString("status"));
			assertEquals("Store not found.", store("update_store_data", "private_key_file_path", "k", "cer_file_path", "c").getString("msg"));
			// The directory is back but there is no row, so delete still fails and leaves the
			// directory in place.
			Files.createDirectories(dir);
			assertEquals("error", store("delete_store").getString("status"));
			assertTrue(Files.exists(dir), "an unregistered store's directory is kept");
		} finally {
			DeviceTestSupport.run("rm", "-rf", dir.toString());
			// The row is removed directly as well, in case the test stopped before delete_store
			// ran; if there is no such row, nothing is deleted.
			try (Connection connection = SQLiteConnector.getConnection();
					PreparedStatement delete = connection.prepareStatement("DELETE FROM store_identity WHERE store_name = ?")) {
				delete.setString(1, "AdminTestStore");
				delete.executeUpdate();
			}
		}
	}
}
